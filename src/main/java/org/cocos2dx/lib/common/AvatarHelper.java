/*
 * Lets the game pick an avatar image from the gallery or take one with the camera, crop it to a
 * JPEG at a fixed path, and upload that file. init must run first: it binds the activity and
 * builds the capture and output URIs that every other method reads from static fields. A pick or
 * capture call sets the status to -1 and starts an activity, and the host must forward activity
 * results to onActivityResult. That method then starts either the system crop intent or uCrop
 * (when setUCrop supplied valid JSON), and sets the status to 0 or 1 once the crop returns.
 * Callers poll getStatus and getAvatarPath, and the upload methods track one upload by id.
 */
package org.cocos2dx.lib.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.cocos2dx.lib.classes.TinyCommonTools;
import org.json.JSONObject;

/**
 * Picks an avatar image from storage or the camera and crops it.
 */

public class AvatarHelper {

	/**
	 * Request codes 256 to 258 are used here; onActivityResult does not check where a result came
	 * from, so the host must not reuse these codes for other activities.
	 */
	public final static int BASE_REQUEST_CODE = 0x100;

	private final static int REQUEST_CODE_GETIMAGE_BYSDCARD = BASE_REQUEST_CODE;    // 256;
	private final static int REQUEST_CODE_GETIMAGE_BYCAMERA = BASE_REQUEST_CODE+1;  // 257;
	private final static int REQUEST_CODE_CROP_IMAGE = BASE_REQUEST_CODE+2;         // 258;

	private static Activity mActivity;
	private static int mStatus; 			/*0=ok; 1=failed; -1=get;*/
	private static String mAvatarPath;
	private static Uri mCaptureUri;
	private static Uri mAvatarUri;
	/**
	 * Null selects the system crop intent in onActivityResult; a parsed object selects uCrop.
	 */
	private static JSONObject uCropArgs = null;
	public static final String TAG = "AvatarHelper";

	/**
	 * Malformed JSON leaves uCropArgs null, so later crops fall back to the system crop intent
	 * instead of failing.
	 */
	public static void setUCrop(String ucropJson) {
		try {
			uCropArgs = new JSONObject(ucropJson);
		} catch (Exception e) {
			uCropArgs = null;
		}
	}

	public static int getStatus() {
		return mStatus;
	}

	public static String getAvatarPath() {
		return mAvatarPath;
	}

	/**
	 * Must run before any pick, capture, crop or upload call. The camera writes icon_capture.jpg,
	 * while both crop paths write icon_pick.jpg, whose plain path is what getAvatarPath returns.
	 */
	public static void init(Activity activity){
		mActivity = activity;
		File folderFile = TinyCommonTools.getFilesFile(mActivity);
		File file = new File(folderFile, "icon_capture.jpg");
		mCaptureUri = TinyCommonTools.getFileUri(mActivity, file);
		File pickFile = new File(folderFile, "icon_pick.jpg");
		mAvatarUri = TinyCommonTools.getFileUri(mActivity, pickFile);
		mAvatarPath = folderFile.getPath() + "/icon_pick.jpg";
	}

	public static void getImageFromStorage() {
		// Stays -1 until onActivityResult sets 0 or 1.
		mStatus = -1;
		Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
		pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(pickIntent, REQUEST_CODE_GETIMAGE_BYSDCARD);
	}

	public static void getImageByCamera(){
		try{
			mStatus = -1;
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
			// The camera app needs write access to store the photo at mCaptureUri. If the intent
			// cannot be started, status becomes 1 and the error is reported to Lua.
			TinyCommonTools.grantUriPermission(mActivity, mCaptureUri, intent, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			mActivity.startActivityForResult(intent, REQUEST_CODE_GETIMAGE_BYCAMERA);
		}catch (Exception e) {
			e.printStackTrace();
			mStatus = 1;
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "getImageByCamera", TinyCommonTools.getMessageFromThrowable(e));
		}
	}

