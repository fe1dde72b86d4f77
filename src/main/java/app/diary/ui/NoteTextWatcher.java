/*
 * After every edit, passes the field's whole text to the form's checkListener with null in place
 * of the key that KeyedTextWatcher would pass.
 */
package app.diary.ui;

import android.text.Editable;
import android.text.TextWatcher;

class NoteTextWatcher implements TextWatcher
{
	final RowAdapter2 form; 
	
	NoteTextWatcher(RowAdapter2 form)
	{
		this.form = form;
	}
	
	@Override
	public void afterTextChanged(Editable s) 
	{
		form.checkListener.onValue(null,s.toString());
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
