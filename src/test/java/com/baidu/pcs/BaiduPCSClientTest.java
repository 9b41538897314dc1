/*
 * Drives each BaiduPCSClient call against PcsServer and checks the answers both through the client
 * and in the server's folder on disk. Each test signs in through BaiduOAuth first, and the client
 * keeps that token. Each test also gets a new empty folder from PcsServer.freshFolder, which
 * serves as the remote root. A file placed there as "apps/x" is listed remotely as "/apps/x", and
 * files the client uploads can be read back from the same folder. signIn is public and static so
 * that BaiduPCSFileClientTest can reuse it.
 */
package com.baidu.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.oauth.BaiduOAuth;
import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSDiffResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSDifferEntryInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PcsServer;
import stubs.StandIns;

/** Each call of the facade against the storage stand-in, over a fresh folder. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPCSClientTest {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    private Path root;
    private final BaiduPCSClient api = new BaiduPCSClient();

    /** Signs in through the sign-in stand-in and gives the token. */
    public static String signIn() throws Exception {
        // The loop below sleeps 10 ms and then idles the main looper so that callbacks posted
        // there can run. It gives up after 500 rounds, about 5 seconds, and then returns null.
        StandIns.start();
        final String[] token = new String[1];
        new BaiduOAuth().startOAuth(RuntimeEnvironment.getApplication(), "key", new BaiduOAuth.OAuthListener() {
            public void onException(String msg) {
                // Throwing here makes a sign-in error fail the test instead of leaving the token
                // null.
                throw new AssertionError(msg);
            }

            public void onComplete(BaiduOAuth.BaiduOAuthResponse response) {
                token[0] = response.getAccessToken();
            }

            public void onCancel() {
            }
        });
        for (int i = 0; token[0] == null && i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return token[0];
    }

    /**
     * Creates any missing parent folders and then writes the text as UTF-8, replacing any existing
     * file. A path such as "apps/a/x.txt" is taken relative to the given root.
     */
    static Path put(Path root, String path, String text) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Turns listings into strings that are easy to compare: folders end with "/" and files end
     * with ":" and their size, so the one-byte file k becomes "/apps/k:1".
     */
    private static List<String> paths(List<PCSCommonFileInfo> list) {
        List<String> paths = new ArrayList<String>();
        for (PCSCommonFileInfo info : list) {
            paths.add(info.path + (info.isDir ? "/" : ":" + info.size));
        }
        return paths;
    }

    /**
     * For codes of 400 and up, HttpURLConnection throws from getInputStream, so the body is read
     * from getErrorStream instead. The result is the code, a space and the body, such as "200
     * linked".
     */
    private static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return connection.getResponseCode() + " " + new String((connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        api.setAccessToken(signIn());
        // Each test gets a new folder, so no test sees files that another one left behind.
        root = PcsServer.freshFolder();
    }

    @Test
    public void managesFoldersAndFollowsTheirChanges() throws Exception {
        // x.txt holds 5 bytes ("hello") and k holds 1; the listing and quota checks below rely on
        // these sizes.
        put(root, "apps/a/x.txt", "hello");
        put(root, "apps/k", "k");
        assertEquals(0, api.makeDir("/apps/a/sub").status.errorCode);
        // Making the same folder a second time does not succeed silently; it answers 31061.
        assertEquals(31061, api.makeDir("/apps/a/sub").status.errorCode);
        PCSDiffResponse all = api.diff();
        // The five entries match apps, apps/a, apps/a/sub, x.txt and k. The cursor of this diff is
        // kept so that later only the changes made after this point are asked for.
        assertEquals(5, all.entries.size());

        // The copy, move and rename together leave a new 5-byte file w.txt directly under /apps,
        // while x.txt stays in apps/a.
        assertEquals(0, api.copy("/apps/a/x.txt", "/apps/a/sub/y.txt").status.errorCode);
        assertEquals(0, api.move("/apps/a/sub/y.txt", "/apps/z.txt").status.errorCode);
        assertEquals(0, api.rename("/apps/z.txt", "w.txt").status.errorCode);
        // Sorting by name puts a before k before w.txt, and desc gives the exact reverse, so
        // folders are not kept first.
        assertEquals(Arrays.asList("/apps/a/", "/apps/k:1", "/apps/w.txt:5"), paths(api.list("/apps", "name", "asc").list));
        assertEquals(Arrays.asList("/apps/w.txt:5", "/apps/k:1", "/apps/a/"), paths(api.list("/apps", "name", "desc").list));
        assertEquals(5, api.meta("/apps/w.txt").commonFileInfo.size);
        // The query X.T finds x.txt, so matching ignores case and works on parts of names. With
        // true the search reaches into apps/a; with false, no name directly in /apps contains x.t.
        assertEquals(Arrays.asList("/apps/a/x.txt:5"), paths(api.search("X.T", "/apps", true).list));
        assertTrue(api.search("x.t", "/apps", false).list.isEmpty());
        BaiduPCSActionInfo.PCSQuotaResponse quota = api.quota();
        // Used space is the sum of the file sizes: x.txt 5 + k 1 + w.txt 5 = 11.
        assertEquals(11, quota.used);
        assertTrue(quota.total > quota.used);

        assertEquals(0, api.deleteFile("/apps/a/x.txt").errorCode);
        // The delete removes the file from the server folder on disk, not only from listings.
        assertFalse(Files.exists(root.resolve("apps/a/x.txt")));
        List<String> changes = new ArrayList<String>();
        // A diff from the earlier cursor returns only what changed since then, with each entry
        // marked as deleted or not.
        for (PCSDifferEntryInfo entry : api.diff(all.cursor).entries) {
            changes.add((entry.isDeleted ? "-" : "+") + entry.commonFileInfo.path);
        }
        assertTrue(changes.toString(), changes.containsAll(Arrays.asList("-/apps/a/x.txt", "+/apps/w.txt")));
        // k was not touched after the cursor was taken, so it must not show up as a change.
        assertFalse(changes.toString(), changes.contains("+/apps/k"));
    }

    @Test
    public void answersTheErrorsTheScreensRead() {
        // A missing path answers 31066 both when listing it and when deleting it.
        assertEquals(31066, api.list("/apps/none", "name", "asc").status.errorCode);
        assertEquals(31066, api.deleteFile("/apps/none").errorCode);
        // With a token the server does not know, a call answers 110 and carries a message that a
        // screen can show.
        api.setAccessToken("not a token");
        BaiduPCSActionInfo.PCSListInfoResponse list = api.list("/apps", "name", "asc");
        assertEquals(110, list.status.errorCode);
        assertNotNull(list.status.message);
    }

    @Test
    public void uploadsAndDownloads() throws Exception {
        File a = local.newFile("a.txt");
        Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        // progress keeps the last bytes and total that were reported. An interval of 0 asks for
        // every report, and toContinue returning true lets the transfer go on.
        final long[] progress = new long[2];
        BaiduPCSStatusListener listener = new BaiduPCSStatusListener() {
            public void onProgress(long bytes, long total) {
                progress[0] = bytes;
                progress[1] = total;
            }

            public long progressInterval() {
                return 0;
            }

            public boolean toContinue() {
                return true;
            }
        };
        assertEquals(0, api.uploadFile(a.getPath(), "/apps/up/a.txt", listener).status.errorCode);
        // The last report for the 5-byte upload is 5 of 5.
        assertArrayEquals(new long[] { 5, 5 }, progress);
        // Uploading to an existing path without the overwrite option answers 31061 and keeps the
        // old content.
        assertEquals(31061, api.uploadFile(a.getPath(), "/apps/up/a.txt").status.errorCode);
        Files.write(a.toPath(), "second".getBytes(StandardCharsets.UTF_8));
        // With overwrite, the new 6-byte content replaces the old one, as the server folder on
        // disk shows.
        assertEquals(0, api.uploadFile(a.getPath(), "/apps/up/a.txt",
                BaiduPCSActionInfo.PCSUploadSameNameFile.overwrite).status.errorCode);
        assertEquals("second", new String(Files.readAllBytes(root.resolve("apps/up/a.txt")), StandardCharsets.UTF_8));

        File b = local.newFile("b.txt");
        Files.write(b.toPath(), "instant".getBytes(StandardCharsets.UTF_8));
        // Before b.txt has been uploaded, cloudMatch for its content answers 31079.
        assertEquals(31079, api.cloudMatch(b.getPath(), "/apps/up/b.txt").status.errorCode);
        assertEquals(0, api.cloudMatchAndUploadFile(b.getPath(), "/apps/up/b.txt").status.errorCode);
        // Once the content of b.txt is on the server, cloudMatch to c.txt succeeds and creates
        // c.txt with the same bytes.
        assertEquals(0, api.cloudMatch(b.getPath(), "/apps/up/c.txt").status.errorCode);
        assertEquals("instant", new String(Files.readAllBytes(root.resolve("apps/up/c.txt")), StandardCharsets.UTF_8));

        String dir = local.getRoot().getPath();
        assertEquals(0, api.downloadFile("/apps/up/a.txt", dir + "/d1.txt", listener).errorCode);
        assertEquals(0, api.downloadFileFromStream("/apps/up/b.txt", dir + "/d2.txt").errorCode);
        assertEquals(0, api.downloadFileAsMP4360P("/apps/up/c.txt", dir + "/d3.txt").errorCode);
        // A batch download of /apps/up puts its files under batch/up/..., so the folder keeps its
        // own name below the target.
        assertEquals(0, api.batchDownloadFile("/apps/up", dir + "/batch").errorCode);
        // Each pair is a path under the local folder and the text expected there; b.txt from the
        // batch is not checked.
        for (String[] expected : new String[][] { { "d1.txt", "second" }, { "d2.txt", "instant" },
                { "d3.txt", "instant" }, { "batch/up/a.txt", "second" }, { "batch/up/c.txt", "instant" } }) {
            assertEquals(expected[1], new String(Files.readAllBytes(new File(dir, expected[0]).toPath()), StandardCharsets.UTF_8));
        }
        // A missing remote file makes the download fail with 31066.
        assertEquals(31066, api.downloadFile("/apps/none", dir + "/d4.txt").errorCode);
        // a file that is no archive does not unpack as a success
        BaiduPCSActionInfo.PCSSimplefiedResponse unzipped = new BaiduPCSActionInfo.PCSSimplefiedResponse();
        // unZipToCurrentPath reports through the response passed in. a.txt holds plain text, so
        // errorCode becomes -1.
        BaiduPCSFileHelper.unZipToCurrentPath(a.getPath(), unzipped);
        assertEquals(-1, unzipped.errorCode);
    }

    @Test
    public void servesThumbnailsLinksAndTokenLogin() throws Exception {
        Files.createDirectories(root.resolve("apps"));
        // Writes a blank 200 by 100 PNG into the server folder.
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", root.resolve("apps/p.png").toFile());
        // Asking for at most 96 by 96 keeps the 2:1 ratio: the width of 200 scales to 96 and the
        // height of 100 to 48.
        BaiduPCSActionInfo.PCSThumbnailResponse thumb = api.thumbnail("/apps/p.png", 96, 96, 80);
        assertEquals(0, thumb.status.errorCode);
        assertEquals(96, thumb.bitmap.getWidth());
        assertEquals(48, thumb.bitmap.getHeight());

        put(root, "apps/t.txt", "linked");
        assertEquals("200 linked", read(api.createFileLink("/apps/t.txt").links.get(0)));
        assertEquals("200 linked", read(api.createWebFileLink("/apps/t.txt").links.get(0)));
        // The file's inode number, read through the unix:ino attribute, is used as its fs_id. This
        // needs a file system that provides that attribute.
        String fsId = Files.getAttribute(root.resolve("apps/t.txt"), "unix:ino").toString();
        String byId = api.createWebFileLink(new ArrayList<String>(Arrays.asList(fsId))).links.get(0);
        assertEquals(0, api.deleteFileLink(fsId).errorCode);
        // After the link is deleted by fs_id, the URL made from that id answers 404.
        assertTrue(read(byId).startsWith("404"));

        HttpURLConnection login = (HttpURLConnection) new URL(api.getTokenLoginUrl("http://localhost/back")).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be checked instead of
        // the page they point to.
        login.setInstanceFollowRedirects(false);
        assertEquals(302, login.getResponseCode());
        assertEquals("http://localhost/back", login.getHeaderField("Location"));
    }

    @Test
    public void listsMediaAndRunsOfflineDownloads() throws Exception {
        // Each file holds its own name, so every file is 5 bytes and d.txt contains "d.txt".
        for (String name : new String[] { "a.jpg", "b.mp3", "c.mp4", "d.txt", "e.pdf" }) {
            put(root, "apps/m/" + name, name);
        }
        // Each stream lists only files of its type by extension: jpg for images, mp3 for audio and
        // mp4 for video.
        assertEquals(Arrays.asList("/apps/m/a.jpg:5"), paths(api.imageStream().list));
        assertEquals(Arrays.asList("/apps/m/b.mp3:5"), paths(api.audioStreamWithLimit(0, 5).list));
        assertEquals(Arrays.asList("/apps/m/c.mp4:5"), paths(api.videoStream().list));
        // The documents are d.txt and e.pdf. With a start of 1 and a limit of 1, only the second
        // one, e.pdf, is returned.
        assertEquals(2, api.docStream().list.size());
        assertEquals(Arrays.asList("/apps/m/e.pdf:5"), paths(api.docStreamWithLimit(1, 1).list));

        String link = api.createFileLink("/apps/m/d.txt").links.get(0);
        // The offline download fetches a link to d.txt and saves it as /apps/offline/got.txt. The
        // call returns a task id right away, before the work is done.
        String id = api.cloudDownload(link, "/apps/offline", 0, 0, "got.txt").taskId;
        BaiduPCSActionInfo.PCSCloudDownloadTaskInfo task = null;
        // The status is polled every 10 ms while it stays 1, for up to 200 rounds (about 2
        // seconds), and must then be 0.
        for (int i = 0; i < 200 && (task == null || task.status == 1); i++) {
            Thread.sleep(10);
            task = api.queryCloudDownloadTaskStatus(new String[] { id }).list.get(0);
        }
        assertEquals(0, task.status);
        assertEquals(link, task.sourceUrl);
        assertEquals(5, api.queryCloudDownloadTaskProgress(new String[] { id }).list.get(0).finishedSize);
        assertEquals("d.txt", new String(Files.readAllBytes(root.resolve("apps/offline/got.txt")), StandardCharsets.UTF_8));
        // The newest task is the last one in the task list.
        assertEquals(id, api.cloudDownloadTaskList().list.get(api.cloudDownloadTaskList().list.size() - 1).taskId);
        assertEquals(0, api.cancelCloudDownloadTask(id).status.errorCode);
        // A second download of the same link to the same got.txt ends with status 7 instead of 0.
        assertEquals(7, waitFor(api.cloudDownload(link, "/apps/offline", 0, 0, "got.txt").taskId));
    }

    /**
     * Starts at 1 so the loop runs at least once. Returns the status the task has once it leaves
     * 1, or after about 2 seconds.
     */
    private int waitFor(String id) throws InterruptedException {
        int status = 1;
        for (int i = 0; i < 200 && status == 1; i++) {
            Thread.sleep(10);
            status = api.queryCloudDownloadTaskStatus(new String[] { id }).list.get(0).status;
        }
        return status;
    }
}
