/*
 * Drives the cloud screens on a Phone against files that PcsServer keeps on disk, so each action
 * is checked both on screen and in the server folder cloud. setUp seeds Document with the folders
 * A/B and the files a.txt (5 bytes) and b.txt (3 bytes), signs in with a token valid for an hour
 * and resets the Controller. Steps run through phone.run, while idle and until let the app work
 * until a progress dialog closes or a condition holds, failing after 10 s. The first group follows
 * each user job; the second checks the name, size, count and type rules and how the screens react
 * to errors and to a revoked token.
 */
package com.zalmevik.cloud.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.baidu.oauth.BaiduOAuth;
import com.baidu.pcs.BaiduPCSClientTest;
import com.zalmevik.cloud.AppState;
import com.zalmevik.cloud.HiCloud;
import com.zalmevik.cloud.Phone;
import com.zalmevik.cloud.R;
import com.zalmevik.cloud.controller.Controller;
import com.zalmevik.cloud.controller.TaskManagerFr;
import com.zalmevik.cloud.login.Login;
import com.zalmevik.cloud.space.server.CloudFileManager;
import com.zalmevik.cloud.space.server.CloudFileOpInprogressDialog;
import com.zalmevik.cloud.space.server.CloudFileManagerForUpload;
import com.zalmevik.cloud.space.server.Util;
import com.zalmevik.cloud.space.server.domain.CloudFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.PcsServer;

