/*
 * Writes the current session user's diary as a standalone HTML file. export creates the output
 * file and writer. writeHtmlHeader emits the head and styles. writeDiary queries non-deleted
 * tracked events and reactions, merges and sorts them, and passes them to writeEntries.
 * writeEntries opens a new two-column table whenever the formatted day changes and writes one row
 * per record, resolving details, serving sizes and nested ingredients through the DAOs built in
 * the constructor. One FileWriter is passed through every method, so header, entries and closing
 * tags must be appended in that order.
 */
package app.export;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import app.db.dao.IngestedDetailDao;
import app.db.dao.IngestedEventStore;
import app.db.dao.EventTypeStore;
import app.db.dao.IngestedLinkDao;
import app.db.dao.ReactionDao;
import app.db.dao.ReactionEventDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ServingSizeDao;
import app.db.dao.IngestedStore;
import app.model.IngestedRef;

import com.teldanex.mysymptoms.SessionManager;

import android.text.TextUtils;
import android.text.format.DateFormat;
import app.model.DatedRecord;
import app.model.IngredientLink;
import app.model.IngestedDetail;
import app.model.IngestedEntry;
import app.model.TrackedEvent;
import app.model.IngestedItem;
import app.model.FoodItem;
import app.model.Reaction;
import app.model.ReactionDetail;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements Exporter by producing HTML; each instance holds DAOs bound to one database and one
 * session store, created once in the constructor.
 */
public class DiaryExporter implements Exporter {


	/**
	 * bowelStore is the ServingSizeDao used for serving-size lookups, exerciseStore is the
	 * IngestedDetailDao that returns an event's detail rows, and environmentStore is the
	 * ReactionEventTypeDao that resolves a reaction detail's symptom.
	 */
	private IngestedStore entryStore;
	private IngestedEventStore ingestionRepo;
	private ReactionEventDao reactionRepo;
	private EventTypeStore categoryRepo;
	private IngestedDetailDao exerciseStore;
	private IngestedLinkDao ingredientLinkRepo;
	private ReactionDao reactionItemRepo;
	private ReactionEventTypeDao environmentStore;
	private ServingSizeDao bowelStore;

	/**
	 * Used only to read the device's 24-hour clock preference when formatting row times.
	 */
	private Context context;


	public DiaryExporter(SQLiteDatabase db, Context context) {
		super();
		this.context = context;

		// Every DAO shares the given database, and all except EventTypeStore also receive this one
		// session store, so lookups during an export run against the same session.
		IngestedRef store = SessionManager.createSessionStore();
		entryStore = new IngestedStore(db, store);
		ingestionRepo = new IngestedEventStore(db, store);
		categoryRepo = new EventTypeStore(db);
		exerciseStore = new IngestedDetailDao(db, store);
		ingredientLinkRepo = new IngestedLinkDao(db, store);
		reactionRepo = new ReactionEventDao(db, store);
		reactionItemRepo = new ReactionDao(db, store);
		environmentStore = new ReactionEventTypeDao(db, store);
		bowelStore = new ServingSizeDao(db, store);
	}

