package lib.dorbetia.sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.classes.BadamBaseBridge;
import org.cocos2dx.lib.classes.TinyCommonTools;

public class ShareUtil extends BadamBaseBridge {
	/**
	 * Each init takes the next three codes and advances this counter, so a repeated init gives new
	 * codes to new handlers.
	 */
	public static int BASE_REQUEST_CODE = 0x8100;
	private static Hashtable<PlatformEnum, SharingBase> hashtable;

	public static boolean isMethodStaticAndPublic(String method) {
		return isMethodStaticAndPublic(ShareUtil.class, method);
	}

	/**
	 * Must run before the other calls. Until then the table is null and lookups fail into the
	 * catch blocks.
	 */
	public static void init() {
		Activity context = getActivity();
		hashtable = new Hashtable<>();
		hashtable.put(PlatformEnum.Twitter, new TwitterSharing(context, BASE_REQUEST_CODE++));
		hashtable.put(PlatformEnum.WhatsApp, new WhatsAppSharing(context, BASE_REQUEST_CODE++));
		hashtable.put(PlatformEnum.Snapchat, new SnapchatSharing(context, BASE_REQUEST_CODE++));
	}

	public static Activity getActivity() {
		return (Activity) Cocos2dxActivity.getContext();
	}

	private static SharingBase getShareObj(int id) {
		try {
			// An id outside the enum range throws, is reported, and yields null.
			PlatformEnum platform = PlatformEnum.values()[id];
			if (platform == null) {
				return null;
			}
			Enumeration<PlatformEnum> keys = hashtable.keys();
			while (keys.hasMoreElements()) {
				PlatformEnum key = keys.nextElement();
				if (key == platform) {
					return hashtable.get(key);
				}
			}
		} catch (Throwable e) {
			TinyCommonTools.reportThrowable(e);
		}
		return null;
	}

	public static boolean share(int id, String title, String photo) {
		try {
			SharingBase sharingBase = getShareObj(id);
			if (sharingBase == null) {
				return false;
			}

			Activity context = getActivity();
			sharingBase.share(context, title, TinyCommonTools.getFileUri(context, new File(photo)));
		} catch (Throwable e) {
			TinyCommonTools.reportThrowable(e);
			return false;
		}

		return true;
	}

	public static int getShareResult(int id) {
		try {
			SharingBase sharingBase = getShareObj(id);
			if (sharingBase == null) {
				return SharingBase.SHARE_RESULT_NULL;
			}

			int result = sharingBase.shareResult;
			// Reading the result resets it, so each outcome is returned only once.
			sharingBase.shareResult = SharingBase.SHARE_RESULT_NULL;

			return result;

		} catch (Throwable e) {
			TinyCommonTools.reportThrowable(e);
		}

		return SharingBase.SHARE_RESULT_NULL;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			Enumeration<SharingBase> elements = hashtable.elements();
			while (elements.hasMoreElements()) {
				SharingBase sharingBase = elements.nextElement();
				// Only the handler whose code matches gets the result. Other codes are ignored.
				if (sharingBase.requestCode == requestCode) {
					sharingBase.onActivityResult(requestCode, resultCode, data);
					return;
				}
			}
		} catch (Throwable e) {
			TinyCommonTools.reportThrowable(e);
		}
	}

	public static boolean isAppInstalled(int id) {
		try {
			SharingBase sharingBase = getShareObj(id);
			if (sharingBase == null) {
				return false;
			}

			// Looks for the platform's package among activities that accept a JPEG send intent.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(SharingBase.MIME_TYPE_JPEG);
			PackageManager pm = getActivity().getPackageManager();
			List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (int i = 0; i < resInfo.size(); i++) {
				ResolveInfo ri = resInfo.get(i);
				if (sharingBase.getPackageName().equals(ri.activityInfo.packageName)) {
					return true;
				}
			}
		} catch (Throwable e) {
			TinyCommonTools.reportThrowable(e);
		}

		return false;
	}
}
