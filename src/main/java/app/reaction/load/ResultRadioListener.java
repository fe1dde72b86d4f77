package app.reaction.load;

import android.widget.RadioGroup;

/**
 * Switches the occurrences list between the suspect events and all events.
 */
class ResultRadioListener implements RadioGroup.OnCheckedChangeListener {
	final OccurrencesFragment fragment;

	ResultRadioListener(OccurrencesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The fragment decides from the checked id which events the list shows.
		fragment.onRadioChecked(group, checkedId);
	}
}
