package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Environment;
import android.os.Process;
import android.widget.TextView;

import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.MainActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.library.accountmanager.authenticator.AuthenticatorActivity;

import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;

/**
 * Sign-in jobs through the authenticator screen. Each test ends by checking how many accounts of
 * the app's sync type exist.
 */
public class SignInTest extends AppTestBase {

	/**
	 * Counting these accounts is how each test proves a sign-in added exactly one account, or that
	 * a failed one added none.
	 */
	private Account[] accounts() {
		return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.zalvibex.lms.sync");
	}

	private void openLoginScreen() {
		host.launch();
		assertTrue("login screen", waitFor(AuthenticatorActivity.class, 20000));
		// Nobody may be signed in when the login screen opens. Otherwise the later account checks
		// would not prove this test's own sign-in.
		assertFalse(MainApplication.is_Login);
	}

	private void type(int id, String text) {
		((TextView) host.top().findViewById(id)).setText(text);
	}

	/** Ends on the course screen with one account, which the server knows by the given name. */
	private void assertSignedInAs(String user) throws Exception {
		assertTrue(waitFor(MainRealActivity.class, 20000));
		assertEquals(1, accounts().length);
		assertEquals(user, accounts()[0].name);
		// The server must know the account by the same name, so a locally created account alone
		// does not pass.
		assertEquals(user, serverUserOf(accounts()[0]));
	}

	@Test
	public void signInWithEmailFromLauncherReachesCourseList() {
		host.launch();
		assertTrue("login screen", waitFor(AuthenticatorActivity.class, 20000));
		((TextView) host.top().findViewById(R.id.accountName)).setText(TEACHER);
		((TextView) host.top().findViewById(R.id.accountPassword)).setText(PASSWORD);
		click(R.id.submit);
		assertTrue(waitFor(MainRealActivity.class, 20000));
		// Exactly one account: a sign-in must not leave a duplicate.
		assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.zalvibex.lms.sync").length);
		assertTrue(screenText(), waitForText("Teacher", 20000));
	}

	/** J3 choosing the server writes server.txt; J2 the LMS tab signs in "<id>@lms.com"; the unchanged server restarts nothing. */
	@Test
	public void chosenServerIsWrittenAndLmsIdSignsIn() throws Exception {
		openLoginScreen();
		click(R.id.change_URL);
		type(R.id.change_URL, server.getBaseUrl());
		click(R.id.URL_Change_Button);
		File serverTxt = new File(Environment.getExternalStorageDirectory(), "server.txt");
		String url = server.getBaseUrl();
		// The file holds five host keys, all set to the chosen URL, separated by blank CRLF lines
		// and with no trailing newline. For a URL u it begins
		// "message_host=u\r\n\r\ntextbook_host=u".
		assertEquals("message_host=" + url + "\r\n\r\ntextbook_host=" + url + "\r\n\r\ncourse_host=" + url
				+ "\r\n\r\npractice_host=" + url + "\r\n\r\nclassroom_host=" + url, new String(Files.readAllBytes(serverTxt.toPath()), "UTF-8"));

		// Robolectric's TabHost shows both tabs at once: the LMS tab's fields are there without switching.
		type(R.id.lms_accountName, "10001");
		type(R.id.lms_accountPassword, PASSWORD);
		click(R.id.lms_submit);
		assertSignedInAs("10001@lms.com");
		// This gives a delayed restart time to happen before asserting that none did.
		host.run(500);
		assertFalse("restarted although the server did not change", ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(host.top() instanceof MainActivity);
	}

	@Test
	public void guestSignsIn() throws Exception {
		openLoginScreen();
		click(R.id.guest);
		assertTrue(waitFor(MainRealActivity.class, 20000));
		// The guest's name is made at sign-in, so it is read back from the account and only its
		// prefix is fixed.
		assertTrue(accounts()[0].name, accounts()[0].name.startsWith("guest"));
		assertSignedInAs(accounts()[0].name);
	}

	@Test
	public void facebookSignsInWithItsEmail() throws Exception {
		LoginManager.setTestProfile(new JSONObject().put("id", "7001").put("email", "fay@example.com")
				.put("name", "Fay Fan").put("first_name", "Fay").put("last_name", "Fan"));
		try {
			openLoginScreen();
			click(R.id.facebook);
			assertSignedInAs("fay@example.com");
		} finally {
			// The test profile outlives the test, so it is cleared even when an assertion fails.
			LoginManager.setTestProfile(null);
		}
	}

	/** A wrong password or an empty field ends in the login screen's message, and nobody is signed in. */
	@Test
	public void wrongPasswordOrEmptyFieldShowsMessage() {
		openLoginScreen();
		type(R.id.accountName, TEACHER);
		type(R.id.accountPassword, "wrong");
		click(R.id.submit);
		String wrong = RuntimeEnvironment.getApplication().getString(R.string.invalid_grant);
		assertTrue(toast(), host.runUntil(() -> wrong.equals(toast()), 10000));

		// The name stays filled and only the password is empty.
		type(R.id.accountPassword, "");
		click(R.id.submit);
		String invalid = RuntimeEnvironment.getApplication().getString(R.string.invalid_request);
		assertTrue(toast(), host.runUntil(() -> invalid.equals(toast()), 10000)); // after the server check
		// This lets any late account creation show before counting.
		host.run(300);
		assertEquals(0, accounts().length);
		assertTrue(host.top() instanceof AuthenticatorActivity);
	}

	/** The tap returns before the server check ends (the check is not waited for on the main thread); an unreachable server then gets its message. */
	@Test
	public void unreachableServerIsCheckedOffTheMainThread() throws Exception {
		openLoginScreen();
		int closedPort;
		// Port 0 gives a free port, and closing the socket leaves nothing listening, so connecting
		// to it is refused.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		type(R.id.change_URL, "http://127.0.0.1:" + closedPort);
		type(R.id.accountName, TEACHER);
		type(R.id.accountPassword, PASSWORD);
		// performClick runs only the click handler. If the handler waited for the server, the
		// message would already be shown on the next line.
		host.top().findViewById(R.id.submit).performClick();
		assertFalse("the tap waited for the server check", "網址輸入錯誤".equals(toast()));
		assertTrue(toast(), host.runUntil(() -> "網址輸入錯誤".equals(toast()), 10000));
		assertEquals(0, accounts().length);
	}

	/** An access token the server no longer knows: the app asks the authenticator again, which signs in with the refresh token. */
	@Test
	public void expiredTokenIsRenewedWithTheRefreshToken() throws Exception {
		Account account = signIn(TEACHER);
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		// The token is read before expiry so the renewed one can be told apart from it.
		String expired = manager.peekAuthToken(account, "Full access");
		server.expireAccessTokens();
		host.launch();
		assertTrue(screenText(), waitForText("Science 101", 30000));
		String renewed = manager.peekAuthToken(account, "Full access");
		assertTrue(renewed != null && !renewed.equals(expired));
		// Renewing must not add a second account.
		assertEquals(1, manager.getAccountsByType("com.zalvibex.lms.sync").length);
	}
}
