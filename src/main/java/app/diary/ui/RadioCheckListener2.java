/*
 * Makes the toggle buttons in a radio group act as a single choice. When the checked id changes,
 * only the button with that id stays checked, and the id is then passed to the owner's
 * selectIndex.
 */
package app.diary.ui;

import android.widget.RadioGroup;
import android.widget.ToggleButton;

class RadioCheckListener2 implements RadioGroup.OnCheckedChangeListener
{
	final RowAdapter controller;
	
	RadioCheckListener2(RowAdapter controller)
	{
		this.controller=controller;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		for (int j=0;j < group.getChildCount();j++) {
			// Every child is cast to ToggleButton, so the group may hold nothing else.
			ToggleButton tb = (ToggleButton)group.getChildAt(j);
			int flag = tb.getId() == checkedId ? 1:0;
			tb.setChecked(flag != 0);
		}
		
		controller.owner.selectIndex(checkedId);
	}
}
