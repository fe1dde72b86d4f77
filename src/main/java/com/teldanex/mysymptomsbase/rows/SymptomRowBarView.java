/*
 * Paints one result row straight onto a canvas: a left icon or count, a top divider, a score bar,
 * an optional confidence bar, a percentage and an ellipsized title. Callers fill the public fields
 * (score, maxScore, percent, text, count, data) before drawing, and nothing is painted while score
 * is 0 or below. Whether data is an IngestedItem decides the bar's start offset, the confidence
 * bar and the percentage.
 */
package com.teldanex.mysymptomsbase.rows;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import app.db.DatabaseUpgrader;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsApplication;
import com.teldanex.mysymptomsbase.uihelper.IconResolver;

public class SymptomRowBarView extends View {

	/**
	 * Density is read during field initialization, so each dp size below is already in pixels; for
	 * example, at density 3 the 42 dp row becomes 126 px.
	 */
	private float density = getContext().getResources().getDisplayMetrics().density;
	private int barHeight = (int) (5 * density);
	private int topMargin = (int)(23 * density);

    private int rowHeight =  (int)(42 * density);

	private int sideMargin = (int)(10 * density);
    private int smallGap = (int)(4 * density);
    private int iconGap = (int)(4 * density);
    private int iconWidth = (int)(24 * density);
    private int iconHeight = (int)(24 * density);

    private int textSizeSmall = (int)(16 * density);
    private int textSizeLarge = (int)(18 * density);

    private int tickWidth = (int) (3 * density);
    private int inset = (int) (3 * density);

    private int barTop = (int) (29 * density);
    private int barThickness = (int) (5 * density);
    private int percentOffset = (int) (6 * density);
    private int lineOffset = (int) (2 * density);

    public float score;
    public float maxScore;
    public int percent;
    public String text;
    public IngestedItem symptom;
    public int count;
    public Object data;
    private Context context;

    private static IconResolver resourceHelper = new IconResolver(DatabaseUpgrader.database);

    private int width;

