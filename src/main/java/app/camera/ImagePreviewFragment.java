/*
 * Full-screen preview of a photo bitmap that belongs to an EventFragment, with a delete button.
 * The button opens a yes/no ConfirmDialogFragment whose listener is this fragment. Confirming
 * leads to onRefresh, which has the owning EventFragment delete its photo file and then pops this
 * screen. Use newInstance, since it supplies both the bitmap and the EventFragment that onRefresh
 * calls.
 */
package app.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.ui.dialogs.RefreshCallback;
import app.diary.ScreenFragment;

import com.mhs.mysymptoms.R;
import com.teldanex.mysymptoms.MySymptomsActivity;

public class ImagePreviewFragment extends ScreenFragment implements RefreshCallback
{
   
   private Bitmap image;
   private View view;

   /**
    * Deletion happens only after the user confirms, through onRefresh.
    */
   final void showDeleteConfirmation()
   {
      // The listener, title and labels are set on the instance after it is created and before show
      // is called.
      final ConfirmDialogFragment f = ConfirmDialogFragment.newInstance();
      f.listener = this;
      f.title = "Are you sure you want to delete this photo?";
      f.positiveLabel = "Yes";
      f.negativeLabel = "No";
      // "Delete photo" is the fragment manager tag for the dialog.
      f.show(getFragmentManager(), "Delete photo");
   }

   
   @Override
   public void onPause()
   {
      super.onPause();
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
    MySymptomsActivity activity = (MySymptomsActivity) getActivity();
      return super.onOptionsItemSelected(item);
      
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setHasOptionsMenu(true);
   }
   
   private EventFragment callback;

   @Override
   public void onRefresh()
   {
      // The photo is deleted through the owning EventFragment before this screen is popped to
      // return to it.
      callback.deletePhotoFile();
      ((MySymptomsActivity) getActivity()).hideKeyboardAndPop();
   }

   @Override
   public void onRefreshComplete()
   {
   }

   public static final ImagePreviewFragment newInstance(EventFragment fragment, Bitmap photoFile)
   {
      ImagePreviewFragment f = new ImagePreviewFragment();
      f.image = photoFile;
      f.callback = fragment;
      return f;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      super.onCreateOptionsMenu(menu, inflater);
      menu.clear();
      // Clears items already in the menu, then shows only the items from menu_d_event.
      inflater.inflate(R.menu.menu_d_event, menu);
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      this.view = inflater.inflate(R.layout.screen_imagepreview, container, false);
      trackScreen("ImagePreviewFragment");
      final ImageView preview = (ImageView) this.view.findViewById(R.id.image_preview);
      // The bitmap comes from newInstance; the view only displays it.
      preview.setImageBitmap(image);
      final Button btnDelete = (Button) view.findViewById(R.id.delete_button);
      btnDelete.setOnClickListener( new DeletePhotoClickListener( this));
      return view;
   }
   
}
