/*
 * Screen-level tests for the local storage side of the app: the category menu, document and
 * application finders, the storage chooser, the card browser, notes, and the video, picture and
 * music screens. Each test drives a fresh Phone with script commands through run, then checks what
 * the user would see: the top screen, its list rows, dialogs, toasts, and the intents handed to
 * other apps. A few tests call static helpers such as the length filter, the time formatter and
 * the thumbnail maker directly. Sign-in state lives in AppState, so it is cleared after every test
 * along with closing the phone.
 */
package com.zalmevik.cloud.space.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannedString;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.pcs.BaiduPCSClientTest;
import com.zalmevik.cloud.AppState;
import com.zalmevik.cloud.Phone;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.space.HisenseCloudSpaceFr;
import com.zalmevik.cloud.space.local.app.LocalGallery;
import com.zalmevik.cloud.space.local.music.AlbumBrowserActivity;
import com.zalmevik.cloud.space.server.CloudFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The local space: category menu, category lists, storage chooser, browsers and media screens. */
@RunWith(RobolectricTestRunner.class)
public class LocalSpaceScreensTest {

    /**
     * Application context used for string resources, the content resolver and broadcasts; resource
     * lookups keep the expected texts in step with the app's own strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before
    public void setUp() {
        // A new Phone per test, so screens, toasts and recorded intents never carry over between
        // tests.
        phone = new Phone();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the phone and clearing AppState in this order leaves no open screens or
        // signed-in session for the next test.
        phone.close();
        AppState.clear();
    }

    /**
     * Resolves a path under the external storage directory; the assertions compare these files
     * with the /sdcard paths used in the scripts, so both must name the same place.
     */
    private static File sdcard(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /** The items of the screen's list: file names. */
    private List<String> rows() {
        // Reads the standard list of whatever screen is on top, so it works for every list screen
        // in these tests.
        ListView list = (ListView) phone.top().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int n = 0; n < list.getAdapter().getCount(); n++) {
            Object item = list.getAdapter().getItem(n);
            // File items are shown by name; any other item, such as a plain string row, falls back
            // to String.valueOf.
            rows.add(item instanceof File ? ((File) item).getName() : String.valueOf(item));
        }
        return rows;
    }

    private String emptyText() {
        // Text of the list's empty view, which the screens fill in when a category or card has
        // nothing to show.
        return ((TextView) phone.top().findViewById(android.R.id.empty)).getText().toString();
    }

    private Intent lastOtherApp() {
        // The most recent intent sent to another app; it throws if no app has been launched, which
        // makes a missing launch fail the test.
        return phone.otherApps.get(phone.otherApps.size() - 1);
    }

    private void signIn() throws Exception {
        // Signs in with a session that expires one hour from now, 3600000 ms, long enough for any
        // test that needs an upload target.
        AppState.signIn(BaiduPCSClientTest.signIn(), System.currentTimeMillis() + 3600000);
    }

    // ---- category menu and category lists ---------------------------------------------------

    @Test
    public void theSpaceScreenMenuOpensEachLocalScreen() throws Exception {
        // Each button must open its own screen, and back must return to the space screen so the
        // next button can be found there.
        phone.run("start .space.HisenseCloudSpaceFr");
        phone.run("click Phone");
        Object[][] buttons = { { "Pictures", LocalGallery.class }, { "Music", AlbumBrowserActivity.class },
                { "Videos", LocalVideoList.class }, { "Applications", CategorySearchFileActivity.class },
                { "Documents", CategorySearchFileActivity.class }, { "All files", HisenseLocalAll.class },
                { "Notes", LocalNotesListManager.class } };
        for (Object[] button : buttons) {
            phone.run("click " + button[0]);
            assertEquals(button[1], phone.top().getClass());
            phone.run("back");
            assertEquals(HisenseCloudSpaceFr.class, phone.top().getClass());
        }
    }

