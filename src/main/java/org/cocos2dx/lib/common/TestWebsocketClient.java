/*
 * Keeps a registry of WebSocket clients keyed by integer ID and forwards each connection event to
 * a script callback. create builds a client with 5-second read, write and connect timeouts, stores
 * it in _sockets, starts connecting and returns the ID that send and disconnect later look up. The
 * OkHttp listener callbacks move each client through CLOSED, CONNECTING, OPEN and CLOSING, and
 * only OPEN lets messages out or in. Events reach the script through
 * CommonUtils.callLocalScriptFunction with the callback handle, the event's ordinal and a string.
 */
package org.cocos2dx.lib.common;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.classes.TinyCommonTools;

public class TestWebsocketClient extends WebSocketListener {
    /**
     * A concurrent map, because listener callbacks can run on OkHttp's threads while create, send
     * and disconnect run on the caller's.
     */
    static Map<Integer, TestWebsocketClient> _sockets = new ConcurrentHashMap<>();
    public static int create(String addr, int callback){
        Log.d("TestWebsocketClient", "create:" + addr);
        TestWebsocketClient webSocketClient =  new TestWebsocketClient(addr, 5, 5, 5, callback);
        // The client is put in the map before connect(), so an early onFailure or onClosed removes
        // the entry after it was inserted rather than before.
        _sockets.put(webSocketClient.mID, webSocketClient);
        webSocketClient.connect();
        return webSocketClient.mID;
    }
    public static void send(int socketID, String msg){
        TestWebsocketClient socket = _sockets.get(socketID);
        if(socket != null){
            // Unknown or removed IDs are ignored, and the boolean result is dropped, so a message
            // sent before OPEN is lost without notice.
            socket.sendMessage(msg);
        }
    }
    public static void disconnect(int socketID){
        TestWebsocketClient socket = _sockets.get(socketID);
        if(socket != null){
            socket.disconnect();
        }
    }

    private int mCallback;
    private OkHttpClient mOkHttpClient;
    private final Request mRequest;
    private int mID;
    private static int sID;
    /**
     * The ordinals (OPENED 0, MESSAGE 1, BIN_MESSAGE 2, CLOSED 3, ERROR 4) are the event codes the
     * script receives, so reordering the constants changes them.
     */
    private enum NetEvent{
        evt_OPENED,
        evt_MESSAGE,
        evt_BIN_MESSAGE,
        evt_CLOSED,
        evt_ERROR,
    }
    private enum NetState{
        CONNECTING,//has sent connect request
        OPEN, //has opened the connect
        CLOSING, //has sent close request
        CLOSED,
    }
    private NetState mNetState;
    /**
     * Callbacks compare against this reference to ignore sockets that are no longer current;
     * volatile because it is written and read on both the caller's and OkHttp's threads.
     */
    private volatile WebSocket mWebSocket;
    public TestWebsocketClient(String url, int readTimeoutSeconds, int writeTimeoutSeconds, int connectTimeoutSeconds, int callback) {
        mCallback = callback;
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .build();
        mRequest = new Request.Builder().url(url).build();

        // IDs come from a counter shared by all instances and wrap: after ID 999999999 is given
        // out, sID reaches 1000000000 and resets, so the next client gets 0.
        mID = sID;
        sID++;
        int max_sid = 1000000000;
        if(sID == max_sid){
            sID = 0;
        }

        mNetState = NetState.CLOSED;
    }

    public boolean disconnect() {
        if (!isClosed()){
            mWebSocket.close(1000, "normal close webSocket");//will go into onClosing
            // With the reference cleared, onOpen ignores this socket, while onClosed passes its
            // check because mWebSocket is null, so it still reports CLOSED and removes the map
            // entry.
            mWebSocket = null;
            mNetState = NetState.CLOSED;
            return true;
        }
        return false;
    }

    public boolean isConnected(){
        return mNetState == NetState.OPEN;
    }
    public boolean isConnecting(){
        return mNetState == NetState.CONNECTING;
    }
    public boolean isClosed(){
        return mNetState == NetState.CLOSED;
    }

    public boolean connect() {
        if (!isClosed())
            return false;//ignore
        if (mWebSocket != null){
            return false;
        }
        //establish connection
        mNetState = NetState.CONNECTING;
        // newWebSocket returns at once; the handshake result arrives later in onOpen or onFailure.
        mWebSocket = mOkHttpClient.newWebSocket(mRequest, this);
        return true;
    }
    public boolean sendMessage(String msg){
        if (!isConnected())
            return false;
        // The result of send is ignored, so true only means the state was OPEN at the call.
        mWebSocket.send(msg);
        return true;
    }
    public boolean sendBinMessage(byte[] msg){
        if (!isConnected())
            return false;
        ByteString byteString = ByteString.of(msg, 0, msg.length);
        mWebSocket.send(byteString);
        return true;
    }

    //listener
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // A socket that was disconnected or replaced before its handshake ended is not opened.
        if (webSocket != mWebSocket)
            return;
        mNetState = NetState.OPEN;
        // Any exception while reading the body leaves msg empty; OPENED is reported either way.
        String msg = "";
        try{
            msg = response.body().string();
        }catch (Exception e){
        }
        CommonUtils.callLocalScriptFunction(mCallback, NetEvent.evt_OPENED.ordinal(), msg);
    }
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Empty frames, and frames arriving while CLOSING or CLOSED, are dropped without an event.
        if (text.isEmpty())
            return;
        if (!isConnected())
            return;
        CommonUtils.callLocalScriptFunction(mCallback, NetEvent.evt_MESSAGE.ordinal(), text);
    }
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (bytes.size() <= 0)
            return;
        if (!isConnected())
            return;
        CommonUtils.callLocalScriptFunction(mCallback, NetEvent.evt_BIN_MESSAGE.ordinal(), CommonUtils.base64(bytes.toByteArray()));
    }
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // The server's close is answered so that onClosed follows. Sends are refused from now on
        // because the state is no longer OPEN.
        webSocket.close(1000, null);
        // Stale sockets are still answered above, but only the current one changes the state.
        if (webSocket == mWebSocket)
            mNetState = NetState.CLOSING;
    }
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        // A late callback of a socket that connect() replaced leaves the new one alone.
        if (mWebSocket != null && webSocket != mWebSocket)
            return;
        mWebSocket = null;
        mNetState = NetState.CLOSED;
        CommonUtils.callLocalScriptFunction(mCallback, NetEvent.evt_CLOSED.ordinal(), reason);
        // After removal, the static send and disconnect no longer reach this client.
        _sockets.remove(mID);
    }
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // As in onClosed, a replaced socket's late failure leaves the new one alone.
        if (mWebSocket != null && webSocket != mWebSocket)
            return;
        if (mWebSocket != null){
            mWebSocket.close(4000, response == null ? "" : response.message());//web socket closed
            mWebSocket = null;
        }
        mNetState = NetState.CLOSED;
        // msg joins the throwable text and the response, so text X with a 403 Forbidden response
        // gives "X-403_Forbidden"; with neither it stays empty.
        String msg = "";
        if (t != null){
            msg += TinyCommonTools.getMessageFromThrowable(t);
        }
        if (response != null){
            msg += "-" + response.code() + "_" + response.message();
        }
        CommonUtils.callLocalScriptFunction(mCallback, NetEvent.evt_ERROR.ordinal(), msg);
        _sockets.remove(mID);
    }
}
