/*
 * After every edit, passes the key given at construction and the field's whole text to the form's
 * checkListener; the earlier callbacks do nothing.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class KeyedTextWatcher implements TextWatcher
{
	final RowAdapter2 form; 
	final String key;
	
	KeyedTextWatcher(RowAdapter2 form, String key)
	{
		this.form = form;
		this.key = key;
	}
	
	@Override
	public void afterTextChanged(Editable s) 
	{
		form.checkListener.onValue(key,s.toString());
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
