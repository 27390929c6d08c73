/*
 * Runs blocking HTTP GET requests and turns the response body into one string; the two loaders
 * differ in which status codes they read, and both return "" when no body is read.
 * getStringFromStream and getInputStream are shared with ImageUtil, which uses them to read a 404
 * error body and decide whether the token must be refreshed. None of these calls may run on the
 * Android main thread, since each waits on the network.
 */
package com.zalvibex.util;

import android.content.Context;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.TokenManage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnectionUtil {
	private static final String TAG = ConnectionUtil.class.getSimpleName();

	public final static int MIN_RSSI = -85;

	public static String loadData(String url) {
		HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		String dataResult = "";
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(AppContext.CONNECTION_TIME_OUT_INTERVAL);
			urlConnection.setRequestProperty("connection", "close");
			// getResponseCode sends the request; any status other than 200 leaves the result as ""
			// and is only logged.
			int responseCode = urlConnection.getResponseCode();
			if (200 == responseCode) {
				inStream = new BufferedInputStream(urlConnection.getInputStream());
				dataResult = getStringFromStream(inStream);
			} else {
				Log.e(TAG, "server response is not 200: " + responseCode + ", " + urlConnection.getResponseMessage());
			}
		} catch (Exception e) {
			Log.e(TAG, "load data(" + url + ") error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return dataResult;
	}

	public static String loadDataNeedRefreshToken(String url) {
		HttpURLConnection urlConnection = null;
		InputStream inStream = null;
		String dataResult = "";
		try {
			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(AppContext.CONNECTION_TIME_OUT_INTERVAL);
			urlConnection.setRequestProperty("connection", "close");
			urlConnection.connect();
			int responseCode = urlConnection.getResponseCode();
			if (200 == responseCode) {
				inStream = urlConnection.getInputStream();
				dataResult = getStringFromStream(inStream);
			} else if (404 == responseCode) {
				inStream = getInputStream(urlConnection);
				dataResult = getStringFromStream(inStream);
				Log.e(TAG, "server response is not 200: " + responseCode + ", " + urlConnection.getResponseMessage());
			}
		} catch (Exception e) {
			Log.e(TAG, "load data(" + url + ") error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return dataResult;
	}

	public static String getStringFromStream(InputStream inStream) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
		String str = null;
		String dataResult = str;
		try {
			// Lines are joined without separators, so "a\nb" becomes "ab"; an empty stream gives
			// null, not "".
			dataResult = reader.readLine();
			while ((str = reader.readLine()) != null) {
				dataResult += str;
			}
			reader.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return dataResult;
	}

	public static InputStream getInputStream(HttpURLConnection httpUrlConnection) throws IOException {
		// For an error status the body is in the error stream; when that is null the normal stream
		// is used, which can throw IOException for an error status.
		InputStream in = httpUrlConnection.getErrorStream();
		if (in == null)
			in = httpUrlConnection.getInputStream();
		return in;
	}

	public static void overdueToken(Context con) {
		String str = TokenManage.instance(con).getToken();
		StringUtils.LogD("old token overdue");
		// The current token is sent as a query parameter and the reply is discarded; this call
		// blocks, and StringUtils.overdueToken runs it inside an AsyncTask.
		loadData("https://staging-lms.example/js/classroom_debug.php?access_token=" + str);
	}
}
