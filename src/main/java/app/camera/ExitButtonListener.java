package app.camera;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsActivity;

/**
 * Exit button for the owner fragment. It marks the owner's user data with deleted set to -1, saves
 * it, then leaves the screen.
 */
class ExitButtonListener implements View.OnClickListener
{
	final ReviewPromptFragment owner;
	
	ExitButtonListener(ReviewPromptFragment fragment)
	{
		owner  = fragment;
	}
	
	@Override
	public void onClick(View v) 
	{
		owner.userData.deleted = -1;
		owner.dataStore.update(owner.userData);
		((MySymptomsActivity)owner.j()).hideKeyboardAndPop();
	}

}
