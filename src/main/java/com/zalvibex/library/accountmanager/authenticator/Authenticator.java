/*
 * Serves the AccountManager's requests for this app's account type. addAccount, and a getAuthToken
 * that finds no token, both answer with an Intent that opens AuthenticatorActivity and carries the
 * AccountManager response. getAuthToken reads the AccountManager store first and calls
 * ServerAuthenticate only for a missing access token, saving any new tokens back into the store.
 * editProperties throws, hasFeatures answers false, and the other callbacks return null.
 */
package com.zalvibex.library.accountmanager.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Account authenticator for the account type com.zalvibex.lms.sync. Token types: "Full access"
 * (the access token) and "refresh_token"; the refresh token is also kept as user data
 * "refresh_token", and the password (e-mail/LMS logins only) as the account password. All are
 * stored by AuthenticatorActivity.finishLogin.
 */
public class Authenticator extends AbstractAccountAuthenticator {
	private static final String TAG = Authenticator.class.getSimpleName();
	public static final String ACCOUNT_TYPE = "com.zalvibex.lms.sync";
	public static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public static final String AUTHTOKEN_TYPE_REFRESH = "refresh_token";

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) throws NetworkErrorException {
		final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		intent.putExtra(AuthenticatorActivity.PARAM_ACCOUNT_TYPE, accountType);
		intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	/**
	 * The stored token if there is one. Otherwise, for "Full access", a new login with the refresh
	 * token or else the stored password; failing both, an Intent to AuthenticatorActivity.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		final AccountManager am = AccountManager.get(mContext);
		String authToken = am.peekAuthToken(account, authTokenType);

		// A refresh token asked for directly is also looked up in user data, where it is kept
		// alongside the token store.
		if (TextUtils.isEmpty(authToken) && AUTHTOKEN_TYPE_REFRESH.equals(authTokenType)) {
			authToken = am.getUserData(account, AUTHTOKEN_TYPE_REFRESH);
		}

		if (TextUtils.isEmpty(authToken) && AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
			final String userAgent = System.getProperty("http.agent");
			ServerAuthenticate.TokenData tokenData = null;
			// User data is read first, and the token store only when user data has no refresh
			// token.
			String refreshToken = am.getUserData(account, AUTHTOKEN_TYPE_REFRESH);
			if (TextUtils.isEmpty(refreshToken)) {
				refreshToken = am.peekAuthToken(account, AUTHTOKEN_TYPE_REFRESH);
			}
			// Network failures (IOException) are rethrown past the inner catches and become
			// NetworkErrorException. Any other login failure, such as an error reply, is only
			// logged so the next way can be tried.
			try {
				if (!TextUtils.isEmpty(refreshToken)) {
					try {
						tokenData = ServerAuthenticate.refreshLogin(refreshToken, mContext, userAgent);
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						Log.w(TAG, "refresh login failed: " + e.getMessage());
					}
				}
				// The password is tried only when there was no refresh token or the refresh login
				// failed.
				final String password = am.getPassword(account);
				if (tokenData == null && !TextUtils.isEmpty(password)) {
					try {
						tokenData = ServerAuthenticate.userLogin(account.name, password, mContext, userAgent);
					} catch (IOException e) {
						throw e;
					} catch (Exception e) {
						Log.w(TAG, "password login failed: " + e.getMessage());
					}
				}
			} catch (IOException e) {
				throw new NetworkErrorException(e);
			}
			// Only a non-empty access token is stored. The refresh token is overwritten only when
			// the reply carries a new one, so an older one is kept otherwise.
			if (tokenData != null && !TextUtils.isEmpty(tokenData.getAccess_token())) {
				authToken = tokenData.getAccess_token();
				am.setAuthToken(account, AUTHTOKEN_TYPE_FULL_ACCESS, authToken);
				if (!TextUtils.isEmpty(tokenData.getRefresh_token())) {
					am.setAuthToken(account, AUTHTOKEN_TYPE_REFRESH, tokenData.getRefresh_token());
					am.setUserData(account, AUTHTOKEN_TYPE_REFRESH, tokenData.getRefresh_token());
				}
			}
		}

		final Bundle result = new Bundle();
		// Any token found, cached or new, is returned with the account name and type.
		if (!TextUtils.isEmpty(authToken)) {
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
			return result;
		}

		// No token could be had: the user signs in again.
		final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		intent.putExtra(AuthenticatorActivity.PARAM_USERNAME, account.name);
		intent.putExtra(AuthenticatorActivity.PARAM_ACCOUNT_TYPE, account.type);
		intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		result.putParcelable(AccountManager.KEY_INTENT, intent);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
			throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
			throws NetworkErrorException {
		final Bundle result = new Bundle();
		// Answers false for any list of features, so no account is reported as having one.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
