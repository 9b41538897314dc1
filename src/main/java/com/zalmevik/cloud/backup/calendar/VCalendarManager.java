/*
 * Moves calendar events between the Android calendar provider and vCalendar text, in both
 * directions. For export, the URI constructor is followed by getVeventData, which reads one event
 * row into a CalendarStruct, formats its times through convertLongToRFC2445DateTime, adds
 * reminders from getReminders and hands the struct to VCalComposer. For import, the other
 * constructor parses the text at once: parseVCalendar turns each VEVENT node into ContentValues in
 * mVCalValuesList and files its reminders in mRemindersMap under the same list index, and
 * saveVcalendar later inserts both into the provider. The fields mTimeZone, mUseUTC and
 * vCalVersion are shared by these steps, so setVcalVersion and setUseUtc take effect only when
 * called before getVeventData. Static helpers count stored events, name an output file and check
 * whether a vCalendar file holds more than one item.
 */
package com.zalmevik.cloud.backup.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;
import android.util.Log;

import com.zalmevik.cloud.backup.RecoverOperateActivity;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Manager of vCalendar.
 */
public class VCalendarManager {
    private static final String TAG = "VCalendarManager";

    private static final boolean LOCAL_DEBUG = false;
    
    /**
     * The flag picks the parts VCalComposer writes in getVeventData: FLAG_FIRST_DATA gives head
     * and events, FLAG_VCAL_DATA events only, FLAG_TAIL_DATA events and tail, and FLAG_ALL_DATA or
     * any other value the whole calendar.
     */
    public static final int FLAG_ALL_DATA = 0;
    public static final int FLAG_FIRST_DATA = 1;
    public static final int FLAG_VCAL_DATA = 2;
    public static final int FLAG_TAIL_DATA = 3;
    /**
     * Cap on the total number of events in the provider, counting the ones already there;
     * saveVcalendar skips any event past it.
     */
    public static final int EVENTS_MAX_COUNT = 1200;

    private final Context mContext;
    /**
     * Only the URI constructor sets this; on an instance made by the import constructor it stays
     * null and getVeventData returns null.
     */
    private Uri mUri;
    private final ContentResolver mResolver;
    
    private List<ContentValues> mVCalValuesList;//all the contentValueList. for quickly saving to db
    /**
     * Keyed by the index the event has in mVCalValuesList; saveVcalendar reads it with its loop
     * index i, so the two must be filled in step, one list entry per VEVENT.
     */
    private HashMap<Integer,ArrayList<ContentValues>> mRemindersMap; 

    /**
     * On import the TZ offset of the data, like "+08:00", or empty to read times as local; on
     * export the event's zone.
     */
    public String mTimeZone = "";
    /**
     * Set from getLocalidForCalendar when a VCALENDAR node is parsed; imported events are inserted
     * with mImportCalendarId, not with this value.
     */
    public int mCalendarId = 1;
    /**
     * Written as CALENDAR_ID into every event that setEventMap builds.
     */
    public int mImportCalendarId = 1;

    /**
     * A list of columns specifies which columns will be fetched in getVeventData().
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            Events._ID, // 0
            Events.TITLE, // 1
            Events.DESCRIPTION, // 2
            Events.EVENT_LOCATION, // 3
            Events.ALL_DAY, // 4
            Events.HAS_ALARM, // 5
            Events.CALENDAR_ID, // 6
            Events.DTSTART, // 7
            Events.DTEND, // 8
            Events.DURATION, // 9
            Events.EVENT_TIMEZONE, // 10
            Events.RRULE, // 11
            Events._SYNC_ID, // 12
            Events.AVAILABILITY, // 13
            Events.ACCESS_LEVEL, // 14
            Events.OWNER_ACCOUNT, // 15
            Events.HAS_ATTENDEE_DATA, // 16
            Events.ORGANIZER, // 17
            Events.GUESTS_CAN_MODIFY, // 18
            Events.LAST_DATE, // 19
            Events.STATUS, // 20
    };

    /**
     * The index constants below follow the order of this projection: _ID at 0, ACCOUNT_NAME at 1.
     */
    static final String[] CALENDARS_PROJECTION = new String[] {
            Calendars._ID, Calendars.ACCOUNT_NAME,
    };

    static final int CALENDARS_INDEX_ID = 0;
    static final int CALENDARS_INDEX_NAME = 1;

    /**
     * Matched case-insensitively against each calendar's account name in getLocalidForCalendar.
     */
    static final String LOCAL_CALENDAR = "My Calendar";

    private HashMap<String,Long> mCalendars = null;
    /**
     * 1 or 2, as kept by setVcalVersion; it chooses the alarm format in getReminders and whether
     * the exported offset has a colon, and it is passed to VCalComposer.
     */
    private int vCalVersion = 1;
    /**
     * True writes times as UTC with a trailing Z; false writes wall time in mTimeZone.
     * getVeventData turns it to true for an event with no zone, and it stays true for later calls
     * on the same instance.
     */
    private boolean mUseUTC = true;
    /**
     * Replaced by the version string the parser reports; setEventMap keeps an RRULE only when this
     * equals one of the two known strings.
     */
    private String mVcalVersion = "vcalendar2.0";
    private static final String TIME_FORMAT_STRING = "%Y-%m-%d %H:%M:%S";

