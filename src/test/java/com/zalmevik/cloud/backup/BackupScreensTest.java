/*
 * Drives the backup screens through Phone, which runs scripted commands (start, click, longclick,
 * back, dialog, wait) and exposes toasts, the open dialog and the top activity. setUp signs in,
 * resolves cloud to the backup root inside a fresh cloud folder, and seeds two messages, one call,
 * one bookmark and a contact with a name row and a phone row. Each test lets the app work until a
 * condition holds, then checks the cloud folders, the local backup root, files such as UPFIL,
 * MKDIR, TBD and DELDIR whose presence it waits on, and the provider rows. tearDown closes the
 * phone and clears AppState, so a sign-in never carries into the next test.
 */
package com.zalmevik.cloud.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.widget.ListView;

import com.baidu.pcs.BaiduPCSClientTest;
import com.zalmevik.cloud.AppState;
import com.zalmevik.cloud.Phone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.PcsServer;

/** The backup screen's jobs from the main screen's backup button, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackupScreensTest {

    /**
     * Raw content URIs, so the columns seeded and read are exactly those named in each put and
     * column call.
     */
    private static final String SMS = "content://sms";
    private static final String CALLS = "content://call_log/calls";
    private static final String BOOKMARKS = "content://browser/bookmarks";
    private static final String RAW_CONTACTS = "content://com.android.contacts/raw_contacts";
    private static final String DATA = "content://com.android.contacts/data";
    private static final String EVENTS = "content://com.android.calendar/events";
    private static final String REMINDERS = "content://com.android.calendar/reminders";
    /**
     * The sorted listing of a default backup of the seeded data. There is no calendar.vcs because
     * no events are seeded.
     */
    private static final String[] FILES = { "bookmark.vbmk", "callhistory.vcal", "contact.vcf", "sms.vmg" };

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private Phone phone;
    /**
     * Set in setUp to the backup root inside a fresh cloud folder, so a test starts with no cloud
     * backups.
     */
    private Path cloud;
    /**
     * Kept so a test can sign in with "revoked" and later restore the valid token.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        token = BaiduPCSClientTest.signIn();
        token(token);
        // BACKUP_CLOUD_ROOT starts with "/", and Path.resolve would return an absolute path
        // unchanged, so the slash is dropped to keep the result inside the fresh folder.
        cloud = PcsServer.freshFolder().resolve(CloudFSAgent.BACKUP_CLOUD_ROOT.substring(1));
        // The first message is box type 1 and unread, the second box type 2 and read. The restore
        // test checks that both flags come back.
        put(SMS, "address", "5551234", "body", "Grüße,\nbis morgen", "date", 1700000000000L, "type", 1, "read", 0);
        put(SMS, "address", "5559876", "body", "On my way", "date", 1700000100000L, "type", 2, "read", 1);
        put(CALLS, "number", "5551234", "date", 1700000200000L, "duration", 30, "type", 1, "name", "Alice");
        put(BOOKMARKS, "title", "Example", "url", "http://example.org/", "bookmark", 1, "created", 1700000300000L);
        // This helper stores null as a real null, so the raw contact has no account. Its id links
        // the two data rows below.
        long id = ContentUris.parseId(put(RAW_CONTACTS, "account_name", null));
        // A name row, where data1 is the display name and data2 and data3 are the given and family
        // names.
        put(DATA, "raw_contact_id", id, "mimetype", "vnd.android.cursor.item/name", "data1", "Zoë Smith",
                "data2", "Zoë", "data3", "Smith");
        // A phone row whose type is 2.
        put(DATA, "raw_contact_id", id, "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "5551234", "data2", 2);
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        AppState.clear();
    }

    private static void token(String value) {
        // The sign-in expires one hour (3600000 ms) after now, which is long enough for any test.
        AppState.signIn(value, System.currentTimeMillis() + 3600000);
    }

    private Uri put(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int n = 0; n < pairs.length; n += 2) {
            // A null value stays a SQL null rather than the text "null".
            values.put((String) pairs[n], pairs[n + 1] == null ? null : String.valueOf(pairs[n + 1]));
        }
        return resolver.insert(Uri.parse(uri), values);
    }

    /**
     * Returns one column in _id order. A SQL null comes back as a Java null, which the calendar
     * test compares against.
     */
    private List<String> column(String uri, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = resolver.query(Uri.parse(uri), new String[] { column }, null, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** Lets the app work until the condition holds, for at most a minute of the phone's time. */
    private void until(BooleanSupplier condition) throws Exception {
        // 120 waits of 500 ms give at most 60000 ms of phone time. The condition is checked once
        // more after the loop, so a timeout fails here.
        for (int n = 0; n < 120 && !condition.getAsBoolean(); n++) {
            phone.run("wait 500");
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean uploaded() {
        // True once no UPFIL file is left in the local backup root.
        return !new File(local(), "UPFIL").exists();
    }

    /** Restores the checked files of the backup shown and waits for the summary. */
    private void restore() throws Exception {
        // Records the toast count so that an earlier "Restore finished" toast cannot satisfy the
        // wait. A second restore in one test depends on this.
        int shown = phone.toasts().size();
        phone.run("click backup_main");
        until(() -> phone.toasts().size() > shown && lastToast().startsWith("Restore finished"));
    }

    private String lastToast() {
        List<String> toasts = phone.toasts();
        // Returns an empty string when no toast has been shown, so startsWith and equals checks
        // are simply false.
        return toasts.isEmpty() ? "" : toasts.get(toasts.size() - 1);
    }

    private static File local() {
        return new File(MainBackUpActivityFR.DEFAULT_BACKUP_ROOT_DIR);
    }

    /** The backup folders in the cloud. */
    private String[] cloudFolders() {
        // A cloud root that does not exist yet counts as zero folders.
        return Files.exists(cloud) ? cloud.toFile().list() : new String[0];
    }

    private String backUp() throws Exception {
        // Backs up with the screen's default choices, requires exactly one cloud folder and
        // returns its name.
        phone.run("start .backup.MainBackUpActivityFR", "click backup_btn");
        until(() -> lastToast().startsWith("Backup finished") && uploaded());
        assertEquals(1, cloudFolders().length);
        return cloudFolders()[0];
    }

    /** Whether this process holds a file under dir open. */
    private static boolean openUnder(File dir) throws IOException {
        // Each entry in /proc/self/fd is a link to an open file. Entries closed during the scan
        // throw IOException and are skipped. The canonical path lets a symlinked root still match.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).startsWith(dir.getCanonicalPath())) {
                    return true;
                }
            } catch (IOException closed) {
            }
        }
        return false;
    }

    private static List<String> sorted(String[] names) {
        // Copied and sorted, because File.list gives no order.
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private static void wipe(File file) {
        // Children are deleted first because File.delete fails on a non-empty directory. listFiles
        // is null for a plain or missing file, which ends the recursion.
        File[] children = file.listFiles();
        for (int n = 0; children != null && n < children.length; n++) {
            wipe(children[n]);
        }
        file.delete();
    }

    @Test
    public void backsUpTheCheckedKindsToTheCloud() throws Exception {
        // Clicking Bookmarks leaves it out of this backup, so the summary has four kinds and only
        // three files are stored.
        phone.run("start .backup.MainBackUpActivityFR", "click Bookmarks", "click backup_btn");
        until(() -> lastToast().startsWith("Backup finished") && uploaded());
        assertEquals("Backup finished\n\nContacts:OK 1 item(s)\nMessages:OK 2 item(s)\nCalendar:OK 0 item(s)"
                + "\nCall log:OK 1 item(s)", lastToast());
        String folder = cloudFolders()[0];
        // The backup folder is named by 14 digits.
        assertTrue(folder.matches("\\d{14}"));
        List<String> stored = Arrays.asList(cloud.resolve(folder).toFile().list());
        assertEquals(3, stored.size());
        assertTrue(stored.containsAll(Arrays.asList("callhistory.vcal", "contact.vcf", "sms.vmg")));
        // Once MKDIR is gone, no file under the local root may still be open.
        until(() -> !new File(local(), "MKDIR").exists());
        assertFalse(openUnder(local()));
    }

    @Test
    public void aListingThatWaitsForTheBackupRootEndsOnceTheRootIsMade() throws Exception {
        phone.run("start .backup.MainBackUpActivityFR");
        // Listing and making the backup root run on separate threads at once. The listing must
        // finish once the root exists instead of waiting forever.
        CloudFSAgent agent = new CloudFSAgent(BackupFilesManager.getInstance());
        Thread listing = new Thread(agent::getBackupDirInfo);
        listing.start();
        new Thread(agent::getBackupRoot).start();
        until(() -> !listing.isAlive());
        assertTrue(Files.isDirectory(cloud));
    }

    @Test
    public void aWifiOnlyPhoneListsItsBackupsAndAnAbortAfterLeavingIsQuiet() throws Exception {
        String folder = backUp();
        // Drops the mobile network and leaves only a connected Wi-Fi network, so listing must work
        // over Wi-Fi alone.
        shadowOf(MainBackUpActivityFR.conMan).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(MainBackUpActivityFR.conMan).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        phone.run("click Restore");
        until(() -> phone.dialog() == null && !new File(local(), "MKDIR").exists());
        ListView list = phone.top().findViewById(android.R.id.list);
        assertEquals(folder, list.getItemAtPosition(0));
        RecoverFragment restore = (RecoverFragment) phone.top().getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof RecoverFragment).findFirst().get();
        // The abort is sent to the fragment's handler after its screen is left, and the short wait
        // lets it be handled without anything failing.
        phone.run("back");
        ((Handler) restore.mHandler).sendEmptyMessage(RecoverFragment.EVENT_CLOUD_ABORT);
        phone.run("wait 100");
    }

    @Test
    public void aFileInPlaceOfTheBackupFolderOrOfABackupListsNothing() throws Exception {
        phone.run("start .backup.MainBackUpActivityFR");
        // Replaces the backup root directory with a one-byte file. Both the backup list and a file
        // list opened on that path must then show nothing.
        wipe(local());
        local().getParentFile().mkdirs();
        Files.write(local().toPath(), new byte[] { 'x' });
        phone.run("click Restore");
        until(() -> phone.dialog() == null);
        assertEquals(0, ((ListView) phone.top().findViewById(android.R.id.list)).getCount());
        phone.run("start .backup.RecoverMinorListActivity com.zalmevik.cloud.backup.filename=" + local());
        assertEquals(0, ((ListView) phone.top().findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void elevenFilesAreRestoredAtOnceAndAStrayFileIsNotListed() throws Exception {
        phone.run("start .backup.MainBackUpActivityFR");
        // One backup folder holds eleven call files and a notes.txt that must not be listed.
        File dir = new File(local(), "20240101000000");
        dir.mkdirs();
        Files.write(new File(dir, "notes.txt").toPath(), new byte[] { 'x' });
        for (int n = 10; n <= 20; n++) {
            String call = "BEGIN:VCALL\nVERSION:1.0\nTYPE:1\nDATE:" + n + "\nNUMBER:555\nEND:VCALL\n\n";
            Files.write(new File(dir, "callhistory" + n + ".vcal").toPath(), call.getBytes(StandardCharsets.UTF_8));
        }
        phone.run("click Restore");
        until(() -> phone.dialog() == null);
        phone.run("click 20240101000000");
        ListView list = phone.top().findViewById(android.R.id.list);
        // Exactly 11 entries, one per call file, with notes.txt left out.
        assertEquals(11, list.getCount());
        for (int n = 0; n < 11; n++) {
            list.setItemChecked(n, true);
        }
        restore();
        // The seeded call plus the 11 restored ones make 12.
        assertEquals(12, column(CALLS, "date").size());
    }

    @Test
    public void withoutTheCloudNothingIsBackedUp() throws Exception {
        // The revoked token makes cloud access fail before any backup work starts.
        token("revoked");
        phone.run("start .backup.MainBackUpActivityFR", "click backup_btn");
        until(() -> lastToast().equals("Cannot reach the cloud; nothing was backed up"));
        assertEquals(0, cloudFolders().length);
        // No local backup may be left either. A missing root counts as empty.
        String[] kept = local().list();
        assertEquals(0, kept == null ? 0 : kept.length);
    }

    @Test
    public void aBackupKeptOnlyInTheCloudIsListedFetchedAndRestoredOnce() throws Exception {
        String folder = backUp();
        phone.run("back");
        // Both the local copy and the seeded rows are removed, so everything restored must come
        // from the cloud.
        wipe(local());
        for (String uri : new String[] { SMS, CALLS, BOOKMARKS, RAW_CONTACTS, DATA }) {
            resolver.delete(Uri.parse(uri), null, null);
        }
        phone.run("start .backup.MainBackUpActivityFR", "click Restore");
        until(() -> phone.dialog() == null);
        phone.run("click " + folder);
        // The wait ends when the TBD file is gone and no dialog is shown, which is when the fetch
        // is done.
        until(() -> !new File(local(), folder + "/TBD").exists() && phone.dialog() == null);
        assertEquals(RecoverMinorListActivity.class, phone.top().getClass());
        assertEquals(Arrays.asList(FILES), sorted(new File(local(), folder).list()));
        // the thread that fetched them has ended
        until(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getEnclosingClass() == RecoverMinorListActivity.class));
        // The summary lists kinds alphabetically, not in this click order. Unlike the backup
        // summary, it has no space before the count.
        phone.run("click Messages", "click Call log", "click Bookmarks", "click Contacts");
        restore();
        assertEquals("Restore finished\n\n"
                + "Bookmarks:OK1item(s)\nCall log:OK1item(s)\nContacts:OK1item(s)\nMessages:OK2item(s)", lastToast());
        assertEquals(Arrays.asList("Grüße,\nbis morgen", "On my way"), column(SMS, "body"));
        // The box types and read flags come back as they were seeded.
        assertEquals(Arrays.asList("1", "2"), column(SMS, "type"));
        assertEquals(Arrays.asList("5551234", "5559876"), column(SMS, "address"));
        assertEquals(Arrays.asList("0", "1"), column(SMS, "read"));
        assertEquals(Arrays.asList("1700000200000"), column(CALLS, "date"));
        assertEquals(Arrays.asList("http://example.org/"), column(BOOKMARKS, "url"));
        assertEquals(Arrays.asList("Zoë Smith", "5551234"), column(DATA, "data1"));

        // again: known messages, calls and bookmarks are skipped; contacts carry no key to match
        restore();
        // The second restore adds only the contact again. Messages, calls and bookmarks count 0,
        // and there are still two messages.
        assertEquals("Restore finished\n\n"
                + "Bookmarks:OK0item(s)\nCall log:OK0item(s)\nContacts:OK1item(s)\nMessages:OK0item(s)", lastToast());
        assertEquals(2, column(SMS, "body").size());
    }

    @Test
    public void calendarEventsComeBackWithTheirFieldsAndReminder() throws Exception {
        // Dentist lasts one hour (3600000 ms). Lunch starts a day later (86400000 ms) and ends
        // 90000000 ms after start, so it also lasts one hour.
        long start = 1700000400000L;
        long id = ContentUris.parseId(put(EVENTS, "calendar_id", 1, "title", "Dentist", "dtstart", start,
                "dtend", start + 3600000, "eventLocation", "Main St 1", "description", "Check-up", "hasAlarm", 1));
        put(REMINDERS, "event_id", id, "minutes", 15, "method", 1);
        put(EVENTS, "calendar_id", 1, "title", "Lunch", "dtstart", start + 86400000, "dtend", start + 90000000);
        String folder = backUp();
        assertTrue(lastToast(), lastToast().contains("\nCalendar:OK 2 item(s)\n"));
        String vcs = new String(Files.readAllBytes(cloud.resolve(folder).resolve("calendar.vcs")), StandardCharsets.UTF_8);
        // The file must be one 1.0 calendar with exactly two events. (?s) lets the dot cross line
        // ends, and the lazy .*? stops each block at its own END:VEVENT.
        assertTrue(vcs, vcs.matches("(?s)BEGIN:VCALENDAR\r\nVERSION:1.0\r\n(BEGIN:VEVENT.*?END:VEVENT\r\n){2}END:VCALENDAR\r\n"));
        resolver.delete(Uri.parse(EVENTS), null, null);
        resolver.delete(Uri.parse(REMINDERS), null, null);
        phone.run("click Restore");
        until(() -> phone.dialog() == null);
        phone.run("click " + folder, "click Calendar");
        restore();
        assertEquals("Restore finished\n\nCalendar:OK2item(s)", lastToast());
        assertEquals(Arrays.asList("Dentist", "Lunch"), column(EVENTS, "title"));
        assertEquals(Arrays.asList(start + "", start + 86400000 + ""), column(EVENTS, "dtstart"));
        assertEquals(Arrays.asList(start + 3600000 + "", start + 90000000 + ""), column(EVENTS, "dtend"));
        // Lunch had no location, description or alarm, so those come back as null and hasAlarm as
        // "0".
        assertEquals(Arrays.asList("Main St 1", null), column(EVENTS, "eventLocation"));
        assertEquals(Arrays.asList("Check-up", null), column(EVENTS, "description"));
        assertEquals(Arrays.asList("1", "0"), column(EVENTS, "hasAlarm"));
        assertEquals(Arrays.asList("15"), column(REMINDERS, "minutes"));
        // The reminder is linked again to the restored Dentist event's new id.
        assertEquals(column(EVENTS, "_id").get(0), column(REMINDERS, "event_id").get(0));
    }

    @Test
    public void aForeignVCard30IsRestoredAndADamagedFileReportedFailed() throws Exception {
        phone.run("start .backup.MainBackUpActivityFR");
        File dir = new File(local(), "20240101000000");
        dir.mkdirs();
        // The NOTE holds an escaped comma that must be restored as "a, b". The second card has
        // only FN.
        Files.write(new File(dir, "contact.vcf").toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\n"
                + "FN:Jane Doe\r\nTEL;TYPE=WORK:5552000\r\nNOTE:a\\, b\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Max\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        // A file with no messages makes the Messages part report failed without affecting
        // Contacts.
        Files.write(new File(dir, "sms.vmg").toPath(), "no messages".getBytes(StandardCharsets.UTF_8));
        phone.run("click Restore");
        until(() -> phone.dialog() == null);
        phone.run("click 20240101000000", "click Contacts", "click Messages");
        restore();
        assertEquals("Restore finished\n\nContacts:OK2item(s)\nMessages:failed", lastToast());
        List<String> data = column(DATA, "data1");
        // The first two data rows are the seeded contact's. The rest are Jane Doe's name, phone
        // and note, then Max.
        assertEquals(Arrays.asList("Jane Doe", "5552000", "a, b", "Max"), data.subList(2, data.size()));
        // Index 3 is the WORK phone row, stored with type 3.
        assertEquals("3", column(DATA, "data2").get(3));
        assertEquals(2, column(SMS, "body").size());
    }

    @Test
    public void deletingAFileOrABackupDeletesItInTheCloudToo() throws Exception {
        String folder = backUp();
        phone.run("click Restore");
        until(() -> phone.dialog() == null);
        // Deleting one file removes it both locally and in the cloud, leaving three of the four
        // files.
        phone.run("click " + folder, "longclick Messages", "dialog Delete", "dialog OK");
        until(() -> !Files.exists(cloud.resolve(folder).resolve("sms.vmg")));
        assertFalse(new File(local(), folder + "/sms.vmg").exists());
        assertEquals(3, cloud.resolve(folder).toFile().list().length);
        // Back leaves the delete mode first, not the screen
        phone.run("back", "click Select to delete", "back");
        assertTrue(phone.top() instanceof MainBackUpActivityFR);
        assertEquals(ListView.CHOICE_MODE_NONE, ((ListView) phone.top().findViewById(android.R.id.list)).getChoiceMode());
        // Enters delete mode, selects the backup, deletes it and confirms. The wait ends when the
        // cloud has no folders.
        phone.run("click Delete selected", "click Select to delete", "click " + folder, "click Delete selected", "dialog OK");
        until(() -> cloudFolders().length == 0);
        assertFalse(new File(local(), folder).exists());
    }

    @Test
    public void aDeleteMadeOfflineIsReplayedAtTheNextSync() throws Exception {
        String folder = backUp();
        token("revoked");
        phone.run("click Restore");
        until(() -> phone.dialog() == null);
        // With the token revoked, the local folder goes while the cloud keeps its copy, and DELDIR
        // remains.
        phone.run("longclick " + folder, "dialog Delete", "dialog OK", "wait 3000", "back");
        assertFalse(new File(local(), folder).exists());
        assertEquals(1, cloudFolders().length);
        assertTrue(new File(local(), "DELDIR").exists());
        token(token);
        phone.run("start .backup.MainBackUpActivityFR", "click Restore");
        // With the valid token back, reopening the restore list carries out the pending delete and
        // removes DELDIR.
        until(() -> cloudFolders().length == 0 && !new File(local(), "DELDIR").exists());
    }

    @Test
    public void aCancelledFetchLeavesTheBackupToFetchLater() throws Exception {
        String folder = backUp();
        phone.run("back");
        wipe(local());
        phone.run("start .backup.MainBackUpActivityFR", "click Restore");
        until(() -> phone.dialog() == null);
        // Each cloud request is delayed by 3000 ms, so the fetch is still running when Back and OK
        // cancel it. The finally block clears the delay so later tests run at normal speed.
        System.setProperty(PcsServer.LATENCY_PROPERTY, "3000");
        try {
            phone.run("click " + folder, "wait 500", "back", "dialog OK");
            until(() -> phone.top() instanceof MainBackUpActivityFR);
        } finally {
            System.clearProperty(PcsServer.LATENCY_PROPERTY);
        }
        // A cancelled fetch shows no error toast and leaves TBD, so clicking the backup again
        // fetches it in full.
        assertFalse(phone.toasts().contains("Cannot fetch the backup from the cloud"));
        assertTrue(new File(local(), folder + "/TBD").exists());
        phone.run("click " + folder);
        until(() -> !new File(local(), folder + "/TBD").exists() && phone.dialog() == null);
        assertEquals(RecoverMinorListActivity.class, phone.top().getClass());
        assertEquals(Arrays.asList(FILES), sorted(new File(local(), folder).list()));
    }
}
