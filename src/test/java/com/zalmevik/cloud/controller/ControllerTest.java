/*
 * Drives each kind of Controller request through its queues against files that PcsServer keeps on
 * disk, and checks both the monitor's report and the files that result. Every test starts signed
 * in, with a new server folder holding apps/a/x.txt (the five bytes of hello) and a newly built
 * Controller. Listing and single commands report through monitor subclasses whose onStatusChanged
 * counts down the shared latch done, and await blocks on that latch. The Ex transfer calls take no
 * monitor, so those tests poll the disk and the download adapter instead, idling the main looper
 * while they wait.
 */
package com.zalmevik.cloud.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSClientTest;
import com.baidu.pcs.BaiduPCSFileTransferTask;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;
import com.zalmevik.cloud.AppState;
import com.zalmevik.cloud.space.server.cloudop.OpRetrieveFolderContent;
import com.zalmevik.cloud.space.server.cloudop.RetrieveFolderContentOpListener;
import com.zalmevik.cloud.space.server.domain.CloudFolderContent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PcsServer;

/** Each kind of request of Controller, run on its queue against the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    /**
     * Holds the local side of transfers and thumbnails; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private Path root;
    private Controller controller;
    /**
     * Shared by every monitor a test makes; it is replaced before each request so that a count
     * left over from an earlier command cannot open it.
     */
    private CountDownLatch done;

    @Before
    public void setUp() throws Exception {
        AppState.signIn(BaiduPCSClientTest.signIn(), 0);
        // A new folder for every test, so files written by one test never show up in another
        // test's listings or capacity.
        root = PcsServer.freshFolder();
        Files.createDirectories(root.resolve("apps/a"));
        Files.write(root.resolve("apps/a/x.txt"), "hello".getBytes(StandardCharsets.UTF_8));
        // a Controller of this test's application, not the one an earlier test made
        Field instance = Controller.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Controller.initialize(context, Controller.DataFetchMode.STANDARD_MODE);
        controller = Controller.instance();
        controller.reset();
    }

    @After
    public void tearDown() throws Exception {
        AppState.clear();
    }

    /** Waits until the monitor's command reported its end. */
    private <M extends Controller.Monitor> M await(M monitor) throws InterruptedException {
        // Fails the test instead of hanging when fewer ends than the latch's count arrive within
        // 20 s, and returns the same monitor so that a getter can be chained.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return monitor;
    }

    private Controller.MonitorCommandFileDirBrowser browser() {
        // Each call arms a new one-count latch, so it has to come before the request it watches;
        // in requestGetFileList(..., monitor = browser()) the argument is evaluated first, which
        // keeps that order.
        done = new CountDownLatch(1);
        return controller.new MonitorCommandFileDirBrowser() {
            public void onStatusChanged(int id, int status) {
                // Only status 2 counts down, the status that await treats as the end; any other
                // report leaves the latch closed.
                if (status == 2) done.countDown();
            }
        };
    }

    private static List<String> paths(List<PCSCommonFileInfo> list) {
        List<String> paths = new ArrayList<String>();
        for (PCSCommonFileInfo info : list) {
            paths.add(info.path);
        }
        // Sorted so that the asserts do not depend on the order in which the server lists entries.
        Collections.sort(paths);
        return paths;
    }

    /** Polls until the file is there, running what the tasks post to the main thread. */
    private static void waitForFile(Path file) throws InterruptedException {
        waitFor(() -> Files.exists(file));
        // Asserts again after polling, because waitFor gives up silently once its time runs out.
        assertTrue(file.toString(), Files.exists(file));
    }

    /** Lets the workers and the main looper run until done holds, 20 s at most. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of 10 ms make the 20 s limit; idling the main looper each round runs the
        // callbacks that tasks posted there, which do not run while the test thread only sleeps.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private BaiduPCSFileTransferTask onlyDownloadTask() {
        // Refreshed first so that the adapter holds the current tasks; exactly one download task
        // is expected, and it is read as item 0.
        controller.refreshDownloadList();
        assertEquals(1, controller.mFileDownloadAdapter.getCount());
        return (BaiduPCSFileTransferTask) controller.mFileDownloadAdapter.getItem(0);
    }

    @Test
    public void getFileListListsOrServesTheDiffCache() throws Exception {
        Controller.MonitorCommandFileDirBrowser monitor = browser();
        controller.requestGetFileList("/apps/a", monitor);
        // In STANDARD_MODE the listing comes from the server.
        assertEquals(Arrays.asList("/apps/a/x.txt"), paths(await(monitor).getNodeList()));

        controller.setDataFetchMode(Controller.DataFetchMode.FAST_MODE);
        controller.requestGetFileList("/apps/a", monitor = browser());
        assertEquals(Arrays.asList("/apps/a/x.txt"), paths(await(monitor).getNodeList()));
        // y.txt is written straight to disk after the FAST_MODE listing has filled the cache; the
        // next request still shows only x.txt, so it was answered from that cache.
        Files.write(root.resolve("apps/a/y.txt"), new byte[1]);
        controller.requestGetFileList("/apps/a", monitor = browser());
        assertEquals(Arrays.asList("/apps/a/x.txt"), paths(await(monitor).getNodeList()));
    }

    @Test
    public void dirRefreshListsFromTheCloud() throws Exception {
        controller.setDataFetchMode(Controller.DataFetchMode.FAST_MODE);
        Controller.MonitorCommandFileDirBrowser monitor = browser();
        controller.requestGetFileList("/apps/a", monitor);
        await(monitor);
        Files.write(root.resolve("apps/a/y.txt"), new byte[1]);
        done = new CountDownLatch(1);
        Controller.MonitorCommandDirRefresh refresh = controller.new MonitorCommandDirRefresh() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        // The refresh goes to the server and sees y.txt; the FAST_MODE listing after it shows
        // y.txt as well, so the refresh also updated what later listings are served from.
        controller.requestDirRefresh("/apps/a", refresh);
        assertEquals(Arrays.asList("/apps/a/x.txt", "/apps/a/y.txt"), paths(await(refresh).getNodeList()));
        controller.requestGetFileList("/apps/a", monitor = browser());
        assertEquals(Arrays.asList("/apps/a/x.txt", "/apps/a/y.txt"), paths(await(monitor).getNodeList()));
    }

    @Test
    public void createFolderMakesIt() throws Exception {
        done = new CountDownLatch(1);
        Controller.MonitorCommandFileMkdir monitor = controller.new MonitorCommandFileMkdir() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        controller.requestCreateFolder("/apps/b", monitor);
        assertTrue(await(monitor).isSuccess());
        // /apps already exists from setUp, so only the last level is new.
        assertTrue(Files.isDirectory(root.resolve("apps/b")));
    }

    @Test
    public void deleteCloudContentRemovesOrReportsNotFound() throws Exception {
        done = new CountDownLatch(1);
        Controller.MonitorCommandFileRemove monitor = controller.new MonitorCommandFileRemove() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        controller.requestDeleteCloudContent(Arrays.asList("/apps/a/x.txt"), monitor);
        assertTrue(await(monitor).isSuccess());
        assertFalse(Files.exists(root.resolve("apps/a/x.txt")));
        done = new CountDownLatch(1);
        // Deleting the same path a second time reports error code 31066 instead of success.
        controller.requestDeleteCloudContent(Arrays.asList("/apps/a/x.txt"), monitor);
        assertEquals("31066", await(monitor).getErrorCode());
    }

    @Test
    public void editCloudContentRenames() throws Exception {
        done = new CountDownLatch(1);
        Controller.MonitorCommandEditCloudContent monitor = controller.new MonitorCommandEditCloudContent() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        controller.requestEditCloudContent("/apps/a/x.txt", "/apps/a/z.txt", monitor);
        assertTrue(await(monitor).isSuccess());
        assertTrue(Files.exists(root.resolve("apps/a/z.txt")));
    }

    @Test
    public void operateCloudContentCopiesAndMoves() throws Exception {
        done = new CountDownLatch(1);
        Controller.MonitorCommandOperateCloudContent monitor = controller.new MonitorCommandOperateCloudContent() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        PCSFileFromToInfo info = new PCSFileFromToInfo();
        info.from = "/apps/a/x.txt";
        info.to = "/apps/c.txt";
        // By the asserts, the call with 1 leaves x.txt in place, or else the second call from
        // x.txt could not succeed; the call with 0 then writes d.txt and removes x.txt.
        controller.requestOperateCloudContent(1, Arrays.asList(info), monitor);
        assertTrue(await(monitor).isSuccess());
        info.to = "/apps/d.txt";
        done = new CountDownLatch(1);
        controller.requestOperateCloudContent(0, Arrays.asList(info), monitor);
        assertTrue(await(monitor).isSuccess());
        assertTrue(Files.exists(root.resolve("apps/c.txt")));
        assertTrue(Files.exists(root.resolve("apps/d.txt")));
        assertFalse(Files.exists(root.resolve("apps/a/x.txt")));
    }

    @Test
    public void obtainCapacityGivesTotalAndUsed() throws Exception {
        done = new CountDownLatch(1);
        Controller.MonitorCommandObtainCapacity monitor = controller.new MonitorCommandObtainCapacity() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        controller.requestObtainCapacity(monitor);
        // Used is 5 because the new folder holds only x.txt with its five bytes.
        assertEquals(5, await(monitor).getUsed());
        assertTrue(monitor.getTotal() > 5);
    }

    @Test
    public void getThumbnailSavesTheScaledImage() throws Exception {
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", root.resolve("apps/p.png").toFile());
        String saveTo = local.getRoot() + "/thumbs/p.png";
        done = new CountDownLatch(1);
        Controller.MonitorCommandGetThumbnail monitor = controller.new MonitorCommandGetThumbnail() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        // A 200×100 PNG fitted into 96×96 keeps its 2:1 shape: the width becomes 96 and the height
        // 96 × 100 / 200 = 48, which the asserts check.
        controller.requestGetThumbnail("/apps/p.png", 100, 96, 96, saveTo, monitor);
        assertTrue(await(monitor).isSuccess());
        Bitmap thumb = BitmapFactory.decodeFile(saveTo);
        assertEquals(96, thumb.getWidth());
        assertEquals(48, thumb.getHeight());
    }

    @Test
    public void fileUploadAndDownloadOnTheirQueues() throws Exception {
        File source = local.newFile("s.txt");
        Files.write(source.toPath(), "sent".getBytes(StandardCharsets.UTF_8));
        // Count 2 because one monitor watches both the plain and the backup upload, each on its
        // own queue; await returns only after both have reported status 2.
        done = new CountDownLatch(2);
        Controller.MonitorCommandFileUpload up = controller.new MonitorCommandFileUpload() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        controller.requestFileUpload(source.getPath(), "/apps/s1.txt", false, up);
        controller.requestBackupFileUpload(source.getPath(), "/apps/s2.txt", false, up);
        assertTrue(await(up).isSuccess());
        // Re-armed before the downloads, which fetch the two files the uploads just wrote.
        done = new CountDownLatch(2);
        Controller.MonitorCommandFileDownload down = controller.new MonitorCommandFileDownload() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        controller.requestFileDownload("/apps/s1.txt", local.getRoot() + "/r1.txt", false, down);
        controller.requestBackupFileDownload("/apps/s2.txt", local.getRoot() + "/r2.txt", false, down);
        assertTrue(await(down).isSuccess());
        for (String name : new String[] { "r1.txt", "r2.txt" }) {
            assertEquals("sent", new String(Files.readAllBytes(new File(local.getRoot(), name).toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void fileUploadExAndDownloadExRunAsTasks() throws Exception {
        File source = local.newFile("s.txt");
        Files.write(source.toPath(), "sent".getBytes(StandardCharsets.UTF_8));
        // Completion is seen only through the files on disk and the task lists.
        controller.requestFileUploadEx(source.getPath(), "/apps/s.txt");
        controller.requestFileDownloadEx("/apps/a/x.txt", local.getRoot() + "/dl/x.txt");
        waitForFile(root.resolve("apps/s.txt"));
        waitForFile(local.getRoot().toPath().resolve("dl/x.txt"));
        controller.refreshUploadList();
        // One upload task: the Ex upload requested above.
        assertEquals(1, controller.mFileUploadAdapter.getCount());
        // the file is in place a moment before its task is marked done
        waitFor(() -> onlyDownloadTask().getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_DONE);
        assertEquals(BaiduPCSFileTransferTask.STATE_TASK_DONE, onlyDownloadTask().getCurrentState());
    }

    @Test
    public void reloadZombieFileTransferTaskRestartsCutShortTasks() throws Exception {
        Path target = local.getRoot().toPath().resolve("x.txt");
        controller.requestFileDownloadEx("/apps/a/x.txt", target.toString());
        waitForFile(target);
        // Marks the finished task as still in transfer in the task database and deletes its file;
        // reset must then restart that task and write the file again.
        BaiduPCSTaskDBManager.updateTaskState(context, onlyDownloadTask().getmTaskId(),
                BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION, 0);
        Files.delete(target);
        controller.reset();
        waitForFile(target);
    }

    @Test
    public void taskControlPausesResumesAndRemoves() throws Exception {
        Path target = local.getRoot().toPath().resolve("late.txt");
        // /apps/late.txt is not on the server yet, so the download fails; the loop polls the list
        // until the task reaches STATE_TASK_TRANSACTION_FAILED, for 20 s at most.
        controller.requestFileDownloadEx("/apps/late.txt", target.toString());
        BaiduPCSFileTransferTask task = null;
        for (int i = 0; i < 2000 && (task == null || task.getCurrentState() != BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_FAILED); i++) {
            Thread.sleep(10);
            controller.refreshDownloadList();
            task = (BaiduPCSFileTransferTask) controller.mFileDownloadAdapter.getItem(0);
        }
        controller.pauseBaiduFileTask(task.getmTaskId());
        // The pause shows at once on the task object the adapter returned.
        assertEquals(BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_PAUSE, task.getCurrentState());
        // The file appears on the server only now, so a resumed run can succeed.
        Files.write(root.resolve("apps/late.txt"), new byte[3]);
        // a resume while the failed run still reports is refused (39006), so it is tried again
        for (int i = 0; i < 2000 && task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_PAUSE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            controller.resumeBaiduFileTask(task.getmTaskId());
            Thread.sleep(10);
        }
        waitForFile(target);
        controller.removeBaiduFileTask(task.getmTaskId());
        controller.refreshDownloadList();
        // Removing the task leaves the download list empty.
        assertEquals(0, controller.mFileDownloadAdapter.getCount());
    }

    @Test
    public void aMissingFolderIsCreatedOn31066AndListed() throws Exception {
        final List<CloudFolderContent> listed = new ArrayList<CloudFolderContent>();
        // Called directly, outside Controller, on a folder that does not exist; the fail callback
        // is left empty, so a failure shows up as the loop below timing out.
        new OpRetrieveFolderContent("/apps/a/new", "0", new RetrieveFolderContentOpListener() {
            public void onFolderContentSuccess(String path, CloudFolderContent content) {
                listed.add(content);
            }

            public void onFolderContentFail(String path, int errno) {
            }
        }).execute();
        // The listener is reached through the main looper, so it is idled while polling;
        // listed.get(0) fails if nothing arrived within 20 s.
        for (int i = 0; i < 2000 && listed.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(Files.isDirectory(root.resolve("apps/a/new")));
        assertEquals(0, listed.get(0).getFiles().size());
    }

    @Test
    public void cancelDropsAQueuedCommand() throws Exception {
        // A count of 2 for two mkdirs that share this monitor; cancelling the second one by the id
        // that requestCreateFolder returned leaves only one end, so the one-second wait must time
        // out while b exists and c does not.
        done = new CountDownLatch(2);
        Controller.MonitorCommandFileMkdir monitor = controller.new MonitorCommandFileMkdir() {
            public void onStatusChanged(int id, int status) {
                if (status == 2) done.countDown();
            }
        };
        controller.requestCreateFolder("/apps/b", monitor);
        controller.cancelMission(2, controller.requestCreateFolder("/apps/c", monitor));
        assertFalse(done.await(1, TimeUnit.SECONDS));
        assertTrue(Files.isDirectory(root.resolve("apps/b")));
        assertFalse(Files.exists(root.resolve("apps/c")));
    }
}
