// Stand-in for the Facebook SDK's share dialog. show opens the stand-in FacebookActivity for a
// result with the app id, the mode, the content's kind and its Uris; a success carries a "post_id" extra.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public enum Mode { AUTOMATIC, NATIVE, WEB, FEED }

    public static final int REQUEST_CODE = 0xfb01;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<Sharer.Result> callback) {
        manager.register(REQUEST_CODE, (resultCode, data) -> CallbackManager.deliver(callback, resultCode, data,
                d -> new Sharer.Result(d.getStringExtra("post_id"))));
    }

    public void show(ShareContent content, Mode mode) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction("share")
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putExtra("mode", mode.name())
                .putExtra("content", content.getClass().getSimpleName())
                .putParcelableArrayListExtra("uris", content.getUris());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
