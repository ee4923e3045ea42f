/*
 * Turns playback and click callbacks of one animation view into script messages. Most events go
 * through VapUtils.onEvent tagged with the view id. Completion and resource clicks go to the
 * callback ids held in the VapConfig. Completion also runs completeCallback on the UI thread;
 * startPlay passes a callback that removes the view.
 */
package lib.dorbetia.vap;

import android.view.View;

import com.tencent.qgame.animplayer.AnimConfig;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.inter.OnResourceClickListener;
import com.tencent.qgame.animplayer.mix.Resource;

public class VapListener implements IAnimListener, OnResourceClickListener , View.OnClickListener, View.OnLongClickListener{
    private int viewId;
    private VapConfig vapConfig;
    private VapRunnable completeCallback;

    public VapListener(int viewId, VapConfig vapConfig, VapRunnable completeCallback) {
        this.viewId = viewId;
        this.vapConfig = vapConfig;
        this.completeCallback = completeCallback;
    }

    @Override
    public boolean onVideoConfigReady(AnimConfig config) {
        VapUtils.onEvent(viewId, "onVideoReady", String.valueOf(config));
        return true;
    }

    @Override
    public void onVideoStart() {
        VapUtils.onEvent(viewId, "onVideoStart", "");
    }

    @Override
    public void onVideoRender(int frameIndex, AnimConfig config) {

    }

    @Override
    public void onVideoComplete() {
        // The finish callback receives the view id as text, matching the id that the play method
        // returned.
        VapUtils.sendMessage(vapConfig.getFinishCallbackId(), String.valueOf(viewId));
        VapUtils.runOnUi(completeCallback);
    }

    @Override
    public void onVideoDestroy() {
        VapUtils.onEvent(viewId, "onVideoDestroy", "");
    }

    @Override
    public void onFailed(int errorType, String errorMsg) {
        VapUtils.onEvent(viewId, "onVideoFailed", String.valueOf(errorMsg));
    }

    @Override
    public void onClick(Resource resource) {
        // Only registered when whole-view clicks are off; it reports the tag of the clicked
        // resource.
        VapUtils.sendMessage(vapConfig.getClickCallbackId(), resource.getTag());
    }

    @Override
    public void onClick(View v) {
        VapUtils.onEvent(viewId, "onShortClick", String.valueOf(v.getId()));
    }

    @Override
    public boolean onLongClick(View v) {
        VapUtils.onEvent(viewId, "onLongClick", String.valueOf(v.getId()));
        // Returning false leaves the long press unconsumed, so the view can still deliver a short
        // click when the press ends.
        return false;
    }
}
