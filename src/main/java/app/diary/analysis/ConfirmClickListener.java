/*
 * Dialog button handler that sets the owning DiaryAnalysisTask's shared cancelled flag to true and
 * then dismisses the dialog.
 */
package app.diary.analysis;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final DiaryAnalysisTask owner;

    ConfirmClickListener(DiaryAnalysisTask diaryAnalysisTask) {
        owner = diaryAnalysisTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        owner.cancelled = true;
        dialog.dismiss();
    }
}
