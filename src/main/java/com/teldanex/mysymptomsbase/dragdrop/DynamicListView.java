package com.teldanex.mysymptomsbase.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list whose rows can be reordered by dragging: a long press lifts the row, which then follows
 * the finger, and the rows it passes move out of its way. The order is changed in the list given
 * to setItemList, which must be the list behind the adapter; the adapter must have stable ids
 * (DragListAdapter), so the dragged row can be found again after each move.
 */
public class DynamicListView extends ListView {
    // Near the top or bottom edge (this share of the height) the list scrolls while dragging.
    private static final float SCROLL_ZONE = 0.15f;
    /**
     * Scroll step per move while dragging near an edge, in dp; init turns it into pixels.
     */
    private static final int SCROLL_STEP_DP = 8;

    /**
     * Must be the same list the adapter shows: swaps happen here and the adapter is then told to
     * redraw.
     */
    private ArrayList itemList;

    private boolean dragging = false;
    /**
     * INVALID_ROW_ID whenever no drag is under way.
     */
    private long draggedItemId = INVALID_ROW_ID;
    private long aboveItemId = INVALID_ROW_ID;
    private long belowItemId = INVALID_ROW_ID;

    private BitmapDrawable hoverCell;
    private Rect hoverCellBounds;
    private int hoverCellTop;

    /**
     * -1 means no ACTION_DOWN position is recorded; startDrag refuses to start without one.
     */
    private int downY = -1;
    private int lastY = -1;
    private int scrollStep;

