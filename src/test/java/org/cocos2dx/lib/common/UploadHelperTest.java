/*
 * Drives UploadHelper through direct uploads, picks from storage or camera, crops, scaling,
 * compression and multi-file uploads. Each helper call starts a screen for a result, and answer()
 * takes the next started intent and feeds its result back through the Robolectric shadow. Screens
 * must therefore be answered in the order they were started. Direct and chosen uploads return a
 * key whose status is polled until it leaves PENDING; the image tools report to Lua under a tag
 * instead. MediaScanner is installed before the activity because the camera path asks the media
 * provider to scan the capture file.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaCalls;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadHelperTest {
    private final MockWebServer server = new MockWebServer();
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        MediaScanner.install();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** A noisy JPEG of the given size, which compresses badly. */
    static File picture(File file, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        // A fixed seed gives the same pixels on every call, so the file sizes that the limits are
        // computed from do not change between runs.
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            // OR-ing with 0xff000000 makes every pixel opaque, and nextInt(0xffffff) gives a
            // random RGB below 0xffffff.
            pixels[i] = 0xff000000 | random.nextInt(0xffffff);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 on noise gives a large file, so any later limit or re-encode has to
            // shrink it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** Answers the screen that the last call started; a camera or crop screen answers no data. */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        // getNextStartedActivityForResult removes the intent it returns, so successive calls walk
        // the screens in the order they started.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Camera and crop screens return no data, so an empty Intent takes the place of null.
        shadowOf(activity).receiveResult(screen, resultCode, data == null ? new Intent() : data);
        return screen;
    }

    private int awaitUpload(int key) throws Exception {
        LuaCalls.await(() -> UploadHelper.getUploadStatus(key) != UploadHelper.UPRESULT_PENDING);
        return UploadHelper.getUploadStatus(key);
    }

    private BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only outWidth and outHeight and decodes no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    @Test
    public void uploadPostsTheSessionAndTheFileThenTheResultIsPolled() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"url\":\"a.jpg\"}"));
        // The second upload gets a 403 whose reason phrase is Forbidden.
        server.enqueue(new MockResponse().setResponseCode(403).setStatus("HTTP/1.1 403 Forbidden"));
        File file = picture(new File(activity.getFilesDir(), "a.jpg"), 20, 20);

        // upload returns its key at once; the request finishes on another thread.
        int key = UploadHelper.upload(file.getPath(), "image/jpeg", server.url("/up").toString(), "session-1");
        assertEquals(UploadHelper.UPRESULT_SUCCESS, awaitUpload(key));
        assertEquals("{\"url\":\"a.jpg\"}", UploadHelper.getUploadResult(key));
        String body = server.takeRequest().getBody().readUtf8();
        // The multipart body carries the session in field "s" and the file in field "img" under
        // the file's own name.
        assertTrue(body.contains("name=\"s\"") && body.contains("session-1"));
        assertTrue(body.contains("name=\"img\"; filename=\"a.jpg\""));

        int refused = UploadHelper.upload(file.getPath(), "image/jpeg", server.url("/up").toString(), "session-1");
        assertEquals(UploadHelper.UPRESULT_FAIL, awaitUpload(refused));
        // On failure the result is the HTTP reason phrase, not a body.
        assertEquals("Forbidden", UploadHelper.getUploadResult(refused));
    }

    @Test
    public void chosenImageIsCompressedUnderTheLimitAndUploaded() throws Exception {
        // One response for each of the three uploads in this test.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody("stored"));
        }
        File picked = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg"), 300, 200);
        // A quarter of the file size forces compression; for a 100000-byte picture the limit is
        // 25000 bytes.
        int limit = (int) picked.length() / 4;

        int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, server.url("/up").toString(), "s1", limit);
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(UploadHelper.UPRESULT_SUCCESS, awaitUpload(key));
        // The request body also holds the multipart headers and the session, hence the 1000-byte
        // allowance.
        assertTrue(server.takeRequest().getBodySize() < limit + 1000);

        // with no limit the picked image goes up uncompressed, typed as a JPEG all the same
        int whole = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, server.url("/up").toString(), "s1", 0);
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(UploadHelper.UPRESULT_SUCCESS, awaitUpload(whole));
        assertTrue(server.takeRequest().getBody().readUtf8().contains("Content-Type: image/jpeg"));

        // The call sets sCaptureUri, and the test then writes the image there as a camera would
        // before the screen is answered.
        int camera = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_BY_CAMERA, server.url("/up").toString(), "s1", limit);
        picture(new File(UploadHelper.sCaptureUri.getPath()), 300, 200);
        answer(activity, Activity.RESULT_OK, null);
        assertEquals(UploadHelper.UPRESULT_SUCCESS, awaitUpload(camera));
        assertTrue(server.takeRequest().getBodySize() < limit + 1000);
    }

    @Test
    public void cancelledPickAndUnknownSourceFail() throws Exception {
        int key = UploadHelper.chooseAndUploadImage(UploadHelper.IMAGE_FROM_STORAGE, server.url("/up").toString(), "s1", 0);
        answer(activity, Activity.RESULT_CANCELED, null);
        // A cancelled pick fails at once, with no waiting.
        assertEquals(UploadHelper.UPRESULT_FAIL, UploadHelper.getUploadStatus(key));
        // 9 is not a known source, so the call returns -1; no request was sent by either call.
        assertEquals(-1, UploadHelper.chooseAndUploadImage(9, server.url("/up").toString(), "s1", 0));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void pickedImageIsCroppedThenReencoded() throws Exception {
        File picked = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/crop.jpg"), 120, 120);
        // The output path is relative to the activity's files directory, and 40 is the rate used
        // for the re-encode.
        UploadHelper.getAndSolveImage("onSolved", 64, 64, 40, "avatar/solved.jpg");
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Lua is told of success as soon as the pick is answered, before the crop returns.
        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, waitLua("onSolved").getInt("code"));

        File cropped = new File(activity.getFilesDir(), "avatar/solved.jpg");
        Intent crop = answer(activity, Activity.RESULT_OK, null);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop screen writes straight to the target file.
        assertEquals(Uri.fromFile(cropped), crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // the crop screen wrote its output; the helper re-encodes it at the rate
        picture(cropped, 64, 64);
        long written = cropped.length();
        // The crop result is delivered again now that its output exists.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // Re-encoding at rate 40 shrinks a file that was written at quality 100, and the width
        // stays 64.
        assertTrue(cropped.length() < written);
        assertEquals(64, size(cropped).outWidth);
    }

    @Test
    public void pickedImageIsScaledToCoverAndAFileToFit() throws Exception {
        File picked = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/scale.jpg"), 300, 200);
        // Cover scaling uses the larger ratio: for 300x200 to 100x50 that is max(1/3, 1/4) = 1/3,
        // about 100x67, so only the height range is checked.
        UploadHelper.getAndScaleImage("onScaled", 100, 50, 90, "scaled/out.jpg");
        answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, waitLua("onScaled").getInt("code"));
        BitmapFactory.Options cover = size(new File(activity.getFilesDir(), "scaled/out.jpg"));
        assertEquals(100, cover.outWidth);
        assertTrue(cover.outHeight >= 50 && cover.outHeight < 200);

        File fit = new File(activity.getFilesDir(), "scaled/fit.jpg");
        // Fit scaling uses the smaller ratio, 1/4, giving 75x50; the call returns 1 on success.
        assertEquals(1, UploadHelper.scaleImageFromPath(picked.getPath(), 100, 50, fit.getPath()));
        assertEquals(50, size(fit).outHeight);
        assertTrue(size(fit).outWidth <= 100);
    }

    @Test
    public void capturedImageIsCompressedUnderItsLimitAndAMissingFileFails() throws Exception {
        File out = new File(activity.getFilesDir(), "compressed/out.jpg");
        // The limit is 20 units of 1000 bytes, as the checks against 20 * 1000 show; the call sets
        // sCaptureUriToCompress.
        UploadHelper.getAndCompressImage("onCompressed", UploadHelper.IMAGE_BY_CAMERA, 20, out.getPath());
        File captured = picture(new File(UploadHelper.sCaptureUriToCompress.getPath()), 300, 200);
        // The capture must be over the limit, or the compression step would have nothing to do.
        assertTrue(captured.length() > 20 * 1000);
        answer(activity, Activity.RESULT_OK, null);

        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, waitLua("onCompressed").getInt("code"));
        assertTrue(out.length() > 0 && out.length() <= 20 * 1000);
        assertTrue(UploadHelper.compressImageFromPath("/no/such.jpg", 20, out.getPath()).startsWith("no image file found"));
        // a path under a file can't be written
        assertTrue(UploadHelper.compressImageFromPath(captured.getPath(), 20, new File(out, "x.jpg").getPath()).startsWith("failed to save"));
    }

    @Test
    public void filesAreUploadedWithTheSessionAndAnEmptyListFails() throws Exception {
        server.enqueue(new MockResponse().setBody("saved 2"));
        File a = picture(new File(activity.getFilesDir(), "f/a.jpg"), 10, 10);
        File b = picture(new File(activity.getFilesDir(), "f/b.jpg"), 10, 10);
        JSONArray files = new JSONArray()
                .put(new JSONObject().put("name", "first").put("path", a.getPath()))
                .put(new JSONObject().put("name", "second").put("path", b.getPath()).put("type", "image/png"));

        UploadHelper.uploadFilesToServer("onFiles", files.toString(), "image/jpeg", server.url("/files").toString(), 10, "s2");
        JSONObject done = waitLua("onFiles");
        assertEquals(CommonInterfaces.MESSAGE_SUCCESS, done.getInt("code"));
        // cbJson here is the plain word SUCCESS, and cbMsg is the server's response body.
        assertEquals("SUCCESS", done.getString("cbJson"));
        assertEquals("saved 2", done.getString("cbMsg"));
        RecordedRequest sent = server.takeRequest();
        String body = sent.getBody().readUtf8();
        assertTrue(body.contains("s2") && body.contains("name=\"first\"; filename=\"a.jpg\"")
                && body.contains("Content-Type: image/png"));

        UploadHelper.uploadFilesToServer("onNone", "[]", "image/jpeg", server.url("/files").toString(), 10, "s2");
        // An empty list reports failure to Lua.
        assertEquals(CommonInterfaces.MESSAGE_FAILURE, waitLua("onNone").getInt("code"));
    }

    private JSONObject waitLua(String tag) throws Exception {
        // Waits for the first message under the tag; the image tools send only their result.
        LuaCalls.await(() -> LuaCalls.last(tag) != null);
        return LuaCalls.last(tag);
    }
}
