/*
 * Diary page click that reports value 1 to valueSelectedListener, the same value a rightward swipe
 * sends.
 */
package app.camera;

import android.view.View;

class SelectTabOneClickListener
implements View.OnClickListener {

    SelectTabOneClickListener(DiaryPageFragment diaryPageFragment) {
        this.fragment = diaryPageFragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.valueSelectedListener.onValueSelected(1);
    }

    final DiaryPageFragment fragment;
}
