/*
 * Draws a thin red guide rectangle inset a tenth of the width and a ninth of the height on each
 * side, using the size kept from onSizeChanged.
 */
package app.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class ViewfinderOverlay  extends View {
    Paint paint = new Paint();
    private int width;
    private int height;

    public ViewfinderOverlay(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas){
        // For a 1000x900 view, x and y are both 100, giving a box from (100,100) to (900,800);
        // before any size change both are 0.
        float x = (float)width / 10f;
        float y = (float)height / 9f;

        paint.setColor(Color.RED);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, width - x, height - y, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
