/*
 * On click, pushes a new ReportIssueFragment, animated, onto the review fragment's host activity,
 * which must be a MySymptomsActivity for the cast.
 */
package app.report.ui;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsActivity;

class OpenReportIssueClickListener implements android.view.View.OnClickListener {
    final ReviewFragment fragment;

    OpenReportIssueClickListener(ReviewFragment reviewfragment) {
        this.fragment = reviewfragment;
    }

    @Override
    public void onClick(View v) {
        ((MySymptomsActivity) fragment.getActivity()).pushFragmentAnimated(new ReportIssueFragment(), true);
    }
}
