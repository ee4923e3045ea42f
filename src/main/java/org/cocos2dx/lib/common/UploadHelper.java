package org.cocos2dx.lib.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.lib.classes.TinyCommonTools;
import org.json.JSONArray;
import org.json.JSONObject;

public class UploadHelper {
	public static final String TAG = UploadHelper.class.getSimpleName();
	public static final String UPLOAD_TAG = "BADAM_UPLOAD_FILES";

	// 0 pending
	// 1 success
	// -1 fail

	public static final int UPRESULT_PENDING = 0;
	public static final int UPRESULT_SUCCESS = 1;
	public static final int UPRESULT_FAIL = -1;

	public static class UploadResult {
		public final int status;
		public final String result;

		public UploadResult(int status, String result) {
			this.status = status;
			this.result = result;
		}

		@Override
		public String toString() {
			return String.format("<UploadResult %d:%s>", this.status, this.result);
		}
	}

	/**
	 * Request codes run from BASE_REQUEST_CODE to BASE_REQUEST_CODE + 6. onActivityResult
	 * dispatches on them, so they must stay distinct.
	 */
	public static final int BASE_REQUEST_CODE = 8448;

	public static final int IMAGE_BY_CAMERA = 1;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = BASE_REQUEST_CODE + 1;

	public static final int IMAGE_FROM_STORAGE = 2;
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD = BASE_REQUEST_CODE;
	private static final int REQUEST_CODE_GET_AND_SOLVE_IMAGE = BASE_REQUEST_CODE + 2;
	private static final int REQUEST_CODE_CROP_AND_SOLVE_IMAGE = BASE_REQUEST_CODE + 3;
	private static final int REQUEST_CODE_GET_AND_SCALE_IMAGE = BASE_REQUEST_CODE + 4;
	private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE = BASE_REQUEST_CODE + 5;
	private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA = BASE_REQUEST_CODE + 6;
	private static final int IMAGE_COMPRESS_QUALITY = 75;

	/**
	 * Map from upload key to its outcome. It is written from OkHttp callback threads, and every
	 * access locks on the map itself. It is created in init, so init must run before any upload or
	 * status query.
	 */
	static Map<Integer, UploadResult> sResultMap;
	static Uri sCaptureUri;
	static Uri sCaptureUriToCompress;
	static Uri sCropImageUri;
	static Uri sScaleImageUri;
	static Uri sCompressedImageUri;

	static String sUploadImageUrl;
	static String sUploadImageSessionKey;
	static int sUploadImageKey;
	static int sUploadImageMaxBytes;

	static Activity sActivity;

	public static void init(Activity activity) {
		sActivity = activity;
		sResultMap = new HashMap<Integer, UploadResult>();

		File directory = TinyCommonTools.getFilesFile(sActivity);
		sCaptureUriToCompress = TinyCommonTools.getFileUri(sActivity, new File(directory, "image_pick.jpg"));
		sCaptureUri = TinyCommonTools.getFileUri(sActivity, new File(directory, "image_capture_or_pick.jpg"));
		sCompressedImageUri = TinyCommonTools.getFileUri(sActivity, new File(directory, "image_compress.jpg"));
	}

	static int sLastUploadKey = 0;

	/**
	 * Synchronized so that concurrent callers get distinct keys. The first key is 1.
	 */
	private synchronized static int genUploadKey() {
		sLastUploadKey = sLastUploadKey + 1;
		return sLastUploadKey;
	}

	public static int upload(Uri uri, String mediaType, String urlString, String sessionKey) {
		int uploadKey = genUploadKey();

		UploadHelper.upload(uri, mediaType, urlString, sessionKey, uploadKey);

		return uploadKey;
	}

	/**
	 * Overwrites any earlier outcome stored for the same key.
	 */
	private static UploadResult setUploadResult(int uploadKey, boolean okay, String resultText) {
		int status = okay ? UPRESULT_SUCCESS : UPRESULT_FAIL;
		UploadResult result = new UploadResult(status, resultText);

		synchronized (sResultMap) {
			sResultMap.put(uploadKey, result);
		}

		return result;
	}

