/*
 * Shares a JPEG with a caption to WhatsApp. It looks among the activities that accept an
 * ACTION_SEND of that type for one in the package getPackageName returns, and prefers the contact
 * picker. The chosen activity is started for a result under the stored requestCode.
 * onActivityResult later turns the result code into the inherited shareResult.
 */
package lib.dorbetia.sharing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class WhatsAppSharing extends SharingBase {
	protected static final String CLASS_NAME = "com.whatsapp.ContactPicker";

	private static final int CODE_SUCCESS = Activity.RESULT_OK;

	public WhatsAppSharing(Activity activity, int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	void share(Activity activity, String title, Uri uri) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.putExtra(Intent.EXTRA_TEXT, title);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		share.setType(MIME_TYPE_JPEG);
		PackageManager pm = activity.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that take the default category, the same set an
		// implicit startActivity would pick from.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

		// Prefer the contact picker; otherwise use the first WhatsApp match.
		ResolveInfo common = null;
		for (int i = 0; i < resInfo.size(); i++) {
			ResolveInfo ri = resInfo.get(i);
			// Example: matches [A, ContactPicker, B] in the package give ContactPicker; matches
			// [A, B] give A, the first one seen.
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
		// With no WhatsApp activity, nothing starts and shareResult is left as it was.
		if (common == null) {
			return;
		}

		ActivityInfo activityInfo = common.activityInfo;
		// Naming the class makes the intent explicit, so it goes straight to that activity and no
		// chooser is shown.
		share.setClassName(getPackageName(), activityInfo.name);
		activity.startActivityForResult(share, requestCode);
	}

	@Override
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any code other than RESULT_OK, a cancel included, is stored as a failure.
		shareResult = resultCode == CODE_SUCCESS ? SHARE_RESULT_SUCCESS : SHARE_RESULT_FAILED;
	}

	@Override
	String getPackageName() {
		return "com.whatsapp";
	}
}
