package lib.dorbetia.appsflyer;

import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.cocos2dx.lib.classes.BadamLuaMessage;
import org.cocos2dx.lib.classes.TinyCommonTools;
import org.cocos2dx.lib.common.CommonInterfaces;
import org.json.JSONObject;

/**
 * Bridge between the Lua side and the AppsFlyer SDK. The last conversion and deep link are cached
 * in static fields so Lua can fetch them later. Each entry point catches its own exceptions and
 * reports them instead of throwing.
 */
public class AppsflyerUtils extends BadamBaseBridge {
	private static Map<String, Object> conversion = null;
	private static String deeplink = null;

	public static boolean isMethodStaticAndPublic(String method) {
		return isMethodStaticAndPublic(AppsflyerUtils.class, method);
	}

	public static String getInfo() {
		try {
			Cocos2dxActivity context = CommonInterfaces.getActivity();
			if (context == null) {
				// A missing activity is treated as a failure, so the catch returns "{}".
				throw new RuntimeException();
			}
			JSONObject root = new JSONObject();
			AppsFlyerLib instance = AppsFlyerLib.getInstance();
			root.put("sdkVersion", instance.getSdkVersion());
			root.put("isStopped", instance.isStopped());
			root.put("isPreinstalled", instance.isPreInstalledApp(context));
			root.put("attributionId", instance.getAttributionId(context));
			root.put("userId", instance.getAppsFlyerUID(context));
			return root.toString();
		} catch (Exception e) {
			TinyCommonTools.reportThrowable(e, "FIREBASE");
			return "{}";
		}
	}

