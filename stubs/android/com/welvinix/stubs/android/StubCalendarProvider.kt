// Stand-in for the device's Calendar Provider (authority com.android.calendar), which Robolectric lacks. It keeps
// calendars and events in an in-memory SQLite database and answers the queries, inserts and updates that the device
// calendar export (app/DeviceCalendarExportScreen.kt) makes. Register it under Robolectric with
// Robolectric.setupContentProvider(StubCalendarProvider::class.java, CalendarContract.AUTHORITY).
package com.welvinix.stubs.android

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

class StubCalendarProvider : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        // Only these columns exist, so a projection or selection that names any other
        // CalendarContract column makes SQLite throw; the device's Calendars and Events tables
        // have many more.
        database.execSQL(
            "CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT, " +
                "account_name TEXT, account_type TEXT, visible INTEGER NOT NULL DEFAULT 1, " +
                "calendar_access_level INTEGER NOT NULL DEFAULT 700)",
        )
        database.execSQL(
            "CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT, " +
                "description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER NOT NULL DEFAULT 0, " +
                "eventLocation TEXT)",
        )
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return database.query(table, projection, where, args, null, null, sortOrder)
    }

    /**
     * Any values are stored as given: the device provider requires calendar_id, dtstart and
     * eventTimezone, among others, for a new event and expects new calendars to come from a sync
     * adapter, while this stub checks neither.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (table, _, _) = target(uri, null, null)
        return ContentUris.withAppendedId(uri, database.insertOrThrow(table, null, values))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return database.update(table, values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (table, where, args) = target(uri, selection, selectionArgs)
        return database.delete(table, where, args)
    }

    override fun getType(uri: Uri): String? = null

    // The table a URI names; a URI ending in an id narrows the selection to that row.
    private fun target(uri: Uri, selection: String?, selectionArgs: Array<String>?): Triple<String, String?, Array<String>?> {
        val table = when (matcher.match(uri)) {
            CALENDARS, CALENDAR_ID -> "Calendars"
            EVENTS, EVENT_ID -> "Events"
            else -> throw IllegalArgumentException("Unknown calendar URI: $uri")
        }
        if (matcher.match(uri) != CALENDAR_ID && matcher.match(uri) != EVENT_ID) return Triple(table, selection, selectionArgs)
        val where = listOfNotNull("_id=?", selection?.let { "($it)" }).joinToString(" AND ")
        return Triple(table, where, arrayOf(ContentUris.parseId(uri).toString()) + selectionArgs.orEmpty())
    }

    private companion object {
        const val CALENDARS = 1
        const val CALENDAR_ID = 2
        const val EVENTS = 3
        const val EVENT_ID = 4
        val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS)
            addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR_ID)
            addURI(CalendarContract.AUTHORITY, "events", EVENTS)
            addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID)
        }
    }
}
