// Stand-in for the VAP alpha-video player view. It decodes and draws nothing. Started on a readable
// container holding an AnimConfig's JSON, it posts to the main looper: config-ready, a fetch of each
// resource, start, and completion frames/fps seconds (times the loop count) later; on completion or
// stop it releases the video and reports destroy. A touch inside a resource's frame while playing
// reports a click on that resource.
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.qgame.animplayer.file.IFileContainer;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.inter.IFetchResource;
import com.tencent.qgame.animplayer.inter.OnResourceClickListener;
import com.tencent.qgame.animplayer.mix.Resource;
import com.tencent.qgame.animplayer.util.ALog;
import com.tencent.qgame.animplayer.util.ScaleType;

public class AnimView extends View {
    private static final String TAG = "AnimPlayer.AnimView";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable complete = this::complete;
    private IAnimListener animListener;
    private IFetchResource fetchResource;
    private OnResourceClickListener resourceClickListener;
    private AnimConfig config;
    private int fps;
    private int loop = 1;
    private boolean running;

    public AnimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void enableVersion1(boolean enable) {
    }

    public void setVideoMode(int mode) {
    }

    /**
     * The scale type is dropped here because nothing is drawn, whereas VAP uses it to fit the
     * video into the view.
     */
    public void setScaleType(ScaleType type) {
    }

    /**
     * Muting is dropped here because nothing is played, whereas VAP's setMute(true) plays the
     * video without its audio.
     */
    public void setMute(boolean mute) {
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void setAnimListener(IAnimListener animListener) {
        this.animListener = animListener;
    }

    public void setFetchResource(IFetchResource fetchResource) {
        this.fetchResource = fetchResource;
    }

    public void setOnResourceClickListener(OnResourceClickListener listener) {
        this.resourceClickListener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public void startPlay(IFileContainer container) {
        try {
            config = new AnimConfig(container.read());
        } catch (Exception e) {
            ALog.INSTANCE.e(TAG, "bad container " + e);
            handler.post(() -> {
                if (animListener != null) animListener.onFailed(-1, e.toString());
            });
            return;
        }
        running = true;
        ALog.INSTANCE.i(TAG, "startPlay " + config);
        handler.post(() -> {
            if (!running) return;
            if (animListener != null) animListener.onVideoConfigReady(config);
            for (Resource r : config.resources) {
                if (fetchResource == null) break;
                Object got = r.isText() ? fetchResource.fetchText(r) : fetchResource.fetchImage(r);
                if (got instanceof Bitmap) got = ((Bitmap) got).getWidth() + "x" + ((Bitmap) got).getHeight();
                ALog.INSTANCE.i(TAG, "fetched " + r + " " + got);
            }
            if (animListener != null) animListener.onVideoStart();
            handler.postDelayed(complete, 1000L * config.frames * Math.max(loop, 1) / Math.max(fps > 0 ? fps : config.fps, 1));
        });
    }

    public void stopPlay() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(complete);
        if (fetchResource != null) fetchResource.releaseResource(config.resources);
        ALog.INSTANCE.i(TAG, "stopPlay");
        if (animListener != null) animListener.onVideoDestroy();
    }

    private void complete() {
        if (animListener != null) animListener.onVideoComplete();
        stopPlay();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (running && resourceClickListener != null) {
            for (Resource r : config.resources) {
                if (!r.contains((int) event.getX(), (int) event.getY())) continue;
                if (event.getActionMasked() == MotionEvent.ACTION_UP) resourceClickListener.onClick(r);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
