package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as the launcher does and reads what reached the script through the engine
 * stand-in's log.
 */
public final class TestStart {

    public static AppActivity activity() {
        return activity(new Intent(Intent.ACTION_MAIN));
    }

    public static AppActivity activity(Intent intent) {
        return Robolectric.buildActivity(AppActivity.class, intent).setup().get();
    }

    /** Every message the script got, oldest first, as "function json". */
    public static List<String> script() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) out.add(item.msg);
        return out;
    }

    /** Waits, running the main looper, until a script message contains every part; returns it. */
    public static String await(String... parts) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String msg : script()) {
                boolean all = true;
                for (String p : parts) all &= msg.contains(p);
                if (all) return msg;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no script message with " + String.join(", ", parts) + " in " + script());
    }
}
