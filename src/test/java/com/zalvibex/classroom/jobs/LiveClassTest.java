package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.request.ClientRequest;
import com.zalvibex.classroom.service.BroadcastServiceImpl;
import com.zalvibex.classroom.ui.widget.AbsDrawView;
import com.zalvibex.classroom.ui.widget.SlideImageView;

import lmsstub.LmsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The live class: the teacher's tablet drives it, each student's tablet follows through the long-poll channel.
 * The app runs as one side; the other side's messages are published by that side's own code (BroadcastServiceImpl)
 * through the server's channel.
 */
public class LiveClassTest extends AppTestBase {

	/**
	 * J15, J33: the teacher enters the session: slides with images, the channel polled, MaterialChange, heart-beats.
	 * In the start's graphics mode, where the slide is really decoded.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void teacherEntersSessionLoadsSlidesAnnouncesMaterialAndBeats() throws Exception {
		CanvasActivity canvas = enterAsTeacher();
		assertEquals("1 / 3", pagingText(canvas));
		assertPixelsOf("circle.png", slideBitmap(canvas));
		assertTrue(app().getClientPollingWorker().isAlive());
		// the worker's If-Modified-Since is an HTTP date: English names, the time in GMT
		assertTrue("subscribed", host.runUntil(() -> server.lastIfModifiedSince() != null, 10000));
		// Parsing fails with an exception if the header has non-English names or a layout other
		// than RFC 1123.
		java.time.Instant since = java.time.ZonedDateTime.parse(server.lastIfModifiedSince(),
				java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
		// Ten minutes of tolerance allow for clock differences while still catching a time zone
		// offset.
		assertTrue(server.lastIfModifiedSince(), Math.abs(Duration.between(since, java.time.Instant.now()).toMinutes()) < 10);
		assertTrue("MaterialChange", host.runUntil(() -> lastMessage("301", "MaterialChange") != null, 10000));
		assertEquals("301", lastMessage("301", "MaterialChange").getJSONObject("content").getString("channelID"));
		// Advancing the paused main looper by 10 s runs the posts delayed up to then, which is
		// what lets the heart-beat be sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue("HeartBeat", host.runUntil(() -> lastMessage("301", "HeartBeat") != null, 10000));
		// Only a student's session sends the MUTE key broadcasts.
		assertTrue("keys stay free for the teacher", broadcastsSent().stream().noneMatch(a -> a.contains("MUTE")));
	}

	/** J35: a waiting student (course on a cache box) registers, is taken into the canvas by MaterialChange, keys locked. */
	@Test
	public void waitingStudentIsTakenIntoCanvasRegistersAndLocksKeys() throws Exception {
		// Port 0 lets the cache box take any free port.
		LmsServer cacheBox = LmsServer.start(0, Paths.get("stubs/server/data.json"));
		serveWithCacheBox(cacheBox.getBaseUrl());
		try {
			signIn(STUDENT);
			openMaterial("Light basics");
			clickInDialog(R.id.button_confirm_yes);
			assertEquals(View.VISIBLE, host.top().findViewById(R.id.textview_waiting_guide).getVisibility());
			// Arrival is registered on the main server's roster even though the course polls the
			// cache box.
			assertTrue("registered", host.runUntil(() -> arrived(server, studentToken(), "301"), 10000));
			// The cache box issues its own token, so the student logs in there too before asking
			// its roster.
			String boxToken = login(cacheBox, STUDENT);
			assertTrue("subscribed", host.runUntil(() -> arrived(cacheBox, boxToken, "301"), 10000));
			new BroadcastServiceImpl(new ClientRequest(), "301").changeMaterial("301", 0);
			assertTrue("canvas", waitFor(CanvasActivity.class, 20000));
			CanvasActivity canvas = (CanvasActivity) host.top();
			assertTrue("slide image", host.runUntil(() -> slideBitmap(canvas) != null, 20000));
			assertTrue(broadcastsSent().toString(), broadcastsSent().containsAll(
					List.of("android.intent.action.MUTE_HOME_KEY", "android.intent.action.MUTE_MENU_KEY")));
		} finally {
			// This runs whether or not the assertions held, before the cache box goes away.
			ServiceContext.updateLongPollMaster();
			cacheBox.stop();
		}
	}

