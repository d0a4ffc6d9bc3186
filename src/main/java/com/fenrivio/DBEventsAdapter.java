package com.fenrivio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrivio.Other.DatabaseHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to save offline events
 */
public class DBEventsAdapter {
    private SQLiteDatabase db;
    private DatabaseHelper dbHelper;
    public static final String KEY_ID = "_id";
    public static final String KEY_DATA = "data";
    public static final String KEY_CREATED_AT = "created";

    public DBEventsAdapter(Context context) {
        try {
            this.dbHelper = new DatabaseHelper(context);
            this.db = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            // When opening fails, db stays null. Every later call then ends in its catch: addEvent
            // returns -1 and generateDataEventsString returns null.
            this.db = null;
        }
    }

    // remove events stored locally
    public void cleanupEvents(String limitId) {
        String tabEvent = DatabaseHelper.Table.EVENTS.getName();
        try {
            this.db.delete(tabEvent, "_id <= " + limitId, null);
        } catch (Exception e) {
            close();
        }
    }

    public void close() {
        if (null != this.dbHelper) this.dbHelper.close();
    }

    /**
     * Generate a batch of un-send events stored in the sqlite database for offline request
     *
     * @return the id of the last event in the batch and the data to send, or null if there is nothing to send
     */
    public String[] generateDataEventsString() {
        String tabEvent = DatabaseHelper.Table.EVENTS.getName();
        Cursor cursor;
        JSONObject tempObject;
        JSONArray tempArr = new JSONArray();
        String result = null;
        String limitId = null;
        try {
            // At most 50 of the oldest events go in one batch.
            cursor = this.db.rawQuery("SELECT * FROM " + tabEvent + " ORDER BY " + DBEventsAdapter.KEY_CREATED_AT + " ASC LIMIT 50", null);

            while (cursor.moveToNext()) {
                // The id of the last row read becomes the batch limit. Rows whose data is not
                // valid JSON are skipped but still fall under this limit, so cleanupEvents removes
                // them along with the batch.
                if (cursor.isLast()) {
                    limitId = cursor.getString(cursor.getColumnIndex(KEY_ID));
                }
                try {
                    tempObject = new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_DATA)));
                    tempObject.put("date", cursor.getString(cursor.getColumnIndex(KEY_CREATED_AT)));
                    tempArr.put(tempObject);
                } catch (JSONException e) {
                }
            }
            cursor.close();

            result = tempArr.length() > 0 ? tempArr.toString() : null;
        } catch (Exception e) {
            limitId = null;
        }
        // Returns {limitId, json array}, or null when no row parsed or any step threw.
        return (null != limitId && null != result) ? new String[]{limitId, result} : null;
    }

    public int addEvent(HashMap eventData) {
        String tabEvent = DatabaseHelper.Table.EVENTS.getName();
        Cursor cursor = null;
        int result = -1;

        try {
            ContentValues values = new ContentValues();
            values.put(DBEventsAdapter.KEY_DATA, new JSONObject(eventData).toString());
            // Stored in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
            values.put(DBEventsAdapter.KEY_CREATED_AT, System.currentTimeMillis() / 1000);

            this.db.insert(tabEvent, null, values);
            // The result is the total number of stored events after the insert, not the new row
            // id.
            cursor = this.db.rawQuery("SELECT COUNT(*) FROM " + tabEvent, null);
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            close();
        }
        return result;
    }
}
