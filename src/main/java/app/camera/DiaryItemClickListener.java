/*
 * Opens the detail screen for a tapped diary row, choosing the screen from the kind of entry.
 * Tracked events open one of two event screens, depending on whether their event type is named
 * "Period". Reactions are checked against their stored details: a reaction with exactly one detail
 * whose symptom is Bowel Movement or Mood gets its own screen. Every other reaction opens the
 * generic reaction screen in view mode.
 */
package app.camera;

import android.view.View;
import android.widget.AdapterView;

import app.model.EventType;
import app.model.IngestedEntry;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;

import com.teldanex.mysymptoms.MySymptomsActivity;

import java.util.ArrayList;

class DiaryItemClickListener
implements AdapterView.OnItemClickListener {

    DiaryItemClickListener(DiaryPageFragment diaryPageFragment) {
        this.fragment = diaryPageFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes diaryItems directly, so the list must match what the adapter
        // shows.
        Object selected = this.fragment.diaryItems.get(position);
        String symptomName = null;
        if (selected instanceof TrackedEvent) {
            TrackedEvent trackedEvent = (TrackedEvent) selected;
            EventType eventType = this.fragment.eventTypeStore.findTypeById(trackedEvent.typeId);
            MySymptomsActivity activity = (MySymptomsActivity) this.fragment.getActivity();
            // The type name is compared ignoring case, so "period" also matches.
            if (eventType.name.equalsIgnoreCase("Period")) {
                activity.pushFragmentAnimated(EventFragment2.newInstance(trackedEvent, null, ActionMode.VIEW), true);
                return;
            }
            activity.pushFragmentAnimated(EventFragment.newInstance(trackedEvent, null, EventMode.VIEW), true);
            return;
        }
        if (selected instanceof Reaction) {
            Reaction reaction = (Reaction)selected;
            MySymptomsActivity mySymptomsActivity = (MySymptomsActivity)this.fragment.getActivity();
            String where = "reactionevent_id=" + reaction.id;
            ArrayList<ReactionDetail> arrayList = this.fragment.reactionDetailStore.queryReactions(where);
            // With zero or several details no special screen applies, and symptomName stays null
            // for the generic screen.
            if (arrayList.size() == 1) {
                ReactionDetail detail = (ReactionDetail)arrayList.get(0);
                // Only active entries are found; a missing or unnamed entry falls through to the
                // generic screen.
                IngestedEntry entry = this.fragment.entryStore.findActiveById(detail.symptomId);
                if (entry != null && entry.name != null) {
                    if (entry.name.equalsIgnoreCase("Energy") || entry.name.equalsIgnoreCase("Sleep Quality")) {
                        // These symptoms use the generic reaction screen with the symptom name preset
                        symptomName = entry.name;
                    } else if (entry.name.equalsIgnoreCase("Bowel Movement")) {
                        mySymptomsActivity.pushFragmentAnimated(BowelEventFragment.newInstance(reaction), true);
                        return;
                    } else if (entry.name.equalsIgnoreCase("Mood")) {
                        mySymptomsActivity.pushFragmentAnimated(MoodFragment.newInstance(reaction, EditMode.VIEW), true);
                        return;
                    }
                }
            }
            // Reached for Energy and Sleep Quality with their name preset, and for all other
            // reactions with a null name.
            mySymptomsActivity.pushFragmentAnimated(ReactionEventFragment.newInstance(reaction, symptomName, EditMode.VIEW), true);
        }
    }

    final DiaryPageFragment fragment;
}
