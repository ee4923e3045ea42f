/*
 * Builds two directories on external storage, Badam/Web/cache/ and Badam/User/, and creates both
 * when an instance is made. Most methods resolve a file as SDRoot + path + separator + fileName.
 * write() chains mkdir and touch before copying a stream into that file. getContentType is a
 * standalone lookup from file suffix to MIME type.
 */
package com.lorrelix.pay.sdk.library.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	private static final String BADAM =
			"Badam"+File.separator+"Web"+File.separator+"cache"+File.separator;
	private static final String USER = "Badam"+File.separator+"User" + File.separator;

	/**
	 * Both end in a separator, so callers append a relative path directly, as
	 * SharedPreferencesUtil does with SDUser + "Xml".
	 */
	protected String SDRoot = "";
	protected String SDUser = "";

	/**
	 * The mkdirs results are not checked; the fields are set even when the directories cannot be
	 * created.
	 */
	public FileUtils() {
		SDRoot = Environment.getExternalStorageDirectory() + File.separator
				+ BADAM;
		File f = new File(SDRoot);

		if (!f.exists()) {
			f.mkdirs();

		}

		SDUser = Environment.getExternalStorageDirectory() + File.separator
				+ USER;

		File root = new File(SDUser);
		if (!root.exists()) {
			root.mkdirs();
		}
	}

	/**
	 * Only .css and .js are told apart; null and every other suffix give "text/plain".
	 */
	public static String getContentType(String path) {
		if (path == null){
			return "text/plain";
		}
		if (path.endsWith(".css")){
			return "text/css";
		}
		if (path.endsWith(".js")){
			return "text/javascript";
		}
		return "text/plain";
	}

	public boolean exists(String fileName, String path) {
		File file = new File(SDRoot + path + File.separator + fileName);
		return file.exists();
	}

	public File getFile(String fileName, String path) {
		File file = new File(SDRoot + path + File.separator + fileName);
		return file;
	}

	/**
	 * Creates the directory when needed and returns its path with no trailing separator, e.g. path
	 * "img" gives SDRoot + "img".
	 */
	public String getPath(String path) throws IOException {
		File dir = new File(SDRoot + path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return SDRoot + path;
	}

	/**
	 * mkdirs returns false when the directory already exists, so only a newly created directory is
	 * logged; the File is returned either way.
	 */
	public File mkdir(String path) throws IOException {

		File dir = new File(SDRoot + path);

		if (dir.mkdirs()) {
			Logger.debug(dir.getPath());
		}

		return dir;
	}

	/**
	 * createNewFile returns false for an existing file, which is only logged; the existing File is
	 * returned, and write() then truncates it through FileOutputStream.
	 */
	public File touch(String fileName, String path) throws IOException {

		File file = new File(SDRoot + path + File.separator + fileName);
		if (!file.createNewFile()) {
			Logger.debug("touch file[" + fileName + "] fail");
		}
		return file;

	}

	/**
	 * Copies is in 4 KB chunks until read returns -1; any IOException yields null. Only the output
	 * stream is closed here, so the caller keeps ownership of is.
	 */
	public File write(String fileName, String path, InputStream is) {
		File file = null;
		OutputStream output = null;
		try {
			mkdir(path);
			file = touch(fileName, path);

			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			int temp;
			while ((temp = is.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		} finally {
			try {
				if(output!=null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
