/*
 * On click, calls hideKeyboardAndPop on the review fragment's current host activity, which must be
 * a MySymptomsActivity for the cast.
 */
package app.report.ui;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsActivity;

class CloseActivityClickListener implements android.view.View.OnClickListener {
    final ReviewFragment fragment;

    CloseActivityClickListener(ReviewFragment reviewfragment) {
        this.fragment = reviewfragment;
    }

    @Override
    public void onClick(View v) {
        ((MySymptomsActivity) fragment.getActivity()).hideKeyboardAndPop();
    }
}
