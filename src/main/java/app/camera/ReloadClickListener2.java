/*
 * Reloads the diary page fragment whenever the view it is set on is clicked.
 */
package app.camera;

import android.view.View;

class ReloadClickListener2
implements View.OnClickListener {

    ReloadClickListener2(DiaryPageFragment diaryPageFragment) {
        this.fragment = diaryPageFragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.reload();
    }

    final DiaryPageFragment fragment;
}
