/*
 * Dialog button handler that cancels its dialog whichever button was pressed; the fragment
 * argument is ignored.
 */
package app.camera;

import android.content.DialogInterface;

class CloseDialogListener implements DialogInterface.OnClickListener {

   public void onClick(DialogInterface dialog, int which) 
   {
      dialog.cancel();
   }

   CloseDialogListener(DiaryPageFragment f)
   {
      super();
   }
}
