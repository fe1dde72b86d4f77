/*
 * Builds time series that relate an ingested item, the trigger, to a reaction type for the current
 * session user. countEventsByInterval buckets trigger events by how long before each matching
 * reaction they happened. countByPeriod and countReactionsByPeriod put ingested events and
 * reactions into day, week or month buckets counted from a start date, with the number of buckets
 * set by periodBucketCount. buildWeeklyTrend averages reaction intensity per bucket. findPeakValue
 * smooths a series and compares its two highest peaks, and fitRegression fits a two-point line
 * through a count map. Every query is a SQL string filtered by the session user id.
 */
package app.diary.analysis;

import android.database.sqlite.SQLiteDatabase;

import app.db.dao.AnalysisConfigDao;
import app.db.dao.FlattenedDao;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.model.AnalysisFilter;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;

import com.teldanex.mysymptoms.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SymptomTrendAnalyzer {
    private SQLiteDatabase database;
    /**
     * Runs the raw trigger-event SQL whose rows come back as TrackedEvent objects.
     */
    private IngestedEventStore ingestedEventDao;
    private ReactionDao reactionDao;
    private ReactionEventDao reactionEventDao;
    private ReactionEventTypeDao reactionEventTypeDao;
    /**
     * Turns the global filter's period preset into the datetime bounds used by
     * countEventsByInterval.
     */
    private DateRangeHelper dateRangeHelper;

    public SymptomTrendAnalyzer(SQLiteDatabase sqLiteDatabase) {
        database = sqLiteDatabase;
        IngestedRef ingestedRef = SessionManager.createSessionStore();
        new IngestedStore(database, ingestedRef);
        new IngestedDetailDao(database, ingestedRef);
        ingestedEventDao = new IngestedEventStore(database, ingestedRef);
        reactionDao = new ReactionDao(database, ingestedRef);
        reactionEventDao = new ReactionEventDao(database, ingestedRef);
        reactionEventTypeDao = new ReactionEventTypeDao(database, ingestedRef);
        new IngestedLinkDao(database, ingestedRef);
        new FlattenedDao(database, ingestedRef);
        dateRangeHelper = new DateRangeHelper(database, ingestedRef);
    }

    /**
     * Uses integer division by the milliseconds in a week (7 × 24 × 3600 × 1000), so partial weeks
     * are dropped: 13 days gives 1. An earlier toDate gives a negative result.
     */
    private long weeksBetween(Date fromDate, Date toDate) {
        return (toDate.getTime() - fromDate.getTime()) / (long) 604800000;
    }

    /**
     * Returns a map from bucket index to the number of trigger events that came within
     * windowMinutes before a matching reaction, in intervalMinutes-wide buckets. A trigger event
     * is counted once for each reaction it precedes.
     */
    public Hashtable countEventsByInterval(IngestedItem triggerEntry, IngestedEntry reactionEntry, int intervalMinutes, int windowMinutes) {
        AnalysisConfigDao analysisConfigDao = new AnalysisConfigDao(database, SessionManager.createSessionStore());
        // filterA is the user's global filter (id -1) and sets the date range; filterB is this
        // reaction type's filter and supplies the intensity direction, the threshold and the
        // analysis window in hours.
        AnalysisFilter filterA = analysisConfigDao.getOrCreate(-1L, SessionManager.getInstance().getSession().id);
        AnalysisFilter filterB = analysisConfigDao.getOrCreate(reactionEntry.id, SessionManager.getInstance().getSession().id);
        Hashtable countMap = new Hashtable();
        // intervalMinutes must be non-zero or the division throws ArithmeticException; for
        // example, 120 / 30 seeds buckets 0 to 3 with 0.
        for (int i = 0; i < windowMinutes / intervalMinutes; i++) {
            countMap.put(Integer.valueOf(i), Float.valueOf(0.0f));
        }
        String condition = "isselected=1 AND user_id=" + SessionManager.getInstance().getSession().id + " AND deleted = 0";
        ArrayList selectedTypes = reactionEventTypeDao.findWhere(condition);
        ArrayList selectedIds = new ArrayList();
        for (int i = 0; i < selectedTypes.size(); i++) {
            selectedIds.add(Long.valueOf(((IngestedEntry) selectedTypes.get(i)).id));
        }
        ReactionEventDao reactionEventDao = new ReactionEventDao(database, SessionManager.createSessionStore());
        // The filter's greaterThan flag decides whether reactions at or above, or at or below, the
        // intensity threshold are counted.
        String operator = filterB.greaterThan.booleanValue() ? ">=" : "<=";
        String reactionCondition = "b.reactionevent_id=a._id AND b.reactioneventtype_id=" + reactionEntry.id + " AND b.intensity" + operator + filterB.intensityThreshold + " AND a.deleted=0 AND b.user_id=" + SessionManager.getInstance().getSession().id;
        // A preset of 0 or less leaves the reaction query without any date bounds.
        if (filterA.periodPreset > 0) {
            reactionCondition = reactionCondition + " AND a.datetime>=" + dateRangeHelper.getStartTime(filterA) + " AND a.datetime<=" + dateRangeHelper.getEndTime(filterA);
        }
        Iterator iter = reactionEventDao.queryEvents("reactionevent a, reaction b", reactionCondition).iterator();
        while (iter.hasNext()) {
            Reaction reaction = (Reaction) iter.next();
            // Matches events that have a detail whose ingested uuid is listed as a parent of the
            // trigger's uuid in the flattened table, excluding deleted events.
            String triggerQuery = "SELECT e.* FROM ingestedevent e, ingesteddetail d WHERE d.ingestedevent_id = e._id AND d.ingesteduuid IN (SELECT ingestedparent_uuid FROM flattened WHERE ingestedchild_uuid = '" + triggerEntry.uuid + "') AND e.deleted = 0";
            // The window runs from analysisWindow hours before the reaction up to the reaction
            // time; a window of 6 reaches 21,600,000 ms back.
            String windowCondition = triggerQuery + " AND datetime>=" + (reaction.date.getTime() - filterB.analysisWindow * 3600 * 1000) + " AND datetime<=" + reaction.date.getTime();
            String combinedQuery = windowCondition + " AND user_id=" + SessionManager.getInstance().getSession().id;
            Iterator triggerIter = ingestedEventDao.queryRaw(combinedQuery).iterator();
            while (triggerIter.hasNext()) {
                TrackedEvent trigger = (TrackedEvent) triggerIter.next();
                // The millisecond gap is divided by 1000 as a long and then converted to minutes
                // and intervals as floats; a trigger 95 minutes before the reaction with 30-minute
                // intervals gives floor(3.17) = 3.
                int bucketIndex = (int) Math.floor(((float) ((reaction.date.getTime() - trigger.date.getTime()) / 1000)) / 60.0f / ((float) intervalMinutes));
                // Indexes past the last seeded bucket are dropped, and the null check skips any
                // key that was never seeded.
                if (bucketIndex < countMap.size()) {
                    Object currentCount = countMap.get(Integer.valueOf(bucketIndex));
                    if (currentCount != null) {
                        float newCount = ((Float) currentCount).floatValue() + 1.0f;
                        countMap.put(Integer.valueOf(bucketIndex), Float.valueOf(newCount));
                    }
                }
            }
        }
        return countMap;
    }

    /**
     * Moves the reference date back by periodMonths.
     * The returned Date is taken before the time-of-day fields are cleared, so it keeps the
     * reference time of day.
     */
    public Date startOfPeriod(Date referenceDate, int periodMonths) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(referenceDate);
        calendar.get(Calendar.YEAR);
        Date result;
        // Both branches subtract the same number of months; only the longer-period branch also
        // sets the week of year to its current value before reading the date.
        if (periodMonths > 1) {
            calendar.add(Calendar.MONTH, -periodMonths);
            calendar.set(Calendar.WEEK_OF_YEAR, calendar.get(Calendar.WEEK_OF_YEAR));
            result = calendar.getTime();
        } else {
            calendar.add(Calendar.MONTH, -periodMonths);
            result = calendar.getTime();
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return result;
    }

    // Pads the values with a zero on each side and applies a 0.8 / 1.0 / 0.8 weighted kernel.
    private float[] smooth(float[] rawValues) {
        // The output is two longer than the input; for [1, 2] the padded array is [0, 1, 2, 0] and
        // the result is [0.8, 2.6, 2.8, 1.6]. An empty input gives [0, 0].
        float[] padded = new float[(rawValues.length + 2)];
        System.arraycopy(rawValues, 0, padded, 1, rawValues.length);
        padded[0] = 0.0f;
        padded[padded.length - 1] = 0.0f;
        float[] result = new float[padded.length];
        result[0] = (padded[0] * 1.0f) + (padded[1] * 0.8f);
        int i = 0;
        while (i < padded.length - 2) {
            result[i + 1] = (0.8f * padded[i]) + (1.0f * padded[i + 1]) + (0.8f * padded[i + 2]);
            i++;
        }
        result[result.length - 1] = (0.8f * padded[padded.length - 2]) + (1.0f * padded[padded.length - 1]);
        return result;
    }

    // Fits a line through the means of the lower and upper half of the non-zero buckets; returns [intercept, slope].
    private ArrayList computeRegression(Hashtable countMap, double totalIntervals) {
        // The keys are sorted because Hashtable enumeration order is undefined, and the halves
        // below must follow bucket order.
        List<Integer> sortedKeys = Collections.list(countMap.keys());
        Collections.sort(sortedKeys);
        ArrayList filteredValues = new ArrayList();
        ArrayList filteredKeys = new ArrayList();
        for (Integer key : sortedKeys) {
            float count = ((Float) countMap.get(key)).floatValue();
            // Zero and NaN buckets are left out, and each kept bucket index becomes a float x
            // value.
            if (!Float.isNaN(count) && count > 0.0f) {
                filteredValues.add(Float.valueOf(count));
                filteredKeys.add(Float.valueOf((float) key.intValue()));
            }
        }
        // With fewer than three non-zero buckets there is no fit, and the caller receives null.
        if (filteredKeys.size() < 3) {
            return null;
        }
        // With an odd count the middle point belongs to both halves; for 5 points the left half
        // takes indexes 0 to 2 and the right half takes 2 to 4, and for 4 points it is 0 to 1 and
        // 2 to 3.
        int halfSize = filteredKeys.size() / 2;
        int leftSize = halfSize;
        int rightSize = filteredKeys.size() - halfSize;
        if (filteredKeys.size() % 2 == 1) {
            leftSize++;
        }
        float leftMean = 0.0f;
        for (int i = 0; i < leftSize; i++) {
            leftMean += ((Float) filteredValues.get(i)).floatValue();
        }
        leftMean /= (float) leftSize;
        float rightMean = 0.0f;
        for (int i = halfSize; i < halfSize + rightSize; i++) {
            rightMean += ((Float) filteredValues.get(i)).floatValue();
        }
        rightMean /= (float) rightSize;
        // Each half's x centre is the midpoint of its first and last key, not the mean of its
        // keys; keys 0, 1 and 4 give a centre of 2.
        float leftCenterX = (Float) filteredKeys.get(0) + (((Float) filteredKeys.get(leftSize - 1)).floatValue() - ((Float) filteredKeys.get(0)).floatValue()) / 2.0f;
        float rightCenterX = ((Float) filteredKeys.get(halfSize)).floatValue() + (((Float) filteredKeys.get((halfSize + rightSize) - 1)).floatValue() - ((Float) filteredKeys.get(halfSize)).floatValue()) / 2.0f;
        // The keys are distinct and ascending, and there are at least three, so the right centre
        // is always greater than the left. Counts 2, 4 and 6 at keys 0, 1 and 2 give means 3 and
        // 5, centres 0.5 and 1.5, slope 2 and intercept 2.
        float slope = (rightMean - leftMean) / (rightCenterX - leftCenterX);
        float intercept = leftMean - (leftCenterX * slope);
        ArrayList results = new ArrayList();
        results.add(Float.valueOf(intercept));
        results.add(Float.valueOf(slope));
        return results;
    }

    /**
     * Divides by the milliseconds in a day and drops partial days, so a 36-hour gap gives 1.
     */
    private long daysBetween(Date fromDate, Date toDate) {
        return (toDate.getTime() - fromDate.getTime()) / (long) 86400000;
    }

    // Period type is given in months: 1 counts days, 3 and 6 count weeks, 12 counts months.
    public int periodBucketCount(Date startDate, int periodType) {
        // The span is measured to the current time, not to any end date.
        Date now = new Date();
        long count = 0;
        switch (periodType) {
            case 1:
                count = daysBetween(startDate, now);
                break;
            case 3:
                count = weeksBetween(startDate, now);
                break;
            case 6:
                count = weeksBetween(startDate, now);
                break;
            case 12:
                // A 12-month period always gets 12 monthly buckets, whatever the start date.
                return 12;
            default:
                return 0;
        }
        // Adds 1 so the starting day or week gets its own bucket; a start date 10 days ago with
        // type 1 gives 11 buckets.
        return (int) count + 1;
    }

    /**
     * Seeds every bucket with 0 and then adds one for each of the trigger's events whose calendar
     * offset from startDate falls inside the bucket range. An unknown periodType gives zero
     * buckets and an empty map.
     */
    public Hashtable countByPeriod(IngestedItem ingestedItem, int periodType, Date startDate, Date endDate) {
        int bucketCount = periodBucketCount(startDate, periodType);
        Hashtable countMap = new Hashtable();
        for (int i = 0; i < bucketCount; i++) {
            countMap.put(Integer.valueOf(i), Float.valueOf(0.0f));
        }
        ArrayList<TrackedEvent> events = queryIngestedEvents(ingestedItem, startDate, endDate);
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so 1 is added here and on the event side to keep both
        // sides on the same 1-to-12 scale.
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int startDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        for (TrackedEvent event : events) {
            int bucketIndex = 0;
            switch (periodType) {
                case 1:
                    calendar.setTime(event.date);
                    // Each year step counts as 365 days, so the offset shifts by one across a leap
                    // day.
                    bucketIndex = (calendar.get(Calendar.YEAR) - startYear) * 365;
                    bucketIndex += calendar.get(Calendar.DAY_OF_YEAR) - startDayOfYear;
                    break;
                case 3:
                case 6:
                    calendar.setTime(event.date);
                    int yearOffset = 0;
                    // When the event's week number is lower than the start week in the same
                    // calendar year, which happens when a late-December date is numbered week 1,
                    // one extra year of 52 weeks is added.
                    if (startWeek > calendar.get(Calendar.WEEK_OF_YEAR) && startYear == calendar.get(Calendar.YEAR)) {
                        yearOffset = calendar.get(Calendar.YEAR) - (startYear - 1);
                    } else {
                        yearOffset = calendar.get(Calendar.YEAR) - startYear;
                    }
                    // Subtracting 1 puts an event in the start week at -1, where the range check
                    // drops it; a start in week 10 and an event in week 12 of the same year give
                    // bucket 1.
                    bucketIndex = ((calendar.get(Calendar.WEEK_OF_YEAR) - startWeek) + (yearOffset * 52)) - 1;
                    break;
                case 12:
                    calendar.setTime(event.date);
                    // A start in March and an event in May of the next year give 5 - 3 + 12 = 14,
                    // which is dropped because 14 is not below 12.
                    bucketIndex = (calendar.get(Calendar.MONTH) + 1) - startMonth + (12 * (calendar.get(Calendar.YEAR) - startYear));
                    break;
            }
            // Out-of-range indexes, including negative ones, are ignored, so only seeded keys are
            // read.
            if (bucketIndex < bucketCount && bucketIndex >= 0) {
                float currentCount = ((Float) countMap.get(Integer.valueOf(bucketIndex))).floatValue();
                countMap.put(Integer.valueOf(bucketIndex), Float.valueOf(currentCount + 1.0f));
            }
        }
        return countMap;
    }

    /**
     * Selects the item's non-deleted events from startDate up to the current instant, linked
     * through the flattened parent relation.
     */
    private ArrayList queryIngestedEvents(IngestedItem item, Date startDate, Date endDate) {
        String query = "SELECT e.* FROM ingestedevent e, ingesteddetail d WHERE d.ingestedevent_id = e._id AND d.ingesteduuid IN (SELECT ingestedparent_uuid FROM flattened WHERE ingestedchild_uuid = '" + item.uuid + "') AND e.deleted = 0";
        Date now = new Date();
        query = query + " AND datetime>=" + startDate.getTime() + " AND datetime<=" + now.getTime();
        query = query + " AND user_id=" + SessionManager.getInstance().getSession().id;
        return ingestedEventDao.queryRaw(query);
    }

    /**
     * Counts this type's reactions since rangeStart that pass the threshold in the filter's
     * direction, in the same buckets as countByPeriod. The filter supplies only the direction; the
     * threshold comes from the parameter.
     */
    public Hashtable countReactionsByPeriod(IngestedEntry reactionType, Date rangeStart, int periodType, int threshold, AnalysisFilter filter) {
        String operator = filter.greaterThan.booleanValue() ? ">=" : "<=";
        int bucketCount = periodBucketCount(rangeStart, periodType);
        Hashtable countMap = new Hashtable();
        for (int i = 0; i < bucketCount; i++) {
            countMap.put(Integer.valueOf(i), Float.valueOf(0.0f));
        }
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        calendar.setTime(rangeStart);
        int startYear = calendar.get(Calendar.YEAR);
        int startValue = 0;
        // An unknown periodType leaves startValue at 0, and its bucket count is 0, so every
        // reaction is dropped.
        switch (periodType) {
            case 1:
                startValue = calendar.get(Calendar.DAY_OF_YEAR);
                break;
            case 3:
            case 6:
                startValue = calendar.get(Calendar.WEEK_OF_YEAR);
                break;
            case 12:
                startValue = calendar.get(Calendar.MONTH) + 1;
                break;
        }
        String condition = "b.reactionevent_id=a._id AND b.reactioneventtype_id=" + reactionType.id + " AND b.intensity" + operator + threshold + " AND a.datetime>=" + rangeStart.getTime() + " AND a.deleted=0 AND a.user_id=" + SessionManager.getInstance().getSession().id;
        ArrayList<Reaction> reactions = reactionEventDao.queryEvents("reactionevent a, reaction b", condition);
        for (Reaction reaction : reactions) {
            int bucketIndex = 0;
            switch (periodType) {
                case 1:
                    calendar.setTime(reaction.date);
                    int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                    // A start on day 360 of one year and a reaction on day 3 of the next give 3 -
                    // 360 + 365 = 8.
                    bucketIndex = dayOfYear - startValue + (365 * (calendar.get(Calendar.YEAR) - startYear));
                    break;
                case 3:
                case 6:
                    calendar.setTime(reaction.date);
                    int yearOffset = 0;
                    if (startValue > calendar.get(Calendar.WEEK_OF_YEAR) && startYear == calendar.get(Calendar.YEAR)) {
                        yearOffset = calendar.get(Calendar.YEAR) - (startYear - 1);
                    } else {
                        yearOffset = calendar.get(Calendar.YEAR) - startYear;
                    }
                    bucketIndex = ((calendar.get(Calendar.WEEK_OF_YEAR) - startValue) + (yearOffset * 52)) - 1;
                    break;
                case 12:
                    calendar.setTime(reaction.date);
                    bucketIndex = (calendar.get(Calendar.MONTH) + 1) - startValue + (12 * (calendar.get(Calendar.YEAR) - startYear));
                    break;
            }
            if (bucketIndex < bucketCount && bucketIndex >= 0) {
                float currentCount = ((Float) countMap.get(Integer.valueOf(bucketIndex))).floatValue();
                countMap.put(Integer.valueOf(bucketIndex), Float.valueOf(currentCount + 1.0f));
            }
        }
        return countMap;
    }

    // Ratio of the highest peak of the smoothed scores to the highest peak lying more than three positions after it.
    public float findPeakValue(float[] scores) {
        // The smoothed array has one extra slot at each end, so peak positions are offset by one
        // from the input.
        float[] smoothed = smooth(scores);
        float max1 = 0.0f;
        float max2 = 0.0f;
        int pos1 = -1;
        float previous = 0.0f;
        boolean rising = true;
        int index = 0;
        for (float value : smoothed) {
            // A peak is recorded when a fall follows a non-falling step; the peak is the previous
            // value at index - 1.
            if (!(value < previous)) {
                rising = true;
            } else if (rising) {
                // A new highest peak pushes the old one into second place only if it lies more
                // than three positions after it; otherwise the second peak changes only for lower
                // peaks beyond that distance.
                if (previous > max1) {
                    if (index - 1 > pos1 + 3) {
                        max2 = max1;
                    }
                    max1 = previous;
                    pos1 = index - 1;
                } else if (previous > max2 && index - 1 > pos1 + 3) {
                    max2 = previous;
                }
                rising = false;
            }
            index++;
            previous = value;
        }
        // The second peak is floored at 1 so the ratio never divides by zero. Scores [0, 5] smooth
        // to [0, 4, 5, 4], giving a single peak of 5 and a result of 5 / 1 = 5.
        float lowerSecondary = max2 < 1.0f ? 1.0f : max2;
        return max1 / lowerSecondary;
    }

    /**
     * Returns a map from bucket index to the average intensity of this type's reactions. With
     * groupByWeek, the buckets are totalWeeks weeks ending in the current week; otherwise they are
     * days starting one month back plus one day. totalWeeks sets the bucket count in both modes.
     */
    public Hashtable buildWeeklyTrend(IngestedEntry entry, boolean groupByWeek, double totalWeeks, int threshold, AnalysisFilter filter) {
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        // The time of day is cleared, so the range starts at local midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (groupByWeek) {
            // With totalWeeks 12 the start moves back 11 weeks from today's midnight, so the
            // current week is the last bucket.
            calendar.add(Calendar.WEEK_OF_YEAR, (int) (-totalWeeks + 1.0d));
        } else {
            // On 15 May this gives a start of midnight on 16 April.
            calendar.add(Calendar.MONTH, -1);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Date rangeStart = calendar.getTime();
        Hashtable scoreMap = new Hashtable();
        Hashtable countMap = new Hashtable();
        // A fractional totalWeeks rounds the bucket count up; 4.5 seeds buckets 0 to 4.
        for (int i = 0; i < totalWeeks; i++) {
            scoreMap.put(Integer.valueOf(i), Float.valueOf(0.0f));
            countMap.put(Integer.valueOf(i), Float.valueOf(0.0f));
        }
        // The query has no upper date bound and no intensity filter; only the bucket check limits
        // which reactions count.
        String condition = "b.reactionevent_id=a._id AND b.reactioneventtype_id=" + entry.id + " AND a.datetime>=" + rangeStart.getTime() + " AND a.deleted=0 AND a.user_id=" + SessionManager.getInstance().getSession().id;
        ArrayList<Reaction> reactions = reactionEventDao.queryEvents("reactionevent a, reaction b", condition);
        for (Reaction reaction : reactions) {
            int bucketIndex = 0;
            if (groupByWeek) {
                calendar.setTime(reaction.date);
                // With a minimum of one day, week 1 is the week that contains 1 January; the
                // setting stays on the calendar and is applied to both dates so their week numbers
                // match.
                calendar.setMinimalDaysInFirstWeek(1);
                int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
                int yearOfEvent = calendar.get(Calendar.YEAR);
                calendar.setTime(rangeStart);
                calendar.setMinimalDaysInFirstWeek(1);
                // A start in week 40 and a reaction in week 42 of the same year give 42 - 40 - 1 =
                // 1; a start in week 50 and a reaction in week 2 of the next year give -48 + 52 -
                // 1 = 3.
                bucketIndex = weekOfYear - calendar.get(Calendar.WEEK_OF_YEAR);
                int yearDiff = yearOfEvent - calendar.get(Calendar.YEAR);
                if (bucketIndex < 0 && yearDiff > 0) {
                    bucketIndex = bucketIndex + (yearDiff * 52) - 1;
                } else {
                    bucketIndex--;
                }
            } else {
                calendar.setTime(reaction.date);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                int monthOfYear = calendar.get(Calendar.MONTH);
                int yearOfEvent = calendar.get(Calendar.YEAR);
                calendar.setTime(rangeStart);
                // Each month step adds totalWeeks days; with a start on 16 April, totalWeeks 30
                // and a reaction on 3 May, the index is 3 - 16 + 30 = 17.
                bucketIndex = dayOfMonth - calendar.get(Calendar.DAY_OF_MONTH) + ((monthOfYear - calendar.get(Calendar.MONTH)) * (int) totalWeeks) + ((yearOfEvent - calendar.get(Calendar.YEAR)) * 12 * (int) totalWeeks);
            }
            if (bucketIndex < totalWeeks && bucketIndex >= 0) {
                float weeklyTotal = ((Float) scoreMap.get(Integer.valueOf(bucketIndex))).floatValue();
                float weeklyCount = ((Float) countMap.get(Integer.valueOf(bucketIndex))).floatValue();
                // Looks up the reaction row for this event and type; only the first match supplies
                // the intensity.
                String whereClause = "reactionevent_id=" + reaction.id + " AND reactioneventtype_id=" + entry.id + " AND user_id=" + SessionManager.getInstance().getSession().id;
                ArrayList matchedRecords = reactionDao.queryReactions(whereClause);
                ReactionDetail detail = null;
                if (matchedRecords.size() > 0) {
                    detail = (ReactionDetail) matchedRecords.get(0);
                }
                // The bucket's count grows only when a reaction row exists, so the average divides
                // by the number of reactions that had an intensity.
                if (detail != null) {
                    weeklyTotal = detail.intensity + weeklyTotal;
                    weeklyCount++;
                    countMap.put(Integer.valueOf(bucketIndex), Float.valueOf(weeklyCount));
                } else {
                    weeklyTotal = 0.0f;
                }
                scoreMap.put(Integer.valueOf(bucketIndex), Float.valueOf(weeklyTotal));
            }
        }
        // Replaces each bucket's intensity sum with the average; intensities 3 and 5 in one bucket
        // give 4. Buckets with no count or a non-positive total stay 0.
        for (int bucketIndex = 0; bucketIndex < totalWeeks; bucketIndex++) {
            float weeklyTotal = ((Float) scoreMap.get(Integer.valueOf(bucketIndex))).floatValue();
            float weeklyCount = ((Float) countMap.get(Integer.valueOf(bucketIndex))).floatValue();
            float averageScore = 0.0f;
            if (weeklyCount > 0.0f && weeklyTotal > 0.0f) {
                averageScore = weeklyTotal / weeklyCount;
            }
            scoreMap.put(Integer.valueOf(bucketIndex), Float.valueOf(averageScore));
        }
        return scoreMap;
    }

    /**
     * Returns [intercept, slope] with x measured in bucket indexes, or null when fewer than three
     * buckets are non-zero.
     */
    public ArrayList fitRegression(Hashtable timeSeriesData, double rangeSpan) {
        return computeRegression(timeSeriesData, rangeSpan);
    }
}
