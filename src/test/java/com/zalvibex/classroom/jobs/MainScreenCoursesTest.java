/*
 * Robolectric tests drive the main screen's lists against the test server that the base class
 * provides. Each test signs a user in, launches the app and waits for MainRealActivity, then taps
 * rows through tapRow. tapRow climbs from a label to its ListView row, performs an item click and
 * steps the host so the click's handlers run. Joins go either through the app's dialog via
 * joinResult, or straight to the server via joinElsewhere to act as a second device. Material
 * tests reach Chapter 1 through openChapterOne, then read which activity was started from
 * Robolectric's record of started activities.
 */
package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.AppHost;
import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.CanvasActivityStudent;
import com.zalvibex.classroom.activity.MainRealActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The main screen's lists: courses, joining, chapters, materials, and the choice made on a material. */
public class MainScreenCoursesTest extends AppTestBase {
	private static final String LMS_USER = "10001@lms.com";

	/**
	 * Fails the test if MainRealActivity is not on top within 20 s; otherwise returns it cast from
	 * the host's top activity.
	 */
	private MainRealActivity startSignedIn(String user) throws Exception {
		signIn(user);
		host.launch();
		assertTrue(waitFor(MainRealActivity.class, 20000));
		return (MainRealActivity) host.top();
	}

	/**
	 * Looks the pager up on whatever activity is on top, so it is only meaningful while
	 * MainRealActivity is shown.
	 */
	private ViewPager pager() {
		return host.top().findViewById(R.id.pager_data_list);
	}

	/** Taps the list row that shows the text, as a finger on the course/chapter/material list would. */
	private void tapRow(String text) {
		tapRow(host, text);
	}

	/**
	 * Static so MainScreenTest can reuse it with its own host.
	 */
	static void tapRow(AppHost host, String text) {
		TextView label = find(host.top().getWindow().getDecorView(), text);
		assertNotNull(text + " not shown", label);
		View row = label;
		// Climbs until the direct child of a ListView is reached, since getPositionForView expects
		// that row view and not a label nested inside it; the label must sit inside a ListView.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		// Runs the posted click work so callers can check the screen right after.
		host.step();
	}

