package app.reaction.load;

import android.widget.RadioGroup;

/**
 * Shows the trends chart over the span of the range button that was checked.
 */
class ResultSortListener implements RadioGroup.OnCheckedChangeListener {
	final ResultDetailFragment fragment;

	ResultSortListener(ResultDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The fragment maps the checked id to a span and reloads the trends chart.
		fragment.selectRange(group, checkedId);
	}
}
