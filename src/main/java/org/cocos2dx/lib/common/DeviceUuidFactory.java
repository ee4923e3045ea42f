/*
 * Resolves one device UUID per process. The first constructor call tries these sources in order:
 * the value saved in shared preferences, a file on external storage, the caller's fakerDeviceId,
 * the telephony device id, the Android id, and finally a random UUID. It then writes the result
 * back to both preferences and the file. The UUID sits in a static field, so later instances skip
 * the lookup and getDeviceUuid returns the same value. The file holds JSON pairing the UUID with
 * an MD5 digest, and a file whose digest does not match yields no UUID.
 */
package org.cocos2dx.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceUuidFactory {
    protected static final String PREFS_FILE = "device_uuid.xml";
    protected static final String PREFS_DEVICE_ID = "device_uuid";
    protected static final String FILE_NAME = "uuid_file.txt";
    protected static final String DIR_NAME = "/.BADAM_GAME/";
    /**
     * Shared by all instances; once set, it is not recomputed in this process.
     */
    protected static UUID uuid;
    private static int MIN_LENGTH = 5;
    /**
     * An Android id equal to this value is never used as a source.
     */
    private final static String ANDROID_ID_FAKED = "9774d56d682e549c";

    public DeviceUuidFactory(Context context, String fakerDeviceId) {
    	if( uuid==null ) {

    		final SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE);
			final String deviceId = prefs.getString(PREFS_DEVICE_ID , null );

			// A stored value that does not parse as a UUID is dropped, and the next source is
			// tried.
			if (deviceId != null) {
				try{
					uuid = UUID.fromString(deviceId);
				}catch(IllegalArgumentException e){
					uuid = null;
				}
			}
			if (uuid==null) {
				try{
					String fileId = getUuidFromFile();
					// getUuidFromFile returns an empty string when the file is missing or
					// unreadable or fails its digest check, which skips this source.
					if(!fileId.equals("")){
						uuid = UUID.fromString(fileId);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if(uuid==null && fakerDeviceId!=null){
				try{
					if(!fakerDeviceId.equals("")){
						uuid = UUID.fromString(fakerDeviceId);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if( uuid==null ) {
				try{
					final String telephonyId = ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE )).getDeviceId();
					// Ids shorter than MIN_LENGTH (5) are rejected. An accepted id becomes a
					// name-based UUID from its UTF-8 bytes, so the same id always maps to the same
					// UUID. A missing permission surfaces as an exception, which is caught so the
					// next source is tried.
					if(telephonyId != null && telephonyId.length() >= MIN_LENGTH){
						uuid = UUID.nameUUIDFromBytes(telephonyId.getBytes("utf8"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if (uuid==null) {
				try{
					final String androidId = Settings.Secure.getString( context.getContentResolver(), Settings.Secure.ANDROID_ID );
					if(androidId != null && androidId.length() >= MIN_LENGTH && !ANDROID_ID_FAKED.equals(androidId)){
						uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			if( uuid==null )
				uuid = UUID.randomUUID();

			// Runs on every first resolution, even when the value came from preferences, so
			// preferences and the file both end up holding the chosen UUID.
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_DEVICE_ID, uuid.toString());
			editor.commit();
			saveUuidToFile(uuid.toString());
    	}
    }

    public UUID getDeviceUuid() {
        return uuid;
    }

	private void saveUuidToFile(final String idValue){
		// From Android 10 (Q) onward, nothing is written to the external file.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			return;
		}
		String extStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = extStorageState.equals(Environment.MEDIA_MOUNTED);
		File externalStorageDir= Environment.getExternalStorageDirectory();
		boolean externalStorageReadable = externalStorageDir.canRead();
		boolean externalStorageWritable = externalStorageDir.canWrite();
		// Writes only when storage is mounted and its root is both readable and writable, and
		// overwrites any existing file.
		if (externalStorageAvailable && externalStorageReadable && externalStorageWritable) {

			File extendDir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
			if ( !extendDir.exists() ) {
				extendDir.mkdirs();
			}

			File saveFile = new File(Environment.getExternalStorageDirectory(), DIR_NAME+FILE_NAME);

			try (FileOutputStream fos = new FileOutputStream(saveFile)) {
				// If encodeWithMd5 returns an empty string, an empty file is written, and
				// getUuidFromFile later rejects it because it fails to parse as JSON.
				fos.write(encodeWithMd5(idValue).getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else{
			Log.d("<<<","no access");
		}
	}

	private String getUuidFromFile(){
		// Same Q cut-off as saveUuidToFile, so newer devices fall through to the next source.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
			return "";
		}
		String extStorageState = Environment.getExternalStorageState();
		boolean externalStorageAvailable = extStorageState.equals(Environment.MEDIA_MOUNTED);
		File externalStorageDir= Environment.getExternalStorageDirectory();
		boolean externalStorageReadable = externalStorageDir.canRead();
		boolean externalStorageWritable = externalStorageDir.canWrite();

		String uuidStr = "";
		if (externalStorageAvailable && externalStorageReadable && externalStorageWritable) {
			try{
				File readFile;
				readFile = new File(Environment.getExternalStorageDirectory(), DIR_NAME+FILE_NAME);

				if(readFile.exists()){
					try (BufferedReader reader = new BufferedReader(new FileReader(readFile))) {
						StringBuffer strB = new StringBuffer() ;
						String readStr = null;
						// Lines are joined without separators, matching the single-line JSON that
						// saveUuidToFile writes.
						while ((readStr = reader.readLine()) != null) {
							strB.append(readStr);
						}
						uuidStr = decodeFromMd5(strB.toString());
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uuidStr;
	}


	/**
	 * Digests the UUID text followed by the decimal form of its String hashCode; for example,
	 * "abc" is digested as "abc96354". Each byte becomes two lowercase hex digits, with values
	 * below 16 padded by a leading zero, giving 32 characters.
	 */
	private String encodeWithMd5(final String id){
		String fullHex = "";
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			String inStr = id +  String.valueOf(id.hashCode());
			byte[] bytes = mdInst.digest(inStr.getBytes());
			for (byte aByte : bytes) {
				String hex = Integer.toHexString(0xFF & aByte);
				if (hex.length() == 1) {
					fullHex = fullHex + '0' + hex;
				} else {
					fullHex = fullHex + hex;
				}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String savedStr = "";
		if(!fullHex.isEmpty()){
			JSONObject json = new JSONObject();
			try {
				json.put("uuid", id);
				json.put("md5", fullHex);
				savedStr = json.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return savedStr;
	}

	/**
	 * Recomputes the digest exactly as encodeWithMd5 does and returns the stored uuid only when it
	 * matches. Missing keys, bad JSON or a mismatch give an empty string. The value is not checked
	 * as a UUID here; the constructor's parse handles that.
	 */
	private String decodeFromMd5(final String json) {
		String checkedUuid = "";
		try {
			JSONObject jo = new JSONObject(json);
			String md5 = jo.getString("md5");
			String uuidStr = jo.getString("uuid");
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			String inStr = uuidStr + String.valueOf(uuidStr.hashCode());
			byte[] bytes = mdInst.digest(inStr.getBytes());
			String fullHex = "";
			for (byte aByte : bytes) {
				String hex = Integer.toHexString(0xFF & aByte);
				if (hex.length() == 1) {
					fullHex = fullHex + '0' + hex;
				} else {
					fullHex = fullHex + hex;
				}
			}
			if (md5.equals(fullHex)) {
				checkedUuid = uuidStr;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return checkedUuid;
	}

}
