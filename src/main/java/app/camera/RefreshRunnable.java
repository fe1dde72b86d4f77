/*
 * When run, rebuilds the options menu of the page's activity; does nothing while the page has no
 * activity set.
 */
package app.camera;

class RefreshRunnable implements Runnable {
    final DiaryPageFragment page;

    RefreshRunnable(DiaryPageFragment page) {
        super();
        this.page = page;
    }

    @Override
    public void run() {
        if (this.page.activity != null) {
            this.page.activity.invalidateOptionsMenu();
        }
    }
}
