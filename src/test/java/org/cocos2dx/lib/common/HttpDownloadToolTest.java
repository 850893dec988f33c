/*
 * Tests HttpDownloadTool's data and file requests against a mock server started before each test
 * and shut down after it. Each request is a JSON string holding a tag, a url and either method,
 * params and header or a target path. The call returns whether a request was started, and results
 * reach Lua asynchronously under the tag. Every recorded Lua message has a code, a cbJson whose
 * funcName is progress, success or failure, and a cbMsg. awaitEnd waits for the first message that
 * is not progress and returns them all.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadToolTest {
    private final MockWebServer server = new MockWebServer();
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String request(String tag, String method, String params) throws Exception {
        // params and header are themselves JSON text placed inside the outer JSON as strings.
        return new JSONObject().put("tag", tag).put("url", server.url("/api?v=1").toString())
                .put("method", method).put("params", params).put("header", "{\"X-Game\":\"hall\"}").toString();
    }

    /** Waits for the message that ends the exchange, and returns every message of tag. */
    private List<JSONObject> awaitEnd(String tag) throws Exception {
        LuaCalls.await(() -> {
            JSONObject last = LuaCalls.last(tag);
            // cbJson is a JSON string in its own right, so it needs a second parse to reach
            // funcName; progress messages can arrive any number of times before the end.
            return last != null && !"progress".equals(new JSONObject(last.getString("cbJson")).getString("funcName"));
        });
        return LuaCalls.of(tag);
    }

    @Test
    public void getSendsTheParamsAsAQueryAndLuaGetsProgressThenTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello lua"));
        assertTrue(HttpDownloadTool.httpDownloadData(request("onGet", "get", "{\"name\":\"a b\"}"), activity));

        List<JSONObject> calls = awaitEnd("onGet");
        RecordedRequest sent = server.takeRequest();
        assertEquals("GET", sent.getMethod());
        // For a GET the params are appended to the URL's existing query with &, and the space in
        // "a b" becomes +.
        assertEquals("/api?v=1&name=a+b", sent.getPath());
        assertEquals("hall", sent.getHeader("X-Game"));
        // At least one progress message comes before the result.
        assertEquals("progress", new JSONObject(calls.get(0).getString("cbJson")).getString("funcName"));
        JSONObject last = calls.get(calls.size() - 1);
        // Success is reported with code 1, and the response body is passed as cbMsg.
        assertEquals(1, last.getInt("code"));
        assertEquals("success", new JSONObject(last.getString("cbJson")).getString("funcName"));
        assertEquals("hello lua", last.getString("cbMsg"));
    }

    @Test
    public void postSendsJsonOrTextAndAServerErrorFails() throws Exception {
        server.enqueue(new MockResponse().setBody("ok"));
        // The mock serves responses in order: "ok" goes to the JSON post and the 500 to the text
        // post.
        server.enqueue(new MockResponse().setResponseCode(500));
        HttpDownloadTool.httpDownloadData(request("onJson", "post", "{\"id\":7}"), activity);
        awaitEnd("onJson");
        RecordedRequest json = server.takeRequest();
        assertEquals("POST", json.getMethod());
        // params that parse as JSON are sent as application/json; the text post below shows that
        // other text goes as text/plain.
        assertTrue(json.getHeader("Content-Type").startsWith("application/json"));
        assertEquals("{\"id\":7}", json.getBody().readUtf8());

        HttpDownloadTool.httpDownloadData(request("onText", "post", "plain words"), activity);
        // The first message for this tag is already the failure, so no progress message came
        // before the 500.
        JSONObject failed = awaitEnd("onText").get(0);
        RecordedRequest text = server.takeRequest();
        assertTrue(text.getHeader("Content-Type").startsWith("text/plain"));
        assertEquals("plain words", text.getBody().readUtf8());
        assertEquals(-1, failed.getInt("code"));
        assertEquals("failure", new JSONObject(failed.getString("cbJson")).getString("funcName"));
    }

    @Test
    public void fileLandsAtItsPathAndLuaGetsIt() throws Exception {
        server.enqueue(new MockResponse().setBody("file body"));
        File target = new File(activity.getFilesDir(), "dl/data.bin");
        String params = new JSONObject().put("tag", "onFile").put("url", server.url("/data.bin").toString())
                .put("path", target.getPath()).toString();
        assertTrue(HttpDownloadTool.httpDownloadFile(params, activity));

        List<JSONObject> calls = awaitEnd("onFile");
        JSONObject last = calls.get(calls.size() - 1);
        assertEquals(1, last.getInt("code"));
        // cbMsg carries the absolute path of the written file.
        assertEquals(target.getAbsolutePath(), last.getString("cbMsg"));
        // 9 is the length of "file body".
        assertEquals(9, target.length());
        // No .temp file is left beside the target after the download.
        assertFalse(new File(target.getPath() + ".temp").exists());

        server.enqueue(new MockResponse().setResponseCode(404));
        // The same request under a new tag, so that its messages are kept apart from the first
        // download's.
        HttpDownloadTool.httpDownloadFile(params.replace("onFile", "onMissing"), activity);
        JSONObject missing = awaitEnd("onMissing").get(0);
        assertEquals(-1, missing.getInt("code"));
        assertEquals("failure", new JSONObject(missing.getString("cbJson")).getString("funcName"));
    }

    @Test
    public void aRequestWithoutTagSendsNothing() throws Exception {
        String noTag = new JSONObject().put("url", server.url("/x").toString()).toString();
        assertFalse(HttpDownloadTool.httpDownloadData(noTag, activity));
        assertFalse(HttpDownloadTool.httpDownloadFile(noTag, activity));
        // Neither call contacted the server, because both returned false before sending.
        assertEquals(0, server.getRequestCount());
    }
}
