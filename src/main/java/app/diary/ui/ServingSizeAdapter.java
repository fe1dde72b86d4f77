/*
 * Lists serving sizes from a database cursor. It draws a size-and-name row for each entry and an
 * "Add..." row with a plus icon for the entry whose uuid is "Add". The row whose uuid matches
 * selectedUuid gets the brand background. The adapter keeps its own copy of the current cursor,
 * updated in changeCursor and swapCursor, and getView reads the uuid, size and name columns from
 * that copy.
 */
package app.diary.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mhs.mysymptoms.R;

public class ServingSizeAdapter extends SimpleCursorAdapter
{
	private Context context;
	/**
	 * getView reads from this copy, so it must follow every cursor change made through the two
	 * overrides below.
	 */
	private Cursor cursor;
	private LayoutInflater inflater;
    private String selectedUuid;
	
	public ServingSizeAdapter(SQLiteDatabase db,Context context, View.OnClickListener listener, int layoutId, Cursor c, String[] from, int[] to,
            String selectedUuid)
	{
		super(context,layoutId,c,from,to);
		this.cursor = c;
		this.context = context;
        this.selectedUuid = selectedUuid;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * This does not redraw anything. The highlight moves the next time rows are bound.
     */
    public void setSelectedUuid(String uuid) {
        selectedUuid = uuid;
    }

	@Override
	public void changeCursor(Cursor newCursor)
	{
		super.changeCursor(newCursor);
		this.cursor = newCursor; 
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor)
	{
		Cursor old = super.swapCursor(newCursor);
		this.cursor = newCursor;
		return old;
	}

    @Override
    public void setViewText(TextView view, String text)
    {
        super.setViewText(view, text);
    }

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// This is called for its side effect of moving the cursor to position. The view it returns
		// is thrown away, and a new one is inflated below.
		super.getView(position, convertView, parent);
		
		String uuid = null;
		String size = "";
		String name = "";
		
		// A missing column is printed to the log, and the remaining values keep their defaults.
		try {
			
			int index = cursor.getColumnIndexOrThrow("uuid");
			uuid = cursor.getString(index);
			
			int sizeIndex = cursor.getColumnIndexOrThrow("size");
			size = cursor.getString(sizeIndex);
			
			int nameIndex = cursor.getColumnIndexOrThrow("name");
			name = cursor.getString(nameIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The comparison ignores case, so "add" also marks the add row.
		if (uuid.equalsIgnoreCase("Add")) {
			View addView = this.inflater.inflate(R.layout.row_servingsize,null);
		
			TextView tv = (TextView) addView.findViewById(R.id.text);
			tv.setText("Add...");
			tv.setTypeface(null,Typeface.NORMAL);
			
			ImageView icon = (ImageView) addView.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.green_plus);
			
			tv = (TextView) addView.findViewById(R.id.uuid);
			tv.setText(uuid);
			
			// Colour 0 is fully transparent, so the add row is never highlighted.
			addView.setBackgroundColor(0);
			
			return addView;		
		} else {
			View servingSizeView = this.inflater.inflate(R.layout.row_servingsize,null);
		
			TextView tv = (TextView) servingSizeView.findViewById(R.id.text);
			tv.setText(size + " " + name);
			tv.setTypeface(null,Typeface.NORMAL);
			
			tv = (TextView) servingSizeView.findViewById(R.id.uuid);
			tv.setText(uuid);


            // equalsIgnoreCase returns false for a null selectedUuid, so no row is highlighted
            // until a uuid is set.
            if (uuid.equalsIgnoreCase(selectedUuid)) {
                servingSizeView.setBackgroundColor(context.getResources().getColor(R.color.brand_color_selector));
            } else {
                servingSizeView.setBackgroundColor(0);
            }

			return servingSizeView;		
		}
	}
}
