package com.zalvibex.classroom.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.zalvibex.classroom.AppHost;
import com.zalvibex.classroom.AppTestBase;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.CanvasActivityStudent;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.service.android.PrefetchImageService;
import com.zalvibex.classroom.service.android.ScreenCaptureService;
import com.zalvibex.util.ImageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J43 offline caching, J34 recording, J45 shutdown, J46 crash reporting, J47 restore after process death. */
public class SystemJobsTest extends AppTestBase {

	/**
	 * J43: slides prefetched into the cache are shown without the server; leaving learning clears the cache.
	 * In the start's graphics mode, where the cached slide is really decoded.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void prefetchedSlidesShowOfflineAndLeavingLearningClearsThem() throws Exception {
		// Slide 1 is already shown when this returns.
		studyLightBasics(STUDENT);
		// slide 1 is on the screen already, slide 2 is a question (no image): slide 3 is fetched ahead
		assertTrue("slide 3 prefetched", host.runUntil(() -> prefetched("square.png"), 10000));

		server.stop(); // offline from here on
		ImageView slide = (ImageView) host.top().findViewById(R.id.imageview_slide_image);
		// Slide 3 must end up as a different drawable from this one, so a stale image cannot pass.
		Drawable first = slide.getDrawable();
		swipeToNextSlide();
		assertTrue(screenText(), waitForText("2 / 3", 10000));
		swipeToNextSlide();
		assertTrue(screenText(), waitForText("3 / 3", 10000));
		assertTrue("slide 3 from the cache", host.runUntil(() -> slide.getDrawable() != null && slide.getDrawable() != first, 10000));
		// A pixel comparison works only in native graphics mode, where the bitmap is really
		// decoded.
		assertPixelsOf("square.png", ((BitmapDrawable) slide.getDrawable()).getBitmap());

		host.top().onBackPressed();
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(waitFor(MainRealActivity.class, 10000));
		// Leaving learning must remove every prefetched slide of the material.
		assertFalse(slideCacheFile("circle.png").exists() || slideCacheFile("square.png").exists());
	}

	/**
	 * checkAndUpdateMaterial / checkAndUpdateActivity (classroom.db): a material's cached slides and a question's
	 * cached subject image go when its lastmodify changed, not before.
	 */
	@Test
	public void changedMaterialOrQuestionLosesItsCachedImages() throws Exception {
		studyLightBasics(STUDENT);
		assertTrue(host.runUntil(() -> prefetched("square.png"), 10000));
		File slide3 = slideCacheFile("square.png");
		Files.write(slide3.toPath(), new byte[] {1}); // a mark: a prefetch keeps a cached file, fetches a missing one

		reopenLightBasicsFromToolbox();
		// The prefetch must be over before checking, otherwise an unfinished one could still
		// rewrite the mark.
		assertTrue("prefetch over", host.runUntil(() -> !host.isRunning(PrefetchImageService.class), 10000));
		// Still one byte long: the cached file was kept, not fetched again.
		assertEquals("unchanged material keeps its cache", 1, slide3.length());

		// Changes 301's lastmodify on the server.
		server.touch("301");
		reopenLightBasicsFromToolbox();
		assertTrue("changed material's cache is cleared and fetched again", host.runUntil(() -> slide3.length() > 1, 10000));

		// the question's detail, as a pulled-in student's screen fetches it
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		// This is the cache file for question 401's subject image at that URL.
		File subject = ImageUtil.getImageCacheFile("401", app, server.getBaseUrl() + "/upload/session/question.png",
				ImageUtil.CACHE_TYPE.SUBJECT_CACHE);
		Files.write(subject.toPath(), new byte[] {1});
		// The question is unchanged, so this fetch must leave the marked file alone.
		assertEquals("401", app.getCourseService().getCourseActivityByCourseIdSynchronized("301", "401", app).getActivityId());
		assertTrue("unchanged question keeps its cache", subject.exists());
		server.touch("401");
		app.getCourseService().getCourseActivityByCourseIdSynchronized("301", "401", app);
		assertFalse("changed question's cache is cleared", subject.exists());
	}