	/**
	 * Example: a gallery pick returns code 256 with RESULT_OK and a URI. With no uCrop options it
	 * launches the system crop, and status stays -1 until code 258 returns and sets 0 on RESULT_OK
	 * or 1 otherwise. A cancelled pick or capture, a pick with no URI, or any other code reaches
	 * the end and sets status 1.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent intent){
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD && resultCode == Activity.RESULT_OK) {
			Uri uri = intent.getData();
			if (uri != null) {
				if (uCropArgs == null) {
					startPhotoZoom(uri, true);
				} else {
					tryCropImage(uri);
				}
				return ;
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA && resultCode == Activity.RESULT_OK) {
			if (uCropArgs == null) {
				startPhotoZoom(mCaptureUri, false);
			} else {
				tryCropImage(mCaptureUri);
			}
			return ;
		} else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
			mStatus = (resultCode == Activity.RESULT_OK ? 0 : 1);
			return ;
		} else if (requestCode == UCrop.REQUEST_CROP && resultCode != UCrop.RESULT_ERROR) {
			mStatus = (resultCode == Activity.RESULT_OK ? 0 : 1);
			return ;
		} else if (requestCode == UCrop.REQUEST_CROP) {
			final Throwable cropError = UCrop.getError(intent);
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "UCrop", TinyCommonTools.getMessageFromThrowable(cropError));
		}
		mStatus = 1;
	}

	/**
	 * Requires uCropArgs to be non-null. Each option falls back to a default when its key is
	 * absent, so an empty JSON object gives a 1:1 crop of at most 240x240 at JPEG quality 85.
	 */
	private static void tryCropImage(Uri sourceUri){
		// will try to crop icon
		UCrop uCrop = UCrop.of(sourceUri, Uri.fromFile(new File(mAvatarPath)));
		uCrop.withAspectRatio(uCropArgs.optInt("aspectX", 1), uCropArgs.optInt("aspectY", 1));
		uCrop.withMaxResultSize(uCropArgs.optInt("sizeW", 240), uCropArgs.optInt("sizeH", 240));

		UCrop.Options options = new UCrop.Options();
		options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
		options.setCompressionQuality(uCropArgs.optInt("compressQuality", 85)); // 85
		options.setHideBottomControls(uCropArgs.optBoolean("hideButtons", false)); // false
		options.setMaxBitmapSize(uCropArgs.optInt("maxBitmap", 640)); // 640

		String titleText = uCropArgs.optString("titleText", "");
		if (!TextUtils.isEmpty(titleText)) {
			options.setToolbarTitle(titleText);
		}
		// Sets scaling as the only gesture on all three tabs.
		if (uCropArgs.optBoolean("onlyScale", false)) {
			options.setAllowedGestures(UCropActivity.SCALE, UCropActivity.SCALE, UCropActivity.SCALE);
		}

		uCrop.withOptions(options);
		uCrop.start(mActivity);
	}

	/**
	 * Asks an external app to do a 1:1 crop to 240x240 and write the JPEG to mAvatarUri instead of
	 * returning bitmap data. If no app handles the action, the catch sets status 1.
	 */
	public static void startPhotoZoom(Uri uri, boolean fromPick) {
		try{
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");

			// A capture URI belongs to this app, so the crop app is given read and write grants; a
			// picked URI comes from another provider and gets none here.
			if(!fromPick){
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 240);
			intent.putExtra("outputY", 240);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			intent.putExtra("output", mAvatarUri);
			// The crop app writes its output into mAvatarUri, so it is granted access to that URI.
			TinyCommonTools.grantUriPermission(mActivity, mAvatarUri, intent, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
		}catch (Exception e){
			e.printStackTrace();
			mStatus = 1;
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "getImageByCamera", TinyCommonTools.getMessageFromThrowable(e));
		}
	}


	// for upload

	public static void uploadImage(String url, String field) {
		// Only the id of the latest upload is kept; a new upload replaces it, and the status and
		// result getters then follow the new one.
		sLastUpload = UploadHelper.upload(mAvatarUri, "image/jpeg", url, field);
	}
	static int sLastUpload = 0;

	public static int getUploadStatus() {
		return UploadHelper.getUploadStatus(sLastUpload);
	}

	public static String getUploadResult() {
		return UploadHelper.getUploadResult(sLastUpload);
	}

	/**
	 * Tells whether this class declares a public static method with the given name.
	 */
	@SuppressWarnings("unused")
	public static boolean isMethodStaticAndPublic(String method) {
		// Scans only methods declared in this class, not inherited ones. Returns true if any
		// public static method has this name, whatever its parameters.
		boolean ok = false;
		Method[] methods = AvatarHelper.class.getDeclaredMethods();
		for (Method m : methods) {
			if ((Modifier.isStatic(m.getModifiers())) && Modifier.isPublic(m.getModifiers())) {
				if (m.getName().equals(method)) {
					ok = true;
				};
			}
		}
		return ok;
	}

}
