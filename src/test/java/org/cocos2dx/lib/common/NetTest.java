/*
 * Tests AppActivity's HTTP download bridges and two web-socket clients against a MockWebServer on
 * the loopback. HTTP results reach the script as messages; lua parses the argument array of the
 * awaited message, and until polls a condition for about five seconds. Connection reuse is proven
 * by consecutive per-connection sequence numbers. Web-socket tests use the echo listener as the
 * server side and follow the states from getNetState together with the netS and net messages,
 * whose number after the id is the event type. TestWebsocketClient reports the same events as
 * local callbacks.
 */
package org.cocos2dx.lib.common;

import static org.junit.Assert.assertArrayEquals;
import static org.cocos2dx.lua.TestStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.cocos2dx.lib.common.WebSocketClientManager.*;

import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.TestStart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** HttpDownloadTool and the two web-socket clients, against a MockWebServer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * The rule starts a fresh server for each test; requests with no queued response wait until
     * one is enqueued.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    AppActivity a;

    @Before
    public void start() {
        a = TestStart.activity();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** The arguments [tag, status, msg, data] of the first script message with all parts. */
    static JSONArray lua(String... parts) throws Exception {
        String m = await(parts);
        // The text after the first space is parsed as the JSON argument array.
        return new JSONArray(m.substring(m.indexOf(' ') + 1));
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 s; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    boolean data(String json) {
        // Returns whether the request was accepted; a missing tag or text that is not JSON gives
        // false.
        return AppActivity.httpDownloadData(json);
    }

    static MockResponse body(String type, String text) {
        return new MockResponse().setHeader("Content-Type", type).setBody(text);
    }

    @Test
    public void httpDownloadData() throws Exception {
        // 10000 characters, with a progress message expected before success.
        String text = "x".repeat(10000);
        server.enqueue(body("text/plain", text));
        // params is a JSON string; for GET its pairs are form-encoded onto the query after q=1,
        // the space becoming '+'.
        assertTrue(data("{tag:'get',url:'" + url("/d?q=1") + "',params:\"{a:'b c'}\"}"));
        assertEquals("/d?q=1&a=b+c", server.takeRequest().getPath());
        lua("\"get\"", "progress");
        JSONArray got = lua("\"get\"", "success");
        // Index 2 is a JSON object whose isBase64Binary flag is false for text/plain, so index 3
        // holds the text itself.
        assertFalse(new JSONObject(got.getString(2)).getBoolean("isBase64Binary"));
        assertEquals(text, got.getString(3));

        server.enqueue(body("image/png", "\1\2\3"));
        // The header key is 'Content-type' but header names ignore case; the prefix check allows a
        // charset suffix.
        assertTrue(data("{tag:'post',method:'post',url:'" + url("/p") + "',params:'k=v',header:\"{'Content-type':'application/x-www-form-urlencoded'}\"}"));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST k=v", post.getMethod() + " " + post.getBody().readUtf8());
        assertTrue(post.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        got = lua("\"post\"", "success");
        // A PNG body comes back Base64-encoded with the flag set.
        assertTrue(new JSONObject(got.getString(2)).getBoolean("isBase64Binary"));
        assertArrayEquals(new byte[]{1, 2, 3}, Base64.decode(got.getString(3), Base64.DEFAULT));

        server.enqueue(body("text/plain", ""));
        data("{tag:'json',method:'post',url:'" + url("/p") + "',params:'{}',header:\"{'Content-Type':'application/json'}\"}");
        assertTrue(server.takeRequest().getHeader("Content-Type").startsWith("application/json"));
    }

    @Test
    public void httpDataTypesAndFailures() throws Exception {
        server.enqueue(body("application/json", "hi"));
        // forceDataType -1 forces Base64 even for a JSON body; Base64.DEFAULT ends the text with a
        // newline, and 1 forces text for an octet-stream body.
        data("{tag:'forceBin',forceDataType:-1,url:'" + url("/") + "'}");
        assertEquals("aGk=\n", lua("\"forceBin\"", "success").getString(3));
        server.enqueue(body("application/octet-stream", "hi"));
        data("{tag:'forceText',forceDataType:1,url:'" + url("/") + "'}");
        assertEquals("hi", lua("\"forceText\"", "success").getString(3));

        server.enqueue(new MockResponse().setResponseCode(500).setBody("no"));
        data("{tag:'err',url:'" + url("/") + "'}");
        // Index 1 is the status, -1 for a 500.
        assertEquals(-1, lua("\"err\"", "failure").getInt(1));
        // the failed answer gave its connection back, so the next request reuses it
        server.enqueue(body("text/plain", "ok"));
        data("{tag:'next',url:'" + url("/") + "'}");
        lua("\"next\"", "success");
        // Drops the forceBin and forceText requests; the next two, err and next, must have
        // consecutive per-connection sequence numbers, meaning one connection served both.
        server.takeRequest();
        server.takeRequest();
        assertEquals(server.takeRequest().getSequenceNumber() + 1, server.takeRequest().getSequenceNumber());
        // Nothing listens on port 1, so the connection fails.
        data("{tag:'down',url:'http://127.0.0.1:1/'}");
        assertEquals(-1, lua("\"down\"", "OKHTTP ON FAILURE").getInt(1));
        assertFalse(data("{url:'" + url("/") + "'}"));
        assertFalse(data("not json"));
    }

    @Test
    public void httpDownloadFile() throws Exception {
        String zip = "z".repeat(50000);
        server.enqueue(body("application/zip", zip));
        File f = new File(a.getFilesDir(), "dl/f.zip");
        assertTrue(AppActivity.httpDownloadFile("{tag:'file',url:'" + url("/f") + "',path:'" + f + "'}"));
        lua("\"file\"", "progress");
        assertEquals(f.getPath(), lua("\"file\"", "success").getString(3));
        assertEquals(zip, Files.readString(f.toPath()));
        // The download goes through a .temp file that is gone after success.
        assertFalse(new File(f + ".temp").exists());

        server.enqueue(new MockResponse().setResponseCode(404).setBody("no"));
        AppActivity.httpDownloadFile("{tag:'lost',url:'" + url("/f") + "',path:'" + f + "'}");
        lua("\"lost\"", "failure");
        // A 404 leaves no file at the path, not even the one from the first download.
        assertFalse(f.exists());
        server.enqueue(body("application/zip", "z"));
        AppActivity.httpDownloadFile("{tag:'again',url:'" + url("/f") + "',path:'" + f + "'}");
        lua("\"again\"", "success");
        // Drops the first /f request; lost and again must then share a connection.
        server.takeRequest();
        assertEquals(server.takeRequest().getSequenceNumber() + 1, server.takeRequest().getSequenceNumber());
    }

    /**
     * Text is echoed twice, as text and as bytes, and binary once; quit first starts a close with
     * 1001 "gone", and any close from the client is answered with its code and "bye".
     */
    final WebSocketListener echo = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket ws, String text) {
            if (text.equals("quit")) ws.close(1001, "gone");
            ws.send(text);
            ws.send(ByteString.encodeUtf8(text));
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            ws.send(bytes);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(code, "bye");
        }
    };

    @Test
    public void webSocketClientManager() throws Exception {
        // Replacing "http" with "ws" gives the ws: form of the same address.
        int id = WebSocketClientManager.createWebSocket("ws" + url("/ws").substring(4), 5, 5, 5);
        // 3 before connecting, and sending then fails.
        assertEquals(3, getNetState(id));
        assertFalse(sendMessage(id, "early"));
        assertTrue(connect(id));
        // the server holds the handshake until a response is queued
        assertEquals(0, getNetState(id));
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        // Open is reported as type 0, and the state becomes 1.
        await("netS " + id + " 0 ");
        assertEquals(1, getNetState(id));
        assertTrue(sendMessage(id, "hi"));
        await("netS " + id + " 1 hi");
        assertTrue(sendBinMessage(id, new byte[]{1, 2, 3}));
        // Binary echoes are reported under net as type 2 with the data in Base64.
        await("net " + id + " 2 AQID");
        // a close from the server is answered and reported, and the client can connect again
        assertTrue(sendMessage(id, "quit"));
        // A server close is reported as type 3 with its reason, and the state goes back to 3.
        await("netS " + id + " 3 gone");
        assertEquals(3, getNetState(id));
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        assertTrue(connect(id));
        until(() -> getNetState(id) == 1);
        assertTrue(disconnect(id));
        await("netS " + id + " 3 bye");
        // After disconnect the state is -1 and the client refuses to send or connect.
        assertEquals(-1, getNetState(id));
        assertFalse(sendBinMessage(id, new byte[]{1}));
        assertFalse(connect(id));

        // An http: URL is accepted as well.
        int other = createWebSocket(url("/ws"), 5, 5, 5);
        server.enqueue(new MockResponse().setResponseCode(404));
        connect(other);
        // A 404 handshake is reported as type 4 with -404_ in the text, and the state is 3.
        await("netS " + other + " 4 ", "-404_");
        assertEquals(3, getNetState(other));
        disconnectAll();
        // disconnectAll moves remaining clients to -1.
        assertEquals(-1, getNetState(other));
    }

    @Test
    public void webSocketReconnect() throws Exception {
        WebSocketClient c = new WebSocketClient(url("/ws"), 5, 5, 5);
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        c.connect();
        until(c::isConnected);
        // the old socket's close arrives while the new one connects
        c.disconnect();
        assertTrue(c.connect());
        // Waits until the old socket's onClosed has been logged, then lets the new handshake
        // finish; the send below proves the late close did not drop the new connection.
        until(() -> ShadowLog.getLogsForTag("web_socket").stream().anyMatch(l -> l.msg.equals("web socket onClosed:bye")));
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        until(c::isConnected);
        assertTrue(c.sendMessage("again"));
        await("netS " + c.getID() + " 1 again");
    }

    @Test
    public void testWebsocketClient() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        // 41 is the script callback id; its messages carry 0 open, 1 text, 2 Base64 binary, 3
        // close reason, 4 failure.
        int id = TestWebsocketClient.create("ws" + url("/t").substring(4), 41);
        await("[\"global_on_local_callback\",41,0,");
        TestWebsocketClient.send(id, "hi");
        await(",41,1,\"hi\"]");
        await(",41,2,\"aGk=\\n\"]");
        TestWebsocketClient.disconnect(id);
        await(",41,3,\"bye\"]");
        // Closed clients are removed from _sockets.
        until(() -> !TestWebsocketClient._sockets.containsKey(id));

        server.enqueue(new MockResponse().setResponseCode(404));
        int bad = TestWebsocketClient.create(url("/t"), 42);
        await(",42,4,", "-404_");
        until(() -> !TestWebsocketClient._sockets.containsKey(bad));

        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        int quit = TestWebsocketClient.create(url("/t"), 43);
        await(",43,0,");
        TestWebsocketClient.send(quit, "quit");
        await(",43,3,\"gone\"]");
        until(() -> !TestWebsocketClient._sockets.containsKey(quit));

        // disconnected while the server holds the handshake: no open event follows
        int early = TestWebsocketClient.create(url("/t"), 44);
        TestWebsocketClient.disconnect(early);
        server.enqueue(new MockResponse().withWebSocketUpgrade(echo));
        await(",44,3,\"bye\"]");
        // The whole script record is searched for an open event for 44.
        assertFalse(TestStart.script().toString().contains(",44,0,"));
    }
}
