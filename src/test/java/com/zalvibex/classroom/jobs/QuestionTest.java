/*
 * Robolectric tests of a live class's questions, driven from both ends. In the teacher tests the
 * app is the teacher. It shows, starts, stops, reviews and publishes a question, and a
 * ChannelListener thread records what it publishes on the classroom channel. In the student tests
 * the app is the student, and a BroadcastServiceImpl built in the test plays the teacher on the
 * same channel. Answers reach the app's screens or the stub server, and the tests check them
 * there. Each step runs the app through the host until a condition holds or WAIT runs out.
 */
package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalvibex.classroom.AppHost;
import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.activity.QuestionCreateActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivityStudent;
import com.zalvibex.classroom.model.OptionAnswer;
import com.zalvibex.classroom.model.QuestionCourseActivity;
import com.zalvibex.classroom.request.ClientRequest;
import com.zalvibex.classroom.service.BroadcastServiceImpl;
import com.zalvibex.classroom.ui.widget.FontFitTextButton;
import com.zalvibex.classroom.ui.widget.FontFitTextView;
import com.zalvibex.classroom.ui.widget.ZoomableImageView;
import com.zalvibex.library.accountmanager.authenticator.ServerAuthenticate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Questions in a live class: the teacher shows, runs and publishes a question, the students answer it.
 * One side is the app; the other side publishes on the classroom channel with its own code.
 */
public class QuestionTest extends AppTestBase {
	/**
	 * Upper bound in milliseconds for every runUntil, waitFor and await; a condition still false
	 * after 20 s fails its assertion.
	 */
	private static final long WAIT = 20000;

	/**
	 * Set only by listenTo, so it stays null in tests that never listen to a channel.
	 */
	private ChannelListener listener;

	/**
	 * Ends the listener thread after each test so its polling does not carry into the next test's
	 * channel.
	 */
	@After
	public void stopListener() {
		if (listener != null) {
			listener.finish();
		}
	}

	// ---- teacher (the app) ----

	@Test
	public void teacherShowsQuestionFromActivityList() throws Exception {
		// teacherShows opens the list of "Light basics", which listens on channel 301, so
		// ActivityShowing must name that channel and question 401.
		QuestionShowingActivity qsa = teacherShows("Light basics", "Primary colours");
		assertTrue(screenText(), screenText().contains("Which are primary colours of light?"));
		JSONObject showing = listener.await("ActivityShowing", WAIT);
		assertEquals("401", showing.getString("activityID"));
		assertEquals("301", showing.getString("channelID"));
		assertEquals(qsa, host.top());
	}

	@Test
	public void teacherShowsQuestionFromActivitySlide() throws Exception {
		// The slide route starts on the canvas; the listener is attached only once the canvas is
		// up, so earlier messages are not counted.
		enterSession(TEACHER, "Light basics");
		assertTrue(waitFor(CanvasActivity.class, WAIT));
		CanvasActivity ca = (CanvasActivity) host.top();
		listenTo("301");
		// The slide counter shows the first of three slides before the swipe, which proves the
		// slides are loaded.
		assertTrue(screenText(), waitForText("1 / 3", WAIT));
		// A leftward swipe from x 700 to 300 moves to the next slide, whose confirm panel offers
		// to enter the question.
		fling(ca.getSlideImageView(), 700, 300);
		View confirm = ca.findViewById(R.id.parent_layout_confirm_enter_activity);
		assertTrue(screenText(), host.runUntil(() -> confirm.getVisibility() == View.VISIBLE, WAIT));
		assertTrue(screenText(), screenText().contains("Primary colours"));
		click(R.id.button_confirm_enter_activity);
		assertTrue(waitFor(QuestionShowingActivity.class, WAIT));
		assertEquals("401", listener.await("ActivityShowing", WAIT).getString("activityID"));
	}

	/**
	 * Native graphics so the photo really decodes and the preview really draws.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void teacherCreatesVoteQuestionWithPhotoAndCountdown() throws Exception {
		// Submitting with an empty subject must be refused with a toast, and the create screen
		// must stay on top.
		Activity qca = openQuestionCreate();
		// no subject yet: the question is not created
		click(R.id.button_question_create_submit);
		clickInDialog(R.id.button_confirm_yes);
		assertEquals("Please enter the question.", ShadowToast.getTextOfLatestToast());
		assertEquals(qca, host.top());
		((EditText) qca.findViewById(R.id.textview_question_create_subject)).setText("Which colour is the sky?");
		// the camera app writes the photo where it is asked to and answers OK
		qca.findViewById(R.id.button_question_create_photopicker_camera).performClick();
		// The camera intent carries the target Uri in EXTRA_OUTPUT; the test plays the camera by
		// writing there itself.
		ShadowActivity.IntentForResult camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Files.copy throws if the target file already exists, so this relies on the app asking
		// for a fresh path.
		java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/server/files/question.png"), new File(photo.getPath()).toPath());
		shadowOf(qca).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// One step lets the result handler load the photo before the countdown controls are
		// touched.
		host.step();
		((CheckBox) qca.findViewById(R.id.checkbox_activity_create_countdown_enabled)).performClick();
		((Spinner) qca.findViewById(R.id.spinner_activity_create_countdown_sec)).setSelection(0);
		// With countdown enabled, spinner position 0 is shown later as "Time limit: 10 seconds".
		host.step();
		click(R.id.button_question_create_submit);
		// the photo is saved for sending before the screen is next drawn: the preview still draws it
		holdingBackgroundWork(() -> dialog().findViewById(R.id.button_confirm_yes).performClick()).forEach(Runnable::run);
		// Drawing the preview after the held save work has run checks that the saved photo is
		// still drawable.
		View preview = qca.findViewById(R.id.imageview_question_preview);
		preview.draw(new Canvas(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));
		assertTrue(waitFor(QuestionShowingActivity.class, WAIT));
		QuestionShowingActivity qsa = (QuestionShowingActivity) host.top();
		JSONObject showing = listener.await("ActivityShowing", WAIT);
		// The new question's id is known only to the app, so the message is compared against the
		// selected activity.
		String id = qsa.getMyApplication().getSelectedActivity().getActivityId();
		assertEquals(id, showing.getString("activityID"));
		assertTrue(showing.getBoolean("cacheboxStore"));
		assertTrue(screenText(), screenText().contains("Which colour is the sky?"));
		assertTrue(screenText(), screenText().contains("Time limit: 10 seconds"));
		// The photo sent with the question is stored under a name built from the id, for example
		// activity_77.jpg for id 77.
		assertTrue(qsa.getMyApplication().getSelectedActivity().getActivityImage().endsWith("activity_" + id + ".jpg"));
	}

	/** Back on the question screen: a server file naming no server, or the teacher's account after another, restart nothing. */
	@Test
	public void teacherComesBackToQuestionCreationWithOddServerFileOrAnotherAccountFirst() throws Exception {
		// Each pass writes server.txt and leaves and returns; the screen must survive both the
		// empty line and a line naming no server.
		Activity qca = openQuestionCreate();
		for (String firstLine : new String[] {"", "classroom_host"}) {
			java.nio.file.Files.writeString(new File(Environment.getExternalStorageDirectory(), "server.txt").toPath(), firstLine);
			host.leaveAndReturn();
			assertEquals(qca, host.top());
		}
		// The device is reset to the stub server before the account order is changed.
		AppHost.prepareDevice(server.getBaseUrl());
		AccountManager manager = AccountManager.get(qca);
		// The teacher's account is removed and added again after a student account, so it is no
		// longer the first account of this type.
		Account teacher = manager.getAccountsByType("com.zalvibex.lms.sync")[0];
		manager.removeAccountExplicitly(teacher);
		manager.addAccountExplicitly(new Account(STUDENT, teacher.type), PASSWORD, null);
		manager.addAccountExplicitly(teacher, PASSWORD, null);
		host.leaveAndReturn();
		assertEquals(qca, host.top());
	}