	// Maps a category title to the HTML icon tag used in the exported diary.
	private String iconTagFor(String categoryTitle) {
		// Matching ignores case, so "drink" and "DRINK" both get the drink class; a null title
		// throws NullPointerException here.
		if (categoryTitle.equalsIgnoreCase("Drink")) {
			return "<img class=\"drink\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Medication")) {
			return "<img class=\"meds\" />";
		}
		// All four meal titles share the ingested class and therefore the same colour.
		if (categoryTitle.equalsIgnoreCase("Breakfast")
				|| categoryTitle.equalsIgnoreCase("Lunch")
				|| categoryTitle.equalsIgnoreCase("Dinner")
				|| categoryTitle.equalsIgnoreCase("Snack")) {
			return "<img class=\"ingested\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Stress")) {
			return "<img class=\"stress\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Exercise")) {
			return "<img class=\"exercise\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Other")) {
			return "<img class=\"other\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Bowel Movement")) {
			return "<img class=\"bowel\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Energy")) {
			return "<img class=\"energy\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Sleep Quality")) {
			return "<img class=\"sleep\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Environment")) {
			return "<img class=\"environ\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Supplements")) {
			return "<img class=\"supplements\" />";
		}
		// Any unmatched title falls back to the symptom class; writeEntries relies on this by
		// passing "REACTION" for ordinary reactions.
		return "<img class=\"symptom\" />";
	}

	@Override
	public File export(String fileName, long rangeStart, long rangeEnd) {
		File file = null;
		try {
			// The directory is created under external storage if absent; mkdirs' result is not
			// checked, so a failure here only surfaces when the FileWriter is opened.
			File outDir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/mhs/temp");
			outDir.mkdirs();
			String dir = outDir.toString();
			file = new File(dir, fileName);
			// FileWriter replaces any existing file with the same name in that directory.
			FileWriter out = new FileWriter(file);
			writeHtmlHeader(out);
			writeDiary(out, rangeStart, rangeEnd);
			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

    /**
     * Opens the HTML document: the page style, including one coloured mark per icon class that
     * iconTagFor hands out, and the report title. writeDiary closes body and html.
     */
    private void writeHtmlHeader(FileWriter score_file) throws IOException {
        score_file.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>mySymptoms Diary</title>\n<style>\n"
                + "body { font-family: Arial, Helvetica, sans-serif; font-size: 13px; color: #333333; }\n"
                + "h1.mhshead1 { color: #2a7ab0; font-size: 22px; }\n"
                + "h2.mhshead2 { color: #555555; font-size: 15px; font-weight: normal; }\n"
                + "#mhs-diary { width: 100%; border-collapse: collapse; margin-bottom: 16px; }\n"
                + "#mhs-diary th { text-align: left; background: #2a7ab0; color: #ffffff; padding: 6px; }\n"
                + "#mhs-diary td { border-bottom: 1px solid #dddddd; padding: 6px; vertical-align: top; }\n"
                + ".mhs-diary-first { width: 33%; }\n"
                + "img { display: inline-block; width: 10px; height: 10px; border-radius: 5px; border: 0; vertical-align: middle; }\n"
                + "img.ingested { background: #f5a623; }\n"
                + "img.drink { background: #4a90e2; }\n"
                + "img.meds { background: #7ed321; }\n"
                + "img.supplements { background: #50e3c2; }\n"
                + "img.stress { background: #9013fe; }\n"
                + "img.exercise { background: #f8e71c; }\n"
                + "img.other { background: #9b9b9b; }\n"
                + "img.bowel { background: #8b572a; }\n"
                + "img.energy { background: #ff9500; }\n"
                + "img.sleep { background: #34495e; }\n"
                + "img.environ { background: #417505; }\n"
                + "img.symptom { background: #d0021b; }\n"
                + "</style>\n</head>\n<body>\n<h1 class=\"mhshead1\">mySymptoms Diary</h1>\n");
    }

    /**
     * Writes the range heading, then all entries, then the closing tags; it expects
     * writeHtmlHeader to have already opened the body.
     */
    private void writeDiary(FileWriter score_file, long whoDateStart, long whoDateEnd) throws IOException {
        String diaryString = "";

        SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");
        GregorianCalendar currentDate = (GregorianCalendar) GregorianCalendar.getInstance();
        Date currentD = currentDate.getTime();

        // The same filter string is handed to both the event and reaction DAOs, so both lists are
        // limited to the session user and to rows with deleted = 0.
        String qry = "user_id=" + SessionManager.getInstance().getSession().id + " AND deleted = 0";

        // A range is applied only when both bounds differ from -1, and both bounds are inclusive.
        // A start of -1 with a real end exports everything and shows today's date in the heading.
        if (whoDateStart != -1 && whoDateEnd != -1) {
            qry += " AND datetime>=" + whoDateStart + " AND datetime<=" + whoDateEnd;
            diaryString = diaryString + "<h2 class=\"mhshead2\">Date Range: " + df.format(whoDateStart) + " - " + df.format(whoDateEnd) + " </h2>";
        } else {
            diaryString = diaryString + "<h2 class=\"mhshead2\">All of diary to date: " + df.format(currentD) + " </h2>";
        }
        score_file.append(diaryString);

        ArrayList<TrackedEvent> pres = ingestionRepo.queryActiveWhere(qry);
        ArrayList<Reaction> reactions = reactionRepo.findNotDeleted(qry);
        ArrayList<DatedRecord> all = new ArrayList<>();
        all.addAll(pres);
        all.addAll(reactions);
        // Ordering comes from DatedRecord's natural ordering. Day grouping in writeEntries
        // compares each record only with the one before it, so a day gets a single table only when
        // its records end up adjacent here.
        Collections.sort(all);

        writeEntries(score_file, all);

        // Closes the last day's table, then the body and the document.
        diaryString = "\n</table>\n</body>\n</html>";
        score_file.append(diaryString);
    }

    /**
     * Emits one table row per record, with time, icon and title in the left cell and details in
     * the right. Rows are appended to the day table until the formatted day changes.
     */
    private void writeEntries(FileWriter score_file, ArrayList<DatedRecord> all) throws IOException {

        String diaryString;
        // Set to 1 after the left cell is written; the first detail line or note then opens the
        // right cell and resets it to 0, and later lines are prefixed with a line break instead.
        int count = 0;
        Date previousDate = null;
        // Non-zero while a day table is open, so it is closed exactly once before the next day's
        // table starts.
        int needClosingTable = 0;

        for (int cnt = 0; cnt < all.size(); cnt++) {

            DatedRecord record = all.get(cnt);
            diaryString = "";
            boolean sameDate = false;

            if (record instanceof TrackedEvent) {
                TrackedEvent p = (TrackedEvent) record;
                // The category title drives the icon, the displayed name and the medication row
                // colour.
                String categoryName = categoryRepo.findTypeById(p.typeId).name;
                SimpleDateFormat df = new SimpleDateFormat("EE dd MMM yyyy");
                String fullDate = df.format(p.date);
                if (previousDate != null) {
                    // Days are compared as formatted strings, so two records at different times on
                    // the same calendar day count as the same date.
                    sameDate = df.format(previousDate).equalsIgnoreCase(fullDate);
                }

                SimpleDateFormat mdyFormat = DateFormat.is24HourFormat(context) ? new SimpleDateFormat("HH:mm") : new SimpleDateFormat("h:mm a");
                String mdy = mdyFormat.format(p.date);

                // A day change closes the previous table before the new table and its header row
                // are written.
                if (needClosingTable != 0 && !sameDate) {
                    diaryString = "\n</tbody>\n</table>";
                    score_file.append(diaryString);
                    needClosingTable = 0;
                    diaryString = "";
                }

                // Medication rows get a pale green background; all other events are white.
                String rowColor = "ffffff";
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

                // Fetches this event's detail rows; each one either names an ingested item or,
                // with an item uuid of "-1", carries only intensity and duration.
                String query_details = "ingestedevent_id=" + p.id;
                ArrayList<IngestedDetail> ets = exerciseStore.queryDetails(query_details);

                String tagString = "";
                diaryString = "";
                for (int k = 0; k < ets.size(); k++) {
                    IngestedDetail et = ets.get(k);
                    if (!et.ingestedUuid.equalsIgnoreCase("-1")) {
                        // Details whose item no longer resolves are skipped silently.
                        IngestedItem eat = entryStore.findByUuid(et.ingestedUuid);
                        if (eat != null) {
                            if (count != 0) {
                                diaryString += "\n      <td width = \"67%\">";
                                count = 0;
                            } else {
                                diaryString += "\n      <br>";
                            }
                            float sizeToUse = et.quantity;
                            FoodItem es = bowelStore.findByUuid(et.servingSizeUuid);
                            if (es != null) {
                                // Displayed amount is quantity times the serving size, formatted
                                // with at most two decimals: 1.5 × 250 gives "375", and 1 × 0.333
                                // gives "0.33".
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
                            // For this specific item uuid, the item line is followed by its
                            // intensity and duration text.
                            if (et.ingestedUuid.equalsIgnoreCase("ff09015d-0ea0-4345-99b9-5010fd326900")) {
                                tagString = describeSymptomDetails(et);
                            }

                            if (!diaryString.equalsIgnoreCase("")) {
                                // Appends the item's ingredient list in parentheses, starting at
                                // depth 1.
                                String ingredients = describeIngredients(eat, 1);
                                diaryString += ingredients;
                            }
                            score_file.append(diaryString);
                        }
                    } else {
                        // Detail rows without an item contribute only the intensity and duration
                        // text.
                        tagString = describeSymptomDetails(et);
                    }
                    diaryString = "";
                }
                // tagString is written once, after all item lines; each matching detail replaces
                // the previous value, so only the last one appears.
                score_file.append(tagString);
                diaryString = "";

                // Notes go into the right cell, opening it if no detail line has already done so;
                // notes must be non-null, since length() is called directly.
                if (p.notes.length() > 0) {
                    if (count != 0) {
                        diaryString += "\n      <td width = \"67%\">";
                        count = 0;
                    }
                    diaryString += "\n      <br><i>Notes: " + escapeHtml(p.notes) + "\n      </i>";
                }
                diaryString += "</td>\n   </tr>";
                score_file.append(diaryString);
                // Remembered so the next record can decide whether to open a new day table.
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

                // Defaults mark the row as a generic symptom with a pale red background and the
                // fallback icon.
                String symptomName = "Symptom";
                String rowColor = "fff5f5";
                String reactionName = "REACTION";

                String query_reaction_details = "reactionevent_id=" + reaction.id;
                ArrayList<ReactionDetail> dets = reactionItemRepo.queryReactions(query_reaction_details);

                // A reaction with exactly one detail named Sleep Quality, Energy or Bowel Movement
                // is shown under that name and icon on a white row instead of as a symptom.
                if (dets.size() == 1) {
                    ReactionDetail det = dets.get(0);
                    IngestedEntry e = environmentStore.findActiveById(det.symptomId);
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
                // Each detail whose symptom resolves to an active entry with a name gets its own
                // line; unresolved ones are skipped.
                for (int j = 0; j < dets.size(); j++) {
                    ReactionDetail det = dets.get(j);
                    IngestedEntry e = environmentStore.findActiveById(det.symptomId);
                    if (e != null) {
                        if (e.name != null) {
                            if (count != 0) {
                                diaryString += "\n      <td width = \"67%\">";
                                count = 0;
                            } else {
                                diaryString += "\n      <br>";
                            }
                            diaryString += escapeHtml(e.name);
                            // The bracket appears only when there is something to show. Intensity
                            // 3 with eventId 135 gives "   (Intensity: 3 and Duration: 2 hrs 15
                            // mins)"; intensity 0 with eventId 0 gives just the name.
                            if (det.intensity > 0 || det.eventId > 0) {
                                diaryString += "   (";
                            }
                            if (det.intensity > 0) {
                                // The intensity label depends on the symptom: a Bristol scale for
                                // bowel movements, a level for energy and sleep, and intensity
                                // otherwise.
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
                                // eventId is read as a count of minutes and split into hours and
                                // remainder, so 135 becomes 2 hrs 15 mins.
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

                // Notes follow the same lazy right-cell opening as event notes.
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
     * Builds a line-break-prefixed "(Intensity … and Duration …)" suffix. When both values are
     * zero or less it returns only the "<br>". Intensity 0 with 75 minutes gives "(Duration: 1 hrs
     * 15 mins)".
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

    private static String escapeHtml(String text) {
        // String.valueOf turns null into the text "null" rather than throwing, and htmlEncode
        // escapes markup characters so names and notes cannot alter the page structure.
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Returns " (child [ amount ], child …)" for the item's linked children, recursing into each
     * child. Called with level 1, it stops returning text once level passes 5, and returns an
     * empty string when there are no links.
     */
    private String describeIngredients(IngestedItem eat, int level) {
        String ingredientString = "";
        // nested ingredients are listed at most five levels deep
        if (level > 5) {
            return "";
        }

        // Children are found by matching the parent uuid, quoted inside the filter string passed
        // to findLinks.
        String query_children = "ingestedparentuuid='" + eat.uuid + "'";
        ArrayList<IngredientLink> cs = ingredientLinkRepo.findLinks(query_children);
        if (cs.size() > 0) {
            ingredientString += " (";
            // Commas are added only between children that resolve, so a missing child leaves no
            // stray separator.
            boolean first = true;
            for (int c = 0; c < cs.size(); c++) {
                IngredientLink cc = cs.get(c);
                IngestedItem eat2 = entryStore.findByUuid(cc.childUuid);
                if (eat2 != null) {
                    if (first) {
                        first = false;
                    } else {
                        ingredientString += ", ";
                    }
                    float sizeToUse = cc.quantity;
                    FoodItem es = bowelStore.findByUuid(cc.servingSizeId);
                    if (es != null) {
                        // Uses the same quantity-times-size formatting as event details, so 2 × 50
                        // shows as "100".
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
                    // A child's own ingredients are appended right after its name, producing
                    // nested parentheses such as "(bread (flour, water))".
                    String subIngredientString = describeIngredients(eat2, level + 1);
                    ingredientString += subIngredientString;
                }
            }
            ingredientString += ")";
        }
        return ingredientString;
    }
}
