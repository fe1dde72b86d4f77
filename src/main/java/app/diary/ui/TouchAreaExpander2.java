/*
 * Enlarges a button's touch area by 1 pixel above and to the left and 10 pixels below and to the
 * right, then installs a TouchDelegate for it on the container. The hit rect comes from the
 * button's current layout, so it is empty if this runs before layout.
 */
package app.diary.ui;

import android.graphics.Rect;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;

class TouchAreaExpander2 implements Runnable
{
	final Button button;
	final View container;
	
	TouchAreaExpander2(RowAdapter root, Button button, View container)
	{
		this.button = button;
		this.container = container;
	}
	
	@Override
	public void run()
	{
		Rect hitRect = new Rect();		
		button.getHitRect(hitRect);
	
		hitRect.top -= 1;
		hitRect.left -= 1;
		hitRect.bottom += 10;
		hitRect.right += 10;

		TouchDelegate tdel = new TouchDelegate(hitRect, button);
		container.setTouchDelegate(tdel);
	}
}
