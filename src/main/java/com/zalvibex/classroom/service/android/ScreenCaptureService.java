/*
 * Records the screen as a numbered PNG sequence on external storage, with microphone audio
 * alongside, until the service is destroyed. onStartCommand prepares the output directory and a
 * MediaRecorder, copies an ffmpeg executable into the app data directory if it is absent, and
 * starts a TimeRunner thread unless one is running. The thread opens the framebuffer device
 * through a root shell, starts audio, then calls the native captureScreen every 50 ms with
 * img0001.png, img0002.png and so on. onDestroy stops the thread, which releases the recorder.
 */
package com.zalvibex.classroom.service.android;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.zalvibex.classroom.ScreenCaptureContext;
import com.zalvibex.util.AssetsUtil;
import com.zalvibex.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ScreenCaptureService extends Service {

	private static final String TAG = ScreenCaptureService.class
			.getSimpleName();

	/**
	 * Static so isStarted can be queried without a service reference; only run() sets it true,
	 * after framebuffer access is granted.
	 */
	private static boolean serviceStarted = false;

	/**
	 * Pads the frame number to four digits, so 7 becomes "0007"; 12345 simply prints wider.
	 */
	private static final NumberFormat FILE_NAME_FORMATTER = new DecimalFormat(
			"0000");

	/**
	 * Milliseconds slept before each frame, so at most about 20 frames per second.
	 */
	private static final int CAPTURE_SCREEN_TIME_INTERVAL = 50;

	private String sdCardDir = "";

	private String imgOutputDir = "";

	private int imgCount = 1;

	private TimeRunner timeRunner;

	private MediaRecorder audioRecorder;

	static {
		try {
			System.loadLibrary("screencapjni");
		} catch (UnsatisfiedLinkError e) {
			Log.e(TAG, "load screencapjin lib error: " + e.getMessage());
		}
	}

	public static boolean isStarted() {
		return serviceStarted;
	}

	private void checkFFmpegExisted() {
		File ffmpegExecutable = new File(
				"/data/data/com.zalvibex.classroom/ffmpeg");

		// The copy runs only when the file is absent, and is then made executable through the root
		// chmod helper.
		if(!ffmpegExecutable.exists()){
			AssetsUtil.copyFile(getAssets(), "ffmpeg",
					"/data/data/com.zalvibex.classroom/ffmpeg");
			
			chmodPermission("755", "/data/data/com.zalvibex.classroom/ffmpeg");
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}

	@Override
	public void onDestroy() {

		if (timeRunner != null) {
			timeRunner.stopRunning();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.w(TAG, "screen capture service started now");
		
		serviceStarted = false;
		
		String state = Environment.getExternalStorageState();

		// Without mounted storage on a first start, imgOutputDir stays empty and no recorder is
		// made, so run() goes straight to stopRunning.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			sdCardDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath();

			File imageOutputDir = new File(sdCardDir + "/dopodits/course_video");
			imageOutputDir.mkdirs();
			imgOutputDir = imageOutputDir.getAbsolutePath();

			// A running capture thread keeps the recorder it started.
			if (timeRunner == null || timeRunner.isStop) {
				audioRecorder = new MediaRecorder();
				// MediaRecorder needs source, then format, then encoder in this order; output
				// file, prepare and start follow in run().
				audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			}
		}
		
		checkFFmpegExisted();
		
		if(timeRunner == null || timeRunner.isStop){
			timeRunner = new TimeRunner();
			timeRunner.start();
		}else{
			Log.w(TAG, "timeRunner is running....");
		}
		
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Sends the chmod command to a su shell's standard input. Returns true once the shell exits,
	 * whatever its exit code, and false on empty arguments or any exception.
	 */
	private boolean chmodPermission(String mod, String file_path) {
		boolean result = false;

		if (!StringUtils.isEmpty(mod) && !StringUtils.isEmpty(file_path)) {
			Process chmodProc = null;
			OutputStream out = null;

			try {
				String command = "chmod " + mod + " " + file_path;
				chmodProc = Runtime.getRuntime().exec("su", null, null);

				out = chmodProc.getOutputStream();
				out.write(command.getBytes());
				out.flush();
				out.close();
				out = null;

				// Blocks until the root shell exits.
				int value = chmodProc.waitFor();
				Log.w(TAG, "command(result=" + value + "): " + command);
				result = true;

			} catch (Exception e) {
				Log.e(TAG, "can not chmod permission for fb0: " + e.getMessage());
			} finally {

				if (out != null) {
					try {
						out.close();
					} catch (IOException dontcare) {
					}
				}

				if (chmodProc != null) {
					chmodProc.destroy();
					chmodProc = null;
				}
			}
		}

		return result;
	}

	public native int captureScreen(String fileNamePath);

	private class TimeRunner extends Thread {

		private boolean isStop = false;

		/**
		 * Also clears serviceStarted; release runs in finally even when stop fails, for example on
		 * a recorder that never started.
		 */
		public void stopRunning() {
			isStop = true;
			
			ScreenCaptureService.serviceStarted = false;

			if (audioRecorder != null) {
				try {
					audioRecorder.stop();
					audioRecorder.reset();
				} catch (Exception e) {
					Log.w(TAG, "can not stop audio recorder: " + e.getMessage());
				} finally {
					audioRecorder.release();
				}
			}
		}

		/**
		 * -1 means no limit; otherwise the value counts frames, not seconds, so 100 writes frames
		 * 1 to 100 and stops.
		 */
		private void doCaptureScreen(int wait_seconds) {

			while (!isStop
					&& (-1 == wait_seconds || imgCount <= wait_seconds)) {
				try {
					Thread.sleep(CAPTURE_SCREEN_TIME_INTERVAL);
					String imagePath = imgOutputDir + "/img"
							+ FILE_NAME_FORMATTER.format(imgCount++) + ".png";
					captureScreen(imagePath);
				} catch (Exception e) {
					Log.e(TAG, "can't produce screen snapshot: "
							+ e.getMessage());
				}
			}
		}

		@Override
		public void run() {
			// Short-circuit order: chmod is tried only when an output directory exists.
			if (StringUtils.isNotEmpty(imgOutputDir)
					&& chmodPermission("664", "/dev/graphics/fb0")) {
				imgCount = 1;
				
				serviceStarted = true;

				long start = System.currentTimeMillis();

				// Skips starting audio if a stop already arrived; an audio failure is logged and
				// capture still runs.
				if (!isStop) {
					try {
						audioRecorder.setOutputFile(sdCardDir
								+ ScreenCaptureContext.getTempAudioFilePath());
						audioRecorder.prepare();
						audioRecorder.start();
					} catch (Exception e) {
						Log.w(TAG,
								"can not start audio recorder: "
										+ e.getMessage());
					}
				}
				doCaptureScreen(-1);

				long end = System.currentTimeMillis();

				// imgCount here is one past the last frame number written.
				Log.w(TAG, "End: " + end + ", total( " + imgCount + "): "
						+ (double) (end - start) / 1000);

			} else {
				// Failed setup releases the recorder and clears serviceStarted.
				stopRunning();
			}
		}
	}
}
