/*
 * Click handler that has the owning BowelEventFragment delete its entry, whichever dialog button
 * triggered it.
 */
package app.camera;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnClickListener 
{
	final BowelEventFragment owner;
	
	DialogCancelListener(BowelEventFragment fragment)
	{
		owner = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.deleteEntry();
	}

}
