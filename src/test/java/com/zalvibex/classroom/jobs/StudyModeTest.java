package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.zalvibex.classroom.AppHost;
import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.CanvasActivityStudent;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.activity.SimpleCanvasActivityStudent;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** J42: study mode, a public material paged alone with the drawings saved for it. */
public class StudyModeTest extends AppTestBase {

	@Test
	public void teacherStudiesPublicMaterialWithItsSavedDrawingsAndSwitchesMaterial() throws Exception {
		// Making 302 ("Colours") public puts it in study mode's material list later in this test.
		useData(data -> material(data, "302").put("is_public", true));
		signIn(TEACHER);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		// the teacher saved two whiteboard drawings on page 3 of "Light basics" (J23's upload)
		uploadDrawing("301", 3, "square.png");
		uploadDrawing("301", 3, "circle.png");

		openMaterial("Science 101", "Chapter 1: Light", "Light basics");
		clickInDialog(R.id.button_confirm_another); // "Study mode"
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		assertTrue(screenText(), waitForText("1 / 3", 10000));
		// Study mode makes the teacher a student until it is left.
		assertEquals(USER_ROLE.STUDENT, MainApplication.getLoginUser().getUserRole());

		// Two flings go from 1 / 3 to 3 / 3.
		swipeToNextSlide();
		swipeToNextSlide();
		assertTrue(screenText(), waitForText("3 / 3", 10000));
		assertTrue("drawing button", host.runUntil(
				() -> host.top().findViewById(R.id.imagebutton_drawing_preview).getVisibility() == View.VISIBLE, 10000));
		// The badge count is the last text on the screen.
		assertTrue("badge with the drawing's image count: " + screenText(), screenText().endsWith("\n2"));

		// the drawing list (toolbox "simple") opens the drawing, whose images are paged
		click(R.id.button_canvas_toolbox_switch);
		host.top().findViewById(R.id.button_toolbox_simple_toggle).performClick();
		host.step();
		clickRow("Page 3");
		assertTrue(waitFor(SimpleCanvasActivityStudent.class, 10000));
		assertTrue(screenText(), waitForText("1 / 2", 10000));
		click(R.id.button_drawing_page_next);
		assertTrue(screenText(), waitForText("2 / 2", 10000));
		// the paging buttons come back once the image is loaded
		assertTrue(host.runUntil(() -> host.top().findViewById(R.id.button_drawing_page_next).isEnabled(), 10000));

		// back to the drawing's slide
		click(R.id.imagebutton_slide_preview);
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		assertTrue(screenText(), waitForText("3 / 3", 10000));

		// leaving the drawing while its page is still loading
		List<Runnable> loading = holdingBackgroundWork(() -> click(R.id.imagebutton_drawing_preview));
		assertTrue(host.top() instanceof SimpleCanvasActivityStudent);
		host.top().onBackPressed();
		host.step();
		loading.forEach(Runnable::run);
		assertTrue(screenText(), waitForText("3 / 3", 10000));
		assertTrue(host.top() instanceof CanvasActivityStudent);

		// from the drawing (badge button) to the other public material
		click(R.id.imagebutton_drawing_preview);
		assertTrue(waitFor(SimpleCanvasActivityStudent.class, 10000));
		click(R.id.button_canvas_toolbox_switch);
		host.top().findViewById(R.id.button_toolbox_slide_toggle).performClick();
		assertTrue(screenText(), waitForText("Colours", 10000));
		clickRow("Colours");
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		assertTrue(screenText(), waitForText("1 / 3", 10000));
		assertEquals("302", ((MainApplication) RuntimeEnvironment.getApplication()).getSelectedClassroom().getClassroomId());
		// "Colours" has no saved drawings, so its drawing button is hidden.
		assertEquals(View.GONE, host.top().findViewById(R.id.imagebutton_drawing_preview).getVisibility());

		// leaving study mode gives the teacher the teacher's role back
		host.top().onBackPressed();
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(waitFor(MainRealActivity.class, 10000));
		// Leaving study mode restores the role it took away.
		assertEquals(USER_ROLE.TEACHER, MainApplication.getLoginUser().getUserRole());
		// studying alone sent nothing to the class of either material
		assertEquals("0", channelEtag("301"));
		assertEquals("0", channelEtag("302"));
	}

