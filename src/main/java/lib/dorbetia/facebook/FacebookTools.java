package lib.dorbetia.facebook;

import android.content.Context;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

/**
 * The activity results of every login and share go through the one callback manager.
 */
public class FacebookTools {
	private static CallbackManager callbackManager;

	public static CallbackManager getCallbackManager() {
		if (callbackManager == null) {
			callbackManager = CallbackManager.Factory.create();
		}
		return callbackManager;
	}

	static void initSdk(Context context) {
		FacebookSdk.setApplicationId(context.getString(R.string.facebook_app_id));
	}
}
