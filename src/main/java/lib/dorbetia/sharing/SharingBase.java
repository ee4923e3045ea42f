package lib.dorbetia.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Per-platform share handler. shareResult holds the latest outcome until ShareUtil reads and
 * resets it. requestCode ties activity results back to this handler.
 */
public abstract class SharingBase {
	protected final static int SHARE_RESULT_NULL = 0;
	protected final static int SHARE_RESULT_SUCCESS = 1;
	protected final static int SHARE_RESULT_FAILED = -1;

	protected final static String MIME_TYPE_PLAIN_TEXT = "text/plain";
	protected final static String MIME_TYPE_JPEG = "image/jpeg";

	int requestCode = 0;
	int shareResult = SHARE_RESULT_NULL;

	abstract void share(Activity activity, String title, Uri uri) throws Throwable;
	abstract String getPackageName();

	abstract void onActivityResult(int requestCode, int resultCode, Intent data) throws Throwable;
}