    /**
     * Minutes before start used for an AALARM whose value is DEFAULT.
     */
    private static final int DEFAULT_ALARM_MINUTES = 10;

    /**
     * Creates a VCalendarManager.
     *
     * @param context Context
     */
    public VCalendarManager(Context context,Uri uri) {
        // Export setup: only the URI and resolver are set, and the import list and reminder map
        // stay null.
        mContext = context;
        mResolver = mContext.getContentResolver();
        mUri = uri;
    }

    /**
     * Creates a VCalendarManager and imports the given vCalendar data.
     *
     * @throws IllegalArgumentException if context is null.
     */
    public VCalendarManager(Context context, String data, int importCalendarId) throws IllegalArgumentException{
        // Checked before getContentResolver is called on the context.
        if(context == null){
            throw new IllegalArgumentException();
        }
        // Created here because setEventMap and addReminders add to them during the parse below.
        if(mVCalValuesList == null){
            mVCalValuesList = new ArrayList<ContentValues>();
        }
        if(mRemindersMap == null){
            mRemindersMap = new HashMap<Integer, ArrayList<ContentValues>>();
        }
        mImportCalendarId = importCalendarId;
        mContext = context;
        mResolver = mContext.getContentResolver();
        // Must stay last: parsing reads mImportCalendarId and mResolver. saveVcalendar then
        // inserts the parsed events into the calendar provider.
        parseVCalendar(data);
    }

    /**
     * Set VCal version
     *
     * @param version 1 is vCal 1.0; 2 is vCal 2.0, so far.
     */
    public void setVcalVersion(int version) {
        // Any other value falls back to 1, so setVcalVersion(3) gives vCal 1.0 output.
        if (version != 1 && version != 2) {
            this.vCalVersion = 1;
        } else {
            this.vCalVersion = version;
        }
    }

    public void setUseUtc(boolean useUtc) {
        this.mUseUTC = useUtc;
    }

    /**
     * Builds vCalendar text for the event at mUri. Returns null if the URI is null, the query
     * gives no cursor or no event, or composing fails.
     */
    public String getVeventData(int flag) {
        if (mUri == null) {
            Log.e(TAG, "Bad content URI.");
            return null;
        }

        // Each read below goes through getColumnIndexOrThrow, so the order of columns in
        // EVENT_PROJECTION does not matter here.
        Cursor c = mResolver.query(mUri, EVENT_PROJECTION, null, null, null);
        // The URI's last path segment is later taken as the event id for the reminder query, e.g.
        // a URI ending in /42 gives "42".
        String id = mUri.toString();
        if (c != null) {
            try {
                // An empty result returns null; the finally block still closes the cursor.
                if (!c.moveToFirst()) {
                    return null;
                }
                CalendarStruct calStruct = new CalendarStruct();
                // mTimeZone now holds the event's zone ID, which convertLongToRFC2445DateTime uses
                // when mUseUTC is false.
                mTimeZone = c.getString(c.getColumnIndexOrThrow(Events.EVENT_TIMEZONE));
                if (!mUseUTC && (this.mTimeZone == null || this.mTimeZone.length() == 0)) {
                    this.mUseUTC = true;
                }
                if (!mUseUTC) {
                    // Only the raw offset is used, so daylight saving is not included. For example
                    // a raw offset of 19800000 ms gives hour 5 and minute 330 % 60 = 30, written
                    // "+05:30" for vCal 1.0 and "+0530" for 2.0. An ID that TimeZone does not know
                    // yields GMT and thus "+00:00".
                    TimeZone tz = TimeZone.getTimeZone(this.mTimeZone);
                    // Write the time offset
                    int offset = tz.getRawOffset();

                    int p = Math.abs(offset);
                    StringBuilder name = new StringBuilder();
                    if (offset < 0) {
                        name.append('-');
                    } else {
                        name.append('+');
                    }

                    int hour = p / (3600 * 1000);
                    if (hour < 10) {
                        name.append('0');
                    }
                    name.append(hour);

                    if (this.vCalVersion == 1) {
                        name.append(':');
                    }

                    // Whole minutes of the offset with the full hours taken out by the modulo
                    // below.
                    int min = p / 60000;
                    min = min % 60;
                    if (min < 10) {
                        name.append('0');
                    }
                    name.append(min);

                    calStruct.timezone = name.toString();
                }
                //Event Part
                CalendarStruct.EventStruct evtStruct = new CalendarStruct.EventStruct();
                evtStruct.description = c.getString(c.getColumnIndexOrThrow(Events.DESCRIPTION));
                // A recurring event has no end, only a duration, and may have no last date.
                if(!c.isNull(c.getColumnIndexOrThrow(Events.DTEND))){
                    evtStruct.dtend = convertLongToRFC2445DateTime(c.getLong(c.getColumnIndexOrThrow(Events.DTEND)));
                }
                // -1 marks a missing start; getReminders then adds no vCal 1.0 alarm times.
                long startMils = -1;
                if(!c.isNull(c.getColumnIndexOrThrow(Events.DTSTART))){
                    startMils = c.getLong(c.getColumnIndexOrThrow(Events.DTSTART));
                    evtStruct.dtstart = convertLongToRFC2445DateTime(startMils);
                }
                evtStruct.duration = c.getString(c.getColumnIndexOrThrow(Events.DURATION));
                evtStruct.event_location = c.getString(c.getColumnIndexOrThrow(Events.EVENT_LOCATION));
                evtStruct.has_alarm = c.getString(c.getColumnIndexOrThrow(Events.HAS_ALARM));
                if(!c.isNull(c.getColumnIndexOrThrow(Events.LAST_DATE))){
                    evtStruct.last_date = convertLongToRFC2445DateTime(c.getLong(c.getColumnIndexOrThrow(Events.LAST_DATE)));
                }
                evtStruct.rrule = c.getString(c.getColumnIndexOrThrow(Events.RRULE));
                evtStruct.status = c.getString(c.getColumnIndexOrThrow(Events.STATUS));
                evtStruct.title = c.getString(c.getColumnIndexOrThrow(Events.TITLE));

                evtStruct.allDay = c.getString(c.getColumnIndexOrThrow(Events.ALL_DAY));
                evtStruct.availability = c.getString(c.getColumnIndexOrThrow(Events.AVAILABILITY));
                evtStruct.access_level = c.getString(c.getColumnIndexOrThrow(Events.ACCESS_LEVEL));
                evtStruct.event_timezone = c.getString(c.getColumnIndexOrThrow(Events.EVENT_TIMEZONE));
                // isNull only tests for a blank string, so a stored "0" still leads to the
                // reminder query.
                if (!isNull(evtStruct.has_alarm))
                    getReminders(evtStruct, Uri.parse(id).getLastPathSegment(), startMils);
                calStruct.addEventList(evtStruct);
                try {
                    switch (flag) {
                        case FLAG_FIRST_DATA:
                            return new VCalComposer(VCalComposer.PART_HEAD | VCalComposer.PART_EVENTS).createVCal(calStruct, vCalVersion);
                        case FLAG_VCAL_DATA:
                            return new VCalComposer(VCalComposer.PART_EVENTS).createVCal(calStruct, vCalVersion);
                        case FLAG_TAIL_DATA:
                            return new VCalComposer(VCalComposer.PART_EVENTS | VCalComposer.PART_TAIL).createVCal(calStruct, vCalVersion);
                        default:
                            return new VCalComposer().createVCal(calStruct, vCalVersion);
                    }
                } catch (Exception e) {
                    // A failure while composing is logged and the method falls through to return
                    // null after the cursor is closed.
                    Log.d(TAG, "+++createVcal catch exception:"+e.toString());
                }
            } finally {
                c.close();
            }
        }
        return null;
    }