	/** J16: swipe, preview strip and a tap on the title each send the page; an activity page is not sent. */
	@Test
	public void teacherPagesBySwipePreviewStripAndResend() throws Exception {
		CanvasActivity canvas = enterAsTeacher();
		View slide = canvas.getSlideImageView();
		swipe(slide, -1, 0);
		assertEquals("2 / 3", pagingText(canvas)); // an activity page: not sent
		swipe(slide, -1, 0);
		assertEquals("3 / 3", pagingText(canvas));
		swipe(slide, 0, -1); // up: the preview strip
		View pager = canvas.findViewById(R.id.pager_preview_list);
		assertTrue("preview strip", host.runUntil(() -> pager.findViewWithTag("previewImage0") != null, 5000));
		pager.findViewWithTag("previewImage0").performClick();
		host.step();
		assertEquals("1 / 3", pagingText(canvas));
		View title = canvas.findViewById(R.id.textview_course_detail);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point 100 ms apart make a tap that resends the current
		// page.
		title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		title.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(host.runUntil(() -> pagesSent("301").size() == 3, 5000));
		// The swipe to page 3 sends 3, the preview tap on page 1 sends 1, and the title tap
		// resends 1. Page 2 was skipped as an activity page.
		assertEquals("[3, 1, 1]", pagesSent("301").toString());
	}

	/** J36: the student follows the page; the old slide goes out and is blanked while the new one loads. */
	@Test
	public void studentFollowsTeachersPageWithSlideAnimation() throws Exception {
		CanvasActivity canvas = joinAsStudent();
		View slide = canvas.getSlideImageView();
		Bitmap first = slideBitmap(canvas);
		assertNotNull(painted(slide));
		// page 3's image is not at hand: the app's prefetch of it is over, and its cache file gone
		assertTrue("prefetch over", host.runUntil(() -> prefetched("square.png"), 10000));
		// Without the cache file the app must fetch page 3's image from the server, which is what
		// the held lock delays.
		assertTrue(slideCacheFile("square.png").delete());
		// Holding the server's lock stalls its reply for page 3's image. That keeps the blank,
		// cleared slide in view long enough to be asserted before the new one arrives.
		synchronized (server) { // the server is slow to send the new page's image
			new BroadcastServiceImpl(new ClientRequest(), "301").changeSlidePage("301", 3);
			// the old page slides out and is cleared (clearImageBitmap()) while the new one loads
			assertTrue("page", host.runUntil(() -> "3 / 3".equals(pagingText(canvas)) && painted(slide) == null, 10000));
		}
		// The comparison is by identity: a new decode of page 3 is a different Bitmap object from
		// page 1's.
		assertTrue("page image", host.runUntil(() -> slideBitmap(canvas) != first && painted(slide) != null, 10000));
	}

	/** J35/J36: a student still waiting when the teacher pages is taken straight to that page. */
	@Test
	public void studentJoiningLateIsTakenToTheTeachersPage() throws Exception {
		waitAsStudent();
		new BroadcastServiceImpl(new ClientRequest(), "301").changeSlidePage("301", 3);
		assertTrue("canvas", waitFor(CanvasActivity.class, 20000));
		CanvasActivity canvas = (CanvasActivity) host.top();
		assertTrue(host.runUntil(() -> "3 / 3".equals(pagingText(canvas)) && slideBitmap(canvas) != null, 20000));
	}