	/**
	 * Depth-first search in child order that returns the first TextView whose whole text equals
	 * the string, or null; matching is exact, so "Chapter 1" would not match "Chapter 1: Light".
	 */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** J11 as the course web site would do it for another device: the join request the app sends. */
	private String joinElsewhere(String user, String courseId) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl()
				+ "/api/my/validate_join_course/Check_Course_Id_and_Join").openConnection();
		conn.setDoOutput(true);
		// The JSON is built by concatenation without escaping, so user and courseId must not
		// contain quotes; ID_Type "0" is the course-id form of the request.
		String req = "{\"ID_Type\":\"0\",\"user ID\":\"" + user + "\",\"Course ID\":\"" + courseId + "\"}";
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("req=" + URLEncoder.encode(req, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Returns the raw response body; the refresh test expects it to be exactly "success".
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** J10: ten courses fill a page of the server's list, so the rest is fetched before the last one's seq_id; four to a page. */
	@Test
	public void courseListFetchesNextPageAndShowsFourToAPage() throws Exception {
		startSignedIn(TEACHER);
		assertTrue(screenText(), waitForText("Draft Course", 20000));
		ViewPager pager = pager();
		// Four pages hold 4+4+4+2 = 14 rows; that is more than the ten rows a single server page
		// gives, so these sizes only come out if the next page was fetched.
		assertEquals(4, pager.getAdapter().getCount());
		int[] sizes = new int[4];
		for (int i = 0; i < 4; i++) {
			Fragment page = ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
			sizes[i] = ((ListView) page.getView().findViewById(R.id.listview_data_list)).getAdapter().getCount();
		}
		assertEquals("[4, 4, 4, 2]", java.util.Arrays.toString(sizes));
		// The right arrow shows because pages follow the one in view.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.imagebutton_viewpager_right).getVisibility());
	}

	/** J10: the refresh button reloads the list from the server. */
	@Test
	public void refreshShowsCourseJoinedElsewhere() throws Exception {
		startSignedIn(STUDENT);
		assertTrue(screenText(), waitForText("Mathematics 102", 20000));
		// Checked first, so that seeing the course after the refresh proves the refresh fetched
		// it.
		assertFalse(screenText().contains("Open Course"));
		assertEquals("success", joinElsewhere(STUDENT, "111"));
		click(R.id.button_refresh);
		assertTrue(screenText(), waitForText("Open Course", 10000));
		// After the refresh, the student's courses fit on one page.
		assertEquals(1, pager().getAdapter().getCount());
	}

	private String joinResult(boolean passId, String code) {
		click(R.id.button_add_course);
		if (passId) {
			dialog().findViewById(R.id.radioPassID).performClick();
		}
		((EditText) dialog().findViewById(R.id.edittext_course_id)).setText(code);
		clickInDialog(R.id.button_confirm);
		// The answer arrives after a server round trip, so this waits up to 10 s for the result
		// view to exist and hold text.
		assertTrue(host.runUntil(() -> dialog() != null && dialog().findViewById(R.id.textview_add_course_result) != null
				&& dialogText().length() > 0, 10000));
		String result = dialogText();
		// Dismissing and stepping leaves no dialog behind for the next call to find.
		dialog().dismiss();
		host.step();
		return result;
	}

	/** J11: joining by course id shows the success and reloads the list with the new course. */
	@Test
	public void joinByCourseIdReloadsCourseList() throws Exception {
		startSignedIn(LMS_USER);
		assertTrue(screenText(), waitForText("Mathematics 102", 20000));
		assertEquals(MainScreenTest.text(R.string.enroll_success), joinResult(false, "111"));
		assertTrue(screenText(), waitForText("Open Course", 10000));
	}

	/** J11: each other answer of the server has its message; the id type chosen last time does not stick. */
	@Test
	public void joinAnswersShowTheirMessages() throws Exception {
		startSignedIn(LMS_USER);
		assertTrue(screenText(), waitForText("Mathematics 102", 20000));
		assertEquals(MainScreenTest.text(R.string.enroll_success), joinResult(true, "PASS112"));
		// Same code without its PASS prefix in pass-id mode: 112 is refused, while PASS112 above
		// was accepted.
		assertEquals(MainScreenTest.text(R.string.no_pass_id_fail), joinResult(true, "112"));
		assertEquals(MainScreenTest.text(R.string.wait), joinResult(false, "113"));
		assertEquals(MainScreenTest.text(R.string.no_course_id_fail), joinResult(false, "114"));
		// An unknown id gives the same message as course 114.
		assertEquals(MainScreenTest.text(R.string.no_course_id_fail), joinResult(false, "999"));
		// The user already has Mathematics 102, which is shown on the list.
		assertEquals(MainScreenTest.text(R.string.already_enroll), joinResult(false, "102"));
	}

	/** J12 + J13: a course's chapters come with the user's role in that course; a chapter lists its materials. */
	@Test
	public void courseChaptersGiveRoleAndMaterials() throws Exception {
		// Restarts the server with "4" added to the first course's students before sign-in. The
		// role is TEACHER after sign-in and STUDENT once chapters load, so opening a course
		// replaces the role.
		server = MainScreenTest.serveWith(server, data -> ((ArrayNode) data.get("courses").get(0).get("students")).add("4"));
		startSignedIn(LMS_USER);
		assertTrue(host.runUntil(() -> MainApplication.getLoginUser() != null, 20000));
		assertEquals(AppContext.USER_ROLE.TEACHER, MainApplication.getLoginUser().getUserRole());
		assertTrue(screenText(), waitForText("Science 101", 20000));
		tapRow("Science 101");
		assertTrue(screenText(), waitForText("Chapter 2: Sound", 10000));
		// A chapter row also carries its date.
		assertTrue(screenText().contains("2015-09-07"));
		tapRow("Chapter 1: Light");
		assertTrue(screenText(), waitForText("Colours", 10000));
		assertTrue(screenText().contains("Light basics"));
		// Sound waves is absent, so the list holds only the tapped chapter's materials.
		assertFalse(screenText().contains("Sound waves"));
		assertEquals(AppContext.USER_ROLE.STUDENT, MainApplication.getLoginUser().getUserRole());
	}

	private ShadowActivity.IntentForResult started() {
		// Peek leaves the record in place and gives null when nothing was started.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivityForResult();
	}

	private void openChapterOne(String user) throws Exception {
		startSignedIn(user);
		assertTrue(screenText(), waitForText("Science 101", 20000));
		tapRow("Science 101");
		// Each tap waits for its next list, up to 10 s, before the following tap.
		assertTrue(waitForText("Chapter 1: Light", 10000));
		tapRow("Chapter 1: Light");
		assertTrue(waitForText("Light basics", 10000));
	}

	/** J14: a material asks before the session starts; a public one offers study mode, which a teacher enters as a student. */
	@Test
	public void teacherConfirmsSessionOrChoosesStudyMode() throws Exception {
		openChapterOne(TEACHER);
		tapRow("Colours");
		assertTrue(dialogText(), dialogText().contains(MainScreenTest.text(R.string.textview_course_confirm_prompt)));
		dialog().findViewById(R.id.button_confirm_yes).performClick();
		// get, unlike peek, takes the session's record off the queue, so started() at the
		// study-mode step sees the new start and not this one.
		ShadowActivity.IntentForResult session = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
		assertEquals(CanvasActivity.class.getName(), session.intent.getComponent().getClassName());
		// 61 is the request code the app passes when it starts the session.
		assertEquals(61, session.requestCode);

		tapRow("Light basics");
		assertTrue(dialogText(), dialogText().contains(MainScreenTest.text(R.string.textview_course_confirm_prompt_student)));
		dialog().findViewById(R.id.button_confirm_another).performClick();
		assertEquals(CanvasActivityStudent.class.getName(), started().intent.getComponent().getClassName());
		// The study-mode flag is read from the application instance, and the role is now STUDENT
		// although a teacher signed in.
		assertTrue(((MainApplication) RuntimeEnvironment.getApplication()).IS_STUDY_MODE);
		assertEquals(AppContext.USER_ROLE.STUDENT, MainApplication.getLoginUser().getUserRole());
	}

	/** J14: a student joining the session of a public material waits on the main screen for the teacher. */
	@Test
	public void studentJoiningSessionWaitsForTeacher() throws Exception {
		openChapterOne(STUDENT);
		tapRow("Light basics");
		assertTrue(dialogText(), dialogText().contains(MainScreenTest.text(R.string.button_confirm_enter_study_mode)));
		dialog().findViewById(R.id.button_confirm_yes).performClick();
		host.step();
		// Null shows that confirming started no activity.
		assertEquals(null, started());
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.textview_waiting).getVisibility());
		assertEquals("Chapter 1: Light", ((TextView) host.top().findViewById(R.id.textview_waiting)).getText().toString());
		// INVISIBLE, not GONE, so the pager content keeps its layout space while the waiting label
		// shows the chapter title.
		assertEquals(View.INVISIBLE, host.top().findViewById(R.id.framelayout_viwepager_content).getVisibility());
	}
}
