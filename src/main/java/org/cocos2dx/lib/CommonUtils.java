/*
 * Bridges the Android host activity and the Lua layer of a Cocos2d-x game through static state. A
 * string-keyed callback registry receives lifecycle events, and handlers registered by init store
 * the activity and route activity and permission results. Calls into script are JSON-encoded and
 * run on the GL thread, retried every 100 ms until the GL surface exists. Image picking, camera
 * capture, cropping and permission requests each keep one pending script callback ID in a static
 * field. The matching result handler reports to that ID and resets it to -1. init must run, and
 * the onCreate key must be triggered, before any method that uses the activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.ActivityCompat;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.classes.BadamBaseActivity;
import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.cocos2dx.lib.classes.TinyCommonTools;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtils extends BadamBaseBridge {
    /**
     * Request code for every permission request made here; the permission result handler ignores
     * results carrying any other code.
     */
    final static int REQUEST_PERMISSION_CODE = 1000;

    /**
     * Event key to its callbacks in registration order; a trigger removes the key once its list
     * becomes empty.
     */
    static HashMap<String, ArrayList<LogicAppCallback>> _callbacks = new HashMap<>();
    /**
     * Callbacks in this set are dropped from their list right after their first run. Membership
     * uses equals and hashCode, which for lambdas means the same object.
     */
    static HashSet<LogicAppCallback> _callbackOnce = new HashSet<>();

    static Application _app = null;
    static BadamBaseActivity _appActivity = null;

    /**
     * Pending script callback IDs, one per kind of request, with -1 meaning none;
     * callLocalScriptFunction ignores -1. A second request before the first result overwrites the
     * earlier ID, so only the latest caller is answered.
     */
    static int _selectImageCallback = -1;
    static int _selectCameraCallback = -1;
    static int _cropImageCallback = -1;
    static int _requestPermissionCallback = -1;

    /**
     * Delegates to the overload that takes a class, passing this class.
     */
    public static boolean isMethodStaticAndPublic(String methodName) {
        return isMethodStaticAndPublic(CommonUtils.class, methodName);
    }

    /**
     * Marker type only. Triggers cast each stored callback to the subtype matching their argument
     * count, so a callback of another arity under the same key throws ClassCastException and stops
     * the remaining callbacks for that trigger.
     */
    public interface LogicAppCallback {}
    public interface EmptyCallback extends LogicAppCallback {
        void AppCallback();
    }
    public interface P1Callback<T> extends LogicAppCallback {
        void AppCallback(T t);
    }
    public interface P2Callback<T1, T2> extends LogicAppCallback {
        void AppCallback(T1 t1, T2 t2);
    }
    public interface P3Callback<T1, T2, T3> extends LogicAppCallback {
        void AppCallback(T1 t1, T2 t2, T3 t3);
    }

    /**
     * The named library is loaded unguarded, so its failure propagates. fmod is optional: its
     * UnsatisfiedLinkError is swallowed.
     */
    public static void utils_load_so(String name) {
        System.loadLibrary(name);
        try {
            System.loadLibrary("fmod");
        }
        catch (UnsatisfiedLinkError e) {
        }
    }

    /**
     * Appends without a duplicate check; adding the same callback twice makes it run twice per
     * trigger.
     */
    public static void addLogicAppCallback(String key, LogicAppCallback cb) {
        ArrayList<LogicAppCallback> callbacks = _callbacks.get(key);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            _callbacks.put(key, callbacks);
        }
        callbacks.add(cb);
    }

    /**
     * Like addLogicAppCallback, but also marks the callback so the next trigger that runs it
     * removes it.
     */
    public static void addLogicAppCallbackOnce(String key, LogicAppCallback cb) {
        ArrayList<LogicAppCallback> callbacks = _callbacks.get(key);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            _callbacks.put(key, callbacks);
        }
        _callbackOnce.add(cb);
        callbacks.add(cb);
    }

    /**
     * The index only advances when the current callback stays, because remove(i) shifts the next
     * one into slot i. Example: [a(once), b] runs a, removes it, runs b from slot 0 again, and
     * leaves [b]. Size is re-read each pass, so callbacks added during the loop also run in it.
     */
    public static void triggerLogicAppCallbacks(String key) {
        ArrayList<LogicAppCallback> callbacks = _callbacks.get(key);
        if (callbacks == null) return;
        int i = 0;
        while (i < callbacks.size()) {
            EmptyCallback e = (EmptyCallback) callbacks.get(i);
            e.AppCallback();
            if (_callbackOnce.contains(e)) {
                _callbackOnce.remove(e);
                callbacks.remove(i);
                continue;
            }
            i += 1;
        }
        // Dropping the key lets a later add start a fresh list and keeps emptied keys out of the
        // map.
        if (callbacks.isEmpty()) _callbacks.remove(key);
    }

    /**
     * Same removal loop as the no-argument trigger, passing one value to each callback.
     */
    public static <T> void triggerLogicAppCallbacks(String key, T obj) {
        ArrayList<LogicAppCallback> callbacks = _callbacks.get(key);
        if (callbacks == null) return;
        int i = 0;
        while (i < callbacks.size()) {
            P1Callback<T> p1 = (P1Callback<T>) callbacks.get(i);
            p1.AppCallback(obj);
            if (_callbackOnce.contains(p1)) {
                _callbackOnce.remove(p1);
                callbacks.remove(i);
                continue;
            }
            i += 1;
        }
        if (callbacks.isEmpty()) _callbacks.remove(key);
    }

    /**
     * Same loop with two values.
     */
    public static <T1,T2> void triggerLogicAppCallbacks(String key, T1 obj1, T2 obj2) {
        ArrayList<LogicAppCallback> callbacks = _callbacks.get(key);
        if (callbacks == null) return;
        int i = 0;
        while (i < callbacks.size()) {
            P2Callback<T1, T2> p2 = (P2Callback<T1, T2>) callbacks.get(i);
            p2.AppCallback(obj1, obj2);
            if (_callbackOnce.contains(p2)) {
                _callbackOnce.remove(p2);
                callbacks.remove(i);
                continue;
            }
            i += 1;
        }
        if (callbacks.isEmpty()) _callbacks.remove(key);
    }

    /**
     * Same loop with three values; the result handlers registered by init are triggered with three
     * values.
     */
    public static <T1,T2,T3> void triggerLogicAppCallbacks(String key, T1 obj1, T2 obj2, T3 obj3) {
        ArrayList<LogicAppCallback> callbacks = _callbacks.get(key);
        if (callbacks == null) return;
        int i = 0;
        while (i < callbacks.size()) {
            P3Callback<T1, T2, T3> p3 = (P3Callback<T1, T2, T3>) callbacks.get(i);
            p3.AppCallback(obj1, obj2, obj3);
            if (_callbackOnce.contains(p3)) {
                _callbackOnce.remove(p3);
                callbacks.remove(i);
                continue;
            }
            i += 1;
        }
        if (callbacks.isEmpty()) _callbacks.remove(key);
    }

    /**
     * Empties the key map only; the once-set is left as it is.
     */
    public static void clearAllAppCallbacks() {
        _callbacks.clear();
    }

    /**
     * Any exception while reaching the renderer, such as no activity yet, counts as "not created".
     * Each retry schedules a new Timer 100 ms later, and this repeats until the surface reports
     * created.
     */
    static void _callScriptFunctionWithArray(final String funcName, final ArrayList<Object> args) {
        boolean glCreated = false;
        try {
            glCreated = _appActivity.getGLSurfaceView().getCocos2dxRenderer().isSurfaceCreated();
        } 
        catch (Exception e) {
        }
        // Retry later until the GL surface exists
        if (!glCreated) {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    _callScriptFunctionWithArray(funcName, args);
                }
            }, 100);
            return;
        }
        // The payload is the function name followed by its arguments. Example:
        // callScriptFunction("f", 1, "a") sends ["f",1,"a"] as one string to the Lua global
        // global_java_call_lua, on the GL thread.
        JSONArray jarr = new JSONArray();
        jarr.put(funcName);
        for (Object o : args) jarr.put(o);
        try {
            _appActivity.runOnGLThread(() -> Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("global_java_call_lua", jarr.toString()));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the varargs into a mutable list so the retry path can keep and reuse it.
     */
    public static void callScriptFunction(String funcName, Object... args) {
        _callScriptFunctionWithArray(funcName, new ArrayList<Object>(Arrays.asList(args)));
    }

    /**
     * Sends to the script function on_native_error. Example: notifyErrorToScript("load", "bad", 3)
     * yields ["on_native_error","load","bad",3].
     */
    public static void notifyErrorToScript(String funcName, String errorMsg, Object... extraArgs) {
        ArrayList<Object> args = new ArrayList<>();
        args.add(funcName);
        args.add(errorMsg);
        args.addAll(Arrays.asList(extraArgs));
        _callScriptFunctionWithArray("on_native_error", args);
    }

    public static void notifyJavaExceptionToScript(Throwable e) {
        notifyErrorToScript("java exception", TinyCommonTools.getMessageFromThrowable(e));
    }

    /**
     * func is a script-side callback ID. Example: callLocalScriptFunction(7, true) sends
     * ["global_on_local_callback",7,true]; an ID of -1 sends nothing.
     */
    public static void callLocalScriptFunction(int func, Object... args) {
        if (func == -1) return;
        ArrayList<Object> at = new ArrayList<>();
        at.add(func);
        at.addAll(Arrays.asList(args));
        _callScriptFunctionWithArray("global_on_local_callback", at);
    }

    public interface TryCallback {
        public void run() throws Throwable;
    }
    /**
     * Catches every Throwable, Errors included, and reports it to script instead of letting it
     * propagate.
     */
    public static void tryLogic(TryCallback callback) {
        try {
            callback.run();
        }
        catch (Throwable e) {
            notifyJavaExceptionToScript(e);
        }
    }
    /**
     * The finally callback runs after success as well, because a return inside try still passes
     * through finally. Its own failures are only printed, never reported to script.
     */
    public static void tryLogic(TryCallback callback, TryCallback finallyCallback) {
        try {
            callback.run();
            return;
        }
        catch (Throwable e) {
            notifyJavaExceptionToScript(e);
        }
        finally {
            if (finallyCallback != null) {
                try {
                    finallyCallback.run();
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports the failure to script first, then hands it to exceptCallback, which must be non-null
     * whenever callback can throw.
     */
    public static void tryLogicExcept(TryCallback callback, P1Callback<Throwable> exceptCallback) {
        try {
            callback.run();
        }
        catch (Throwable ex) {
            notifyJavaExceptionToScript(ex);
            exceptCallback.AppCallback(ex);
        }
    }

    /**
     * Clearing first keeps repeated init calls from stacking duplicate handlers. The onCreate
     * handler casts to BadamBaseActivity, so any other activity type throws there. The onNewIntent
     * handler assumes onCreate already ran.
     */
    public static void init(Application a) {
        _app = a;
        clearAllAppCallbacks();
        addLogicAppCallback("AppActivity-onCreate", (P1Callback<Activity>) (Activity activity) -> _appActivity = (BadamBaseActivity) activity);
        addLogicAppCallback("AppActivity-onNewIntent", (P1Callback<Intent>) (Intent intent) -> _appActivity.setIntent(intent));
        _initSelectImageLogic();
        _initPermissionLogic();
    }

    public static Activity activity() {
        return _appActivity;
    }

    public static Application getApp() {
        return _app;
    }

    /**
     * Returns null if the package lookup fails. metaData itself is null when the manifest declares
     * none, and the getters below fall back to def in both cases.
     */
    static Bundle _getMetaData() {
        String pn = _app.getPackageName();
        ApplicationInfo ai = null;
        try {
            ai = _app.getPackageManager().getApplicationInfo(pn, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return ai.metaData;
    }

    public static String getMetaData(String key, String def) {
        Bundle data = _getMetaData();
        if (data != null) return data.getString(key, def);
        return def;
    }

    /**
     * Bundle.getInt also returns def when the key holds a value of another type.
     */
    public static int getMetaData(String key, int def) {
        Bundle data = _getMetaData();
        if (data != null) return data.getInt(key, def);
        return def;
    }

    public static boolean getMetaData(String key, boolean def) {
        Bundle data = _getMetaData();
        if (data != null) return data.getBoolean(key, def);
        return def;
    }

    /**
     * getIdentifier returns 0 when no resource matches.
     */
    public static int getResID(String name, String type) {
        return _appActivity.getResources().getIdentifier(name, type, _appActivity.getPackageName());
    }

    public static int getResID(String name, String type, Context c) {
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    /**
     * An unknown name gives ID 0; getString then throws, which is printed, and null is returned.
     */
    public static String getStringData(String name) {
        try {
            return _appActivity.getString(getResID(name, "string"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks only methods declared directly on the class, not inherited ones; an unknown class
     * name yields false.
     */
    public static boolean isMethodStaticAndPublic(String className, String methodName) {
        try {
            Class<?> c = Class.forName(className);
            boolean hasMethod = false;
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getName().equals(methodName)) {
                    hasMethod = true;
                    break;
                }
            }
            return hasMethod;
        }
        catch (ClassNotFoundException e) {
        }
        return false;
    }

    public static <T> JSONArray jsonArray(List<T> array) {
        JSONArray j = new JSONArray();
        for (T o : array) j.put(o);
        return j;
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks. The decode overload below accepts them.
     */
    public static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] base64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * Starts a new unpooled thread per call.
     */
    public static void executeInAnotherThread(Runnable r) {
        new Thread(r).start();
    }

    /**
     * With keepRatio, one side shrinks so the image fits the box. Example: 400x200 into 100x100
     * gives ratioBm 2, which is not less than ratioMax 1, so maxHeight = 100/2 = 50 and the target
     * is 100x50. A 200x400 image instead gets maxWidth = 50 and a target of 50x100.
     */
    public static void resizeAndSaveImage(String path, int maxWidth, int maxHeight, String outputPath, boolean keepRatio) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        if (bm == null) return;
        if (keepRatio) {
            float ratioBm = (float) bm.getWidth() / bm.getHeight();
            float ratioMax = (float) maxWidth / maxHeight;
            if (ratioMax > ratioBm) {
                maxWidth = (int) (maxHeight * ratioBm);
            }
            else {
                maxHeight = (int) (maxWidth / ratioBm);
            }
        }
        // A file is written only when the target is smaller in some dimension; otherwise
        // outputPath is left untouched.
        if (maxWidth < bm.getWidth() || maxHeight < bm.getHeight()) {
            Bitmap bm2 = Bitmap.createScaledBitmap(bm, maxWidth, maxHeight, true);
            File outputFile = new File(outputPath);
            tryLogic(() -> {
                FileOutputStream out = new FileOutputStream(outputFile);
                // The format follows the source path's lowercase extension. For any other
                // extension the output file is created but nothing is compressed into it.
                if (path.endsWith(".png")) {
                    bm2.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
                    bm2.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                out.flush();
                out.close();
            });
        }
    }

    /**
     * The callback is invoked with no arguments once the resize returns, whether or not a file was
     * written.
     */
    public static void resizeAndSaveImageAsync(String path, int maxWidth, int maxHeight, String outputPath, boolean keepRatio, int callbackID) {
        executeInAnotherThread(() -> {
            resizeAndSaveImage(path, maxWidth, maxHeight, outputPath, keepRatio);
            callLocalScriptFunction(callbackID);
        });
    }

    /**
     * Copies the content URI's bytes to destPath in 4 KB chunks and returns true once the whole
     * stream is copied. The finally block closes both streams on success and failure.
     */
    private static boolean saveImageToFile(Uri sourceUri, String destPath) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = _appActivity.getContentResolver().openInputStream(sourceUri);
            File destFile = new File(destPath);
            outputStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            return true;
        }
        catch (Throwable e) {
            // Failures go to the script and are not rethrown; callers report false.
            notifyJavaExceptionToScript(e);
        }
        finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
            catch (IOException e) {
                notifyJavaExceptionToScript(e);
            }
        }
        return false;
    }

    /**
     * Option keys and defaults: aspectX/aspectY 1:1, sizeW/sizeH 240, compressQuality 85,
     * hideButtons false, maxBitmap 640. titleText applies only when non-empty, and onlyScale
     * limits all three gesture slots to scaling. Output is always JPEG. The callback ID is stored
     * before launch so the result handler can answer it; any failure, including bad JSON, answers
     * false with the message instead.
     */
    public static void tryCropImage(String sourcePath, String destPath, String optionJson, int callback) {
        try {
            Uri sourceUri = Uri.fromFile(new File(sourcePath));
            Uri destUri = Uri.fromFile(new File(destPath));
            JSONObject optionObj = new JSONObject(optionJson);

            _cropImageCallback = callback;

            UCrop ucrop = UCrop.of(sourceUri, destUri);
            int aspectX = optionObj.optInt("aspectX", 1);
            int aspectY = optionObj.optInt("aspectY", 1);
            ucrop.withAspectRatio(aspectX, aspectY);
            int sizeW = optionObj.optInt("sizeW", 240);
            int sizeH = optionObj.optInt("sizeH", 240);
            ucrop.withMaxResultSize(sizeW, sizeH);
            UCrop.Options options = new UCrop.Options();
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            options.setCompressionQuality(optionObj.optInt("compressQuality", 85));
            options.setHideBottomControls(optionObj.optBoolean("hideButtons", false));
            options.setMaxBitmapSize(optionObj.optInt("maxBitmap", 640));
            String titleText = optionObj.optString("titleText", "");
            if (!TextUtils.isEmpty(titleText)) options.setToolbarTitle(titleText);
            if (optionObj.optBoolean("onlyScale", false)) {
                options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE);
            }
            ucrop.withOptions(options);
            ucrop.start(_appActivity);
        }
        catch (Exception e) {
            callLocalScriptFunction(callback, false, TinyCommonTools.getMessageFromThrowable(e));
            _cropImageCallback = -1;
        }
    }

    /**
     * Request codes the activity-result handler uses to tell a gallery pick from a camera capture.
     */
    public static final int REQUEST_CODE_SELECT_IMAGES = 8455;
    public static final int REQUEST_CODE_SELECT_CAMERA_IMAGES = 8456;

    /**
     * Routes activity results by request code; results with other codes fall through every branch
     * untouched. Each branch answers its stored callback ID and then resets it.
     */
    static void _initSelectImageLogic() {
        addLogicAppCallback("AppActivity-onActivityResult", (P3Callback<Integer, Integer, Intent>) (Integer requestCode, Integer resultCode, Intent data) -> {
            if (requestCode == REQUEST_CODE_SELECT_IMAGES) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Each pick is copied into the app files dir. Example: index 2 maps to
                    // ".../capture_image_2.jpg", so a new pick overwrites files from an earlier
                    // one.
                    String theTargetPathPattern = _appActivity.getFilesDir().getPath() + "/capture_image_%d.jpg";
                    // Multiple selection arrives as clip data. saved is the AND of every copy,
                    // while the array lists all target paths, including ones whose copy failed.
                    if (data.getClipData() != null) {
                        tryLogic(() -> {
                            JSONArray arr = new JSONArray();
                            boolean saved = true;
                            for (int i = 0, t = data.getClipData().getItemCount(); i < t; ++i) {
                                String theTargetPath = String.format(theTargetPathPattern, i);
                                saved &= saveImageToFile(data.getClipData().getItemAt(i).getUri(), theTargetPath);
                                arr.put(theTargetPath);
                            }
                            callLocalScriptFunction(_selectImageCallback, saved, arr);
                        });
                    }
                    else if (data.getData() != null) {
                        String theTargetPath = String.format(theTargetPathPattern, 0);
                        boolean saved = saveImageToFile(data.getData(), theTargetPath);
                        callLocalScriptFunction(_selectImageCallback, saved, theTargetPath);
                    }
                    else {
                        callLocalScriptFunction(_selectImageCallback, false);
                    }
                }
                else {
                    callLocalScriptFunction(_selectImageCallback, false);
                }
                _selectImageCallback = -1;
            }
            else if (requestCode == REQUEST_CODE_SELECT_CAMERA_IMAGES) {
                callLocalScriptFunction(_selectCameraCallback, resultCode == Activity.RESULT_OK);
                _selectCameraCallback = -1;
            }
            else if (requestCode == UCrop.REQUEST_CROP && resultCode != UCrop.RESULT_ERROR) {
                callLocalScriptFunction(_cropImageCallback, resultCode == Activity.RESULT_OK);
                _cropImageCallback = -1;
            }
            else if (requestCode == UCrop.REQUEST_CROP) {
                Throwable cropError = UCrop.getError(data);
                callLocalScriptFunction(_cropImageCallback, false, TinyCommonTools.getMessageFromThrowable(cropError));
                _cropImageCallback = -1;
            }
        });
    }

    /**
     * The callback is stored before launch so the result handler can answer it. With pickMultiple,
     * the result comes back as clip data; a single pick comes back as plain data.
     */
    public static void getImageFromStorage(boolean pickMultiple, int callback) {
        try {
            _selectImageCallback = callback;
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, null);
            photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            if (pickMultiple) {
                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            _appActivity.startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_IMAGES);
        }
        catch (Exception e) {
            callLocalScriptFunction(callback, false, TinyCommonTools.getMessageFromThrowable(e));
            _selectImageCallback = -1;
        }
    }

    /**
     * The camera app is told to write to the URI for saveTo, and the intent carries read and write
     * URI grant flags for it. The result handler reports only whether capture succeeded.
     */
    public static void getImageByCamera(String saveTo, int callback) {
        try {
            _selectCameraCallback = callback;
            final Intent takePictureIntentGalery = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri _mCapturedImageURI = TinyCommonTools.getFileUri(_appActivity, new File(saveTo));
            takePictureIntentGalery.putExtra(MediaStore.EXTRA_OUTPUT, _mCapturedImageURI);
            TinyCommonTools.grantUriPermission(_appActivity, _mCapturedImageURI, takePictureIntentGalery, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            _appActivity.startActivityForResult(takePictureIntentGalery, REQUEST_CODE_SELECT_CAMERA_IMAGES);
        }
        catch (Exception e) {
            callLocalScriptFunction(callback, false, TinyCommonTools.getMessageFromThrowable(e));
            _selectCameraCallback = -1;
        }
    }

    /**
     * Reports true only if grantResults is non-empty and every entry is PERMISSION_GRANTED. An
     * empty array, which Android delivers when the request is interrupted, reports false.
     */
    static void _initPermissionLogic() {
        addLogicAppCallback("AppActivity-onRequestPermissionsResult", (P3Callback<Integer, String[], int[]>) (Integer requestCode, String[] permissions, int[] grantResults) -> {
            if (REQUEST_PERMISSION_CODE == requestCode) {
                if (grantResults.length != 0) {
                    boolean isAllGranted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            isAllGranted = false;
                            break;
                        }
                    }
                    if (isAllGranted) {
                        callLocalScriptFunction(_requestPermissionCallback, true);
                        _requestPermissionCallback = -1;
                        return;
                    }
                }
                callLocalScriptFunction(_requestPermissionCallback, false);
                _requestPermissionCallback = -1;
            }
        });
    }

    /**
     * Exceptions, such as having no activity yet, are reported to script and yield false.
     */
    public static boolean isPermissionGranted(String p) {
        try {
            return ActivityCompat.checkSelfPermission(_appActivity, p) == PackageManager.PERMISSION_GRANTED;
        }
        catch (Exception e) {
            notifyJavaExceptionToScript(e);
        }
        return false;
    }

    /**
     * perms is "&"-separated, for example
     * "android.permission.CAMERA&android.permission.RECORD_AUDIO". Only ungranted entries are
     * requested. If all are already granted, the callback gets true at once and no dialog is
     * shown.
     */
    public static void requestPermissions(String perms, int callback) {
        String[] p = perms.split("&");
        ArrayList<String> ungranted = new ArrayList<>();
        for (String s : p) {
            if (!isPermissionGranted(s)) ungranted.add(s);
        }
        if (ungranted.size() == 0) {
            callLocalScriptFunction(callback, true);
            return;
        }
        String[] rp = ungranted.toArray(new String[0]);
        try {
            _requestPermissionCallback = callback;
            ActivityCompat.requestPermissions(_appActivity, rp, REQUEST_PERMISSION_CODE);
        }
        catch (Exception e) {
            notifyJavaExceptionToScript(e);
            callLocalScriptFunction(callback, false);
            _requestPermissionCallback = -1;
        }
    }
}
