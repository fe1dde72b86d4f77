/*
 * Builds and evolves the app's SQLite schema through Android's SQLiteOpenHelper, and can replace
 * the database file with bytes read from a content Uri. onCreate creates the base tables and then
 * runs the same ordered migration steps that onUpgrade applies by version threshold, so a fresh
 * install and an upgraded one end with the same tables and columns. Each private step method sets
 * appconfig.upgradestep to 0 before its statements and to 1 after them. All steps of one call
 * share a single transaction that is marked successful only when no statement throws.
 * restoreDatabase closes the helper's database, clears DatabaseUpgrader.database and copies the
 * new bytes over the file through copyStream.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class deals with creating the SQLite data and tables.
 * It also handles upgrading the data schema when a new version is introduced.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Schema version recorded in the database file. SQLiteOpenHelper calls onUpgrade with the
	 * file's older version whenever that is lower than this value, so raising it together with a
	 * matching oldVersion check is what makes a new migration run on existing installs.
	 */
	private static final int DATABASE_VERSION = 32;
	/**
	 * This is the file name under the app's databases directory; restoreDatabase writes the same
	 * file.
	 */
	public static final String DATABASE_NAME = "data";

	/**
	 * Passes the fixed file name and version to SQLiteOpenHelper with a null cursor factory. The
	 * file is opened only when a readable or writable database is first requested, and onCreate or
	 * onUpgrade runs at that point.
	 */
	public DatabaseHelper(DatabaseUpgrader databaseUpgrader, Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The transaction is ended in the finally block. setTransactionSuccessful is reached only
		// after every statement succeeds, so a failure anywhere leaves none of onCreate's work
		// committed.
		DatabaseUpgrader.beginTransaction(db);
		try {
			// Several of these base tables are later rebuilt by rebuildLookupTables, which copies
			// them with positional SELECT lists, so their columns and column order here must match
			// what that method reads.
			db.execSQL("create table user (_id INTEGER PRIMARY KEY AUTOINCREMENT, analysiswindow INTEGER, hint TEXT, loginattempts INTEGER, loginenabled INTEGER, password TEXT, showtipa INTEGER, showtipb INTEGER, username TEXT);");
			db.execSQL("create table ingestedeventtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, position INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table ingestedevent (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime LONG NOT NULL, notes TEXT, ingestedeventtype_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (ingestedeventtype_id) REFERENCES ingestedeventtype(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table ingestedcategory (_id INTEGER PRIMARY KEY AUTOINCREMENT, iconid INTEGER, name TEXT, position INTEGER);");
			db.execSQL("create table ingested (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, frequency INTEGER, iscommonallergen INTEGER, isfactory INTEGER, isitem INTEGER, name TEXT, numberofingestedevents INTEGER, suspectcount INTEGER, ingestedcategory_id INTEGER NOT NULL, FOREIGN KEY (ingestedcategory_id) REFERENCES ingestedcategory(_id));");
			db.execSQL("create table ingestedtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, name TEXT);");
			db.execSQL("create table ingesteddetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, duration LONG, intensity INTEGER, quantity INTEGER, ingested_id INTEGER NOT NULL, ingestedevent_id INTEGER NOT NULL, FOREIGN KEY (ingested_id) REFERENCES ingested(_id), FOREIGN KEY (ingestedevent_id) REFERENCES ingestedevent(_id));");
			db.execSQL("create table reactionevent (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime LONG NOT NULL, notes TEXT, user_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table reactioneventtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, isarchived INTEGER, isselected INTEGER, issymptom INTEGER, lastanalysis INTEGER, name TEXT, position INTEGER, reportcount INTEGER, user_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table userret (_id INTEGER PRIMARY KEY AUTOINCREMENT, isarchived INTEGER, isselected INTEGER, isshown INTEGER, lastanalysis INTEGER, position INTEGER, reactioneventtype_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (reactioneventtype_id) REFERENCES reactioneventtype(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table reaction (_id INTEGER PRIMARY KEY AUTOINCREMENT, duration LONG NOT NULL, intensity INTEGER, reactionevent_id INTEGER NOT NULL, reactioneventtype_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (reactionevent_id) REFERENCES reactionevent(_id), FOREIGN KEY (reactioneventtype_id) REFERENCES reactioneventtype(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table scores (_id INTEGER PRIMARY KEY AUTOINCREMENT, averagescore FLOAT, causal INTEGER, confidencerating FLOAT, ingesteddiff FLOAT, ingestedinreactions FLOAT, mean FLOAT, numberofeventsassoc INTEGER, numberofreactionevents INTEGER, proxscore FLOAT, sd FLOAT, totalscore FLOAT, ingested_id INTEGER NOT NULL, reactioneventtype_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (ingested_id) REFERENCES ingested(_id), FOREIGN KEY (reactioneventtype_id) REFERENCES reactioneventtype(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table favourites (_id INTEGER PRIMARY KEY AUTOINCREMENT, totalcount INTEGER, ingested_id INTEGER NOT NULL, ingestedeventtype_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (ingested_id) REFERENCES ingested(_id), FOREIGN KEY (ingestedeventtype_id) REFERENCES ingestedeventtype(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table appconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, appdataversion FLOAT, upgradestep INTEGER, defaultloginuser_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (defaultloginuser_id) REFERENCES user(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table analysisconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, foodtype INTEGER, resultlisttype INTEGER, useintensity INTEGER, analysiswindow INTEGER, startanalysisdate LONG, endanalysisdate LONG, usedaterange INTEGER, user_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id));");
			db.execSQL("create table ingestedtoingested (_id INTEGER PRIMARY KEY AUTOINCREMENT, ingestedparent_id INTEGER NOT NULL, ingestedchild_id INTEGER NOT NULL, FOREIGN KEY (ingestedparent_id) REFERENCES ingested(_id), FOREIGN KEY (ingestedchild_id) REFERENCES ingested(_id));");
			db.execSQL("create table ingestedtoingestedtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, ingested_id INTEGER NOT NULL, ingestedtype_id INTEGER NOT NULL, FOREIGN KEY (ingested_id) REFERENCES ingested(_id), FOREIGN KEY (ingestedtype_id) REFERENCES ingestedtype(_id));");
			db.execSQL("create table exportconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, startanalysisdate LONG, endanalysisdate LONG, user_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id));");
			
			// These statements repeat the upgrade steps for versions below 5, 7 and 8. They give
			// scores and analysisconfig the cumdelay, cumintensity, cumpeers, intensitythreshold
			// and greaterThan columns before rebuildLookupTables copies those columns by name. On
			// a fresh database both tables are empty, so the two updates change no rows.
			db.execSQL("alter table scores add column cumdelay FLOAT;");
			db.execSQL("alter table scores add column cumintensity FLOAT;");
			db.execSQL("alter table scores add column cumpeers FLOAT;");
			db.execSQL("alter table analysisconfig add column intensitythreshold INTEGER;");
			db.execSQL("update analysisconfig set intensitythreshold=1;");
			db.execSQL("alter table analysisconfig add column greaterThan INTEGER;");
			db.execSQL("update analysisconfig set greaterThan=1;");

			// The step calls run in the same order as in onUpgrade. rebuildLookupTables must come
			// first because it gives ingested the uuid column that the later steps reference.
			// addSyncColumns adds uuid to other tables but not to ingested, so it relies on that
			// column already existing.
			rebuildLookupTables(db);
			createFlattenedTable(db);
			createIngestedChangesTable(db);
			addReviewEventNumberColumn(db);
			addSyncColumns(db);
			createServingSizeTable(db);
			addServingSizeSyncColumns(db);
			addIngestedCleanColumn(db);
			addIngestedToIngestedUserColumn(db);
			addIngestedDcsubColumn(db);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// Any exception is printed and not rethrown, so the caller sees no error. With the
			// success flag unset, endTransaction discards the work of this call.
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// All migrations for one version jump share this transaction. An upgrade therefore either
		// applies every pending step or, when one throws, none of them.
		DatabaseUpgrader.beginTransaction(db);
		try {
			// Each check compares against the version the file had before this upgrade, and the
			// checks run top to bottom, so steps apply in the order they were introduced. For
			// example, an old version of 14 runs the steps for below 15, 17, 18, 19, 23 and 31 and
			// skips everything earlier.
			if (oldVersion < 2) {
				db.execSQL("create table exportconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, startanalysisdate LONG, endanalysisdate LONG, user_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id));");
			}

			if (oldVersion < 5) {
				db.execSQL("alter table scores add column cumdelay FLOAT;");
				db.execSQL("alter table scores add column cumintensity FLOAT;");
				db.execSQL("alter table scores add column cumpeers FLOAT;");
			}

			if (oldVersion < 7) {
				db.execSQL("alter table analysisconfig add column intensitythreshold INTEGER;");
				db.execSQL("update analysisconfig set intensitythreshold=1;");
			}

			if (oldVersion < 8) {
				db.execSQL("alter table analysisconfig add column greaterThan INTEGER;");
				db.execSQL("update analysisconfig set greaterThan=1;");
			}

			// rebuildLookupTables copies cumdelay, intensitythreshold and greaterThan by name. It
			// depends on the three checks above having run, either earlier in this pass or in a
			// previous upgrade.
			if (oldVersion < 9) {
				rebuildLookupTables(db);
			}

			if (oldVersion < 12) {
				createFlattenedTable(db);
			}

			if (oldVersion < 13) {
				createIngestedChangesTable(db);
			}

			if (oldVersion < 14) {
				addReviewEventNumberColumn(db);
			}

			// For a database older than 9, ingested gets its uuid column from the rebuild step
			// earlier in this same pass. addSyncColumns does not add uuid to ingested.
			if (oldVersion < 15) {
				addSyncColumns(db);
			}

			if(oldVersion < 17) {
				createServingSizeTable(db);
			}

			if(oldVersion < 18) {
				addServingSizeSyncColumns(db);
			}

			if(oldVersion < 19) {
				addIngestedCleanColumn(db);
			}

			if(oldVersion < 23) {
				addIngestedToIngestedUserColumn(db);
			}

			// A new migration goes below this check, with a threshold equal to the new
			// DATABASE_VERSION. Its step call also belongs at the end of onCreate so fresh
			// installs get the same schema.
			if(oldVersion < 31){
				addIngestedDcsubColumn(db);
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds flattened, whose two uuid columns reference ingested(uuid), a column that exists only
	 * after rebuildLookupTables. Like every step method, it brackets its change with upgradestep
	 * updates. Those UPDATE statements have no WHERE clause, so they touch every appconfig row, or
	 * none when the table is empty.
	 */
	private void createFlattenedTable(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("create table flattened ( ingestedparent_uuid STRING NOT NULL, ingestedchild_uuid STRING NOT NULL, FOREIGN KEY (ingestedparent_uuid) REFERENCES ingested(uuid), FOREIGN KEY (ingestedchild_uuid) REFERENCES ingested(uuid));");

		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Creates ingestedchanges, which points at ingested through ingested_uuid and declares no
	 * primary key of its own.
	 */
	private void createIngestedChangesTable(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("create table ingestedchanges ( uuid STRING NOT NULL, ishidden INTEGER, ingested_uuid STRING NOT NULL, FOREIGN KEY (ingested_uuid) REFERENCES ingested(uuid));");

		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * The DEFAULT -2 is read for every existing appconfig row, as well as for later inserts that
	 * omit reviewateventnumber.
	 */
	private void addReviewEventNumberColumn(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("alter table appconfig add column reviewateventnumber INTEGER DEFAULT -2;");

		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Adds lastmodified, syncstatus and deleted to ingestedevent, reactionevent,
	 * reactioneventtype, analysisconfig, ingested and user; existing rows read all three as 0. The
	 * first four tables also get a nullable uuid TEXT column, while ingested gets a user column
	 * instead. Adding a column that already exists makes SQLite throw, which discards the whole
	 * pass.
	 */
	private void addSyncColumns(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("ALTER TABLE ingestedevent ADD COLUMN uuid TEXT");
		db.execSQL("ALTER TABLE ingestedevent ADD COLUMN lastmodified LONG DEFAULT 0");
		db.execSQL("ALTER TABLE ingestedevent ADD COLUMN syncstatus INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE ingestedevent ADD COLUMN deleted INTEGER DEFAULT 0");

		db.execSQL("ALTER TABLE reactionevent ADD COLUMN uuid TEXT");
		db.execSQL("ALTER TABLE reactionevent ADD COLUMN lastmodified LONG DEFAULT 0");
		db.execSQL("ALTER TABLE reactionevent ADD COLUMN syncstatus INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE reactionevent ADD COLUMN deleted INTEGER DEFAULT 0");

		db.execSQL("ALTER TABLE reactioneventtype ADD COLUMN uuid TEXT");
		db.execSQL("ALTER TABLE reactioneventtype ADD COLUMN lastmodified LONG DEFAULT 0");
		db.execSQL("ALTER TABLE reactioneventtype ADD COLUMN syncstatus INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE reactioneventtype ADD COLUMN deleted INTEGER DEFAULT 0");

		db.execSQL("ALTER TABLE analysisconfig ADD COLUMN uuid TEXT");
		db.execSQL("ALTER TABLE analysisconfig ADD COLUMN lastmodified LONG DEFAULT 0");
		db.execSQL("ALTER TABLE analysisconfig ADD COLUMN syncstatus INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE analysisconfig ADD COLUMN deleted INTEGER DEFAULT 0");

		db.execSQL("ALTER TABLE ingested ADD COLUMN lastmodified LONG DEFAULT 0");
		db.execSQL("ALTER TABLE ingested ADD COLUMN syncstatus INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE ingested ADD COLUMN deleted INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE ingested ADD COLUMN user TEXT");

		// Besides the three sync fields, user gains email, useradttribs and four flags. alwaysask
		// defaults to 1, and alwaysshare, analyticsoptedin and dataoptedin default to 0.
		db.execSQL("ALTER TABLE user ADD COLUMN lastmodified LONG DEFAULT 0");
		db.execSQL("ALTER TABLE user ADD COLUMN syncstatus INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE user ADD COLUMN deleted INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE user ADD COLUMN email TEXT");
		db.execSQL("ALTER TABLE user ADD COLUMN useradttribs TEXT");
		db.execSQL("ALTER TABLE user ADD COLUMN alwaysask INTEGER DEFAULT 1");
		db.execSQL("ALTER TABLE user ADD COLUMN alwaysshare INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE user ADD COLUMN analyticsoptedin INTEGER DEFAULT 0");
		db.execSQL("ALTER TABLE user ADD COLUMN dataoptedin INTEGER DEFAULT 0");

		// These two columns run in the same version step as the sync fields. Existing reaction
		// rows read quantity as 0 and existing reactioneventtype rows read quantitymeasure as
		// null.
		db.execSQL("ALTER TABLE reactioneventtype ADD COLUMN quantitymeasure TEXT");
		db.execSQL("ALTER TABLE reaction ADD COLUMN quantity INTEGER DEFAULT 0");

		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Creates servingsize, which refers to ingested by uuid and to itself through
	 * baseservingsizeuuid, so one serving size can point at another row's uuid. Here uuid is NOT
	 * NULL, unlike the uuid columns added by addSyncColumns.
	 */
	private void createServingSizeTable(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("create table servingsize (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL, type TEXT, system TEXT, size FLOAT, name TEXT, abbreviation TEXT, isfactory INTEGER, isbase INTEGER, basemultiplier FLOAT, countrycode TEXT, languagecode TEXT, baseservingsizeuuid TEXT, ingesteduuid TEXT, FOREIGN KEY (ingesteduuid) REFERENCES ingested(uuid), FOREIGN KEY (baseservingsizeuuid) REFERENCES servingsize(uuid));");

		// Existing ingestedtoingested and ingesteddetail rows read the new quantity and fquantity
		// as 0 and servingsizeuuid as null. ingesteddetail keeps its integer quantity and gains
		// the separate float fquantity.
		db.execSQL("alter table ingestedtoingested add column quantity FLOAT DEFAULT 0;");
		db.execSQL("alter table ingestedtoingested add column servingsizeuuid TEXT;");

		db.execSQL("alter table ingesteddetail add column fquantity FLOAT DEFAULT 0;");
		db.execSQL("alter table ingesteddetail add column servingsizeuuid TEXT;");

		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Gives servingsize the sync fields other tables received from addSyncColumns. It must run
	 * after createServingSizeTable, and the thresholds 17 then 18 keep that order.
	 */
	private void addServingSizeSyncColumns(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("alter table servingsize add column syncstatus INTEGER DEFAULT 0");
		db.execSQL("alter table servingsize add column lastmodified LONG DEFAULT 0");
		db.execSQL("alter table servingsize add column user TEXT");
		db.execSQL("alter table servingsize add column deleted INTEGER DEFAULT 0");

		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Existing ingested rows read the new clean column as 0.
	 */
	private void addIngestedCleanColumn(SQLiteDatabase db){
		//Starting Upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("alter table ingested add column clean INTEGER DEFAULT 0");

		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Adds a nullable user TEXT column to ingestedtoingested, of the same type as the user column
	 * on ingested and servingsize.
	 */
	private void addIngestedToIngestedUserColumn(SQLiteDatabase db){
		//Starting Upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		db.execSQL("alter table ingestedtoingested add column user TEXT");

		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Adds a nullable dcsub TEXT column to ingested; this is the last step, run for versions below
	 * 31.
	 */
	private void addIngestedDcsubColumn(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");
		db.execSQL("ALTER TABLE ingested ADD COLUMN dcsub TEXT");
		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Reshapes the food and lookup tables by copying each old table into a temp table with extra
	 * columns, dropping the old table and renaming the temp into its place. SQLite's ALTER TABLE
	 * can only add columns or rename, so changing columns and keys needs this copy. Parent tables
	 * are rebuilt first, so the child tables rebuilt afterwards can declare references to
	 * ingested(uuid).
	 */
	private void rebuildLookupTables(SQLiteDatabase db) {
		//Starting upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=0");

		//Create new tables
		db.execSQL("create table classification (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, name TEXT, description TEXT);");
		db.execSQL("create table chart (_id INTEGER PRIMARY KEY AUTOINCREMENT, ingested_uuid TEXT, symptom_intervals TEXT, ingestedevent_counts TEXT);");
		db.execSQL("create table imagetoevent (_id INTEGER PRIMARY KEY AUTOINCREMENT, position INTEGER, timestamp LONG, imagename TEXT, ingestedevent_id INTEGER, reactionevent_id INTEGER, FOREIGN KEY (ingestedevent_id) REFERENCES ingestedevent(_id), FOREIGN KEY (reactionevent_id) REFERENCES reactionevent(_id));");
		db.execSQL("create table brand (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, countrycode TEXT, isrestaurant INTEGER, user_id TEXT);");
		// Seeds classification with ten fixed rows, built as a UNION of single-row SELECTs, whose
		// _id and group_id are equal. ingestedtogroup below refers to these group_id values.
		db.execSQL("INSERT INTO classification SELECT 1,1,'Dairy','' UNION SELECT 2,2,'Fruits','' UNION SELECT 3,3,'Grains','' UNION SELECT 4,4,'Meat','' " +
				"UNION SELECT 5,5,'Sweets','' UNION SELECT 6,6,'Vegetables','' UNION SELECT 7,7,'Water','' UNION SELECT 8,8,'Alcohol','' UNION SELECT 9,9,'Packaged Foods','' UNION SELECT 10,10,'Other',''");
		db.execSQL("create table ingestedtogroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, ingested_uuid TEXT NOT NULL, group_id INTEGER NOT NULL, FOREIGN KEY (ingested_uuid) REFERENCES ingested(uuid), FOREIGN KEY (group_id) REFERENCES classification(group_id));");
		db.execSQL("create table analytics (_id INTEGER PRIMARY KEY AUTOINCREMENT, viewid INTEGER, time INTEGER, user_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id));");

		db.execSQL("create table languages (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, enabled INTEGER);");
		// Each temp table adds columns the old table lacks, plus a languages_id link. The INSERT
		// ... SELECT statements below fill them by position, so each SELECT list must follow the
		// exact column order of its CREATE TABLE.
		db.execSQL("CREATE TABLE tempingested (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, description TEXT, frequency INTEGER, iscommonallergen INTEGER, isfactory INTEGER, isitem INTEGER, name TEXT, numberofingestedevents INTEGER, suspectcount INTEGER, barcode TEXT, brand TEXT, ingredientcount INTEGER, usage INTEGER, baseitem TEXT, ingredientnames TEXT, creationdate LONG, isincloud INTEGER, accuracyscore INTEGER, ingestedcategory_id INTEGER NOT NULL, languages_id INTEGER NOT NULL, FOREIGN KEY (ingestedcategory_id) REFERENCES ingestedcategory(_id), FOREIGN KEY (languages_id) REFERENCES languages(_id));");
		db.execSQL("create table tempingestedtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, name TEXT, languages_id INTEGER NOT NULL, FOREIGN KEY (languages_id) REFERENCES languages(_id));");
		db.execSQL("create table tempingestedcategory (_id INTEGER PRIMARY KEY AUTOINCREMENT, iconid INTEGER, name TEXT, position INTEGER, languages_id INTEGER NOT NULL, FOREIGN KEY (languages_id) REFERENCES languages(_id));");
		db.execSQL("create table tempingestedeventtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, position INTEGER NOT NULL, user_id INTEGER NOT NULL, languages_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id), FOREIGN KEY (languages_id) REFERENCES languages(_id));");
		db.execSQL("create table tempreactioneventtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, isarchived INTEGER, isselected INTEGER, issymptom INTEGER, lastanalysis INTEGER, name TEXT, position INTEGER, reportcount INTEGER, user_id INTEGER NOT NULL, languages_id INTEGER NOT NULL, FOREIGN KEY (user_id) REFERENCES user(_id), FOREIGN KEY (languages_id) REFERENCES languages(_id));");
		db.execSQL("create table tempanalysisconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, foodtype INTEGER, resultlisttype INTEGER, useintensity INTEGER, analysiswindow INTEGER, startanalysisdate LONG, endanalysisdate LONG, usedaterange INTEGER, intensitythreshold INTEGER, greaterThan INTEGER, periodpreset INTEGER, confidencesetting INTEGER, binaryscope INTEGER, user_id INTEGER NOT NULL, reactioneventtype_id INTEGER, FOREIGN KEY (user_id) REFERENCES user(_id), FOREIGN KEY (reactioneventtype_id) REFERENCES reactioneventtype(_id));");
		db.execSQL("create table tempuser (_id INTEGER PRIMARY KEY AUTOINCREMENT, analysiswindow INTEGER, hint TEXT, loginattempts INTEGER, loginenabled INTEGER, password TEXT, showtipa INTEGER, showtipb INTEGER, username TEXT, uuid TEXT);");
		// New columns get placeholders: text columns such as uuid, barcode and brand become the
		// empty string, and numeric ones such as ingredientcount and creationdate become 0.
		// languages_id becomes 0, matching the English row inserted into languages at the end of
		// this method.
		db.execSQL("INSERT INTO tempingested SELECT _id, '', description, frequency, iscommonallergen, isfactory, isitem, name, numberofingestedevents, suspectcount, '', '', 0, 0, '', '', 0, 0, 0, ingestedcategory_id, 0  FROM ingested");
		db.execSQL("INSERT INTO tempingestedtype SELECT _id, description, name, 0 FROM ingestedtype");
		db.execSQL("INSERT INTO tempingestedcategory SELECT _id, iconid, name, position, 0 FROM ingestedcategory");
		db.execSQL("INSERT INTO tempingestedeventtype SELECT _id, name, position, user_id, 0 FROM ingestedeventtype");
		db.execSQL("INSERT INTO tempreactioneventtype SELECT _id, isarchived, isselected, issymptom, lastanalysis, name, position, reportcount, user_id, 0 FROM reactioneventtype");
		// Rows keep their _id. The four new settings columns receive 0, 0, 7 and -1 in column
		// order: periodpreset, confidencesetting, binaryscope and reactioneventtype_id.
		db.execSQL("INSERT INTO tempanalysisconfig SELECT _id, foodtype, resultlisttype, useintensity, analysiswindow, startanalysisdate, endanalysisdate, usedaterange, intensitythreshold, greaterThan, 0, 0, 7, user_id, -1 FROM analysisconfig");
		// User rows keep their _id, so user_id values in other tables still match, and the new
		// uuid column is filled with 0.
		db.execSQL("INSERT INTO tempuser SELECT _id, analysiswindow, hint, loginattempts, loginenabled, password, showtipa, showtipb, username, 0 FROM user");
		// Each old table is dropped before the renames because its temp table takes over the
		// dropped table's name.
		db.execSQL("DROP TABLE IF EXISTS ingested");
		db.execSQL("DROP TABLE IF EXISTS ingestedtype");
		db.execSQL("DROP TABLE IF EXISTS ingestedcategory");
		db.execSQL("DROP TABLE IF EXISTS ingestedeventtype");
		db.execSQL("DROP TABLE IF EXISTS reactioneventtype");
		db.execSQL("DROP TABLE IF EXISTS analysisconfig");
		db.execSQL("DROP TABLE IF EXISTS user");
		db.execSQL("ALTER TABLE tempingested RENAME TO ingested");
		db.execSQL("ALTER TABLE tempingestedtype RENAME TO ingestedtype");
		db.execSQL("ALTER TABLE tempingestedcategory RENAME TO ingestedcategory");
		db.execSQL("ALTER TABLE tempingestedeventtype RENAME TO ingestedeventtype");
		db.execSQL("ALTER TABLE tempreactioneventtype RENAME TO reactioneventtype");
		db.execSQL("ALTER TABLE tempanalysisconfig RENAME TO analysisconfig");
		db.execSQL("ALTER TABLE tempuser RENAME TO user");

		// Second round: child tables that referred to ingested by integer id now declare text
		// columns that reference ingested(uuid).
		db.execSQL("create table tempingesteddetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, duration LONG, intensity INTEGER, quantity INTEGER, ingesteduuid STRING NOT NULL, ingestedevent_id INTEGER NOT NULL, FOREIGN KEY (ingesteduuid) REFERENCES ingested(uuid), FOREIGN KEY (ingestedevent_id) REFERENCES ingestedevent(_id));");
		db.execSQL("create table tempingestedtoingested (_id INTEGER PRIMARY KEY AUTOINCREMENT, ingestedparentuuid STRING NOT NULL, ingestedchilduuid STRING NOT NULL, FOREIGN KEY (ingestedparentuuid) REFERENCES ingested(uuid), FOREIGN KEY (ingestedchilduuid) REFERENCES ingested(uuid));");
		db.execSQL("create table tempscores (_id INTEGER PRIMARY KEY AUTOINCREMENT, averagescore FLOAT, causal INTEGER, confidencerating FLOAT, ingesteddiff FLOAT, ingestedinreactions FLOAT, mean FLOAT, numberofeventsassoc INTEGER, numberofreactionevents INTEGER, proxscore FLOAT, sd FLOAT, totalscore FLOAT, cumdelay FLOAT, cumintensity FLOAT, cumpeers FLOAT, ingesteduuid STRING NOT NULL, reactioneventtype_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (ingesteduuid) REFERENCES ingested(uuid), FOREIGN KEY (reactioneventtype_id) REFERENCES reactioneventtype(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
		db.execSQL("create table tempfavourites (_id INTEGER PRIMARY KEY AUTOINCREMENT, totalcount INTEGER, ingesteduuid STRING NOT NULL, ingestedeventtype_id INTEGER NOT NULL, user_id INTEGER NOT NULL, FOREIGN KEY (ingesteduuid) REFERENCES ingested(uuid), FOREIGN KEY (ingestedeventtype_id) REFERENCES ingestedeventtype(_id), FOREIGN KEY (user_id) REFERENCES user(_id));");
		db.execSQL("create table tempingestedtoingestedtype (_id INTEGER PRIMARY KEY AUTOINCREMENT, ingesteduuid STRING NOT NULL, ingestedtype_id INTEGER NOT NULL, FOREIGN KEY (ingesteduuid) REFERENCES ingested(uuid), FOREIGN KEY (ingestedtype_id) REFERENCES ingestedtype(_id));");
		// Values are copied by position. The old ingested_id, ingestedparent_id and
		// ingestedchild_id values are stored unchanged in the new uuid-named columns.
		db.execSQL("INSERT INTO tempingesteddetail SELECT _id, duration, intensity, quantity, ingested_id, ingestedevent_id FROM ingesteddetail");
		db.execSQL("INSERT INTO tempingestedtoingested SELECT _id, ingestedparent_id, ingestedchild_id FROM ingestedtoingested");
		db.execSQL("INSERT INTO tempscores SELECT _id, averagescore, causal, confidencerating, ingesteddiff, ingestedinreactions, mean, numberofeventsassoc, numberofreactionevents, proxscore, sd, totalscore, cumdelay, cumintensity, cumpeers, ingested_id, reactioneventtype_id, user_id FROM scores");
		db.execSQL("INSERT INTO tempfavourites SELECT _id, totalcount, ingested_id, ingestedeventtype_id, user_id FROM favourites");
		db.execSQL("INSERT INTO tempingestedtoingestedtype SELECT _id, ingested_id, ingestedtype_id FROM ingestedtoingestedtype");
		db.execSQL("DROP TABLE IF EXISTS ingesteddetail");
		db.execSQL("DROP TABLE IF EXISTS ingestedtoingested");
		db.execSQL("DROP TABLE IF EXISTS scores");
		db.execSQL("DROP TABLE IF EXISTS favourites");
		db.execSQL("DROP TABLE IF EXISTS ingestedtoingestedtype");
		db.execSQL("ALTER TABLE tempingesteddetail RENAME TO ingesteddetail");
		db.execSQL("ALTER TABLE tempingestedtoingested RENAME TO ingestedtoingested");
		db.execSQL("ALTER TABLE tempscores RENAME TO scores");
		db.execSQL("ALTER TABLE tempfavourites RENAME TO favourites");
		db.execSQL("ALTER TABLE tempingestedtoingestedtype RENAME TO ingestedtoingestedtype");

		// appconfig is altered in place rather than rebuilt, and its existing rows read both new
		// flags as 0.
		db.execSQL("alter table appconfig add column acceptedterms INTEGER DEFAULT 0;");
		db.execSQL("alter table appconfig add column acceptedbeta INTEGER DEFAULT 0;");
		// The explicit _id of 0 matches the languages_id placeholder written into the rebuilt
		// tables above.
		db.execSQL("INSERT INTO languages VALUES (0, 'English', 1)");

		//Finished upgrade
		db.execSQL("UPDATE appconfig SET upgradestep=1");
	}

	/**
	 * Replaces the database file with the bytes behind uri. The next getWritableDatabase compares
	 * the restored file's stored version with DATABASE_VERSION and runs onUpgrade if the file is
	 * older.
	 */
	public void restoreDatabase(Uri uri, Context context, String appID) throws IOException {

		String tpck = appID;

		// The file that this helper opens.
		String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

		//get the writable db
		SQLiteDatabase db = getWritableDatabase();

		//close the db
		db.close();

		// Clears the shared static reference in DatabaseUpgrader so it no longer holds the
		// database closed above.
		DatabaseUpgrader.database=null;

		//create a handle to the db file
		File outFile = new File(outFileName);

		//get the input stream from the uri
		ContentResolver contentResolver = context.getContentResolver();

		// openInputStream throws an IOException when the Uri cannot be opened. That happens before
		// the FileOutputStream truncates the target, so the existing database file is still intact
		// at that point.
		InputStream inputStream = contentResolver.openInputStream(uri);

		//create the file's associated output stream
		FileOutputStream outputStream = new FileOutputStream(outFile);

		//copy the data
		copyStream(inputStream, outputStream);

	}

	/**
	 * Copies in 1024-byte chunks until read reports no data. For example, a 2500-byte source is
	 * written as 1024, 1024 and 452 bytes; read then returns -1 and the loop ends.
	 */
	private void copyStream(InputStream from, FileOutputStream to) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;

		while (true) {
			bytesRead = from.read(buffer);
			if (bytesRead <= 0) break;
			to.write(buffer, 0, bytesRead);
		}
		// Closing ends the write to the database file. An exception from read or write skips this
		// line and propagates to the caller of restoreDatabase.
		to.close();
	}
}
