/*
 * Stand-in for the phone's calendar provider (CalendarContract, which Robolectric does not have):
 * a ContentProvider at CalendarContract.AUTHORITY that keeps the events in an in-memory SQLite
 * table and answers queries on CalendarContract.Events.CONTENT_URI with the caller's columns,
 * selection and order. install() registers it and adds the events of
 * stubs/host/data/account_calendar.json, each "days" from today at "hour".
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * Keeps events in an in-memory SQLite table made by onCreate, which setupContentProvider runs
 * before install() inserts the JSON events; a start's seconds and milliseconds stay those of the
 * current time.
 */
public class PhoneCalendar extends ContentProvider {
    private SQLiteDatabase db;

    public static PhoneCalendar install() throws Exception {
        PhoneCalendar calendar = Robolectric.setupContentProvider(PhoneCalendar.class, CalendarContract.AUTHORITY);
        JSONArray events = new JSONObject(new String(Files.readAllBytes(new File("stubs/host/data/account_calendar.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_MONTH, event.getInt("days"));
            start.set(Calendar.HOUR_OF_DAY, event.getInt("hour"));
            start.set(Calendar.MINUTE, 0);
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.TITLE, event.getString("title"));
            values.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
            values.put(CalendarContract.Events.EVENT_LOCATION, event.getString("location"));
            calendar.insert(CalendarContract.Events.CONTENT_URI, values);
        }
        return calendar;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER,"
                + " eventLocation TEXT, description TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("events", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert("events", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unlike the real calendar provider, the uri is ignored here, so an appended id does not
        // pick one row.
        return db.delete("events", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("events", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
