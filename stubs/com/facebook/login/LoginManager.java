// Stand-in for the Facebook SDK's login manager (sign-in service). A login opens the stand-in
// FacebookActivity for a result with the app id and permissions; a success needs the
// "access_token" and "user_id" extras, and makes that token current.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xfb00;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        manager.register(REQUEST_CODE, (resultCode, data) -> CallbackManager.deliver(callback, resultCode, data, d -> {
            AccessToken token = new AccessToken(d.getStringExtra("access_token"), d.getStringExtra("user_id"));
            AccessToken.setCurrentAccessToken(token);
            return new LoginResult(token);
        }));
    }

    public void unregisterCallback(CallbackManager manager) {
        manager.unregister(REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    /**
     * Permissions pass on unchecked; the SDK throws a FacebookException for publish permissions in
     * a read login and for read permissions in a publish login.
     */
    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        Intent intent = new Intent(activity, FacebookActivity.class).setAction("login")
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions))
                .putExtra("publish", publish);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Clears only the token; the SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