	/** A tap inside page 1's hotspot (20,20)-(120,80), where the slide outlines it, opens the hotspot's page. */
	@Test
	public void hotspotOpensWhereTheSlideOutlinesIt() throws Exception {
		signIn(TEACHER);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		openMaterial("Science 101", "Chapter 1: Light", "Light basics");
		clickInDialog(R.id.button_confirm_another); // "Study mode"
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		ImageView slide = host.top().findViewById(R.id.imageview_slide_image);
		assertTrue("slide shown", host.runUntil(() -> slide.getDrawable() != null, 10000));
		float[] corner = {0, 0}; // the slide's top-left corner on the view; the hotspot's numbers count from it
		// mapPoints writes view coordinates back into the same array.
		slide.getImageMatrix().mapPoints(corner);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 60 ms apart make a tap, not a fling. 30,30 from the
		// slide's corner lies inside (20,20)-(120,80).
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corner[0] + 30, corner[1] + 30, 0));
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, corner[0] + 30, corner[1] + 30, 0));
		host.step();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue("hotspot page open", popup != null && popup.isShowing());
	}

	/** isRoleTeacher: only a teacher whom study mode made a student gets the teacher's role back. */
	@Test
	public void leavingStudyModeAsStudentOfAnotherCourseKeepsStudentRole() throws Exception {
		useData(data -> {
			// the teacher is a student of course 102, which has a public chapter of its own
			ObjectNode course = (ObjectNode) data.get("courses").get(1);
			course.putArray("teachers");
			course.putArray("students").add("1");
			// A deep copy, so course 101's chapter is left unchanged.
			ObjectNode chapter = data.get("courses").get(0).get("chapters").get(0).deepCopy();
			chapter.put("course_chapter_id", "209").put("course_name", "Chapter 9: Review");
			((ArrayNode) chapter.get("classrooms")).remove(1);
			// A new id 309 avoids clashing with 301, which course 101 still has.
			material(chapter, "301").put("classroom_id", "309").put("material_name", "Review").putArray("activities");
			course.putArray("chapters").add(chapter);
		});
		signIn(TEACHER);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		openMaterial("Science 101", "Chapter 1: Light", "Light basics");
		clickInDialog(R.id.button_confirm_another);
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		host.top().onBackPressed();
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(waitFor(MainRealActivity.class, 10000));
		assertEquals(USER_ROLE.TEACHER, MainApplication.getLoginUser().getUserRole());

		host.top().onBackPressed(); // to the chapters
		assertTrue(screenText(), waitForText("Chapter 1: Light", 10000));
		host.top().onBackPressed(); // to the courses
		assertTrue(screenText(), waitForText("Mathematics 102", 10000));
		openMaterial("Mathematics 102", "Chapter 9: Review", "Review");
		// Opening course 102's material as its student sets the student role before study mode
		// starts.
		assertEquals(USER_ROLE.STUDENT, MainApplication.getLoginUser().getUserRole());
		clickInDialog(R.id.button_confirm_another);
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		host.top().onBackPressed();
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(waitFor(MainRealActivity.class, 10000));
		// Study mode did not change this role, so leaving it must keep the student role.
		assertEquals(USER_ROLE.STUDENT, MainApplication.getLoginUser().getUserRole());
	}

	// ---- helpers ----
	/** The classroom (material) with the id, anywhere below the node. */
	static ObjectNode material(JsonNode node, String id) {
		// path() gives no match, not an exception, for nodes without a classroom_id.
		return find(node, n -> id.equals(n.path("classroom_id").asText()));
	}

	/** Saves a whiteboard drawing as the teacher's app does (CourseServiceImpl.uploadCanvas). */
	private void uploadDrawing(String classroomId, int page, String image) {
		// null means no reply yet. The array lets the anonymous callback set the value.
		final String[] reply = {null};
		((MainApplication) RuntimeEnvironment.getApplication()).getCourseService().uploadCanvas(classroomId, page,
				new File("stubs/server/files/" + image), new OAuthCallback() {
					@Override
					public void onSuccess(String response) {
						reply[0] = response;
					}

					@Override
					public void onFailure(int code, String response) {
						// A failure is also non-null, so the wait ends and the "OK" check fails
						// with the server's reply as its message.
						reply[0] = "failed " + response;
					}
				});
		assertTrue(host.runUntil(() -> reply[0] != null, 10000));
		assertTrue(reply[0], reply[0].contains("OK"));
	}

	private void openMaterial(String course, String chapter, String material) {
		clickRow(course);
		assertTrue(screenText(), waitForText(chapter, 10000));
		clickRow(chapter);
		assertTrue(screenText(), waitForText(material, 10000));
		clickRow(material);
	}

	/** The long-poll channel's current Etag: "0" while nothing was ever published on it. */
	private String channelEtag(String channel) throws Exception {
		// A separate user subscribes only to read the channel's Etag.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/longpoll/subscribe?id=" + channel
				+ "&username=observer").openConnection();
		try {
			assertEquals(200, c.getResponseCode());
			return c.getHeaderField("Etag");
		} finally {
			c.disconnect();
		}
	}

	/** A right-to-left fling on the slide. */
	private void swipeToNextSlide() {
		View slide = host.top().findViewById(R.id.imageview_slide_image);
		long t = SystemClock.uptimeMillis();
		// From x 700 to 300 at y 300 within 40 ms.
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 700, 300, 0));
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 300, 0));
		slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 300, 0));
		host.step();
	}

	private void clickRow(String text) {
		clickRow(host, text);
	}

	/** Taps the list row that shows the text. */
	static void clickRow(AppHost host, String text) {
		View view = findText(host.top().getWindow().getDecorView(), text);
		assertTrue(text + " not on the screen", view != null);
		// The text must sit inside a list row. The loop climbs until the parent is the list.
		while (!(view.getParent() instanceof AdapterView)) {
			view = (View) view.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) view.getParent();
		int position = list.getPositionForView(view);
		list.performItemClick(view, position, list.getItemIdAtPosition(position));
		host.step();
	}
}
