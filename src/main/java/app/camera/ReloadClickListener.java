/*
 * Dialog button handler that asks the EventFragment2 it was built with to delete its event,
 * whichever button was pressed.
 */
package app.camera;

import android.content.DialogInterface;

class ReloadClickListener implements DialogInterface.OnClickListener
{
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      fragment.deleteEvent();
   }

   ReloadClickListener(EventFragment2 frag)
   {
      super();
      this.fragment = frag;
   }
   
   private final EventFragment2 fragment;
}
