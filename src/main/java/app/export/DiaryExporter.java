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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DiaryExporter implements Exporter {


	private IngestedStore entryStore;
	private IngestedEventStore ingestionRepo;
	private ReactionEventDao reactionRepo;
	private EventTypeStore categoryRepo;
	private IngestedDetailDao exerciseStore;
	private IngestedLinkDao ingredientLinkRepo;
	private ReactionDao reactionItemRepo;
	private ReactionEventTypeDao environmentStore;
	private ServingSizeDao bowelStore;

	private Context context;


	public DiaryExporter(SQLiteDatabase db, Context context) {
		super();
		this.context = context;

		// Every DAO except EventTypeStore shares this one session store, so all reads in an export
		// see the same session.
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
		// Matching ignores case but not surrounding spaces, so " Drink" gets the symptom icon; a
		// null title throws NullPointerException.
		if (categoryTitle.equalsIgnoreCase("Drink")) {
			return "<img class=\"drink\" />";
		}
		if (categoryTitle.equalsIgnoreCase("Medication")) {
			return "<img class=\"meds\" />";
		}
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
		// Any title not matched above, including an empty one, falls through to the symptom icon,
		// so new event categories need their own branch or they export as symptoms.
		return "<img class=\"symptom\" />";
	}

	@Override
	public File export(String fileName, long rangeStart, long rangeEnd) {
		File file = null;
		try {
			File outDir = new File(Environment.getExternalStorageDirectory()
					.toString() + "/mhs/temp");
			// The mkdirs result is not checked; if the directory cannot be made, the FileWriter
			// below throws and the catch handles it.
			outDir.mkdirs();
			String dir = outDir.toString();
			file = new File(dir, fileName);
			FileWriter out = new FileWriter(file);
			// The header is written before the diary rows.
			writeHtmlHeader(out);
			writeDiary(out, rangeStart, rangeEnd);
			out.flush();
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		// On IOException the stack trace is printed and the method still returns the File object,
		// which may be missing or hold partial output; the return is null only if the failure came
		// before the File was built.
		return file;
	}

}