	/** J17: a material switch is announced where the students poll; later pages go to the new material's channel. */
	@Test
	public void teacherSwitchesMaterialAndAnnouncesItOnTheClassChannel() throws Exception {
		CanvasActivity canvas = enterAsTeacher();
		Bitmap first = slideBitmap(canvas);
		canvas.findViewById(R.id.button_canvas_toolbox_switch).performClick();
		host.step();
		canvas.findViewById(R.id.button_toolbox_slide_toggle).performClick();
		clickItem("Colours");
		assertTrue("MaterialChange to the class", host.runUntil(() -> lastMessage("301", "MaterialChange") != null
				&& "302".equals(lastMessage("301", "MaterialChange").optJSONObject("content").optString("channelID")), 10000));
		assertTrue("new slides", host.runUntil(() -> "302".equals(app().getSelectedClassroom().getClassroomId())
				&& slideBitmap(canvas) != first && "1 / 3".equals(pagingText(canvas)), 10000));
		swipe(canvas.getSlideImageView(), -1, 0);
		swipe(canvas.getSlideImageView(), -1, 0);
		assertTrue("pages on the new channel", host.runUntil(() -> pagesSent("302").size() == 2, 5000));
		assertEquals("[1, 3]", pagesSent("302").toString()); // the reload re-sends its page, then the swipes
		// No page after the switch goes to the old channel.
		assertTrue(pagesSent("301").isEmpty());
	}

	/** J17: the student takes the material named by MaterialChange and then polls its channel. */
	@Test
	public void studentFollowsTeacherToAnotherMaterial() throws Exception {
		CanvasActivity canvas = joinAsStudent();
		Bitmap first = slideBitmap(canvas);
		new BroadcastServiceImpl(new ClientRequest(), "301").changeMaterial("302", 0);
		assertTrue("material", host.runUntil(() -> "302".equals(app().getSelectedClassroom().getClassroomId())
				&& slideBitmap(canvas) != first, 10000));
		assertTrue("polls the new channel", host.runUntil(() -> arrived(server, studentToken(), "302"), 15000));
		new BroadcastServiceImpl(new ClientRequest(), "302").changeSlidePage("302", 3);
		assertTrue("page on the new channel", host.runUntil(() -> "3 / 3".equals(pagingText(canvas)), 15000));
	}

	/** J18: pen (colour, width, alpha), rectangle, circle, eraser and clear are sent; a revisited slide redraws its strokes. */
	@Test
	public void teacherDrawsShapesErasesClearsAndGetsStrokesBackOnTheSlide() throws Exception {
		CanvasActivity canvas = enterAsTeacher();
		openPalette(canvas);
		GridView colours = (GridView) canvas.findViewById(R.id.palette_color);
		colours.performItemClick(colours.getChildAt(3), 3, 3); // blue
		((SeekBar) canvas.findViewById(R.id.palette_stroke)).setProgress(2); // thick
		canvas.findViewById(R.id.palette_tool_pen_alpha).performClick();
		AbsDrawView draw = canvas.getDrawView();
		stroke(draw, 100, 100, 200, 150);
		canvas.findViewById(R.id.palette_square).performClick();
		stroke(draw, 300, 100, 400, 200);
		canvas.findViewById(R.id.palette_circle).performClick();
		stroke(draw, 500, 300, 560, 300);
		canvas.findViewById(R.id.palette_eraser).performClick();
		stroke(draw, 100, 100, 200, 150);
		assertTrue(host.runUntil(() -> strokesSent("301").size() == 4, 5000));
		// The circle's radius is the drag length: 500,300 to 560,300 gives r60. A path is reported
		// by its first and last points.
		assertEquals("[draw path #0000FF THICK alpha 100,100..200,150, draw rectangle #0000FF THICK 300,100..400,200, "
				+ "draw circle #0000FF THICK 500,300 r60, erase path #0000FF THICK 100,100..200,150]", strokesSent("301").toString());

		swipe(canvas.getSlideImageView(), -1, 0);
		// The history is reset before returning, so only the redraw of the slide's strokes is
		// counted.
		forgetDrawn(draw);
		swipe(canvas.getSlideImageView(), 1, 0); // back on the slide: its strokes are drawn again
		// Paths come first, then rectangles, then circles, whatever the drawing order, so the
		// eraser's path is second. Pen alpha shows only on the path (a100); the rectangle and
		// circle keep a255. THICK maps to w10, and the eraser draws w30 whatever the pen width.
		assertTrue(drawn(draw), host.runUntil(() -> drawn(draw).equals("path #0000FF a100 w10; path w30 clear; "
				+ "rect 300,100..400,200 #0000FF a255 w10; circle 500,300 r60 #0000FF a255 w10; "), 5000));

		openPalette(canvas);
		canvas.findViewById(R.id.palette_action_clear).performClick();
		assertTrue(host.runUntil(() -> lastMessage("301", "CanvasClean") != null, 5000));
		assertTrue(blank(draw));
		// Clearing also empties the slide's stored strokes, so a revisit would draw nothing back.
		assertTrue(canvas.getSelectedSlide().getScriptList().isEmpty());
	}

