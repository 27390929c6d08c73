package com.zalvibex.library.accountmanager.authenticator;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logins against the OAuth2 token endpoint OAUTH_URL + "/oauth/token": a form POST whose grant_type
 * is password, facebook, guest or refresh_token. The reply is
 * {"access_token","refresh_token","token_type","username"}, or an error reply {"error":code}.
 * A connection failure raises IOException; an error reply raises an Exception whose message is the
 * error code ("invalid_grant", "invalid_request", ...).
 */
public class ServerAuthenticate {
	private static final String TAG = ServerAuthenticate.class.getSimpleName();
	private static final String TOKEN_PATH = "/oauth/token";

	/**
	 * Must be set before any login. While null, the URL becomes "null/oauth/token", which new URL
	 * rejects with an IOException.
	 */
	public static String OAUTH_URL;

	static void setOauthURL(String url) {
		OAUTH_URL = url;
	}

	/** Password grant; userName is the login e-mail (or "&lt;name&gt;@lms.com"). */
	public static TokenData userLogin(String userName, String userPass, Context context, String userAgent) throws Exception {
		return requestToken("grant_type=password&username=" + encode(userName) + "&password=" + encode(userPass), userAgent);
	}

	/** Facebook grant; the profile is sent as JSON text. */
	public static TokenData facebookLogin(JSONObject profile, Context context, String userAgent) throws Exception {
		return requestToken("grant_type=facebook&profile=" + encode(profile.toString()), userAgent);
	}

	/** Guest grant; the reply names the new guest account in "username". */
	public static TokenData guestLogin(Context context, String userAgent) throws Exception {
		return requestToken("grant_type=guest", userAgent);
	}

	/** Refresh grant, used by the Authenticator when the access token was invalidated. */
	static TokenData refreshLogin(String refreshToken, Context context, String userAgent) throws Exception {
		return requestToken("grant_type=refresh_token&refresh_token=" + encode(refreshToken), userAgent);
	}

	/**
	 * Percent-encodes each value, so "&" or "=" inside a password cannot split the form.
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static TokenData requestToken(String form, String userAgent) throws Exception {
		Log.d(TAG, "POST " + OAUTH_URL + TOKEN_PATH);
		HttpURLConnection conn = (HttpURLConnection) new URL(OAUTH_URL + TOKEN_PATH).openConnection();
		try {
			// Allows 5 s to connect and 15 s per read. A timeout is an IOException, which the
			// Authenticator turns into a network error.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();

			int status = conn.getResponseCode();
			// Bodies of error statuses come from the error stream. A null stream reads as an empty
			// body.
			String reply = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
			JSONObject json;
			try {
				// A body that is not JSON, empty included, becomes a plain Exception rather than
				// an IOException. Callers therefore treat it as a rejected login, not a network
				// failure.
				json = new JSONObject(reply);
			} catch (JSONException e) {
				throw new Exception("HTTP " + status);
			}
			// Success needs both status 200 and an access_token. A 200 without one is reported
			// like an error reply.
			if (status == HttpURLConnection.HTTP_OK && json.has("access_token")) {
				// refresh_token and username are null when absent from the reply.
				return new TokenData(json.getString("access_token"), json.optString("refresh_token", null),
						json.optString("username", null));
			}
			throw new Exception(json.optString("error", "HTTP " + status));
		} finally {
			conn.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			// readLine drops line breaks, which JSON does not need between its tokens.
			for (String line; (line = reader.readLine()) != null;) {
				sb.append(line);
			}
		} finally {
			reader.close();
		}
		return sb.toString();
	}

	/** The tokens of a successful login. */
	public static class TokenData {
		private final String access_token;
		private final String refresh_token;
		private final String username;

		TokenData(String access_token, String refresh_token, String username) {
			this.access_token = access_token;
			this.refresh_token = refresh_token;
			this.username = username;
		}

		public String getAccess_token() {
			return access_token;
		}

		public String getRefresh_token() {
			return refresh_token;
		}

		public String getUsername() {
			return username;
		}
	}
}
