/*
 * Does the same row drawing as SymptomRowBarView in lighter colors: LTGRAY text, "white_" icons,
 * and fixed score and confidence colors. The score bar always starts a third of the width in, and
 * the confidence bar scales by totalWidth alone. Callers set the public fields before drawing, and
 * nothing is painted unless score is above 0.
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

public class SymptomRowView extends View {
	
	/**
	 * Density is read during field initialization, so each dp size is in pixels; for example, at
	 * density 3 the 44 dp row becomes 132 px.
	 */
	private float density = getContext().getResources().getDisplayMetrics().density;
	private int barHeight = (int) (6 * density);
	private int topMargin = (int)(23 * density);
	
    private int rowHeight =  (int)(44 * density); 
	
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
    private int barThickness = (int) (6 * density);
    private int percentOffset = (int) (8 * density);
    private int lineOffset = (int) (2 * density);
    
    public float score;
    public float maxScore;
    public int percent;
    public String text;
    public IngestedItem symptom; 
    public int count;
    public Object data;
    
    private static IconResolver resourceHelper = new IconResolver(DatabaseUpgrader.database);

    private int width;

	/**
	 * This constructor leaves width at 0 and symptom null, so onMeasure reports a zero width.
	 */
	public SymptomRowView(Context context) {
		super(context);
	}
    
    public SymptomRowView(Context context, IngestedItem symptom) {
        super(context);
        
        this.symptom = symptom;
        
        // Width is the whole display width, read once here.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        this.width = dm.widthPixels;
    }
    
    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
    	// Ignores the measure specs and always reports screen width by rowHeight.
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
                int iconId = R.drawable.white_warning;
                // Only these three names, compared case-insensitively, get an icon resolved from
                // "white_" plus the name; any other data keeps the white warning icon.
                if (data instanceof IngestedEntry && data != null && ((IngestedEntry)data).name != null && (((IngestedEntry)data).name.equalsIgnoreCase("Sleep Quality") || ((IngestedEntry)data).name.equalsIgnoreCase("Bowel Movement") || ((IngestedEntry)data).name.equalsIgnoreCase("Energy")))
                    iconId = resourceHelper.iconForName("white_" + ((IngestedEntry)data).name);
                b = BitmapFactory.decodeResource(res, iconId);
                // The icon is scaled to a 24 dp square and drawn at sideMargin from the left and
                // iconGap plus smallGap from the top.
                b = Bitmap.createScaledBitmap(b, iconWidth, iconHeight, false);
                canvas.drawColor(Color.TRANSPARENT);
                canvas.drawBitmap(b, sideMargin, iconGap + smallGap, paint);
            }
            else {
            	paint.setColor(Color.LTGRAY);
            	paint.setTextSize(textSizeLarge);
            	paint.setAntiAlias(true);
            	// Baseline math: at density 1, 44 - (44 - 16) / 2 - 2 = 28.
            	canvas.drawText(count + "", sideMargin * 1.5f, rowHeight - ((rowHeight - textSizeSmall) / 2) - lineOffset, paint);
            }
	 
	        paint.setColor(Color.rgb(102, 85, 85));
	        paint.setStrokeWidth(1);
	        canvas.drawLine(sideMargin * 2, 1, width - sideMargin * 2, 1, paint);
	  
	        float scoreRatio = (float) score / maxScore;
	        int offset = width / 3;
	        // At width 1080 and density 3: 1080 - 360 - 144 - 60 - 60 = 456 px of bar space.
	        int totalWidth = width - offset - iconWidth * 2 - sideMargin * 2 - sideMargin * 2;
	        // From here on, this int hides the float field score and holds the bar length in
	        // pixels: in the 456 example, a ratio of 0.25 gives 360 + 114 = 474.
	        int score = offset + (int)(totalWidth * scoreRatio);
	        
	        // Score Bar.
	        int scoreColor = Color.argb(255, 224, 90, 43);
        	
        	// For IngestedItem data the score bar waits for MySymptomsApplication.sessionStarted;
        	// other data always shows it.
        	if(MySymptomsApplication.sessionStarted || !(data instanceof IngestedItem)) {
		        paint.setColor(scoreColor);
		        paint.setStrokeWidth(0);
		        canvas.drawRect(sideMargin * 2 + iconWidth, smallGap + topMargin, sideMargin * 2 + iconWidth + score, smallGap + topMargin + barHeight, paint);
		        paint.setStyle(Paint.Style.FILL);
        	}
	        
	        // Confidence Bar.
	        if(data instanceof IngestedItem) {
		        IngestedItem item = (IngestedItem) data;
		        // The serving count is capped at 35, so the confidence bar stops growing beyond
		        // that.
		        float mcount = item.servingCount > 35 ? 35 : item.servingCount;
		        
		        // Offset is not added here; integer division gives 456 / 35 = 13, so 35 or more
		        // servings draw 455 px.
		        float confidence = (totalWidth / 35) * mcount;
		        
		        paint.setColor(Color.parseColor("#64d264"));
		        paint.setStrokeWidth(0);
		        canvas.drawRect(sideMargin * 2 + iconWidth, smallGap + barTop, sideMargin * 2 + iconWidth + confidence, smallGap + barTop + barThickness, paint);
	        }
	
	        // Draw the percentage text.
	        int textWidth = 0;
	        // A percent of -1 or less skips the percentage and leaves textWidth at 0 for the
	        // title.
	        if(data instanceof IngestedItem && percent > -1) {
		        paint.setColor(Color.LTGRAY);
		        paint.setTextSize(textSizeSmall);
		        paint.setAntiAlias(true);
		        paint.setTextAlign(Paint.Align.RIGHT);
		        textWidth = (int)paint.measureText(percent + "%");
		        // Right-aligned, so the text ends 2 * sideMargin from the right edge.
		        canvas.drawText(percent + "%", width - sideMargin * 2, rowHeight - (rowHeight - textSizeSmall) / 2 - percentOffset, paint);
	        }
	        
	        // Draw the symptom title.
	        int myWidth = width - sideMargin * 2 - iconWidth - sideMargin * 2 - textWidth - 10;
	        TextPaint drawPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	        drawPaint.setColor(Color.LTGRAY);
	        drawPaint.setTextSize(textSizeSmall);
	        // The title is cut with an ellipsis to myWidth: screen width minus margins, the icon
	        // column, the percentage width and 10 px.
	        CharSequence t = TextUtils.ellipsize(text, drawPaint, myWidth, TextUtils.TruncateAt.END);
	        String e = t.toString();
	        StaticLayout staticLayout = new StaticLayout(e, drawPaint, myWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
	        // The origin moves because StaticLayout draws from it; this is the last step.
	        canvas.translate(sideMargin * 2 + iconWidth, percentOffset);
	        staticLayout.draw(canvas);
        }
    }
}
