package app.reaction.load;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;
import android.widget.ToggleButton;

/**
 * A toggle button that, in a RadioGroup, checks its id in the group when clicked, so the group's
 * OnCheckedChangeListener hears it; the group does that by itself only for radio buttons. The
 * listener sets the buttons' checked states.
 */
public class GroupToggleButton extends ToggleButton {
	/**
	 * Two-argument constructor so the button can be inflated from a layout.
	 */
	public GroupToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void toggle() {
		// Inside a RadioGroup the button never flips itself; check() makes the group's listener
		// decide every button's state.
		if (getParent() instanceof RadioGroup) {
			((RadioGroup) getParent()).check(getId());
		} else {
			super.toggle();
		}
	}
}
