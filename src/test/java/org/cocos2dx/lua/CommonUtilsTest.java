/*
 * Checks the static helpers of CommonUtils inside a freshly set-up AppActivity by reading what
 * they send to the script. Many helpers answer later. They start an activity for a result, and the
 * test hands a result code and data back through the Robolectric shadow. The helper then posts a
 * global_on_local_callback message carrying the request id it was given, and cb waits for that
 * message. The steps must run in that order, because the callback only comes after the result
 * reaches the activity. The test images are real PNG files written to the cache directory.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.*;
import static org.cocos2dx.lib.CommonUtils.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonUtilsTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own set-up activity.
     */
    AppActivity activity = TestStart.activity();

    File png(int w, int h) throws Exception {
        // The name carries only the width, so png(8, 8) called twice writes the same file again
        // with the same bytes; pickImages relies on this to compare lengths.
        File f = new File(activity.getCacheDir(), "src" + w + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    static void cb(String tail) {
        // Matches a message that contains the callback name followed by the tail. For example,
        // cb("5]") needs ["global_on_local_callback",5], which means request id 5 with no further
        // arguments.
        TestStart.await("[\"global_on_local_callback\"," + tail);
    }

    /** Answers the activity started for a result; returns its intent. */
    Intent answer(int resultCode, Intent data) {
        // Takes and removes the next intent started for a result; if the helper started none, this
        // is null and reading .intent throws.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The shadow finds the request code the intent was started with and delivers the result to
        // the activity's onActivityResult.
        shadowOf(activity).receiveResult(asked, resultCode, data);
        return asked;
    }

    @Test
    public void appCallbacks() {
        ArrayList<String> got = new ArrayList<>();
        addLogicAppCallback("k0", (EmptyCallback) () -> got.add("0"));
        // The once-callback sits on the same key k0, so the first trigger adds "0" and "once" and
        // the second trigger adds only "0".
        addLogicAppCallbackOnce("k0", (EmptyCallback) () -> got.add("once"));
        addLogicAppCallback("k1", (P1Callback<String>) a -> got.add(a));
        addLogicAppCallback("k2", (P2Callback<String, Integer>) (a, b) -> got.add(a + b));
        addLogicAppCallback("k3", (P3Callback<String, Integer, Boolean>) (a, b, c) -> got.add(a + b + c));
        triggerLogicAppCallbacks("k0");
        triggerLogicAppCallbacks("k0");
        triggerLogicAppCallbacks("k1", "a");
        triggerLogicAppCallbacks("k2", "b", 2);
        triggerLogicAppCallbacks("k3", "c", 3, true);
        // After clearing, the trigger on k1 with "gone" reaches no callback, which is why the
        // expected list ends at "c3true".
        clearAllAppCallbacks();
        triggerLogicAppCallbacks("k1", "gone");
        assertEquals(Arrays.asList("0", "once", "0", "a", "b2", "c3true"), got);
    }

    @Test
    public void scriptCallsAndTryLogic() {
        callScriptFunction("f", 1, "a");
        // A negative id sends nothing; the joined log below expects the id-3 message directly
        // after the "f" call.
        callLocalScriptFunction(-1, "skip");
        callLocalScriptFunction(3, "x");
        notifyErrorToScript("load", "bad", 3);
        boolean[] fin = new boolean[2];
        // The exception is caught rather than thrown, and it is reported to the script as
        // on_native_error "java exception" with its message.
        tryLogic(() -> { throw new IllegalStateException("t1"); });
        // The second runnable still runs after the throw, which sets fin[0]; the next call shows
        // it also runs when nothing is thrown.
        tryLogic(() -> { throw new IllegalStateException("t2"); }, () -> fin[0] = true);
        tryLogic(() -> {}, () -> fin[1] = true);
        Throwable[] seen = new Throwable[1];
        // The handler receives the throwable itself, and the error is still reported to the script
        // (t3 is awaited below).
        tryLogicExcept(() -> { throw new IllegalStateException("t3"); }, e -> seen[0] = e);
        String all = String.join("\n", TestStart.script());
        assertTrue(all.contains("global_java_call_lua [\"f\",1,\"a\"]\nglobal_java_call_lua [\"global_on_local_callback\",3,\"x\"]\n"
                + "global_java_call_lua [\"on_native_error\",\"load\",\"bad\",3]"));
        for (String t : new String[]{"t1", "t2", "t3"}) TestStart.await("on_native_error\",\"java exception", t);
        assertTrue(fin[0] && fin[1]);
        assertEquals("t3", seen[0].getMessage());
    }

    @Test
    public void metaDataResourcesReflectionJson() {
        // The type of the default picks the overload, so a string, an int and a boolean each come
        // back typed.
        assertEquals("local", getMetaData("UMENG_CHANNEL", "def"));
        assertEquals(1, getMetaData("TURING_SDK_CHANNEL", 0));
        assertTrue(getMetaData("android.notch_support", false));
        assertNotEquals(0, getResID("app_name", "string"));
        // An unknown resource name gives id 0, and getStringData gives null for it.
        assertEquals(0, getResID("no_such_name", "string"));
        assertEquals("Saubaloot", getStringData("app_name"));
        assertNull(getStringData("no_such_name"));
        assertTrue(isMethodStaticAndPublic("org.cocos2dx.lib.CommonUtils", "base64"));
        assertFalse(isMethodStaticAndPublic("org.cocos2dx.lib.CommonUtils", "_initPermissionLogic"));
        // An unknown class gives false rather than an exception.
        assertFalse(isMethodStaticAndPublic("no.such.Class", "base64"));
        assertEquals("[1,\"a\"]", jsonArray(Arrays.asList(1, "a")).toString());
        // The encoded form ends with a newline, and decoding accepts that same text.
        assertEquals("aGk=\n", base64("hi".getBytes()));
        assertEquals("hi", new String(base64("aGk=\n")));
    }

    @Test
    public void resizeImage() throws Exception {
        String src = png(400, 200).getPath(), out = src + ".out.png", out2 = src + ".out2.png";
        // With true the aspect ratio is kept: 400x200 fitted into 100x100 becomes 100x50.
        resizeAndSaveImage(src, 100, 100, out, true);
        assertEquals(50, BitmapFactory.decodeFile(out).getHeight());
        // With false the output is 40 high rather than the 20 the ratio would give, so the asked
        // box is used as it is; the result reaches the script as id 5 with no extra arguments.
        resizeAndSaveImageAsync(src, 40, 40, out2, false, 5);
        cb("5]");
        assertEquals(40, BitmapFactory.decodeFile(out2).getHeight());
        // no image at the path: nothing is written, and the callback still comes
        resizeAndSaveImage(src + ".none", 10, 10, out, true);
        resizeAndSaveImageAsync(src + ".none", 10, 10, out2, true, 7);
        cb("7]");
        // out2 still holds the earlier 40-high image, so the missing source overwrote nothing.
        assertEquals(40, BitmapFactory.decodeFile(out2).getHeight());
    }

    @Test
    public void cropImage() throws Exception {
        File dest = new File(activity.getCacheDir(), "crop.jpg");
        // The options JSON asks for a 50x50 crop; 6 is the request id for the callback.
        tryCropImage(png(400, 200).getPath(), dest.getPath(), "{\"sizeW\":50,\"sizeH\":50}", 6);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The real crop activity is built from the asked intent, and its own result code and
        // intent are passed back to the game activity.
        Activity crop = Robolectric.buildActivity(com.yalantis.ucrop.UCropActivity.class, asked).create().get();
        shadowOf(activity).receiveResult(asked, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        cb("6,true]");
        Bitmap b = BitmapFactory.decodeFile(dest.getPath());
        assertEquals("50x50", b.getWidth() + "x" + b.getHeight());
    }

    @Test
    public void pickImages() throws Exception {
        Uri img = Uri.fromFile(png(8, 8));
        getImageFromStorage(false, 7);
        answer(Activity.RESULT_OK, new Intent().setData(img));
        // A trailing comma after true means more arguments follow the success flag.
        cb("7,true,");
        getImageFromStorage(true, 8);
        Intent data = new Intent();
        // A raw-Uri ClipData plus one added item gives two picks of the same image.
        data.setClipData(ClipData.newRawUri("", img));
        data.getClipData().addItem(new ClipData.Item(img));
        answer(Activity.RESULT_OK, data);
        // For a multiple pick, the argument after true is an array.
        cb("8,true,[");
        // The copy in the files directory has the source's byte length, so the picked file is
        // copied byte for byte.
        assertEquals(png(8, 8).length(), new File(activity.getFilesDir(), "capture_image_1.jpg").length());
        getImageFromStorage(false, 9);
        answer(Activity.RESULT_CANCELED, null);
        // A cancelled pick reports false and nothing more.
        cb("9,false]");
    }

    @Test
    public void cameraImage() throws Exception {
        File to = new File(activity.getCacheDir(), "cam.jpg");
        getImageByCamera(to.getPath(), 10);
        // The camera returns no data; its output goes to the EXTRA_OUTPUT Uri instead.
        Intent asked = answer(Activity.RESULT_OK, null);
        // the camera's output opens the file asked for
        try (OutputStream out = activity.getContentResolver().openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[3]);
        }
        // Three bytes reached the asked path through the content Uri that the media provider
        // handed out.
        assertEquals(3, to.length());
        cb("10,true]");
    }

    @Test
    public void permissions() {
        String cam = Manifest.permission.CAMERA, mic = Manifest.permission.RECORD_AUDIO;
        assertFalse(isPermissionGranted(cam));
        // Several permissions are joined with "&", and the helper splits them into the array that
        // is asserted next.
        requestPermissions(cam + "&" + mic, 11);
        assertArrayEquals(new String[]{cam, mic}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // In the grant array, 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; here both are
        // granted, so the callback reports true.
        activity.onRequestPermissionsResult(1000, new String[]{cam, mic}, new int[]{0, 0});
        cb("11,true]");
        requestPermissions(cam, 12);
        activity.onRequestPermissionsResult(1000, new String[]{cam}, new int[]{-1});
        cb("12,false]");
        shadowOf(activity.getApplication()).grantPermissions(cam);
        assertTrue(isPermissionGranted(cam));
        // Once the permission is already granted, the callback reports true without any request
        // result being fed in.
        requestPermissions(cam, 13);
        cb("13,true]");
    }
}
