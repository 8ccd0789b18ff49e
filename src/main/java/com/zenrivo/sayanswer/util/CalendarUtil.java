/*
 * Writes a quiz reminder into the system calendar provider in three steps. It picks the id of the
 * first calendar row, or creates a local calendar under a fixed account name when there is none.
 * It then inserts an event with that id, and finally inserts an alert reminder tied to the new
 * event's id. Null results from the provider become -1 or false, and the queries need the calendar
 * permissions that MainActivity asks for.
 */
package com.zenrivo.sayanswer.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.TimeZone;

/**
 * Adds quiz reminders to the phone's calendar through CalendarContract.
 */
public class CalendarUtil {

    private static final String ACCOUNT_NAME = "SayAnswer";
    /**
     * 30 × 60 × 1000 = 1,800,000 ms, that is 30 minutes; the arithmetic is done in int and is far
     * below its limit before being widened to long.
     */
    private static final long EVENT_MILLIS = 30 * 60 * 1000;
    /**
     * The alert fires this many minutes before the event's start.
     */
    private static final int REMINDER_MINUTES = 5;

    /**
     * Inserts an event at startMillis with an alert reminder into the first calendar, adding a
     * local calendar when the phone has none. Returns false when the provider refuses.
     */
    public static boolean addCalendarEvent(Context context, String title, String description, long startMillis) {
        // A negative id means no calendar was found, and only then is a new one created.
        long calendarId = getCalendarId(context);
        if (calendarId < 0) {
            calendarId = addCalendar(context);
        }
        // Checked a second time because addCalendar also returns -1 when its insert fails.
        if (calendarId < 0) {
            return false;
        }

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.DTSTART, startMillis);
        // For example, a start of 20:00 gives an end of 20:30.
        event.put(CalendarContract.Events.DTEND, startMillis + EVENT_MILLIS);
        // The provider requires EVENT_TIMEZONE on inserted events; the device's default zone id is
        // used.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        // Marks the event as having reminders; the reminder row itself can only be added after
        // this insert, because it needs the event's id.
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri eventUri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        if (eventUri == null) {
            return false;
        }

        ContentValues reminder = new ContentValues();
        // parseId reads the numeric last path segment of the URI that the insert returned.
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        reminder.put(CalendarContract.Reminders.MINUTES, REMINDER_MINUTES);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        // If this insert fails, the event stays in the calendar without a reminder, yet the method
        // still reports false.
        return context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminder) != null;
    }

    /**
     * Takes the first row in whatever order the provider returns it, whatever its account or
     * access level; -1 on a null cursor or an empty table.
     */
    private static long getCalendarId(Context context) {
        Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            // Runs even if getLong throws, so the cursor is never left open.
            cursor.close();
        }
    }

    /**
     * Returns the new calendar's id, or -1 when the provider returns no URI.
     */
    private static long addCalendar(Context context) {
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calendar.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        // Owner access lets this app add events to the calendar it creates.
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        calendar.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
        calendar.put(CalendarContract.Calendars.VISIBLE, 1);
        calendar.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // A local calendar can only be created by a sync adapter of its account.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri calendarUri = context.getContentResolver().insert(uri, calendar);
        return calendarUri == null ? -1 : ContentUris.parseId(calendarUri);
    }
}
