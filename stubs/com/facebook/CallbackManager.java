// Stand-in for the Facebook SDK's callback manager: the activity result of the login or share
// screen comes here and goes to the callback registered for its request code. RESULT_OK with an
// "error" extra (or no data) ends as an error, other RESULT_OK as a success, any other code as a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManager {
    public interface Handler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Handler> handlers = new HashMap<>();

    public void register(int requestCode, Handler handler) {
        handlers.put(requestCode, handler);
    }

    public void unregister(int requestCode) {
        handlers.remove(requestCode);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }

    public static <T> void deliver(FacebookCallback<T> callback, int resultCode, Intent data, Function<Intent, T> success) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
        } else if (data == null || data.hasExtra("error")) {
            callback.onError(new FacebookException(data == null ? "no result" : data.getStringExtra("error")));
        } else {
            callback.onSuccess(success.apply(data));
        }
    }
}
