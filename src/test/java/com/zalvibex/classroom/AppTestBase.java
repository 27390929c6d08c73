package com.zalvibex.classroom;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;

import com.zalvibex.library.accountmanager.authenticator.ServerAuthenticate;

import lmsstub.LmsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Paths;

/**
 * Each test gets a fresh server replacement on the same local port (the app keeps its server URL in static
 * fields, as it would for the life of its process), a device whose server.txt names it, and an AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountManagerHost.class)
public abstract class AppTestBase {
	public static final String TEACHER = "teacher@example.com";
	public static final String STUDENT = "student1@example.com";
	public static final String PASSWORD = "secret";
	private static int port;

	protected LmsServer server;
	protected AppHost host;

	@Before
	public void startServer() throws Exception {
		freshProcess();
		server = LmsServer.start(port, Paths.get("stubs/server/data.json"));
		port = server.getPort();
		AppHost.prepareDevice(server.getBaseUrl());
		host = new AppHost();
	}

	@After
	public void stopServer() {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		app.terminateClientPollingWorker();
		server.stop();
	}

	/**
	 * Each test is a fresh start of the app's process: the token holder and the signed-in e-mail, which the app
	 * keeps in static fields for the life of its process, start empty again.
	 */
	private static void freshProcess() throws Exception {
		Field holder = TokenManage.class.getDeclaredField("tokenManage");
		holder.setAccessible(true);
		holder.set(null, null);
		MainApplication.UserEmail = "";
	}

	/** An account as AuthenticatorActivity.finishLogin leaves it, signed in through the app's ServerAuthenticate. */
	protected Account signIn(String user) throws Exception {
		ServerAuthenticate.OAUTH_URL = server.getBaseUrl();
		ServerAuthenticate.TokenData token = ServerAuthenticate.userLogin(user, PASSWORD, RuntimeEnvironment.getApplication(), "test");
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(user, "com.zalvibex.lms.sync");
		manager.addAccountExplicitly(account, PASSWORD, null);
		manager.setAuthToken(account, "Full access", token.getAccess_token());
		manager.setAuthToken(account, "refresh_token", token.getRefresh_token());
		manager.setUserData(account, "refresh_token", token.getRefresh_token());
		return account;
	}

	protected boolean waitFor(Class<? extends Activity> type, long millis) {
		return host.runUntil(() -> type.isInstance(host.top()), millis);
	}

	protected String screenText() {
		Activity top = host.top();
		return top == null ? "" : String.join("\n", AppHost.visibleTexts(top.getWindow().getDecorView()));
	}

	protected boolean waitForText(String text, long millis) {
		return host.runUntil(() -> screenText().contains(text), millis);
	}

	protected void click(int id) {
		View view = host.top().findViewById(id);
		view.performClick();
		host.step();
	}
}
