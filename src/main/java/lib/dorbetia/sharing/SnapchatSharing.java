package lib.dorbetia.sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class SnapchatSharing extends SharingBase {

	protected final static String CLASS_NAME = "com.snapchat.android.LandingPageActivity";

	public SnapchatSharing(Activity activity, int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	void share(Activity activity, String title, Uri uri) throws Throwable {
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType(MIME_TYPE_JPEG);
		// Lets the receiving app read the image behind the content URI.
		share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.putExtra(Intent.EXTRA_TEXT, title);

		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

		// Prefer the landing activity; otherwise use the first Snapchat match.
		ResolveInfo common = null;
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get(i);
			if (getPackageName().equals(ri.activityInfo.packageName)) {
				if (common == null) {
					common = ri;
				}
				if (CLASS_NAME.equals(ri.activityInfo.name)) {
					common = ri;
					break;
				}
			}
		}

		// With no Snapchat activity, nothing starts and shareResult is left as it was.
		if (common == null) {
			return;
		}

		ActivityInfo activityInfo = common.activityInfo;
		share.setClassName(getPackageName(), activityInfo.name);
		activity.startActivityForResult(share, requestCode);
		// Success is recorded as soon as the activity starts, because the activity result is not
		// used for this platform.
		shareResult = SHARE_RESULT_SUCCESS;
	}

	@Override
	String getPackageName() {
		return "com.snapchat.android";
	}

	@Override
	void onActivityResult(int requestCode, int resultCode, Intent data) throws Throwable {
	}
}