    @Test
    public void documentsComeFromTheIndexAndOpenInAViewerForTheirType() throws Exception {
        // Four index rows but only two readable documents: gone.pdf has no file and game.apk is
        // not a document, so neither may be listed, while the upper-case PDF extension still
        // counts.
        phone.run("file /sdcard/Documents/report.doc hello", "file /sdcard/b.PDF pdf", "file /sdcard/game.apk x",
                "insert content://media/external/file _data=/sdcard/Documents/report.doc title=report",
                "insert content://media/external/file _data=/sdcard/gone.pdf title=gone",
                "insert content://media/external/file _data=/sdcard/game.apk title=game",
                "insert content://media/external/file _data=/sdcard/b.PDF title=b",
                "start .space.local.CategorySearchFileActivity type=doc", "wait 1200");
        // Expected order is b.PDF then report.doc; the wait gives the background query time to
        // fill the list.
        assertEquals(Arrays.asList("b.PDF", "report.doc"), rows());
        assertEquals("Documents", phone.top().getActionBar().getTitle());
        phone.run("click report.doc", "dialog Open");
        // The viewer's MIME type follows the file extension: .doc gives the Word type and .PDF, in
        // upper case, still gives the PDF type.
        assertEquals("application/msword", lastOtherApp().getType());
        assertEquals(Uri.fromFile(sdcard("Documents/report.doc")), lastOtherApp().getData());
        phone.run("click b.PDF", "dialog Open");
        assertEquals("application/pdf", lastOtherApp().getType());
    }

    @Test
    public void applicationPackagesOpenInTheInstallerAndAnEmptyCategorySaysSo() throws Exception {
        // The package sits in Download, not the storage root, so the application category must
        // find it through the index rather than by place.
        phone.run("file /sdcard/Download/game.apk x",
                "insert content://media/external/file _data=/sdcard/Download/game.apk title=game",
                "start .space.local.CategorySearchFileActivity type=application", "wait 1200");
        assertEquals(Arrays.asList("game.apk"), rows());
        // Packages offer Install instead of Open and launch the installer MIME type.
        phone.run("click game.apk", "dialog Install");
        assertEquals("application/vnd.android.package-archive", lastOtherApp().getType());
        // The doc category has no entries here, so the empty view must show the no-file string.
        phone.run("back", "start .space.local.CategorySearchFileActivity type=doc", "wait 1200");
        assertEquals(app.getString(R.string.nofile), emptyText());
    }

    @Test
    public void deletingSelectedDocumentsRemovesTheirFiles() throws Exception {
        // A long click starts selection on a.txt and a plain click adds b.txt, giving two selected
        // documents for one delete.
        phone.run("file /sdcard/a.txt a", "file /sdcard/b.txt b",
                "insert content://media/external/file _data=/sdcard/a.txt title=a",
                "insert content://media/external/file _data=/sdcard/b.txt title=b",
                "start .space.local.CategorySearchFileActivity type=doc", "wait 1200",
                "longclick a.txt", "click b.txt", "menu Delete");
        // The confirmation text counts the selection: two selected rows give "Delete 2
        // documents?".
        assertEquals("Delete 2 documents?", ((TextView) phone.dialog().findViewById(R.id.diag_delete)).getText());
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs just one main-looper task, the positive button's work, so the deletion proceeds off
        // the main thread while later main-thread updates stay queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Polls until both files are gone; the thread does its deleting in the background, so
        // there is no call to wait on.
        while (sdcard("a.txt").exists() || sdcard("b.txt").exists()) {
            Thread.sleep(5);
        }
        // Extra time lets the deleting thread finish whatever it does after removing the files.
        Thread.sleep(100);
        // The delete thread is done and the main thread has not run: the list still matches its data.
        ListView list = (ListView) phone.top().findViewById(android.R.id.list);
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Now the queued main-thread work may run and refresh the list, which must end empty.
        phone.run("wait 300");
        assertFalse(sdcard("a.txt").exists());
        assertFalse(sdcard("b.txt").exists());
        assertEquals(0, rows().size());
    }

