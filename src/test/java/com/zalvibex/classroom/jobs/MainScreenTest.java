package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.library.accountmanager.authenticator.AuthenticatorActivity;

import lmsstub.LmsServer;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** The main screen from the launcher: splash, server, profile, version check, personal data, settings, leaving. */
public class MainScreenTest extends AppTestBase {

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Restarts the server on the app's port with an edited copy of data.json. */
	static LmsServer serveWith(LmsServer server, Consumer<ObjectNode> edit) throws Exception {
		// Read from disk each time, so edits never carry over from one case to another. The copy
		// goes under target, which must exist.
		ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File("stubs/server/data.json"));
		edit.accept(data);
		Path copy = Files.createTempFile(Paths.get("target"), "data", ".json");
		copy.toFile().deleteOnExit();
		new ObjectMapper().writeValue(copy.toFile(), data);
		// Read before stopping: the new server must take the same port, because the app keeps the
		// old address. Callers must replace their field with the returned server.
		int port = server.getPort();
		server.stop();
		return LmsServer.start(port, copy);
	}

	/** A finger on the view and off again after the given time, as the touch screen reports it. */
	static void press(View view, long millis) throws InterruptedException {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// A real sleep, so code that times the press by the clock sees the same length as the
		// event times. 1600 ms counts as a long press and 50 ms as a tap.
		Thread.sleep(millis);
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private boolean killed() {
		// Robolectric records killProcess on its own pid instead of killing. The tests read that
		// as the app restarting or closing.
		return ShadowProcess.wasKilled(Process.myPid());
	}

	private MainRealActivity startSignedIn(String user) throws Exception {
		signIn(user);
		host.launch();
		assertTrue(waitFor(MainRealActivity.class, 20000));
		return (MainRealActivity) host.top();
	}

	private boolean courseListShown() {
		return screenText().contains("Mathematics 102");
	}

	/** J1 + J4: with an account the splash leads straight to the teacher's course list, with the teacher's buttons. */
	@Test
	public void splashWithAccountLeadsToTeachersCourseList() throws Exception {
		signIn(TEACHER);
		Activity splash = host.launch();
		assertTrue(splash instanceof MainActivity);
		assertTrue(MainApplication.is_Login);
		assertTrue(waitFor(MainRealActivity.class, 20000));
		assertTrue(splash.isFinishing());
		assertTrue(screenText(), waitForText("Welcome, Tina Teacher", 20000));
		assertTrue(host.runUntil(this::courseListShown, 20000));
		assertTrue("the server server.txt names", screenText().contains("伺服器 : " + server.getBaseUrl()));
		assertEquals(AppContext.USER_ROLE.TEACHER, MainApplication.getLoginUser().getUserRole());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.button_add_course).getVisibility());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_setting).getVisibility());
		assertFalse(host.top() instanceof AuthenticatorActivity);
		assertFalse(killed());
	}

	/** J4: a student's profile gives the student role, and the permission hides adding courses and the settings. */
	@Test
	public void studentProfileHidesAddCourseAndSettings() throws Exception {
		startSignedIn(STUDENT);
		assertTrue(screenText(), waitForText("Welcome, Sam Student", 20000));
		assertTrue(host.runUntil(this::courseListShown, 20000));
		assertEquals(AppContext.USER_ROLE.STUDENT, MainApplication.getLoginUser().getUserRole());
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.button_add_course).getVisibility());
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.btn_setting).getVisibility());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.btn_logout).getVisibility());
	}

	/** J3: another server chosen on the login screen gets the sign-in, and the app restarts to talk to it. */
	@Test
	public void changedServerSignsInThereAndRestartsApp() throws Exception {
		LmsServer other = LmsServer.start(0, Paths.get("stubs/server/data.json"));
		try {
			host.launch();
			assertTrue(waitFor(AuthenticatorActivity.class, 20000));
			click(R.id.change_URL);
			((TextView) host.top().findViewById(R.id.change_URL)).setText(other.getBaseUrl());
			click(R.id.URL_Change_Button);
			String serverTxt = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "server.txt").toPath()), "UTF-8");
			// Lines end in CRLF. The file is checked before submitting, and no kill may happen
			// yet: the server changes on the button, the restart comes only with the sign-in.
			assertTrue(serverTxt, serverTxt.startsWith("message_host=" + other.getBaseUrl() + "\r\n"));
			assertTrue(serverTxt, serverTxt.endsWith("classroom_host=" + other.getBaseUrl()));
			assertFalse("restarted before the server changed", killed());

			((TextView) host.top().findViewById(R.id.accountName)).setText(TEACHER);
			((TextView) host.top().findViewById(R.id.accountPassword)).setText(PASSWORD);
			click(R.id.submit);
			// A restart shows as the kill plus the splash back on top.
			assertTrue("relaunched", host.runUntil(() -> killed() && host.top() instanceof MainActivity, 20000));
			android.accounts.Account account = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.zalvibex.lms.sync")[0];
			assertNull("token of the old server", serverUserOf(account));
		} finally {
			other.stop();
		}
	}

	/** J5: a newer version on the server offers the update; "later" goes on to the course list. */
	@Test
	public void newerVersionOffersUpdateAndLaterLoadsCourses() throws Exception {
		server = serveWith(server, data -> ((ObjectNode) data.get("app_versions").get("classroom")).put("version", "1.1"));
		startSignedIn(TEACHER);
		assertTrue(host.runUntil(() -> dialog() != null && dialog().findViewById(R.id.latter_update_button) != null, 20000));
		assertTrue(dialogText(), dialogText().contains("有新版本可以更新"));
		assertFalse(courseListShown());
		press(dialog().findViewById(R.id.latter_update_button), 50);
		assertTrue(host.runUntil(this::courseListShown, 20000));
		assertNull(dialog());
	}

	/** J5: a forced update cannot be put off; "update now" downloads the record's address. */
	@Test
	public void forcedUpdateCanOnlyBeDownloaded() throws Exception {
		server = serveWith(server, data -> ((ObjectNode) data.get("app_versions").get("classroom")).put("version", "1.1")
				.put("is_forced_close", "1").put("update_address", "/upload/session/classroom-1.1.apk"));
		startSignedIn(TEACHER);
		assertTrue(host.runUntil(() -> dialog() != null && dialog().findViewById(R.id.latter_update_button) != null, 20000));
		assertTrue(dialogText(), dialogText().contains("必要更新"));
		press(dialog().findViewById(R.id.latter_update_button), 50);
		// Time for a delayed dismiss to happen, so the dialog's presence afterwards proves it
		// stayed.
		host.run(300);
		assertNotNull("forced update dialog closed", dialog());
		assertFalse(courseListShown());

		press(dialog().findViewById(R.id.now_update_button), 50);
		host.run(300);
		DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
		assertEquals(server.getBaseUrl() + "/upload/session/classroom-1.1.apk", request.getUri().toString());
		assertEquals("into the app's own folder", RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
				new File(request.getDestination().getPath()).getParentFile());

		// the server has no such file: the download ends with nothing there, and nothing goes to the installer
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
		// Runs the download receiver before the toast is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(text(R.string.update_not_this_app), toast());
		assertNull("installer", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult());
	}

	/** On resuming the main screen, a blank first line in server.txt, or another account listed before the user's, restarts nothing. */
	@Test
	public void resumeWithBlankFirstLineOrEarlierAccountRestartsNothing() throws Exception {
		Path serverTxt = new File(Environment.getExternalStorageDirectory(), "server.txt").toPath();
		// Prepends a newline, so the first line of server.txt is blank.
		Files.write(serverTxt, ("\n" + new String(Files.readAllBytes(serverTxt), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
		Account teacher = signIn(TEACHER);
		host.launch();
		assertTrue(waitFor(MainRealActivity.class, 20000));
		assertTrue(host.runUntil(this::courseListShown, 20000));
		// the student's account comes on the device ahead of the teacher's
		AccountManager.get(RuntimeEnvironment.getApplication()).removeAccountExplicitly(teacher);
		signIn(STUDENT);
		signIn(TEACHER);
		host.leaveAndReturn();
		assertFalse("restarted", killed());
		assertTrue(host.top() instanceof MainRealActivity);
	}

	/** J8: logging out removes the account and closes the app. */
	@Test
	public void logoutRemovesAccountAndClosesApp() throws Exception {
		MainRealActivity main = startSignedIn(TEACHER);
		assertTrue(host.runUntil(this::courseListShown, 20000));
		click(R.id.btn_logout);
		clickInDialog(R.id.confirm_logout);
		assertTrue(host.runUntil(this::killed, 10000));
		assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.zalvibex.lms.sync").length);
		assertTrue(main.isFinishing());
	}

	/** J8: back on the course list asks, then exits the app (System.exit, trapped here). */
	@Test
	public void backOnCourseListExitsApp() throws Exception {
		MainRealActivity main = startSignedIn(TEACHER);
		assertTrue(host.runUntil(this::courseListShown, 20000));
		main.onBackPressed();
		host.step();
		assertTrue(dialogText(), dialogText().contains(text(R.string.dialog_confirm_exit_program)));
		// The click runs inside the trap. Status 0 shows a normal exit, not a skipped one.
		assertEquals(Integer.valueOf(0), exitStatusOf(() -> dialog().findViewById(R.id.button_confirm_yes).performClick()));
		assertTrue(main.isFinishing());
	}

	/** The personal data the server keeps for the user, as the app's own GET_USER_DATA request reads it. */
	private JSONObject personalDataOf(String user) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + "/api/personal_setting/get_user_data").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("req=" + URLEncoder.encode("{\"user ID\":\"" + user + "\"}", "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	private void choose(int spinnerId, String item) {
		Spinner spinner = dialog().findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Compares the item objects with equals, so the spinner's items must be Strings. An
			// item that is missing fails the case.
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	private List<String> items(int spinnerId) {
		Spinner spinner = dialog().findViewById(spinnerId);
		List<String> items = new ArrayList<>();
		for (int i = 0; i < spinner.getCount(); i++) {
			items.add(String.valueOf(spinner.getItemAtPosition(i)));
		}
		return items;
	}

	/** J6: the settings button opens the two-page form; country, county and district are looked up in turn, schools by name; save stores it. */
	@Test
	public void personalDataLooksUpPlacesAndSaves() throws Exception {
		startSignedIn("10001@lms.com");
		assertTrue(host.runUntil(this::courseListShown, 20000));
		click(R.id.btn_setting);
		assertEquals("10001@lms.com", ((TextView) dialog().findViewById(R.id.set_femail)).getText().toString());
		assertNotNull("second page", dialog().findViewById(R.id.page2_confirm_button));
		choose(R.id.set_country, "台灣");
		assertEquals(List.of("臺北市", "新北市", "臺中市", "高雄市"), items(R.id.set_counties));
		choose(R.id.set_counties, "高雄市");
		assertEquals(List.of("苓雅區", "左營區"), items(R.id.set_district));
		choose(R.id.set_district, "左營區");
		// Picked in a row before the spinners lay out: Robolectric's Spinner reports setSelection(-1) (the app's
		// "keep the saved district" when the new county lacks it) at once as a selection of -1, which a device never does.
		host.step();
		dialog().findViewById(R.id.radio_teacher).performClick();
		AutoCompleteTextView school = dialog().findViewById(R.id.set_school);
		school.setText("臺北市立");
		assertEquals(2, school.getAdapter().getCount());
		school.setText("臺北市立建國高級中學");
		((TextView) dialog().findViewById(R.id.set_lastname)).setText("Lms");
		((TextView) dialog().findViewById(R.id.set_firstname)).setText("Leo");
		clickInDialog(R.id.page2_confirm_button);
		assertTrue(screenText(), waitForText("Welcome, Leo Lms", 5000));

		JSONObject saved = personalDataOf("10001@lms.com");
		assertEquals("Leo", saved.getString("firstname"));
		assertEquals("teacher", saved.getString("identity"));
		assertEquals("台灣", saved.getString("country"));
		assertEquals("高雄市", saved.getString("counties"));
		assertEquals("左營區", saved.getString("district"));
		assertEquals("臺北市立建國高級中學", saved.getString("user_school"));
		assertTrue(host.runUntil(() -> dialog() == null, 3000));
	}

	/** J6: while the server takes the request and answers nothing, the settings button gives up with the network error, and no form. */
	@Test
	public void personalDataWithoutAnswerShowsNetworkError() throws Exception {
		startSignedIn(TEACHER);
		assertTrue(host.runUntil(this::courseListShown, 20000));
		settingsWithSilentServer();
	}

	/** Clicks the settings button while a server on the app's port takes connections and answers nothing for 40 s. */
	private void settingsWithSilentServer() throws Exception {
		server.stop();
		// Takes the port the stopped server freed. Only one connection is accepted; any later one
		// queues and gets no answer either. The server is not restarted, so nothing after this may
		// need it.
		try (ServerSocket silent = new ServerSocket(server.getPort())) {
			Thread taker = new Thread(() -> {
				try (Socket connection = silent.accept()) {
					Thread.sleep(40000);
				} catch (Exception e) {
					// closed or interrupted at the end of the case
				}
			});
			taker.start();
			long start = System.currentTimeMillis();
			try {
				click(R.id.btn_setting);
			} finally {
				// Interrupted and joined before the try ends, so the accepted socket closes before
				// the listening one.
				taker.interrupt();
				taker.join();
			}
			// The taker would hold the connection for 40 s. Returning in under 30 s shows the
			// app's own timeout ended the request.
			assertTrue("waited for the answer", System.currentTimeMillis() - start < 30000);
		}
		assertEquals(text(R.string.network_error), toast());
		assertNull(dialog());
	}

	/** J6: the first sign-in of a user whose profile is not filled in opens the form before the course list, once. */
	@Test
	public void firstSignInAsksForPersonalDataOnce() throws Exception {
		host.launch();
		assertTrue(waitFor(AuthenticatorActivity.class, 20000));
		((TextView) host.top().findViewById(R.id.lms_accountName)).setText("10001");
		((TextView) host.top().findViewById(R.id.lms_accountPassword)).setText(PASSWORD);
		click(R.id.lms_submit);
		assertTrue(waitFor(MainRealActivity.class, 20000));
		assertTrue(host.runUntil(() -> dialog() != null && dialog().findViewById(R.id.set_pwd) != null, 20000));
		assertFalse(courseListShown());
		((TextView) dialog().findViewById(R.id.set_lastname)).setText("Lms");
		((TextView) dialog().findViewById(R.id.set_firstname)).setText("Lee");
		clickInDialog(R.id.confirm_button);
		assertTrue(host.runUntil(this::courseListShown, 20000));
		assertEquals("Lee", personalDataOf("10001@lms.com").getString("firstname"));
		// Leaves time for a second opening of the form, so the null dialog shows it came only
		// once.
		host.run(500);
		assertNull(dialog());
	}

	/** J7: a guest gets the guest form (no gender, birth or password) after signing in, and again from the settings button. */
	@Test
	public void guestPersonalDataHasItsOwnForm() throws Exception {
		host.launch();
		assertTrue(waitFor(AuthenticatorActivity.class, 20000));
		click(R.id.guest);
		assertTrue(waitFor(MainRealActivity.class, 20000));
		assertTrue(host.runUntil(() -> dialog() != null && dialog().findViewById(R.id.set_lastname) != null, 20000));
		// The guest form lacks these fields, so findViewById gives null.
		assertNull(dialog().findViewById(R.id.set_pwd));
		assertNull(dialog().findViewById(R.id.gender_spin));
		((TextView) dialog().findViewById(R.id.set_lastname)).setText("Guest");
		((TextView) dialog().findViewById(R.id.set_firstname)).setText("Gina");
		clickInDialog(R.id.confirm_button);
		assertTrue(screenText(), waitForText("Welcome, Gina Guest", 5000));
		String guest = MainApplication.getLoginUser().getUserEmail();
		assertEquals("Gina", personalDataOf(guest).getString("firstname"));
		assertTrue(waitForDialogText(text(R.string.dialog_alert_no_couses_list), 10000));
		clickInDialog(R.id.button_alert_yes);

		click(R.id.btn_setting);
		assertEquals("Gina", ((TextView) dialog().findViewById(R.id.set_firstname)).getText().toString());
		assertNull(dialog().findViewById(R.id.set_pwd));

		// page two's save, with a school typed in the field and not taken from the list: the school is not kept
		((TextView) dialog().findViewById(R.id.set_firstname)).setText("Gail");
		AutoCompleteTextView school = dialog().findViewById(R.id.set_school);
		assertTrue(school.requestFocus());
		school.setText("Nowhere High");
		clickInDialog(R.id.page2_confirm_button);
		assertEquals("Gail", personalDataOf(guest).getString("firstname"));
		assertEquals("", personalDataOf(guest).getString("user_school"));
		assertTrue(host.runUntil(() -> dialog() == null, 3000));

		settingsWithSilentServer();
	}

	/** J9: a long press on the version label, while chapters show, opens the hidden settings; switching the cache box off keeps the long poll on the master server. */
	@Test
	public void hiddenSettingSwitchesCacheBoxOff() throws Exception {
		// Points the first course's long poll at a local address. The finally block resets it,
		// because ServiceContext is static and outlives the case.
		server = serveWith(server, data -> ((ObjectNode) data.get("courses").get(0)).put("longpoll_url", "http://127.0.0.1:9/box"));
		try {
			startSignedIn(TEACHER);
			assertTrue(host.runUntil(this::courseListShown, 20000));
			View version = host.top().findViewById(R.id.textview_app_version);
			press(version, 1600);
			host.step();
			// The same long press outside a course's chapters must open nothing.
			assertNull("settings outside chapters", host.top().findViewById(R.id.checkbox_setting_connect_cachebox));

			MainScreenCoursesTest.tapRow(host, "Science 101");
			assertTrue(waitForText("Chapter 1: Light", 10000));
			// While the cache box is on, the long poll uses the course's address plus /longpoll.
			assertEquals("http://127.0.0.1:9/box/longpoll", ServiceContext.getLongpollService());
			press(version, 1600);
			host.step();
			CheckBox cacheBox = host.top().findViewById(R.id.checkbox_setting_connect_cachebox);
			assertTrue(cacheBox.isChecked());
			cacheBox.setChecked(false);
			click(R.id.button_setting_submit);
			assertEquals(View.GONE, host.top().findViewById(R.id.framelayout_main_setting).getVisibility());

			MainScreenCoursesTest.tapRow(host, "Chapter 1: Light");
			// With the box off, the long poll falls back to the signed-in server.
			assertEquals(server.getBaseUrl() + "/longpoll", ServiceContext.getLongpollService());
			assertTrue(ServiceContext.isMasterServer());

			// the session screen shows the long-poll server on a long press of its title
			assertTrue(waitForText("Colours", 10000));
			MainScreenCoursesTest.tapRow(host, "Colours");
			clickInDialog(R.id.button_confirm_yes);
			assertTrue(waitFor(CanvasActivity.class, 10000));
			press(host.top().findViewById(R.id.textview_course_detail), 1600);
			host.step();
			TextView shown = host.top().findViewById(R.id.textview_server_url);
			assertEquals(View.VISIBLE, shown.getVisibility());
			assertEquals(server.getBaseUrl() + "/longpoll", shown.getText().toString());
		} finally {
			ServiceContext.updateLongPollMaster();
		}
	}

	/** Runs the action with System.exit trapped; returns the exit status, or null if it did not exit. */
	static Integer exitStatusOf(Runnable action) {
		Integer[] status = {null};
		SecurityManager previous = System.getSecurityManager();
		try {
			// Allows every other permission, so only System.exit is stopped.
			System.setSecurityManager(new SecurityManager() {
				@Override
				public void checkPermission(Permission permission) {
				}

				@Override
				public void checkPermission(Permission permission, Object context) {
				}

				@Override
				public void checkExit(int code) {
					status[0] = code;
					throw new SecurityException("System.exit(" + code + ")");
				}
			});
		} catch (UnsupportedOperationException e) {
			// A JVM that refuses to install a security manager throws
			// UnsupportedOperationException. The case is then skipped, not failed.
			Assume.assumeNoException("this JVM cannot trap System.exit", e);
		}
		try {
			action.run();
		} catch (SecurityException e) {
			// A SecurityException with no recorded exit came from elsewhere and is passed on.
			if (status[0] == null) {
				throw e;
			}
		} finally {
			// Restored even when the action fails, so later cases run without the trap.
			System.setSecurityManager(previous);
		}
		return status[0];
	}
}
