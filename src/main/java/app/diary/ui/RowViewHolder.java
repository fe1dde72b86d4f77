/*
 * Holds a row's widget references; RowListAdapter clears every field on each getView call, then
 * fills only those its row type uses.
 */
package app.diary.ui;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

class RowViewHolder {
    public TextView title;
    public TextView subtitle;
    public EditText editText;
    public Spinner spinner;
    public ImageView icon;
    public SeekBar seekBar;
    public ImageView rightIcon;
}
