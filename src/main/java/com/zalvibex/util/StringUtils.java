package com.zalvibex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class StringUtils {

	public static final String LOG_TAG = "class room";

	/**
	 * <p>Checks if a CharSequence is empty ("") or null.</p>
	 *
	 * <pre>
	 * StringUtils.isEmpty(null)      = true
	 * StringUtils.isEmpty("")        = true
	 * StringUtils.isEmpty(" ")       = false
	 * StringUtils.isEmpty("bob")     = false
	 * StringUtils.isEmpty("  bob  ") = false
	 * </pre>
	 *
	 * @param cs  the CharSequence to check, may be null
	 * @return <code>true</code> if the CharSequence is empty or null
	 */
	public static boolean isEmpty(CharSequence cs) {
		return cs == null || cs.length() == 0;
	}

	/**
	 * <p>Checks if a CharSequence is not empty ("") and not null.</p>
	 *
	 * <pre>
	 * StringUtils.isNotEmpty(null)      = false
	 * StringUtils.isNotEmpty("")        = false
	 * StringUtils.isNotEmpty(" ")       = true
	 * StringUtils.isNotEmpty("bob")     = true
	 * StringUtils.isNotEmpty("  bob  ") = true
	 * </pre>
	 *
	 * @param cs  the CharSequence to check, may be null
	 * @return <code>true</code> if the CharSequence is not empty and not null
	 */
	public static boolean isNotEmpty(CharSequence cs) {
		return !StringUtils.isEmpty(cs);
	}

	/**
	 * <p>Checks if the CharSequence contains only Unicode digits.
	 * A decimal point is not a Unicode digit and returns false.</p>
	 *
	 * <p><code>null</code> will return <code>false</code>.
	 * An empty CharSequence (length()=0) will return <code>false</code>.</p>
	 *
	 * <pre>
	 * StringUtils.isNumeric(null)   = false
	 * StringUtils.isNumeric("")     = false
	 * StringUtils.isNumeric("  ")   = false
	 * StringUtils.isNumeric("123")  = true
	 * StringUtils.isNumeric("12 3") = false
	 * StringUtils.isNumeric("ab2c") = false
	 * StringUtils.isNumeric("12-3") = false
	 * StringUtils.isNumeric("12.3") = false
	 * </pre>
	 *
	 * @param cs  the CharSequence to check, may be null
	 * @return <code>true</code> if only contains digits, and is non-null
	 */
	public static boolean isNumeric(CharSequence cs) {
		// A long digit string such as "99999999999" is numeric here but still overflows int.
		if (isEmpty(cs)) {
			return false;
		}
		int sz = cs.length();
		for (int i = 0; i < sz; i++) {
			if (!Character.isDigit(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 打印日志
	 * @param msg 日志内容
	 */
	public static void LogD(String msg) {
		Log.d(StringUtils.LOG_TAG, msg);
	}

	/**
	 * 打印日志
	 * @param msg 日志内容
	 */
	public static void LogE(String msg) {
		Log.e(StringUtils.LOG_TAG, msg);
	}
	
	/**
	 * Any existing file is deleted first, even when uploadImage is null and the method returns
	 * null. Bitmaps are written as JPEG at quality 80. The File is returned even if writing
	 * failed, so it may be empty.
	 */
	public static File saveBitmapToFile(Bitmap uploadImage, String imageFilePath) {
		File uploadFile = new File(imageFilePath);
		if (uploadFile.exists()) {
			uploadFile.delete();
		}
		
		if (uploadImage == null) {
			return null;
		}
		
		FileOutputStream bos = null;
		try {
			// Fails with an IOException, which is only logged, if the parent directory does not
			// exist.
			uploadFile.createNewFile();
			bos = new FileOutputStream(uploadFile);
			uploadImage.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			
			bos.flush();
		} catch (FileNotFoundException e) {
			LogD("error : " + e.getMessage());
		} catch (IOException e) {
			LogD("error : " + e.getMessage());
		} finally {
			try {
				bos.close();
			} catch (Exception e) {
				LogD("error : " + e.getMessage());
			}
		}
		
		return uploadFile;
	}

	/**
	 * 失效过期token
	 */
	public static void overdueToken(final Context context) {
		// Runs ConnectionUtil.overdueToken off the main thread. No result or failure is reported
		// back.
		AsyncTask<Object, Void, Object> asyncTask = new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object[] objects) {
				ConnectionUtil.overdueToken(context);
				return null;
			}
		};
		asyncTask.execute();
	}

	/**
	 * 获取缓存文件路径
	 * @return 文件路径
	 */
	public static String getCacheFilePath(Context context) {
		// The path is fixed, so each save replaces the previous file. The cache directory may be
		// cleared by the system when storage runs low.
		return (context.getCacheDir() + "/upload_file.jpeg");
	}
}
