/*
 * List click handler for the date range screen. Rows 4 and 5 open a date picker seeded with the
 * stored start or end date. Any other row stores its own position as the preset period. Every
 * branch saves the range, and the rows are then refreshed.
 */
package app.reaction.load;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.camera.DatePickerFragment;

class FilterOptionClickListener implements AdapterView.OnItemClickListener {
	final DateRangeConfigFragment fragment;

	FilterOptionClickListener(DateRangeConfigFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView a, View b, int position, long c) {
		if (position == 4) {
			androidx.fragment.app.FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
			// The fragment is the picker's date listener and reads this flag to decide which end
			// of the range the picked date sets.
			fragment.pickingStart = true;
			DatePickerFragment newFragment = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putLong("date", fragment.dateRange.startAnalysisDate);
			newFragment.setArguments(args);
			newFragment.setDateListener(fragment);
			newFragment.show(ft, "Start Date");
			fragment.persistRange();

		} else if (position == 5) {
			androidx.fragment.app.FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
			fragment.pickingStart = false;
			DatePickerFragment newFragment = new DatePickerFragment();
			Bundle args = new Bundle();
			args.putLong("date", fragment.dateRange.endAnalysisDate);
			newFragment.setArguments(args);
			newFragment.setDateListener(fragment);
			newFragment.show(ft, "Start Date");
			fragment.persistRange();

		} else {
			// Any other row selects a preset period
			fragment.dateRange.periodPreset = position;
			fragment.persistRange();
		}
		fragment.refreshRows();
	}
}
