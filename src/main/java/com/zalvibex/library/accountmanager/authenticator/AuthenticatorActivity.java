/*
 * Runs the sign-in screen that an Android account authenticator opens. It offers an email login
 * tab, a second username login tab, Facebook login and guest login, and shows a server address
 * field whose value is read from and saved to server.txt on external storage. Each login button
 * first copies that address into ServerAuthenticate, then checkServerThen probes the server on a
 * worker thread and runs the chosen login only if the probe connects. Each login calls
 * ServerAuthenticate on an AsyncTask and packs either tokens or an error message into an Intent.
 * On success, finishLogin replaces every existing account of the app's account type, stores the
 * tokens and returns the result, while onResume closes the screen whenever such an account already
 * exists.
 */
package com.zalvibex.library.accountmanager.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.library.accountmanager.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AccountAuthenticatorActivity so that setAccountAuthenticatorResult in finishLogin hands
 * the result bundle back to the AccountManager request that launched this screen.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	/**
	 * Set in onCreate and passed to every ServerAuthenticate login call; being static it is shared
	 * by all instances and stays null until the first onCreate runs.
	 */
	private static String Agent;
	private static final String TAG = AuthenticatorActivity.class.getCanonicalName();
	/**
	 * Optional launch extra; when present, onCreate copies it into the email tab's account name
	 * field.
	 */
	public static final String PARAM_USERNAME = "username";  //email
	/**
	 * Extra key under which submit passes the typed password to finishLogin, which gives it to
	 * addAccountExplicitly; Facebook and guest results lack it, so those accounts get a null
	 * password.
	 */
	private static final String PARAM_USER_PASS = "userPassword";  //password
	/**
	 * Extra key for the refresh token, which finishLogin stores both as an auth token and as user
	 * data.
	 */
	private static final String PARAM_REFRESH_TOKEN = "refreshToken";
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_ACCOUNT_TYPE = "accountType";
	/**
	 * The login tasks' onPostExecute checks only for this key: if present they show its text as a
	 * toast, otherwise they call finishLogin.
	 */
	private static final String KEY_ERROR_MESSAGE = "error_message";
	private AccountManager mAccountManager;
	private Button buttonSubmit;
	/**
	 * Written only by checkServerThen's onPostExecute, so it holds the result of the most recent
	 * server probe.
	 */
	private static boolean isConnected;
	private TextView info;
	/**
	 * Created in onCreate before any callback is registered; onActivityResult forwards to it so
	 * Facebook login results reach the registered callbacks.
	 */
	private CallbackManager callbackManager;
	private LoginButton loginButton;
	private Boolean ServerList_editable=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Agent  = "Mozilla/5.0 (Linux; U; Android 3.2.1; zh-tw; HTC Flyer P512 Build/HTK75C) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Safari/534.13";
		// The SDK is initialized before the layout, which contains the LoginButton, is inflated.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.act_login);
		buttonSubmit = (Button) findViewById(R.id.submit);
		// Used by finishLogin to create the account and by removeAccount to delete old ones.
		mAccountManager = AccountManager.get(getBaseContext());

		// Only below API 16 is the window switched to full screen.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// hide the status bar on pre android 4.1 devices
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
			);
		}

		// setup tabHost
		final TabHost host = (TabHost)findViewById(R.id.tabHost);
		// setup() must run before tabs are added when the TabHost is found by id instead of coming
		// from a TabActivity.
		host.setup();

		// The first tab shows the tab1 content, which holds the email login fields read by the
		// submit button.
		TabHost.TabSpec spec = host.newTabSpec("tab1");
		spec.setIndicator(getString(R.string.email_account_login));
		spec.setContent(R.id.tab1);
		host.addTab(spec);

		// The second tab shows tab2, whose fields are read by the lms_submit button.
		spec = host.newTabSpec("tab2");
		spec.setIndicator(getString(R.string.account_login));
		spec.setContent(R.id.tab2);
		host.addTab(spec);

		final TabWidget tabWidget = host.getTabWidget();

		// Gives each tab indicator a fixed 55 by 180 pixel size; only index 0 starts orange
		// because the first tab added is the one selected at start.
		for(int i = 0; i < tabWidget.getChildCount(); i++) {
			tabWidget.getChildAt(i).getLayoutParams().height = 55;
			tabWidget.getChildAt(i).getLayoutParams().width = 180;
			TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(20);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			if(i == 0) tv.setTextColor(Color.parseColor("#F5A622"));
			else tv.setTextColor(Color.parseColor("#FFFFFF"));
		}

		// Every title is reset to white and then the current tab's title is coloured, so exactly
		// one title is highlighted after each change.
		host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				for(int i = 0; i < tabWidget.getChildCount(); i++) {
					TextView tv = (TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
					tv.setTextColor(Color.parseColor("#FFFFFF"));
				}
				TextView tv = (TextView) host.getCurrentTabView().findViewById(android.R.id.title);
				tv.setTextColor(Color.parseColor("#F5A622"));
			}
		});

		// Prefills the name when the screen is launched for a known account, for example to sign
		// in again.
		final String accountName = getIntent().getStringExtra(PARAM_USERNAME);
		if (accountName != null) {
			TextView tv = (TextView) findViewById(R.id.accountName);
			tv.setText(accountName);
		}

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks a second tap while the probe and login run; submit and checkServerThen
				// make it clickable again on each failure they handle.
				buttonSubmit.setClickable(false);
				final String userName = ((TextView) findViewById(R.id.accountName)).getText().toString();
				final String userPass = ((TextView) findViewById(R.id.accountPassword)).getText().toString();
				Log.d(TAG, userName);
				try {

					final EditText change_URL = (EditText) findViewById(R.id.change_URL);
					String oauth_host = change_URL.getText().toString();
					Log.v("asccascasc1",oauth_host);
					// The URL is set before the probe so that the later login call in
					// ServerAuthenticate uses the address typed here.
					ServerAuthenticate.setOauthURL(oauth_host);

					// check the server on a worker thread, then go on with the result on the main thread
					checkServerThen(change_URL.getText().toString(), new Runnable() {
						public void run() {
							// Runs on the main thread only after the probe connects, and then
							// starts the login AsyncTask.
							submit(userName, userPass);
						}
					});

				} catch (Exception e) {
					Log.e(TAG, "Appconfig Exception" + e.toString());
				}

			}
		});

		// This handler does not disable buttonSubmit, so it can be tapped again while a check is
		// still running.
		findViewById(R.id.lms_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String userName = ((TextView) findViewById(R.id.lms_accountName)).getText().toString();
				// The fixed domain suffix is added only to a non-empty name, so an empty name
				// still fails the empty check in submit; for example, a user named alice is sent
				// as alice followed by the suffix.
				if(!TextUtils.isEmpty(userName)) {
					userName += "@lms.com";
				} 
				// Copied into a final local so the anonymous Runnable can capture it.
				final String lmsUserName = userName;
				final String userPass = ((TextView) findViewById(R.id.lms_accountPassword)).getText().toString();
				Log.d(TAG, userName);
				try {

					final EditText change_URL = (EditText) findViewById(R.id.change_URL);
					String oauth_host = change_URL.getText().toString();
					Log.v("asccascasc1",oauth_host);
					ServerAuthenticate.setOauthURL(oauth_host);


					checkServerThen(change_URL.getText().toString(), new Runnable() {
						public void run() {
							submit(lmsUserName, userPass);
						}
					});

				} catch (Exception e) {
					Log.e(TAG, "Appconfig Exception" + e.toString());
				}

			}
		});

		// Probes the same server as the other buttons before starting the Facebook login flow.
		findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					final EditText change_URL = (EditText) findViewById(R.id.change_URL);
					String oauth_host = change_URL.getText().toString();
					ServerAuthenticate.setOauthURL(oauth_host);
					checkServerThen(change_URL.getText().toString(), new Runnable() {
						public void run() {
							facebook_login();
						}
					});
				}catch(Exception e){
					Log.e(TAG, "Appconfig Exception" + e.toString());
				}
			}
		});

		// The address field starts read-only: it cannot take focus and TYPE_NULL raises no
		// keyboard, until the click handler below makes it editable.
		final EditText change_URL = (EditText) findViewById(R.id.change_URL);
		change_URL.setFocusable(false);
		change_URL.clearFocus();
		change_URL.setInputType(InputType.TYPE_NULL);

		try{
			BufferedReader br ;
			File f = new File(Environment.getExternalStorageDirectory() + "/server.txt");

			if(f.exists()) {
				br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/server.txt"));
				change_URL.setText(br.readLine().split("=")[1]);
			}else{
				// With no saved file, the field shows the built-in default address.
				change_URL.setText("https://portal.example");
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}

		( (Button) findViewById(R.id.URL_Change_Button)).setVisibility(View.GONE);

		// Confirms an edit: a blank field becomes the default address, the highlight is cleared,
		// changeserver saves the value, and the button hides itself again.
		findViewById(R.id.URL_Change_Button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final Button URL_Change_Button = (Button) findViewById(R.id.URL_Change_Button);
				final EditText change_URL = (EditText) findViewById(R.id.change_URL);
				final LinearLayout server_bg = (LinearLayout) findViewById(R.id.server_bg);
				if (change_URL.getText().toString().trim().isEmpty()) change_URL.setText("https://portal.example");
				server_bg.setBackgroundResource(0);
				changeserver();
				change_URL.clearFocus();
				URL_Change_Button.setVisibility(View.GONE);
			}
		});

		// Tapping the field turns on text input and focus, highlights it and shows the confirm
		// button.
		findViewById(R.id.change_URL).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				final EditText change_URL = (EditText) findViewById(R.id.change_URL);
				final Button URL_Change_Button = (Button) findViewById(R.id.URL_Change_Button);
				final LinearLayout server_bg = (LinearLayout) findViewById(R.id.server_bg);
				server_bg.setBackgroundResource( R.drawable.type_bg );
				change_URL.setInputType(InputType.TYPE_CLASS_TEXT);
				change_URL.setFocusableInTouchMode(true);
				change_URL.setFocusable(true);
				change_URL.requestFocus();

				URL_Change_Button.setVisibility(View.VISIBLE);

			}

		});


		// Only gaining focus is handled; losing focus leaves the highlight and button as they are
		// until the confirm button is pressed.
		change_URL.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			LinearLayout server_bg = (LinearLayout) findViewById(R.id.server_bg);
			Button URL_Change_Button = (Button) findViewById(R.id.URL_Change_Button);
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus) {
					server_bg.setBackgroundResource( R.drawable.type_bg );
					URL_Change_Button.setVisibility(View.VISIBLE);
				}
			}
		});



		// Status text shows the outcome of the layout's LoginButton, which uses its own callback
		// below.
		info             = (TextView)findViewById(R.id.info);
		loginButton = (LoginButton)findViewById(R.id.login_button);


		// This callback only displays the user id and token and logs the profile; unlike
		// facebook_login it never creates an account.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				info.setText(
						"User ID: "
								+ loginResult.getAccessToken().getUserId()
								+ "\n" +
								"Auth Token: "
								+ loginResult.getAccessToken().getToken()
				);

				// The fields parameter set below chooses which profile fields the Graph me request
				// returns; optString yields an empty string for any field that is missing.
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject json, GraphResponse response) {
						Log.d("facebook", "complete");
						Log.i("json", json.toString());
						Log.i("response", response.toString());
						// 使用 Graph API 取得名字 e-mail
						if(response.getError() != null){
							Log.e("response", "get error");
						}else{
							Log.d("email", json.optString("email"));
							Log.d("id", json.optString("id"));
							Log.d("name", json.optString("name"));
							Log.d("first_name", json.optString("first_name"));
							Log.d("last_name", json.optString("last_name"));
							Log.d("link", json.optString("link"));
							Log.d("gender", json.optString("gender"));
						}
					}
				});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,link,email,first_name,last_name,gender");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				info.setText("Login attempt canceled.");
			}

			@Override
			public void onError(FacebookException e) {
				info.setText("Login attempt failed.");
			}
		});

		findViewById(R.id.guest).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {

					final EditText change_URL = (EditText) findViewById(R.id.change_URL);
					String oauth_host = change_URL.getText().toString();
					ServerAuthenticate.setOauthURL(oauth_host);
					checkServerThen(change_URL.getText().toString(), new Runnable() {
						public void run() {
							guest_submit();
						}
					});
				}catch(Exception e){
					Log.e(TAG, "Appconfig Exception" + e.toString());
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is passed to the CallbackManager, which is how the Facebook login
		// screens deliver their result to the registered callbacks.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Both values must be non-empty; otherwise no task starts, the submit button is made clickable
	 * again and the invalid_request message is shown.
	 */
	private void submit(final String userName, final String userPass) {

		if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPass)) {

			new AsyncTask<String, Void, Intent>() {
				@Override
				protected Intent doInBackground(String... params) {

					Log.d(TAG, "> Started authenticating");
					Bundle data = new Bundle();
					try {

						// Blocking network login that runs on the AsyncTask worker thread and
						// returns the access and refresh tokens.
						ServerAuthenticate.TokenData tokenData = ServerAuthenticate.userLogin(userName, userPass, getBaseContext(), Agent);
						data.putString(AccountManager.KEY_ACCOUNT_NAME, userName);
						// The same fixed account type is queried by removeAccount and onResume.
						data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.zalvibex.lms.sync");
						data.putString(AccountManager.KEY_AUTHTOKEN, tokenData.getAccess_token());
						data.putString(PARAM_REFRESH_TOKEN, tokenData.getRefresh_token());
						data.putString(PARAM_USER_PASS, userPass);

					} catch (IOException e) {
						// Network failures map to the network_error string, with no further
						// detail.
						data.putString(KEY_ERROR_MESSAGE, getString(R.string.network_error));
					} catch (Exception e) {
						// Other failures are sorted by message: invalid_grant and invalid_request
						// (ignoring case) map to localized strings, any other message is shown as
						// is, and toString stands in when the message is null.
						final String error =  e.getMessage() != null ? e.getMessage() : e.toString();
						if(error.equalsIgnoreCase("invalid_grant")) data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_grant));
						else if(error.equalsIgnoreCase("invalid_request")) data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_request));
						else data.putString(KEY_ERROR_MESSAGE, error);
					}
					// The result carries either the account extras or only the error key, never
					// both, because a failure is thrown before it can be added to the others.
					final Intent res = new Intent();
					res.putExtras(data);
					return res;
				}

				@Override
				protected void onPostExecute(Intent intent) {
					// Runs on the main thread: an error makes the button clickable again and shows
					// a toast, success hands the Intent to finishLogin.
					if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
						buttonSubmit.setClickable(true);
						Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
					} else finishLogin(intent);
				}
			}.execute();

		} else {
			buttonSubmit.setClickable(true);
			Toast.makeText(getBaseContext(), getString(R.string.invalid_request), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Logs out first so a new login is requested, asks for email, public_profile and user_friends,
	 * then registers the callback; the result reaches that callback later through
	 * onActivityResult.
	 */
	private void facebook_login(){
		Log.d(TAG, "facebook_login");
		// Filled inside the Graph callback and then handed to facebook_submit as the body of the
		// server login.
		final JSONObject facebook_user_profile = new JSONObject();
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_friends"));

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject json, GraphResponse response) {
						Log.d("facebook", "complete");
						Log.i("json", json.toString());
						Log.i("response", response.toString());
						// 使用 Graph API 取得名字 e-mail
						if(response.getError() != null){
							Log.e("response", "get error");
						}else{
							Log.d("email", json.optString("email"));
							Log.d("id", json.optString("id"));
							Log.d("name", json.optString("name"));
							Log.d("first_name", json.optString("first_name"));
							Log.d("last_name", json.optString("last_name"));
							Log.d("link", json.optString("link"));
							Log.d("gender", json.optString("gender"));
							try {
								// Marks the profile's source so the server login can tell it came
								// from Facebook.
								facebook_user_profile.put("provider", "facebook");
								facebook_user_profile.put("email", json.optString("email"));
								facebook_user_profile.put("id", json.optString("id"));
								facebook_user_profile.put("name", json.optString("name"));
								facebook_user_profile.put("first_name", json.optString("first_name"));
								facebook_user_profile.put("last_name", json.optString("last_name"));
								facebook_user_profile.put("link", json.optString("link"));
								facebook_user_profile.put("gender", json.optString("gender"));
								// With no email, nothing is submitted, because facebook_submit
								// uses the email as the account name.
								if (json.optString("email").equals("")) {
									Toast.makeText(getBaseContext(), getString(R.string.cannot_get_facebook_email), Toast.LENGTH_LONG).show();
								} else {
									facebook_submit(facebook_user_profile);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,link,email,first_name,last_name,gender");
				request.setParameters(parameters);
				request.executeAsync();
			}

			// Cancel and error do nothing, so the user simply stays on the login screen.
			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException e) {

			}
		});
	}

	/**
	 * Follows the same result protocol as submit, but the account is named by the profile email
	 * and carries no password extra.
	 */
	private void facebook_submit(final JSONObject facebook_user_profile){
		Log.d(TAG, "facebook_submit");
		new AsyncTask<String, Void, Intent>() {
			@Override
			protected Intent doInBackground(String... params) {

				Log.d(TAG, "> Started authenticating");
				Bundle data = new Bundle();
				try {
					Log.d("facebook_user_profile", facebook_user_profile.toString());
					final ServerAuthenticate.TokenData tokenData = ServerAuthenticate.facebookLogin(facebook_user_profile, getBaseContext(), Agent);
					// getString cannot fail here because facebook_login always puts an email
					// before calling this method.
					Log.d("email", facebook_user_profile.getString("email"));
					data.putString(AccountManager.KEY_ACCOUNT_NAME, facebook_user_profile.getString("email"));
					data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.zalvibex.lms.sync");
					data.putString(AccountManager.KEY_AUTHTOKEN, tokenData.getAccess_token());
					data.putString(PARAM_REFRESH_TOKEN, tokenData.getRefresh_token());
				} catch (IOException e) {
					data.putString(KEY_ERROR_MESSAGE, getString(R.string.network_error));
				} catch (Exception e) {
					final String error =  e.getMessage() != null ? e.getMessage() : e.toString();
					if(error.equalsIgnoreCase("invalid_grant")) data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_grant));
					else if(error.equalsIgnoreCase("invalid_request")) data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_request));
					else data.putString(KEY_ERROR_MESSAGE, error);
				}
				final Intent res = new Intent();
				res.putExtras(data);
				return res;
			}

			@Override
			protected void onPostExecute(Intent intent) {
				if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
					// Unlike submit, this failure path does not touch buttonSubmit.
					Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();
				} else finishLogin(intent);
			}
		}.execute();
	}


	/**
	 * Overwrites server.txt with five host entries that all use the same URL, separated by blank
	 * lines; message_host is written first because onCreate reads only the first line.
	 */
	private void changeserver() {
		try {

			final BufferedWriter bw = new BufferedWriter(new FileWriter(Environment.getExternalStorageDirectory() + "/server.txt"));

			final EditText change_URL = (EditText) findViewById(R.id.change_URL);
			String changeServer_URL = change_URL.getText().toString();

			// A blank field saves the default address, the same fallback the confirm button
			// applies.
			if (changeServer_URL.trim().isEmpty()) changeServer_URL = "https://portal.example";
			bw.write("message_host=" + changeServer_URL);
			bw.write("\r\n");
			bw.write("\r\n");
			bw.write("textbook_host=" + changeServer_URL);
			bw.write("\r\n");
			bw.write("\r\n");
			bw.write("course_host=" + changeServer_URL);
			bw.write("\r\n");
			bw.write("\r\n");
			bw.write("practice_host=" + changeServer_URL);
			bw.write("\r\n");
			bw.write("\r\n");
			bw.write("classroom_host=" + changeServer_URL);
			bw.flush();
			bw.close();

			// Applies the new address at once, so the next login uses it without a restart.
			ServerAuthenticate.setOauthURL(changeServer_URL);
			buttonSubmit.setClickable(true);
			Log.v("asccascasc", changeServer_URL + "@@@" + Environment.getExternalStorageDirectory());

			Log.v("asccascasc",ServerAuthenticate.OAUTH_URL );
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Guest login takes no input; the account name comes from the username returned in the token
	 * data.
	 */
	private void guest_submit(){
		new AsyncTask<String, Void, Intent>() {
			@Override
			protected Intent doInBackground(String... params) {

				Log.d(TAG, "> Started authenticating");
				Bundle data = new Bundle();
				try {
					// Blocking network login that runs on the worker thread, using only the
					// context and the Agent string.
					final ServerAuthenticate.TokenData tokenData = ServerAuthenticate.guestLogin(getBaseContext(), Agent);
					data.putString(AccountManager.KEY_ACCOUNT_NAME, tokenData.getUsername());
					data.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.zalvibex.lms.sync");
					data.putString(AccountManager.KEY_AUTHTOKEN, tokenData.getAccess_token());
					data.putString(PARAM_REFRESH_TOKEN, tokenData.getRefresh_token());
				} catch (IOException e) {
					data.putString(KEY_ERROR_MESSAGE, getString(R.string.network_error));
				} catch (Exception e) {
					final String error =  e.getMessage() != null ? e.getMessage() : e.toString();
					if(error.equalsIgnoreCase("invalid_grant")) data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_grant));
					else if(error.equalsIgnoreCase("invalid_request")) data.putString(KEY_ERROR_MESSAGE, getString(R.string.invalid_request));
					else data.putString(KEY_ERROR_MESSAGE, error);
				}
				final Intent res = new Intent();
				res.putExtras(data);
				return res;
			}

			@Override
			protected void onPostExecute(Intent intent) {
				if (intent.hasExtra(KEY_ERROR_MESSAGE)) {
					Toast.makeText(getBaseContext(), intent.getStringExtra(KEY_ERROR_MESSAGE), Toast.LENGTH_SHORT).show();

				} else finishLogin(intent);
			}
		}.execute();
	}
	/**
	 * Called when the authentication process completes.
	 *
	 * @param intent the Intent carrying the login result
	 */
	private void finishLogin(Intent intent) {

		// Leaves at most one account of this type: existing ones are removed before the new one is
		// added, and their removals finish through callbacks.
		removeAccount();
		Log.d(TAG, "> finishLogin" + intent.getStringExtra( AccountManager.KEY_ACCOUNT_TYPE));

		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String accountPassword = intent.getStringExtra(PARAM_USER_PASS);
		final String refreshToken = intent.getStringExtra(PARAM_REFRESH_TOKEN);
		final Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));

		Log.d(TAG, "> finishLogin > addAccountExplicitly");
		final String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		// A fixed token type is used here, not the PARAM_AUTHTOKEN_TYPE extra.
		final String authtokenType = "Full access";

		// Creating the account on the device and setting the auth token we got
		// (Not setting the auth token will cause another call to the server to authenticate the user)
		mAccountManager.addAccountExplicitly(account, accountPassword, null);
		// Saving the access token here spares a second server round trip the next time a token is
		// requested.
		mAccountManager.setAuthToken(account, authtokenType, authtoken);
		// The refresh token is stored twice: as an auth token of type refresh_token and as user
		// data under the same key.
		mAccountManager.setAuthToken(account, "refresh_token", refreshToken);
		mAccountManager.setUserData(account, "refresh_token", refreshToken);
		// Passes the extras to the AccountManager request that opened this screen; it is delivered
		// when finish runs.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		// login success, close activity
		finish();
	}

	private void removeAccount() {
		// Queries the same fixed account type that the login tasks write.
		Account[] availableAccounts = mAccountManager.getAccountsByType("com.zalvibex.lms.sync");
		if(availableAccounts.length > 0){
			for (int i =0; i<availableAccounts.length; i++) {
				Log.d(TAG, availableAccounts.length + " " + availableAccounts[i].name);
				// With a null handler, each removal callback runs on the main thread and reports
				// its result as a toast.
				mAccountManager.removeAccount(availableAccounts[i], new AccountManagerCallback<Boolean>() {
					@Override
					public void run(AccountManagerFuture<Boolean> future) {
						try {
							final Boolean result = future.getResult();
							// Shows the removal outcome, for example result:true.
							showMessage("result:"+ result);
						}catch(Exception e){
							e.printStackTrace();
							showMessage(e.getMessage());
						}
					}
				}, null);
			}
		}
	}

	/**
	 * Skips null or empty messages and posts through runOnUiThread, so it can be called from any
	 * thread.
	 */
	private void showMessage(final String msg) {
		if (!TextUtils.isEmpty(msg)) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	protected void onResume()
	{

		super.onResume();
		// Also runs right after onCreate, so when an account of this type already exists the
		// screen closes before it can be used.
		final Account availableAccounts[] = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
		if (availableAccounts.length > 0) {
			finish();
		}
	}

	/**
	 * Checks on a worker thread that the server answers, then on the main thread goes on with the
	 * login, or shows that the address is wrong.
	 */
	private void checkServerThen(final String server, final Runnable login) {
		// Keeps the network probe off the main thread and runs the login Runnable back on it.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return isConnectedToServer(server + "/license.txt", 5000);
			}

			@Override
			protected void onPostExecute(Boolean connected) {
				// Kept in the static field as well as used directly below.
				isConnected = connected;
				Log.v("egwgewrb", String.valueOf(isConnected));

				if (isConnected){
					login.run();
				}else{

					// A failed probe makes the submit button clickable again and shows a fixed
					// error toast; the login never starts.
					buttonSubmit.setClickable(true);
					Toast.makeText(getBaseContext(), "網址輸入錯誤", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}

	/**
	 * Returns true as soon as connect() succeeds and false on any exception, including a malformed
	 * URL or a connect timeout; no response status is read.
	 */
	public boolean isConnectedToServer(String url, int timeout) {
		try{
			URL myUrl = new URL(url);
			URLConnection connection = myUrl.openConnection();
			connection.setConnectTimeout(timeout);
			connection.connect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		}
	}

}
