package app.camera;

import android.view.View;

import com.teldanex.mysymptoms.MySymptomsActivity;

/**
 * Exit button for the owner fragment. It sets the owner's review point to -1 (never ask again), saves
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
		owner.userData.reviewAtEventNumber = -1;
		owner.dataStore.updateWithTransaction(owner.userData);
		((MySymptomsActivity)owner.getActivity()).hideKeyboardAndPop();
	}

}