	public static boolean trackDeepLink(String link) {
		try {
			Cocos2dxActivity context = CommonInterfaces.getActivity();
			if (context == null) {
				throw new RuntimeException("invalid context in firebase");
			}
			// Used as the invite channel unless the JSON has a key matching "channel" in any case.
			// With several such keys, the last one iterated wins.
			String sourceID = "default_channel";
			HashMap<String, String> params = new HashMap<>();
			if (!TextUtils.isEmpty(link)) {
				JSONObject jsonObject = new JSONObject(link);
				for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
					String extra = it.next();
					// Every value is sent as a string. A value that can't be read aborts the whole
					// call, which then returns false.
					String value = jsonObject.getString(extra);
					params.put(extra, value);
					if (extra.equalsIgnoreCase("channel")) {
						sourceID = value;
					}
				}
			}
			ShareInviteHelper.logInvite(context, sourceID, params);
			return true;
		} catch (Exception e) {
			TinyCommonTools.reportThrowable(e);
			return false;
		}
	}

	public static boolean generateDeepLink(final int callback, String refer, String options, String params) {
		// Built before the try so that every outcome, including early failures, reports to the
		// same Lua callback with the start time.
		final BadamLuaMessage message = new BadamLuaMessage();
		message.func("global_on_local_callback")
				.put("id", callback)
				.put("template", refer)
				.put("start", System.currentTimeMillis());
		try {
			Cocos2dxActivity context = CommonInterfaces.getActivity();
			if (context == null) {
				throw new RuntimeException("invalid context in firebase");
			}
			AppsFlyerLib.getInstance().setAppInviteOneLink(refer);
			LinkGenerator invite = ShareInviteHelper.generateInviteUrl(context);
			if (!TextUtils.isEmpty(options)) {
				JSONObject jsonObject = new JSONObject(options);
				if (jsonObject.has("channel")) {
					invite.setChannel(jsonObject.getString("channel"));
				}
				if (jsonObject.has("campaign")) {
					invite.setCampaign(jsonObject.getString("campaign"));
				}
				if (jsonObject.has("domain")) {
					invite.setBrandDomain(jsonObject.getString("domain"));
				}
				if (jsonObject.has("customer_id")) {
					invite.setReferrerCustomerId(jsonObject.getString("customer_id"));
				}
				if (jsonObject.has("referrer_image")) {
					invite.setReferrerImageURL(jsonObject.getString("referrer_image"));
				}
				if (jsonObject.has("referrer_name")) {
					invite.setReferrerName(jsonObject.getString("referrer_name"));
				}
			}
			if (!TextUtils.isEmpty(params)) {
				JSONObject jsonObject = new JSONObject(params);
				for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
					String extra = it.next();
					String value = jsonObject.getString(extra);
					invite.addParameter(extra, value);
				}
			}
			// The link arrives asynchronously, so returning true only means the request started.
			// Either handler adds the end time and posts the result to the callback.
			invite.generateLink(context, new LinkGenerator.ResponseListener() {
				@Override
				public void onResponse(String url) {
					message.put("end", System.currentTimeMillis())
							.put("url", url)
							.print();
					CommonInterfaces.callLuaLocalFunction(callback, message.string());
				}

				@Override
				public void onResponseError(String err) {
					message.put("end", System.currentTimeMillis())
							.put("error", err)
							.print();
					CommonInterfaces.callLuaLocalFunction(callback, message.string());
				}
			});
			return true;
		} catch (Exception e) {
			// Synchronous failures still notify the callback, with the exception message as the
			// error.
			message.put("end", System.currentTimeMillis())
					.put("error", e.getMessage())
					.print();
			CommonInterfaces.callLuaLocalFunction(callback, message.string());
			TinyCommonTools.reportThrowable(e);
			return false;
		}
	}

	public static void onAppsflyerConversion(Map<String, Object> conversionData) {
		// Null or empty data leaves any cached conversion untouched and sends nothing.
		if (conversionData == null || conversionData.isEmpty()) {
			return;
		}
		conversion = conversionData;
		new BadamLuaMessage()
				.put("conversion", conversionData)
				.func("global_on_appsflyer_conversion")
				.print()
				.send();
	}

	public static void onAppsflyerConversionFail(String error) {
		// A failure clears the cached conversion so a later read returns "".
		conversion = null;
		new BadamLuaMessage()
				.put("error", error)
				.func("global_on_appsflyer_conversion_fail")
				.print()
				.send();
	}

	public static String getAppsflyerConversion() {
		// An empty string, not "{}", means no conversion is cached.
		return conversion == null ? "" : new JSONObject(conversion).toString();
	}

	public static void delAppsflyerConversion() {
		conversion = null;
	}

	public static void onAppsflyerDeeplink(DeepLinkResult result, String error) {
		try {
			BadamLuaMessage message = new BadamLuaMessage();
			// A missing result and a missing deep link are handled alike: both clear the cache and
			// report the given error.
			if (result == null) {
				deeplink = null;
				message.put("error", error)
						.func("global_on_appsflyer_deeplink_fail")
						.print()
						.send();
				return;
			}
			DeepLink deepLink = result.getDeepLink();
			if (deepLink == null) {
				deeplink = null;
				message.put("error", error)
						.func("global_on_appsflyer_deeplink_fail")
						.print()
						.send();
				return;
			}
			message.put("isDeferred", deepLink.isDeferred())
					.put("deepLinkValue", deepLink.getDeepLinkValue())
					.put("campaign", deepLink.getCampaign())
					.put("campaignId", deepLink.getCampaignId())
					.put("mediaSource", deepLink.getMediaSource())
					.put("clickHttpReferrer", deepLink.getClickHttpReferrer())
					.put("matchType", deepLink.getMatchType())
					.put("afSub1", deepLink.getAfSub1())
					.put("afSub2", deepLink.getAfSub2())
					.put("afSub3", deepLink.getAfSub3())
					.put("afSub4", deepLink.getAfSub4())
					.put("afSub5", deepLink.getAfSub5());
			JSONObject clickEvent = deepLink.getClickEvent();
			// Only deep_link_sub0 through deep_link_sub9 are copied. A failure on one key is
			// reported and the remaining keys are still tried.
			for (int i = 0; i < 10; i++) {
				try {
					String key = String.format("deep_link_sub%d", i);
					if (clickEvent.has(key)) {
						message.put(key, clickEvent.get(key));
					}
				} catch (Exception e) {
					TinyCommonTools.reportThrowable(e);
				}
			}
			deeplink = message.string();
			message.func("global_on_appsflyer_deeplink")
					.print()
					.send();
		} catch (Exception e) {
			TinyCommonTools.reportThrowable(e);
		}
	}

	public static String getAppsflyerDeeplink() {
		return deeplink == null ? "" : deeplink;
	}

	public static void delAppsflyerDeeplink() {
		deeplink = null;
	}
}
