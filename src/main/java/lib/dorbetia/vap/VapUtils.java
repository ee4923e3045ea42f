/*
 * Plays animation files as views layered over the game's GL surface. The play methods return a
 * generated view id that the script later passes to isPlaying and stopPlay. initialize lazily
 * stores the parent FrameLayout and the activity in static fields. Each play call reads view
 * attributes from an XML resource, then on the UI thread creates the view, applies JSON settings,
 * wires listeners, starts playback and adds it to the layout. View changes go through runOnUi,
 * which reports exceptions instead of throwing.
 */
package lib.dorbetia.vap;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.qgame.animplayer.AnimView;
import com.tencent.qgame.animplayer.file.FileContainer;
import com.tencent.qgame.animplayer.file.IFileContainer;
import com.tencent.qgame.animplayer.file.StreamContainer;
import com.tencent.qgame.animplayer.util.ALog;
import com.tencent.qgame.animplayer.util.ScaleType;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.cocos2dx.lib.classes.BadamLuaMessage;
import org.cocos2dx.lib.classes.TinyCommonTools;
import org.cocos2dx.lib.common.CommonInterfaces;
import org.json.JSONObject;

public class VapUtils extends BadamBaseBridge {
    private static String TAG = "BADAM_VAP_PLAYER";
    /**
     * Null until initialize runs; later calls keep the first layout and activity found.
     */
    public static FrameLayout frameLayout;
    public static Activity activity;

    public static boolean isMethodStaticAndPublic(String method) {
        return isMethodStaticAndPublic(VapUtils.class, method);
    }

    public static void initialize() {
        if (frameLayout != null) return;

        Cocos2dxActivity cocos2dxActivity = CommonInterfaces.getActivity();
        // The GL surface's parent is cast to FrameLayout, so any other parent type throws a
        // ClassCastException here.
        frameLayout = (FrameLayout) cocos2dxActivity .getGLSurfaceView().getParent();
        activity = cocos2dxActivity;
    }

    /**
     * Called from inside a UI-thread runnable, where runOnUiThread runs immediately, so these
     * settings take effect before listeners are set and playback starts. An empty config skips
     * everything, leaving the layout's default parameters.
     */
    private static void configure(AnimView animView, String config) {
        runOnUi (() -> {
            if (config == null || config.length() == 0) {
                return;
            }
            JSONObject json = new JSONObject(config);

            if (json.optBoolean("isDebug", false)) {
                ALog.INSTANCE.setDebug(true);
            }

            if (json.optBoolean("useLog", false)) {
                ALog.INSTANCE.setLog(new VapLogger());
            }

            if (json.optBoolean("enableVersion1", false)) {
                animView.enableVersion1(true);
            }

            if (json.has("setVideoMode")) {
                animView.setVideoMode(json.getInt("setVideoMode"));
            }

            if (json.has("setScaleType")) {
                String scaleType = json.getString("setScaleType");
                // The string must match an enum constant name exactly. An unknown name throws, and
                // runOnUi catches it, so the remaining settings, including the layout parameters,
                // are skipped.
                animView.setScaleType(ScaleType.valueOf(scaleType));
            }

            if (json.has("setFps")) {
                animView.setFps(json.getInt("setFps"));
            }

            if (json.has("setLoop")) {
                animView.setLoop(json.getInt("setLoop"));
            }

            if (json.has("setMute")) {
                animView.setMute(json.getBoolean("setMute"));
            }

            if (json.has("setScaleX")) {
                animView.setScaleX((float) json.getDouble("setScaleX"));
            }

            if (json.has("setScaleY")) {
                animView.setScaleY((float) json.getDouble("setScaleY"));
            }

            if (json.has("setRotation")) {
                animView.setRotation((float) json.getDouble("setRotation"));
            }

            if (json.has("setAlpha")) {
                animView.setAlpha((float) json.getDouble("setAlpha"));
            }

            // Width and height default to MATCH_PARENT, and margins are set only when present. For
            // example, {"width":300,"left":20} gives a 300 px wide, full-height view offset 20 px
            // from the left.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(json.optInt("width", ViewGroup.LayoutParams.MATCH_PARENT), json.optInt("height", ViewGroup.LayoutParams.MATCH_PARENT));
            if (json.has("left")) {
                layoutParams.leftMargin = json.optInt("left", 0);
            }
            if (json.has("top")) {
                layoutParams.topMargin = json.optInt("top", 0);
            }
            animView.setLayoutParams(layoutParams);
        });
    }

