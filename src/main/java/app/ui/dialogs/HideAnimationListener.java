/*
 * Used by the item detail screen so that the save runs only after the animation completes; start
 * and repeat events are ignored.
 */
package app.ui.dialogs;

import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

// Hides the view when the animation ends, then saves the item
class HideAnimationListener implements Animation.AnimationListener {
	final ItemDetailFragment fragment;
	final TextView view;
	final ItemChangeType changeType;

	HideAnimationListener(ItemDetailFragment detailFragment, TextView source,
			ItemChangeType wasAdd) {
		this.fragment = detailFragment;
		this.view = source;
		this.changeType = wasAdd;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// GONE, unlike invisible, also frees the view's space in the layout.
		view.setVisibility(View.GONE);
		ItemDetailFragment.runPersistItem(fragment, changeType);
	}
}