	/**
	 * Copies the image as it is into the external files dir under the URI's last path segment, so
	 * an image shrunk to a byte limit stays within it. That copy, not the source, is what gets
	 * posted; an unreadable source fails the upload. The request runs asynchronously, and its
	 * outcome is stored under uploadKey.
	 */
	public static synchronized void upload(Uri uri, String mediaType, String urlString, String sessionKey,
			final int uploadKey) {
		String uriPath = uri.getPath();
		// For a path "/x/y/image_compress.jpg" this yields "image_compress.jpg".
		String imagePath = uriPath.substring(uriPath.lastIndexOf(File.separator) + 1);
		String tempPath = sActivity.getExternalFilesDir(null) + File.separator + imagePath;

		InputStream in = getInputStreamFromUri(uri);

		try {
			// Read in full first: the copy often overwrites the source itself.
			byte[] bytes = TinyCommonTools.cloneInputStream(in).toByteArray();
			try (FileOutputStream out = new FileOutputStream(tempPath)) {
				out.write(bytes);
			}
		} catch (Exception e) {
			setUploadResult(uploadKey, false, TinyCommonTools.getMessageFromThrowable(e));
			TinyCommonTools.closeCloseable(in);
			return;
		}

		File file = new File(tempPath);
		MediaType type = MediaType.parse(mediaType);

		RequestBody body = RequestBody.create(type, file);
		// The form carries the session key in field "s" and the image in field "img".
		RequestBody ibody = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("s", sessionKey)
				.addFormDataPart("img", file.getName(), body).build();
		Request request = new Request.Builder().url(urlString).post(ibody).build();

		cli.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				String message = TinyCommonTools.getMessageFromThrowable(e);
				setUploadResult(uploadKey, false, message);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				UploadResult result = null;
				// Only HTTP 200 counts as success. Any other code, including other 2xx codes, is
				// stored as a failure with the status message.
				if (response.code() == 200) {
					String resultText = response.body().string();
					result = setUploadResult(uploadKey, true, resultText);
				} else {
					result = setUploadResult(uploadKey, false, response.message());
					response.close();
				}

				if (result != null) {
					Log.i(TAG, String.format("upload avatar status %d result %s", result.status, result.result));
				}
			}
		});

		// The source was already copied above, so closing it here does not affect the queued
		// request.
		TinyCommonTools.closeCloseable(in);
		Log.d(TAG, String.format("Starting upload task %d", uploadKey));
	}

	/**
	 * A key with no stored outcome, including an unknown key, reads as UPRESULT_PENDING.
	 */
	public static int getUploadStatus(int uploadKey) {
		synchronized (sResultMap) {
			UploadResult result = sResultMap.get(uploadKey);
			Log.d(TAG, String.format("getUploadStatus key %d result %s", uploadKey,
					result == null ? "null" : result.toString()));
			return result == null ? UPRESULT_PENDING : result.status;
		}
	}

	public static String getUploadResult(int uploadKey) {
		synchronized (sResultMap) {
			UploadResult result = sResultMap.get(uploadKey);

			Log.d(TAG,
					String.format("getUploadResult key %d result %s", uploadKey,
							result == null ? "null" : result.toString()));

			// Returns an empty string while the upload is pending or the key is unknown.
			return result == null ? "" : result.result;
		}
	}

	/**
	 * Returns the new upload key, or UPRESULT_FAIL for an unknown source. URL, session, key and
	 * limit are kept in static fields, so a second call before the result arrives overwrites the
	 * first call's settings.
	 */
	public static int chooseAndUploadImage(int source, String urlString, String sessionKey, int maxBytes) {
		Intent intent = null;
		int requestCode = 0;

		if (source == IMAGE_FROM_STORAGE) {
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			requestCode = REQUEST_CODE_GETIMAGE_BYSDCARD;
		} else if (source == IMAGE_BY_CAMERA) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUri);
			TinyCommonTools.grantUriPermission(sActivity, sCaptureUri, intent, Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			requestCode = REQUEST_CODE_GETIMAGE_BYCAMERA;
		} else {
			Log.e(TAG, "invalid source " + String.valueOf(source));
			return UPRESULT_FAIL;
		}

		sUploadImageUrl = urlString;
		sUploadImageSessionKey = sessionKey;
		// The key is stored statically so that onActivityResult and the upload callbacks report
		// into it.
		sUploadImageKey = genUploadKey();
		sUploadImageMaxBytes = maxBytes;

		sActivity.startActivityForResult(intent, requestCode);

		return sUploadImageKey;
	}

	/**
	 * Dispatches by request code. Other codes are ignored.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// A picked image is downsampled to about screen size and re-encoded into
					// sCaptureUri, so the storage and camera paths both upload from the same file.
					InputStream in = getInputStreamFromUri(data.getData());
					Bitmap bm = getAdjustedBitmapFromStream(in);

					OutputStream out = sActivity.getContentResolver().openOutputStream(sCaptureUri, "rwt");
					bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();

					TinyCommonTools.closeCloseable(out);
					TinyCommonTools.closeCloseable(in);

					doUploadImage(sCaptureUri, "image/jpeg");
				} catch (Exception e) {
					setUploadResult(sUploadImageKey, false, TinyCommonTools.getMessageFromThrowable(e));
					e.printStackTrace();
				} catch (Error e) {
					setUploadResult(sUploadImageKey, false, TinyCommonTools.getMessageFromThrowable(e));
					e.printStackTrace();
				}
			} else {
				setUploadResult(sUploadImageKey, false, "not ok");
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					doUploadImage(sCaptureUri, "image/jpeg");
				} catch (Exception e) {
					setUploadResult(sUploadImageKey, false, TinyCommonTools.getMessageFromThrowable(e));
					e.printStackTrace();
				} catch (Error e) {
					setUploadResult(sUploadImageKey, false, TinyCommonTools.getMessageFromThrowable(e));
					e.printStackTrace();
				}
			} else {
				setUploadResult(sUploadImageKey, false, "not ok");
			}
		} else if (requestCode == REQUEST_CODE_GET_AND_SOLVE_IMAGE) {
			// These branches test data for null rather than resultCode, so a cancelled picker is
			// reported through the null-data message.
			if (data != null) {

				String res = cropImageFromUri(data.getData(), true);
				// "OK" only means the crop activity was started. Success is reported to Lua before
				// the cropped file is written in the REQUEST_CODE_CROP_AND_SOLVE_IMAGE branch.
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS,
							"success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
							"failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
						"select image failed or user canceled", "");
			}
		} else if (requestCode == REQUEST_CODE_CROP_AND_SOLVE_IMAGE) {
			// The crop activity wrote its output to sCropImageUri. It is re-read, downsampled to
			// screen size and written back to the same URI at cropImageRate quality. Nothing is
			// sent to Lua from here.
			try {
				InputStream in = getInputStreamFromUri(sCropImageUri);
				Bitmap bm = getAdjustedBitmapFromStream(in);

				OutputStream out = sActivity.getContentResolver().openOutputStream(sCropImageUri);
				bm.compress(Bitmap.CompressFormat.JPEG, cropImageRate, out);
				out.flush();

				TinyCommonTools.closeCloseable(out);
				TinyCommonTools.closeCloseable(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == REQUEST_CODE_GET_AND_SCALE_IMAGE) {
			if (data != null) {

				String res = scaleImageFromUri(data.getData());
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS,
							"success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
							"failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
						"select image failed or user canceled", "");
			}
		} else if (requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE) {
			if (data != null) {
				String res = compressImageFromUri(data.getData(), compressImageSize, compressImagepath);
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS,
							"success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
							"failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
						"select image failed or user canceled", "");
			}
		} else if (requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				String res = compressImageFromUri(sCaptureUriToCompress, compressImageSize, compressImagepath);
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS,
							"success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
							"failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE,
						"select image failed or user canceled", "");
			}
		}
	}

	/**
	 * Uploads the file unchanged when sUploadImageMaxBytes is 0 or less, or when the stream
	 * reports no more bytes than the limit. Otherwise the image is shrunk and re-encoded first.
	 */
	private static void doUploadImage(Uri uri, String mediaType) throws Exception, Error {
		InputStream in = getInputStreamFromUri(uri);
		if (in == null) {
			Log.e(TAG, "image not exists: " + uri.getPath());
			setUploadResult(sUploadImageKey, false, "image path invalid:" + uri.getPath());

			return;
		}

		if (sUploadImageMaxBytes > 0) {
			// available() is used here as the size of the whole image.
			if (in.available() > sUploadImageMaxBytes) {
				Bitmap bm = getAdjustedBitmapFromStream(in);
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				bm.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, out);
				if (out.size() > sUploadImageMaxBytes) {
					// Pixel count scales with the square of the side factor, so the root of the
					// byte ratio is the first guess. With a 200000-byte limit and 800000 bytes of
					// output, the ratio is sqrt(0.25) = 0.5, which halves width and height.
					float ratio = (float) Math.sqrt((float) sUploadImageMaxBytes / out.size());
					Matrix matrix = new Matrix();
					matrix.setScale(ratio, ratio);

					Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
					out.reset();
					newBm.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, out);

					// If the first guess still does not fit, each pass shrinks both sides by 10%
					// (about 19% fewer pixels) and re-encodes. The loop ends only once the JPEG
					// fits.
					while (out.size() > sUploadImageMaxBytes) {
						matrix.setScale(0.9f, 0.9f);
						newBm = Bitmap.createBitmap(newBm, 0, 0, newBm.getWidth(), newBm.getHeight(), matrix, true);

						out.reset();
						newBm.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, out);
					}

					doUploadBitmap(newBm);
					TinyCommonTools.closeCloseable(in);

					return;
				} else {
					doUploadBitmap(bm);
					TinyCommonTools.closeCloseable(in);

					return;
				}
			}
		}

		upload(uri, mediaType, sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);
		TinyCommonTools.closeCloseable(in);
	}

	/**
	 * Writes the bitmap to sCompressedImageUri before calling upload, because upload reads that
	 * URI back synchronously. Any failure is recorded under the current key.
	 */
	private static void doUploadBitmap(Bitmap bm) {
		try {
			OutputStream output = sActivity.getContentResolver().openOutputStream(sCompressedImageUri, "rwt");
			bm.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, output);

			upload(sCompressedImageUri, "image/jpeg", sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);

			TinyCommonTools.closeCloseable(output);
		} catch (Exception e) {
			e.printStackTrace();
			setUploadResult(sUploadImageKey, false, e.getMessage());
		}
	}

	/**
	 * Returns null for an empty path or when opening fails. An open failure is also reported to
	 * Lua.
	 */
	private static InputStream getInputStreamFromPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}

		try {
			return new FileInputStream(path);
		} catch (Exception e) {
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "getInputStreamFromPath",
					TinyCommonTools.getMessageFromThrowable(e));
		}

		return null;
	}

	/**
	 * Returns null for a null URI or when opening fails. An open failure is also reported to Lua.
	 */
	private static InputStream getInputStreamFromUri(Uri uri) {
		if (uri == null) {
			return null;
		}

		try {
			return sActivity.getContentResolver().openInputStream(uri);
		} catch (Exception e) {
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "getInputStreamFromUri",
					TinyCommonTools.getMessageFromThrowable(e));
		}

		return null;
	}

	/**
	 * The stream is buffered once so it can be read twice: first for bounds only, then for the
	 * real decode. The caller's stream is fully consumed. Returns null if the copy fails.
	 */
	private static Bitmap getAdjustedBitmapFromStream(InputStream in) {
		ByteArrayOutputStream out = TinyCommonTools.cloneInputStream(in);
		if (out == null) {
			return null;
		}

		ByteArrayInputStream for_bounds = new ByteArrayInputStream(out.toByteArray());
		ByteArrayInputStream for_decode = new ByteArrayInputStream(out.toByteArray());

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(for_bounds, null, options);
		int bmWidth = options.outWidth;
		int bmHeight = options.outHeight;

		final Display display = sActivity.getWindowManager().getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		options.inSampleSize = 1;

		float widthRatio = (float) bmWidth / displayWidth;
		float heightRatio = (float) bmHeight / displayHeight;
		float ratio = 1.0f;
		// An image that fits the display in both sides keeps ratio 1, so it is decoded at full
		// size.
		if (widthRatio > 1 || heightRatio > 1) {
			ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
		}

		// inSampleSize grows in powers of two until it is at least the oversize ratio. A 4000x3000
		// image on a 1080x1920 display gives widthRatio = 3.70 and heightRatio = 1.56, so the sample
		// size goes 1 -> 2 -> 4 and decodes at 1000x750.
		while (ratio > options.inSampleSize) {
			options.inSampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(for_decode, null, options);
	}

	static int cropImageWidth = 500;
	static int cropImageHeight = 500;
	static int cropImageRate = 100;

	/**
	 * Starts the crop activity; its output goes to sCropImageUri, which getAndSolveImage sets
	 * first. The grant flags are added only when forFile is false.
	 */
	private static String cropImageFromUri(Uri data, boolean forFile) {
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(data, "image/*");
			if (!forFile) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			intent.putExtra("crop", "true");

			// Aspect equals the output size, so the crop box keeps the requested proportions.
			intent.putExtra("aspectX", cropImageWidth);
			intent.putExtra("aspectY", cropImageHeight);

			intent.putExtra("outputX", cropImageWidth);
			intent.putExtra("outputY", cropImageHeight);

			intent.putExtra("noFaceDetection", true);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sCropImageUri);
			TinyCommonTools.grantUriPermission(sActivity, sCropImageUri, intent, Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

			sActivity.startActivityForResult(intent, REQUEST_CODE_CROP_AND_SOLVE_IMAGE);

			return "OK";

		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Error e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	private static String GET_AND_SOLVE_IMAGE_TAG = "";

	/**
	 * Picks an image and crops it to the given size.
	 * 
	 * @param tag
	 * @param width
	 * @param height
	 * @param rate
	 */
	public static void getAndSolveImage(String tag, int width, int height, int rate, String imagepath) {

		try {
			// callback (the lua function's global variable name string and the
			// global variable name can be different)
			GET_AND_SOLVE_IMAGE_TAG = tag;

			// imagepath is relative to the app files dir. The old file is deleted so a stale image
			// is not left in place of the new crop.
			File tempfile = new File(sActivity.getFilesDir().getAbsolutePath(), imagepath);

			// create the parent directory
			File parentfolder = new File(tempfile.getParent());
			if (!parentfolder.exists()) {
				parentfolder.mkdirs();
			}

			// delete the old file
			if (tempfile.exists()) {
				tempfile.delete();
			}
			sCropImageUri = TinyCommonTools.getFileUri(sActivity, tempfile);

			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

			cropImageWidth = width;
			cropImageHeight = height;
			cropImageRate = rate;

			sActivity.startActivityForResult(intent, REQUEST_CODE_GET_AND_SOLVE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "getAndSolveImage",
					TinyCommonTools.getMessageFromThrowable(e));
		}
	}

	static int scaleImageWidth = 500;
	static int scaleImageHeight = 500;
	static int scaleImageRate = 100;

	private static String scaleImageFromUri(Uri data) {
		try {
			InputStream in = getInputStreamFromUri(data);
			Bitmap bitmap = getAdjustedBitmapFromStream(in);

			// get the original width and height of the bitmap
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			float scaleWidth;

			// get the screen width and height
			final Display display = sActivity.getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();

			// check if the validate scale factor is set, if not, default is 1
			if (scaleImageWidth < displayWidth && scaleImageHeight < displayHeight) {
				// calculate the scale-ratio
				scaleWidth = ((float) scaleImageWidth) / width;
				float scaleHeight = ((float) scaleImageHeight) / height;

				// When the image exceeds the target in both sides, the larger ratio makes it cover
				// the target box. Otherwise the smaller ratio is used. A 1000x800 image with a
				// 500x500 target gives 0.5 and 0.625; 0.625 is taken, giving 625x500.
				if ((scaleImageWidth < width) && (scaleImageHeight < height)) {
					// take the larger ratio
					scaleWidth = scaleWidth < scaleHeight ? scaleHeight : scaleWidth;
				} else {
					// take the lesser ratio
					scaleWidth = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
				}
			} else {
				// A target at least as large as the screen leaves only the screen-based
				// downsampling from getAdjustedBitmapFromStream.
				scaleWidth = 1f;
			}

			// create matrix to operate the image bitmap
			Matrix matrix = new Matrix();

			// scale the image
			matrix.postScale(scaleWidth, scaleWidth);

			Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

			OutputStream out = sActivity.getContentResolver().openOutputStream(sScaleImageUri);
			newBitmap.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, out);
			out.flush();

			TinyCommonTools.closeCloseable(out);
			TinyCommonTools.closeCloseable(in);

			// return
			return "OK";

		} catch (Exception e) {
			e.printStackTrace();
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "scaleImageFromUri",
					TinyCommonTools.getMessageFromThrowable(e));
			return e.getMessage();
		} catch (Error e) {
			e.printStackTrace();
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "scaleImageFromUri",
					TinyCommonTools.getMessageFromThrowable(e));
			return e.getMessage();
		}
	}

	private static String GET_AND_SCALE_IMAGE_TAG = "";

	/**
	 * scale image, just use this method<br>
	 * can scale a big image if the image's bound is larger than the screen
	 * 
	 * @param tag
	 * @param width
	 * @param height
	 * @param rate
	 */
	public static void getAndScaleImage(String tag, int width, int height, int rate, String imagepath) {

		try {
			// callback (the lua function's global variable name string and the
			// global variable name can be different)
			GET_AND_SCALE_IMAGE_TAG = tag;

			// imagepath is relative to the app files dir. sScaleImageUri must be set before the
			// picker returns, because scaleImageFromUri writes to it.
			File tempfile = new File(sActivity.getFilesDir().getAbsolutePath(), imagepath);

			// create the parent directory
			File parentfolder = new File(tempfile.getParent());
			if (!parentfolder.exists()) {
				parentfolder.mkdirs();
			}

			// delete the old file
			if (tempfile.exists()) {
				tempfile.delete();
			}

			sScaleImageUri = TinyCommonTools.getFileUri(sActivity, tempfile);

			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

			scaleImageWidth = width;
			scaleImageHeight = height;
			scaleImageRate = rate;

			sActivity.startActivityForResult(intent, REQUEST_CODE_GET_AND_SCALE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
			CommonInterfaces.sendMessageToLua("PLATFORM_SHOW_EXCEPTION_TAG", 1, "getAndScaleImage",
					TinyCommonTools.getMessageFromThrowable(e));
		}
	}

	/*
	 * checks whether this class declares a public static method with the given
	 * name
	 */
	public static boolean isMethodStaticAndPublic(String methodName) {
		Method[] methods = UploadHelper.class.getDeclaredMethods();
		boolean result = false;
		for (Method method : methods) {
			int modifier = method.getModifiers();
			if (Modifier.isStatic(modifier) && Modifier.isPublic(modifier)) {
				if (method.getName().equals(methodName)) {
					result = true;
				}
			}
		}

		return result;
	}

	private static String GET_AND_COMPRESS_IMAGE_TAG = "";
	static String compressImagepath;
	static int compressImageSize = 100; // default is 100K

	public static String compressImageFromUri(Uri data, int compressSize, String compressPath) {
		try {
			InputStream in = sActivity.getContentResolver().openInputStream(data);
			if (in != null) {
				int size = in.available();
				Bitmap bm = getAdjustedBitmapFromStream(in);
				if (compressSize > 0) {
					if (size > compressSize * 1000) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();

						bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
						if (out.size() > compressSize * 1000) {
							// compressSize is in KB counted as 1000 bytes. With 100 KB and 400000
							// bytes of output, the first scale is sqrt(100000 / 400000) = 0.5.
							float ratio = (float) Math.sqrt(((float) compressSize * 1000) / out.size());
							Matrix matrix = new Matrix();
							matrix.setScale(ratio, ratio);

							Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
							out.reset();
							newBm.compress(Bitmap.CompressFormat.JPEG, 100, out);

							while (out.size() > compressSize * 1000) {
								matrix.setScale(0.9f, 0.9f);
								newBm = Bitmap.createBitmap(newBm, 0, 0, newBm.getWidth(), newBm.getHeight(), matrix,
										true);

								out.reset();
								newBm.compress(Bitmap.CompressFormat.JPEG, 99, out);
							}

							boolean saved = saveBitmapToFile(newBm, compressPath);
							TinyCommonTools.closeCloseable(in);
							return saved ? "OK" : "saving failed";
						} else {
							boolean saved = saveBitmapToFile(bm, compressPath);
							TinyCommonTools.closeCloseable(in);
							return saved ? "OK" : "saving failed";
						}
					}
				}

				// 直接存储
				boolean saved = saveBitmapToFile(bm, compressPath);
				TinyCommonTools.closeCloseable(in);
				return saved ? "OK" : "saving failed";
			} else {
				return "no image file found when compressing";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "Exception:" + e.getMessage();
		}
	}

	private static boolean saveBitmapToFile(Bitmap bm, String filename) {
		try {
			File filepath = new File(sActivity.getFilesDir().getAbsolutePath(), filename);

			File parentfolder = new File(filepath.getParent());
			if (!parentfolder.exists()) {
				parentfolder.mkdirs();
			}

			if (filepath.exists()) {
				filepath.delete();
			}

			// The directory and old-file steps use the path under getFilesDir, but the stream
			// opens filename exactly as passed.
			try (FileOutputStream out = new FileOutputStream(filename)) {
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * compress image, just use this method<br>
	 * can scale a big image if the image's bound is larger than the screen
	 * 
	 * @param tag
	 * @param source
	 *            1: camera 2: storage
	 * @param compressSize
	 *            unit is KB
	 * @param cmpressPath
	 *            eg:compress/companress.png
	 */
	public static void getAndCompressImage(String tag, int source, int compressSize, String cmpressPath) {
		try {
			// callback (the lua function's global variable name string and the
			// global variable name can be different)
			GET_AND_COMPRESS_IMAGE_TAG = tag;

			File tempfile = new File(cmpressPath);
			File parentfolder = new File(tempfile.getParent());
			if (!parentfolder.exists()) {
				parentfolder.mkdirs();
			}
			// delete the old file
			if (tempfile.exists()) {
				tempfile.delete();
			}

			Intent intent = null;
			int requestCode = 0;
			if (source == IMAGE_FROM_STORAGE) {
				intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

				requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE;
			} else if (source == IMAGE_BY_CAMERA) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUriToCompress);

				TinyCommonTools.grantUriPermission(sActivity, sCaptureUriToCompress, intent,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

				requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA;
			} else {
				return;
			}

			// The target path and size are stored only once an intent has been built, so an
			// invalid source leaves the previous settings in place.
			compressImagepath = cmpressPath;
			compressImageSize = compressSize;
			sActivity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * lua 接口<br>
	 * 创建一个缩放过的bitmap(可以指定宽度，高度）<br>
	 * <br>
	 * bitmap占用的内存 = 宽x高x像素所占用的字节数<br>
	 * 宽度，高度是像素个数<br>
	 * 
	 * @param path
	 * @param width
	 * @param height
	 * @param resultpath
	 * @return 1 on success, -1 on failure
	 */
	public static int scaleImageFromPath(String path, int width, int height, String resultpath) {
		int ret = -1;
		try {

			File resultFile = new File(resultpath);
			File parentfolder = new File(resultFile.getParent());
			if (!parentfolder.exists()) {
				parentfolder.mkdirs();
			}
			// delete the old file
			if (resultFile.exists()) {
				resultFile.delete();
			}
			InputStream in = getInputStreamFromPath(path);
			Bitmap bitmap = getAdjustedBitmapFromStream(in);
			// get the original width and height of the bitmap
			int oldwidth = bitmap.getWidth();
			int oldheight = bitmap.getHeight();

			float scaleWidth;
			float scaleHeight;

			// get the screen width and height
			final Display display = sActivity.getWindowManager().getDefaultDisplay();
			int displayWidth = display.getWidth();
			int displayHeight = display.getHeight();

			// check if the validate scale factor is set, if not, default is 1
			if (width < displayWidth && height < displayHeight) {
				// calculate the scale-ratio
				scaleWidth = ((float) width) / oldwidth;
				scaleHeight = ((float) height) / oldheight;

				// take the lesser ratio
				scaleHeight = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
			} else {
				scaleHeight = 1f;
			}

			// create matrix to operate the image bitmap
			Matrix matrix = new Matrix();

			// scale the image
			matrix.postScale(scaleHeight, scaleHeight);

			Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldwidth, oldheight, matrix, false);

			OutputStream out = new FileOutputStream(resultpath);
			// Quality comes from the last getAndScaleImage call, or 100 if none was made.
			newBitmap.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, out);
			out.flush();

			TinyCommonTools.closeCloseable(out);
			TinyCommonTools.closeCloseable(in);

			// return
			ret = 1;

		} catch (Exception e) {
			e.printStackTrace();
			ret = -1;
		} catch (Error e) {
			e.printStackTrace();
			ret = -1;
		}
		return ret;
	}

	/**
	 * Shared client. uploadFilesToServer derives per-call clients from it with newBuilder.
	 */
	static OkHttpClient cli = new OkHttpClient();

	/**
	 * for upload binary files in the form of multipart/form-data
	 * 
	 * 
	 * parameters for java
	 * @param fileslist the list contains list of files, the format is
	 * [{'name':, 'path':, 'type'}]
	 * this means a file can be indicated by the http param name and a local path, also optionally a type can be required for the post request
	 * if only two parameters are required, then the type is not required, the type can be json,text, or image/png/jpeg or other mime type
	 * @param type this is required for files's mime type, can be mime type like json, image/png, or other mime type
	 * 
	 * parameters from lua to java
	 * @param fileslist
	 * 
	 * a json format string, in the lua, it should be a lua table, then convert lua table to json format string when calling the java code
	 * the format of the list contained files is [{'name':, 'path':, 'type'}]
	 * this means a file can be indicated by the http param name and a local path, also optionally a type can be required for the post request
	 * the 'type' is not required, if required, then this value will superseded the 'type' in the parameter in signature
	 * 
	 * @param type 
	 * @param url
	 * @param timeout
	 * 
	 * parameters from java call lua function
	 * @param tag the lua function's global variable name, this is optional
	 * 
	 * MESSAGE_SUCCESS:'SUCCESS' MESSAGE_FAILURE: 'FAILURE:'...
	 * json result will be returned if server code is 200   MESSAGE_SUCCESS
	 * error message from exception will be pass to the lua function
	 */
	public static void uploadFilesToServer(final String tag,String fileslist, String type, String url, int timeout,String s) {
		// lua table to json string result
		/*
		 * files:[{'path':'','name':''}]
		 * 
		 * just use simple json library is okay
		 */
		// get the json object
		try {

			Log.d(UPLOAD_TAG, "start uploading");
			// build the multiple body
			MultipartBody.Builder bodybuilder = new MultipartBody.Builder();
			bodybuilder.setType(MultipartBody.FORM);
			bodybuilder.addFormDataPart("s", s);
			Log.d(UPLOAD_TAG, "body builder is initialized");

			// build one heterogeneous array list
			JSONArray filesarray = new JSONArray(fileslist);

			// parse the files's array list
			for (int i = 0; i < filesarray.length(); i++) {
				JSONObject fileobject = (JSONObject) filesarray.get(i);

				// get the name for each file
				String filename = fileobject.getString("name");
				// get the address path for each file
				String filepath = fileobject.getString("path");
				// get media type for the file, if the file object has a type
				// field, override the file contentype
				String filecontenttype = fileobject.optString("type");
				// optString returns "" when "type" is absent, so the call-wide type is used
				// instead.
				if (filecontenttype.equals("")) {
					filecontenttype = type;
				}
				MediaType fileMediaType = MediaType.parse(filecontenttype);
				File uploadFile = new File(filepath);
				RequestBody filebody = RequestBody.create(fileMediaType, uploadFile);
				bodybuilder.addFormDataPart(filename, uploadFile.getName(), filebody);

				Log.d(UPLOAD_TAG, "successfully added file :" + filename + "->" + filepath);

			}

			// another check, if files is less than 1, throw an exception now!
			if (filesarray.length() > 0) {

			} else {
				throw new Exception("there are no files selected to upload");
			}

			// build the request object
			MultipartBody reqbody = bodybuilder.build();
			Log.d(UPLOAD_TAG, "files are parsed successfully from json");
			Request.Builder reqbuilder = new Request.Builder();
			reqbuilder.url(url);
			reqbuilder.post(reqbody);
			Request req = reqbuilder.build();
			Log.d(UPLOAD_TAG, "request body is built");
			// get the http client for this, each time a new one is generated
			// based on current configurations
			int finaltimeout = timeout > 30 ? 30 : timeout;
			OkHttpClient ncli = cli.newBuilder().writeTimeout(finaltimeout, TimeUnit.SECONDS).build();
			ncli.newCall(req).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(UPLOAD_TAG, "uploading files is failed in ok http");
					e.printStackTrace();
					CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_FAILURE,
							"FAILURE:" + e.getMessage(), "");
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Only HTTP 200 is success. The response body is forwarded to Lua as the last
					// argument.
					if (response.code() == 200) {
						Log.d(UPLOAD_TAG, "uploading files is successfull");
						String resultText = response.body().string();
						CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_SUCCESS, "SUCCESS",
								resultText);
					} else {
						Log.e(UPLOAD_TAG, "uploading files is failed in ok http, the http code is not 200");
						response.close();
						CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_FAILURE,
								"FAILURE http resonse code is not 200", "");
					}
				}
			});
		} catch (Exception e) {
			Log.e(UPLOAD_TAG, "uploading files is failed");
			e.printStackTrace();
			CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_FAILURE, "FAILURE:"
					+ e.getMessage(), "");
		}
	}
}
