/*
 * Opens a date picker dialog from the diary page, starting at the date given when the listener was
 * built. The fragment itself is registered to receive the picked date.
 */
package app.camera;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import java.util.Date;

class ShowDatePickerClickListener
implements View.OnClickListener {

    ShowDatePickerClickListener(DiaryPageFragment diaryPageFragment, Date date) {
        this.fragment = diaryPageFragment;
        this.toDate = date;
    }

    @Override
    public void onClick(View v) {
        FragmentTransaction transaction = this.fragment.getFragmentManager().beginTransaction();
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        // The date travels as epoch milliseconds under the "date" key of the picker's arguments.
        args.putLong("date", this.toDate.getTime());
        datePickerFragment.setArguments(args);
        // The listener is set on the new instance before show, so it is present when the dialog
        // appears.
        datePickerFragment.setDateListener(this.fragment);
        // The tag "dialog" names the shown fragment in the fragment manager.
        datePickerFragment.show(transaction, "dialog");
    }

    final DiaryPageFragment fragment;
    final Date toDate;
}
