/*
 * Receives SAX callbacks while an XML data asset is parsed and writes each recognised element
 * straight into the database. It uses DAOs that all share the one SQLiteDatabase and owner
 * reference given to the constructor. Elements are handled in startElement from their attributes
 * alone; element text is never stored. The most recent Ingested element is kept in a field, so
 * IngestedType elements and existing-category IngestedCategory elements attach to the Ingested
 * element before them, and document order matters. Element names not matched here are ignored.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import app.db.dao.EventTypeStore;
import app.db.dao.IngestedCategoryDao;
import app.db.dao.IngestedStore;
import app.db.dao.IngestedTypeDao;
import app.db.dao.IngestedTypeLinkDao;
import app.db.dao.ReactionEventTypeDao;
import app.db.dao.ServingSizeDao;
import app.db.dao.UserStore;
import app.model.EventType;
import app.model.FoodItem;
import app.model.IngestedEntry;
import app.model.IngestedItem;
import app.model.IngestedRef;
import app.model.Marker;
import app.model.NameEntry;
import app.model.OrderedItem;
import app.model.SyncStatus;
import app.model.BaseRecord;
import app.model.UserSettings;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class XmlDataHandler extends DefaultHandler {

	/**
	 * Set on each start tag and cleared on each end tag or on the first text chunk.
	 */
	Boolean inElement = false;

	IngestedStore ingestedDao;
	ServingSizeDao servingSizeDao;
	IngestedCategoryDao ingestedCategoryDao;
	IngestedTypeLinkDao ingestedTypeLinkDao;
	EventTypeStore ingestedEventTypeDao;
    private ReactionEventTypeDao reactionEventTypeDao;
	IngestedTypeDao ingestedTypeDao;
	UserStore userDao;
	
	public XmlDataHandler(SQLiteDatabase database, IngestedRef ownerUUID) {
		super();
		
		ingestedDao = new IngestedStore(database, ownerUUID);
		ingestedEventTypeDao = new EventTypeStore(database);
		ingestedCategoryDao = new IngestedCategoryDao(database);
		userDao = new UserStore(database, ownerUUID);
        reactionEventTypeDao = new ReactionEventTypeDao(database, ownerUUID);
		ingestedTypeDao = new IngestedTypeDao(database);
		ingestedTypeLinkDao = new IngestedTypeLinkDao(database);
		servingSizeDao = new ServingSizeDao(database, ownerUUID);
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {

		inElement = true;

		if (localName.equals("User")) {

			user = new UserSettings();

			user.locale = atts.getValue("username");
			user.timeZone = atts.getValue("password");

			String attribute = atts.getValue("analysiswindow");

			// Integer.valueOf throws NumberFormatException when analysiswindow is missing or not a
			// whole number, so this attribute is required.
			user.fontSize = Integer.valueOf(attribute);

			userDao.insertRecord2((BaseRecord) user);

		} else if (localName.equals("IngestedEventType")) {

			ingestedEventType = new EventType();

			ingestedEventType.name = atts.getValue("name");

			String attribute = atts.getValue("position");

			// position is required in the same way.
			ingestedEventType.sortOrder = Integer.valueOf(attribute);
			ingestedEventType.createdAt = 0L;
			ingestedEventType.updatedAt = 0L;

			ingestedEventTypeDao.insertType(ingestedEventType);

		} else if (localName.equals("Ingested")) {

			ingested = new IngestedItem();
			// Seed items start marked as in the cloud at revision 1. Their lastModified is the
			// parse time, while the other seed rows here use the epoch.
			ingested.cloudStatus = SyncStatus.INCLOUD.ordinal();
			ingested.lastModified = new Date();
			ingested.revision = 1;

			ingested.name = atts.getValue("name");

			String isItem = atts.getValue("isItem");
			// isItem is required, since equalsIgnoreCase is called on it. YES in any case sets
			// notRecipe; any other value clears it.
			if (isItem.equalsIgnoreCase("YES"))
				ingested.notRecipe = true;
			else
				ingested.notRecipe = false;
			
			ingested.notEditable = true;
			ingested.lastSync = 0L;
			// The returned id becomes uuid, which the following IngestedType elements link to.
			ingested.uuid = ingestedDao.insertReturnId(ingested);

		} else if (localName.equals("IngestedType")) {

			ingestedType = new NameEntry();

			ingestedType.name = atts.getValue("name");
			ingestedType.timestamp = 0L;

			// Needs an Ingested element earlier in the document, because the link below reads
			// ingested.uuid.
			long uuid = ingestedTypeDao.insertType(ingestedType);

			// Link the new type to the most recently read ingested item
			ingestedTypeLink = new Marker();
			// The link stores the item's id in name and the new type's id in timestamp.
			ingestedTypeLink.name = ingested.uuid;
			ingestedTypeLink.timestamp = uuid;
			ingestedTypeLinkDao.insertTypeLink(ingestedTypeLink);
			
		} else if (localName.equals("ReactionEventType")) {

			String constraintString = "name=\"" + atts.getValue("name")
					+ "\"";

			// A type whose name already exists is skipped entirely, so importing the same asset
			// again adds no duplicate here.
			ArrayList<IngestedEntry> existingEntries = reactionEventTypeDao.findWhere(constraintString);
			if (existingEntries.size() < 1) {
				reactionEventType = new IngestedEntry();
				reactionEventType.uuid = null;
				reactionEventType.lastModified = new Date(0);
				reactionEventType.revision = 1;

				// These boolean attributes are optional: a missing one leaves the field's default.
				// Boolean.valueOf gives true only for true in any letter case.
				String attribute = atts.getValue("isarchived");
				if (attribute != null)
					reactionEventType.isFactory = Boolean.valueOf(attribute);

				attribute = atts.getValue("isselected");
				if (attribute != null)
					reactionEventType.isItem = Boolean.valueOf(attribute);

				attribute = atts.getValue("issymptom");
				if (attribute != null)
					reactionEventType.isSymptom = Boolean.valueOf(attribute);

				attribute = atts.getValue("lastanalysis");
				if (attribute != null)
					reactionEventType.isLocked = Boolean.valueOf(attribute);

				reactionEventType.name = atts.getValue("name");

				attribute = atts.getValue("position");
				// position and reportcount are optional here, unlike in IngestedEventType, but a
				// non-numeric value still throws.
				if (attribute != null)
					reactionEventType.position = Integer.valueOf(attribute);

				attribute = atts.getValue("reportcount");
				if (attribute != null)
					reactionEventType.rank = Integer.valueOf(attribute);

				reactionEventType.creationTime = 0L;
				reactionEventType.updateTime = 0L;

                reactionEventTypeDao.insert(reactionEventType);
			}
		} else if (localName.equals("IngestedCategory")) {

			String constraintString = "name=\"" + atts.getValue("name")
					+ "\"";

			ArrayList<OrderedItem> existingEntries = ingestedCategoryDao
					.queryCategories(constraintString);

			// A newly inserted category is not linked to the current ingested item; only a
			// category that already exists is linked.
			if (existingEntries.size() < 1) {

				ingestedCategory = new OrderedItem();

				ingestedCategory.label = atts.getValue("name");

				String attribute = atts.getValue("position");

				ingestedCategory.order = Integer.valueOf(attribute);

				ingestedCategory.timestamp = 0L;
				ingestedCategoryDao.insertCategory(ingestedCategory);

			} else if (ingested != null) {
				// Existing category: attach it to the current ingested item
				OrderedItem category = existingEntries.get(0);

				ingested.category2 = category.recordId;
				// A factory row has no user, so it is matched by its row id alone.
				ingestedDao.updateById(ingested, ingested.id);
			}
		} else if (localName.equals("ServingSize")) {
			servingSize = new FoodItem();

			servingSize.uuid = atts.getValue("uuid");
			servingSize.lastModified = new Date(0);
			servingSize.revision = 1;
			servingSize.type = atts.getValue("type");
			servingSize.system = atts.getValue("system");
			// size is required, because Float.valueOf throws on a missing value. A missing
			// isFactory or isBase becomes false, and a missing baseMultiplier leaves its default.
			servingSize.size = Float.valueOf(atts.getValue("size"));
			servingSize.name = atts.getValue("name");
			servingSize.abbreviation = atts.getValue("abbreviation");

			servingSize.isFactory = Boolean.valueOf(atts
					.getValue("isFactory"));
			servingSize.isBase = Boolean.valueOf(atts
					.getValue("isBase"));

			String attribute = atts.getValue("baseMultiplier");

			if (attribute != null) {
				servingSize.baseMultiplier = Float.valueOf(attribute);
			}

			servingSize.baseServingSizeId = atts
					.getValue("baseServingSizeUUID");
			servingSize.item = atts.getValue("ingestedUUID");
			servingSize.brand = atts.getValue("countryCode");
			servingSize.category = atts
					.getValue("languageCode");

			// Every imported serving size gets the same fixed barcode value.
			servingSize.barcode = "factory";
			servingSizeDao.insertValues(servingSize);

		}
	
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		inElement = false;
	}

	@Override
	public void characters(char ch[], int start, int length) {

		// Element text is read but not used
		if (inElement) {
			String chars = new String(ch, start, length);
			// Cleared here, so only the first text chunk after a start tag is read, and that text
			// is then dropped.
			inElement = false;
		}
	}

	/**
	 * Scratch fields for the last object built of each kind; only ingested is read by later
	 * elements.
	 */
	private EventType ingestedEventType;
	private NameEntry ingestedType;
	private Marker ingestedTypeLink;
	private IngestedItem ingested;
	private IngestedEntry reactionEventType;
	private OrderedItem ingestedCategory;
	private UserSettings user;
	private FoodItem servingSize;

}
