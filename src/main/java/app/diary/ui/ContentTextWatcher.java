/*
 * Passes the whole text of a field to the row adapter's rowListener after every edit, with null as
 * the first argument; the other two TextWatcher callbacks do nothing.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class ContentTextWatcher extends Object implements TextWatcher
{
	final RowAdapter controller;
	
	ContentTextWatcher(RowAdapter root)
	{
		controller=root;
	}
	
	@Override
	public void afterTextChanged(Editable s) 
	{
		controller.rowListener.onValue(null,s.toString());
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
