/*
 * Holds the widgets of one event editor row, from its type spinner and intensity seek bar to a
 * notes field, so they are looked up once.
 */
package app.diary.ui;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

class EventEditorHolder {
    public ImageView iconView;
    public TextView label;
    public Spinner typeSpinner;
    public SeekBar intensityBar;
    public TextView valueLabel;
    public ImageView secondIcon;
    public EditText notesEdit;
}
