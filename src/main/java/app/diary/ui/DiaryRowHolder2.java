/*
 * Holds the same five diary card views as DiaryRowHolder, in another field order.
 */
package app.diary.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class DiaryRowHolder2 {
    public View layout;
    public ImageView icon;
    public TextView type;
    public TextView contents;
    public TextView time;
}
