/*
 * Loads a bundled font and copies files out of the app's packaged assets onto the file system;
 * both helpers are static and keep no state, and copy failures are only logged, so callers learn
 * nothing about success.
 */
package com.zalvibex.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import com.zalvibex.classroom.AppContext;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtil {
	private static final String TAG = AssetsUtil.class.getSimpleName();

	private static final String COUNTDOWN_TYPEFACE_NAME = "digital-7_mono.ttf";

	public static Typeface getCountdownTypeface(AssetManager assetManager) {
		// Creates a new Typeface from the asset on every call; callers that reuse it should keep
		// the result.
		return Typeface.createFromAsset(assetManager, COUNTDOWN_TYPEFACE_NAME);
	}

	/**
	 * 复制Assets下的文件到指定目录
	 * @param assetManager
	 * @param assetFileName
	 * @param targetFilePath
	 */
	public static void copyFile(AssetManager assetManager, String assetFileName, String targetFilePath) {
		// A null or empty name or path returns before any stream is opened, leaving the target
		// untouched.
		if (StringUtils.isEmpty(assetFileName) || StringUtils.isEmpty(targetFilePath)) {
			return;
		}

		InputStream fileInput = null;
		OutputStream fileOutput = null;
		try {
			fileInput = assetManager.open(assetFileName);
			fileOutput = new FileOutputStream(targetFilePath);

			byte[] buffer = new byte[AppContext.BUFF_BYTE_SIZE];
			int length;
			while ((length = fileInput.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, length);
			}

			fileOutput.flush();
		} catch (IOException e) {
			Log.e(TAG, "can not copy asset file(" + assetFileName + ") to target path " + targetFilePath + ": " + e.getMessage());
		} finally {
			try {
				if (fileInput != null) {
					fileInput.close();
				}
				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
