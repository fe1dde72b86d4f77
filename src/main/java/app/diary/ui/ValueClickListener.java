/*
 * Each click sends the fixed index -66 to the row adapter owner's selectIndex.
 */
package app.diary.ui;

import android.view.View;

class ValueClickListener implements View.OnClickListener
{
	final RowAdapter controller;
	
	ValueClickListener(RowAdapter root)
	{
		controller=root;
	}
	
	@Override
	public void onClick(View v) 
	{
		controller.owner.selectIndex(-66);
	}

}