    public DynamicListView(Context context) {
        super(context);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOnItemLongClickListener(new StartDragListener(this));
        // dp to pixels, truncated: at density 1.5 the step is 8 * 1.5 = 12 px, at density 2 it is
        // 16 px.
        scrollStep = (int) (SCROLL_STEP_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The rows shown, in the adapter's order; dragging reorders this list.
     */
    public void setItemList(ArrayList itemList) {
        this.itemList = itemList;
    }

    /**
     * Lifts the row at the given position: it is drawn as a picture that follows the finger, and
     * the row itself is hidden until the drag ends.
     */
    boolean startDrag(int position) {
        // Move offsets are measured from downY, so a drag cannot start before a touch has been
        // recorded.
        if (itemList == null || downY < 0) {
            return false;
        }
        // Child indexes count from the first visible row; a row scrolled off screen gives null.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        draggedItemId = getAdapter().getItemId(position);
        hoverCell = createHoverCell(row);
        // Hidden rather than removed, so it keeps its place and the hover picture stands in for
        // it.
        row.setVisibility(INVISIBLE);
        dragging = true;
        // Ids are kept rather than positions, because positions change with every swap.
        updateNeighbourIds(draggedItemId);
        return true;
    }

    private BitmapDrawable createHoverCell(View row) {
        int width = row.getWidth();
        int height = row.getHeight();
        // Bitmap.createBitmap rejects a zero width or height, as for a row not yet laid out, so
        // each side is at least 1 px.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(bitmap));

        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Base top for the hover picture; the finger's travel since downY is added to it.
        hoverCellTop = row.getTop();
        hoverCellBounds = new Rect(row.getLeft(), row.getTop(), row.getLeft() + width, row.getTop() + height);
        drawable.setBounds(hoverCellBounds);
        return drawable;
    }

    private void updateNeighbourIds(long itemId) {
        int position = getPositionForId(itemId);
        aboveItemId = getAdapter().getItemId(position - 1);
        belowItemId = getAdapter().getItemId(position + 1);
    }

    private int getPositionForId(long itemId) {
        // Linear search by stable id; INVALID_POSITION if the id is no longer in the adapter.
        for (int i = 0; i < getCount(); i++) {
            if (getAdapter().getItemId(i) == itemId) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    private View getViewForId(long itemId) {
        int position = getPositionForId(itemId);
        if (position == INVALID_POSITION) {
            return null;
        }
        // Also null when the row exists but is not on screen.
        return getChildAt(position - getFirstVisiblePosition());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the lifted row is painted over the others.
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded on every touch, because the long press that starts a drag comes later
                // in the same gesture.
                downY = (int) event.getY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    lastY = (int) event.getY();
                    int deltaY = lastY - downY;
                    // Only the top moves, by the finger's travel: hoverCellTop 200, downY 300,
                    // lastY 340 gives a top of 240.
                    hoverCellBounds.offsetTo(hoverCellBounds.left, hoverCellTop + deltaY);
                    hoverCell.setBounds(hoverCellBounds);
                    invalidate();
                    swapWithNeighbourIfPassed();
                    scrollIfNearEdge();
                    // Consumed so the ListView does not also scroll or click with the same move.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                    return true;
                }
                // Forgets the touch so a later long press cannot start from a stale position.
                downY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Once the lifted row's middle passes the middle of the row above or below, the two swap
     * places in the list.
     */
    private void swapWithNeighbourIfPassed() {
        View dragged = getViewForId(draggedItemId);
        View above = getViewForId(aboveItemId);
        View below = getViewForId(belowItemId);
        int hoverMiddle = hoverCellBounds.centerY();

        // Passing a neighbour means crossing its middle: a row at top 300, height 100 is passed
        // once the hover middle exceeds 350.
        boolean passedBelow = below != null && hoverMiddle > below.getTop() + below.getHeight() / 2;
        boolean passedAbove = above != null && hoverMiddle < above.getTop() + above.getHeight() / 2;
        if (!passedBelow && !passedAbove) {
            return;
        }

        // If both tests hold, the row below wins.
        long neighbourId = passedBelow ? belowItemId : aboveItemId;
        int draggedPosition = getPositionForId(draggedItemId);
        int neighbourPosition = getPositionForId(neighbourId);
        if (dragged == null || draggedPosition == INVALID_POSITION || neighbourPosition == INVALID_POSITION) {
            return;
        }
        // Swaps the backing list, so the adapter must be told before positions are read again.
        Collections.swap(itemList, draggedPosition, neighbourPosition);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();

        // The hover picture stays under the finger: later moves are measured from here.
        downY = lastY;
        hoverCellTop = hoverCellBounds.top;

        // The new neighbours come from the dragged row's new position.
        updateNeighbourIds(draggedItemId);
        hideDraggedRow();
    }

    private void hideDraggedRow() {
        // After notifyDataSetChanged the views are rebound, so the hidden one may now hold another
        // row: only the dragged row is kept hidden.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child index plus the first visible position gives the adapter position of that
            // child.
            long id = getAdapter().getItemId(getFirstVisiblePosition() + i);
            child.setVisibility(id == draggedItemId ? INVISIBLE : VISIBLE);
        }
    }

    private void scrollIfNearEdge() {
        int height = getHeight();
        int zone = (int) (height * SCROLL_ZONE);
        // Scrolls only while rows remain beyond that edge, so a drag at the first or last row does
        // not push past the list.
        if (hoverCellBounds.top <= zone && getFirstVisiblePosition() > 0) {
            // Duration 0: the list jumps by the step at once, repeating on each move.
            smoothScrollBy(-scrollStep, 0);
        } else if (hoverCellBounds.bottom >= height - zone && getLastVisiblePosition() < getCount() - 1) {
            smoothScrollBy(scrollStep, 0);
        }
    }

    /**
     * Drops the lifted row into its new place and shows it again.
     */
    private void endDrag() {
        // The order already changed with each swap, so ending only clears the drag state.
        dragging = false;
        hoverCell = null;
        draggedItemId = INVALID_ROW_ID;
        aboveItemId = INVALID_ROW_ID;
        belowItemId = INVALID_ROW_ID;
        // A new drag then needs a new ACTION_DOWN.
        downY = -1;
        // Rebinding during the drag may have hidden any child, so every one is shown again.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        // Redraws without the hover picture, now null.
        invalidate();
    }

    /**
     * A long press on a row starts dragging it.
     */
    static class StartDragListener implements AdapterView.OnItemLongClickListener {
        final DynamicListView listView;

        StartDragListener(DynamicListView listView) {
            this.listView = listView;
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returns false when no drag starts, leaving the long press unconsumed.
            return listView.startDrag(position);
        }
    }
}
