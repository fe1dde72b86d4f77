/*
 * Runnable that sets the given seek bar to the progress value captured when it was built.
 */
package app.diary.ui;

import android.widget.SeekBar;

class ProgressRunnable implements Runnable {
    final SeekBar bar;
    final int progress;

    ProgressRunnable(RowAdapter owner, SeekBar seekBar, int progress) {
        this.bar = seekBar;
        this.progress = progress;

    }


    @Override
    public void run() {
        bar.setProgress(progress);
    }
}
