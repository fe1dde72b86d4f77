package app.export;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.IngestedStore;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ServingSizeDao;
import app.model.DatedRecord;
import app.model.IngredientLink;
import app.model.IngestedDetail;
import app.model.IngestedEntry;
import app.model.IngestedEvent;
import app.model.IngestedItem;
import app.model.FoodItem;
import app.model.Reaction;
import app.model.ReactionDetail;

import com.teldanex.mysymptoms.SessionManager;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class DiaryExporter implements Exporter {

    private Context context;

    private IngestedStore entryStore;
    private IngestedEventStore ingestionRepo;
    private IngestedDetailDao exerciseStore;
    private EventTypeStore categoryRepo;
    private ReactionEventDao reactionRepo;
    private IngestedLinkDao ingredientLinkRepo;
    private ReactionDao reactionItemRepo;
    private ReactionEventTypeDao environmentStore;
    private ServingSizeDao bowelStore;

    /**
     * Writes the date heading, then every non-deleted event and reaction of the session user in
     * date order, then the closing tags. Passing -1 for both bounds exports the whole diary; the
     * range is applied only when both bounds are set.
     */
    private void writeDiary(FileWriter score_file, long whoDateStart, long whoDateEnd) throws IOException {
        String diaryString = "";

        SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");
        GregorianCalendar currentDate = (GregorianCalendar) GregorianCalendar.getInstance();
        Date currentD = currentDate.getTime();

        String qry = "user_id=" + SessionManager.getInstance().getSession().userId + " AND deleted = 0";

        if (whoDateStart != -1 && whoDateEnd != -1) {
            // Both bounds are inclusive and are compared directly against the stored datetime
            // column.
            qry += " AND datetime>=" + whoDateStart + " AND datetime<=" + whoDateEnd;
            diaryString = diaryString + "<h2 class=\"mhshead2\">Date Range: " + df.format(whoDateStart) + " - " + df.format(whoDateEnd) + " </h2>";
        } else {
            diaryString = diaryString + "<h2 class=\"mhshead2\">All of diary to date: " + df.format(currentD) + " </h2>";
        }
        score_file.append(diaryString);

        ArrayList<IngestedEvent> pres = ingestionRepo.queryActiveWhere(qry);
        ArrayList<Reaction> reactions = reactionRepo.findNotDeleted(qry);
        ArrayList<DatedRecord> all = new ArrayList<>();
        all.addAll(pres);
        all.addAll(reactions);
        // Events and reactions are merged and sorted by DatedRecord's natural order. writeEntries
        // groups rows into one table per day only by comparing each record with the one before it,
        // so same-day records must be adjacent.
        Collections.sort(all);

        writeEntries(score_file, all);

        diaryString = "\n</table>\n</body>\n</html>";
        score_file.append(diaryString);
    }

    /**
     * Emits one table per calendar day and one row per record. The first column holds the time,
     * icon and label. The second column holds details, then notes. The next record's day decides
     * whether the previous table is closed first.
     */
    private void writeEntries(FileWriter score_file, ArrayList<DatedRecord> all) throws IOException {

        String diaryString;
        // Works as a flag: 1 means the 67% detail cell for the current row is not open yet. The
        // first detail or the notes open it, and later details are prefixed with a line break
        // instead.
        int count = 0;
        Date previousDate = null;
        // Stays 1 while a day table is open, so its tbody and table are closed before the next
        // day's table starts.
        int needClosingTable = 0;

        for (int cnt = 0; cnt < all.size(); cnt++) {

            DatedRecord record = all.get(cnt);
            diaryString = "";
            boolean sameDate = false;

            if (record instanceof IngestedEvent) {
                IngestedEvent p = (IngestedEvent) record;
                String categoryName = categoryRepo.findTypeById(p.typeId).name;
                SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");
                String fullDate = df.format(p.date);
                // Days are compared by their formatted text, so two times on the same calendar day
                // match. The first record always starts a new table because previousDate is still
                // null.
                if (previousDate != null) {
                    sameDate = df.format(previousDate).equalsIgnoreCase(fullDate);
                }

                SimpleDateFormat mdyFormat = DateFormat.is24HourFormat(context) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("h:mm a");
                String mdy = mdyFormat.format(p.date);

                if (needClosingTable != 0 && !sameDate) {
                    diaryString = "\n</tbody>\n</table>";
                    score_file.append(diaryString);
                    needClosingTable = 0;
                    diaryString = "";
                }

                String rowColor = "ffffff";
                // Medication rows get a tint; every other category stays white.
                if (categoryName.equalsIgnoreCase("Medication")) {
                    rowColor = "f5fff5";
                }

                if (!sameDate) {
                    diaryString += "\n<table id=\"mhs-diary\" summary=\"mySymptoms Diary\"><colgroup><col class=\"mhs-diary-first\" /></colgroup>\n   <thead>\n      <tr>\n            <th scope=\"col\">" + fullDate + "</th>\n            <th scope=\"col\"></th>\n      </thead>\n       <tbody>\n      <tr bgcolor=\"" + rowColor + "\">\n      <td width = \"33%\">" + mdy + "&nbsp" + iconTagFor(categoryName) + "&nbsp" + escapeHtml(categoryName) + "</td>";
                    needClosingTable = 1;
                } else {
                    diaryString += "\n   <tr bgcolor=\"" + rowColor + "\">\n      <td width = \"33%\">" + mdy + " " + iconTagFor(categoryName) + " " + escapeHtml(categoryName) + "</td>";
                }
                count = 1;

                score_file.append(diaryString);

                String query_details = "ingestedevent_id=" + p.id;
                ArrayList<IngestedDetail> ets = exerciseStore.queryDetails(query_details);

                String tagString = "";
                diaryString = "";
                for (int k = 0; k < ets.size(); k++) {
                    IngestedDetail et = ets.get(k);
                    // A detail with ingestedUuid "-1" has no item, so it only adds the intensity
                    // and duration text.
                    if (!et.ingestedUuid.equalsIgnoreCase("-1")) {
                        IngestedItem eat = entryStore.findByUuid(et.ingestedUuid);
                        if (eat != null) {
                            if (count != 0) {
                                diaryString += "\n      <td width = \"67%\">";
                                count = 0;
                            } else {
                                diaryString += "\n      <br>";
                            }
                            // The shown amount is quantity times the serving's size. For example,
                            // 1.5 servings of size 200 gives "300". "#.##" keeps at most two
                            // decimals, so 0.8325 prints as "0.83".
                            float sizeToUse = et.quantity;
                            FoodItem es = bowelStore.findByUuid(et.servingSizeUuid);
                            if (es != null) {
                                float sw = sizeToUse * es.size;
                                DecimalFormat df_se = new DecimalFormat("#.##");
                                String swsc = df_se.format(sw);
                                String servingSize = "";
                                // the generic serving is shown as a multiplier
                                if (et.servingSizeUuid.equalsIgnoreCase("c00351be-741b-4462-b3b4-9333aec2bac0")) {
                                    servingSize += "x " + swsc;
                                } else {
                                    servingSize += swsc + " " + escapeHtml(es.name);
                                }
                                diaryString += escapeHtml(eat.name) + " [ " + servingSize + " ]";
                            } else {
                                diaryString += escapeHtml(eat.name);
                            }
                            // Details whose item has this fixed uuid also produce the intensity
                            // and duration line.
                            if (et.ingestedUuid.equalsIgnoreCase("ff09015d-0ea0-4345-99b9-5010fd326900")) {
                                tagString = describeSymptomDetails(et);
                            }

                            if (!diaryString.equalsIgnoreCase("")) {
                                String ingredients = describeIngredients(eat, 1);
                                diaryString += ingredients;
                            }
                            score_file.append(diaryString);
                        }
                    } else {
                        // tagString keeps only the last detail that set it, and it is written once
                        // after all of this event's details.
                        tagString = describeSymptomDetails(et);
                    }
                    diaryString = "";
                }
                score_file.append(tagString);
                diaryString = "";

                // When no detail opened the second cell, the notes open it. The row is then closed
                // whether or not anything was written into that cell.
                if (p.notes.length() > 0) {
                    if (count != 0) {
                        diaryString += "\n      <td width = \"67%\">";
                        count = 0;
                    }
                    diaryString += "\n      <br><i>Notes: " + escapeHtml(p.notes) + "\n      </i>";
                }
                diaryString += "</td>\n   </tr>";
                score_file.append(diaryString);
                previousDate = p.date;
            } else if (record instanceof Reaction) {
                Reaction reaction = (Reaction) record;

                SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");
                String fullDate = df.format(reaction.date);
                if (previousDate != null) {
                    sameDate = df.format(previousDate).equalsIgnoreCase(fullDate);
                }

                SimpleDateFormat mdyFormat = DateFormat.is24HourFormat(context) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("h:mm a");
                String mdy = mdyFormat.format(reaction.date);

                if (needClosingTable != 0 && !sameDate) {
                    diaryString = "\n</tbody>\n</table>";
                    score_file.append(diaryString);
                    needClosingTable = 0;
                    diaryString = "";
                }

                // These defaults label and tint any reaction that is not a single recognised
                // entry.
                String symptomName = "Symptom";
                String rowColor = "fff5f5";
                String reactionName = "REACTION";

                String query_reaction_details = "reactionevent_id=" + reaction.id;
                ArrayList<ReactionDetail> dets = reactionItemRepo.queryReactions(query_reaction_details);

                // Only a reaction with exactly one detail, named Sleep Quality, Energy or Bowel
                // Movement, is labelled with that name and shown on a white row.
                if (dets.size() == 1) {
                    ReactionDetail det = dets.get(0);
                    IngestedEntry e = environmentStore.findWhere(det.symptomId);
                    if (e != null) {
                        if (e.name != null) {
                            if (e.name.equalsIgnoreCase("Sleep Quality") ||
                                    e.name.equalsIgnoreCase("Energy") ||
                                    e.name.equalsIgnoreCase("Bowel Movement")) {
                                reactionName = e.name;
                                symptomName = e.name;
                                rowColor = "ffffff";
                            }
                        }
                    }
                }

                if (!sameDate) {
                    diaryString += "\n<table id=\"mhs-diary\" summary=\"mySymptoms Diary\"><colgroup><col class=\"mhs-diary-first\" /></colgroup>\n   <thead>\n      <tr>\n            <th scope=\"col\">" + fullDate + "</th>\n            <th scope=\"col\"></th>\n      </thead>\n       <tbody>\n      <tr bgcolor=\"" + rowColor + "\">\n      <td width = \"33%\">" + mdy + "&nbsp" + iconTagFor(reactionName) + "&nbsp" + symptomName + "</td>";
                    needClosingTable = 1;
                } else {
                    diaryString += "\n   <tr bgcolor=\"" + rowColor + "\">\n      <td width = \"33%\">" + mdy + "&nbsp" + iconTagFor(reactionName) + "&nbsp" + symptomName + "</td>";
                }
                count = 1;
                score_file.append(diaryString);

                diaryString = "";
                // Details whose entry or entry name is missing are skipped. They do not open the
                // second cell.
                for (int j = 0; j < dets.size(); j++) {
                    ReactionDetail det = dets.get(j);
                    IngestedEntry e = environmentStore.findWhere(det.symptomId);
                    if (e != null) {
                        if (e.name != null) {
                            if (count != 0) {
                                diaryString += "\n      <td width = \"67%\">";
                                count = 0;
                            } else {
                                diaryString += "\n      <br>";
                            }
                            diaryString += escapeHtml(e.name);
                            // The parentheses are written only when there is an intensity or a
                            // duration, so a detail with neither shows just its name.
                            if (det.intensity > 0 || det.eventId > 0) {
                                diaryString += "   (";
                            }
                            if (det.intensity > 0) {
                                if (e.name.equalsIgnoreCase("Bowel Movement")) {
                                    diaryString += "Bristol scale: " + det.intensity;
                                } else if (e.name.equalsIgnoreCase("Energy")) {
                                    diaryString += "Level: " + det.intensity;
                                } else if (e.name.equalsIgnoreCase("Sleep Quality")) {
                                    diaryString += "Level: " + det.intensity;
                                } else {
                                    diaryString += "Intensity: " + det.intensity;
                                }
                            }
                            if (det.intensity > 0 && det.eventId > 0) {
                                diaryString += " and ";
                            }
                            if (det.eventId > 0) {
                                // eventId is shown as a duration in minutes. For example, 135
                                // gives "2 hrs 15 mins".
                                int minutes = (int) det.eventId;
                                diaryString += "Duration: " + minutes / 60 + " hrs " + minutes % 60 + " mins";
                            }
                            if (det.intensity > 0 || det.eventId > 0) {
                                diaryString += ")";
                            }
                            score_file.append(diaryString);
                            diaryString = "";
                        }
                    }
                }

                if (reaction.notes.length() > 0) {
                    if (count != 0) {
                        diaryString += "\n      <td width = \"67%\">";
                        count = 0;
                    }
                    diaryString += "\n      <br><i>Notes: " + escapeHtml(reaction.notes) + "\n      </i>";
                }
                diaryString += "</td>\n   </tr>";
                score_file.append(diaryString);
                previousDate = reaction.date;
            }
        }
    }

    /**
     * Always starts with a line break, even when both intensity and duration are zero. The
     * parenthesised part follows the same rules as reaction details.
     */
    private String describeSymptomDetails(IngestedDetail et) {
        String tagString = "\n      <br>";
        if (et.intensity > 0 || et.durationMinutes > 0) {
            tagString += "   (";
        }
        if (et.intensity > 0) {
            tagString += "Intensity: " + et.intensity;
        }
        if (et.intensity > 0 && et.durationMinutes > 0) {
            tagString += " and ";
        }
        if (et.durationMinutes > 0) {
            int minutes = et.durationMinutes;
            tagString += "Duration: " + minutes / 60 + " hrs " + minutes % 60 + " mins";
        }
        if (et.intensity > 0 || et.durationMinutes > 0) {
            tagString += ")";
        }
        return tagString;
    }

    /**
     * String.valueOf turns a null into the text "null" before encoding, so this never returns
     * null.
     */
    private static String escapeHtml(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Returns " (a [ ... ], b ...)" for the item's child ingredients, recursing into each child.
     * It returns an empty string when there are no links or the depth limit is passed.
     */
    private String describeIngredients(IngestedItem eat, int level) {
        String ingredientString = "";
        // nested ingredients are listed at most five levels deep
        if (level > 5) {
            return "";
        }

        String query_children = "ingestedparentuuid='" + eat.uuid + "'";
        ArrayList<IngredientLink> cs = ingredientLinkRepo.findLinks(query_children);
        if (cs.size() > 0) {
            ingredientString += " (";
            boolean first = true;
            for (int c = 0; c < cs.size(); c++) {
                IngredientLink cc = cs.get(c);
                IngestedItem eat2 = entryStore.findByUuid(cc.childUuid);
                // Links whose child item cannot be found are skipped without adding a separator,
                // so commas appear only between printed children.
                if (eat2 != null) {
                    if (first) {
                        first = false;
                    } else {
                        ingredientString += ", ";
                    }
                    float sizeToUse = cc.quantity;
                    FoodItem es = bowelStore.findByUuid(cc.servingSizeId);
                    if (es != null) {
                        float sw = sizeToUse * es.size;
                        DecimalFormat df_se = new DecimalFormat("#.##");
                        String swsc = df_se.format(sw);
                        String sws = "";
                        // the generic serving is shown as a multiplier
                        if (cc.servingSizeId.equalsIgnoreCase("c00351be-741b-4462-b3b4-9333aec2bac0")) {
                            sws += "x " + swsc;
                        } else {
                            sws += swsc + " " + escapeHtml(es.name);
                        }
                        ingredientString += escapeHtml(eat2.name) + " [ " + sws + " ]";
                    } else {
                        ingredientString += escapeHtml(eat2.name);
                    }
                    String subIngredientString = describeIngredients(eat2, level + 1);
                    ingredientString += subIngredientString;
                }
            }
            // The closing parenthesis is written even when every linked child was skipped, giving
            // " ()".
            ingredientString += ")";
        }
        return ingredientString;
    }
}
