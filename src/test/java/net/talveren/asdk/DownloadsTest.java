/*
 * Robolectric tests that run DownloadManager and ResourceManager against a local stub server and
 * assert on a log of their callbacks. The test class is itself the listener of both managers, and
 * each callback appends one line of text to events. Tests poll that list with until, which idles
 * the main looper between polls so that callbacks posted there are delivered. Download manager
 * lines read as event type number, URL and a detail, while resource manager lines start with a
 * word such as started or completed.
 */
package net.talveren.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import net.talveren.asdk.api.downloader.DownloadManager;
import net.talveren.asdk.api.resource.ResourceManager;
import net.talveren.asdk.core.concurrent.ITaskExecutor;
import net.talveren.asdk.core.concurrent.TaskExecutorFactory;
import net.talveren.asdk.stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest implements DownloadManager.OnDownloadEventListener, ResourceManager.OnResourceEventListener {
    /**
     * Callbacks may come from other threads, hence the synchronized list; JUnit makes a fresh
     * instance per test, so each test starts with an empty log.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Turns true once any callback runs off the main looper's thread, and stays true for the rest
     * of the test.
     */
    private volatile boolean offMainThread;
    private PlatformServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start(0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The query gives the body size in bytes and a delay; file("a.bin", 5, 0) yields
     * .../files/a.bin?size=5120&delay=0, and the first test expects 5120 bytes on disk.
     */
    private String file(String name, int kb, int delayMs) {
        return server.getUrl() + "/files/" + name + "?size=" + kb * 1024 + "&delay=" + delayMs;
    }

    private void record(String event) {
        offMainThread |= Looper.myLooper() != Looper.getMainLooper();
        events.add(event);
    }

    /**
     * An ErrorInfo adds its type, an AddedItem its name and a Completed its total; anything else
     * adds nothing. So a finished 5 KB download logs as "2 <url> 5120".
     */
    public void onEvent(int type, String url, Object data) {
        String detail = "";
        if (data instanceof DownloadManager.ErrorInfo) {
            detail = " " + ((DownloadManager.ErrorInfo) data).getType();
        } else if (data instanceof DownloadManager.AddedItem) {
            detail = " " + ((DownloadManager.AddedItem) data).getName();
        } else if (data instanceof DownloadManager.Completed) {
            detail = " " + ((DownloadManager.Completed) data).getTotal();
        }
        record(type + " " + url + detail);
    }

    public void onStartedDownload(String url) { record("started " + url); }
    public void onProgressDownload(String url, long currentSize, long totalSize, long percent, long speed) { }
    public void onCompletedDownload(String url, long size, String name, Uri uri) { record("completed " + url + " " + name + " " + uri); }
    public void onErrorDownload(String url, int reason) { record("error " + url + " " + reason); }
    public void onPausedDownload(String url) { }
    public void onResumedDownalod(String url) { }
    public void onDeleted(String name) { }

    private int count(String prefix) {
        int n = 0;
        // Copies first, because iterating a synchronized list while callbacks add to it would need
        // its lock; toArray takes that lock itself.
        for (String event : events.toArray(new String[0])) {
            n += event.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /**
     * Fails with the label once 20 seconds pass. Each round idles the main looper so that posted
     * callbacks run, then sleeps 10 ms.
     */
    private void until(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Gives in-flight work 400 ms and delivers what it posted, so a count taken after it shows
     * whether anything more happened.
     */
    private void settle() throws Exception {
        Thread.sleep(400);
        ShadowLooper.idleMainLooper();
    }

    private DownloadManager downloads() {
        DownloadManager manager = new DownloadManager(context, true);
        manager.setDownloadEventListener(this);
        return manager;
    }

    /**
     * The manager is handed out only once isInitialized reports true; internal false is used by
     * the external storage test.
     */
    private ResourceManager resources(boolean internal) throws Exception {
        final ResourceManager manager = new ResourceManager(context, internal);
        manager.initDB(null);
        until("db ready", () -> manager.isInitialized());
        return manager;
    }

    @Test
    public void addTaskDownloadsRefusesAnExistingFileUnlessForcedAndReportsAMissingOne() throws Exception {
        DownloadManager manager = downloads();
        String a = file("a.bin", 5, 0);
        // The second argument is a subfolder of the files directory, as the size check shows; the
        // first logged event is type 1 with the name a, extension dropped.
        manager.addTask(a, "sub");
        until("completed", () -> events.contains("2 " + a + " 5120"));
        assertEquals(5120, new File(context.getFilesDir(), "sub/a.bin").length());
        assertEquals("1 " + a + " a", events.get(0));
        assertTrue(count("6 " + a) > 0);
        // The same file in the same folder is refused with error type 2; passing true forces a
        // second download, so the completed count reaches two.
        manager.addTask(a, "sub");
        until("already exists", () -> events.contains("7 " + a + " 2"));
        manager.addTask(a, "sub", true);
        until("forced", () -> count("2 " + a) == 2);
        // Without the size query the download is reported as error type 7, awaited as not found.
        String missing = server.getUrl() + "/files/none.bin";
        manager.addTask(missing);
        until("not found", () -> events.contains("7 " + missing + " 7"));
        // Every download manager callback of this test ran on the main looper's thread.
        assertFalse(offMainThread);
        manager.finalizeDownload();
    }

    @Test
    public void pauseResumeDeleteAndDeleteAllControlASlowDownload() throws Exception {
        DownloadManager manager = downloads();
        String slow = file("slow.bin", 100, 30);
        manager.addTask(slow);
        until("progress", () -> count("6 " + slow) > 0);
        // pause and resume change the state flags before returning, as the asserts right after
        // each check.
        manager.pause(slow);
        assertTrue(manager.pausedDownloading(slow) && !manager.downloading(slow));
        // Two settles with equal progress counts show that no progress event arrives while paused.
        settle();
        int progress = count("6 " + slow);
        settle();
        assertEquals(progress, count("6 " + slow));
        manager.resume(slow);
        assertTrue(manager.downloading(slow) && !manager.pausedDownloading(slow));
        until("progress after resume", () -> count("6 " + slow) > progress);
        manager.delete(slow);
        assertFalse(manager.downloading(slow) || manager.pausedDownloading(slow));
        String other = file("other.bin", 100, 30);
        manager.addTask(slow);
        manager.addTask(other);
        manager.pause(other);
        manager.deleteAll();
        assertFalse(manager.downloading(slow) || manager.pausedDownloading(other));
        settle();
        // Two pauses give type 3 twice and the one resume gives type 4 once. Type 5 comes twice
        // for slow (delete, then deleteAll) and once for other.
        assertEquals(Arrays.asList(2, 1, 2, 1), Arrays.asList(count("3 "), count("4 "), count("5 " + slow), count("5 " + other)));
        assertFalse(new File(context.getFilesDir(), "slow.bin").exists());
        // A small file with a long delay, paused and resumed at once. The paused task may still be
        // reading when the resumed one starts, yet all 2048 bytes must arrive.
        String quick = file("quick.bin", 2, 200);
        manager.addTask(quick);
        until("quick progress", () -> count("6 " + quick) > 0);
        manager.pause(quick);
        manager.resume(quick);
        until("resumed while the cancelled task still reads", () -> events.contains("2 " + quick + " 2048"));
        manager.finalizeDownload();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aResumedDownloadThatEndsBeforeResumeReturnsIsNoLongerDownloading() throws Exception {
        DownloadManager manager = downloads();
        String a = file("r.bin", 1, 300);
        manager.addTask(a);
        manager.pause(a);
        // The executor runs the resumed task on this thread, so it completes inside resume.
        Field field = TaskExecutorFactory.class.getDeclaredField("sExecutors");
        field.setAccessible(true);
        SparseArray<ITaskExecutor> executors = (SparseArray<ITaskExecutor>) field.get(null);
        // The pool is kept so that finally can put it back. The array is static, so leaving
        // Runnable::run in it would make later tests run tasks inline.
        ITaskExecutor pool = TaskExecutorFactory.getTaskExecutor(2);
        executors.put(2, Runnable::run);
        try {
            manager.resume(a);
        } finally {
            executors.put(2, pool);
        }
        until("completed", () -> events.contains("2 " + a + " 1024"));
        // A download that ends inside resume must not be left in the downloading state.
        assertFalse(manager.downloading(a));
        manager.finalizeDownload();
    }

    @Test
    public void atMostFiveRunAndATaskPausedInTheQueueStaysStillUntilResumed() throws Exception {
        final DownloadManager manager = downloads();
        final List<String> urls = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            urls.add(file("q" + i + ".bin", i < 5 ? 500 : 10, 50));
            manager.addTask(urls.get(i));
        }
        until("five running", () -> count("6 " + urls.get(4)) > 0 && count("6 " + urls.get(0)) > 0);
        settle();
        // q5 and q6 are still queued behind the first five.
        assertEquals(0, count("6 " + urls.get(5)) + count("6 " + urls.get(6)));
        // Pausing the queued q5 keeps it from starting, and pausing the running q1 frees a place,
        // which q6 takes.
        manager.pause(urls.get(5));
        manager.pause(urls.get(1));
        until("a paused running task frees its place", () -> count("6 " + urls.get(6)) > 0);
        manager.delete(urls.get(0));
        settle();
        // Deleting q0 frees another place, yet the paused q5 still does not start.
        assertEquals(0, count("6 " + urls.get(5)));
        manager.resume(urls.get(5));
        until("queued ones complete", () -> count("2 " + urls.get(5)) + count("2 " + urls.get(6)) == 2);
        // q0 is deleted, q1 paused and q2 to q4 unfinished, so exactly two q files have completed:
        // q5 (10 * 1024 = 10240 bytes) and q6.
        assertEquals(2, count("2 " + server.getUrl() + "/files/q"));
        assertEquals(10240, new File(context.getFilesDir(), "q5.bin").length());
        manager.deleteAll();
        manager.finalizeDownload();
    }

    @Test
    public void initDBListsTheAppsRawResources() throws Exception {
        ResourceManager manager = resources(true);
        assertTrue(Arrays.asList(manager.getNameOfResources()).contains("resource_placeholder"));
        assertEquals(ResourceManager.STATUS_EXIST, manager.getStatus("resource_placeholder"));
        assertEquals("android.resource://net.talveren.asdk/" + R.raw.resource_placeholder,
                manager.getUri("resource_placeholder").toString());
        manager.closeDB();
        Wait.forPlatformThread();
        // After closeDB queries are refused as before initDB.
        assertEquals(ResourceManager.STATUS_NOT_EXIST, manager.getStatus("resource_placeholder"));
        assertNull(manager.getUri("resource_placeholder"));
    }

    @Test
    public void startDownloadStoresTheFileUnderItsNameAndRefusesItAgainUnlessForced() throws Exception {
        ResourceManager manager = resources(true);
        // The extra v=1.2 query does not change the name: the resource is pic, stored as pic.png,
        // and getUrl returns the full URL with its query.
        String pic = file("pic.png", 3, 0) + "&v=1.2";
        String uri = "file://" + new File(context.getFilesDir(), "pic.png").getAbsolutePath();
        manager.startDownload(pic, this);
        until("completed", () -> events.contains("completed " + pic + " pic " + uri));
        assertEquals(ResourceManager.STATUS_EXIST, manager.getStatus("pic"));
        assertEquals(uri, manager.getUri("pic").toString());
        assertEquals(pic, manager.getUrl("pic"));
        assertTrue(Arrays.asList(manager.getNameOfResources()).contains("pic"));
        // A second request for an existing name is refused; the four-argument call with true
        // downloads it again.
        manager.startDownload(pic, this);
        until("refused", () -> events.contains("error " + pic + " " + ResourceManager.DN_ERROR_FILE_IS_ALREADY_EXIST));
        manager.startDownload(pic, null, true, this);
        until("forced", () -> count("completed " + pic) == 2);
        // The refused request logs only an error, with no started event before it.
        assertEquals(Arrays.asList("started", "completed", "error", "started", "completed"),
                Arrays.asList(events.stream().map(e -> e.split(" ")[0]).toArray()));
        manager.closeDB();
    }

    @Test
    public void eachDeleteByRemovesWhatItNamesAndStarAll() throws Exception {
        ResourceManager manager = resources(true);
        for (String name : new String[] { "a1", "a2", "b1", "b2", "c1" }) {
            manager.startDownload(file(name + ".bin", 1, 0), this);
        }
        until("downloaded", () -> count("completed") == 5);
        // deleteByName removes a1, and the key 2 removes each name containing it (a2, b2).
        // deleteByUrl matches b1 by the URL it was downloaded from.
        manager.deleteByName("a1");
        manager.deleteByNameIncludeSpecifiedkey("2");
        manager.deleteByUrl(file("b1.bin", 1, 0));
        String[] left = manager.getNameOfResources();
        Arrays.sort(left);
        assertEquals(Arrays.asList("c1", "resource_placeholder", "sound_placeholder"), Arrays.asList(left));
        // "*" removes the downloaded c1 and its file, but the raw resources remain.
        manager.deleteByAmbiguousName("*");
        assertEquals(Arrays.asList("resource_placeholder", "sound_placeholder"), Arrays.asList(manager.getNameOfResources()));
        assertEquals(ResourceManager.STATUS_NOT_EXIST, manager.getStatus("c1"));
        assertEquals(0, context.getFilesDir().list((dir, name) -> name.endsWith(".bin")).length);
        manager.closeDB();
    }

    @Test
    public void externalStorageIsUsedOnlyWhenMounted() throws Exception {
        ResourceManager manager = resources(false);
        String ext = file("ext.bin", 1, 0);
        // With storage reported as removed the request fails; once it is mounted, the same URL
        // downloads into getExternalFilesDir(null).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        manager.startDownload(ext, this);
        until("not mounted", () -> events.contains("error " + ext + " " + ResourceManager.DN_ERROR_SDCARD_NOT_MOUNTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        manager.startDownload(ext, this);
        until("completed", () -> count("completed " + ext) == 1);
        assertEquals(1024, new File(context.getExternalFilesDir(null), "ext.bin").length());
        manager.closeDB();
    }
}
