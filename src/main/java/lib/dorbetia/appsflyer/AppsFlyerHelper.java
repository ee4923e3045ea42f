/*
 * Wraps the AppsFlyer SDK behind one shared instance. applicationOnCreate initializes it with the
 * dev key, sends conversion data and its failures to AppsflyerUtils, subscribes the deep link
 * results to AppsflyerUtils as well, and starts it; activityOnCreate starts it again with an
 * activity. trackEvent turns a JSON object string into the event's value map before logging the
 * event, and the remaining methods pass a customer id or an uninstall token straight to the SDK.
 */
package lib.dorbetia.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.classes.TinyCommonTools;
import org.json.JSONObject;

/**
 * Starts the AppsFlyer SDK and hands its conversions and deep links to AppsflyerUtils.
 */
public class AppsFlyerHelper {
	private static final AppsFlyerHelper instance = new AppsFlyerHelper();

	public static AppsFlyerHelper getInstance() {
		return instance;
	}

	public void SetCusromerId(Context context, String customerId) {
		AppsFlyerLib.getInstance().setCustomerUserId(customerId);
	}

	public void applicationOnCreate(Application application, String devKey) {
		AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
		appsFlyer.init(devKey, new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				AppsflyerUtils.onAppsflyerConversion(conversionData);
			}

			@Override
			public void onConversionDataFail(String error) {
				AppsflyerUtils.onAppsflyerConversionFail(error);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attribution) {
			}

			@Override
			public void onAttributionFailure(String error) {
			}
		}, application);
		// A found deep link is passed with an empty error string; any other status passes the
		// SDK's error as text, so the receiver can test that string for emptiness.
		appsFlyer.subscribeForDeepLink(result -> AppsflyerUtils.onAppsflyerDeeplink(result,
				result.getStatus() == DeepLinkResult.Status.FOUND ? "" : String.valueOf(result.getError())));
		appsFlyer.start(application);
	}

	public void activityOnCreate(Activity activity) {
		AppsFlyerLib.getInstance().start(activity);
	}

	/**
	 * eventValuesInfo is a JSON object of the event's values; empty means none.
	 */
	public boolean trackEvent(Context context, String key, String eventValuesInfo) {
		try {
			Map<String, Object> values = new HashMap<>();
			// A null or empty info leaves the map empty, so the event is logged without values.
			if (!TextUtils.isEmpty(eventValuesInfo)) {
				JSONObject object = new JSONObject(eventValuesInfo);
				for (Iterator<String> it = object.keys(); it.hasNext(); ) {
					String name = it.next();
					// Values keep their JSON types: {"level":3} puts the number 3 under "level",
					// and nested objects stay JSONObject.
					values.put(name, object.get(name));
				}
			}
			AppsFlyerLib.getInstance().logEvent(context, key, values);
			return true;
		} catch (Exception e) {
			TinyCommonTools.reportThrowable(e);
			return false;
		}
	}

	public void messagingOnToken(Context context, String token) {
		AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
	}
}
