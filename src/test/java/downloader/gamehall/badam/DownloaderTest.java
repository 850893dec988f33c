/*
 * Drives Downloader end to end under Robolectric. Each test starts downloads the way Lua does,
 * through AppActivity.download, and serves the file from a MockWebServer. It then checks the
 * notification's status text, the file on disk, the task store rows and the Lua calls recorded by
 * LuaCalls. The labels in the property JSON let a test recognise each state from the notification
 * text, and callback_tag names the Lua function that receives the finished path. Buttons are
 * pressed either by broadcasts carrying the task id or by clicking views inflated from the
 * notification.
 */
package downloader.gamehall.badam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lorrelix.badam.download.db.DbHelper;
import com.lorrelix.badam.download.db.TaskDao;
import com.lorrelix.badam.download.db.TaskMode;
import com.lorrelix.badam.download.ui.DownloadManager;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaCalls;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Kept without braces so download can append extra properties and wrap the whole in braces; an
     * extra property must therefore begin with a comma.
     */
    private static final String LABELS = "\"str_downloading\":\"DL\",\"str_finished\":\"DONE\",\"str_paused\":\"PAUSED\","
            + "\"str_error\":\"ERR\",\"str_md5_error\":\"BADMD5\",\"callback_tag\":\"onDownloaded\"";

    private final MockWebServer server = new MockWebServer();
    /**
     * 64 KiB of 'x'. At the throttle of 4 KiB per 100 ms it takes 16 chunks, about 1.6 s, which
     * leaves time to pause or cancel in the middle of the body.
     */
    private final byte[] body = new byte[64 * 1024];
    private AppActivity activity;
    private String folder;

    @Before
    public void setUp() throws Exception {
        // The task store and the manager are one per process: start each test with its own.
        LuaCalls.setStatic(DbHelper.class, "dbHelper", null);
        LuaCalls.setStatic(DownloadManager.class, "manager", null);
        Arrays.fill(body, (byte) 'x');
        server.start();
        // setup() runs the activity through onCreate, which calls
        // Downloader.getInstance(this).onCreate and sets up the other helpers.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        folder = new File(activity.getFilesDir(), "downloads").getPath();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String md5(byte[] data) throws Exception {
        // Signum 1 reads the digest as unsigned, and %032x pads it with zeros. A digest whose
        // first byte is 0x0f would otherwise lose its leading zero and never match.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** As Lua starts it. */
    private void download(String taskId, String md5, String path, String extraProperty) {
        // An empty path sends an empty URL instead of a server URL; the t7 case uses this.
        AppActivity.download(taskId, md5, folder, path.isEmpty() ? "" : server.url(path).toString(),
                "{" + LABELS + extraProperty + "}");
    }

    private void download(String taskId, String md5, String extraProperty) {
        download(taskId, md5, "/files/game.apk", extraProperty);
    }

    /** The task's notification as it shows, or null. */
    private View notificationView(String taskId) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the task id as tag under one shared id, so each task has
        // its own notification.
        Notification notification = shadowOf(manager).getNotification(taskId, Keys.NOTIFICATION_DEFAULT_ID);
        // Inflating the RemoteViews lets the test read text and click buttons as the user sees
        // them.
        return notification == null ? null : notification.contentView.apply(activity, null);
    }

    private String statusLabel(String taskId) {
        View view = notificationView(taskId);
        if (view == null) {
            return null;
        }
        // Utils.getResource takes the name before the type, as ResProxy also passes them.
        TextView status = view.findViewById(Utils.getResource(activity, "status", "id"));
        return status.getText().toString();
    }

    private boolean labelStartsWith(String taskId, String label) {
        String shown = statusLabel(taskId);
        // A prefix match, because the label can carry a suffix such as " (100%)".
        return shown != null && shown.startsWith(label);
    }

    private void click(String action, String taskId) {
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
                .putExtra(Keys.NOTIFICATION_TASK_KEY, taskId));
    }

    private MockResponse slowBody() {
        return new MockResponse().setBody(new Buffer().write(body)).throttleBody(4 * 1024, 100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The whole body slowly, or the rest from a Range request's start. */
    private MockResponse slowBodyOrItsRange(RecordedRequest request) {
        String range = request.getHeader("Range");
        if (range == null) {
            return slowBody();
        }
        // Drops "bytes=" and the trailing '-'; for example, "bytes=20480-" gives 20480. The 206
        // reply sends the rest of the body from there, unthrottled, so a resumed transfer ends
        // quickly.
        int from = Integer.parseInt(range.substring("bytes=".length(), range.length() - 1));
        return new MockResponse().setResponseCode(206)
                .setBody(new Buffer().write(body, from, body.length - from));
    }

    @Test
    public void downloadRunsToTheEndAndLuaGetsThePath() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        String md5 = md5(body);
        // Calls in from a thread other than the main one, as the engine's GL thread would;
        // AppActivity.download moves the work onto the UI thread itself.
        Thread glThread = new Thread(() -> download("t1", md5, ""));
        glThread.start();
        glThread.join();

        LuaCalls.await(() -> labelStartsWith("t1", "DONE (100%)"));
        File file = new File(folder, "game.apk");
        assertEquals(body.length, file.length());
        // The Lua message's cbMsg carries the finished file's path.
        assertEquals(file.getPath(), LuaCalls.last("onDownloaded").getString("cbMsg"));

        // the same task again: the finished file is downloaded anew, not resumed
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        download("t1", md5(body), "");
        // The second request must have no Range header: DownloadManager.download deletes a
        // finished task's file before transferring again.
        LuaCalls.await(() -> LuaCalls.of("onDownloaded").size() == 2);
        server.takeRequest();
        assertNull(server.takeRequest().getHeader("Range"));
        assertEquals(body.length, file.length());
    }

    @Test
    public void md5MismatchDeletesTheFile() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // The md5 of other content forces a mismatch: the label must show BADMD5, the file must be
        // gone and Lua must get no call.
        download("t2", md5("other".getBytes()), "");

        LuaCalls.await(() -> labelStartsWith("t2", "BADMD5"));
        assertFalse(new File(folder, "game.apk").exists());
        assertTrue(LuaCalls.of("onDownloaded").isEmpty());
    }

    @Test
    public void pauseThenResumeCompletesWithARangeRequest() throws Exception {
        // A dispatcher answers every request, so the request made on resume gets the 206 reply
        // from its Range.
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return slowBodyOrItsRange(request);
            }
        });
        download("t3", md5(body), "");
        LuaCalls.await(() -> labelStartsWith("t3", "DL"));

        click(Keys.NOTIFINATION_PAUSE_ACTION, "t3");
        LuaCalls.await(() -> labelStartsWith("t3", "PAUSED"));
        TaskDao dao = DbHelper.getInstance(activity).taskDao();
        // The stored PAUSED status is written by the worker after it stops, which can lag behind
        // the notification label.
        LuaCalls.await(() -> dao.getTask("t3").mStatus == TaskMode.STATUS_PAUSED);
        long kept = new File(folder, "game.apk").length();
        // A length strictly between 0 and the full body proves the pause came in the middle of the
        // transfer.
        assertTrue(kept > 0 && kept < body.length);

        // The same action a second time resumes the task.
        click(Keys.NOTIFINATION_PAUSE_ACTION, "t3");
        LuaCalls.await(() -> labelStartsWith("t3", "DONE (100%)"));
        server.takeRequest();
        assertEquals("bytes=" + kept + "-", server.takeRequest().getHeader("Range"));
        assertEquals(body.length, new File(folder, "game.apk").length());
        assertEquals(TaskMode.STATUS_FINISHED, dao.getTask("t3").mStatus);
    }

    @Test
    public void twoDownloadsAtOnceEachButtonActsOnItsOwnTask() throws Exception {
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // checkers is served whole and fast; chess is throttled and resumable.
                return request.getPath().endsWith("checkers.apk")
                        ? new MockResponse().setBody(new Buffer().write(body)) : slowBodyOrItsRange(request);
            }
        });
        download("chess", "", "/a/chess.apk", "");
        LuaCalls.await(() -> labelStartsWith("chess", "DL"));
        // Clicks the pause view in chess's own notification, to show that the buttons act on their
        // own task.
        notificationView("chess").findViewById(Utils.getResource(activity, "pause", "id")).performClick();
        LuaCalls.await(() -> labelStartsWith("chess", "PAUSED"));
        download("checkers", "", "/b/checkers.apk", "");
        LuaCalls.await(() -> labelStartsWith("checkers", "DONE"));

        // resume on the paused task's notification resumes it, and opens nothing
        notificationView("chess").findViewById(Utils.getResource(activity, "pause", "id")).performClick();
        LuaCalls.await(() -> labelStartsWith("chess", "DONE (100%)"));
        assertEquals(body.length, new File(folder, "chess.apk").length());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelRemovesTheNotification() throws Exception {
        server.enqueue(slowBody());
        download("t4", "", "");
        LuaCalls.await(() -> labelStartsWith("t4", "DL"));

        click(Keys.NOTIFINATION_CANCEL_ACTION, "t4");
        LuaCalls.await(() -> statusLabel("t4") == null);
        // Waits and checks again, so that a progress update still queued from the worker cannot
        // bring the notification back unnoticed.
        Thread.sleep(300);
        LuaCalls.await(() -> statusLabel("t4") == null);
        assertTrue(LuaCalls.of("onDownloaded").isEmpty());
        // DownloadManager.cancel keeps the partial file, yet after a cancel from the notification
        // it must be gone.
        assertFalse(new File(folder, "game.apk").exists());
    }

    @Test
    public void serverErrorIsRetriedThenFails() throws Exception {
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setResponseCode(500));
        }
        download("t5", "", "");

        LuaCalls.await(() -> labelStartsWith("t5", "ERR"));
        // Three requests mean one try and two retries before the task fails.
        assertEquals(3, server.getRequestCount());
        TaskMode task = DbHelper.getInstance(activity).taskDao().getTask("t5");
        assertEquals(TaskMode.STATUS_FAILED, task.mStatus);
        // The response code is stored before the failure is thrown, and the exception message
        // "HTTP 500 ..." carries it too.
        assertEquals(500, task.mErrCode);
        assertTrue(task.mExceptionMsg.contains("500"));

        // an empty URL fails the same way, on the worker rather than by an exception there
        download("t7", "", "", "");
        LuaCalls.await(() -> labelStartsWith("t7", "ERR"));
        assertEquals(TaskMode.STATUS_FAILED, DbHelper.getInstance(activity).taskDao().getTask("t7").mStatus);
    }

    @Test
    public void autoOpenStartsTheInstallerInsteadOfTellingLua() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        download("t6", md5(body), ",\"auto_open\":true");

        LuaCalls.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(new File(folder, "game.apk").getPath(), installer.getData().getPath());
        // With auto_open, the finished download starts an APK viewer intent for the file. The
        // notification is removed and Lua gets no callback.
        assertNull(statusLabel("t6"));
        assertTrue(LuaCalls.of("onDownloaded").isEmpty());
    }
}
