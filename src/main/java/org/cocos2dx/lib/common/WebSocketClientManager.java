/*
 * Holds WebSocketClient instances in a static list and exposes them through static methods keyed
 * by the ID that createWebSocket returns. Each lookup scans the list, delegates to the matching
 * client, and returns false or -1 when the ID is unknown. isMethodStaticAndPublic checks by
 * reflection whether a name matches a public static method of this class.
 */
package org.cocos2dx.lib.common;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class WebSocketClientManager {
    private static ArrayList<WebSocketClient> s_listClient;
    /**
     * The list is created on the first call that needs it. All the lookups below use it.
     */
    private static void init(){
        if (s_listClient != null)
            return;
        s_listClient = new ArrayList<WebSocketClient>();
    }
    /**
     * A linear scan that returns the first client with a matching ID, or null.
     */
    private static WebSocketClient getClient(int wsID){
        init();
        WebSocketClient client = null;
        for(WebSocketClient c : s_listClient){
            if (c.getID() == wsID){
                client = c;
                break;
            }
        }
        return client;
    }

    /**
     * The client is only registered here; the caller must still call connect with the returned ID.
     */
    public static int createWebSocket(String url, int readTimeoutSeconds, int writeTimeoutSeconds, int connectTimeoutSeconds) {
        init();
        WebSocketClient client = new WebSocketClient(url, readTimeoutSeconds, writeTimeoutSeconds, connectTimeoutSeconds);
        s_listClient.add(client);
        return client.getID();
    }

    public static boolean connect(int wsID) {
        boolean ok = false;
        WebSocketClient client = getClient(wsID);
        if (client != null)
            ok = client.connect();
        return ok;
    }

    public static boolean sendMessage(int wsID, String msg){
        boolean ok = false;
        WebSocketClient client = getClient(wsID);
        if (client != null)
            ok = client.sendMessage(msg);
        return ok;
    }
    public static boolean sendBinMessage(int wsID, byte[] msg){
        boolean ok = false;
        WebSocketClient client = getClient(wsID);
        if (client != null)
            ok = client.sendBinMessage(msg);
        return ok;
    }

    public static boolean disconnect(int wsID) {
        boolean ok = false;
        WebSocketClient client = getClient(wsID);
        if (client != null){
            ok = client.disconnect();
            // The client leaves the list whatever disconnect returned, so its ID stops resolving
            // even if it was already closed.
            s_listClient.remove(client);
        }
        return ok;
    }

    public static void disconnectAll() {
        init();
        for(WebSocketClient c : s_listClient){
            c.disconnect();
        }
        // The list is emptied after each client is disconnected, so every old ID stops resolving.
        s_listClient.clear();
    }
    public static int getNetState(int wsID) {
        // Stays -1 for an unknown ID; otherwise it holds the ordinal from 0 (CONNECTING) to 3
        // (CLOSED).
        int state = -1;
        WebSocketClient client = getClient(wsID);
        if (client != null){
            state = client.getNetState();
        }
        return state;
    }

    public static void testShowByteArray(byte[] d){
        // Logs the length, then each byte as a signed value from -128 to 127.
        Log.d("test", "testShowByteArray" + d.length);
        for(int i = 0; i < d.length; ++i){
            Log.d("test", "byte" + i + "-" + d[i]);
        }
    }

    public static boolean isMethodStaticAndPublic(String methodName){
        Method[] methods = WebSocketClientManager.class.getDeclaredMethods();
        boolean ok = false;
        for(Method method : methods){
            // Any declared overload with the name is enough, so "connect" gives true, while
            // "getClient" and "init" give false because they are private.
            if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && method.getName().equals(methodName)){
                ok = true;
            }
        }
        return ok;
    }
}
