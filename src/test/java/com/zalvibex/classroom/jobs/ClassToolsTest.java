/*
 * Tests the teacher's class tools and a student's app following them over the classroom channel of
 * material 301. Teacher-side tests sign in as the teacher, join the session through the course
 * list and check both the teacher's screen and the channel messages, which a StudentTablet thread
 * collects through its own ClientRequest. Student-side tests sign in as the student and play the
 * teacher with a separate BroadcastServiceImpl, then wait with host.runUntil for the app's screen
 * to follow. A StudentTablet a test creates is stopped by leaveChannel after the test.
 */
package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.activity.SimpleCanvasActivity;
import com.zalvibex.classroom.request.ClientRequest;
import com.zalvibex.classroom.service.BroadcastServiceImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The teacher's class tools and the students' tablets following them over the classroom channel (material 301):
 * hotspot popup, heads-up, attendance, white board and photo, and the link status ball.
 */
public class ClassToolsTest extends AppTestBase {
	/**
	 * Used both as the classroom channel id and as the material id in the server's API paths.
	 */
	private static final String CLASSROOM = "301";

	/**
	 * Stays null in tests that do not listen to the channel; leaveChannel checks for that.
	 */
	private StudentTablet studentTablet;

	@After
	public void leaveChannel() {
		if (studentTablet != null) {
			studentTablet.leave();
		}
	}

	// ---- J19 hotspot ----

	@Test
	public void teacherTapsHotspotAndClosesItsPopupStudentsAreTold() throws Exception {
		CanvasActivity canvas = teacherInSession();
		// Created after joining, so it keeps only messages sent from here on, as its first
		// subscribe just takes the Etag.
		studentTablet = new StudentTablet();

		tapSlide(canvas, 30, 30); // inside page 1's hotspot (20,20)-(120,80), where the app outlines it
		PopupWindow popup = latestPopup();
		assertTrue("popup open", popup != null && popup.isShowing());
		// The URL the teacher's popup loaded is the one the students must be sent, compared two
		// lines below.
		String url = shadowOf((WebView) popup.getContentView().findViewById(R.id.webview_show_hotspot)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("hotspot.html"));
		// await consumes messages in arrival order, so the later CloseHotspot must come after this
		// OpenHotspot.
		JSONObject open = studentTablet.await("OpenHotspot");
		assertEquals(url, open.getJSONObject("content").getString("targetUrl"));
		assertEquals(CLASSROOM, open.getJSONObject("content").getString("channelID"));

		popup.getContentView().findViewById(R.id.button_popup_close).performClick();
		host.step();
		assertFalse(popup.isShowing());
		assertEquals(CLASSROOM, studentTablet.await("CloseHotspot").getJSONObject("content").getString("channelID"));
	}

	@Test
	public void studentsHotspotPopupOpensAndClosesWithTheTeachers() throws Exception {
		BroadcastServiceImpl teacher = studentInSession();
		String url = server.getBaseUrl() + "/upload/session/hotspot.html";

		teacher.openHotspot(CLASSROOM, url, "1");
		assertTrue("popup open", host.runUntil(() -> latestPopup() != null && latestPopup().isShowing(), 15000));
		assertEquals(url, shadowOf((WebView) latestPopup().getContentView().findViewById(R.id.webview_show_hotspot)).getLastLoadedUrl());

		teacher.closeHotspot(CLASSROOM);
		// latestPopup is still the popup opened above, as no other popup is made in between.
		assertTrue("popup closed", host.runUntil(() -> !latestPopup().isShowing(), 15000));

		// the student closes it himself, then the channel fails: the teacher's old OpenHotspot is not handled again
		teacher.openHotspot(CLASSROOM, url, "1");
		assertTrue("popup open again", host.runUntil(() -> latestPopup().isShowing(), 15000));
		latestPopup().getContentView().findViewById(R.id.button_popup_close).performClick();
		host.step();
		// Counted before the stop so only failures after it count; two more mean the worker has
		// polled, failed and gone round to poll again at least once.
		long failed = subscribeFailures();
		server.stop();
		assertTrue("the worker polled again after a failure", host.runUntil(() -> subscribeFailures() >= failed + 2, 20000));
		host.step(); // what the worker handed over before it polled again
		assertFalse("popup opened again", latestPopup().isShowing());
	}

