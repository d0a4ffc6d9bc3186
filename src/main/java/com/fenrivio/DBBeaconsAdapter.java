/*
 * Stores beacon rows in the SQLite beacons table and reads them back, gating each row by an
 * availability timestamp. A caller builds the adapter with a Context, calls open() before any
 * other method to create the helper and writable database, and calls close() when done. Inserted
 * rows get an available time at the epoch, so they qualify at once. setBeaconShowed pushes that
 * time forward, and the availability queries compare it, as a formatted string, against the
 * current time.
 */
package com.fenrivio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrivio.Other.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBBeaconsAdapter {
    public static final String KEY_ID = "_id";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_MAJOR = "major";
    public static final String KEY_MINOR = "minor";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_REDIRECT = "redirect";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_TIMEOUT = "timeout";
    public static final String KEY_DATE_AVAILABLE = "date_available";

    /**
     * Resolved once per instance from the helper's table enum, so every query in this class
     * targets the same table.
     */
    final String tableName = DatabaseHelper.Table.BEACONS.getName();

    private DatabaseHelper dbHelper;

    private SQLiteDatabase database;

    private Context context;

    public DBBeaconsAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * The database field stays null until this runs, so every read or write needs open() first. It
     * returns this so construction and opening can be chained.
     */
    public DBBeaconsAdapter open()
    {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Relies on open() having set dbHelper; calling close() first throws a NullPointerException.
     */
    public void close()
    {
        dbHelper.close();
    }

    private ContentValues createContentValues(int id, boolean enabled, String proximityUuid, int major, int minor, double longitude, double latitude, String message, String redirect, String distance, int timeout)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        values.put(KEY_UUID, proximityUuid);
        values.put(KEY_MAJOR, major);
        values.put(KEY_MINOR, minor);
        // Stored as 1 or 0, which is the form getAllBeaconsEnabled filters on.
        values.put(KEY_ENABLED, enabled?1:0);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_REDIRECT, redirect);
        values.put(KEY_DISTANCE, distance);
        values.put(KEY_LATITUDE, latitude);
        values.put(KEY_LONGITUDE, longitude);
        values.put(KEY_TIMEOUT, timeout);
        // The epoch formats earlier than any current time, so a new row passes the date_available
        // <= now check immediately. The comparison is between strings, which matches chronological
        // order because this fixed-width pattern puts the largest units first.
        values.put(KEY_DATE_AVAILABLE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0)));

        return values;
    }

    public long addBeacon(int id, boolean enabled, String proximityUuid, int major, int minor, double longitude, double latitude, String message, String redirect, String distance, int timeout)
    {
        ContentValues initialValues = createContentValues(id, enabled, proximityUuid, major, minor, longitude, latitude, message, redirect, distance, timeout);
        // Returns the new row id. It throws SQLException instead of returning -1 when a constraint
        // rejects the row, such as a duplicate _id.
        return database.insertOrThrow(tableName, null, initialValues);
    }

    public boolean disableAllBeacons()
    {
        ContentValues values = new ContentValues();
        values.put(KEY_ENABLED, 0);
        // Returns true only if at least one row changed, so an empty table gives false.
        return database.update(tableName, values, null, null) > 0;
    }

    public boolean updateBeacon(int id, boolean enabled, String proximityUuid, int major, int minor, double longitude, double latitude, String message, String redirect, String distance, int timeout)
    {
        ContentValues values = new ContentValues();
        values.put(KEY_UUID, proximityUuid);
        values.put(KEY_ENABLED, enabled?1:0);
        values.put(KEY_MAJOR, major);
        values.put(KEY_MINOR, minor);
        values.put(KEY_LATITUDE, latitude);
        values.put(KEY_LONGITUDE, longitude);
        values.put(KEY_MESSAGE, message);
        values.put(KEY_REDIRECT, redirect);
        values.put(KEY_DISTANCE, distance);
        values.put(KEY_TIMEOUT, timeout);
        // date_available is not touched, so a pending cooldown survives an update. The result is
        // false when no row has this id.
        return database.update(tableName, values, KEY_ID + "=" + id, null) > 0;
    }

    public boolean setBeaconShowed(int id, int minutes)
    {
        Calendar dateAvailable = Calendar.getInstance();
        // Example: with minutes=30 at 10:00, the row becomes available at 10:30. Zero or a
        // negative value moves it 100 years ahead instead.
        if (minutes>0) {
            dateAvailable.add(Calendar.MINUTE, minutes);
        } else {
            dateAvailable.add(Calendar.YEAR, 100);
        }
        ContentValues values = new ContentValues();
        values.put(KEY_DATE_AVAILABLE,  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateAvailable.getTime()));
        return database.update(tableName, values, KEY_ID + "=" + id, null) > 0;
    }

    public Cursor getBeaconAvailable(String uuid, int major, int minor)
    {
        Calendar dateAvailable = Calendar.getInstance();
        // The uuid is bound as a LIKE argument wrapped in %, so it matches as a substring. The "
        // 1" limit returns at most one row. Unlike getAllBeaconsEnabled, this query does not check
        // the enabled flag.
        return database.query(tableName,
                new String[]{KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE, KEY_DISTANCE},
                KEY_UUID + " like ? AND " + KEY_MAJOR + " = " + major + " AND " + KEY_MINOR + " = " + minor + " AND " + KEY_DATE_AVAILABLE + " <= '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateAvailable.getTime()) + "' ", new String[]{"%" + uuid + "%"}, null, null, null, " 1");
    }

    public Cursor getBeaconDetails(int id)
    {
        // Returns an empty cursor if no row has this id.
        return database.query(tableName, new String[]{KEY_ID, KEY_MESSAGE, KEY_REDIRECT}, KEY_ID + " = " + id, null, null, null, null);
    }

    /**
     * Get all beacons, without limit
     * @return Cursor
     */
    public Cursor getAllBeacons()
    {
        return database.query(tableName,
                new String[]{KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT}, null, null, null, null, null);
    }

    /**
     * Gets the enabled beacons whose available date has been reached
     */
    public Cursor getAllBeaconsEnabled()
    {
        Calendar dateAvailable = Calendar.getInstance();
        // Longitude comes before latitude in this projection, the reverse of getAllBeacons, so
        // callers reading columns by index must use this order.
        return database.query(tableName,
                new String[]{KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LONGITUDE, KEY_LATITUDE, KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE},
                KEY_ENABLED+" = 1 AND " + KEY_DATE_AVAILABLE + " <= '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateAvailable.getTime()) + "' ", null, null, null, null);
    }
}
