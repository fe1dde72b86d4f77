/*
 * Holds a dialog and a list position so that, when run, the dialog's serving list selects that
 * position.
 */
package app.camera;

class SelectItemRunnable implements Runnable{
    SelectItemRunnable(QuantityDialog dialog, int position) {
        this.dialog = dialog;
        this.position = position;
    }

    @Override
    public void run() {
        this.dialog.servingList.setSelection(this.position);
    }

    final QuantityDialog dialog;
    final int position;
}
