/*
 * Each click, whatever view was clicked, sends the no_button id to the row adapter's owner through
 * selectIndex.
 */
package app.diary.ui;

import android.view.View;

import com.mhs.mysymptoms.R;

class NoButtonClickListener implements View.OnClickListener
{
	final RowAdapter controller;
	
	NoButtonClickListener(RowAdapter root)
	{
		controller=root;
	}
	
	@Override
	public void onClick(View v) 
	{
		controller.owner.selectIndex(R.id.no_button);
	}
}
