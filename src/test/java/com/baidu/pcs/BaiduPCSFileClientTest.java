/*
 * Runs BaiduPCSFileClient download and upload tasks end to end against PcsServer. Each test signs
 * in, gets a new server folder containing apps, and builds a file client; tearDown destroys the
 * client so the next start begins anew. Tasks report asynchronously to Recorder, which appends to
 * thread-safe lists and counts down the latch done whenever a task succeeds or fails. A test
 * therefore sets done to the number of tasks it waits for before starting them. The restart test
 * shows that tasks are kept through BaiduPCSTaskDBManager and reloaded when the client is built
 * again.
 */
package com.baidu.pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.pcs.file.BaiduPCSFileTaskListener;
import com.baidu.pcs.file.BaiduPCSTaskDBManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PcsServer;

/** The transfer manager with its download and upload tasks against the storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaiduPCSFileClientTest {

    @Rule
    public TemporaryFolder local = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private Path root;
    private String token;
    private BaiduPCSFileClient client;
    /**
     * Uses CopyOnWriteArrayList because tasks append from their own threads while the test reads.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<Integer>();
    private final List<Long> progress = new CopyOnWriteArrayList<Long>();
    /**
     * Each test sets this before starting tasks, because the Recorder counts it down.
     */
    private CountDownLatch done;

    /** Records what tasks report; done counts the completions. */
    private class Recorder implements BaiduPCSFileTaskListener {
        public long progressInterval() {
            return 0;
        }

        public void onProgress(BaiduPCSFileTransferTask task, long current, long total) {
            progress.add(current);
        }

        public void onStatus(BaiduPCSFileTransferTask task, int errorCode, String msg) {
            statuses.add(errorCode);
            // Counting down on failure too means a failing task ends the wait at once instead of
            // after the 20-second timeout. A pause report such as 39006 does not count down.
            if (errorCode == 0 || task.getCurrentState() == BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_FAILED) {
                done.countDown();
            }
        }
    }

    private BaiduPCSFileClient start() {
        // Builds a client with the signed-in token. The tests call it again after
        // destroyBaiduPCSFileClient to stand for an app restart.
        return new BaiduPCSClient().initializeAndGetBaiduPCSFileClient(context, 1, 1, token, "user");
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeded with the size, so the same size always gives the same bytes and a failing run can
        // be repeated exactly.
        new Random(size).nextBytes(data);
        return data;
    }

    @Before
    public void setUp() throws Exception {
        token = BaiduPCSClientTest.signIn();
        root = PcsServer.freshFolder();
        Files.createDirectories(root.resolve("apps"));
        client = start();
    }

    @After
    public void tearDown() {
        new BaiduPCSClient().destroyBaiduPCSFileClient();
    }

    @Test
    public void transfersAreStoredAndReloadedAtStart() throws Exception {
        byte[] data = bytes(100000);
        Files.write(root.resolve("apps/r.bin"), data);
        File up = local.newFile("up.bin");
        Files.write(up.toPath(), data);
        String down = local.getRoot() + "/down.bin";
        done = new CountDownLatch(2);
        long downId = client.startFileTask(context, new BaiduPCSFileDownloadTask(context, down, "/apps/r.bin", new Recorder()));
        long upId = client.startFileTask(context, new BaiduPCSFileUploadTask(context, up.getPath(), "/apps/up.bin", new Recorder()));
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Both tasks report only success, in whatever order, so the list is two zeros.
        assertEquals("[0, 0]", statuses.toString());
        assertArrayEquals(data, Files.readAllBytes(new File(down).toPath()));
        assertArrayEquals(data, Files.readAllBytes(root.resolve("apps/up.bin")));

        // Removes the upload, marks the finished download as in transaction, then destroys and
        // rebuilds the client to see what the store gives back.
        client.removeTask(upId);
        BaiduPCSTaskDBManager.updateTaskState(context, downId, BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION, 0);
        new BaiduPCSClient().destroyBaiduPCSFileClient();
        client = start();
        List<BaiduPCSFileTransferTask> tasks = client.getMemoryFileTaskList();
        assertEquals(1, tasks.size());
        BaiduPCSFileTransferTask task = tasks.get(0);
        assertTrue(task instanceof BaiduPCSFileDownloadTask);
        assertEquals(downId, task.getmTaskId());
        assertEquals(down, task.getFilePath());
        assertEquals(data.length, task.getmSize());
        // A task stored as in transaction comes back pending, not running, with its id, path and
        // size unchanged. The removed upload does not come back.
        assertEquals(BaiduPCSFileTransferTask.STATE_TASK_PENDING, task.getCurrentState());
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        // 1 << 20 is 1048576 bytes, so progress is reported well before the end.
        byte[] data = bytes(1 << 20);
        Files.write(root.resolve("apps/big.bin"), data);
        String down = local.getRoot() + "/big.bin";
        final long[] id = new long[1];
        final long[] pausedAt = new long[1];
        done = new CountDownLatch(1);
        BaiduPCSFileTransferTask task = new BaiduPCSFileDownloadTask(context, down, "/apps/big.bin", new Recorder() {
            @Override
            public void onProgress(BaiduPCSFileTransferTask t, long current, long total) {
                super.onProgress(t, current, total);
                // Only the first report pauses the task and asks it at once to start again; after
                // that pausedAt stays set.
                if (pausedAt[0] == 0) {
                    pausedAt[0] = current;
                    client.pauseTask(id[0]);
                    client.startTask(id[0]);
                }
            }
        });
        id[0] = client.startFileTask(context, task);
        // Waits up to 5 seconds until there is a status and the task is paused. The only status so
        // far must be 39006 from the pause, so the quick start request did not keep it running.
        for (int i = 0; i < 500 && (statuses.isEmpty() || task.getCurrentState() != BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_PAUSE); i++) {
            Thread.sleep(10);
        }
        assertEquals("[39006]", statuses.toString());
        assertTrue(pausedAt[0] < data.length);
        int reported;
        // Start is asked again every 10 ms for as long as the status list grew during the request,
        // up to 100 statuses. The loop ends once a request goes by without a new status.
        do {
            Thread.sleep(10);
            reported = statuses.size();
            client.startTask(id[0]);
        } while (statuses.size() > reported && reported < 100);

        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(0, (int) statuses.get(statuses.size() - 1));
        // The second progress report, the first one after resuming, is beyond the pause point, so
        // the download went on from there instead of starting over.
        assertTrue(progress.toString(), progress.get(1) > pausedAt[0]);
        assertArrayEquals(data, Files.readAllBytes(new File(down).toPath()));
    }

    @Test
    public void missingRemoteFileFailsTheDownload() throws Exception {
        done = new CountDownLatch(1);
        BaiduPCSFileTransferTask task = new BaiduPCSFileDownloadTask(context, local.getRoot() + "/none.bin",
                "/apps/none.bin", new Recorder());
        client.startFileTask(context, task);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The failure is reported once as 31066 and is also recorded on the task, both as its
        // state and as its extra info.
        assertEquals("[31066]", statuses.toString());
        assertEquals(BaiduPCSFileTransferTask.STATE_TASK_TRANSACTION_FAILED, task.getCurrentState());
        assertEquals(BaiduPCSFileTransferTask.EXTRAINFONUM_FILE_NOT_EXIST, task.getExtraInfoNum());
    }
}
