/*
 * Each click calls the fragment's changePassword, which checks the fields and may start the cloud
 * request.
 */
package app.report.ui;

import android.view.View;

/**
 * The change button of ChangePasswordFragment.
 */
class ChangePasswordClickListener implements View.OnClickListener {
    final ChangePasswordFragment fragment;

    ChangePasswordClickListener(ChangePasswordFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.changePassword();
    }
}
