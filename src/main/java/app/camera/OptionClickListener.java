package app.camera;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.ui.dialogs.SearchFragment;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptomsbase.rows.EventItemRow;
import com.teldanex.mysymptomsbase.rows.IconTextRow;
import com.teldanex.mysymptomsbase.rows.NamedToggle;
import com.teldanex.mysymptomsbase.rows.TitledEntry;

/**
 * Row clicks of the food, drink and other event screen. Each row's view id is its position in the
 * rows: "Add..." opens the item search for this event, an item row opens the item's details and
 * the Duration row opens the duration picker.
 */
class OptionClickListener implements View.OnClickListener {
    /**
     * The fragment whose rows, items and duration the clicks read and set.
     */
    final EventFragment owner;

    OptionClickListener(EventFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onClick(View v) {
        // The view id is the row's index in owner.rows, so the ids must follow the row order.
        Object row = owner.rows.get(v.getId());
        if (row instanceof IconTextRow) {
            // The items picked in the search come back through onItemAdded and onItemRemoved.
            MySymptomsActivity activity = (MySymptomsActivity) owner.getActivity();
            // The search gets this fragment as its listener, with the current item list, event
            // type and event.
            activity.pushFragmentAnimated(SearchFragment.newMealInstance(owner, owner.ingestedList, owner.eventType, owner.event), true);
        } else if (row instanceof EventItemRow) {
            // An item row passes its uuid to selectValue, an entry row its note.
            owner.selectValue(((EventItemRow) row).uuid);
        } else if (row instanceof TitledEntry) {
            owner.selectValue(((TitledEntry) row).note);
        } else if (row instanceof NamedToggle) {
            // onTimeSet takes the picked hours and minutes as the duration while isTimeStart is
            // cleared.
            owner.isTimeStart = false;
            FragmentTransaction ft = owner.getFragmentManager().beginTransaction();
            // The picker opens at the current durationMinutes and is shown under the tag "dialog".
            DurationPickerFragment.newInstance(owner, "Duration", owner.durationMinutes).show(ft, "dialog");
        }
    }
}
