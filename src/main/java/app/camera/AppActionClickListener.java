/*
 * Dialog button handler that starts the application's cloud sync service when pressed, whichever
 * button it is; the fragment passed to the constructor is not stored.
 */
package app.camera;

import android.content.DialogInterface;

import com.teldanex.mysymptoms.MySymptomsApplication;

class AppActionClickListener implements DialogInterface.OnClickListener
{
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      MySymptomsApplication.getInstance().startSyncCloudService();
   }

   AppActionClickListener(DiaryPageFragment f)
   {
      super();
   }
}
