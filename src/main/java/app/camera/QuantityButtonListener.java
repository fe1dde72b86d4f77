/*
 * For a MoodFragment that has a duration, every click sets selectedIndex to 2, and a view whose id
 * is 3 also opens the duration picker.
 */
package app.camera;

import android.view.View;

class QuantityButtonListener implements View.OnClickListener
{
	final MoodFragment owner;
	
	QuantityButtonListener(MoodFragment fragment){
		owner = fragment;
	}
	
	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		
		if (owner.hasDuration) owner.selectedIndex=2;
		
		switch (viewId)
		{
		case 3: owner.showDurationPicker();
		
		}
	}
}