	/** A drawing question's screen is up before its background picture has come; the picture follows. */
	@Test
	public void teacherSeesDrawingQuestionBeforeItsBackgroundHasCome() throws Exception {
		// The teacher opens the list of "Colours", which holds the drawing question "Rainbow".
		openActivityList("Colours");
		assertTrue(screenText(), waitForText("Rainbow", WAIT));
		// The first hold keeps the work started by the tap; running it inside the second hold lets
		// the screen come up while its picture load is held back.
		List<Runnable> choosing = holdingBackgroundWork(() -> clickListItem("Rainbow"));
		List<Runnable> loading = holdingBackgroundWork(() -> {
			choosing.forEach(Runnable::run);
			assertTrue(waitFor(QuestionShowingActivity.class, WAIT));
		});
		View parent = ((QuestionShowingActivity) host.top()).getParentLayout();
		// At this point the background cannot be a bitmap yet, because its loading task has not
		// run.
		assertFalse(parent.getBackground() instanceof BitmapDrawable);
		// Releasing the held load must end in a bitmap background with a real bitmap.
		loading.forEach(Runnable::run);
		assertTrue(host.runUntil(() -> parent.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) parent.getBackground()).getBitmap() != null, WAIT));
	}

	/**
	 * Start, resend, stop, resend: the channel must show two ActivityStart messages and the resend
	 * after stopping repeats ActivityEnd instead.
	 */
	@Test
	public void teacherStartsStopsAndResendsAnswering() throws Exception {
		QuestionShowingActivity qsa = teacherShows("Light basics", "Primary colours");
		// The examine button starts answering, publishes ActivityStart and turns into a Stop
		// button.
		qsa.getExamineButton().performClick();
		assertEquals("401", listener.await("ActivityStart", WAIT).getString("activityID"));
		assertEquals("Stop", qsa.getExamineButton().getText().toString());
		assertEquals(View.VISIBLE, qsa.findViewById(R.id.parentview_questoin_showing).getVisibility());
		// a tap on the course title sends the question's state again
		click(R.id.textview_course_detail);
		// Index 1 is the second ActivityStart, the one the title tap resends.
		listener.await("ActivityStart", 1, WAIT);
		qsa.getExamineButton().performClick();
		clickInDialog(R.id.button_confirm_yes);
		// Stopping needs the confirm dialog; only then is ActivityEnd sent and the question marked
		// finished.
		assertEquals("401", listener.await("ActivityEnd", WAIT).getString("activityID"));
		assertTrue(qsa.isExamineFinished());
		click(R.id.textview_course_detail);
		listener.await("ActivityEnd", 1, WAIT);
		// After stopping, the second title tap resent ActivityEnd, so only two starts exist.
		assertEquals(2, listener.of("ActivityStart").size());
	}

	@Test
	public void teacherSeesAnswersArrive() throws Exception {
		// One student answers 501, 502 and 504. The counts become 1 for those options and 0 for
		// 503. With two students in the class, that gives Replied 1 and No reply 1.
		QuestionShowingActivity qsa = teacherShows("Light basics", "Primary colours");
		qsa.getExamineButton().performClick();
		listener.await("ActivityStart", WAIT);
		// The student sent the answer set that teacherPublishesResults marks as correct (every
		// option but 503), so the tally after stopping reads Correct 1.
		studentAnswers("301", "401", "multiple_choice", "501", "502", "504");
		TextView red = qsa.getAnswerCountViewMap().get("501");
		assertTrue(host.runUntil(() -> "1".equals(red.getText().toString()), WAIT));
		assertEquals("1", qsa.getAnswerCountViewMap().get("504").getText().toString());
		assertEquals("0", qsa.getAnswerCountViewMap().get("503").getText().toString());
		assertTrue(screenText(), screenText().contains("Replied: 1"));
		assertTrue(screenText(), screenText().contains("No reply: 1"));
		qsa.getExamineButton().performClick();
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(screenText(), waitForText("Correct: 1", WAIT));
		// Tapping the no-reply count lists the student who did not answer; the correction button
		// lists the one who did.
		click(R.id.textview_activity_no_reply_count);
		assertTrue(screenText(), screenText().contains("Sue Student"));
		click(R.id.button_question_showing_correction);
		assertTrue(screenText(), screenText().contains("Sam Student"));
	}

	@Test
	public void teacherPublishesResults() throws Exception {
		// Here the student answers 501 and 503, so the published counts are 1 for those two and 0
		// for the other two of the four options.
		QuestionShowingActivity qsa = teacherShows("Light basics", "Primary colours");
		qsa.getExamineButton().performClick();
		listener.await("ActivityStart", WAIT);
		studentAnswers("301", "401", "multiple_choice", "501", "503");
		assertTrue(waitForText("Replied: 1", WAIT));
		qsa.getExamineButton().performClick();
		clickInDialog(R.id.button_confirm_yes);
		// The publish button appears only after the stop is confirmed.
		assertTrue(host.runUntil(() -> qsa.getPublishButton().getVisibility() == View.VISIBLE, WAIT));
		qsa.getPublishButton().performClick();
		JSONObject result = listener.await("ActivityResult", WAIT);
		assertEquals("401", result.getString("activityID"));
		JSONArray data = result.getJSONArray("answerData");
		assertEquals(4, data.length());
		for (int i = 0; i < data.length(); i++) {
			JSONObject option = data.getJSONObject(i);
			String optionId = option.getString("answerID");
			// Each option is checked by id, and the id is the assertion message, so a failure
			// names the option.
			assertEquals(optionId, optionId.equals("501") || optionId.equals("503") ? 1 : 0, option.getInt("answerCount"));
			// Only 503 is not a right answer; every other option must carry isAnswer true.
			assertEquals(optionId, !optionId.equals("503"), option.getBoolean("isAnswer"));
		}
		// the counts stay shown on the teacher's screen
		assertEquals(View.VISIBLE, qsa.getAnswerCountViewMap().get("502").getVisibility());
	}

	@Test
	public void teacherReviewsDrawingAnswersAndPicksOne() throws Exception {
		// The drawing question 404 of classroom 302 is shown and started before any answer exists.
		QuestionShowingActivity qsa = teacherShows("Colours", "Rainbow");
		qsa.getExamineButton().performClick();
		listener.await("ActivityStart", WAIT);
		// The drawing is uploaded as the student with id 2, and the returned hex id is what a
		// graffiti answer carries.
		String hex = qsa.getMyApplication().getCourseService().uploadImage(student("2", "Sam Student"), "302",
				android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888),
				com.zalvibex.classroom.service.CourseService.IMAGE_TYPE.ACTIVITY, "404", qsa);
		assertNotNull(hex);
		studentAnswers("302", "404", "graffiti", hex);
		// The reply map is keyed by student id, so key "2" means this answer arrived.
		assertTrue(host.runUntil(() -> qsa.getReplyContentMap().containsKey("2"), WAIT));
		qsa.getExamineButton().performClick();
		clickInDialog(R.id.button_confirm_yes);
		// Ending a drawing question opens a popup that reviews the answers in a grid.
		assertTrue(host.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
				&& shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing(), WAIT));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(AppHost.visibleTexts(popup).toString(), AppHost.visibleTexts(popup).contains("1 answers"));
		android.widget.GridView grid = popup.findViewById(R.id.gridview_ansers_images);
		// The grid row is built from its adapter, then clicked, which picks this drawing and
		// publishes it.
		View cell = grid.getAdapter().getView(0, null, grid);
		assertTrue(AppHost.visibleTexts(cell).toString(), AppHost.visibleTexts(cell).contains("Sam Student"));
		grid.performItemClick(cell, 0, 0);
		host.step();
		JSONObject result = listener.await("ActivityResult", WAIT);
		// The published result names the picked drawing by its hex id and names its author.
		assertEquals(hex, result.getString("drawingImageUrl"));
		assertEquals("Sam Student", result.getString("instanceFullname"));
		assertTrue(screenText(), screenText().contains("Answer of Sam Student"));
	}

	@Test
	public void teacherZoomsQuestionImage() throws Exception {
		QuestionShowingActivity qsa = teacherShows("Light basics", "Primary colours");
		// The preview must have laid out before its centre can be computed for the tap.
		ImageView preview = findPreview(qsa);
		assertTrue(host.runUntil(() -> preview.getWidth() > 0, WAIT));
		// The tap lands on the draw view at the preview's centre; the app answers with a zoom
		// message and hides the small preview.
		tap(qsa.getDrawView(), preview.getLeft() + preview.getWidth() / 2, preview.getTop() + preview.getHeight() / 2);
		JSONObject zoom = listener.await("ActivityImageZoom", WAIT);
		assertTrue(zoom.getBoolean("isZoom"));
		assertEquals("401", zoom.getString("activityID"));
		assertEquals(View.GONE, preview.getVisibility());
	}

	@Test
	public void teacherShowsOrHidesTheSubjectOfADrawingQuestion() throws Exception {
		// This test runs the question through start and stop with nobody answering, then returns
		// to it.
		QuestionShowingActivity qsa = teacherShows("Colours", "Rainbow");
		qsa.getExamineButton().performClick();
		listener.await("ActivityStart", WAIT);
		qsa.getExamineButton().performClick();
		clickInDialog(R.id.button_confirm_yes);
		// nobody answered: the review window says so, and the teacher goes back to the question
		assertTrue(host.runUntil(() -> dialog() != null
				&& AppHost.visibleTexts(dialog().getWindow().getDecorView()).contains("There are no answers yet."), WAIT));
		// The alert is dismissed first; the answer-mode popup behind it then offers the way back
		// to the question.
		clickInDialog(R.id.button_alert_yes);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.button_activity_answer_mode_go_back).performClick();
		host.step();
		View subject = qsa.findViewById(R.id.parentview_questoin_showing_subject);
		Button toggle = qsa.findViewById(R.id.button_activity_show_subject);
		// Back on a drawing question, the subject is hidden and a toggle is shown for it.
		assertEquals(View.VISIBLE, toggle.getVisibility());
		assertEquals(View.GONE, subject.getVisibility());
		toggle.performClick();
		// The first toggle tap sends isZoom false and the subject stays hidden.
		assertFalse(listener.await("ActivityImageZoom", WAIT).getBoolean("isZoom"));
		assertEquals(View.GONE, subject.getVisibility());
		toggle.performClick();
		// The second tap sends isZoom true and shows the subject with its text.
		assertTrue(listener.await("ActivityImageZoom", 1, WAIT).getBoolean("isZoom"));
		assertEquals(View.VISIBLE, subject.getVisibility());
		assertTrue(screenText(), screenText().contains("Draw a rainbow."));
	}

	// ---- student (the app) ----

	@Test
	public void questionPopsUpOnWaitingStudentInTheTeachersState() throws Exception {
		// The student is only waiting in class; no question screen is open yet.
		joinAsStudent("Light basics", "301");
		// the teacher starts answering a question this student has not been shown yet
		teacher("301").startAnswerQuestion("402", "301");
		assertTrue(waitFor(QuestionShowingActivityStudent.class, WAIT));
		QuestionShowingActivityStudent qsas = (QuestionShowingActivityStudent) host.top();
		assertTrue(screenText(), screenText().contains("What travels fastest?"));
		assertTrue(qsas.isExamineStarted());
		// Option ids double as view ids, which is how option() finds the button.
		assertTrue(option(qsas, "505").isEnabled());
		assertTrue(button(qsas, "Send").isEnabled());
	}

	@Test
	public void studentOptionsUnlockAndLockWithTheTeacher() throws Exception {
		// The student is switched to question 401 but answering has not started, so the options
		// are locked.
		QuestionShowingActivityStudent qsas = studentOnQuestion("Light basics", "301", "401");
		BroadcastServiceImpl teacher = teacher("301");
		Button red = option(qsas, "501");
		assertFalse(red.isEnabled());
		teacher.startAnswerQuestion("401", "301");
		// Start unlocks the options; terminate turns Send into a disabled "Activity ended" label.
		assertTrue(host.runUntil(red::isEnabled, WAIT));
		Button send = button(qsas, "Send");
		assertEquals(View.VISIBLE, send.getVisibility());
		teacher.terminateQuestion("401", "301");
		assertTrue(host.runUntil(() -> "Activity ended".equals(send.getText().toString()), WAIT));
		assertFalse(send.isEnabled());
	}

	@Test
	public void studentAnswersMultipleChoice() throws Exception {
		// Multiple-choice taps toggle: 501, 502, 504 and then 502 again leaves 501 and 504 picked.
		QuestionShowingActivityStudent qsas = studentAnswering("Light basics", "301", "401");
		for (String id : new String[] {"501", "502", "504", "502"}) {
			option(qsas, id).performClick();
		}
		Button sendButton = button(qsas, "Send");
		send(qsas);
		// The answer reaches the stub server as a stored message, and its json_content holds the
		// whole payload.
		assertTrue(host.runUntil(() -> server.answers().size() == 1, WAIT));
		JSONObject answer = new JSONObject(server.answers().get(0).get("json_content").toString());
		assertEquals("ActivityAnswer", answer.getString("action"));
		JSONObject content = answer.getJSONObject("content");
		assertEquals("[\"501\",\"504\"]", content.getJSONArray("answerContent").toString());
		assertEquals("401", content.getString("activityID"));
		// The instance id and name are the signed-in student's, the same student id 2 used by
		// studentAnswers.
		assertEquals("2", content.getString("instanceID"));
		assertEquals("Sam Student", content.getString("instanceFullname"));
		assertTrue(host.runUntil(() -> "Sent".equals(sendButton.getText().toString()), WAIT));
	}

	@Test
	public void singleChoiceKeepsOnlyTheLastOptionTapped() throws Exception {
		// Question 402 is single choice, so tapping 506 after 505 replaces the choice and only 506
		// is sent.
		QuestionShowingActivityStudent qsas = studentAnswering("Light basics", "301", "402");
		option(qsas, "505").performClick();
		option(qsas, "506").performClick();
		send(qsas);
		assertTrue(host.runUntil(() -> server.answers().size() == 1, WAIT));
		JSONObject content = new JSONObject(server.answers().get(0).get("json_content").toString()).getJSONObject("content");
		assertEquals("[\"506\"]", content.getJSONArray("answerContent").toString());
	}

	@Test
	public void sendingWithNoOptionShowsTheFailureNotice() throws Exception {
		// With nothing picked, Send fails locally: no answer reaches the server and Send and the
		// options stay enabled.
		QuestionShowingActivityStudent qsas = studentAnswering("Light basics", "301", "402");
		send(qsas);
		assertTrue(screenText(), waitForText("Failed to send the answer.", WAIT));
		Button again = button(qsas, "Send");
		assertTrue(again.isEnabled());
		assertTrue(option(qsas, "505").isEnabled());
		assertEquals(0, server.answers().size());
	}

	/** The drawing question's background is drawn for the screen (1024x552); the drawing is sent on it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void studentAnswersDrawingQuestionWithUploadedImage() throws Exception {
		// The data of question 404 gets the 1024x552 picture as its background before the student
		// joins.
		serveData(data -> question(data, "404").put("bg", "screen.png"));
		QuestionShowingActivityStudent qsas = studentAnswering("Colours", "302", "404");
		View drawView = qsas.getDrawView();
		// Touches only draw once the view has a size.
		assertTrue(host.runUntil(() -> drawView.getWidth() > 0, WAIT));
		long now = SystemClock.uptimeMillis();
		// Down, move and up at 100, 200 and 300 px draw one stroke, so the sent drawing is not
		// empty.
		drawView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		drawView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 200, 150, 0));
		drawView.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 300, 200, 0));
		send(qsas);
		assertTrue(host.runUntil(() -> server.answers().size() == 1, WAIT));
		JSONObject content = new JSONObject(server.answers().get(0).get("json_content").toString()).getJSONObject("content");
		assertEquals("graffiti", content.getString("actType"));
		// A graffiti answer carries the uploaded image's hex id as its only entry.
		String hex = content.getJSONArray("answerContent").getString(0);
		java.net.HttpURLConnection image = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl()
				+ "/api/classroom/answer?size=large&hex_id=" + hex + "&access_token=" + teacherToken()).openConnection();
		// Fetching that id with a teacher token proves the drawing was stored on the server.
		assertEquals(200, image.getResponseCode());
	}

	/** The drawing question starts on the student's screen before its background picture has come; the picture follows. */
	@Test
	public void studentStartsDrawingQuestionBeforeItsBackgroundHasCome() throws Exception {
		QuestionShowingActivityStudent qsas = studentOnQuestion("Colours", "302", "404");
		BroadcastServiceImpl teacher = teacher("302");
		// Only the start message is let through; the background load it triggers is held until the
		// started screen is checked.
		List<Runnable> loading = holdingBackgroundWork(() -> {
			teacher.startAnswerQuestion("404", "302");
			assertTrue(host.runUntil(qsas::isExamineStarted, WAIT));
		});
		View parent = qsas.getParentLayout();
		assertFalse(parent.getBackground() instanceof BitmapDrawable);
		loading.forEach(Runnable::run);
		assertTrue(host.runUntil(() -> parent.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) parent.getBackground()).getBitmap() != null, WAIT));
	}

	@Test
	public void countdownWindowSendsTheAnswerWhenTimeIsUp() throws Exception {
		// A choice question with a 2-second countdown; the student never presses Send.
		String id = createQuestion("301", "choice", "Quick one", 2);
		QuestionShowingActivityStudent qsas = studentAnswering("Light basics", "301", id);
		Button first = firstOption(qsas);
		// Picking one option and waiting is enough: when time is up the countdown sends the answer
		// itself, with consumedSec 2.
		first.performClick();
		assertTrue(host.runUntil(() -> server.answers().size() == 1, WAIT));
		JSONObject content = new JSONObject(server.answers().get(0).get("json_content").toString()).getJSONObject("content");
		assertEquals("[\"" + first.getId() + "\"]", content.getJSONArray("answerContent").toString());
		assertEquals(2, content.getInt("consumedSec"));
	}

	/** On a screen of density 2 the question's subject and an option too long for its button shrink, in pixels, until they fit. */
	@Test
	@Config(qualifiers = "+xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void studentsSubjectAndOptionsShrinkToFitOnADenseScreen() throws Exception {
		// A long subject forces the subject view to shrink.
		serveData(data -> question(data, "401").put("subject", "Which of these colours of light, mixed in equal parts, give white light?"));
		QuestionShowingActivityStudent qsas = studentAnswering("Light basics", "301", "401");
		TextView subject = qsas.findViewById(R.id.textview_question_showing_subject); // 28sp (56 px) in a box 220 px high
		// Option 503's label does not fit the button at full size, so it must shrink too.
		Button yellow = option(qsas, "503"); // at 32sp (64 px) two lines of a button 96 px high
		assertTrue(subject instanceof FontFitTextView && yellow instanceof FontFitTextButton);
		// drawFrame runs inside the condition so each poll measures after a fresh layout; both
		// sizes must end below their full pixel sizes and fit.
		boolean fitted = host.runUntil(() -> drawFrame() && fits(subject) && subject.getTextSize() < 56
				&& fits(yellow) && yellow.getTextSize() < 64, WAIT);
		assertTrue("subject " + subject.getTextSize() + ", option " + yellow.getTextSize(), fitted);
	}

	/** A photo wider than the answer window is scaled to the window's width in its own proportions. */
	@Test
	public void studentsWidePhotoKeepsItsProportions() throws Exception {
		// A drawing question with no countdown, created on the server before the student is moved
		// to it.
		String id = createQuestion("302", "graffiti", "Take a photo of a rainbow", 0);
		QuestionShowingActivityStudent qsas = studentAnswering("Colours", "302", id);
		// Take photo opens a popup whose camera button starts the capture intent.
		button(qsas, "Take photo").performClick();
		host.step();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.button_popup_activity_photopicker_camera).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// the camera app writes a 2400x600 photo; the app decodes it at half size, 1200x300
		Bitmap photo = Bitmap.createBitmap(2400, 600, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(qsas).receiveResult(camera.intent, Activity.RESULT_OK, null);
		host.step();
		ImageView preview = popup.getContentView().findViewById(R.id.imageview_popup_activity_photo_preview);
		assertTrue(host.runUntil(() -> preview.getDrawable() != null, WAIT));
		Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The 1200x300 decode is wider than the window, so it is scaled by 1024/1200 on both axes:
		// 300 × 1024/1200 = 256.
		assertEquals("1024x256", shown.getWidth() + "x" + shown.getHeight());
	}

	/** A pinch on the picked drawing zooms it, and lifting the fingers keeps the zoom. */
	@Test
	public void studentsPinchOnThePickedDrawingStays() throws Exception {
		// A drawing of 800x400 is big enough for a pinch to show a clear scale change.
		QuestionShowingActivityStudent qsas = studentShownPickedDrawing(800, 400);
		assertTrue("drawing shown", host.runUntil(() -> answerView(qsas) != null, WAIT));
		ZoomableImageView answer = answerView(qsas);
		// The scale before the pinch is the fitted scale; the pinch must raise it by more than 0.1
		// and the raise must survive lifting the fingers.
		float fit = scale(answer);
		// Fingers at 300 and 500 move to 300 and 700, so their gap grows from 200 to 400 px.
		pinch(answer, 300, 500, 700, 200);
		assertTrue("zoomed from " + fit + " to " + scale(answer), scale(answer) > fit + 0.1f);
	}

	@Test
	public void studentSeesCountsAndTheRightOptions() throws Exception {
		QuestionShowingActivityStudent qsas = studentAnswering("Light basics", "301", "401");
		BroadcastServiceImpl teacher = teacher("301");
		// Counts are published only to a question that has ended, so terminate comes first.
		teacher.terminateQuestion("401", "301");
		assertTrue(host.runUntil(qsas::isExamineFinished, WAIT));
		java.util.Map<String, OptionAnswer> tally = new java.util.LinkedHashMap<>();
		// The tally copies each option of the selected question, giving 503 a count of 2 and every
		// other option 1.
		for (OptionAnswer option : ((QuestionCourseActivity) qsas.getMyApplication().getSelectedActivity()).getOptionAnswerList()) {
			OptionAnswer counted = new OptionAnswer();
			counted.setAnswerId(option.getAnswerId());
			counted.setAnswerContent(option.getAnswerContent());
			counted.setAnswer(option.isAnswer());
			counted.setAnswerCount(option.getAnswerId().equals("503") ? 2 : 1);
			tally.put(option.getAnswerId(), counted);
		}
		// The tally goes to students with no picked drawing; its last argument is the count also
		// passed for a picked drawing.
		teacher.publishAnswerToStudents("201", "401", "301", tally, null, null, "", 2);
		TextView yellow = qsas.getAnswerCountViewMap().get("503");
		// Counts appear only after the publish message arrives.
		assertTrue(host.runUntil(() -> yellow.getVisibility() == View.VISIBLE, WAIT));
		assertEquals("2", yellow.getText().toString());
		assertEquals("1", qsas.getAnswerCountViewMap().get("501").getText().toString());
		List<View> views = new java.util.ArrayList<>();
		collect(qsas.findViewById(R.id.parentview_questoin_showing), views);
		List<View> ticks = new java.util.ArrayList<>();
		// The right-answer marks are the visible image views under the options panel; three
		// options are right, so there must be three.
		for (View view : views) {
			if (view instanceof ImageView && !(view instanceof Button) && view.getVisibility() == View.VISIBLE) {
				ticks.add(view);
			}
		}
		assertEquals(3, ticks.size());
	}

	/**
	 * The student ends the question "Colours" and is shown the drawing the teacher picked: one a
	 * classmate uploaded as her answer, of the given size.
	 */
	private QuestionShowingActivityStudent studentShownPickedDrawing(int width, int height) throws Exception {
		// The student answers question 404, which is then ended; the teacher's later choice
		// arrives as a published result.
		QuestionShowingActivityStudent qsas = studentAnswering("Colours", "302", "404");
		BroadcastServiceImpl teacher = teacher("302");
		teacher.terminateQuestion("404", "302");
		assertTrue(host.runUntil(qsas::isExamineFinished, WAIT));
		// The picked drawing is uploaded as the student with id 3, a classmate, in the requested
		// size.
		String hex = qsas.getMyApplication().getCourseService().uploadImage(student("3", "Sue Student"), "302",
				Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888),
				com.zalvibex.classroom.service.CourseService.IMAGE_TYPE.ACTIVITY, "404", qsas);
		// Publishing with the hex id and the author's name, and no tally, shows the drawing titled
		// with that name.
		teacher.publishAnswerToStudents("201", "404", "302", null, hex, "", "Sue Student", 2);
		assertTrue(screenText(), waitForText("Answer of Sue Student", WAIT));
		return qsas;
	}

	@Test
	public void studentSeesThePickedDrawingWithItsAuthor() throws Exception {
		// A small drawing is enough here; only the layout around it is checked.
		QuestionShowingActivityStudent qsas = studentShownPickedDrawing(64, 32);
		// the drawing takes the screen: the question's own views step aside
		assertEquals(View.INVISIBLE, qsas.findViewById(R.id.parentview_questoin_showing).getVisibility());
		assertEquals(View.GONE, qsas.findViewById(R.id.parentview_questoin_showing_subject).getVisibility());
	}

	@Test
	public void studentFollowsTheTeachersZoomAndSubject() throws Exception {
		// The student's screen follows the teacher's zoom and subject messages without any tap.
		QuestionShowingActivityStudent qsas = studentAnswering("Light basics", "301", "401");
		ImageView preview = findPreview(qsas);
		View subject = qsas.findViewById(R.id.parentview_questoin_showing_subject);
		assertEquals(View.VISIBLE, preview.getVisibility());
		BroadcastServiceImpl teacher = teacher("301");
		// Zoom hides both preview and subject; unzoom brings both back.
		teacher.toZoomPreviewImage("301", "401", true);
		assertTrue(host.runUntil(() -> preview.getVisibility() == View.GONE, WAIT));
		assertEquals(View.GONE, subject.getVisibility());
		teacher.toZoomPreviewImage("301", "401", false);
		assertTrue(host.runUntil(() -> preview.getVisibility() == View.VISIBLE, WAIT));
		assertEquals(View.VISIBLE, subject.getVisibility());
		// Hiding the subject also hides the preview, and showing it brings the subject back.
		teacher.toShowSubjectImage("201", "401", false);
		assertTrue(host.runUntil(() -> subject.getVisibility() == View.GONE, WAIT));
		assertEquals(View.GONE, preview.getVisibility());
		teacher.toShowSubjectImage("201", "401", true);
		assertTrue(host.runUntil(() -> subject.getVisibility() == View.VISIBLE, WAIT));
	}

	/**
	 * Opens the material's list, taps the question and returns its showing screen once it can be
	 * examined.
	 */
	private QuestionShowingActivity teacherShows(String material, String activityName) throws Exception {
		openActivityList(material);
		assertTrue(screenText(), waitForText(activityName, WAIT));
		clickListItem(activityName);
		assertTrue(waitFor(QuestionShowingActivity.class, WAIT));
		QuestionShowingActivity qsa = (QuestionShowingActivity) host.top();
		// the examine button shows once the class roster has come
		assertTrue(host.runUntil(() -> qsa.getExamineButton().getVisibility() == View.VISIBLE, WAIT));
		return qsa;
	}

	// ---- helpers ----

	/** The teacher in the material's session opens the toolbox's list of questions. */
	private void openActivityList(String material) throws Exception {
		// The teacher's session is entered first so the canvas exists before the toolbox is
		// opened.
		enterSession(TEACHER, material);
		assertTrue(waitFor(CanvasActivity.class, WAIT));
		// "Colours" belongs to classroom 302; any other material used here belongs to 301.
		listenTo(material.equals("Colours") ? "302" : "301");
		// The toolbox must be switched on before its question list toggle can be tapped.
		click(R.id.button_canvas_toolbox_switch);
		click(R.id.button_toolbox_activity_toggle);
	}

	/** The teacher in the session of "Light basics" opens the screen that creates a vote question. */
	private Activity openQuestionCreate() throws Exception {
		openActivityList("Light basics");
		// The create-vote button may not exist yet when the list opens, so the poll checks both
		// presence and visibility.
		assertTrue(host.runUntil(() -> host.top().findViewById(R.id.button_activities_create_vote) != null
				&& host.top().findViewById(R.id.button_activities_create_vote).getVisibility() == View.VISIBLE, WAIT));
		click(R.id.button_activities_create_vote);
		assertTrue(waitFor(QuestionCreateActivity.class, WAIT));
		return host.top();
	}

	/** The student joins the session (waiting on the main screen, or on the canvas for a material that is not public). */
	private void joinAsStudent(String material, String classroom) throws Exception {
		// Joining uses the same launcher path as the teacher, but signed in as the student.
		enterSession(STUDENT, material);
		// the student's PollingWorker is on the channel once the server counts the student as arrived
		assertTrue(host.runUntil(() -> arrived(classroom), WAIT));
	}

	/** A student in the class of the material, on the question the teacher has switched to, not yet started. */
	private QuestionShowingActivityStudent studentOnQuestion(String material, String classroom, String activity) throws Exception {
		// The student is first counted as arrived, so the switch message is not published before
		// the student listens.
		joinAsStudent(material, classroom);
		// The final false is passed as given; the screen must open but stay unstarted.
		teacher(classroom).switchToQuestionView(activity, classroom, false);
		assertTrue(waitFor(QuestionShowingActivityStudent.class, WAIT));
		return (QuestionShowingActivityStudent) host.top();
	}

	/** The question shown and started by the teacher, on the student's screen. */
	private QuestionShowingActivityStudent studentAnswering(String material, String classroom, String activity) throws Exception {
		// Starting is confirmed on the screen itself before the caller acts on it.
		QuestionShowingActivityStudent qsas = studentOnQuestion(material, classroom, activity);
		teacher(classroom).startAnswerQuestion(activity, classroom);
		assertTrue(host.runUntil(qsas::isExamineStarted, WAIT));
		return qsas;
	}

	/** The teacher's tablet: its broadcast service on the classroom channel. */
	private static BroadcastServiceImpl teacher(String classroom) {
		// A new service and request each call, so every teacher() stands alone on the channel.
		return new BroadcastServiceImpl(new ClientRequest(), classroom);
	}

	private void send(QuestionShowingActivityStudent qsas) {
		// The step lets the confirm dialog open before its yes button is clicked.
		button(qsas, "Send").performClick();
		host.step();
		clickInDialog(R.id.button_confirm_yes);
	}

	private static Button option(Activity activity, String optionId) {
		// The option id string is the button's view id, for example "501" gives view id 501.
		return activity.findViewById(Integer.parseInt(optionId));
	}

	private static Button firstOption(QuestionShowingActivityStudent qsas) {
		// The lowest count-map key is the first option; with an empty map the id stays
		// Integer.MAX_VALUE.
		int id = Integer.MAX_VALUE;
		for (String key : qsas.getAnswerCountViewMap().keySet()) {
			id = Math.min(id, Integer.parseInt(key));
		}
		return qsas.findViewById(id);
	}

	private static Button button(Activity activity, String text) {
		// Every view under the decor view is searched, hidden ones included, and the text must
		// match exactly.
		List<View> views = new java.util.ArrayList<>();
		collect(activity.getWindow().getDecorView(), views);
		List<Button> found = new java.util.ArrayList<>();
		for (View view : views) {
			if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
				found.add((Button) view);
			}
		}
		// Exactly one match is required, so duplicate labels or a missing one fail here with the
		// text in the message.
		assertEquals("button " + text, 1, found.size());
		return found.get(0);
	}

	private String teacherToken() throws Exception {
		ServerAuthenticate.OAUTH_URL = server.getBaseUrl(); // as signIn sets it, for a question made before anyone signs in
		return ServerAuthenticate.userLogin(TEACHER, PASSWORD, RuntimeEnvironment.getApplication(), "test").getAccess_token();
	}

	private boolean arrived(String classroom) {
		try {
			// Any failure, such as a login or HTTP error, counts as not arrived, so the caller's
			// poll just tries again.
			return http("GET", "/api/classroom/student?classroom_id=" + classroom + "&access_token=" + teacherToken(), null)
					.contains("\"student_arrived\":true");
		} catch (Exception e) {
			return false;
		}
	}

	/** A question as the teacher's QuestionCreateActivity makes it on the server; returns its id. */
	private String createQuestion(String classroom, String type, String subject, int countdownSec) throws Exception {
		// Only the subject is URL-encoded; the other values are plain ids, words and numbers.
		String reply = http("POST", "/api/classroom/activity", "access_token=" + teacherToken() + "&classroom_id=" + classroom
				+ "&type=" + type + "&subject=" + java.net.URLEncoder.encode(subject, "UTF-8") + "&countdown_sec=" + countdownSec);
		// The server's reply wraps the new id in result.activity_id.
		return new JSONObject(reply).getJSONObject("result").getString("activity_id");
	}

	private String http(String method, String path, String form) throws Exception {
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(server.getBaseUrl() + path).openConnection();
		// A null form sends no body; a form is written URL-encoded as the request body.
		conn.setRequestMethod(method);
		if (form != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// HttpURLConnection throws here on an error status, so callers get an exception, not an
		// error body.
		try (java.io.InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The server again, from a copy of data.json changed by edit, with a picture of the screen's size (1024x552) among its files. */
	private void serveData(java.util.function.Consumer<ObjectNode> edit) throws Exception {
		// useData gives the directory of the edited data; the blank PNG saved there is found by
		// the name put into the data.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(1024, 552, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				useData(edit).resolve("screen.png").toFile());
	}

	/** The question with the id, anywhere in the data (pages name theirs too, without its options). */
	private static ObjectNode question(JsonNode node, String id) {
		// Pages carry activity_id too, but only the question itself has option_list, so this
		// predicate skips the pages.
		return find(node, n -> id.equals(n.path("activity_id").asText()) && n.has("option_list"));
	}

	/** The student's tablet answers as QuestionShowingActivityStudent does: through its own broadcast service. */
	private void studentAnswers(String classroom, String activity, String type, String... answer) throws Exception {
		// The TreeSet sorts the answer ids and drops duplicates before sending, as the student
		// screen's own sending does.
		new BroadcastServiceImpl(new ClientRequest(), classroom).answerQuestionByStudent("2", classroom, activity,
				new TreeSet<>(java.util.Arrays.asList(answer)), 5, type, "Sam Student", STUDENT, new JSONArray());
	}

	private static com.zalvibex.classroom.model.User student(String id, String name) {
		return new com.zalvibex.classroom.model.User("student", STUDENT, id, name, "");
	}

	private static ImageView findPreview(AbsQuestionShowingActivity activity) {
		return activity.findViewById(129);
	}

	private void tap(View view, float x, float y) {
		// Down and up at the same point 50 ms apart, so the view sees a tap and not a drag.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.step();
	}

	/** Whether the text view's last line ends at least 10 px above its bottom, as the FontFit views want it. */
	private static boolean fits(TextView view) {
		android.graphics.Rect bounds = new android.graphics.Rect();
		// getLineBounds returns the last line's baseline; for a 220 px view with baseline 205 the
		// gap is 15, which fits.
		return view.getLineCount() > 0 && view.getHeight() - view.getLineBounds(view.getLineCount() - 1, bounds) > 10;
	}

	/** The answer's zoomable image view as shown, once its image is in. */
	private static ZoomableImageView answerView(Activity activity) {
		// The first shown zoomable view with an image is taken; hidden ones and those still
		// loading are skipped.
		List<View> found = new java.util.ArrayList<>();
		collect(activity.getWindow().getDecorView(), found);
		for (View view : found) {
			if (view instanceof ZoomableImageView && view.isShown() && ((ImageView) view).getDrawable() != null) {
				return (ZoomableImageView) view;
			}
		}
		return null;
	}

	private static void collect(View view, List<View> found) {
		// Pre-order: each parent is added before its children, depth first.
		found.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// The horizontal scale factor of the view's image matrix; the test only compares it before
		// and after a gesture.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers on the view: the first stays at x0, the second goes from x1 to x2, then both lift. */
	private void pinch(View view, float x0, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 goes into the action's index bits, so the pointer actions below refer to
		// the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// The first finger goes down alone; the second joins, moves and lifts, and then the first
		// lifts.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		view.dispatchTouchEvent(fingers(t, 20, MotionEvent.ACTION_POINTER_DOWN | second, x0, x1, y));
		view.dispatchTouchEvent(fingers(t, 40, MotionEvent.ACTION_MOVE, x0, x2, y));
		view.dispatchTouchEvent(fingers(t, 60, MotionEvent.ACTION_POINTER_UP | second, x0, x2, y));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x0, y, 0));
		host.step();
	}

	private static MotionEvent fingers(long t, long dt, int action, float x0, float x1, float y) {
		// Both pointers get their own coordinates; the second gets pointer id 1 to match the index
		// bits set by pinch.
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = x0;
		at[0].y = y;
		at[1].x = x1;
		at[1].y = y;
		// Two pointers, no meta state or buttons, precision 1 on both axes, and no edge flags,
		// source or flags.
		return MotionEvent.obtain(t, t + dt, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void fling(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Five moves of 80 px at 10 ms apart and an up at x − 400 form a fast leftward swipe of
		// 400 px in 60 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x - i * 80, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x - 400, y, 0));
		host.step();
	}

	/** Signs in and goes from the launcher to the material's confirm dialog, then joins the session. */
	private void enterSession(String user, String material) throws Exception {
		// Each step waits for its list row to appear before tapping it; the last tap opens the
		// material's confirm dialog.
		signIn(user);
		host.launch();
		assertTrue(screenText(), waitForText("Science 101", WAIT));
		clickListItem("Science 101");
		assertTrue(screenText(), waitForText("Chapter 1", WAIT));
		clickListItem("Chapter 1");
		assertTrue(screenText(), waitForText(material, WAIT));
		clickListItem(material);
		clickInDialog(R.id.button_confirm_yes);
	}

	private void listenTo(String channel) throws InterruptedException {
		// The field is set before starting so the @After method can stop this listener.
		listener = new ChannelListener(channel);
		listener.start();
		// Waiting for the first completed subscribe means app messages sent after this point are
		// kept.
		listener.awaitReady();
	}

	private void clickListItem(String text) {
		// The list is chosen by content, so the right one is found even when several lists are on
		// screen.
		ListView list = findList(host.top().getWindow().getDecorView(), text);
		assertNotNull("no list shows " + text + ": " + screenText(), list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are built from the adapter rather than taken from the screen, so rows outside
			// the visible part are reached too.
			View row = adapter.getView(i, null, list);
			if (AppHost.visibleTexts(row).stream().anyMatch(t -> t.contains(text))) {
				// The first matching row is clicked and the loop ends; with no match the method
				// returns without clicking.
				list.performItemClick(row, i, adapter.getItemId(i));
				host.step();
				return;
			}
		}
	}

	private static ListView findList(View view, String text) {
		// Hidden subtrees are skipped, so a list behind a hidden panel is never picked.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			ListAdapter adapter = list.getAdapter();
			// A list with no adapter is not matched but is still searched for nested views below.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (AppHost.visibleTexts(adapter.getView(i, null, list)).stream().anyMatch(t -> t.contains(text))) {
					return list;
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = findList(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Another tablet on the classroom channel: it subscribes as the app's PollingWorker does and keeps each message. */
	private class ChannelListener extends Thread {
		/**
		 * The channel id this thread subscribes to for its whole life.
		 */
		private final String channel;
		private final ClientRequest request = new ClientRequest();
		/**
		 * Written by this thread and read by the test thread, hence a copy-on-write list.
		 */
		private final List<JSONObject> messages = new CopyOnWriteArrayList<>();
		/**
		 * ready and finished are volatile because the test thread and this thread each write one
		 * and read the other.
		 */
		private volatile boolean ready;
		private volatile boolean finished;

		ChannelListener(String channel) {
			this.channel = channel;
			// Daemon, so a listener left running cannot keep the test JVM alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			// finished is checked only between subscribe calls; a call already in progress runs to
			// its end first.
			while (!finished) {
				try {
					// A fixed subscriber address is used for this listener.
					String reply = request.subscribeChannel(channel, "student2@example.com");
					// The first successful reply is dropped: it may hold messages from before the
					// test acted, and only later replies are kept.
					if (ready && reply != null && !reply.isEmpty()) {
						JSONArray array = new JSONObject(reply).getJSONArray("messages");
						for (int i = 0; i < array.length(); i++) {
							// Each message body is itself a JSON string, parsed into the object
							// that of() filters by action.
							messages.add(new JSONObject(array.getJSONObject(i).getString("body")));
						}
					}
					ready = true;
				} catch (Exception e) {
					// On any failure it waits 50 ms and subscribes again; ready stays false until
					// one subscribe succeeds.
					SystemClock.sleep(50);
				}
			}
		}

		void awaitReady() throws InterruptedException {
			// Returns only after a first subscribe has completed.
			while (!ready) {
				Thread.sleep(20);
			}
		}

		/** The content of the n-th message (0-based) with this action, waiting for it while the app runs. */
		JSONObject await(String action, int n, long millis) throws Exception {
			// The assertion message lists every kept message, so a timeout shows what did arrive
			// instead.
			assertTrue("no " + action + " #" + n + " in " + messages, host.runUntil(() -> of(action).size() > n, millis));
			return of(action).get(n).getJSONObject("content");
		}

		/**
		 * Index 0: the first message with the action.
		 */
		JSONObject await(String action, long millis) throws Exception {
			return await(action, 0, millis);
		}

		List<JSONObject> of(String action) {
			// Messages keep their arrival order, so index n is the n-th message of that action.
			List<JSONObject> found = new java.util.ArrayList<>();
			for (JSONObject m : messages) {
				if (action.equals(m.optString("action"))) {
					found.add(m);
				}
			}
			return found;
		}

		void finish() {
			// The flag is set before the connection is ended, so the loop sees it when the pending
			// subscribe returns and does not resubscribe.
			finished = true;
			request.terminateConnection();
		}
	}
}
