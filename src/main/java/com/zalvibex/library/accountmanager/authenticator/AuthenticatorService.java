/*
 * Creates one Authenticator when the service starts and returns its binder on every bind, so all
 * AccountManager calls reach that single instance.
 */
package com.zalvibex.library.accountmanager.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hands the Authenticator for com.zalvibex.lms.sync to the AccountManager. */
public class AuthenticatorService extends Service {
	private Authenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
