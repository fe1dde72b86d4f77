/*
 * Links stored images to diary events through the imagetoevent table, writing one Measurement per
 * row and reading an event's images back in slot order.
 */
package app.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Measurement;

import java.util.ArrayList;

public class ImageToEventDao {
    private SQLiteDatabase db;

    public ImageToEventDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Returns the new row id, or -1 when the insert fails or throws.
     */
    public long insertImageToEvent(Measurement imageToEvent) {
        long ret = -1;
        ContentValues values = new ContentValues();

        values.put("position", imageToEvent.position);
        values.put("timestamp", imageToEvent.timestamp);
        values.put("imagename", imageToEvent.imageName);
        values.put("ingestedevent_id", imageToEvent.ingestedEventId);
        values.put("reactionevent_id", imageToEvent.reactionEventId);

        try {
            ret = db.insert("imagetoevent", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * The photos of a diary event in slot order.
     */
    public ArrayList queryImagesForEvent(long ingestedEventId) {
        ArrayList images = new ArrayList();
        // Sorting by position with _id breaking ties puts two images in the same slot in ascending
        // id order. The get calls below read by index, so they depend on this column order.
        Cursor cursor = db.query("imagetoevent", new String[]{"_id", "position", "timestamp", "imagename", "ingestedevent_id", "reactionevent_id"},
                "ingestedevent_id=?", new String[]{String.valueOf(ingestedEventId)}, null, null, "position, _id");
        // moveToNext from the starting position also reaches the first row; an event without
        // images leaves the list empty.
        while (cursor.moveToNext()) {
            images.add(new Measurement(cursor.getLong(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3), cursor.getLong(4), cursor.getLong(5)));
        }
        cursor.close();
        return images;
    }

    public boolean deleteImageToEvent(long imageToEventId) {
        String where = "_id=" + imageToEventId;
        boolean ret = false;

        try {
            int result = db.delete("imagetoevent", where, null);
            ret = result > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