    public SymptomRowBarView(Context context, IngestedItem symptom) {
        super(context);

        this.context = context;

        this.symptom = symptom;

        // Width is the whole display width, not the parent's, and is read only once here.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        this.width = dm.widthPixels;
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
    	// Ignores the parent's measure specs and reports full screen width by a fixed rowHeight.
    	setMeasuredDimension(width, rowHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(score > 0) {
	        Paint paint = new Paint();
	        Resources res = getResources();
            // Draw the small icon on the left side.
            Bitmap b;

            if (symptom == null) {
                // Warning icon, or a special icon for a few known entry names.
                int iconId = R.drawable.warning;
                // Only these four names, compared case-insensitively, replace the warning icon
                // with one resolved by name; any other data keeps the warning.
                if (data instanceof IngestedEntry && data != null && ((IngestedEntry)data).name != null && (((IngestedEntry)data).name.equalsIgnoreCase("Sleep Quality") || ((IngestedEntry)data).name.equalsIgnoreCase("Bowel Movement") || ((IngestedEntry)data).name.equalsIgnoreCase("Energy") || ((IngestedEntry)data).name.equalsIgnoreCase("Mood")))
                    iconId = resourceHelper.iconForName(((IngestedEntry)data).name);
                b = BitmapFactory.decodeResource(res, iconId);
                b = Bitmap.createScaledBitmap(b, iconWidth, iconHeight, false);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(b, sideMargin, iconGap + smallGap, paint);
            }
            else {
            	paint.setColor(Color.DKGRAY);
            	paint.setTextSize(textSizeLarge);
            	paint.setAntiAlias(true);
            	// The count's baseline centres 16 dp text in the row, then lifts it by lineOffset:
            	// at density 1, 42 - (42 - 16) / 2 - 2 = 27.
            	canvas.drawText(count + "", sideMargin * 1.5f, rowHeight - ((rowHeight - textSizeSmall) / 2) - lineOffset, paint);
            }

	        paint.setColor(Color.rgb(102, 85, 85));
	        paint.setStrokeWidth(1);
	        canvas.drawLine(sideMargin * 2, 1, width - sideMargin * 2, 1, paint);

	        float scoreRatio = score / maxScore;
	        int offset = 0;

            // Rows whose data is not an item start their bar a third of the width in.
            if (!(data instanceof IngestedItem))
                offset = width / 3;

	        // This is the bar space left after the offset, two icon widths and four side margins:
	        // at width 1080 and density 3, a non-item row gets 1080 - 360 - 144 - 60 - 60 = 456.
	        int totalWidth = width - offset - iconWidth * 2 - sideMargin * 2 - sideMargin * 2;

            int barWidth;

            if(symptom == null)
                barWidth = offset + (int) (totalWidth * scoreRatio);
            else {
                // With a symptom set, score itself scales totalWidth rather than score / maxScore;
                // without one, a ratio of 0.5 in the 456 example gives 360 + 228 = 588.
                barWidth = (int) (totalWidth * score);
                barWidth += offset;
            }

		        // Score Bar.
        	if(MySymptomsApplication.sessionStarted || !(data instanceof IngestedItem)) {
                // For IngestedItem data the score bar waits for
                // MySymptomsApplication.sessionStarted; other data always shows it, starting right
                // of the icon column.
                int scoreColor = context.getResources().getColor(R.color.results_score);
		        paint.setColor(scoreColor);
		        paint.setStrokeWidth(0);
		        canvas.drawRect(sideMargin * 2 + iconWidth, smallGap + topMargin, sideMargin * 2 + iconWidth + barWidth, smallGap + topMargin + barHeight, paint);
		        paint.setStyle(Paint.Style.FILL);
            }

	        // Confidence Bar.
	        if(data instanceof IngestedItem) {
		        IngestedItem item = (IngestedItem) data;
		        // The serving count is capped at 35, so the confidence bar stops growing beyond
		        // that.
		        float mcount = item.servingCount > 35 ? 35 : item.servingCount;
                // The integer division runs first: an item row at width 1080 and density 3 has
                // totalWidth 816, 816 / 35 = 23, so 35 servings give 805 px.
                float confidence = ((totalWidth + offset) / 35) * mcount;
                
                int confidenceColor = context.getResources().getColor(R.color.results_confidence);

                paint.setColor(confidenceColor);
		        paint.setStrokeWidth(0);
		        canvas.drawRect(sideMargin * 2 + iconWidth, smallGap + barTop, sideMargin * 2 + iconWidth + confidence, smallGap + barTop + barThickness, paint);
	        }

	        // Draw the percentage text.
	        int textWidth = 0;
	        // A percent of -1 or less draws no percentage and leaves textWidth at 0, which gives
	        // the title that room.
	        if(data instanceof IngestedItem && percent > -1) {
		        paint.setColor(Color.DKGRAY);
		        paint.setTextSize(textSizeSmall);
		        paint.setAntiAlias(true);
		        paint.setTextAlign(Paint.Align.RIGHT);
		        textWidth = (int)paint.measureText(percent + "%");
		        canvas.drawText(percent + "%", width - sideMargin * 2 - 20, rowHeight - (rowHeight - textSizeSmall) / 2 - percentOffset, paint);
	        }

	        // Draw the symptom title.
	        int myWidth = width - sideMargin * 2 - iconWidth - sideMargin * 2 - textWidth - 10;
	        TextPaint drawPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	        drawPaint.setColor(Color.DKGRAY);
	        drawPaint.setTextSize(textSizeSmall);
	        // The title is cut with an ellipsis to myWidth, which is the screen width minus
	        // margins, the icon column, the percentage width and 10 px.
	        CharSequence t = TextUtils.ellipsize(text, drawPaint, myWidth, TextUtils.TruncateAt.END);
	        String e = t.toString();
	        StaticLayout staticLayout = new StaticLayout(e, drawPaint, myWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	        // StaticLayout draws from the canvas origin, so the origin moves to the bar's left
	        // edge and percentOffset down; this is the last step.
	        canvas.translate(sideMargin * 2 + iconWidth, percentOffset);
	        staticLayout.draw(canvas);
        }
    }
}
