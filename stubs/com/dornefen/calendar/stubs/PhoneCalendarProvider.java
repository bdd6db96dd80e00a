package com.dornefen.calendar.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;

import java.util.List;

/**
 * Stand-in for the phone's calendar provider (authority com.android.calendar), which the app reads
 * and does not ship: Calendars and Events in an in-memory SQLite database; Instances
 * (instances/when/begin/end) are the events that overlap that range, with no recurrence. The app
 * does not register it: the start and the tests do, as a phone has its own.
 */
public class PhoneCalendarProvider extends ContentProvider {
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int INSTANCES = 3;
    private static final String[] TABLES = {null, "Calendars", "Events", "Instances"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "calendar_displayName TEXT, calendar_color INTEGER)");
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, "
                + "title TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, "
                + "allDay INTEGER NOT NULL DEFAULT 0, eventColor INTEGER)");
        db.execSQL("CREATE VIEW Instances AS SELECT Events._id AS _id, Events._id AS event_id, "
                + "dtstart AS begin, dtend AS end, calendar_id, title, eventLocation, dtstart, dtend, allDay, "
                + "eventColor, calendar_displayName, calendar_color, "
                + "COALESCE(eventColor, calendar_color) AS displayColor "
                + "FROM Events LEFT JOIN Calendars ON Calendars._id = Events.calendar_id");
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        // Only whole-table URIs match, so an id appended to calendars or events throws here,
        // whereas the platform's calendar provider accepts such URIs.
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return TABLES[match];
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table.equals("Instances")) {
            List<String> segments = uri.getPathSegments();
            selection = DatabaseUtils.concatenateWhere(selection, "begin < ? AND end > ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] {segments.get(3), segments.get(2)});
            if (sortOrder == null) {
                sortOrder = Instances.BEGIN;
            }
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI has no type here, whereas the platform's calendar provider names MIME types
        // for its event URIs.
        return null;
    }
}
