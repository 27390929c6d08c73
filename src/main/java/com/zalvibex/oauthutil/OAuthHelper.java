/*
 * Wraps Android's AccountManager and one shared async HTTP client so that callers can send
 * requests carrying an OAuth access token. Every authenticated call goes through the private
 * loginForAuthentication. That method finds the single account of ACCOUNT_TYPE, or starts the
 * add-account flow when there is none, and asks for a token; doNext then either hands back the
 * token or sends the GET or POST it was carrying. A 404 whose JSON body reports an access token
 * error invalidates the cached token and reruns the same flow, so the request is retried with a
 * new token. The static context, AccountManager and user agent are set only by the public
 * loginForAuthentication, so it must run before any other call, including the no-token helpers and
 * logOut.
 */
package com.zalvibex.oauthutil;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.zalvibex.oauthutil.interfaces.FileOAuthCallback;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuthHelper {
	public static final String ACCOUNT_TYPE = "com.zalvibex.lms.sync";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	private static final String TAG = "OAuthHelper";
	/**
	 * Tell the shared login flow what to do once it holds a token: NONE passes the token to the
	 * callback, while GET and POST send the pending request with it.
	 */
	private static final int METHOD_NONE = 0;
	private static final int METHOD_GET = 1;
	private static final int METHOD_POST = 2;
	
	/**
	 * One client serves all requests, so the user agent set at login applies to every later call.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * Kept from the first login call; isWifiConnected, the toasts and the account prompts all
	 * depend on it.
	 */
	private static Activity context;
	private static AccountManager mAccountManager = null;
	/**
	 * When true, outgoing request URLs are logged; for a GET that URL includes the token in its
	 * query string.
	 */
	public static boolean isDebugable = false;
	/*Do First*/
	public static void loginForAuthentication(Activity pContext,OAuthCallback callback){
		context = pContext;
		String versionName = "";	
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		// The agent string begins with the app's package name and version name; if the package
		// lookup fails, the version part is left empty.
		client.setUserAgent("LMAppPackageName/"+context.getPackageName()+" LMAppVersionName/"+versionName+" Mozilla/5.0 (Linux; U; Android 3.2.1; zh-tw; HTC Flyer P512 Build/HTK75C) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13");
		Log.d(TAG,"loginForAuthentication firstly!");
		mAccountManager = AccountManager.get(context);
		// METHOD_NONE with no URL makes the flow end by passing the token itself to
		// callback.onSuccess.
		loginForAuthentication(METHOD_NONE, null, null, callback);
	}
	
	private static void loginForAuthentication(int methodType,String requestUrl,RequestParams requestparams,OAuthCallback callback){
		Log.d(TAG,"loginForAuthentication!");
		final Account availableAccounts[] = mAccountManager
				.getAccountsByType(ACCOUNT_TYPE);
		// Exactly one account means its token is fetched. With none, the user is prompted to add
		// one, and this method then runs again with the same arguments. With two or more, only a
		// toast is shown and the request goes no further.
		if (availableAccounts.length == 1) {
			getAccessTokenByAccount(availableAccounts[0], callback,methodType,requestUrl,requestparams);
		} else if(availableAccounts.length == 0) {
			Toast.makeText(context, "Login First", Toast.LENGTH_LONG).show();
			addNewAccount(ACCOUNT_TYPE, AUTHTOKEN_TYPE_FULL_ACCESS, callback,methodType,requestUrl,requestparams);
		}else{
			Toast.makeText(context, "more than one account", Toast.LENGTH_SHORT).show();
		}
		
	}

	private static void addNewAccount(String accountType,
			String authTokenType, final OAuthCallback callback,final int methodType,final String requestUrl,final RequestParams requestparams) {
		Log.d(TAG,"addNewAccount!");
		// Passing the Activity lets AccountManager launch the authenticator's login screen itself;
		// the callback runs once that screen finishes or fails.
		mAccountManager.addAccount(
				accountType, authTokenType, null, null, context,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						Bundle bnd;
						try {
							bnd = future.getResult();
							// The result bundle holds the authAccount key only when an account was
							// added; without it, the login counts as failed.
							if (bnd.get("authAccount") == null) {
								callback.onFailure(OAuthCallback.CODE_LOGIN_ERROR, "Login Failed");
							}else{
								// Rerunning the lookup instead of using the new account directly
								// means the one-account rule is checked again before a token is
								// requested.
								loginForAuthentication(methodType,requestUrl,requestparams,callback);
							}
						} catch (Exception e) {
							e.printStackTrace();
							callback.onFailure(OAuthCallback.CODE_LOGIN_ERROR, "Login Failed");
						}
					}
				}, null);
	}
	
	private static void getAccessTokenByAccount(Account account,final OAuthCallback callback,final int methodType,final String requestUrl,final RequestParams requestparams){
		Log.d(TAG,"getAccessTokenByAccount!");
		mAccountManager
		.getAuthToken(account, AUTHTOKEN_TYPE_FULL_ACCESS, null, context,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						Bundle bnd;
						try {
							bnd = future.getResult();
							final String authToken = bnd
									.getString(AccountManager.KEY_AUTHTOKEN);
							// A null token makes isEmpty throw, and the catch below turns that
							// into the same login error as an empty token.
							if(!authToken.isEmpty()){
								doNext(callback, methodType, requestUrl, requestparams, authToken);								
							}else{							
								callback.onFailure(OAuthCallback.CODE_LOGIN_ERROR, "Login Failed");
							}
							Log.d(TAG, "authToken received");
						} catch (Exception e) {
							e.printStackTrace();
							callback.onFailure(OAuthCallback.CODE_LOGIN_ERROR, "Login Failed");
						}
					}
				}, null);
	}
	
	/**
	 * Receives the fresh token and passes it to the private get or post, which attach it to the
	 * outgoing request.
	 */
	private static void doNext(OAuthCallback callback,final int methodType,final String requestUrl,final RequestParams requestparams,final String authToken){
		Log.d(TAG,"doNext!");
		if (methodType == METHOD_GET) {
			Log.d(TAG,"doNext get!");
			get(requestUrl, authToken, callback);
		} else if (methodType == METHOD_POST) {
			Log.d(TAG,"doNext post!");
			post(requestUrl, requestparams, authToken, callback);
		} else {
			callback.onSuccess(authToken);
		}
	}
	
	public static void get(final String url,final OAuthCallback callback) {

		if (!isWifiConnected()) {			
			callback.onFailure(OAuthCallback.CODE_NETWORK_ERROR, "no_network");
		} else {
			// Wi-Fi is checked here before the login flow starts and again in the private get
			// before the request is sent.
			loginForAuthentication(METHOD_GET, url, null, callback);
		}
	}

	public static void post(final String url,final RequestParams params, final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(OAuthCallback.CODE_NETWORK_ERROR, "no_network");
		} else {
			loginForAuthentication(METHOD_POST, url, params, callback);
		}
	}

	private static void get(final String url, final String accessToken,
			final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(OAuthCallback.CODE_NETWORK_ERROR, "no_network");
		} else {
			final String originUrl = url;
			String realUrl;
			if(url.contains("?")){
				realUrl = url + "&access_token=" + accessToken;
			}else{
				realUrl = url + "?access_token=" + accessToken;
			}
			if(isDebugable){
				Log.d(TAG,"Get---->"+realUrl);
			}
			client.get(realUrl, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					callback.onSuccess(content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					// Only a 404 is examined for a token problem; any other failure status is
					// reported as a data error with the raw body.
					if (statusCode == HttpStatus.SC_NOT_FOUND) {
						try {
							JSONObject object = new JSONObject(content);
							// The body must be JSON with state "error" and msg "access token
							// error", both compared ignoring case; a body that isn't JSON or lacks
							// either key throws JSONException and is reported as a data error.
							if (object.get("state") != null
									&& "error".equalsIgnoreCase(object.get(
											"state").toString())
									&& object.get("msg") != null
									&& "access token error"
											.equalsIgnoreCase(object.get("msg")
													.toString())) {
								// originUrl still lacks the token, so the retry appends only the
								// new token rather than a second one.
								refreshAccessToken(METHOD_GET, originUrl, null, callback,
										accessToken);
							} else {
								callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
						}
					} else {
						callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
					}
				}
			});
		}
	}
	
	private static void post(final String url, final RequestParams params,
			final String accessToken,final OAuthCallback callback) {
		if (!isWifiConnected()) {
			callback.onFailure(OAuthCallback.CODE_NETWORK_ERROR, "no_network");
		} else {
			final String originUrl = url;
			final RequestParams originParams = params;
			
			// When the caller passes params, the token is put into that same object; a fresh
			// RequestParams is created only for null.
			RequestParams newParams = params;
			if(params == null){
				newParams = new RequestParams();
			}
			newParams.put("access_token", accessToken);
			if(isDebugable){
				Log.d(TAG,"Post---->"+url);
			}
			client.post(url, newParams, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					// These response handlers accept a null callback and simply drop the result.
					if (callback != null) {
						callback.onSuccess(content);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					if (statusCode == HttpStatus.SC_NOT_FOUND) {
						try {
							JSONObject object = new JSONObject(content);
							if (object.get("state") != null
									&& "error".equalsIgnoreCase(object.get(
											"state").toString())
									&& object.get("msg") != null
									&& "access token error"
											.equalsIgnoreCase(object.get("msg")
													.toString())) {
								// Same token-error test as in get; the retry reuses the original
								// URL and params object.
								refreshAccessToken(METHOD_POST, originUrl, originParams, callback,
										accessToken);
							} else if (callback != null) {
								callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							if (callback != null) {
								// The refresh retries with originParams, which is the same object
								// that already received access_token above; put replaces it, so a
								// retried post sends the new token alone.
								callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
							}
						}
					} else if (callback != null) {
						callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
					}
				}

			});
		}
	}
	
	/**
	 * Sends the URL exactly as given, with no token and no login step, and reports every failure
	 * status as a data error without any refresh.
	 */
	public static void getWithoutToken(final String url,final OAuthCallback callback){
		if (!isWifiConnected()) {
			callback.onFailure(OAuthCallback.CODE_NETWORK_ERROR, "no_network");
		} else {
			if(isDebugable){
				Log.d(TAG,"getWithoutToken---->"+url);
			}
			client.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					callback.onSuccess(content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
				}
			});
		}
	}
	
	/**
	 * Like getWithoutToken but posts params as given; the response handlers accept a null
	 * callback.
	 */
	public static void postWithoutToken(final String url, final RequestParams params,final OAuthCallback callback){
		if (!isWifiConnected()) {
			callback.onFailure(OAuthCallback.CODE_NETWORK_ERROR, "no_network");
		} else {
			if(isDebugable){
				Log.d(TAG,"postWithoutToken---->"+url);
			}
			client.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					String content = getResponseStr(responseBody);
					if (callback != null) {
						callback.onSuccess(content);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					String content = getResponseStr(responseBody);
					if (callback != null) {
						callback.onFailure(OAuthCallback.CODE_DATA_ERROR, content);
					}
				}

			});
		}
	}
	
	/**
	 * Streams the response body into file; success reports an empty string because the data is on
	 * disk, and onProgress forwards byte counts for the caller to show.
	 */
	public static void downloadWithoutToken(final String url,final File file,final FileOAuthCallback callback){
		if (!isWifiConnected()) {
			callback.onFailure(OAuthCallback.CODE_NETWORK_ERROR, "no_network");
		} else {
			client.get(url, new FileAsyncHttpResponseHandler(file) {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						File file) {
					callback.onSuccess("");
					
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable,
						File file) {
					callback.onFailure(OAuthCallback.CODE_DATA_ERROR, throwable.getMessage());
				}
				
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
					callback.onUpdateProgress(bytesWritten, totalSize);
				}
			});
		}
	}
	
	private static void downloadWithToken(final String url,final File file,final FileOAuthCallback callback){
		
	}
	
	
	
	private static void refreshAccessToken(int methodType,final String requestUrl,final RequestParams requestparams,
			OAuthCallback callback, String accessToken){	
		Log.d(TAG,"refreshAccessToken!");
		// Invalidating the old token removes it from AccountManager's cache, so the getAuthToken
		// call in the rerun flow asks the authenticator for a new token instead of returning the
		// same one.
		mAccountManager.invalidateAuthToken(ACCOUNT_TYPE,
				accessToken);
		loginForAuthentication(methodType,requestUrl,requestparams,callback);		
	}
	
	
	/**
	 * Removes every account of ACCOUNT_TYPE; each removal completes asynchronously and its result
	 * is only logged, so this method returns before the accounts are gone.
	 */
	public static void logOut() {
		Account availableAccounts[] = mAccountManager
				.getAccountsByType(ACCOUNT_TYPE);
		if (availableAccounts.length > 0) {
			for (int i = 0; i < availableAccounts.length; i++) {
				mAccountManager
						.removeAccount(
								availableAccounts[i],
								new AccountManagerCallback<Boolean>() {
									@Override
									public void run(
											AccountManagerFuture<Boolean> future) {
										Boolean bnd;
										try {
											bnd = future.getResult();
											Log.d(TAG, "result:" + bnd);
										} catch (Exception e) {
											e.printStackTrace();
											Log.e(TAG, "logout error");
										}
									}
								}, null);
			}
		}
	}
	
	/**
	 * A null body, as when no response arrived, gives an empty string; bytes are decoded with the
	 * platform default charset.
	 */
	private static String getResponseStr(byte[] responseBody){
		String responseStr = "";
		if(responseBody != null){
			responseStr = new String(responseBody);
		}
		return responseStr;
	}
	
	/**
	 * Only the Wi-Fi network counts, so a device on mobile data alone is reported as having no
	 * network.
	 */
	private static boolean isWifiConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiNetworkInfo.isConnected();
	}
	
}
