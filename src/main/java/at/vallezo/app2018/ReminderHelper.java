/*
 * Adds TV programme reminders to the device calendar through the CalendarContract provider.
 * addReminder first has createCalendar make sure a local calendar for the app account exists,
 * using getCalendarId to look it up. It then checks for an identical event, inserts the event and
 * attaches a 10-minute alert. Missing calendar permissions are requested from the context, which
 * is cast to Activity and so must be one.
 */
package at.vallezo.app2018;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;

public class ReminderHelper {

    private static ReminderHelper instance = null;
    private Context context;

    private ReminderHelper(Context ctx) {
        context = ctx;
    }

    public static ReminderHelper getInstance(Context ctx) {
        if (instance == null) {
            return new ReminderHelper(ctx);
        }
        return instance;
    }

    public boolean createCalendar() {
        // An existing calendar counts as present and nothing is created; so does the 1 that
        // getCalendarId returns while read permission is missing.
        if (getCalendarId() > 0) {
            return true;
        }
        // Without write permission it requests it (code 3), shows a toast and returns false, so
        // addReminder stops.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)this.context, new String[]{Manifest.permission.WRITE_CALENDAR}, 3);
            Toast.makeText(this.context, "Benötige Zugriff auf Kalender", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Describes a local, owner-access calendar for the vallezo.at account in the Europe/Vienna
        // zone, coloured with the app's primary color.
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "vallezo.at");
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, "ValleZo Reminder");
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "ValleZo Reminder");
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, ContextCompat.getColor(this.context, R.color.colorPrimary));
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, "owner@calendar.example");
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/Vienna");
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // The provider accepts new calendar rows only from sync adapters, hence the caller flag
        // plus the matching account name and type in the URI query.
        Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "vallezo.at");
        builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER,"true");
        this.context.getContentResolver().insert(builder.build(), values);
        return true;
    }

    /**
     * Returns the _ID of the first calendar belonging to the local vallezo.at account, or 0 when
     * there is none.
     */
    public long getCalendarId() {
        String[] projection =
                new String[]{
                        CalendarContract.Calendars._ID
                };
        // Without read permission it requests it (code 4) and returns 1 without querying, so
        // callers see a positive id.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)this.context, new String[]{Manifest.permission.READ_CALENDAR}, 4);
            return 1;
        }
        String selection =
                CalendarContract.Calendars.ACCOUNT_NAME + " = ? " + "AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ";
        String[] selectionArgs = new String[] { "vallezo.at", CalendarContract.ACCOUNT_TYPE_LOCAL };
        Cursor cur = this.context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);

        // If several calendars match, the first row wins; the cursor is closed on both paths.
        if (cur.moveToFirst()) {
            long id = cur.getLong(0);
            cur.close();
            return id;
        }
        cur.close();
        return 0;
    }

    public void addReminder(Calendar from, Calendar to, String title, String description, String location) {


        if (!createCalendar()) {
            return;
        }


        ContentValues values = new ContentValues();
        // getCalendarId runs again here, after createCalendar may have just inserted the calendar,
        // so the new row's id is used.
        values.put(CalendarContract.Events.CALENDAR_ID, getCalendarId());
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/Vienna");
        values.put(CalendarContract.Events.DTSTART, from.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, to.getTimeInMillis());
        values.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
        values.put(CalendarContract.Events.HAS_ALARM, 1);
        values.put(CalendarContract.Events.HAS_ATTENDEE_DATA, false);


        // Without write permission, it requests it (code 1), shows a toast and inserts nothing.
        // With write but no read permission, it requests read (code 2) and inserts the event
        // without the duplicate check.
        if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity)this.context, new String[]{Manifest.permission.WRITE_CALENDAR}, 1);
            Toast.makeText(this.context, "Benötige Zugriff auf Kalender", Toast.LENGTH_SHORT).show();
        }
        else {
            if (ActivityCompat.checkSelfPermission(this.context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity)this.context, new String[]{Manifest.permission.READ_CALENDAR}, 2);
            }
            else {
                // A duplicate is an event in any calendar with the same title, description,
                // location, start millis and end millis.
                String selection =
                        String.format("((%1$s = ?) AND (%2$s = ?) AND (%3$s = ?) AND (%4$s = ?) AND (%5$s = ?))",
                                CalendarContract.Events.TITLE,
                                CalendarContract.Events.DESCRIPTION,
                                CalendarContract.Events.EVENT_LOCATION,
                                CalendarContract.Events.DTSTART,
                                CalendarContract.Events.DTEND
                        );
                Cursor cursor = context.getContentResolver().query(
                        CalendarContract.Events.CONTENT_URI,
                        new String[]{
                                CalendarContract.Events.TITLE,
                                CalendarContract.Events.DESCRIPTION,
                                CalendarContract.Events.CALENDAR_ID,
                                CalendarContract.Events.DTSTART,
                                CalendarContract.Events.DTEND,
                                CalendarContract.Events.EVENT_LOCATION
                        },
                        selection,
                        new String[]{
                                title,
                                description,
                                location,
                                String.valueOf(from.getTimeInMillis()),
                                String.valueOf(to.getTimeInMillis())
                        },
                        null);
                if (cursor.getCount() > 0) {
                    cursor.close();
                    Toast.makeText(this.context, "Reminder bereits hinzugefügt", Toast.LENGTH_SHORT).show();
                    return;
                }
                cursor.close();
            }



            Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);

            // The provider returns the new event's URI ending in its numeric row id, which the
            // reminder row links to.
            long eventId = Long.parseLong(uri.getLastPathSegment());


            values = new ContentValues();
            values.put(CalendarContract.Reminders.EVENT_ID, eventId );
            // METHOD_ALERT with MINUTES 10 raises a notification ten minutes before DTSTART.
            values.put(CalendarContract.Reminders.MINUTES, 10);
            values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            this.context.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, values );
            Toast.makeText(this.context, "Reminder hinzugefügt", Toast.LENGTH_SHORT).show();
        }
    }

    public void removeReminder() {

    }
}
