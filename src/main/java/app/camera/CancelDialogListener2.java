/*
 * Dialog button handler that cancels its own dialog; the EventFragment2 given to the constructor
 * is not stored.
 */
package app.camera;

import android.content.DialogInterface;

class CancelDialogListener2 implements DialogInterface.OnClickListener
{
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      dialog.cancel();
   }

   CancelDialogListener2(EventFragment2 entryFrag)
   {
      super();
   }
}