	/** J18: the student replays each stroke with its pen and clears with the teacher. */
	@Test
	public void studentReplaysTeachersStrokesAndClear() throws Exception {
		CanvasActivity canvas = joinAsStudent();
		AbsDrawView draw = canvas.getDrawView();
		// Strokes drawn while the canvas opened are forgotten, so only the replayed ones are
		// compared.
		forgetDrawn(draw);
		BroadcastServiceImpl teacher = new BroadcastServiceImpl(new ClientRequest(), "301");
		teacher.drawCanvas(script("draw", "\"type\":\"path\",\"paint_color\":\"#0000FF\",\"stroke_width\":\"THICK\",\"paint_alpha\":true,"
				+ "\"points\":[{\"x\":100,\"y\":100},{\"x\":150,\"y\":125},{\"x\":200,\"y\":150}]"));
		teacher.drawCanvas(script("draw", "\"type\":\"rectangle\",\"paint_color\":\"#FF0000\",\"stroke_width\":\"THIN\",\"paint_alpha\":false,"
				+ "\"x1\":300,\"y1\":100,\"x2\":400,\"y2\":200"));
		teacher.drawCanvas(script("draw", "\"type\":\"circle\",\"paint_color\":\"#00FF00\",\"stroke_width\":\"NORMAL\",\"paint_alpha\":false,"
				+ "\"radius\":60,\"x\":500,\"y\":300"));
		teacher.drawCanvas(script("erase", "\"type\":\"path\",\"paint_color\":\"#00FF00\",\"stroke_width\":\"NORMAL\",\"paint_alpha\":false,"
				+ "\"points\":[{\"x\":100,\"y\":100},{\"x\":200,\"y\":150}]"));
		// Widths follow the sent stroke_width: THIN w3, NORMAL w6, THICK w10. The NORMAL erase
		// still draws w30.
		assertTrue(drawn(draw), host.runUntil(() -> drawn(draw).equals("path #0000FF a100 w10; path w30 clear; "
				+ "rect 300,100..400,200 #FF0000 a255 w3; circle 500,300 r60 #00FF00 a255 w6; "), 10000));
		assertFalse(blank(draw));
		teacher.cleanCanvas();
		assertTrue("cleared", host.runUntil(() -> blank(draw), 10000));
	}

	// ---- helpers ----

	private MainApplication app() {
		return (MainApplication) RuntimeEnvironment.getApplication();
	}

