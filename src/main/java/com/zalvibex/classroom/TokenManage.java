/*
 * Wraps the Android AccountManager to fetch the full-access auth token of the first account of the
 * app's sync type. It caches the last token so resetToken can invalidate it and fetch a fresh one.
 */
package com.zalvibex.classroom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import com.zalvibex.util.StringUtils;

import java.io.IOException;

public class TokenManage {

	private final AccountManager mAccountManager;
	private static TokenManage tokenManage;
	private String token ;
	private static final String ACCOUNT_TYPE = "com.zalvibex.lms.sync";
	private static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	private TokenManage(Context context) {
        mAccountManager = AccountManager.get(context);
    }
	
	/**
	 * Lazily creates one shared instance; the Context from the first call supplies the
	 * AccountManager that is kept.
	 */
	public static TokenManage instance(Context context) {
		if ( tokenManage == null ) {
            tokenManage = new TokenManage(context);
		}
		return tokenManage;
	}
	
	public String getToken(){
		Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0) {
			return null;
		}
		try {
			// blockingGetAuthToken waits for the authenticator, so this must not run on the main
			// thread. On any caught exception the previously cached token, possibly null, is
			// returned.
			token = mAccountManager.blockingGetAuthToken(accounts[0],
                    AUTHTOKEN_TYPE_FULL_ACCESS, false);
		} catch (OperationCanceledException e) {
			StringUtils.LogD(e.getMessage());
		} catch (IOException e) {
			StringUtils.LogD(e.getMessage());
		} catch (AuthenticatorException e) {
			StringUtils.LogD(e.getMessage());;
		}
		return token;
	}
	
	public String resetToken(){
		// Invalidates the token from the last getToken call before asking again, so the same
		// cached value is not handed back.
		mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
		return getToken();
		 
	}
	
}
