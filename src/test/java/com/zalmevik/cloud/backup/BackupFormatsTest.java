/*
 * Checks the app's backup file formats under Robolectric by writing data and reading it back.
 * Messages go through VMessageComposer into a UTF-16 file and back through MessageParsers.
 * Calendar events are exported by VCalendarManager in versions 1.0 and 2.0 and imported into a
 * chosen calendar id. Call history is written by ReadFromCallhistoryDB and restored by
 * WriteToCallhistoryDB. Every test first seeds rows with put on the providers registered in setUp,
 * then compares the result with rows, which flattens a query into comparable strings.
 */
package com.zalmevik.cloud.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.provider.CallLog;

import com.zalmevik.cloud.backup.calendar.VCalendarManager;
import com.zalmevik.cloud.backup.callhistory.ReadFromCallhistoryDB;
import com.zalmevik.cloud.backup.callhistory.WriteToCallhistoryDB;
import com.zalmevik.cloud.backup.vmsg.MessageParsers;
import com.zalmevik.cloud.backup.vmsg.ShortMessage;
import com.zalmevik.cloud.backup.vmsg.VMessageComposer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PhoneDataProvider;

/** The backup file formats the app writes and reads back, and the rules of restoring them. */
@RunWith(RobolectricTestRunner.class)
public class BackupFormatsTest {