/**
 * The cloud screens on a Phone against the storage stand-in: the space screen's categories, the
 * browser's jobs, uploads by share, and the rules and error reactions they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudScreensTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private Phone phone;
    /** The app's cloud root on the stand-in's disk. */
    private Path cloud;
    private String token;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        AppState.seenGuide();
        // mbRootPath starts with a slash; stripping it keeps resolve under the new folder, since
        // Path.resolve given an absolute path returns that path instead.
        cloud = PcsServer.freshFolder().resolve(HiCloud.mbRootPath.substring(1));
        Files.createDirectories(cloud.resolve("Document/A/B"));
        write(cloud.resolve("Document/b.txt"), "bee");
        write(cloud.resolve("Document/a.txt"), "hello");
        // The live token is kept so that a test can revoke it later at the server.
        token = BaiduPCSClientTest.signIn();
        signIn(token);
    }

    @After
    public void tearDown() throws Exception {
        phone.close();
        AppState.clear();
    }

    private static void signIn(String value) {
        // 3600000 ms puts the expiry one hour from now; Controller.reset follows every sign-in,
        // the revoked one included.
        AppState.signIn(value, System.currentTimeMillis() + 3600000);
        Controller.instance().reset();
    }

    private static void write(Path path, String text) throws Exception {
        Files.createDirectories(path.getParent());
        Files.write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Lets the app and the server work until done holds, 10 s at most. */
    private void until(BooleanSupplier done) throws Exception {
        // 100 rounds of "wait 100" make the 10 s limit; the final assert fails the test when the
        // condition never held.
        for (int n = 0; n < 100 && !done.getAsBoolean(); n++) {
            phone.run("wait 100");
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean toasted(int id) {
        // ShadowToast matches any toast shown with that text, even if a later toast followed,
        // which lastToast would miss.
        return ShadowToast.showedToast(text(id));
    }

    /** Runs the steps, then lets the app work until its progress dialog is gone. */
    private void idle(String... steps) throws Exception {
        phone.run(steps);
        // The short wait lets a progress dialog opened by the steps appear before the loop checks
        // for it.
        phone.run("wait 100");
        until(() -> !(phone.dialog() instanceof ProgressDialog));
    }

    /** Opens a category of the space screen and waits for its listing. */
    private void open(String category) throws Exception {
        idle("start .space.HisenseCloudSpaceFr");
        idle("click " + category);
        assertTrue(phone.top() instanceof CloudFileManager);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (CloudFile file : ((CloudFileManager) phone.top()).getModel().getFiles()) {
            names.add(file.getName());
        }
        return names;
    }

    private String lastToast() {
        List<String> toasts = phone.toasts();
        // Returns null when nothing was toasted, so a comparison reports a mismatch instead of
        // throwing.
        return toasts.isEmpty() ? null : toasts.get(toasts.size() - 1);
    }

    private String text(int id) {
        return app.getString(id);
    }

    /** The page of the task manager that the last notification opens. */
    private int notifiedPage() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification id 0 and the intent its content PendingIntent holds; the result is -1
        // when the page extra is absent.
        Notification note = shadowOf(nm).getNotification(0);
        Intent intent = shadowOf(note.contentIntent).getSavedIntent();
        assertEquals(TaskManagerFr.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("targetTaskPage", -1);
    }

    private String message() {
        return ((TextView) phone.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static File phoneFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    // ---- the jobs ---------------------------------------------------------------------------

    @Test
    public void aCategoryOpensItsCloudFolderFoldersFirst() throws Exception {
        open("Documents");
        assertEquals("Documents", phone.top().getTitle());
        // The Documents category shows the cloud folder Document.
        assertEquals(Arrays.asList("A", "a.txt", "b.txt"), names());
        // listing the root made the seven category folders
        for (String folder : new String[] { "Picture", "Music", "Video", "Application", "All", "Notes" }) {
            assertTrue(folder, Files.isDirectory(cloud.resolve(folder)));
        }
        // the space screen's progress dialog, hidden after the listing, holds no activity
        Field dialogs = CloudFileOpInprogressDialog.class.getDeclaredField("dlgMap");
        dialogs.setAccessible(true);
        assertTrue(((Map<?, ?>) dialogs.get(null)).isEmpty());
    }

    @Test
    public void picturesShowAGridOfThumbnailsKeptOutOfTheGallery() throws Exception {
        Files.createDirectories(cloud.resolve("Picture"));
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", cloud.resolve("Picture/p.png").toFile());
        open("Pictures");
        // Pictures show in the grid; the thumbnail lands under the local thumb folder, which also
        // gets a .nomedia file.
        assertTrue(phone.top().findViewById(R.id.cloudFileGrid).isShown());
        until(() -> new File(Util.getLocalThumbFolder() + "Picture/p.png").isFile());
        assertTrue(new File(Util.getLocalThumbFolder(), ".nomedia").isFile());
    }

    @Test
    public void subFoldersOpenBackReturnsAndNewFoldersStopAtTheDepthLimit() throws Exception {
        open("Documents");
        idle("click A");
        assertEquals(Arrays.asList("B"), names());
        // New folder is allowed in Document/A but disabled one level deeper, in Document/A/B.
        assertTrue(phone.top().findViewById(R.id.ImageButton_NewFolder).isEnabled());
        idle("click B");
        assertFalse(phone.top().findViewById(R.id.ImageButton_NewFolder).isEnabled());
        idle("back");
        // Each back climbs one folder; the third one below leaves the browser for the space
        // screen.
        idle("back");
        assertEquals(Arrays.asList("A", "a.txt", "b.txt"), names());
        phone.run("back");
        assertEquals(HisenseCloudSpaceFr.class, phone.top().getClass());
    }

    @Test
    public void detailsDownloadAFileAndNotifyTheDownloadPage() throws Exception {
        open("Documents");
        phone.run("click a.txt");
        // 5B is the size of hello.
        assertEquals("5B", ((TextView) phone.dialog().findViewById(R.id.detail_filesize)).getText().toString());
        phone.run("dialog Download");
        assertEquals(text(R.string.msg_add_to_taskmgr), lastToast());
        assertEquals(TaskManagerFr.TASK_TYPE_DOWNLOAD, notifiedPage());
        File local = new File(Util.getLocalFolderPath(Util.docType), "a.txt");
        // Polled by length, since the file may exist before all five bytes are in.
        until(() -> local.length() == 5);
        assertEquals("hello", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void musicIsPlayedFromAStreamLinkByAPlayerApp() throws Exception {
        write(cloud.resolve("Music/s.mp3"), "tune");
        open("Music");
        phone.run("click s.mp3", "dialog Play");
        until(() -> !phone.otherApps.isEmpty());
        Intent play = phone.otherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The type follows the .mp3 name, and the data URL streams the file straight from the
        // server.
        assertEquals("audio/mpeg", play.getType());
        try (InputStream in = new URL(play.getDataString()).openStream()) {
            assertEquals("tune", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void selectAllDownloadsTheFilesAndLeavesOutFolders() throws Exception {
        open("Documents");
        // Select all takes in folder A too; the download leaves it out with the
        // filter_support_folder_share toast and fetches both files, 5 and 3 bytes.
        phone.run("longclick b.txt", "click ImageButton_SelectAll");
        idle("menu Download");
        assertTrue(toasted(R.string.filter_support_folder_share));
        until(() -> new File(Util.getLocalFolderPath(Util.docType), "a.txt").length() == 5
                && new File(Util.getLocalFolderPath(Util.docType), "b.txt").length() == 3);
    }

    @Test
    public void newFolderTakesAFreeDefaultName() throws Exception {
        open("Documents");
        idle("click ImageButton_NewFolder", "dialog OK");
        phone.run("click ImageButton_NewFolder");
        // The first OK made New folder, so the next dialog proposes New folder-2.
        assertEquals("New folder-2", ((TextView) phone.dialog().findViewById(R.id.create_filename)).getText().toString());
        idle("dialog OK");
        assertTrue(Files.isDirectory(cloud.resolve("Document/New folder")));
        assertTrue(Files.isDirectory(cloud.resolve("Document/New folder-2")));
        assertTrue(names().contains("New folder-2"));
    }

    @Test
    public void renameMovesTheFileOnTheServer() throws Exception {
        open("Documents");
        idle("longclick a.txt", "menu Rename", "type rename_edittext c.txt", "dialog OK");
        // The renamed entry keeps a.txt's place, so the list is not sorted again after a rename.
        assertEquals(Arrays.asList("A", "c.txt", "b.txt"), names());
        assertTrue(Files.exists(cloud.resolve("Document/c.txt")));
        assertFalse(Files.exists(cloud.resolve("Document/a.txt")));
    }

    @Test
    public void deleteRemovesTheSelectionAfterConfirming() throws Exception {
        open("Documents");
        idle("longclick a.txt", "menu Delete", "dialog OK");
        assertEquals(text(R.string.CLOUD_OP_DELETE_SUCCESS), lastToast());
        assertEquals(Arrays.asList("A", "b.txt"), names());
        assertFalse(Files.exists(cloud.resolve("Document/a.txt")));
    }

    @Test
    public void cutAndPasteMovesAFileThatCanThenBeDeletedThere() throws Exception {
        open("Documents");
        phone.run("longclick a.txt", "menu Cut");
        // The cut file stays marked while the user browses into A, where Paste under More moves
        // it.
        idle("click A");
        idle("click ImageButton_More", "menu Paste");
        assertEquals(text(R.string.CLOUD_OP_CUT_SUCCESS), lastToast());
        assertTrue(Files.exists(cloud.resolve("Document/A/a.txt")));
        assertFalse(Files.exists(cloud.resolve("Document/a.txt")));
        idle("longclick a.txt", "menu Delete", "dialog OK");
        assertEquals(text(R.string.CLOUD_OP_DELETE_SUCCESS), lastToast());
        assertFalse(Files.exists(cloud.resolve("Document/A/a.txt")));
    }

    @Test
    public void copyAndPasteKeepsTheClipboardAndRefusesATakenName() throws Exception {
        open("Documents");
        phone.run("longclick a.txt", "menu Copy");
        idle("click A");
        idle("click ImageButton_More", "menu Paste");
        assertEquals(text(R.string.CLOUD_OP_PASET_SUCCESS), lastToast());
        assertTrue(Files.exists(cloud.resolve("Document/A/a.txt")));
        assertTrue(Files.exists(cloud.resolve("Document/a.txt")));
        // The clipboard still holds a.txt after the copy, so a second Paste tries the same name
        // and is refused.
        phone.run("click ImageButton_More", "menu Paste");
        assertEquals(text(R.string.ERR_FILENAME_CONFLICT), lastToast());
    }

    @Test
    public void shareSendsLinksThatServeTheFileAndRefusesFolders() throws Exception {
        open("Documents");
        idle("longclick A", "menu Share");
        // Folders cannot be shared.
        assertEquals(text(R.string.not_support_folder_share), lastToast());
        phone.run("longclick a.txt", "menu Share");
        // the links go out as text; this app is the phone's only taker of shared text
        until(() -> phone.top() instanceof CloudFileManagerForUpload);
        String shared = phone.top().getIntent().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.startsWith(text(R.string.server_file_share)));
        // The link follows the share prefix, and fetching it returns hello.
        String link = shared.substring(text(R.string.server_file_share).length()).trim();
        try (InputStream in = new URL(link).openStream()) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void refreshShowsWhatChangedElsewhere() throws Exception {
        open("Documents");
        write(cloud.resolve("Document/new.txt"), "n");
        phone.run("back");
        idle("click Documents");
        // Reopening the category shows the earlier listing without new.txt; only Refresh fetches
        // it from the server.
        assertFalse(names().contains("new.txt"));
        idle("click ImageButton_More", "menu Refresh");
        assertTrue(names().contains("new.txt"));
    }

    @Test
    public void theTaskManagerButtonOpensTheDownloadPage() throws Exception {
        open("Documents");
        phone.run("click ImageButton_taskmanager");
        assertEquals(TaskManagerFr.class, phone.top().getClass());
        // Navigation index 1 is the download page.
        assertEquals(1, phone.top().getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void aShareFromAnotherAppUploadsIntoTheCategoryOfItsType() throws Exception {
        // "file" makes a phone file with the given text, here the three bytes png, and "share"
        // offers it to this app; the .png type picks Pictures.
        idle("file /sdcard/pic.png png", "share /sdcard/pic.png");
        assertEquals(CloudFileManagerForUpload.class, phone.top().getClass());
        assertEquals("Pictures", phone.top().getTitle());
        phone.run("click upload");
        // The upload screen closes itself once the upload is queued.
        until(() -> phone.top() == null);
        assertEquals(text(R.string.msg_add_to_taskmgr), lastToast());
        assertEquals(TaskManagerFr.TASK_TYPE_UPLOAD, notifiedPage());
        until(() -> cloud.resolve("Picture/pic.png").toFile().length() == 3);
    }

    @Test
    public void aShareFromTheLocalScreensMakesAMissingFolderAndUploadsThere() throws Exception {
        open("Documents");
        // Music is removed so that the upload screen meets a missing folder.
        Files.delete(cloud.resolve("Music"));
        phone.run("file /sdcard/n.mp3 note", "file /sdcard/m.mp3 more");
        // Util.doShare is called directly, as the local screens call it, with two mp3 files.
        Util.doShare(phone.top(), new ArrayList<>(Arrays.asList(Uri.fromFile(phoneFile("n.mp3")),
                Uri.fromFile(phoneFile("m.mp3")))));
        idle();
        assertEquals("Music", phone.top().getTitle());
        // 31066: the folder was made, then listed
        assertTrue(Files.isDirectory(cloud.resolve("Music")));
        phone.run("click upload");
        // Upload leads back to a CloudFileManager whose title is no longer Music, and both files
        // then reach the server.
        until(() -> phone.top() instanceof CloudFileManager && !(phone.top().getTitle().equals("Music")));
        until(() -> Files.exists(cloud.resolve("Music/n.mp3")) && Files.exists(cloud.resolve("Music/m.mp3")));
    }

    @Test
    public void anInvalidTokenOnTheSpaceScreenLogsOutAndReloads() throws Exception {
        // The server does not know this token; after the message, OK and 3.2 s, the token is gone
        // and Login is on top.
        signIn("revoked");
        idle("start .space.HisenseCloudSpaceFr");
        assertEquals(text(R.string.invalid_access_token), message());
        phone.run("dialog OK", "wait 3200");
        assertNull(HiCloud.getToken());
        assertEquals(Login.class, phone.top().getClass());
    }

    @Test
    public void aTokenRevokedWhileBrowsingLogsOutOnRefresh() throws Exception {
        open("Documents");
        // Revokes the live token at the server while the listing is already shown, so only the
        // next request runs into it.
        assertTrue(new BaiduOAuth().logout(token));
        idle("click ImageButton_More", "menu Refresh");
        assertEquals(text(R.string.invalid_access_token), message());
        phone.run("dialog OK", "wait 3200");
        assertNull(HiCloud.getToken());
        assertEquals(Login.class, phone.top().getClass());
    }

    // ---- rules and error paths --------------------------------------------------------------

    @Test
    public void namesMustBeFilledFreeOfReservedCharactersNewAndWithin64Units() throws Exception {
        open("Documents");
        // a clashes with the folder A, and B.TXT below clashes with b.txt, so the conflict check
        // ignores case.
        String[][] cases = { { "", text(R.string.ERR_FOLDER_NAME_CANNT_BE_EMPTY) },
                { "x?y", text(R.string.ERR_FOLDER_NAME_INVALID) }, { "a", text(R.string.ERR_FILENAME_CONFLICT) } };
        for (String[] c : cases) {
            phone.run("click ImageButton_NewFolder", "type create_filename " + c[0], "dialog OK");
            assertEquals(c[1], message());
            phone.run("dialog Cancel");
        }
        phone.run("longclick a.txt", "menu Rename", "type rename_edittext B.TXT", "dialog OK");
        assertEquals(text(R.string.ERR_FILENAME_CONFLICT), message());
        phone.run("dialog Cancel", "click ImageButton_NewFolder", "type create_filename " + "x".repeat(70));
        // 70 x's are cut to 64 characters.
        assertEquals(64, ((TextView) phone.dialog().findViewById(R.id.create_filename)).getText().length());
        phone.run("type create_filename " + "\u00e9".repeat(40));
        // 40 é's are cut to 32, so each é counts as two of the 64 units: 32 × 2 = 64.
        assertEquals(32, ((TextView) phone.dialog().findViewById(R.id.create_filename)).getText().length());
    }

    @Test
    public void downloadsRefuseLongNamesFilesOnThePhoneAndTooLittleSpace() throws Exception {
        // 61 + 4 = 65 characters, refused for downloads and, later, for shares.
        String longName = "n".repeat(61) + ".txt";
        write(cloud.resolve("Document/" + longName), "x");
        try (RandomAccessFile big = new RandomAccessFile(cloud.resolve("Document/big.bin").toFile(), "rw")) {
            big.setLength(new File(Util.getLocalStorageRoot()).getUsableSpace() + (1L << 30)); // 1 GB over: other programs change the free space meanwhile
        }
        // A local b.txt already exists, so downloading b.txt is refused.
        write(new File(Util.getLocalFolderPath(Util.docType), "b.txt").toPath(), "old");
        open("Documents");
        String[][] cases = { { longName, text(R.string.file_name_too_long) },
                { "b.txt", text(R.string.file_is_already_exist) }, { "big.bin", text(R.string.NO_ENOUGH_SPACE_IN_SDCARD) } };
        for (String[] c : cases) {
            phone.run("click " + c[0], "dialog Download");
            assertEquals(c[1], lastToast());
        }
        phone.run("wait 500");
        // Half a second later, neither refused file has appeared locally.
        assertFalse(new File(Util.getLocalFolderPath(Util.docType), longName).exists());
        assertFalse(new File(Util.getLocalFolderPath(Util.docType), "big.bin").exists());
    }

    @Test
    public void sharesAreCheckedForCountSizeNameAndType() throws Exception {
        StringBuilder many = new StringBuilder("share");
        // n runs from 0 to 100, which makes 101 files, one over the 100-task limit that the toast
        // names.
        for (int n = 0; n <= 100; n++) {
            phone.run("file /sdcard/many/" + n + ".txt x");
            many.append(" /sdcard/many/").append(n).append(".txt");
        }
        idle(many.toString());
        assertEquals(text(R.string.max_task_100), lastToast());
        phone.run("file /sdcard/empty.txt", "share /sdcard/empty.txt");
        assertEquals(text(R.string.ERR_FILE_CONTENT_CANNT_BE_EMPTY), message());
        try (RandomAccessFile big = new RandomAccessFile(phoneFile("big.txt"), "rw")) {
            // 2L << 30 is 2 GiB, the size the message names as 2G.
            big.setLength(2L << 30);
        }
        phone.run("dialog OK", "share /sdcard/big.txt");
        assertEquals(text(R.string.ERR_FILE_SIZE_EXCEEDS_LIMTT) + "2G", message());
        String longName = "n".repeat(61) + ".txt";
        phone.run("dialog OK", "file /sdcard/" + longName + " x", "share /sdcard/" + longName);
        assertEquals(text(R.string.not_support_long_name), lastToast());
        // A share holding only the over-long name closes the upload screen.
        assertNull(phone.top());
        // With a valid file beside it, the long name is filtered out and slides.ppt goes to
        // Documents by its type.
        idle("file /sdcard/slides.ppt p", "share /sdcard/slides.ppt /sdcard/" + longName);
        assertEquals(text(R.string.filter_support_long_name), lastToast());
        assertEquals("Documents", phone.top().getTitle());
        phone.run("click upload");
        until(() -> Files.exists(cloud.resolve("Document/slides.ppt")));
        // slides.ppt is now on the server, so sharing and uploading it again is refused as already
        // existing.
        idle("wait 500", "share /sdcard/slides.ppt");
        phone.run("click upload");
        assertEquals(text(R.string.file_is_already_exist), lastToast());
        // a shared content URI that no provider answers, or whose row is gone, gives no file and no name
        Uri gone = Uri.parse("content://com.example.gone/files/1");
        assertNull(Util.getFileFromUri(app.getContentResolver(), gone));
        assertNull(Util.getFileNameFromUri(app.getContentResolver(), gone));
        Uri removed = Uri.parse("content://media/external/images/media/999");
        assertNull(Util.getFileFromUri(app.getContentResolver(), removed));
        assertNull(Util.getFileNameFromUri(app.getContentResolver(), removed));
    }
}
