/*
 * Holds one row's title, icon and id views, kept as the row view's tag.
 */
package app.diary.ui;

import android.widget.ImageView;
import android.widget.TextView;

class RowHolder
{
	public TextView title;
	public ImageView icon;
	public TextView idView;
}
