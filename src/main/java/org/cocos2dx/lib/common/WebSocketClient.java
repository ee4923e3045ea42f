/*
 * Wraps one OkHttp WebSocket connection with a CLOSED, CONNECTING, OPEN and CLOSING state and
 * hands each listener event to Lua. The owner calls connect, sends once the state is OPEN, then
 * calls disconnect, while OkHttp's callbacks move the state and funnel into sendNetEventToLua.
 * That method posts a Runnable through runOnGLThread, which calls the Lua bridge with this
 * client's ID, the event ordinal and either a string or raw bytes. IDs come from a static counter
 * shared by all instances.
 */
package org.cocos2dx.lib.common;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.classes.TinyCommonTools;

public class WebSocketClient extends WebSocketListener {
    private static final String TAG = "web_socket";
    private OkHttpClient mOkHttpClient;
    private final Request mRequest;
    private int mID;

    /**
     * The ordinals (OPENED 0, MESSAGE 1, BIN_MESSAGE 2, CLOSED 3, ERROR 4) are the event codes Lua
     * receives, so the order must stay fixed.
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

    public WebSocketClient(String url, int readTimeoutSeconds, int writeTimeoutSeconds, int connectTimeoutSeconds) {
        mOkHttpClient = new OkHttpClient.Builder()
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .build();
        mRequest = new Request.Builder().url(url).build();

        // After ID 999999999 is handed out, sID hits 1000000000 and resets, so the following
        // client gets ID 0.
        mID = sID;
        sID++;
        int max_sid = 1000000000;
        if(sID == max_sid){
            sID = 0;
        }

        mNetState = NetState.CLOSED;
    }

    public int getID(){
        return mID;
    }
    /**
     * Returns the NetState ordinal: CONNECTING 0, OPEN 1, CLOSING 2, CLOSED 3.
     */
    public int getNetState(){
        return mNetState.ordinal();
    }

    public boolean disconnect() {
        if (!isClosed()){
            mWebSocket.close(1000, "normal close webSocket");//will go into onClosing
            // Clearing the reference now makes a later onOpen for this socket return early, while
            // onClosed still passes its check because mWebSocket is null, so Lua still gets a
            // CLOSED event.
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
        // connect is allowed only from CLOSED with no socket held; onClosed and onFailure restore
        // both, so a client can reconnect after either.
        if (mWebSocket != null){
            return false;
        }
        //establish connection
        Log.d(TAG, "start establish web socket");
        mNetState = NetState.CONNECTING;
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

    //dispatches the event to Lua on the GL thread
    private void sendNetEventToLua(NetEvent e, String msgStr){
        Log.d(TAG, "sendNetEventToLua:" + e.ordinal() + "_" + msgStr);
        // Copied into finals for the Runnable; the bridge call runs later, when the posted
        // Runnable runs, not inside this method.
        final int evt = e.ordinal();
        final String msg = msgStr;
        CommonInterfaces.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaNetEventS(mID, evt, msg);
            }
        });
    }
    private void sendNetEventToLua(NetEvent e, byte[] bytes){
        Log.d(TAG, "sendNetEventToLuaBin:" + e.ordinal());
        final int evt = e.ordinal();
        final byte[] msg = bytes;
        CommonInterfaces.getActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // Binary frames go to callLuaNetEvent as the raw array; text and status events go
                // to callLuaNetEventS.
                Cocos2dxLuaJavaBridge.callLuaNetEvent(mID, evt, msg);
            }
        });
    }

    /**
     * Callbacks compare against this reference to ignore replaced sockets; volatile because it is
     * written and read on both the caller's and OkHttp's threads.
     */
    private volatile WebSocket mWebSocket;
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // A socket that was disconnected or replaced before its handshake ended is not opened.
        if (webSocket != mWebSocket)
            return;
        mNetState = NetState.OPEN;
        String msg = "";
        try{
            // Any exception while reading the body leaves msg empty; OPENED is reported either
            // way.
            msg = response.body().string();
        }catch (Exception e){
        }
        sendNetEventToLua(NetEvent.evt_OPENED, msg);
    }
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        // Empty frames, and frames arriving while CLOSING or CLOSED, are dropped without an event.
        if (text.isEmpty())
            return;
        if (!isConnected())
            return;
        sendNetEventToLua(NetEvent.evt_MESSAGE, text);
    }
    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (bytes.size() <= 0)
            return;
        if (!isConnected())
            return;
        byte[] b = bytes.toByteArray();
        sendNetEventToLua(NetEvent.evt_BIN_MESSAGE, b);
    }
    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // mWebSocket is kept until onClosed. Sends are refused because the state is no longer
        // OPEN. The server's close is answered so that onClosed follows.
        webSocket.close(1000, null);
        // Stale sockets are still answered above, but only the current one changes the state.
        if (webSocket == mWebSocket)
            mNetState = NetState.CLOSING;
    }
    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        Log.d(TAG, "web socket onClosed:" + reason);
        // A late callback of a socket that connect() replaced leaves the new one alone.
        if (mWebSocket != null && webSocket != mWebSocket)
            return;
        mWebSocket = null;
        mNetState = NetState.CLOSED;
        sendNetEventToLua(NetEvent.evt_CLOSED, reason);
    }
    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // As in onClosed, a replaced socket's late failure leaves the new one alone.
        if (mWebSocket != null && webSocket != mWebSocket)
            return;
        // When still set, mWebSocket is the failing socket itself, closed with code 4000 and the
        // response message, or an empty reason.
        if (mWebSocket != null){
            mWebSocket.close(4000, response == null ? "" : response.message());//web socket closed
            mWebSocket = null;
        }
        mNetState = NetState.CLOSED;
        // msg joins the throwable text and the response, so text X with a 502 Bad Gateway response
        // gives "X-502_Bad Gateway"; with neither it stays empty.
        String msg = "";
        if (t != null){
            msg += TinyCommonTools.getMessageFromThrowable(t);
        }
        if (response != null){
            msg += "-" + response.code() + "_" + response.message();
        }
        Log.d(TAG, "web socket onFailure:" + msg);
        sendNetEventToLua(NetEvent.evt_ERROR, msg);
    }

    /**
     * The next ID to hand out, shared by every instance.
     */
    private static int sID;
}