	private List<String> broadcastsSent() {
		List<String> sent = new ArrayList<>();
		// Every broadcast the application has sent is listed, in order, by action only.
		for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
			sent.add(intent.getAction());
		}
		return sent;
	}

	/** The teacher opens "Light basics" and joins its session: the canvas with its first slide. */
	private CanvasActivity enterAsTeacher() throws Exception {
		signIn(TEACHER);
		openMaterial("Light basics");
		clickInDialog(R.id.button_confirm_yes);
		assertTrue("canvas", waitFor(CanvasActivity.class, 20000));
		CanvasActivity canvas = (CanvasActivity) host.top();
		assertTrue("slide image", host.runUntil(() -> slideBitmap(canvas) != null, 20000));
		return canvas;
	}

	/** A student joins the session of "Light basics": the waiting screen, its worker polling the class channel. */
	private void waitAsStudent() throws Exception {
		signIn(STUDENT);
		openMaterial("Light basics");
		clickInDialog(R.id.button_confirm_yes);
		assertTrue("subscribed", host.runUntil(() -> arrived(server, studentToken(), "301"), 10000));
	}

	private String studentToken() {
		// The account type and token type must match those the app stores its token under, or null
		// comes back.
		return AccountManager.get(app()).peekAuthToken(new Account(STUDENT, "com.zalvibex.lms.sync"), "Full access");
	}

	/** A student joins "Light basics", waits, and the teacher starts it: the student's canvas on its first slide. */
	private CanvasActivity joinAsStudent() throws Exception {
		waitAsStudent();
		new BroadcastServiceImpl(new ClientRequest(), "301").changeMaterial("301", 0);
		assertTrue("canvas", waitFor(CanvasActivity.class, 20000));
		CanvasActivity canvas = (CanvasActivity) host.top();
		assertTrue("slide image", host.runUntil(() -> slideBitmap(canvas) != null, 20000));
		return canvas;
	}

	/** Drawing box, then its pen item: the palette. */
	private void openPalette(CanvasActivity canvas) {
		canvas.findViewById(R.id.button_canvas_drawingbox_switch).performClick();
		View box = canvas.findViewById(R.id.circlelayout_canvas_drawingbox);
		assertTrue("drawing box", host.runUntil(() -> box.getVisibility() == View.VISIBLE, 5000));
		canvas.findViewById(R.id.button_drawingbox_drawing).performClick();
		assertTrue("palette", host.runUntil(() -> canvas.findViewById(R.id.palette_color) != null, 5000));
	}

	private void openMaterial(String material) {
		host.launch();
		assertTrue("main screen", waitFor(MainRealActivity.class, 20000));
		clickItem("Science 101");
		clickItem("Chapter 1: Light");
		clickItem(material);
	}

	/** Clicks the list row that shows the text, as a finger would. */
	private void clickItem(String text) {
		assertTrue(text, host.runUntil(() -> findText(host.top().getWindow().getDecorView(), text) != null, 20000));
		View row = findText(host.top().getWindow().getDecorView(), text);
		View child = row;
		ViewParent parent = row.getParent();
		// The text must sit inside an AdapterView; otherwise the climb passes the root and fails
		// with a NullPointerException.
		while (!(parent instanceof AdapterView)) {
			child = (View) parent;
			parent = parent.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) parent;
		// The position is looked up for the list's direct child, not for the text view found.
		int position = list.getPositionForView(child);
		list.performItemClick(child, position, list.getItemIdAtPosition(position));
		host.step();
	}

	/** A quick swipe across the view (dx -1: to the left, the next page; dy -1: upwards). */
	private void swipe(View view, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		// For dx -1 the touch starts at x 700, moves to 600, 500 and 400, and lifts at 350. For dy
		// -1 it starts at y 400 and lifts at 200.
		float x = 500 - dx * 200;
		float y = 300 - dy * 100;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * 100 * i, y + dy * 50 * i, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + dx * 350, y + dy * 200, 0));
		host.step();
	}

	/** A pen stroke from one point to another. */
	private void stroke(View view, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		// Four moves at quarter steps, e.g. 100,100 to 200,150 passes 125,112.5, 150,125 and
		// 175,137.5. The last move already reaches the end point the lift repeats.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4,
					y1 + (y2 - y1) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		host.step();
	}

	/** The bitmap SlideImageView paints (its onDraw draws only this). */
	private static Bitmap painted(View slide) {
		try {
			// The field name is looked up reflectively; renaming it in SlideImageView fails here
			// at run time.
			Field field = SlideImageView.class.getDeclaredField("imgBitmap");
			field.setAccessible(true);
			return (Bitmap) field.get(slide);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the drawing layer's canvas has drawn since forgetDrawn: its paths, then rectangles, then circles. */
	private static String drawn(AbsDrawView draw) {
		ShadowCanvas canvas = shadowOf(drawCanvas(draw));
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < canvas.getPathPaintHistoryCount(); i++) {
			out.append("path ").append(paint(canvas.getDrawnPathPaint(i))).append("; ");
		}
		for (int i = 0; i < canvas.getRectPaintHistoryCount(); i++) {
			ShadowCanvas.RectPaintHistoryEvent rect = canvas.getDrawnRect(i);
			out.append(String.format("rect %.0f,%.0f..%.0f,%.0f ", rect.left, rect.top, rect.right, rect.bottom))
					.append(paint(rect.paint)).append("; ");
		}
		for (int i = 0; i < canvas.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = canvas.getDrawnCircle(i);
			out.append(String.format("circle %.0f,%.0f r%.0f ", circle.centerX, circle.centerY, circle.radius))
					.append(paint(circle.paint)).append("; ");
		}
		return out.toString();
	}

	private static void forgetDrawn(AbsDrawView draw) {
		shadowOf(drawCanvas(draw)).resetCanvasHistory();
	}

	/** Whether the drawing layer is wiped: no stroke left on its bitmap. */
	private static boolean blank(AbsDrawView draw) {
		Bitmap bitmap = draw.getCurrentBitmap();
		// The shadow bitmap's description lists the drawing calls made on it, so a stroke is
		// caught here even when it leaves no pixel set.
		if (shadowOf(bitmap).getDescription().contains("Path")) {
			return false;
		}
		// Only every 5th column and row is sampled; a mark lying wholly between sample points
		// counts as blank.
		for (int x = 0; x < bitmap.getWidth(); x += 5) {
			for (int y = 0; y < bitmap.getHeight(); y += 5) {
				if (bitmap.getPixel(x, y) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	private static android.graphics.Canvas drawCanvas(AbsDrawView draw) {
		try {
			// Reflective lookup: renaming "currentCanvas" in AbsDrawView fails here at run time.
			Field field = AbsDrawView.class.getDeclaredField("currentCanvas");
			field.setAccessible(true);
			return (android.graphics.Canvas) field.get(draw);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String paint(Paint paint) {
		// A Xfermode on the paint marks the eraser, so only its width is shown. Otherwise the
		// colour is masked to RGB and alpha is shown on its own, e.g. "#0000FF a100 w10".
		return paint.getXfermode() != null ? String.format("w%.0f clear", paint.getStrokeWidth())
				: String.format("#%06X a%d w%.0f", paint.getColor() & 0xFFFFFF, paint.getAlpha(), paint.getStrokeWidth());
	}

	/** A stroke as the teacher's AbsDrawView.getPathScript writes it. */
	private static JSONObject script(String action, String content) throws Exception {
		// This gives the shape {"content":{...},"action":...} that drawCanvas publishes.
		return new JSONObject("{\"content\":{" + content + "},\"action\":\"" + action + "\"}");
	}

	private static String pagingText(CanvasActivity canvas) {
		return ((TextView) canvas.findViewById(R.id.textview_slide_paging_info)).getText().toString();
	}

	private static Bitmap slideBitmap(CanvasActivity canvas) {
		// Null while the slide has no drawable or one that is not a BitmapDrawable, which the
		// waits rely on.
		return canvas.getSlideImageView().getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) canvas.getSlideImageView().getDrawable()).getBitmap() : null;
	}

	/** The page numbers of the SlideChange messages on the channel, in order. */
	private List<Integer> pagesSent(String channel) {
		List<Integer> pages = new ArrayList<>();
		for (JSONObject message : channelMessages(channel)) {
			if ("SlideChange".equals(message.optString("action"))) {
				pages.add(message.optJSONObject("content").optInt("pageNo"));
			}
		}
		return pages;
	}

	/** The draw and erase messages on the channel, each as action, shape, pen and where. */
	private List<String> strokesSent(String channel) {
		List<String> strokes = new ArrayList<>();
		for (JSONObject message : channelMessages(channel)) {
			String action = message.optString("action");
			JSONObject c = message.optJSONObject("content");
			if ("draw".equals(action) || "erase".equals(action)) {
				String type = c.optString("type");
				String where = "path".equals(type) ? at(c.optJSONArray("points").optJSONObject(0)) + ".."
						+ at(c.optJSONArray("points").optJSONObject(c.optJSONArray("points").length() - 1))
						: "rectangle".equals(type) ? c.optInt("x1") + "," + c.optInt("y1") + ".." + c.optInt("x2") + "," + c.optInt("y2")
						: c.optInt("x") + "," + c.optInt("y") + " r" + c.optInt("radius");
				strokes.add(action + " " + type + " " + c.optString("paint_color") + " " + c.optString("stroke_width")
						+ (c.optBoolean("paint_alpha") ? " alpha " : " ") + where);
			}
		}
		return strokes;
	}

	private static String at(JSONObject point) {
		return point.optInt("x") + "," + point.optInt("y");
	}

	/** The latest message of that action on the channel, read from the server without waiting. */
	private JSONObject lastMessage(String channel, String action) {
		JSONObject found = null;
		for (JSONObject message : channelMessages(channel)) {
			if (action.equals(message.optString("action"))) {
				found = message;
			}
		}
		return found;
	}

	/** Every message kept on the channel: asks for the current Etag first, so the server never holds the request. */
	private List<JSONObject> channelMessages(String channel) {
		List<JSONObject> messages = new ArrayList<>();
		try {
			// The first request uses an Etag far beyond any real one only to learn the channel's
			// current Etag. An Etag of "0" means nothing has been published yet, and a second
			// request since "0" would then be held waiting, so the empty list is returned instead.
			String etag = subscribe(channel, "999999999999").getString("etag");
			if (!"0".equals(etag)) {
				JSONArray array = subscribe(channel, "0").getJSONArray("messages");
				for (int i = 0; i < array.length(); i++) {
					// Each kept message carries its payload as a JSON string in "body", so it is
					// parsed a second time.
					messages.add(new JSONObject(array.getJSONObject(i).getString("body")));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return messages;
	}

	private JSONObject subscribe(String channel, String since) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + "/longpoll/subscribe?id=" + channel
				+ "&username=observer").openConnection();
		// "since" goes in If-None-Match; the Etag of the reply is copied into the returned JSON as
		// "etag".
		conn.setRequestProperty("If-None-Match", since);
		JSONObject reply = new JSONObject(read(conn));
		reply.put("etag", conn.getHeaderField("Etag"));
		return reply;
	}

	/** The server again, from a copy of data.json in which the course names a cache box (its long-poll server). */
	private void serveWithCacheBox(String url) throws Exception {
		ObjectNode data = (ObjectNode) new ObjectMapper().readTree(new File("stubs/server/data.json"));
		((ObjectNode) data.get("courses").get(0)).put("longpoll_url", url);
		Path dir = Files.createTempDirectory(Paths.get("target"), "data");
		new ObjectMapper().writeValue(dir.resolve("data.json").toFile(), data);
		// The copy's data.json lives in a new directory, so its "files" is linked back to the
		// stub's files to serve the same slides.
		Files.createSymbolicLink(dir.resolve("files"), Paths.get("stubs/server/files").toAbsolutePath());
		// The server restarts on the same port, so the base URL the app already holds still
		// reaches it; the field then refers to the new instance.
		int port = server.getPort();
		server.stop();
		server = LmsServer.start(port, dir.resolve("data.json"));
	}

	/** Whether that server counts a student as arrived in the classroom (the teacher's roster). */
	private static boolean arrived(LmsServer at, String token, String classroomId) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(at.getBaseUrl() + "/api/classroom/student?classroom_id="
					+ classroomId + "&access_token=" + token).openConnection();
			return new JSONObject(read(conn)).getJSONObject("result").getInt("student_arrived_count") > 0;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** An access token from that server. */
	private static String login(LmsServer at, String user) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(at.getBaseUrl() + "/oauth/token?grant_type=password&username="
				+ user + "&password=" + PASSWORD).openConnection();
		return new JSONObject(read(conn)).getString("access_token");
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
