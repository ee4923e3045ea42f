/*
 * Shows the Facebook share dialog for a link, photos, a video or mixed media, and keeps the last
 * share's outcome for polling. One instance is kept for one activity: getInstance rebuilds it,
 * with a new dialog whose callback is on the shared callback manager, when asked with another
 * activity. Each public share method builds its content inside share, which turns any failure,
 * such as a missing file or bad JSON, into false before the dialog opens.
 */
package lib.dorbetia.facebook;

import android.app.Activity;
import android.net.Uri;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.classes.TinyCommonTools;
import org.json.JSONArray;

/**
 * Shares through the dialog of one activity. The share result is "" until the last started share
 * ends, then "success", "cancel" or "error". File infos are paths; a media info is a JSON array of paths.
 */
public class FacebookShareHelper {
	private static FacebookShareHelper instance;
	private final Activity activity;
	private final ShareDialog shareDialog;
	private String shareResult = "";

	public static FacebookShareHelper getInstance(Activity activity) {
		// Activities are compared by identity, so a recreated activity of the same class still
		// gets a new helper and dialog.
		if (instance == null || instance.activity != activity) {
			instance = new FacebookShareHelper(activity);
		}
		return instance;
	}

	private FacebookShareHelper(Activity activity) {
		this.activity = activity;
		FacebookTools.initSdk(activity);
		shareDialog = new ShareDialog(activity);
		shareDialog.registerCallback(FacebookTools.getCallbackManager(), new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				shareResult = "success";
			}

			@Override
			public void onCancel() {
				shareResult = "cancel";
			}

			@Override
			public void onError(FacebookException error) {
				TinyCommonTools.reportThrowable(error);
				shareResult = "error";
			}
		});
	}

	public boolean shareUrlToFacebook(String contentUrl) {
		// Forces the feed dialog, while shareLink lets the dialog pick its mode.
		return share(() -> new ShareLinkContent(Uri.parse(contentUrl)), ShareDialog.Mode.FEED);
	}

	public boolean shareImageToFacebook(String imageFileInfo) {
		// One path gives one photo; this variant forces the native dialog, while
		// shareImageToFacebookDialog forces the web one.
		return share(() -> new SharePhotoContent(files(imageFileInfo)), ShareDialog.Mode.NATIVE);
	}

	public boolean shareImageToFacebookDialog(String imageFileInfo) {
		return share(() -> new SharePhotoContent(files(imageFileInfo)), ShareDialog.Mode.WEB);
	}

	public boolean shareLink(String contentUrl) {
		return share(() -> new ShareLinkContent(Uri.parse(contentUrl)), ShareDialog.Mode.AUTOMATIC);
	}

	public boolean sharePhoto(String imageFileInfo) {
		return share(() -> new SharePhotoContent(files(imageFileInfo)), ShareDialog.Mode.AUTOMATIC);
	}

	public boolean shareVideo(String videoFileInfo) {
		// The single path becomes the video's file URI.
		return share(() -> new ShareVideoContent(files(videoFileInfo).get(0)), ShareDialog.Mode.AUTOMATIC);
	}

	public boolean shareMedia(String mediaFileInfo) {
		return share(() -> {
			// A media info such as ["a.png","b.mp4"] yields two paths, turned into URIs in the
			// same order.
			JSONArray array = new JSONArray(mediaFileInfo);
			String[] paths = new String[array.length()];
			for (int i = 0; i < paths.length; i++) {
				paths[i] = array.getString(i);
			}
			return new ShareMediaContent(files(paths));
		}, ShareDialog.Mode.AUTOMATIC);
	}

	public String getShareResult() {
		return shareResult;
	}

	public void destroyShareHelper() {
		// The next getInstance builds a new helper with its own dialog.
		instance = null;
	}

	/**
	 * The content is built before the result is cleared, so a build failure leaves the previous
	 * outcome as it was and opens no dialog.
	 */
	private boolean share(Callable<ShareContent> content, ShareDialog.Mode mode) {
		try {
			ShareContent shareContent = content.call();
			shareResult = "";
			shareDialog.show(shareContent, mode);
			return true;
		} catch (Throwable e) {
			TinyCommonTools.reportThrowable(e);
			return false;
		}
	}

	private List<Uri> files(String... paths) throws FileNotFoundException {
		List<Uri> uris = new ArrayList<>();
		for (String path : paths) {
			File file = new File(path);
			// isFile rejects missing paths and directories; the first bad path aborts the whole
			// share before any dialog is shown.
			if (!file.isFile()) {
				throw new FileNotFoundException(path);
			}
			uris.add(TinyCommonTools.getFileUri(activity, file));
		}
		return uris;
	}
}