    // ---- document and application finders ---------------------------------------------------

    @Test
    public void renamingSelectedDocumentsGivesEachTheNameTypedInItsOwnDialog() throws Exception {
        // Three files in one folder; the list scan gives each a row map, and the spreadsheet is
        // the third row.
        phone.run("file /sdcard/Docs/a.txt a", "file /sdcard/Docs/b.txt b", "file /sdcard/Docs/sheet.xlsx s",
                "start .space.local.LocalDoclistManager", "wait 2000");
        Map<?, ?> sheet = (Map<?, ?>) ((ListView) phone.top().findViewById(android.R.id.list)).getItemAtPosition(2);
        // The row map keys its icon by docinfoicon; .xlsx must get the spreadsheet icon.
        assertEquals(R.drawable.file_icon_xls, sheet.get("docinfoicon"));
        // Renaming two selected files opens one dialog per file, in selection order: a.txt becomes
        // c.txt, then b.txt becomes d.txt.
        phone.run("longclick a.txt", "click b.txt", "menu Rename", "type EditText_PROM c.txt", "dialog OK",
                "type EditText_PROM d.txt", "dialog OK");
        assertEquals(new HashSet<>(Arrays.asList("c.txt", "d.txt", "sheet.xlsx")),
                new HashSet<>(Arrays.asList(sdcard("Docs").list())));
        phone.run("back", "click d.txt");
        // The renamed file keeps its content, one byte, so its detail dialog shows 1B.
        assertEquals("1B", ((TextView) phone.dialog().findViewById(R.id.detail_filesize)).getText());
    }

    @Test
    public void renamingAnApplicationAfterCancellingAnotherRenamesItAndAFailedRenameSaysSo() throws Exception {
        // Cancelling the first dialog leaves one.apk alone, and the next dialog, for two.apk,
        // still renames it to three.apk.
        phone.run("file /sdcard/Apps/one.apk 1", "file /sdcard/Apps/two.apk 2", "start .space.local.LocalApklistManager",
                "wait 2000", "longclick one.apk", "click two.apk", "menu Rename", "dialog Cancel",
                "type EditText_PROM three.apk", "dialog OK", "back", "click three.apk");
        assertEquals("1B", ((TextView) phone.dialog().findViewById(R.id.detail_filesize)).getText());
        // Typing nothing gives an empty name; the rename must fail, keep the file, and toast the
        // failure string.
        phone.run("dialog Cancel", "longclick three.apk", "menu Rename", "type EditText_PROM", "dialog OK");
        assertTrue(sdcard("Apps/three.apk").exists());
        assertEquals(app.getString(R.string.CLOUD_OP_FAIL_RENAME), phone.toasts().get(phone.toasts().size() - 1));
    }

