/*
 * Caches the views of one diary card so a recycled row skips findViewById; the constructor ignores
 * the adapter.
 */
package app.diary.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class DiaryRowHolder {
    public ImageView icon;
    public TextView type;
    public TextView contents;
    public TextView time;
    public View layout;

    DiaryRowHolder(DiaryAdapter diaryAdapter) {
    }
}
