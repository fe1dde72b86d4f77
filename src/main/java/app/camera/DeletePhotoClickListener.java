/*
 * Click handler for the photo preview's delete button; it only asks ImagePreviewFragment to show
 * its delete confirmation.
 */
package app.camera;

import android.view.View;

class DeletePhotoClickListener implements View.OnClickListener
{
   @Override
   public void onClick(View view)
   {
      fragment.showDeleteConfirmation();
   }

   DeletePhotoClickListener( final ImagePreviewFragment fragment)
   {
      this.fragment = fragment;
   }
   
   final ImagePreviewFragment fragment;
}
