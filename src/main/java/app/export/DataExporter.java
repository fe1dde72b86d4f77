/*
 * Builds a plain-text export of the current user's non-deleted intake events and reactions, one
 * line per record. The constructor opens one DAO per table on the same database. export creates
 * the file under external storage and calls writeEvents, which queries both record kinds with one
 * shared filter, merges and sorts them, and passes them to writeEntries. writeEntries formats each
 * record, looking up type names, ingredient details, serving sizes and symptom names, while
 * describeChildren appends an item's nested ingredients depth-first.
 */
package app.export;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import app.db.dao.EventTypeStore;
import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ServingSizeDao;
import app.model.DatedRecord;
import app.model.FoodItem;
import app.model.IngestedDetail;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.IngredientLink;
import app.model.Reaction;
import app.model.ReactionDetail;
import app.model.TrackedEvent;

import com.teldanex.mysymptoms.SessionManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class DataExporter implements Exporter {

    private IngestedEventStore ingestedEventDao;
    private IngestedStore ingestedDao;
    private EventTypeStore metaDao;
    private ReactionEventDao reactionDao;
    private ReactionDao reactionDetailDao;
    private ReactionEventTypeDao symptomDao;
    private ServingSizeDao servingDao;
    private IngestedDetailDao ingestedEventIngredientDao;
    private IngestedLinkDao ingredientLinkDao;

    public DataExporter(SQLiteDatabase database, Context context) {

        // One session store object is passed to every DAO that takes one, so all of their queries
        // are scoped by the same session.
        IngestedRef session = SessionManager.createSessionStore();

        ingestedDao = new IngestedStore(database, session);
        ingestedEventDao = new IngestedEventStore(database, session);
        metaDao = new EventTypeStore(database);
        ingestedEventIngredientDao = new IngestedDetailDao(database, session);
        ingredientLinkDao = new IngestedLinkDao(database, session);
        reactionDao = new ReactionEventDao(database, session);
        reactionDetailDao = new ReactionDao(database, session);
        symptomDao = new ReactionEventTypeDao(database, session);
        servingDao = new ServingSizeDao(database, session);
    }

    @Override
    public File export(String fileName, long startTime, long endTime) {

        File file = null;

        try {
            // The directory is created on every call; mkdirs returns false when it already exists,
            // and that result is ignored. FileWriter then opens the file without append, so an
            // earlier file of the same name is overwritten.
            File rootDir = new File(Environment.getExternalStorageDirectory().toString() + "/mhs/temp");
            rootDir.mkdirs();
            String filePath = rootDir.toString();
            file = new File(filePath, fileName);

            FileWriter writer = new FileWriter(file);

            writeHeader(writer);
            writeEvents(writer, startTime, endTime);

            writer.flush();
            writer.close();


        } catch (IOException e) {
            // On IOException the trace is printed and the same File object is still returned, so
            // the return value alone does not show whether writing finished.
            e.printStackTrace();
        }

        return file;
    }


    private void writeHeader(FileWriter writer) throws IOException {
        writer.append("");
    }

    private void writeEvents(FileWriter writer, long startTime, long endTime) throws IOException {
        SimpleDateFormat dateStamp = new SimpleDateFormat("dd/MM/yyyy");

        // The user id is read from the active session, so a session must exist before export is
        // called.
        String userString = String.valueOf(SessionManager.getInstance().getSession().id);
        // Both queries share this clause, so both tables need user_id, deleted and datetime
        // columns. The time range is added only when neither bound is -1, and both bounds are
        // inclusive; if only one bound is -1, the other is ignored too.
        String whereNotDeleted = "user_id=" + userString + " AND deleted = 0";

        // narrow down selection if specific time was set
        if (startTime != -1 && endTime != -1)
            whereNotDeleted += " AND datetime>=" + startTime + " AND datetime<=" + endTime;

        Calendar cal = GregorianCalendar.getInstance();
        Date endDate = cal.getTime();

        ArrayList<TrackedEvent> allEvents = ingestedEventDao.queryActiveWhere(whereNotDeleted);
        ArrayList<Reaction> allReactions = reactionDao.findNotDeleted(whereNotDeleted);

        // The raw list holds both record kinds. Collections.sort uses their natural ordering, so
        // each element must be Comparable with the other kind, or the sort throws
        // ClassCastException.
        ArrayList items = new ArrayList();
        items.addAll(allEvents);
        items.addAll(allReactions);

        Collections.sort(items);
        writeEntries(writer, items);

        writer.append("");

    }


    private void writeEntries(FileWriter writer, ArrayList events) throws IOException {
        Date lastDate = null;

        for (int i = 0; i < events.size(); i++) {
            // Every element is cast to DatedRecord; a record of neither subclass produces no
            // output.
            DatedRecord record = (DatedRecord) events.get(i);

            if (record instanceof TrackedEvent) {
                TrackedEvent event = (TrackedEvent) record;
                String typeName = metaDao.findTypeById(event.typeId).name;

                String dateText;

                SimpleDateFormat dateStamp2 = new SimpleDateFormat("MM/dd/yyyy");
                dateText = dateStamp2.format(event.date);

                if (lastDate != null)
                    dateStamp2.format(lastDate).substring(0, 10).equalsIgnoreCase(dateText.substring(0, 10));

                SimpleDateFormat timeStamp = new SimpleDateFormat("HH:mm");
                String timeText = timeStamp.format(event.date);

                // Each record starts with a newline rather than ending with one, so the file opens
                // with a blank line and has no trailing newline. The fields are comma-separated,
                // with the date in month-first order and the time in 24-hour form.
                String eventString = "\n" + dateText + ", " + timeText + ", " + typeName;

                //  get ingredients for this event (if event refers to a consumables)
                String whereEvent = "ingestedevent_id=" + event.id;

                // Each detail row of the event adds one item to the line; details whose item UUID
                // finds no item are skipped entirely.
                ArrayList<IngestedDetail> ingredients = ingestedEventIngredientDao.queryDetails(whereEvent);

                for (int j = 0; j < ingredients.size(); j++) {
                    IngestedDetail ingredient = ingredients.get(j);
                    IngestedItem food = ingestedDao.findByUuid(ingredient.ingestedUuid);

                    if (food == null)
                        continue;

                    // compute full amount to return, if a serving size is specified
                    float qty = ingredient.quantity;
                    // With no matching serving size, only the quoted item name is written and the
                    // quantity is left out.
                    FoodItem scale = servingDao.findByUuid(ingredient.servingSizeUuid);

                    String quantityString;
                    if (scale != null) {
                        String formatStyle = "#.##";
                        DecimalFormat formatter = new DecimalFormat(formatStyle);
                        // The quantity is scaled by the serving's size and printed with at most
                        // two decimals and no trailing zeros: 1.5 servings of size 30 gives "45",
                        // and 0.333 of size 1 gives "0.33".
                        qty = qty * scale.size;
                        String answer = formatter.format(qty);

                        // For this one serving-size UUID, compared case-insensitively, the amount
                        // is written as a multiplier, "[ x 45 ]", instead of the amount followed
                        // by the serving name.
                        if (ingredient.servingSizeUuid.equalsIgnoreCase("c00351be-741b-4462-b3b4-9333aec2bac0"))
                            quantityString = "x " + answer;
                        else
                            quantityString = answer + " " + scale.name;

                        eventString += ", \"" + food.name + "\", \"[ " + quantityString + " ]\"";
                    } else {
                        eventString += ", \"" + food.name + "\"";
                    }

                    // Intensity and duration are written only when positive, so zero means not
                    // recorded.
                    if (ingredient.intensity > 0)
                        eventString += ", Intensity: " + ingredient.intensity;

                    // add duration, if non-zero
                    int duration = ingredient.durationMinutes;
                    if (duration > 0) {
                        // Minutes split into hours and zero-padded minutes: 125 gives 2 and 5,
                        // written "Duration: 2:05"; hours are not wrapped at 24.
                        int hours = duration / 60;
                        int minutes = duration - hours * 60;

                        eventString += ", Duration: " + hours + ":" + ((minutes < 10) ? "0" : "") + minutes;
                    }

                    // now add ingredients, and their ingredients recursively
                    eventString += describeChildren(food, 1);
                }

                // add notes, if non-null
                if (event.notes != null && event.notes.length() > 0)
                    eventString += ", \"Notes: " + event.notes + "\"";

                // write line to file
                writer.append(eventString);

                lastDate = event.date;
            } else if (record instanceof Reaction) {
                Reaction reactionEvent = (Reaction) record;

                String dateText;

                SimpleDateFormat dateStamp2 = new SimpleDateFormat("MM/dd/yyyy");
                dateText = dateStamp2.format(reactionEvent.date);

                if (lastDate != null)
                    dateStamp2.format(lastDate).substring(0, 10).equalsIgnoreCase(dateText.substring(0, 10));

                SimpleDateFormat timeStamp = new SimpleDateFormat("HH:mm");
                String timeText = timeStamp.format(reactionEvent.date);

                String eventString;

                // get reactions for this event (if event refers to a proper reaction)
                String whereEvent = "reactionevent_id=" + reactionEvent.id;

                ArrayList<ReactionDetail> details = reactionDetailDao.queryReactions(whereEvent);

                // The heading names the symptom only when there is exactly one detail and its
                // symptom is one of the three named kinds, compared case-insensitively; otherwise
                // it reads "Symptom". Every detail's name is still appended afterwards, so a
                // single Energy detail gives ", Energy, Energy, Intensity: 4".
                if (details.size() == 1) {
                    ReactionDetail detail = (ReactionDetail) details.get(0);

                    IngestedEntry symptom = symptomDao.findActiveById(detail.symptomId);

                    if (symptom != null && symptom.name != null && (symptom.name.equalsIgnoreCase("Sleep Quality") ||
                            symptom.name.equalsIgnoreCase("Energy") || symptom.name.equalsIgnoreCase("Bowel Movement"))) {
                        eventString = "\n" + dateText + ", " + timeText + ", " + symptom.name;
                    } else {
                        eventString = "\n" + dateText + ", " + timeText + ", Symptom";
                    }
                } else {
                    eventString = "\n" + dateText + ", " + timeText + ", Symptom";
                }

                for (int j = 0; j < details.size(); j++) {
                    ReactionDetail detail = (ReactionDetail) details.get(j);

                    IngestedEntry symptom = symptomDao.findActiveById(detail.symptomId);

                    // A detail whose symptom is missing or unnamed adds nothing to the line, not
                    // even its intensity.
                    if (symptom == null || symptom.name == null)
                        continue;

                    eventString += ", " + symptom.name;

                    // add intensity
                    if (detail.intensity > 0) {
                        eventString += ", Intensity: " + detail.intensity;
                    }

                    // add duration (still in minutes), if non-zero
                    if (detail.eventId > 0) {
                        // The detail's eventId is read as a count of minutes and formatted in the
                        // same hours:minutes way as ingredient durations.
                        int duration = (int) detail.eventId;
                        int hours = duration / 60;
                        int minutes = duration - hours * 60;

                        eventString += ", Duration: " + hours + ":" + ((minutes < 10) ? "0" : "") + minutes;
                    }
                }

                // add notes, if non-null
                if (reactionEvent.notes != null && reactionEvent.notes.length() > 0)
                    eventString += ", \"Notes: " + reactionEvent.notes + "\"";

                // write line to file
                writer.append(eventString);

                lastDate = reactionEvent.date;
            }
        }
    }

    /**
     * Returns a ", "-prefixed entry for each child of parent, each followed at once by that
     * child's own children, which flattens the tree depth-first into one string. Calls start at
     * level 1 from writeEntries, and a call at level 6 returns empty, so at most five levels below
     * the top item appear. This cap also ends any cycle of links. With no links the result is
     * empty.
     */
    private String describeChildren(IngestedItem parent, int level) {
        String result = "";

        // truncate to 5 levels
        if (level > 5)
            return result;

        // The UUID is quoted inside the SQL text because the column holds strings.
        String whereNotDeleted = "ingestedparentuuid='" + parent.uuid + "'";

        // get ingredients for parent item
        ArrayList links = ingredientLinkDao.findLinks(whereNotDeleted);

        if (links.size() > 0) {
            for (int i = 0; i < links.size(); i++) {
                IngredientLink link = (IngredientLink) links.get(i);

                // A link whose child UUID finds no item is skipped without adding a separator.
                IngestedItem child = ingestedDao.findByUuid(link.childUuid);

                if (child == null)
                    continue;

                result += ", ";

                // compute full amount to return, if a serving size is specified
                float qty = link.quantity;
                // Quantities follow the same rules as event ingredients: scaled by the serving
                // size, at most two decimals, and the same fixed serving UUID written as a
                // multiplier.
                FoodItem scale = servingDao.findByUuid(link.servingSizeId);

                String quantityString;

                if (scale != null) {
                    String formatStyle = "#.##";
                    DecimalFormat formatter = new DecimalFormat(formatStyle);
                    qty = qty * scale.size;
                    String answer = formatter.format(qty);

                    if (link.servingSizeId.equalsIgnoreCase("c00351be-741b-4462-b3b4-9333aec2bac0"))
                        quantityString = "x " + answer;
                    else
                        quantityString = answer + " " + scale.name;

                    result += "\"" + child.name + "\", \"[ " + quantityString + " ]\"";
                } else {
                    result += "\"" + child.name + "\"";
                }

                // recurse into the child's own ingredients
                result += describeChildren(child, level + 1);
            }
        }

        return result;
    }
}
