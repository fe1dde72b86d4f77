package app.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import app.model.Measurement;

/**
 * Writes and deletes rows of the imagetoevent table on one shared handle.
 */
public class ImageToEventDao {
    private SQLiteDatabase db;

    public ImageToEventDao(SQLiteDatabase db) {
        this.db = db;
    }

    public long insertImageToEvent(Measurement imageToEvent) {
        long ret = -1;
        ContentValues values = new ContentValues();

        // Fields map by position: intensity to position, startTime to timestamp, notes to
        // imagename, endTime and createdAt to the two event ids.
        values.put("position", imageToEvent.intensity);
        values.put("timestamp", imageToEvent.startTime);
        values.put("imagename", imageToEvent.notes);
        values.put("ingestedevent_id", imageToEvent.endTime);
        values.put("reactionevent_id", imageToEvent.createdAt);

        try {
            ret = db.insert("imagetoevent", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns true only if a row with this id existed and was removed.
     */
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
