/*
 * Turns a tap on the event-type list into a new, unsaved entry for the diary date and pushes the
 * matching editing screen. Positions are mapped using the row layout built in
 * EventTypeFragment.populateList. Type rows open an event screen with a TrackedEvent, while Mood,
 * Bowel Movement and the other outcome rows open their screens with a Reaction. Every branch that
 * opens a screen first replaces the fragment's diaryDate with that day at the current time of day,
 * and the change stays on the fragment.
 */
package app.camera;

import android.view.View;
import android.widget.AdapterView;

import app.model.EventType;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.TrackedEvent;

import com.teldanex.mysymptoms.MySymptomsActivity;
import com.teldanex.mysymptoms.SessionManager;
import com.teldanex.mysymptomsbase.rows.IconTextRow;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class EventTypeItemClickListener implements AdapterView.OnItemClickListener
{
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      int normalCount = frag.items.size();

      // Position 0 is the EVENTS header, so the type rows sit at positions 1 to normalCount.
      int index = position - 1; // jump over the header
      if (index >= frag.items.size())
      {
         // An index equal to normalCount is the Mood row; with 3 types that is position 4.
         if (index == normalCount)
         {
            final GregorianCalendar diaryDateCal = (GregorianCalendar) GregorianCalendar.getInstance();
            final GregorianCalendar todayCal = (GregorianCalendar) GregorianCalendar.getInstance();
            todayCal.setTime(frag.diaryDate);
            // diaryDateCal starts at the current moment, and only its year, month and day are
            // taken from the diary date; a diary day at midnight tapped at 14:30 becomes that day
            // at 14:30.
            diaryDateCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH));
            frag.diaryDate = diaryDateCal.getTime();
            Reaction eventIn = new Reaction(-1L, new Date(), 0, false, null, frag.diaryDate, "", SessionManager.getInstance().getSession().id);
            ((MySymptomsActivity) frag.getActivity()).pushFragmentAnimated(MoodFragment.newInstance(eventIn, EditMode.CREATE), true);
         }
         else if (index == normalCount + 3)
         {
            // Reached at index normalCount + 3, i.e. position normalCount + 4, the Bowel Movement
            // row; with 3 types that is position 7.
            final GregorianCalendar diaryDateCal = (GregorianCalendar) GregorianCalendar.getInstance();
            final GregorianCalendar todayCal = (GregorianCalendar) GregorianCalendar.getInstance();
            todayCal.setTime(frag.diaryDate);
            diaryDateCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH));
            frag.diaryDate = diaryDateCal.getTime();
            Reaction eventIn = new Reaction(-1L, new Date(), 0, false, null, frag.diaryDate, "", SessionManager.getInstance().getSession().id);
            ((MySymptomsActivity) frag.getActivity()).pushFragmentAnimated(BowelEventFragment.newInstance(eventIn), true);
         }
         else
         {
            // skips both headers
            int outcomeIndex = position - 2;
            // The range covers Symptoms, Energy and Sleep Quality, because Bowel Movement was
            // handled above. With 3 types, positions 6, 8 and 9 give 4, 6 and 7. The OUTCOMES
            // header gives normalCount and the footer gives normalCount + 5, so tapping them does
            // nothing.
            if (outcomeIndex >= normalCount + 1 && outcomeIndex <= normalCount + 4)
            {
               final GregorianCalendar diaryDateCal = (GregorianCalendar) GregorianCalendar.getInstance();
               final GregorianCalendar todayCal = (GregorianCalendar) GregorianCalendar.getInstance();
               todayCal.setTime(frag.diaryDate);
               diaryDateCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH));
               frag.diaryDate = diaryDateCal.getTime();
               Reaction eventIn = new Reaction(-1L, new Date(), 0, false, null, frag.diaryDate, "", SessionManager.getInstance().getSession().id);
               // The type stays null for the Symptoms row.
               String type = null;
               if (outcomeIndex == normalCount + 3)
               {
                  type = "Energy";
               }
               else if (outcomeIndex == normalCount + 4)
               {
                  type = "Sleep Quality";
                  // Sleep Quality entries are dated 8 hours before the tap time on the diary day,
                  // so 07:00 becomes 23:00 on the previous day. frag.diaryDate was already copied
                  // out, so only the Reaction's date moves.
                  diaryDateCal.add(Calendar.HOUR, -8);
                  eventIn.date = diaryDateCal.getTime();
               }

               ((MySymptomsActivity) frag.getActivity()).pushFragmentAnimated(ReactionEventFragment.newInstance(eventIn, type, app.camera.EditMode.CREATE), true);
            }
         }
      }
      else
      {
         // A type row carries its EventType as the row data set by populateList.
         EventType item = (EventType) ((IconTextRow) frag.listView.getAdapter().getItem(position)).data;
         final GregorianCalendar diaryDateCal = (GregorianCalendar) GregorianCalendar.getInstance();
         final GregorianCalendar todayCal = (GregorianCalendar) GregorianCalendar.getInstance();
         todayCal.setTime(frag.diaryDate);
         diaryDateCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH));
         frag.diaryDate = diaryDateCal.getTime();
         IngestedRef ra = SessionManager.createSessionStore();
         // The type's recordId links the new TrackedEvent to the tapped event type.
         TrackedEvent eventIn = new TrackedEvent(ra, -1L, new Date(), 0, false, null, frag.diaryDate, "", item.recordId, SessionManager.getInstance().getSession().id);
         MySymptomsActivity activity = (MySymptomsActivity) frag.getActivity();
         // Position 12 is the twelfth type row, which opens EventFragment2 instead; every other
         // type row opens EventFragment.
         if (position == 12)
         {
            activity.pushFragmentAnimated(EventFragment2.newInstance(eventIn, null, ActionMode.CREATE), true);
         }
         else
         {
            activity.pushFragmentAnimated(EventFragment.newInstance(eventIn, null, EventMode.CREATE), true);
         }
      }
   }

   EventTypeItemClickListener(EventTypeFragment frag)
   {
      this.frag = frag;
   }

   private final EventTypeFragment frag;
}
