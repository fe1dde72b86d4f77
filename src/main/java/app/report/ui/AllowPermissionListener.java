/*
 * Positive-button handler for the storage-permission rationale dialog: asks the fragment to
 * request write-storage permission again under request code 10, which MoreFragment's result
 * callback matches.
 */
package app.report.ui;

import android.content.DialogInterface;

class AllowPermissionListener implements DialogInterface.OnClickListener {
    final MoreFragment moreFragment;

    AllowPermissionListener(MoreFragment moreFragment) {
        this.moreFragment = moreFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        moreFragment.requestPermissions(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 10);
    }
}
