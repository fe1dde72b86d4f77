package app.camera;

import android.view.View;

import app.ui.dialogs.SymptomOrganizerFragment;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptomsbase.rows.MaterialTimeDateRow;
import com.teldanex.mysymptomsbase.rows.SymptomIconTextRow;

/**
 * Row clicks of the symptom screen. Each row's view id is its position in the rows: the
 * "Add / manage symptoms..." row opens the symptom organizer (the symptoms are read again when
 * this screen resumes) and the duration row opens the duration picker.
 */
class NavClickListener implements View.OnClickListener {
    /**
     * The fragment whose rows and activity the clicks read.
     */
    final ReactionEventFragment owner;

    NavClickListener(ReactionEventFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onClick(View v) {
        // The view id is the row's index in owner.rows, so the ids and the row order have to stay
        // matched.
        Object row = owner.rows.get(v.getId());
        if (row instanceof SymptomIconTextRow) {
            MySymptomsActivity activity = (MySymptomsActivity) owner.getActivity();
            activity.pushFragmentAnimated(new SymptomOrganizerFragment(), true);
        } else if (row instanceof MaterialTimeDateRow && ((MaterialTimeDateRow) row).label.equalsIgnoreCase("Duration")) {
            owner.showDurationPicker();
        }
    }
}