	// ---- J20 heads-up ----

	@Test
	public void teacherTogglesHeadsUpFromToolbox() throws Exception {
		CanvasActivity canvas = teacherInSession();
		studentTablet = new StudentTablet();
		View flag = canvas.findViewById(R.id.imageview_canvas_headsup_flag);

		toolboxItem(R.id.button_toolbox_headsup_toggle);
		assertEquals(View.VISIBLE, flag.getVisibility());
		// Each toggle sends one HeadsUp; the second await skips past this one because taken has
		// moved beyond it.
		assertEquals("up", studentTablet.await("HeadsUp").getJSONObject("content").getString("headsup"));

		toolboxItem(R.id.button_toolbox_headsup_toggle);
		assertEquals(View.GONE, flag.getVisibility());
		assertEquals("down", studentTablet.await("HeadsUp").getJSONObject("content").getString("headsup"));
	}

	@Test
	public void studentsLockWhileHeadsUpAndDropWhatTheTeacherDidMeanwhile() throws Exception {
		BroadcastServiceImpl teacher = studentInSession();
		View overlay = host.top().findViewById(R.id.framelayout_canvas_headsup);
		TextView paging = host.top().findViewById(R.id.textview_slide_paging_info);

		teacher.doHeadsUp(AppContext.HEADS_UP_TYPE.UP);
		assertTrue("locked", host.runUntil(() -> overlay.getVisibility() == View.VISIBLE, 15000));
		assertTrue(screenText().contains("請抬頭看老師"));

		// Sent while the lock is up; the second of app time that follows gives the app the chance
		// to act on it, and the page must stay 1 / 3.
		teacher.changeSlidePage(CLASSROOM, 2);
		host.run(1000);
		assertEquals("1 / 3", paging.getText().toString());

		teacher.doHeadsUp(AppContext.HEADS_UP_TYPE.DOWN);
		assertTrue("unlocked", host.runUntil(() -> overlay.getVisibility() == View.GONE, 15000));
		// Half a second after unlocking, so a replay of the page 2 change would have shown by the
		// next assertion.
		host.run(500);
		assertEquals("the page change made while up is not replayed", "1 / 3", paging.getText().toString());

		// A page change after unlocking is followed, which shows the earlier one was dropped and
		// not just undelivered.
		teacher.changeSlidePage(CLASSROOM, 3);
		assertTrue(host.runUntil(() -> "3 / 3".equals(paging.getText().toString()), 15000));
	}

	// ---- J21 attendance ----

	@Test
	public void teacherSeesWhichStudentsArrived() throws Exception {
		CanvasActivity canvas = teacherInSession();
		// Two students belong to the class; the count is of subscribed ones, so the expected text
		// is Present: 1 / 2.
		studentTablet = new StudentTablet(); // student1 subscribes to the channel; student2 stays away

		toolboxItem(R.id.button_toolbox_student_toggle);
		assertTrue(screenText(), waitForText("Present: 1 / 2", 15000));
		TextView sam = (TextView) findText(canvas.getWindow().getDecorView(), "Sam Student");
		TextView sue = (TextView) findText(canvas.getWindow().getDecorView(), "Sue Student");
		assertNotNull(screenText(), sam);
		assertNotNull(screenText(), sue);
		// The present student's name is shown black and the absent one's red.
		assertEquals(android.graphics.Color.BLACK, sam.getCurrentTextColor());
		assertEquals(android.graphics.Color.RED, sue.getCurrentTextColor());
	}

	// ---- J22 white board, J23 saving it ----