    /**
     * Reads every reminder row of the event. For vCal 2.0 each positive minute count becomes a
     * duration before start, e.g. 15 gives "-PT15M", and a count of zero or less adds no alarm.
     * Otherwise the alarm is the absolute time start minus the minutes, formatted like the event
     * times and followed by ";;", so a 10:00 start and 15 minutes gives a 09:45 time. The method
     * value is added for every row, so the alarm and reminder lists can differ in length.
     */
    private void getReminders(CalendarStruct.EventStruct evtStruct, String localid, long startMills) {
        Cursor c = mResolver.query(CalendarContract.Reminders.CONTENT_URI, null,
                CalendarContract.Reminders.EVENT_ID + "=" + localid, null, null);
        while (c != null && c.moveToNext()) {
            String data = c.getString(c.getColumnIndexOrThrow(CalendarContract.Reminders.METHOD));
            int minute = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Reminders.MINUTES));
            StringBuilder sb = new StringBuilder();
            String alarmTime = null;
            switch (this.vCalVersion) {
                case 2:
                    // duration before the start, like "-PT10M"
                    if(minute > 0){
                        sb.append("-PT");
                        sb.append(minute);
                        sb.append('M');
                        alarmTime = sb.toString();
                        evtStruct.addAlarmTimeList(alarmTime);
                    }
                    break;
                default:
                    if (startMills != -1) {
                        long convertMills = startMills - (60 * 1000) * minute;
                        alarmTime = convertLongToRFC2445DateTime(convertMills);
                        sb.append(alarmTime);
                        sb.append(";;");
                        evtStruct.addAlarmTimeList(sb.toString());
                    }
                    break;
            }
            evtStruct.addReminderList(data);
        }

        if (c != null) {
            c.close();
        }
    }

    /**
     * Reads the reminders of a to-do into the given struct.
     * @param todoStruct
     * @param localid
     * @param startMills
     */
    private void getTodoReminders(CalendarStruct.TodoStruct todoStruct, String localid, long startMills) {
        // Same walk as getReminders, but a vCal 1.0 alarm time is added without the ";;" suffix.
        Cursor c = mResolver.query(CalendarContract.Reminders.CONTENT_URI, null,
                CalendarContract.Reminders.EVENT_ID + "=" + localid, null, null);
        while (c != null && c.moveToNext()) {
            String data = c.getString(c.getColumnIndexOrThrow(CalendarContract.Reminders.METHOD));
            int minute = c.getInt(c.getColumnIndexOrThrow(CalendarContract.Reminders.MINUTES));
            StringBuilder sb = new StringBuilder();
            String alarmTime = null;
            switch (this.vCalVersion) {
                case 2:
                    // duration before the start, like "-PT10M"
                    if(minute > 0){
                        sb.append("-PT");
                        sb.append(minute);
                        sb.append('M');
                        alarmTime = sb.toString();
                        todoStruct.addAlarmTimeList(alarmTime);
                    }
                    break;
                default:
                    if (startMills != -1) {
                        long convertMills = startMills - (60 * 1000) * minute;
                        alarmTime = convertLongToRFC2445DateTime(convertMills);
                        todoStruct.addAlarmTimeList(alarmTime);
                    }
                    break;
            }

            todoStruct.addReminderList(data);
        }
        if (c != null) {
            c.close();
        }
    }

    /**
     * Used to set reminder
     * @param reminderValuesList
     */
    private void addReminders(ArrayList<ContentValues> reminderValuesList) {
        // The key is the list size before the event itself is added, which is the index the event
        // gets: setEventMap calls this before returning, and parseVCalendar appends the values
        // afterwards. With two events already listed the key is 2, read back at i = 2 in
        // saveVcalendar.
        if (reminderValuesList == null || reminderValuesList.size() == 0)
            return;
        int curEventIndex = mVCalValuesList.size();
        mRemindersMap.put(curEventIndex, reminderValuesList);
    }

    /**
     * Returns the complete duration of time from the start time(dtstart parameter) to the end time(dtend parameter).
     * @param startMils
     * @param endMils
     * @return String of format complying with RFC 2445 dur-time presentation.
     */
    private String getDuration(long startMils, long endMils){
        // A negative span returns null and sub-second parts are dropped. Example: 90061000 ms is
        // 90061 s, no whole week, 1 day, then 3661 s left gives 1 hour, 1 minute and 1 second, so
        // "P1DT1H1M1S". "T" is always written, so a zero span yields "PT" and a span of whole days
        // ends in "T".
        long lDuration = endMils - startMils;
        if(lDuration < 0)
            return null;
        StringBuilder durationSb = new StringBuilder();
        long tem1 = lDuration / 1000;
        long tem2;
        long tem3;
        durationSb.append("P");
        tem2 = tem1 / 604800;//WEEK: 604800 seconds
        if(tem2 != 0){
            durationSb.append(tem2).append("W");
        }
        tem2 = tem1 % 604800;
        tem3 = tem2 / 86400; //DAY:86400
        if(tem3 != 0){
            durationSb.append(tem3).append("D");
        }
        durationSb.append("T");
        tem2 = tem2 % 86400;
        tem3 = tem2 / 3600; //Hour:3600
        if(tem3 != 0){
            durationSb.append(tem3).append("H");
        }
        tem2 = tem2 % 3600;
        tem3 = tem2 / 60;//minute:60
        if(tem3 != 0){
            durationSb.append(tem3).append("M");
        }
        tem2 = tem2 % 60;//second
        tem3 = tem2;
        if(tem3 != 0){
            durationSb.append(tem3).append("S");
        }
        return durationSb.toString();
    }
    /** Convert the ms to an RFC2445(like "20070228T123000Z")
     *  formated time string.
     *
     *  RFC2445 has a section describing the format of the ms format.
     *
     * @param ms the date represented by millisecond.
     * @return the ms. the format is like "20070228T123000Z".
     */
    private String convertLongToRFC2445DateTime(long ms) {
        String date;
        Time t;
        // In local mode the wall time in mTimeZone is written with no suffix. In UTC mode a Time
        // in the default zone is shifted back by that zone's offset at ms, so its wall-clock
        // fields read as UTC, and "Z" is appended: with a default zone of UTC+2, 12:00 local gives
        // offset 7200000 and is written as 10:00 with Z.
        if (!this.mUseUTC) {
            t = new Time(this.mTimeZone);
            t.set(ms);
            date = t.format("%Y%m%dT%H%M%S");
        } else {
            t = new Time();
            TimeZone tz = TimeZone.getDefault();
            int offset = tz.getOffset(ms);

            // The sign branches add up to ms -= offset: a negative offset is added back, a
            // positive one subtracted.
            int p = Math.abs(offset);
            if (offset < 0) {
                ms += p;
            } else {
                ms -= p;
            }
            t.set(ms);
            date = t.format("%Y%m%dT%H%M%SZ");
        }

        return date;
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private boolean isNull(String str) {
        return (str == null || str.trim().equals(""));
    }

    /**
     * Parses the vCalendar data into the events and reminders that saveVcalendar saves.
     */
    private void parseVCalendar(String data) {
        VCalParser parser = new VCalParser();
        VDataBuilder builder = new VDataBuilder();
        // Null data does nothing. A parse error returns before any event is collected.
        if(data != null){
            try {
                parser.parse(data, builder);
                // The reported version string is kept for setEventMap's RRULE check.
                mVcalVersion = parser.getVcalVersion();
            } catch (VCalException e) {
                Log.e(TAG, "VCalException: ", e);
                return;
            }
            VNode vnode;
            for (Iterator<VNode> iter = builder.vNodeList.iterator(); iter.hasNext();) {
                // Cancelling stops reading nodes, but the events already collected can still be
                // saved.
                if(RecoverOperateActivity.mCancelRestoreFlag){
                  //when click the cancel button,only can cancel the vevent data and todo data.
                  Log.d(TAG,"mCancelBackupFlag");
                  break;
                }
                vnode = iter.next();
                // A VCALENDAR node sets mCalendarId and mTimeZone; since mTimeZone is read while
                // each VEVENT is built, a TZ only applies to events handled after that node. VTODO
                // nodes and other names store nothing.
                if (vnode.VName.equalsIgnoreCase("VCALENDAR")) {
                    mCalendarId = getLocalidForCalendar();
                    getVcalTimeZone(vnode);
                } else if (vnode.VName.equalsIgnoreCase("VEVENT")) {
                    // setEventMap files any reminders under this event's index before the add
                    // below.
                    ContentValues map = setEventMap(vnode, String.valueOf(mImportCalendarId));
                    this.mVCalValuesList.add(map);
                } else if (vnode.VName.equalsIgnoreCase("VTODO")) {
                }
            }
        }
    }

    /**
     * Parse the timezone info and write it to specified place.
     *
     * @param vnode The node which containing the TimeZone
     */
    private void getVcalTimeZone(VNode vnode) {
        // Takes the first TZ property with a value, matching the name case-insensitively, and
        // keeps the text as is; parseTimeStr reads the sign, hours and minutes from it.
        for (PropertyNode prop : vnode.propList) {
            if (prop.propValue != null) {
                if (prop.propName.equalsIgnoreCase("TZ")) {
                    this.mTimeZone = prop.propValue;
                    break;
                }
            }
        }
    }

    /**
     * get the local calendar ID.
     */
    private int getLocalidForCalendar() {
        // Returns the id of the first calendar whose account name equals LOCAL_CALENDAR, ignoring
        // case. With no match it returns the id of the last row read, and 1 when the query yields
        // no cursor or no rows.
        int calendarID = 1;
        Cursor cursor = mResolver.query(Calendars.CONTENT_URI,
                CALENDARS_PROJECTION, null, null, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                calendarID = cursor.getInt(CALENDARS_INDEX_ID);
                if (cursor.getString(CALENDARS_INDEX_NAME)
                        .equalsIgnoreCase(LOCAL_CALENDAR)) {
                    cursor.close();
                    return calendarID;
                }
            }
            // The first row was handled above, so this loop starts from the second.
            while(cursor.moveToNext()){
                calendarID = cursor.getInt(CALENDARS_INDEX_ID);
                if (cursor.getString(CALENDARS_INDEX_NAME)
                        .equalsIgnoreCase(LOCAL_CALENDAR)) {
                    cursor.close();
                    return calendarID;
                }
            }
            cursor.close();
        }
        return calendarID;
    }

    /**
     * Set values from an event node to contentValues.
     *
     * @param vnode VCalendar Event node
     * @param calID id of the calendar the event is imported into
     * @return ContentValues
     */
    private ContentValues setEventMap(VNode vnode, String calID) {
        // HAS_ALARM starts at 0 and is raised to 1 by the first alarm accepted below; for a
        // property named twice, the later value replaces the earlier one.
        ContentValues values = new ContentValues();
        ArrayList<ContentValues> reminderValuesList = new ArrayList<ContentValues>();
        values.put(Events.CALENDAR_ID, calID);
        values.put(Events.HAS_ALARM, 0);
        values.put(Events.SELF_ATTENDEE_STATUS, 1);
        values.put(Events.HAS_ATTENDEE_DATA, 1);
        boolean hasAlarm = false;
        // An AALARM that comes before DTSTART in the property list is compared with this 0, not
        // with the real start.
        long startMils = 0;
        for (PropertyNode prop : vnode.propList) {
            // Properties with a null value are skipped, as are names not listed below.
            if (prop.propValue != null) {
                Time t = new Time();
                if (prop.propName.equalsIgnoreCase("DESCRIPTION")) {
                    values.put(Events.DESCRIPTION, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("AVAILABILITY")) {
                    values.put(Events.AVAILABILITY, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("ACCESSLEVEL")) {
                    values.put(Events.ACCESS_LEVEL, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("ETIMEZONE")) {
                    values.put(Events.EVENT_TIMEZONE, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("DTSTART")) {
                    // An empty value yields -1 from parseTimeStr, and that -1 is stored.
                    startMils = parseTimeStr(prop.propValue,mTimeZone);
                    values.put(Events.DTSTART, Long.valueOf(startMils));
                }else if (prop.propName.equalsIgnoreCase("DTEND")) {
                    long mils = parseTimeStr(prop.propValue,mTimeZone);
                    values.put(Events.DTEND, mils);
                } else if (prop.propName.equalsIgnoreCase("ALLDAY")) {
                    values.put(Events.ALL_DAY, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("SUMMARY")) {
                    values.put(Events.TITLE, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("LOCATION")) {
                    values.put(Events.EVENT_LOCATION, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("DUE")) {
                    // DUE is stored unchanged in the DURATION column.
                    values.put(Events.DURATION, prop.propValue);
                } else if (prop.propName.equalsIgnoreCase("RRULE")) {
                    // RRULE text is stored as given for either known version string; under any
                    // other version it is dropped.
                    if (mVcalVersion.equals("vcalendar2.0")) {
                        values.put(Events.RRULE, prop.propValue);
                    } else if (mVcalVersion.equals("vcalendar1.0")) {
                        values.put(Events.RRULE, prop.propValue);
                    }
                } else if (prop.propName.equalsIgnoreCase("COMPLETED")) {
                    // COMPLETED is parsed by Time alone, without mTimeZone, and stored in
                    // LAST_DATE as milliseconds.
                    t.parse(prop.propValue);
                    values.put(Events.LAST_DATE, t.toMillis(false));
                } else if (prop.propName.equalsIgnoreCase("STATUS")) {
                    // Only these three values set STATUS; any other value leaves the column unset.
                    if (prop.propValue.equalsIgnoreCase("TENTATIVE")) {
                        values.put(Events.STATUS, Events.STATUS_TENTATIVE);
                    } else if (prop.propValue.equalsIgnoreCase("CONFIRMED")) {
                        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
                    } else if (prop.propValue.equalsIgnoreCase("CANCELLED")) {
                        values.put(Events.STATUS, Events.STATUS_CANCELED);
                    }
                } else if (prop.propName.equalsIgnoreCase("CATEGORIES")) {
                    // Neither category stores a value.
                    if (prop.propValue
                            .equalsIgnoreCase("APPOINTMENT")) {
                    } else if (prop.propValue
                            .equalsIgnoreCase("ANNIVERSARY")) {
                    }
                } else if (prop.propName.equalsIgnoreCase("AALARM")) {
                    ContentValues reminderValues = new ContentValues();
                    // DEFAULT adds a reminder DEFAULT_ALARM_MINUTES before start with method 1,
                    // the value of Reminders.METHOD_ALERT.
                    if (prop.propValue.equalsIgnoreCase("DEFAULT")) {
                        // hasAlarm makes HAS_ALARM be put once, however many alarms follow.
                        if(!hasAlarm){
                            hasAlarm = true;
                            values.put(CalendarContract.Events.HAS_ALARM, 1 );
                        }
                        reminderValues.put(CalendarContract.Reminders.MINUTES, DEFAULT_ALARM_MINUTES);
                        reminderValues.put(CalendarContract.Reminders.METHOD,1);
                        reminderValuesList.add(reminderValues);
                    } else {
                        // Otherwise the first value is read as an absolute alarm time; a blank one
                        // moves on to the next property.
                        String time = prop.propValue_vector.get(0);
                        if (time == null || time.length() == 0)
                            continue;
                        long endMils = parseTimeStr(time, mTimeZone);
                        // Only an alarm strictly before the start is kept, in whole minutes: a
                        // 10:00 start and a 09:45 alarm differ by 900000 ms, giving 15. An alarm
                        // at or after the start adds nothing.
                        if (endMils < startMils) {
                            if(!hasAlarm){
                                hasAlarm = true;
                                values.put(CalendarContract.Events.HAS_ALARM, 1 );
                            }
                            long offsetMils = startMils - endMils;
                            reminderValues.put(CalendarContract.Reminders.MINUTES, offsetMils/(60*1000));
                            reminderValues.put(CalendarContract.Reminders.METHOD,1);
                            reminderValuesList.add(reminderValues);
                        }
                    }
                }
            }
        }
        // Filed before parseVCalendar appends these values, which keeps the reminder key equal to
        // the event's index.
        if (reminderValuesList.size() > 0)
            addReminders(reminderValuesList);
        return values;
    }

    /**
     * Saves the parsed events and their reminders.
     * Events beyond EVENTS_MAX_COUNT are skipped.
     *
     * @return the number of inserted events, or -1 if an insert failed.
     */
    public int saveVcalendar(boolean start){
        int result = 0;
        ContentValues eventValue;
        int count = 0;
        // The count starts from the events already in the provider, so the cap covers old and new
        // events together.
        count = getEventsCount(mResolver, count);

        for (int i = 0; i < this.mVCalValuesList.size(); i++) {//save events data

            eventValue = this.mVCalValuesList.get(i);
            // Once the cap is passed, later events are skipped while the loop runs on. Example:
            // when getEventsCount returns 1195 and 10 events were parsed, counts 1196 to 1200
            // insert events 0 to 4, events 5 to 9 are skipped, and 5 is returned.
            if (++count <= EVENTS_MAX_COUNT) {
                if (count > EVENTS_MAX_COUNT) {
                    return -2;
                }
                //save to db
                Uri uri = mResolver.insert(CalendarContract.Events.CONTENT_URI,
                    eventValue);
                // The count rises before the insert result is checked; a null URI returns -1
                // below, and events inserted earlier stay in the provider.
                result++;
                if(uri != null){
                    long eventId = ContentUris.parseId(uri);

                    //handle the alarmItems.
                    ArrayList<ContentValues> remindersList = mRemindersMap.get(i);
                    // Reminders are found by the list index i, matching the key addReminders used.
                    if (remindersList != null && remindersList.size() != 0) {
                        for (ContentValues content : remindersList) {
                            // Each reminder is copied before EVENT_ID is set, so the stored map
                            // entries are not changed; reminder insert results are not checked.
                            ContentValues alarmValue = new ContentValues();
                            alarmValue.putAll(content);
                            alarmValue.put(CalendarContract.Reminders.EVENT_ID, eventId);
                            mResolver.insert(CalendarContract.Reminders.CONTENT_URI, alarmValue);
                        }
                    }
                }

                if (uri == null) {
                    return -1;
                }
            }
        }
        return result;
    }

    /**
     * Adds the moves after the first row to restoredEventCount: with three rows and an argument of
     * 0, moveToFirst takes the first row and the loop counts the other two, giving 2. No rows
     * returns 0 whatever the argument. If the cursor throws while moving, the count reached so far
     * is returned.
     */
    public static int getEventsCount(ContentResolver resolver, int restoredEventCount){
        Cursor cursor = resolver.query(Events.CONTENT_URI, EVENT_PROJECTION, null, null, null);
        if (!cursor.moveToFirst()){
            cursor.close();
            return 0;
        }

        try {
            while(cursor.moveToNext())
                restoredEventCount++;
        } catch (Throwable throwable) {
        }
        cursor.close();
        return restoredEventCount;
    }

    /**
     * Parses a time string and returns it in milliseconds.
     *
     * @param  startPara time string
     * @param  timezonePara Vcalendar API timezone offset, like "+08:00"
     * @return milliseconds, or -1 if the time string is empty.
     */
    private long parseTimeStr(String startPara, String timezonePara){
        if(startPara == null || startPara.length() == 0){
            return -1;
        }
       Time time = new Time();
       // Time.parse returns true when the text ends in Z; normalize then gives the instant with
       // the fields read in the default zone, or in UTC for a Z value.
       boolean zFlag = time.parse(startPara);
       long startMils = time.normalize(false);
       // A UTC time (ending in 'Z'), a date without a time, or an empty offset returns the value
       // parsed in the default zone as is.
       if(zFlag || time.allDay || timezonePara == null || timezonePara.length() == 0){
           return startMils;
       }else{
           /*Start{Default}->GMT(long) : DtStartInfo = 20080620T060000
             End{TimeZone 2}->GMT(long) : DtEndInfo = 20080620T161500+0800;*/
           //calculate the milliseconds offset;
           TimeZone tz = TimeZone.getDefault();
           int offset = 0;
           int hour = 0;
           int minute = 0;
           StringBuilder hSb = new StringBuilder();
           StringBuilder mSb = new StringBuilder();
           String tmpString = timezonePara.trim();
           boolean minus = false;
           int charNum = 0;
           boolean beginMin = false;
           // Reads the offset one character at a time: a leading '+' or '-' sets the sign, up to
           // two hour digits follow, and a ':' or the second hour digit switches to minutes.
           // "+08:00" gives hours "08" and minutes "00"; "-0530" gives hours "05", minutes "30"
           // and a minus sign; "8" gives hour 8 with no minutes.
           for(int i=0; i<tmpString.length(); i++){
               String s = tmpString.substring(i, i+1);
               if(i == 0){
                   if(s.equals("+")){
                       minus = false;
                   }else if(s.equals("-")){
                       minus = true;
                   }else{//omit "+" or "-"
                       minus = false;
                       hSb.append(s);
                       charNum ++;
                   }
               }else{
                   if(s.equals(":")){
                       beginMin = true;
                   }else{
                       if(!beginMin){
                           hSb.append(s);
                           charNum++;
                           if(charNum == 2){
                               beginMin = true;
                           }
                       }else{
                           mSb.append(s);
                       }
                   }
               }
           }
           String h = hSb.toString(); //hour
           String m = mSb.toString(); //minute
           if(h.length() != 0)
               hour = Integer.parseInt(h);
           if(m.length() != 0)
               minute = Integer.parseInt(m);

           // For "+08:00" the offset is 28800000 ms; for "-0530" it is -19800000 ms.
           if(minus){
               offset -= (hour*60*60*1000)+(minute*60*1000);
           }else{
               offset += (hour*60*60*1000)+(minute*60*1000);
           }
           tz.setRawOffset(offset);
           StringBuilder source = new StringBuilder();
           // The time is reparsed as if it were UTC, then the offset is subtracted: T090000 with
           // "+08:00" reads as 09:00 UTC and ends as 01:00 UTC.
           source.append(startPara).append('Z');
           Time utcTime = new Time();
           utcTime.parse(source.toString());
           long currentTimeStamp = utcTime.normalize(false);

           return (currentTimeStamp - offset);
       }
    }

    /**
     * Two digits for 0 to 9, e.g. 7 gives "07"; larger values are written unchanged.
     */
    private static String pad(long c) {
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }

    /**
     * Names a file from the current local time as year, month, day, hour, minute and second, each
     * after the year padded to two digits, followed by "_vcal.vcs".
     */
    public static String getVcalName(){

        long now = System.currentTimeMillis();
        Time time = new Time();
        time.set(now);
        // Time counts months from 0, so month 0 is written as "01".
        time.month += 1;

        StringBuilder sb = new StringBuilder();
        sb.append(time.year);
        sb.append(pad(time.month));
        sb.append(pad(time.monthDay));
        sb.append(pad(time.hour));
        sb.append(pad(time.minute));
        sb.append(pad(time.second));
        sb.append("_vcal.vcs");
        return  sb.toString();
    }

    /**
     * Checks whether the vCalendar file holds at most one event or to-do.
     */
    public static boolean vCalIsSingle(Context context,Uri uri){
        // Scans line by line with three states: outside a calendar, inside a calendar, and inside
        // an event or to-do. BEGIN:VEVENT and BEGIN:VTODO are counted across the whole file, and a
        // second one returns false, as does a second BEGIN:VCALENDAR after an item was seen. Any
        // exception, including the stream not being a FileInputStream, is logged and the result so
        // far is returned.
        boolean isSingle = true;
        FileInputStream ins = null;
        ContentResolver contentResolver = context.getContentResolver();
        try {
            ins = (FileInputStream) contentResolver.openInputStream(uri);

            BufferedReader br = new BufferedReader(new InputStreamReader(
                    ins));
            Log.d(TAG,"+++begin read the data from source+++");
            // read line by line
            String line = br.readLine();
            boolean inVcal = false;
            boolean inVevent = false;
            boolean inVtodo = false;
            int vCals = 0;
            while (line != null) {
                // Outside a calendar, every line is skipped until BEGIN:VCALENDAR.
                if (!inVcal) {
                    line = normalizeText(line.substring(0));

                    int length = line.length();
                    if (length == 0) {
                        line = br.readLine();
                        continue;
                    }
                    int index = 0;
                    // Splits at the first colon: the left part is the property name, the rest its
                    // value; both are compared trimmed and uppercased.
                    for (; index < length; index++) {
                        char b = line.charAt(index);
                        if (b == ':') {
                            break;
                        }
                    }
                    String left = line.substring(0, index);
                    if (!left.toUpperCase().trim().equals("BEGIN")) {
                        line = br.readLine();
                        continue;
                    }

                    String cur = line.substring(index + 1);
                    if (!cur.toUpperCase().trim().equals("VCALENDAR")) {
                        line = br.readLine();
                        continue;
                    } else {

                        inVcal = true;
                        // A second calendar only counts when an event or to-do was already seen,
                        // so two empty calendars still pass.
                        if (vCals > 0) {
                            Log.d(TAG,"+++the vcal count is not single++");
                            isSingle = false;
                            break;
                        }
                        // continue without reading re-examines the same BEGIN line in the new
                        // state; it matches no END test, so the next pass reads on. The same holds
                        // after an event or to-do begins.
                        continue;
                    }

                } else {
                    // Inside a to-do, lines are skipped until END:VTODO; inside an event, until
                    // END:VEVENT.
                    if (inVtodo) {
                        line = normalizeText(line.substring(0));

                        int length = line.length();
                        if (length == 0) {
                            line = br.readLine();
                            continue;
                        }
                        int index = 0;
                        for (; index < length; index++) {
                            char b = line.charAt(index);
                            if (b == ':') {
                                break;
                            }
                        }
                        String left = line.substring(0, index);
                        if (!left.toUpperCase().trim().equals("END")) {
                            line = br.readLine();
                            continue;
                        }

                        String cur = line.substring(index + 1);
                        if (!cur.toUpperCase().trim().equals("VTODO")) {
                            line = br.readLine();
                            continue;
                        } else {
                            inVtodo = false;
                            continue;
                        }
                    } else if (inVevent) {
                        line = normalizeText(line.substring(0));

                        int length = line.length();
                        if (length == 0) {
                            line = br.readLine();
                            continue;
                        }
                        int index = 0;
                        for (; index < length; index++) {
                            char b = line.charAt(index);
                            if (b == ':') {
                                break;
                            }
                        }
                        String left = line.substring(0, index);
                        if (!left.toUpperCase().trim().equals("END")) {
                            line = br.readLine();
                            continue;
                        }

                        String cur = line.substring(index + 1);
                        if (!cur.toUpperCase().trim().equals("VEVENT")) {
                            line = br.readLine();
                            continue;
                        } else {
                            inVevent = false;
                            continue;
                        }
                    }
                    line = normalizeText(line.substring(0));

                    int length = line.length();
                    if (length == 0) {
                        line = br.readLine();
                        continue;
                    }
                    int index = 0;
                    for (; index < length; index++) {
                        char b = line.charAt(index);
                        if (b == ':') {
                            break;
                        }
                    }
                    String left = line.substring(0, index);
                    if (left.toUpperCase().trim().equals("BEGIN")) {
                        String cur = line.substring(index + 1);
                        if (cur.toUpperCase().trim().equals("VEVENT")) {
                            vCals++;
                            // vCals counts events and to-dos together, so one event plus one to-do
                            // also returns false.
                            if(vCals >= 2){
                                Log.d(TAG,"+++the vcal count is not single++");
                                isSingle = false;
                                break;
                            }
                            inVevent = true;
                            continue;

                        }else if(cur.toUpperCase().trim().equals("VTODO")){
                            vCals++;
                            if(vCals >= 2){
                                Log.d(TAG,"+++the vcal count is not single++");
                                isSingle = false;
                                break;
                            }
                            inVtodo = true;
                            continue;
                        }
                    } else if (left.toUpperCase().trim().equals("END")) {
                        String cur = line.substring(index + 1);
                        // END:VCALENDAR returns to the outside state, where a further
                        // BEGIN:VCALENDAR is checked against vCals.
                        if (cur.toUpperCase().trim().equals("VCALENDAR")) {
                            inVcal = false;
                            continue;
                        }
                    }
                }
                line = br.readLine();

            }
            br.close();
        }catch(Exception ex){
            Log.d(TAG,"+++read data error:"+ex.getMessage());
        }
        return isSingle;
    }

    /**
     * Turns CRLF and CR into LF, removes each LF followed by a space so folded lines join, then
     * drops remaining LFs. Lines from readLine carry no line breaks, so for them the text comes
     * back unchanged.
     */
    private static String normalizeText(String text) {
        String simpleBreak = text.replaceAll("\r\n", "\n");
        simpleBreak = simpleBreak.replaceAll("\r", "\n");
        simpleBreak = simpleBreak.replaceAll("\n ", "");
        simpleBreak = simpleBreak.replaceAll("\n", "");
        return simpleBreak;
    }
}