    @Test
    public void theBackgroundDocumentScanGivesSpreadsheetsTheirIconAndPassesOnAFailedCall() throws Exception {
        phone.run("file /sdcard/Docs/sheet.xlsx s");
        // Runs the document scan directly; with a File folder it returns the list of row maps.
        List<?> found = (List<?>) LocalAsynMethodTask.createLocalTask(null, "getAllDocFilesForQuick", app,
                sdcard("Docs")).execute();
        assertEquals(R.drawable.file_icon_xls, ((Map<?, ?>) found.get(0)).get("docinfoicon"));
        try {
            // A String where a File is expected must surface as IllegalArgumentException rather
            // than be swallowed, so reaching fail means the error was lost.
            LocalAsynMethodTask.createLocalTask(null, "getAllDocFilesForQuick", app, "Docs").execute();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aPasteLongerThanTheByteLimitKeepsWhatFits() {
        // Limit of 10; pasting 12 characters into an empty field keeps the first 10.
        EditDialog.LengthFilter filter = new EditDialog.LengthFilter(10);
        assertEquals("abcdefghij", filter.filter("abcdefghijkl", 0, 12, new SpannedString(""), 0, 0).toString());
        // With "abc" already in the field, only 10 - 3 = 7 characters fit, so "defghijklm" is cut
        // to "defghij".
        assertEquals("defghij", filter.filter("defghijklm", 0, 10, new SpannedString("abc"), 3, 3).toString());
    }

    /**
     * Native graphics mode makes compress write a real PNG, so the file is a genuine image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageTheMediaStoreDoesNotTakeGivesNoUri() throws Exception {
        File image = sdcard("cat.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // When the media store does not accept the image, the insert helper returns null instead
        // of a Uri.
        assertNull(FileOperation.insertImageToDatabase(app.getContentResolver(), image.getPath(), "cat"));
    }

    // ---- storage chooser and the TF-card browser --------------------------------------------

    @Test
    public void theChooserOpensOnlyStorageThatIsThere() throws Exception {
        // The test phone has no internal storage, so choosing it only shows the not-present
        // dialog.
        phone.run("start .space.local.HisenseLocalAll", "click Phone storage");
        assertEquals(app.getString(R.string.local_internal_noexisted),
                ((TextView) phone.dialog().findViewById(R.id.diag_delete)).getText().toString());
        phone.run("dialog OK");
        // A read-only card counts as absent, just like no card at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        phone.run("click TF card");
        assertEquals(app.getString(R.string.local_sd_noexisted),
                ((TextView) phone.dialog().findViewById(R.id.diag_delete)).getText().toString());
        phone.run("dialog OK");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only a fully mounted card opens the card browser.
        phone.run("click TF card");
        assertEquals(TFFileManager.class, phone.top().getClass());
    }

    @Test
    public void theCardBrowserEntersFoldersAndBackStopsAtTheCardRoot() throws Exception {
        // Folders and a file at the card root; the expected listing is Alpha, beta, zeta.txt.
        phone.run("file /sdcard/zeta.txt z", "file /sdcard/Alpha/inner/x.txt x", "file /sdcard/beta/y.txt y",
                "start .space.local.HisenseLocalAll", "click TF card");
        assertEquals(Arrays.asList("Alpha", "beta", "zeta.txt"), rows());
        phone.run("click beta");
        assertEquals(Arrays.asList("y.txt"), rows());
        phone.run("click y.txt");
        // Clicking a file opens a detail dialog with its name and its one-byte size before any app
        // is launched.
        assertEquals("y.txt", ((TextView) phone.dialog().findViewById(R.id.detail_filename)).getText());
        assertEquals("1B", ((TextView) phone.dialog().findViewById(R.id.detail_filesize)).getText());
        phone.run("dialog Open");
        assertEquals("text/plain", lastOtherApp().getType());
        phone.run("back");
        assertEquals(Arrays.asList("Alpha", "beta", "zeta.txt"), rows());
        // After back, the folder just left, beta at index 1, is selected again.
        assertEquals(1, ((ListView) phone.top().findViewById(android.R.id.list)).getSelectedItemPosition());
        // At the card root, back leaves the browser for the chooser rather than going above the
        // card.
        phone.run("back");
        assertEquals(HisenseLocalAll.class, phone.top().getClass());
    }

    @Test
    public void theCardBrowserDeletesFoldersWithTheirContent() throws Exception {
        // old holds a nested folder, so the delete must remove the whole tree.
        phone.run("file /sdcard/keep.txt k", "file /sdcard/old/deep/a.txt a", "file /sdcard/old/b.txt b",
                "start .space.local.TFFileManager", "longclick old", "menu Delete");
        // One selected folder counts as one entry, whatever it contains.
        assertEquals("Delete 1 entry?", ((TextView) phone.dialog().findViewById(R.id.diag_delete)).getText());
        phone.run("dialog OK");
        assertFalse(sdcard("old").exists());
        assertEquals(Arrays.asList("keep.txt"), rows());
    }

    @Test
    public void theCardBrowserUploadsSelectedFilesButNotFolders() throws Exception {
        // Upload hands files to the cloud screen, which needs a signed-in session.
        signIn();
        phone.run("file /sdcard/a.txt a", "file /sdcard/b.txt b", "file /sdcard/dir/c.txt c",
                "start .space.local.TFFileManager", "longclick dir", "menu Upload");
        // A folder cannot be uploaded: a toast explains and the browser stays open.
        assertEquals(app.getString(R.string.local_folder_fail), phone.toasts().get(phone.toasts().size() - 1));
        assertEquals(TFFileManager.class, phone.top().getClass());
        // The two clicked files are the only streams sent, as one ACTION_SEND_MULTIPLE intent to
        // the cloud file screen.
        phone.run("click a.txt", "click b.txt", "menu Upload");
        Activity cloud = phone.top();
        assertEquals(CloudFileManager.class, cloud.getClass());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, cloud.getIntent().getAction());
        List<Uri> sent = cloud.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, sent.size());
        assertTrue(sent.contains(Uri.fromFile(sdcard("a.txt"))));
        assertTrue(sent.contains(Uri.fromFile(sdcard("b.txt"))));
    }

    @Test
    public void theCardBrowserFollowsTheCardBeingRemovedAndInserted() throws Exception {
        phone.run("file /sdcard/a.txt a", "start .space.local.TFFileManager");
        Uri card = Uri.fromFile(Environment.getExternalStorageDirectory());
        // Unmount is broadcast for the card's own path; the short wait lets the receiver run.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, card));
        phone.run("wait 20");
        assertEquals(0, rows().size());
        // While the card is away the list empties and the empty view shows the no-card string.
        assertEquals(app.getString(R.string.no_card), emptyText());
        // Mounting again must reload the card root on its own, with no user action.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        phone.run("wait 20");
        assertEquals(Arrays.asList("a.txt"), rows());
    }

    // ---- notes --------------------------------------------------------------------------------

    @Test
    public void notesListTheUploadFolderAndOpenOnlyNotes() throws Exception {
        // Notes come only from the Upload folder: other.note sits one level up and must not
        // appear.
        phone.run("file /sdcard/HiCloud/Notes/Upload/memo.note n", "file /sdcard/HiCloud/Notes/Upload/sub/plain.txt p",
                "file /sdcard/HiCloud/Notes/other.note o", "start .space.local.HisenseLocalAll",
                "start .space.local.LocalNotesListManager");
        // The subfolder is listed before the note file.
        assertEquals(Arrays.asList("sub", "memo.note"), rows());
        phone.run("click memo.note", "dialog Open");
        // Note files open with their own MIME type.
        assertEquals("application/note", lastOtherApp().getType());
        phone.run("click sub", "click plain.txt", "dialog Open");
        // Inside the subfolder a plain text file is not a note, so opening it only toasts
        // not-supported.
        assertEquals(app.getString(R.string.not_support_file_type), phone.toasts().get(phone.toasts().size() - 1));
        phone.run("back");
        // Back from the subfolder returns to the Upload listing, and back again leaves the notes
        // screen.
        assertEquals(Arrays.asList("sub", "memo.note"), rows());
        phone.run("back");
        assertEquals(HisenseLocalAll.class, phone.top().getClass());
    }

    @Test
    public void notesReturnToTheUploadFolderWhenTheCardComesBack() throws Exception {
        phone.run("file /sdcard/HiCloud/Notes/Upload/memo.note n", "start .space.local.LocalNotesListManager");
        // A mount broadcast makes the notes screen list the Upload folder again.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        phone.run("wait 20");
        assertEquals(Arrays.asList("memo.note"), rows());
    }

    // ---- videos, pictures, music ------------------------------------------------------------

    @Test
    public void videosPlayAndDeleteFromTheirRowMenu() throws Exception {
        // The index stores the duration in milliseconds: 65000 ms is 65 s, shown below as 1:05.
        phone.run("file /sdcard/Movies/trip.mp4 m",
                "insert content://media/external/video/media _data=/sdcard/Movies/trip.mp4 title=Trip duration=65000",
                "start .space.local.LocalVideoList");
        // The title carries the video count, 1 here and 0 after the delete.
        assertEquals("Videos (1)", phone.top().getTitle().toString());
        assertEquals("1:05", ((TextView) phone.top().findViewById(R.id.duration)).getText().toString());
        phone.run("click Trip");
        assertEquals(Uri.fromFile(sdcard("Movies/trip.mp4")), lastOtherApp().getData());
        assertEquals("video/mp4", lastOtherApp().getType());
        // The row's own menu button opens the delete; confirming removes the file and updates the
        // count.
        phone.run("click list_item_menu", "menu Delete", "dialog OK");
        assertFalse(sdcard("Movies/trip.mp4").exists());
        assertEquals("Videos (0)", phone.top().getTitle().toString());
    }

    @Test
    public void aVideoFrameAlreadyAtTheThumbnailSizeStaysDrawable() {
        String path = sdcard("Movies/small.mp4").getPath();
        // Gives the retriever a 96 by 96 frame at time 1 for this path, with no real video file.
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        // A frame already at the wanted size must be returned as is, not recycled.
        assertFalse(VideoListAdapter.createVideoThumbnail(path).isRecycled());
    }

    @Test
    public void picturesOpenInTheViewer() throws Exception {
        // Clicking a picture launches the viewer with its file Uri and JPEG type.
        phone.run("file /sdcard/DCIM/cat.jpg c",
                "insert content://media/external/images/media _data=/sdcard/DCIM/cat.jpg title=Cat",
                "start .space.local.app.LocalGallery", "click Cat");
        assertEquals(Uri.fromFile(sdcard("DCIM/cat.jpg")), lastOtherApp().getData());
        assertEquals("image/jpeg", lastOtherApp().getType());
    }

    @Test
    public void musicAlbumsListTheirSongsAndBackReturnsToTheAlbums() throws Exception {
        // Albums get ids 1 and 2 in insert order, so One belongs to Hits and Two to Quiet.
        phone.run("file /sdcard/Music/one.mp3 1",
                "insert content://media/external/audio/albums album=Hits artist=Band",
                "insert content://media/external/audio/albums album=Quiet artist=Other",
                "insert content://media/external/audio/media _data=/sdcard/Music/one.mp3 title=One album_id=1 track=1",
                "insert content://media/external/audio/media _data=/sdcard/Music/two.mp3 title=Two album_id=2 track=1",
                "start .space.local.music.AlbumBrowserActivity", "click Hits");
        // The Hits album lists just its one song.
        assertEquals(1, ((ListView) phone.top().findViewById(android.R.id.list)).getCount());
        phone.run("click One");
        assertEquals(Uri.fromFile(sdcard("Music/one.mp3")), lastOtherApp().getData());
        // Back from songs returns to the albums; the final back closes the album screen, leaving
        // no screen on top.
        phone.run("back", "click Quiet", "click Two", "back", "back");
        assertNull(phone.top());
    }

    @Test
    public void durationsShowMinutesUnderAnHourAndHoursAbove() {
        // Seconds under an hour show as m:ss: 5 gives 0:05 and 3599 gives 59:59.
        assertEquals("0:05", VideoUtils.makeTimeString(app, 5));
        assertEquals("59:59", VideoUtils.makeTimeString(app, 3599));
        // From an hour up the hours come first: 3725 s is 1 h, 2 min, 5 s, so 1:02:05.
        assertEquals("1:02:05", VideoUtils.makeTimeString(app, 3725));
    }
}