    private static int startPlay(boolean clickIt, String config, VapFetcher fetcher, IFileContainer container) throws  Exception  {
        initialize();

        if (frameLayout ==null) {
            return -1;
        }

        // The id is returned before the UI runnable creates the view, so isPlaying can report
        // false just after a play call.
        int viewId =  View.generateViewId();

        // The parser is advanced to the root start tag so the AttributeSet reads that element's
        // attributes. It is closed only after the view constructor has read them on the UI thread.
        XmlResourceParser parser = activity.getResources().getXml(R.xml.vap);
        parser.next();
        parser.nextTag();
        AttributeSet attributeSet = Xml.asAttributeSet(parser);

        VapConfig vapConfig = new VapConfig(config);
        VapListener vapListener = new VapListener(viewId, vapConfig, () -> {
            AnimView animView = frameLayout.findViewById(viewId);
            frameLayout.removeView(animView);
        });

        runOnUi(() -> {
            AnimView animView = new AnimView(activity, attributeSet, 0);
            parser.close();

            configure(animView, config);

            // clickIt chooses between whole-view click and long-click events and per-resource
            // click callbacks; the two are never both registered.
            if (clickIt) {
                animView.setOnClickListener(vapListener);
                animView.setOnLongClickListener(vapListener);
            } else {
                animView.setOnResourceClickListener(vapListener);
            }

            animView.setAnimListener(vapListener);
            animView.setFetchResource(fetcher);
            animView.setId(viewId);
            animView.startPlay(container);
            frameLayout.addView(animView);
        });

        return viewId;
    }

    /**
     * 播放文件
     * @param fromFilepath 文件路径
     */
    public static int playPath(String fromFilepath, boolean clickIt, String luaConfig, String luaResource) {
        try {
            File file = new File(fromFilepath);
            // Any failure, including a missing activity layout, yields -1, the same value
            // startPlay returns when there is no layout.
            return startPlay(clickIt, luaConfig, VapFetcher.fromPathMap(luaResource), new FileContainer(file));
        } catch (Exception e) {
            onThrow(e);
        }

        return -1;
    }

    /**
     * 播放二进制数据
     */
    public static int playData(byte[] data, boolean clickIt, String luaConfig, String luaResource) {
        try {
            return startPlay(clickIt, luaConfig, VapFetcher.fromDataMap(luaResource), new StreamContainer(data));
        } catch (Exception e) {
            onThrow(e);
        }

        return -1;
    }

    /**
     * 播放Base64编码的数据
     */
    public static int playBase64(String data, boolean clickIt, String luaConfig, String luaResource) {
        try {
            // Invalid Base64 throws IllegalArgumentException, which is reported and gives -1.
            return startPlay(clickIt, luaConfig, VapFetcher.fromDataMap(luaResource), new StreamContainer(Base64.decode(data, Base64.DEFAULT)));
        } catch (Exception e) {
            onThrow(e);
        }

        return -1;
    }

    /**
     * 是否正在播放视频
     * @param viewId viewId
     */
    public static boolean isPlaying(int viewId) {
        // The view is looked up on the calling thread; an unknown or already removed id gives
        // false.
        initialize();
        if (frameLayout ==null) return false;

        AnimView animView = frameLayout.findViewById(viewId);
        if (animView == null) return false;

        return animView.isRunning();
    }

    /**
     * 停止播放视频
     * @param viewId viewId
     */
    public static void stopPlay(int viewId) {
        // Does not call initialize, so before any play or isPlaying call it does nothing.
        if (frameLayout == null) {
            return;
        }

        // addView和removeView均需要在ui线程中调用
        runOnUi(() -> {
            AnimView animView = frameLayout.findViewById(viewId);
            if (animView == null) return;

            // A running view is only stopped here; calling again once it is no longer running
            // removes it from the layout.
            if (animView.isRunning()) {
                animView.stopPlay();
            } else {
                frameLayout.removeView(animView);
            }
        });
    }

    protected static void onLog(String debug) {
        Log.d(TAG, debug);
    }

    protected static void onThrow(Throwable e) {
        TinyCommonTools.reportThrowable(e, TAG);
    }

    /**
     * Every event goes to one global script function, with the view id, event name and extra text
     * as fields.
     */
    protected static void onEvent(int id, String tag, String msg) {
        new BadamLuaMessage()
                .func("global_android_on_vap_event")
                .put("id", id)
                .put("event", tag)
                .put("ext", msg)
                .print()
                .send();
    }

    /**
     * Exceptions thrown by the runnable are reported through onThrow and do not reach the caller
     * or crash the UI thread.
     */
    protected static void runOnUi(VapRunnable runnable) {
        activity.runOnUiThread(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                onThrow(e);
            }
        });
    }

    /**
     * Failures in the script call are reported and swallowed, so listener callbacks never throw.
     */
    protected static void sendMessage(int callbackId, String message) {
        try {
            CommonUtils.callLocalScriptFunction(callbackId, message);
        } catch (Exception e) {
            onThrow(e);
        }
    }
}