	/**
	 * J34: the teacher's toolbox "record" item records the lesson's screen (and voice) into the chapter's video and
	 * replays it. The device's parts are stand-ins (stubs/jni, stubs/device, stubs/assets) and Debian's su and ffmpeg.
	 */
	@Test
	public void teacherRecordsTheScreenOfAChapterAndReplaysIt() throws Exception {
		List<File> made = mkdirs(new File("/data/data/com.zalvibex.classroom")); // the app's folder, as installing makes it
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the tablet's SD card
		try {
			openRecordTool();

			startRecording();
			// the teacher's voice, as the recorder writes it (Robolectric's MediaRecorder writes nothing)
			File folder = new File(Environment.getExternalStorageDirectory(), "dopodits/course_video");
			// One second of a 440 Hz tone as AAC, under the file name the app merges as the voice.
			run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "aac", "-y",
					new File(folder, "audio_temp.mp4").getPath());
			host.run(1000); // a second of the lesson

			click(R.id.button_audio_file_stop_and_save);
			clickInDialog(R.id.button_confirm_yes);
			// This is false as soon as stopping is confirmed, before the video is made.
			assertFalse("the stopped service stops capturing", ScreenCaptureService.isStarted());
			assertTrue(dialogText(), waitForDialogText("The video has been saved.", 60000));
			// The file is named after chapter 201.
			File video = new File(folder, "out_201.mp4");
			// ffprobe prints one codec type per stream. Joined, "video,audio" means exactly a
			// video stream followed by an audio stream.
			assertEquals("screen and voice", "video,audio",
					run("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", video.getPath())
							.trim().replace("\n", ","));
			clickInDialog(R.id.button_alert_yes);

			click(R.id.button_audio_file_replay);
			ViewGroup layout = (ViewGroup) host.top().findViewById(R.id.fragment_tools_audio_file_layout);
			// The player is the last view added to the tool's layout.
			VideoView player = (VideoView) layout.getChildAt(layout.getChildCount() - 1);
			assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
			assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

			click(R.id.button_audio_file_replay); // again while it plays, then stop
			click(R.id.button_audio_file_stop_play);
			assertEquals(ShadowVideoView.STOP, shadowOf(player).getCurrentVideoState());
			// Stopping must remove the player from the layout.
			for (int i = 0; i < layout.getChildCount(); i++) {
				assertFalse("no player left", layout.getChildAt(i) instanceof VideoView);
			}

			// recording again, and the class left before the screen checks on the service
			click(R.id.button_audio_file_stop_and_save);
			clickInDialog(R.id.button_confirm_yes);
			host.top().onBackPressed();
			clickInDialog(R.id.button_confirm_yes);
			assertTrue(waitFor(MainRealActivity.class, 10000));
			// This runs past the screen's 500 ms service check, which now happens after the class
			// is left.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		} finally {
			// The directories in made are deleted innermost first, because a non-empty directory
			// is not deleted.
			new File("/data/data/com.zalvibex.classroom/ffmpeg").delete();
			for (int i = made.size() - 1; i >= 0; i--) {
				made.get(i).delete();
			}
		}
	}

	/**
	 * J34: a recording whose frames ffmpeg cannot make into a video, or whose voice it cannot merge, is reported as
	 * not saved; the frames of a recording whose video was not made are kept.
	 */
	@Test
	public void failedRecordingsAreReportedAndKeepTheirFrames() throws Exception {
		List<File> made = mkdirs(new File("/data/data/com.zalvibex.classroom"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			openRecordTool();
			File folder = new File(Environment.getExternalStorageDirectory(), "dopodits/course_video");

			// the first frames are missing: ffmpeg finds no frame to start from
			startRecording();
			// Once frame 6 exists, frames 1 to 5 were written and can be removed.
			assertTrue(host.runUntil(() -> new File(folder, "img0006.png").exists(), 10000));
			for (int i = 1; i <= 5; i++) {
				new File(folder, String.format("img%04d.png", i)).delete();
			}
			click(R.id.button_audio_file_stop_and_save);
			clickInDialog(R.id.button_confirm_yes);
			assertTrue(dialogText(), waitForDialogText("Failed to save the video.", 60000));
			assertTrue("the frames are kept", new File(folder, "img0006.png").exists());
			clickInDialog(R.id.button_alert_yes);

			// the recorder wrote an empty voice file: the video is made, the merge fails
			startRecording();
			// A zero-byte voice file makes the video but fails the merge.
			Files.write(new File(folder, "audio_temp.mp4").toPath(), new byte[0]);
			click(R.id.button_audio_file_stop_and_save);
			clickInDialog(R.id.button_confirm_yes);
			assertTrue(dialogText(), waitForDialogText("Failed to save the video.", 60000));
			// A failed merge leaves no output video.
			assertFalse(new File(folder, "out_201.mp4").exists());
		} finally {
			new File("/data/data/com.zalvibex.classroom/ffmpeg").delete();
			for (int i = made.size() - 1; i >= 0; i--) {
				made.get(i).delete();
			}
		}
	}

	/** Signs the teacher in and opens the toolbox's record tool in the class of "Colours". */
	private void openRecordTool() throws Exception {
		signIn(TEACHER);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		openMaterial("Colours");
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(waitFor(CanvasActivity.class, 10000));
		click(R.id.button_canvas_toolbox_switch);
		host.top().findViewById(R.id.button_toolbox_record_toggle).performClick();
		assertTrue(screenText(), waitForText("Start recording", 10000));
	}

	/** Starts recording from the record tool, once the service captures. */
	private void startRecording() throws InterruptedException {
		click(R.id.button_audio_file_stop_and_save);
		clickInDialog(R.id.button_confirm_yes);
		// the service is up well before the screen checks on it (500 ms later)
		long end = System.currentTimeMillis() + 10000;
		// Polls in wall-clock time every 10 ms for up to 10 s. The service starts apart from the
		// main looper.
		while (!ScreenCaptureService.isStarted() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(screenText(), waitForText("Stop recording", 10000));
	}

	/** J45: the shutdown broadcast unlocks the keys a live session locked and closes every open screen. */
	@Test
	public void shutdownUnlocksKeysAndClosesEveryScreen() throws Exception {
		signIn(STUDENT);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		openMaterial("Colours"); // not public: straight into the class session
		clickInDialog(R.id.button_confirm_yes);
		assertTrue(waitFor(CanvasActivity.class, 10000));
		// Entering the class session locked the home key.
		assertTrue(broadcast("android.intent.action.MUTE_HOME_KEY"));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// top() is null once every screen has finished.
		assertTrue("every screen closed", host.runUntil(() -> host.top() == null, 10000));
		assertTrue(broadcast("android.intent.action.UNMUTE_HOME_KEY"));
		assertTrue(broadcast("android.intent.action.UNMUTE_MENU_KEY"));
	}

	/** J46: every screen starts the crash reporter (its stand-in), and the app goes on. */
	@Test
	public void everyScreenStartsTheCrashReporter() throws Exception {
		// Clears the log so that only this test's starts are counted.
		ShadowLog.clear();
		signIn(STUDENT);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		long started = ShadowLog.getLogsForTag("Crittercism").stream().filter(log -> log.msg.startsWith("init ")).count();
		// Other screens start the reporter too, so MainRealActivity must be the only one here that
		// logs "init ".
		assertEquals("one start, by MainRealActivity", 1, started);
	}

	/**
	 * J47: the process is killed while a teacher studies "Light basics"; back in the task, the canvas finishes at
	 * once and the main screen brings back the user, chapter, material and slide it saved, leaves study mode and
	 * shows the courses again.
	 */
	@Test
	public void afterProcessDeathTheMainScreenBringsBackWhatItSaved() throws Exception {
		signIn(TEACHER);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		Activity main = host.top();
		openMaterial("Light basics");
		clickInDialog(R.id.button_confirm_another);
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		assertTrue(screenText(), waitForText("1 / 3", 10000));
		Activity canvas = host.top();
		// Android saves each screen's state as it goes to the background, then kills the process
		Bundle mainState = savedState(main);
		Bundle canvasState = savedState(canvas);
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		// These lines clear the in-memory state the way a new process starts, leaving only the
		// saved bundles.
		app.setLoginUser(null);
		app.setSelectedCourseChapter(null);
		app.setSelectedClassroom(null);
		app.setSelectedSlide(0);
		app.IS_STUDY_MODE = false;
		MainApplication.UserEmail = "";

		// the user returns: the canvas comes back first and finishes at once
		ActivityController<CanvasActivityStudent> restoredCanvas = Robolectric
				.buildActivity(CanvasActivityStudent.class, canvas.getIntent()).create(canvasState);
		// With the app state gone, the canvas cannot continue and must finish in onCreate.
		assertTrue(restoredCanvas.get().isFinishing());
		restoredCanvas.destroy();
		// then the main screen, which gets the canvas's cancelled result before it resumes
		ActivityController<MainRealActivity> restoredMain = Robolectric.buildActivity(MainRealActivity.class, main.getIntent())
				.create(mainState).start().restoreInstanceState(mainState).postCreate(mainState);
		// The result arrives before resume, as it does for an activity brought back under a
		// finished child.
		shadowOf(restoredMain.get()).receiveResult(canvas.getIntent(), Activity.RESULT_CANCELED, new Intent());
		restoredMain.resume().visible();

		assertEquals(TEACHER, MainApplication.getLoginUser().getUserEmail());
		assertEquals("teacher", MainApplication.getLoginUser().getUserPermission());
		assertEquals("201", app.getSelectedCourseChapter().getCourseChapterId());
		assertEquals("301", app.getSelectedClassroom().getClassroomId());
		assertEquals(1, app.getSelectedSlide());
		// Restoring must not bring study mode back.
		assertFalse(app.IS_STUDY_MODE);
		assertTrue(host.runUntil(() -> AppHost.visibleTexts(restoredMain.get().getWindow().getDecorView()).contains("Science 101"), 20000));
		// Leaving study mode gives the teacher's role back.
		assertEquals(USER_ROLE.TEACHER, MainApplication.getLoginUser().getUserRole());
	}

	// ---- helpers ----

	/** Runs a program of the machine's and returns what it printed. */
	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A non-zero exit fails the test, with the program's output as the message.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/** Makes the folder and its missing parents; returns those it made, outermost first. */
	private static List<File> mkdirs(File dir) {
		List<File> made = new ArrayList<>();
		// Walks up until an existing folder. If only /data exists, this yields [/data/data,
		// /data/data/com.zalvibex.classroom].
		for (File f = dir; f != null && !f.exists(); f = f.getParentFile()) {
			made.add(0, f);
		}
		dir.mkdirs();
		return made;
	}

	/** The activity's saved state, as it comes back to a new process (through a Parcel). */
	private static Bundle savedState(Activity activity) {
		Bundle state = new Bundle();
		((AbsCustomActivity) activity).onSaveInstanceState(state);
		Parcel parcel = Parcel.obtain();
		// The Parcel round trip keeps only what survives process death. Reading starts from
		// position 0.
		parcel.writeBundle(state);
		parcel.setDataPosition(0);
		// The test's class loader lets the app's own parcelable values be read back.
		Bundle restored = parcel.readBundle(SystemJobsTest.class.getClassLoader());
		parcel.recycle();
		return restored;
	}

	private boolean broadcast(String action) {
		// Matches any broadcast sent so far in the test, not only the latest one.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> action.equals(intent.getAction()));
	}

	private void openMaterial(String material) {
		StudyModeTest.clickRow(host, "Science 101");
		assertTrue(screenText(), waitForText("Chapter 1: Light", 10000));
		StudyModeTest.clickRow(host, "Chapter 1: Light");
		assertTrue(screenText(), waitForText(material, 10000));
		StudyModeTest.clickRow(host, material);
	}


	private void studyLightBasics(String user) throws Exception {
		signIn(user);
		host.launch();
		assertTrue(waitForText("Science 101", 20000));
		openMaterial("Light basics");
		clickInDialog(R.id.button_confirm_another); // "Study mode"
		assertTrue(waitFor(CanvasActivityStudent.class, 10000));
		assertTrue(screenText(), waitForText("1 / 3", 10000));
	}

	/** Material list (toolbox "slide") → "Light basics": the slides are fetched again. */
	private void reopenLightBasicsFromToolbox() {
		click(R.id.button_canvas_toolbox_switch);
		host.top().findViewById(R.id.button_toolbox_slide_toggle).performClick();
		assertTrue(screenText(), host.runUntil(() -> findText(host.top().getWindow().getDecorView(), "Light basics") != null, 10000));
		ImageView slide = (ImageView) host.top().findViewById(R.id.imageview_slide_image);
		Drawable before = slide.getDrawable();
		StudyModeTest.clickRow(host, "Light basics");
		// A new drawable shows the slides were fetched again, not left on screen.
		assertTrue("slide 1 shown again", host.runUntil(() -> slide.getDrawable() != null && slide.getDrawable() != before, 10000));
	}

	private void swipeToNextSlide() {
		android.view.View slide = host.top().findViewById(R.id.imageview_slide_image);
		long t = android.os.SystemClock.uptimeMillis();
		slide.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 700, 300, 0));
		slide.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, 500, 300, 0));
		slide.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, 300, 300, 0));
		host.step();
	}
}
