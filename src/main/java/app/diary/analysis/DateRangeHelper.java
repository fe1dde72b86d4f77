/*
 * Converts an AnalysisFilter's period preset into epoch-millisecond bounds for range queries.
 * Preset 3 uses the filter's own start and end dates. Presets 1 and 2 end at the current instant
 * and start six or three months back from local midnight. Any other preset yields -1 for both
 * bounds.
 */
package app.diary.analysis;

import android.database.sqlite.SQLiteDatabase;

import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionEventDao;
import app.model.AnalysisFilter;
import app.model.IngestedRef;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateRangeHelper {
    /**
     * Builds five DAO instances on the given database and ref but keeps no reference to them, so
     * the helper carries no state between calls.
     */
    public DateRangeHelper(SQLiteDatabase sQLiteDatabase, IngestedRef ingestedRef) {
        new IngestedStore(sQLiteDatabase, ingestedRef);
        new IngestedLinkDao(sQLiteDatabase, ingestedRef);
        new IngestedDetailDao(sQLiteDatabase, ingestedRef);
        new IngestedEventStore(sQLiteDatabase, ingestedRef);
        new ReactionEventDao(sQLiteDatabase, ingestedRef);
    }

    public long getEndTime(AnalysisFilter report) {
        long calculatedEndTime = -1;
        if (report.periodPreset == 3) {
            calculatedEndTime = report.endAnalysisDate;
        } else if (report.periodPreset == 1 || report.periodPreset == 2) {
            // The end bound is the current instant, not the end of today, so events logged later
            // today fall outside the range.
            calculatedEndTime = ((GregorianCalendar) GregorianCalendar.getInstance()).getTime().getTime();
        }
        return calculatedEndTime;
    }

    public long getStartTime(AnalysisFilter report) {
        long calculatedStartTime = -1;
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        // Clearing the time of day gives the relative presets a midnight start; preset 3 replaces
        // the calendar time below and clears it again.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (report.periodPreset == 3) {
            // The stored start date is truncated to local midnight, so a start of 14:30 on a day
            // becomes 00:00 of that day.
            cal.setTimeInMillis(report.startAnalysisDate);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            calculatedStartTime = cal.getTime().getTime();
        } else if (report.periodPreset == 1 || report.periodPreset == 2) {
            // Preset 2 subtracts 3 months and preset 1 subtracts 6; for example, midnight on 15
            // May with preset 2 gives midnight on 15 February.
            cal.add(Calendar.MONTH, -(report.periodPreset == 2 ? 3 : 6));
            calculatedStartTime = cal.getTime().getTime();
        }
        return calculatedStartTime;
    }
}
