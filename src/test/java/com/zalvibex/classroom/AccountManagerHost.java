/*
 * Each addAccount or getAuthToken call creates a Result that is both the response the
 * authenticator answers through and the future handed to the app. The authenticator's answer is
 * recorded there, which wakes any thread waiting in getResult and posts the app's callback.
 * getAuthToken answers from the shadow's token store when it can. Otherwise it calls the
 * authenticator and remembers the account and token type so a returned token gets stored.
 * blockingGetAuthToken builds on getAuthToken and waits up to 20 seconds.
 */
package com.zalvibex.classroom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalvibex.library.accountmanager.authenticator.AuthenticatorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Android's account service, which Robolectric's AccountManager leaves out: addAccount and
 * getAuthToken bind the authenticator service that the manifest names, call it, start the Intent it returns
 * and hand its result to the app's callback. Stored accounts and tokens stay in Robolectric's shadow.
 */
@Implements(AccountManager.class)
public class AccountManagerHost extends ShadowAccountManager {

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		Result result = new Result(activity, callback, handler);
		try {
			// A null options bundle is replaced by an empty one. Any exception from the call ends
			// the future with ERROR_CODE_REMOTE_EXCEPTION and the exception's text.
			authenticator().addAccount(result, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
		} catch (Exception e) {
			result.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
		}
		return result;
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		Result result = new Result(activity, callback, handler);
		// A stored token is returned at once without reaching the authenticator, so only a missing
		// token leads to a login.
		String cached = peekAuthToken(account, authTokenType);
		if (cached != null) {
			Bundle bundle = new Bundle();
			bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			bundle.putString(AccountManager.KEY_AUTHTOKEN, cached);
			result.onResult(bundle);
			return result;
		}
		// account and tokenType are set only on this path, so onResult stores a returned token
		// under them. For addAccount they stay null and nothing is stored.
		result.account = account;
		result.tokenType = authTokenType;
		try {
			authenticator().getAuthToken(result, account, authTokenType, options == null ? new Bundle() : options);
		} catch (Exception e) {
			result.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, e.toString());
		}
		return result;
	}

	@Implementation
	@Override
	protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
		try {
			// With no activity, a reply holding only an Intent still completes the future, but
			// without a token. That case, any failure, or a wait over 20 seconds all give null.
			return getAuthToken(account, authTokenType, null, null, null, null).getResult(20, TimeUnit.SECONDS)
					.getString(AccountManager.KEY_AUTHTOKEN);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A new AuthenticatorService is built, created and bound on every call, so no authenticator
	 * object carries over between requests.
	 */
	private static IAccountAuthenticator authenticator() {
		// The caller is the system's account service, which holds this permission.
		org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
		return IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	/** The authenticator's response channel and the future the app waits on. */
	private class Result extends IAccountAuthenticatorResponse.Stub implements AccountManagerFuture<Bundle> {
		private final Activity activity;
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;
		private Account account;
		private String tokenType;
		/**
		 * finish sets exactly one of these: bundle for a result, or error as "code: message" for a
		 * failure.
		 */
		private volatile Bundle bundle;
		private volatile String error;

		Result(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
			this.activity = activity;
			this.callback = callback;
			this.handler = handler;
		}

		@Override
		public void onResult(Bundle value) {
			// With an activity, an Intent reply is started and the future stays open until
			// onResult or onError is called again. Without an activity, the Intent bundle becomes
			// the result.
			if (value != null && value.containsKey(AccountManager.KEY_INTENT) && activity != null) {
				activity.startActivity((Intent) value.getParcelable(AccountManager.KEY_INTENT));
				return;
			}
			// A token from the authenticator is also saved in the shadow store, so the next
			// getAuthToken for the same account and type is served from there.
			if (value != null && account != null && value.getString(AccountManager.KEY_AUTHTOKEN) != null) {
				setAuthToken(account, tokenType, value.getString(AccountManager.KEY_AUTHTOKEN));
			}
			finish(value == null ? new Bundle() : value, null);
		}

		@Override
		public void onRequestContinued() {
		}

		@Override
		public void onError(int code, String message) {
			finish(null, code + ": " + message);
		}

		/**
		 * Stores the outcome and wakes waiters under the lock that getResult waits on. The
		 * callback is posted to the given handler's looper, or else the main looper, so it runs
		 * when that looper is idled rather than inside the authenticator call.
		 */
		private synchronized void finish(Bundle value, String message) {
			bundle = value;
			error = message;
			notifyAll();
			if (callback != null) {
				new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.run(this));
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancelling is not supported; the future ends only when the authenticator answers or
			// a wait times out.
			return false;
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public synchronized boolean isDone() {
			// onResult(null) stores an empty bundle, so even that reply counts as done.
			return bundle != null || error != null;
		}

		@Override
		public Bundle getResult() throws android.accounts.AuthenticatorException {
			return getResult(30, TimeUnit.SECONDS);
		}

		@Override
		public synchronized Bundle getResult(long timeout, TimeUnit unit) throws android.accounts.AuthenticatorException {
			// Waits in 50 ms slices until done or past the deadline; an interrupt ends the wait
			// early. On timeout both fields are null, so the exception carries a null message.
			long end = System.currentTimeMillis() + unit.toMillis(timeout);
			while (!isDone() && System.currentTimeMillis() < end) {
				try {
					wait(50);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (error != null || bundle == null) {
				throw new android.accounts.AuthenticatorException(error);
			}
			return bundle;
		}
	}
}