	@Test
	public void teacherOpensScrollsAndSavesTheWhiteBoard() throws Exception {
		teacherInSession();
		studentTablet = new StudentTablet();

		toolboxItem(R.id.button_toolbox_simple_toggle);
		click(R.id.button_open_simple_canvas);
		assertTrue(waitFor(SimpleCanvasActivity.class, 15000));
		// Opening the board tells the students to switch screens, naming the activity class.
		assertEquals("SimpleCanvasActivity", studentTablet.await("ScreenSwitch").getJSONObject("content").getString("screenName"));
		SimpleCanvasActivity board = (SimpleCanvasActivity) host.top();

		// Each tap is followed by 600 ms of app time; the drawing box must be hidden before the
		// drag, as the assertion below checks.
		click(R.id.button_canvas_drawingbox_switch);
		host.run(600);
		click(R.id.button_drawingbox_dragging);
		host.run(600);
		assertEquals("drawing box closed", View.INVISIBLE, board.findViewById(R.id.circlelayout_canvas_drawingbox).getVisibility());
		// Moving the finger up by 300 px scrolls the board's content, so the ScrollView's scrollY
		// becomes positive.
		drag(board, 500, 450, 500, 150);
		int scrolled = ((ScrollView) board.findViewById(R.id.parent_scrollview)).getScrollY();
		assertTrue("scrolled " + scrolled, scrolled > 0);
		// The students get the teacher's exact scroll offset as scrolled_y.
		assertEquals(scrolled, studentTablet.await("SimpleCanvasScrolling").getJSONObject("content").getInt("scrolled_y"));
		// a flick: the board glides on after the finger lifts
		long now = SystemClock.uptimeMillis();
		// Four moves 10 ms apart, each 50 px higher, from y 450 to 250, then lift at 240 after 45
		// ms: about 5 px per ms, fast enough to start a fling.
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 450, 0));
		for (int i = 1; i <= 4; i++) {
			board.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, 500, 450 - 50 * i, 0));
		}
		board.dispatchTouchEvent(MotionEvent.obtain(now, now + 45, MotionEvent.ACTION_UP, 500, 240, 0));
		ScrollView scroll = board.findViewById(R.id.parent_scrollview);
		int lifted = scroll.getScrollY();
		// A ScrollView's fling advances only while it is drawn, so each check draws a frame first;
		// drawFrame always returns true and only adds that side effect.
		assertTrue("glides on from " + lifted, host.runUntil(() -> drawFrame() && scroll.getScrollY() > lifted + 50, 5000));

		// Back on the board asks through a confirm dialog, answered on the next line.
		board.onBackPressed();
		host.step();
		clickInDialog(R.id.button_confirm_another); // save and leave
		assertTrue(waitFor(CanvasActivity.class, 15000));
		assertEquals("CanvasActivity", studentTablet.await("ScreenSwitch").getJSONObject("content").getString("screenName"));
		// Saving the board leaves exactly one JPEG drawing on the server, tied to slide 1.
		assertJpegDrawingUploaded();
	}

	@Test
	public void studentsSwitchToTheWhiteBoardScrollAndComeBack() throws Exception {
		BroadcastServiceImpl teacher = studentInSession();

		teacher.switchToSimpleCanvas(CLASSROOM);
		assertTrue(waitFor(SimpleCanvasActivity.class, 15000));
		ScrollView scroll = host.top().findViewById(R.id.parent_scrollview);

		teacher.toScrollSimpleCanvas(0, 400);
		assertTrue("scrolled", host.runUntil(() -> scroll.getScrollY() == 400, 15000));

		teacher.switchBackMainCanvas(CLASSROOM);
		assertTrue(waitFor(CanvasActivity.class, 15000));
	}

	// ---- J24 photo ----

	@Test
	public void teacherTakesAPhotoAndSavesIt() throws Exception {
		teacherInSession();

		toolboxItem(R.id.button_toolbox_simple_toggle);
		click(R.id.button_open_camera);
		Intent camera = null;
		long end = System.currentTimeMillis() + 10000;
		// Steps the app for up to 10 s of wall time, draining every started activity on each round
		// and keeping only the image capture request; other started intents are dropped.
		while (camera == null && System.currentTimeMillis() < end) {
			host.step();
			Intent started;
			while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.getAction())) {
					camera = started;
				}
			}
		}
		assertNotNull("camera started", camera);
		// the camera app: a 1600x1000 photo written where it was asked to, then RESULT_OK; the preview decodes it at
		// half size, 800x500, small enough to be uploaded without scaling
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap photo = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		// Written to the path of the EXTRA_OUTPUT uri, where the app asked the camera to put the
		// photo.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The result goes to the activity that is on top, the one that started the camera.
		shadowOf(host.top()).receiveResult(camera, Activity.RESULT_OK, null);
		host.step();

		ImageView preview = host.top().findViewById(R.id.imageview_canvas_activity_photo_preview);
		// The preview must have a drawable within 10 s; a missing view keeps the condition false
		// and the assertion fails.
		assertTrue("preview shown", host.runUntil(() -> preview != null && preview.getDrawable() != null, 10000));
		click(R.id.button_save_photo);
		// Up to 30 s for the upload and its notice.
		assertTrue(screenText(), waitForText("Photo saved.", 30000));
		assertJpegDrawingUploaded();

		// the teacher leaves the class before the preview closes itself (2 s after the notice)
		host.top().onBackPressed();
		// Yes in the confirm dialog leaves the class, and the course list comes back.
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(waitFor(MainRealActivity.class, 10000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the closing finds no preview: nothing happens
	}

	// ---- J44 link status ball ----

	@Test
	public void courseTitleBallShowsTheLink() throws Exception {
		CanvasActivity canvas = teacherInSession();
		TextView title = canvas.findViewById(R.id.textview_course_detail);
		// The ball starts green once the course title is set.
		assertTrue("good", host.runUntil(() -> ball(title) == R.drawable.bar_ball_green, 5000));

		// Signal levels are sent as the system broadcasts them: -90 turns the ball red and -60
		// turns it green again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -90));
		assertTrue("weak signal", host.runUntil(() -> ball(title) == R.drawable.bar_ball_red, 5000));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
		assertTrue("good signal", host.runUntil(() -> ball(title) == R.drawable.bar_ball_green, 5000));

		server.stop(); // the channel is lost: the PollingWorker's subscribe fails
		// Up to 15 s, as the worker has to try and fail a subscribe first.
		assertTrue("lost", host.runUntil(() -> ball(title) == R.drawable.bar_ball_red, 15000));
	}

	// ---- helpers ----

	/** The teacher joins material 301's session from the course list and sees its first slide. */
	private CanvasActivity teacherInSession() throws Exception {
		// The teacher is in the session once the canvas shows page 1 / 3 and the slide image has a
		// drawable.
		joinSession(TEACHER);
		assertTrue(waitFor(CanvasActivity.class, 20000));
		assertTrue(screenText(), waitForText("1 / 3", 15000));
		ImageView slide = host.top().findViewById(R.id.imageview_slide_image);
		assertTrue("slide shown", host.runUntil(() -> slide.getDrawable() != null, 15000));
		return (CanvasActivity) host.top();
	}

	/**
	 * Student1 joins material 301's session and waits; the teacher's tablet (its own BroadcastServiceImpl) starts
	 * the material as the teacher's ChangeMaterialTask does, until the student is on it.
	 */
	private BroadcastServiceImpl studentInSession() throws Exception {
		joinSession(STUDENT);
		// A ClientRequest of its own, so these calls go out as a separate tablet and not through
		// the app's request.
		BroadcastServiceImpl teacher = new BroadcastServiceImpl(new ClientRequest(), CLASSROOM);
		// changeMaterial is sent up to five times with 3 s of waiting each, stopping as soon as
		// the canvas is on top; the assertion after the loop fails the test if none took.
		for (int i = 0; i < 5 && !(host.top() instanceof CanvasActivity); i++) {
			teacher.changeMaterial(CLASSROOM, 0);
			waitFor(CanvasActivity.class, 3000);
		}
		assertTrue(waitFor(CanvasActivity.class, 1000));
		assertTrue(screenText(), waitForText("1 / 3", 15000));
		return teacher;
	}

	private void joinSession(String user) throws Exception {
		// signIn stores the account before launch, so the app starts already signed in.
		signIn(user);
		host.launch();
		assertTrue(waitFor(MainRealActivity.class, 20000));
		// Course, chapter and material are each waited for and tapped in turn, each opening the
		// next list.
		for (String item : new String[] {"Science 101", "Chapter 1: Light", "Light basics"}) {
			assertTrue(item + " in " + screenText(), waitForText(item, 20000));
			clickText(item);
		}
		clickInDialog(R.id.button_confirm_yes); // join session
	}

	/** Opens the teacher's toolbox and taps one of its items. */
	private void toolboxItem(int id) {
		// Each tap is followed by 600 ms of app time so the toolbox is open before its item is
		// tapped.
		click(R.id.button_canvas_toolbox_switch);
		host.run(600);
		click(id);
		host.run(600);
	}

	/** A finger tap on the slide as shown, at a point from the slide's top-left corner (the space of its hotspots). */
	private void tapSlide(CanvasActivity canvas, float x, float y) {
		ImageView slide = canvas.findViewById(R.id.imageview_slide_image);
		float[] point = {0, 0};
		// Mapping (0,0) through the image matrix gives where the slide's top-left corner is drawn
		// inside the view.
		slide.getImageMatrix().mapPoints(point);
		point[0] += x;
		// The offsets are added unscaled: with the image drawn at (12,40) in a view at (100,60) in
		// the window, tapSlide(30,30) taps at (142,130).
		point[1] += y;
		int[] at = new int[2];
		slide.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0] + at[0], point[1] + at[1], 0));
		// Down and up at the same point 60 ms apart.
		canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, point[0] + at[0], point[1] + at[1], 0));
		host.step();
	}

	/** A finger drag across the screen. */
	private void drag(Activity activity, float x0, float y0, float x1, float y1) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Ten evenly spaced moves 30 ms apart: from y 450 to 150 each is 30 px higher, reaching
		// 150 at 300 ms; the up follows at 400 ms.
		for (int i = 1; i <= 10; i++) {
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 30 * i, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, x1, y1, 0));
		host.step();
	}

	/** The subscribes of the app's PollingWorker that failed so far, as it logs them. */
	private static long subscribeFailures() {
		// Counts every PollingWorker log entry whose message starts with this text, so the number
		// only grows during a test.
		return ShadowLog.getLogsForTag("PollingWorker").stream()
				.filter(log -> log.msg.startsWith("runtimeException occured via subscribeChannel")).count();
	}

	private static PopupWindow latestPopup() {
		// May be a popup that has closed; callers check isShowing.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The drawable resource of the ball at the start of the course title, or 0. */
	private static int ball(TextView title) {
		// Plain text has no spans, so no ball.
		if (!(title.getText() instanceof Spanned)) {
			return 0;
		}
		// Only spans covering the first character count, where the ball is put.
		ImageSpan[] spans = ((Spanned) title.getText()).getSpans(0, 1, ImageSpan.class);
		if (spans.length == 0) {
			return 0;
		}
		Drawable drawable = spans[0].getDrawable();
		// The Robolectric shadow records which drawable resource the drawable was loaded from,
		// matched against the ball drawables.
		return shadowOf(drawable).getCreatedFromResId();
	}

	/** The server's drawings of material 301 (GET /api/classroom/301?is_offline=1) hold one JPEG, made on slide 1. */
	private void assertJpegDrawingUploaded() throws Exception {
		// The first account of the app's type, the one signIn added in this test.
		String token = AccountManager.get(RuntimeEnvironment.getApplication())
				.peekAuthToken(AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.zalvibex.lms.sync")[0], "Full access");
		JSONObject slides = new JSONObject(get(server.getBaseUrl() + "/api/classroom/" + CLASSROOM + "?is_offline=1&access_token=" + token));
		JSONArray drawings = slides.getJSONObject("result").getJSONArray("drawing");
		assertEquals(slides.toString(), 1, drawings.length());
		assertEquals("made on slide 1", "1", drawings.getJSONObject(0).getString("related_page_no"));
		// The first image of the single drawing is fetched by its own URL.
		String image = drawings.getJSONObject(0).getJSONArray("drawing_list").getString(0);
		HttpURLConnection conn = (HttpURLConnection) new URL(image).openConnection();
		try (InputStream in = conn.getInputStream()) {
			byte[] bytes = in.readAllBytes();
			// A JPEG starts with the bytes 0xFF 0xD8; the masks are needed because Java bytes are
			// signed, so 0xFF reads as -1.
			assertTrue("a JPEG of " + bytes.length + " bytes", bytes.length > 100 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
		}
	}

	private static String get(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// getInputStream throws on an error status, so a failed request fails the test.
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void clickText(String text) {
		View view = findText(host.top().getWindow().getDecorView(), text);
		assertNotNull(text + " in " + screenText(), view);
		View child = view;
		// child always holds the view just below p, so at a list it is the list's direct child and
		// its position can be looked up.
		for (ViewParent p = view.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
			if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int position = list.getPositionForView(child);
				// A list row is tapped through performItemClick, which calls the list's item click
				// listener.
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				host.step();
				return;
			}
		}
		// Outside a list, the nearest clickable view at or above the text is clicked.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		host.step();
	}

	/**
	 * Student1's tablet on the classroom channel as its PollingWorker listens, through the student's own
	 * ClientRequest: subscribed from now on, it keeps every message body it gets.
	 */
	private class StudentTablet extends Thread {
		/**
		 * Its own request, so its Etag and subscription are separate from those of the app under
		 * test.
		 */
		private final ClientRequest request = new ClientRequest();
		/**
		 * Filled by this thread and read by the test thread in await, so a list that allows both
		 * without locking.
		 */
		private final List<JSONObject> received = new CopyOnWriteArrayList<>();
		/**
		 * Volatile so the loop sees leave's write from the test thread.
		 */
		private volatile boolean listening = true;
		/**
		 * Read and written only on the test thread, in await.
		 */
		private int taken;

		StudentTablet() {
			request.subscribeChannel(CLASSROOM, STUDENT); // the first call only takes the Etag
			// A daemon thread, so one still blocked in a poll cannot keep the JVM alive.
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			while (listening) {
				try {
					// Each message's body is itself a JSON string, parsed into the object await
					// inspects.
					JSONArray messages = new JSONObject(request.subscribeChannel(CLASSROOM, STUDENT)).getJSONArray("messages");
					for (int i = 0; i < messages.length(); i++) {
						received.add(new JSONObject(messages.getJSONObject(i).getString("body")));
					}
				} catch (Exception e) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException stop) {
						return;
					}
				}
			}
		}

		/** The next message with this action after the ones already taken, waiting up to 15 s for it. */
		JSONObject await(String action) throws Exception {
			long end = System.currentTimeMillis() + 15000;
			// Steps the app between scans so it can send, for up to 15 s of wall time.
			while (System.currentTimeMillis() < end) {
				for (int i = taken; i < received.size(); i++) {
					if (action.equals(received.get(i).getString("action"))) {
						// Messages of other actions before the match are passed over for good:
						// with [ScreenSwitch, HeadsUp] and taken 0, await("HeadsUp") sets taken to
						// 2, so a later await("ScreenSwitch") cannot see the first.
						taken = i + 1;
						return received.get(i);
					}
				}
				host.step();
			}
			throw new AssertionError(action + " not received; got " + received);
		}

		void leave() {
			// Clearing the flag ends the loop after the current poll; terminateConnection is
			// called on the tablet's own request, and the interrupt ends a retry sleep at once.
			listening = false;
			request.terminateConnection();
			interrupt();
		}
	}
}
