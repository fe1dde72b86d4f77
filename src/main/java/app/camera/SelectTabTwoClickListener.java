/*
 * Diary page click that reports value 2 to valueSelectedListener, the same value a leftward swipe
 * sends.
 */
package app.camera;

import android.view.View;

class SelectTabTwoClickListener
implements View.OnClickListener {

    SelectTabTwoClickListener(DiaryPageFragment diaryPageFragment) {
        this.fragment = diaryPageFragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.valueSelectedListener.onValueSelected(2);
    }

    final DiaryPageFragment fragment;
}