    /**
     * TemporaryFolder gives each test an empty directory that is removed afterwards, so tests can
     * reuse names such as sms.vmg without clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() {
        // Must run before any put or query, because every provider URI used below resolves only to
        // the providers this call registers.
        PhoneDataProvider.register();
    }

    /**
     * Pairs alternate column name and value, and every value is stored as its String.valueOf text,
     * so 1700000000000L is stored as "1700000000000" and a null value as the text "null". An odd
     * number of arguments throws on the last name.
     */
    private Uri put(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int n = 0; n < pairs.length; n += 2) {
            values.put((String) pairs[n], String.valueOf(pairs[n + 1]));
        }
        return resolver.insert(uri, values);
    }

    /**
     * Each result row becomes the requested columns joined by "|" in _id order. A null column
     * shows as "null" because StringBuilder appends a null String that way, which is how
     * "2|5550002|null" below arises.
     */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(uri, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int n = 0; n < columns.length; n++) {
                    // Only the first column gets no leading separator, so three columns give
                    // "a|b|c".
                    row.append(n == 0 ? "" : "|").append(c.getString(n));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * The whole file is read once only to look at its second byte. For UTF-16LE text such as "B",
     * bytes 0x42 0x00 give "utf-16". Any other content, including an empty or one-byte file,
     * passes a null charset to the parser.
     */
    private ShortMessage[] read(File file) throws Exception {
        byte[] head = Files.readAllBytes(file.toPath());
        try (FileInputStream in = new FileInputStream(file)) {
            // as BackupSmsOperation: a zero second byte means UTF-16
            return MessageParsers.getParser(file).readMessage(in, head.length > 1 && head[1] == 0 ? "utf-16" : null);
        }
    }

    @Test
    public void messagesSurviveTheVMessageRoundTripInEveryBox() throws Exception {
        // All four box types, 1 to 4, go into one file so that a single read checks how each type
        // comes back.
        File file = folder.newFile("sms.vmg");
        VMessageComposer composer = new VMessageComposer();
        assertTrue(composer.onInit(file.getPath()));
        // The trailing arguments are read back below as the read flag, the sub id 2 and the sent
        // time 900; the later messages pass -1 for both, and -1 is what comes back.
        composer.addOneMessage("Grüße,\nbis morgen", "5551234", 1000L, "d", 1, false, 2, 900L);
        composer.addOneMessage("On my way", "5559876", 2000L, "d", 2, true, -1, -1L);
        composer.addOneMessage("", "5550000", 3000L, "d", 3, true, -1, -1L);
        composer.addOneMessage("queued", "5551111", 4000L, "d", 4, true, -1, -1L);
        composer.flushToDisk();
        // 22 bytes are exactly the 11 UTF-16LE characters of "BEGIN:VMSG\n", so the file must
        // start with no byte order mark and be little-endian.
        byte[] bytes = Files.readAllBytes(file.toPath());
        assertEquals("BEGIN:VMSG\n", new String(bytes, 0, 22, StandardCharsets.UTF_16LE));

        ShortMessage[] messages = read(file);
        assertEquals(4, messages.length);
        ShortMessage inbox = messages[0];
        // Box 1 reads back as INBOX with the address as sender, box 2 as SENT with it as
        // recipient, and box 3 as DRAFT. An unread flag and an empty body are kept as they are.
        assertEquals(1000L, inbox.getTS());
        assertEquals("Grüße,\nbis morgen", inbox.getBody());
        assertEquals("5551234", inbox.getFrom());
        assertEquals("INBOX", inbox.getBoxType());
        assertFalse(inbox.isRead());
        assertEquals(2, inbox.getSub_id());
        assertEquals(900L, inbox.getDateSent());
        assertEquals("5559876", messages[1].getTo());
        assertEquals("SENT", messages[1].getBoxType());
        assertEquals(-1L, messages[1].getDateSent());
        assertEquals("", messages[2].getBody());
        assertEquals("DRAFT", messages[2].getBoxType());
        // a box the composer does not name reads as received from its address
        assertEquals("", messages[3].getBoxType());
        assertEquals("5551111", messages[3].getFrom());
    }

    @Test
    public void aFileWithoutMessagesIsRejected() throws Exception {
        File file = folder.newFile("sms.vmg");
        Files.write(file.toPath(), "hello\n".getBytes(StandardCharsets.UTF_16LE));
        try {
            read(file);
            fail();
        } catch (ParseException expected) {
        }
        Files.write(file.toPath(), "BEGIN:VMSG\nX-MESSAGE-TS:12x\nEND:VMSG\n".getBytes(StandardCharsets.UTF_16LE));
        try {
            read(file);
            fail();
        } catch (ParseException expected) {
        }
        // With zero bytes, read passes a null charset because head.length is 0.
        Files.write(file.toPath(), new byte[0]);
        assertEquals(0, read(file).length);
    }

    /**
     * Inserts an event in calendar 1 that lasts exactly one hour (1700003600000 − 1700000000000 =
     * 3600000 ms), with HAS_ALARM set and a 15-minute reminder. It returns the new event id.
     */
    private long event(String title, String description) {
        long id = ContentUris.parseId(put(Events.CONTENT_URI, Events.TITLE, title, Events.DESCRIPTION, description,
                Events.EVENT_LOCATION, "Room 1", Events.DTSTART, 1700000000000L, Events.DTEND, 1700003600000L,
                Events.HAS_ALARM, 1, Events.EVENT_TIMEZONE, "UTC", Events.STATUS, Events.STATUS_CONFIRMED,
                Events.CALENDAR_ID, 1));
        // The reminder is linked by the new event's id, so the export must look reminders up
        // through EVENT_ID to include the alarm.
        put(Reminders.CONTENT_URI, Reminders.EVENT_ID, id, Reminders.MINUTES, 15, Reminders.METHOD, 1);
        return id;
    }

    /**
     * Builds the manager on the single event's URI, so each export covers one event. FLAG_ALL_DATA
     * yields a whole calendar, while the FIRST and TAIL flags yield pieces that are meant to be
     * joined.
     */
    private String export(long id, int version, int flag) {
        VCalendarManager manager = new VCalendarManager(context, ContentUris.withAppendedId(Events.CONTENT_URI, id));
        manager.setVcalVersion(version);
        return manager.getVeventData(flag);
    }

    @Test
    public void calendarEventsSurviveTheVCalendarRoundTripInBothVersions() throws Exception {
        long id = event("Café", "line 1\nline 2; more");
        String v1 = export(id, 1, VCalendarManager.FLAG_ALL_DATA);
        // The message argument prints the whole export if the check fails.
        assertTrue(v1, v1.contains("VERSION:1.0") && v1.contains("QUOTED-PRINTABLE"));
        // This constructor takes calendar text and a target calendar id, so the 1.0 copy lands in
        // calendar 7 and the 2.0 copy in calendar 8.
        new VCalendarManager(context, v1, 7).saveVcalendar(true);
        new VCalendarManager(context, export(id, 2, VCalendarManager.FLAG_ALL_DATA), 8).saveVcalendar(true);

        String[] columns = { Events.CALENDAR_ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION,
                Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE, Events.STATUS, Events.HAS_ALARM };
        List<String> events = rows(Events.CONTENT_URI, columns);
        // Rows come in _id order: the original first, then the 1.0 import, then the 2.0 import.
        // STATUS 1 is STATUS_CONFIRMED, as exported.
        assertEquals(3, events.size());
        assertEquals("7|Café|line 1\nline 2; more|Room 1|1700000000000|1700003600000|UTC|1|1", events.get(1));
        // 2.0 alarms are VALARMs, which the import leaves out
        assertEquals("8|Café|line 1\nline 2; more|Room 1|1700000000000|1700003600000|UTC|1|0", events.get(2));
        // Only the original and the 1.0 import (id + 1) have a 15-minute reminder. This relies on
        // the provider handing out consecutive ids.
        assertEquals(List.of(id + "|15", (id + 1) + "|15"), rows(Reminders.CONTENT_URI, Reminders.EVENT_ID, Reminders.MINUTES));
    }

    @Test
    public void aCalendarWrittenEventByEventIsReadAsOneWithAllItsEvents() throws Exception {
        long first = event("A", "a");
        long second = event("B", "b");
        File single = folder.newFile("one.vcs");
        File both = folder.newFile("two.vcs");
        Files.write(single.toPath(), export(first, 1, VCalendarManager.FLAG_ALL_DATA).getBytes(StandardCharsets.UTF_8));
        // Joining the FIRST piece of one event with the TAIL piece of another makes one calendar
        // that holds both events.
        String parts = export(first, 1, VCalendarManager.FLAG_FIRST_DATA) + export(second, 1, VCalendarManager.FLAG_TAIL_DATA);
        Files.write(both.toPath(), parts.getBytes(StandardCharsets.UTF_8));
        // vCalIsSingle reads the file through its URI and reports true only when it holds a single
        // event.
        assertTrue(VCalendarManager.vCalIsSingle(context, Uri.fromFile(single)));
        assertFalse(VCalendarManager.vCalIsSingle(context, Uri.fromFile(both)));

        // saveVcalendar returns the number of events saved, here 2. The copies go to calendar 3,
        // after the two originals in calendar 1.
        assertEquals(2, new VCalendarManager(context, parts, 3).saveVcalendar(true));
        assertEquals(List.of("1|A", "1|B", "3|A", "3|B"), rows(Events.CONTENT_URI, Events.CALENDAR_ID, Events.TITLE));
    }

    @Test
    public void aForeignVCalendarInLocalTimeOrWithDatesIsImported() throws Exception {
        // The first text has a floating local time with no zone suffix. The second has a date-only
        // start and a TZ line. Both use CRLF line ends.
        String head = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\n";
        String local = head + "BEGIN:VEVENT\r\nSUMMARY:Local\r\nDTSTART:20240101T090000\r\n";
        String dates = head + "TZ:+01:00\r\nBEGIN:VEVENT\r\nSUMMARY:Day\r\nDTSTART:20240101\r\n";
        String tail = "END:VEVENT\r\nEND:VCALENDAR\r\n";
        // Each foreign calendar must import exactly one event.
        assertEquals(1, new VCalendarManager(context, local + tail, 1).saveVcalendar(true));
        assertEquals(1, new VCalendarManager(context, dates + tail, 1).saveVcalendar(true));
        // both in the phone's zone
        assertEquals(List.of("Local|" + new GregorianCalendar(2024, 0, 1, 9, 0).getTimeInMillis(),
                "Day|" + new GregorianCalendar(2024, 0, 1).getTimeInMillis()),
                rows(Events.CONTENT_URI, Events.TITLE, Events.DTSTART));
    }

    @Test
    public void aRecurringEventIsExportedWithoutAnEndAndAGoneOneNotAtAll() throws Exception {
        // The recurring event has a DURATION and an RRULE but no DTEND, as recurring rows use.
        long id = ContentUris.parseId(put(Events.CONTENT_URI, Events.TITLE, "Weekly", Events.DTSTART, 1700000000000L,
                Events.DURATION, "P3600S", Events.RRULE, "FREQ=WEEKLY", Events.CALENDAR_ID, 1));
        String v1 = export(id, 1, VCalendarManager.FLAG_ALL_DATA);
        // In 1.0 the duration is written as DUE:P3600S, and neither DTEND nor COMPLETED may
        // appear.
        assertTrue(v1, v1.contains("DUE:P3600S") && !v1.contains("DTEND") && !v1.contains("COMPLETED"));
        // id + 1 matches no row, so the export yields null instead of an empty calendar.
        assertNull(export(id + 1, 1, VCalendarManager.FLAG_ALL_DATA));
    }

    /** A call log without the extra subtype column, whose query of it gives no cursor. */
    public static class PlainCallLog extends PhoneDataProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a projection that names "subtype" gets a null cursor. Every other query goes to
            // the normal provider, so the backup must fall back to a projection without that
            // column.
            return Arrays.asList(projection).contains("subtype") ? null
                    : super.query(uri, projection, selection, args, order);
        }
    }

    @Test
    public void callLogBackupReadsAPlainCallLogAndFailsWhenItCannotWrite() throws Exception {
        // Registers PlainCallLog under the call_log authority, so it replaces the default call log
        // provider for this test.
        Robolectric.setupContentProvider(PlainCallLog.class, "call_log");
        put(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE, 1, CallLog.Calls.DATE, 5,
                CallLog.Calls.NUMBER, "5551234");
        Handler handler = new Handler(Looper.getMainLooper());
        File file = new File(folder.getRoot(), "callhistory.vcal");
        // writeItemToFile returns the number of calls written. Only the TYPE, DATE and NUMBER
        // fields that were set appear, and each record ends with a blank line.
        assertEquals(1, new ReadFromCallhistoryDB(resolver, handler).writeItemToFile(file.getPath()));
        assertEquals("BEGIN:VCALL\nVERSION:1.0\nTYPE:1\nDATE:5\nNUMBER:5551234\nEND:VCALL\n\n",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The parent directory "no" does not exist, so the file cannot be created and the result
        // is -1.
        String missing = folder.getRoot() + "/no/callhistory.vcal";
        assertEquals(-1, new ReadFromCallhistoryDB(resolver, handler).writeItemToFile(missing));
    }

    @Test
    public void callLogRestoreSkipsKnownCallsAndStopsWhenTheLogIsFull() throws Exception {
        File file = folder.newFile("callhistory.vcal");
        StringBuilder text = new StringBuilder();
        // Three records with dates 1 to 3 and numbers 5550001 to 5550003.
        for (int n = 1; n <= 3; n++) {
            text.append("BEGIN:VCALL\nVERSION:1.0\nTYPE:1\nDATE:").append(n).append("\nNUMBER:555000").append(n)
                    .append("\nDURATION:9\nSUBTYPE:0\nEND:VCALL\n\n");
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        // This row matches the second record on date and number, so the restore skips that record.
        put(CallLog.Calls.CONTENT_URI, CallLog.Calls.DATE, 2, CallLog.Calls.NUMBER, "5550002");
        List<Integer> told = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> told.add(msg.what));

        // Two records are inserted, after the existing row in _id order. The existing row has no
        // duration, so it shows null.
        assertEquals(2, new WriteToCallhistoryDB(resolver).recoverToDB(file.getPath(), handler));
        assertEquals(List.of("2|5550002|null", "1|5550001|9", "3|5550003|9"),
                rows(CallLog.Calls.CONTENT_URI, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.DURATION));

        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        // With 499 calls already in the log, only one of the three records fits before the restore
        // reports the log as full.
        for (int n = 0; n < 499; n++) {
            put(CallLog.Calls.CONTENT_URI, CallLog.Calls.DATE, 100 + n);
        }
        assertEquals(1, new WriteToCallhistoryDB(resolver).recoverToDB(file.getPath(), handler));
        // The handler's messages are queued on the main looper. Idling delivers them, so told
        // records each what before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[] { RecoverOperateActivity.EVENT_CALLHIS_NO_SPACE }, told.toArray());
    }
}
