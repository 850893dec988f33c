/*
 * Steps AvatarHelper through its screens by answering each started activity with a Robolectric
 * result. MediaScanner is installed before the activity is built so that the camera path can have
 * its capture scanned. The helper's status is read between the steps: -1 while a pick is open, 0
 * after a storage pick leads on to a crop screen, 1 after a camera capture whose crop is
 * cancelled. The run ends with an asynchronous multipart upload of the avatar file to a mock
 * server.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvatarHelperTest {

    @Test
    public void pickedOrCapturedImageIsCroppedThenUploaded() throws Exception {
        MediaScanner.install();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        File picked = UploadHelperTest.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg"), 80, 80);

        AvatarHelper.getImageFromStorage();
        assertEquals(-1, AvatarHelper.getStatus());
        UploadHelperTest.answer(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Answering the pick opens a crop screen; its input is the picked URI and its output is
        // the avatar path.
        Intent crop = UploadHelperTest.answer(activity, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(picked), crop.getData());
        assertEquals(Uri.fromFile(new File(AvatarHelper.getAvatarPath())), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(0, AvatarHelper.getStatus());

        AvatarHelper.getImageByCamera();
        UploadHelperTest.answer(activity, Activity.RESULT_OK, null);
        // The camera answer leads to a crop screen of its own, and that screen is the one
        // cancelled here.
        UploadHelperTest.answer(activity, Activity.RESULT_CANCELED, null);
        assertEquals(1, AvatarHelper.getStatus());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("avatar saved"));
        server.start();
        try {
            // Writes a small JPEG at the avatar path, since the upload reads that file.
            UploadHelperTest.picture(new File(AvatarHelper.getAvatarPath()), 40, 40);
            AvatarHelper.uploadImage(server.url("/avatar").toString(), "session-9");
            // The upload runs off the test thread, so the test waits for the status to leave
            // PENDING.
            LuaCalls.await(() -> AvatarHelper.getUploadStatus() != UploadHelper.UPRESULT_PENDING);
            assertEquals(UploadHelper.UPRESULT_SUCCESS, AvatarHelper.getUploadStatus());
            assertEquals("avatar saved", AvatarHelper.getUploadResult());
            // The multipart file name is the fixed one shown, not the avatar file's own name.
            assertTrue(server.takeRequest().getBody().readUtf8().contains("filename=\"badam_hall_avatar.jpg\""));
        } finally {
            server.shutdown();
        }
    }
}
