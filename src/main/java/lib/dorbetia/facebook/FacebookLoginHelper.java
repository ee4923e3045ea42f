/*
 * Runs the Facebook login through the shared callback manager and keeps its outcome for polling.
 * The instance is created on first use and registers one callback that writes the result field;
 * startLoginProcess clears the field before each login, and destroyLoginHelper unregisters that
 * callback and drops the instance so the next getInstance registers a fresh one.
 */
package lib.dorbetia.facebook;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

import org.cocos2dx.lib.classes.BadamJsonObject;
import org.cocos2dx.lib.classes.TinyCommonTools;

/**
 * The login result is "" until the last started login ends, then "success", "cancel" or "error".
 */
public class FacebookLoginHelper {
	private static FacebookLoginHelper instance;
	private String loginResult = "";

	public static FacebookLoginHelper getInstance() {
		if (instance == null) {
			instance = new FacebookLoginHelper();
		}
		return instance;
	}

	private FacebookLoginHelper() {
		LoginManager.getInstance().registerCallback(FacebookTools.getCallbackManager(), new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				loginResult = "success";
			}

			@Override
			public void onCancel() {
				loginResult = "cancel";
			}

			@Override
			public void onError(FacebookException error) {
				TinyCommonTools.reportThrowable(error);
				loginResult = "error";
			}
		});
	}

	public boolean startLoginProcess(Activity activity, boolean readPermissions, List<String> permissions) {
		try {
			// The app id is set from the string resource before each login attempt.
			FacebookTools.initSdk(activity);
			// Cleared before the login starts so a poll never returns the previous login's
			// outcome.
			loginResult = "";
			// readPermissions picks read over publish permissions; the list is handed to the SDK
			// unchanged.
			if (readPermissions) {
				LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
			} else {
				LoginManager.getInstance().logInWithPublishPermissions(activity, permissions);
			}
			return true;
		} catch (Throwable e) {
			// Any throwable from setup or from starting the login is reported and gives false.
			TinyCommonTools.reportThrowable(e);
			return false;
		}
	}

	public boolean startLogoutProcess() {
		LoginManager.getInstance().logOut();
		// Logging out also clears the stored outcome.
		loginResult = "";
		return true;
	}

	public String getLoginResult() {
		return loginResult;
	}

	/**
	 * The current token as {"userId","token"}; "" when nobody is logged in.
	 */
	public String getLoginInfo() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		if (token == null) {
			return "";
		}
		return new BadamJsonObject().put("userId", token.getUserId()).put("token", token.getToken()).string();
	}

	public void destroyLoginHelper() {
		LoginManager.getInstance().unregisterCallback(FacebookTools.getCallbackManager());
		// After unregistering, dropping the instance makes the next getInstance build a helper
		// that registers again.
		instance = null;
	}
}
