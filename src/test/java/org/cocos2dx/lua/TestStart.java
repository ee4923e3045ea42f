package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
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
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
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

    /**
     * The platform's MediaStore, which Robolectric lacks. Below target 30 a camera intent's file
     * Uri is handed to its scan_file, and the camera gets the content Uri it returns, which opens
     * that file.
     */
    public static class MediaStoreHost extends ContentProvider {
        private static final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File file = files.get(Integer.parseInt(uri.getLastPathSegment()));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
