/*
 * Provides a base activity for the classroom screens that keeps the application-wide session
 * selection, tracks which activity is in front, and sends classroom broadcast commands off the
 * main thread. On resume the activity registers itself with MainApplication and on pause or
 * destroy it clears that registration, while the saved-state bundle mirrors the application's
 * user, course, classroom, slide and mode flags. Each perform method starts a one-shot AsyncTask
 * whose background step calls the application's broadcast service, and of these ChangeMaterialTask
 * alone calls back into the subclass through reloadActivity. Saving the simple canvas renders the
 * draw view into a bitmap file and uploads it, and the server reply goes through the shared
 * callback into the private onPostExecute, which closes the activity on success. A broadcast
 * carrying the kill-self action and type finishes the activity.
 */
package com.zalvibex.classroom.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.classroom.model.User;
import com.zalvibex.classroom.service.BroadcastService;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.classroom.ui.widget.AbsDrawView;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses assign drawView and courseTextView and implement reloadActivity; onCreate must run
 * before they call setContentView because it requests a window feature.
 */
public abstract class AbsCustomActivity extends FragmentActivity {

	private static final String TAG = AbsCustomActivity.class.getSimpleName();

	/**
	 * Read by storeSimpleCanvas in the background without a null check, so it must hold a view
	 * before that call; its bitmap is recycled after a successful upload.
	 */
	protected AbsDrawView drawView;
	/**
	 * The course status tasks skip their update while this is null.
	 */
	protected TextView courseTextView;
	/**
	 * Filled with the display size in onCreate; the screen-size getters only test it for null.
	 */
	private Point windowDimention = new Point();
	private KillActivityReceiver killSelfReceiver = null;
	
	/**
	 * Created on the main thread in onCreate, so delayed runnables such as the finish after a save
	 * run there.
	 */
	private Handler showNotifyHandler;
	private SharedPreferences sharedPref;

	/**
	 * Handles the upload reply: a reply whose JSON state is not OK is routed to onFailure with
	 * status 0, so both paths end in the private onPostExecute and dismiss the progress dialog.
	 */
	private OAuthCallback callback = new OAuthCallback() {

		@Override
		public void onSuccess(String res) {
			if (JsonUtil.parseJsonStateIsOK(res)) {
				// The qualified call reaches the activity's private onPostExecute(Boolean), not an
				// AsyncTask method of the same name.
				AbsCustomActivity.this.onPostExecute(true);
			}
			else {
				onFailure(0, res);
			}
		}

		@Override
		public void onFailure(int statusCode, String res) {
			StringUtils.LogD("drawit failed: " + res);
			AbsCustomActivity.this.onPostExecute(false);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{  
			Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID", new JSONObject().put("shouldCollectLogcat", true));
			} catch (JSONException e) {} 
		
		// Keeps the display on while any screen built on this class is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
        // requestFeature throws if called after content is set, so this must run before subclasses
        // call setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindowManager().getDefaultDisplay().getSize(windowDimention);
        
        this.sharedPref = getSharedPreferences("com.zalvibex.classroom", Context.MODE_PRIVATE);
        
        showNotifyHandler = new Handler();
        killSelfReceiver = new KillActivityReceiver();
        // Matches only intents with action intent_kill_self and MIME type classroom/killself; a
        // broadcast with the action but without that type is not delivered here.
        registerReceiver(killSelfReceiver, IntentFilter.create("intent_kill_self", "classroom/killself"));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Copies the application-held session into the bundle so it survives the process being
		// recreated; the keys must match those read in onRestoreInstanceState.
		savedInstanceState.putParcelable("loginUser", getMyApplication().getLoginUser());
		savedInstanceState.putParcelable("selectedCourse", getMyApplication().getSelectedCourseChapter());
		savedInstanceState.putParcelable("selectedMaterial", getMyApplication().getSelectedClassroom());
		savedInstanceState.putInt("selectedSlide", getMyApplication().getSelectedSlide());
		savedInstanceState.putBoolean("is_headsup", getMyApplication().IS_HEADSUP);
		savedInstanceState.putBoolean("is_study_mode", getMyApplication().IS_STUDY_MODE);
	    
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Overwrites the application state with the saved values; a missing int or boolean key
		// reads back as 0 or false.
		if (savedInstanceState != null) {
			getMyApplication().setLoginUser((User) savedInstanceState.getParcelable("loginUser"));
			getMyApplication().setSelectedCourseChapter((CourseChapter) savedInstanceState.getParcelable("selectedCourse"));
			getMyApplication().setSelectedClassroom((Classroom) savedInstanceState.getParcelable("selectedMaterial"));
			getMyApplication().setSelectedSlide(savedInstanceState.getInt("selectedSlide"));
			getMyApplication().IS_HEADSUP = savedInstanceState.getBoolean("is_headsup");
			getMyApplication().IS_STUDY_MODE = savedInstanceState.getBoolean("is_study_mode");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Marks this as the front activity, then redraws the course line as connected (true); any
		// failure in that redraw is swallowed so resume carries on.
		getMyApplication().setCurrentActivity(this);
		try {
			this.updateCourseDetailView(true);
		} catch (Exception e) {	}
	}

	@Override
	protected void onPause() {
		clearReferences();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		clearReferences();

		if (killSelfReceiver != null) {
			try {
				// Unregistering a receiver that is not registered throws IllegalArgumentException;
				// it is logged and ignored so super.onDestroy is still reached.
				unregisterReceiver(killSelfReceiver);
			}
			catch (Exception e) {
				Log.w(TAG, "unregister shutdown receiver failed, will ignored this exception");
			}
		}
		
		super.onDestroy();
	}

	public SharedPreferences getSharedPref() {
		return sharedPref;
	}

	protected void showScreenNotification(int string_resourse_id, Style notification_style, int notification_secs) {
		Crouton.makeText(this, getString(string_resourse_id), notification_style)
    			.setConfiguration(new Configuration.Builder()
				    			.setInAnimation(R.anim.notification_fade_in)
				    			.setOutAnimation(R.anim.notification_fade_out)
				    			.setDuration(notification_secs)
				    			.build()).show();
	}

	private void clearReferences() {
		AbsCustomActivity currActivity = getMyApplication().getCurrentActivity();
		// Clears only while this activity is still the registered one, so a newer activity that
		// set itself current in its own onResume, which runs before this one's onDestroy, is not
		// unset.
		if (currActivity != null && currActivity.equals(this)) {
			getMyApplication().setCurrentActivity(null);
		}
	}

	public MainApplication getMyApplication() {
		return (MainApplication) this.getApplication();
	}

	public AbsDrawView getDrawView() {
		return drawView;
	}

	/**
	 * Yields 1024 while windowDimention is non-null, else 0; together with the height of 552 this
	 * makes the saved canvas 1024 by 2760 pixels.
	 */
	public int getScreenWidth() {
		return this.windowDimention != null ? 1024 : 0;
	}

	public int getScreenHeight() {
		return this.windowDimention != null ? 552 : 0;
	}

	/*********************************************************************/
	/********************** Broadcast-related code ***********************/
	/*********************************************************************/
	public void performChangeMaterialTask() {
		new ChangeMaterialTask().execute();
	}

	public void performChangeMaterialTask(BroadcastService last_channel) {
		new ChangeMaterialTask().execute(last_channel);
	}

	public void performActivityShowingTask(boolean activity_created) {
		new ShowActivityTask().execute(activity_created);
	}
	
	private void lockHardwareKeys() {
		sendBroadcast(new Intent("android.intent.action.MUTE_HOME_KEY"));
	    sendBroadcast(new Intent("android.intent.action.MUTE_MENU_KEY"));
	}
	
	private void unlockHardwareKeys() {
		sendBroadcast(new Intent("android.intent.action.UNMUTE_HOME_KEY"));
	    sendBroadcast(new Intent("android.intent.action.UNMUTE_MENU_KEY"));
	}

	/**
	 * Acts only for a logged-in student: true locks and false unlocks the keys, but in study mode
	 * neither happens. A teacher, a null user or an exception (logged) leaves the keys unchanged.
	 */
	public void checkLockHardwareKeys(boolean need_to_lock) {
		try {
	        if (getMyApplication().getLoginUser() != null && AppContext.USER_ROLE.STUDENT == getMyApplication().getLoginUser().getUserRole()) {
	        	if (need_to_lock && !getMyApplication().IS_STUDY_MODE) {
	        		lockHardwareKeys();
	           	}
				else if (!getMyApplication().IS_STUDY_MODE) {
		            unlockHardwareKeys();
				}
	        }
		}
		catch (Exception e) {
        	Log.e(TAG, "lock/unlock hardware keys failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	public void performChangeScreenTask(String screen_name) {
		new ChangeScreenTask().execute(screen_name);
	}

	public void performUpdateHotspotTask(String action_name, String target_url, String pageNo) {
		new UpdateHotspotTask().execute(action_name, target_url, pageNo);
	}

	
	public void performUpdateHeadsUpTask() {
		new UpdateHeadsUpTask().execute();
	}

	/**
	 * This only redraws the course line; the flag chooses a green (true) or red (false) status
	 * ball.
	 */
	public void updateCourseDetailView(boolean has_network) {
		new UpdateNetworkStatusTask().execute(has_network);
	}
	
	/**
	 * Does the same redraw, but a lost long-pull shows a yellow ball instead of red.
	 */
	public void updateCourseDetailViewByLongPull(boolean has_longpull) {
		new UpdateNetworkStatusByLongPullTask().execute(has_longpull);
	}

	/*********************************************************************/
	/************************* Simple Canvas *****************************/
	/*********************************************************************/
	public void storeSimpleCanvas() {
		simpleCanvasStoreTask();
	}

	/**
	 * The progress dialog opens on the main thread and the bitmap is built and written in the
	 * background. The upload then starts back on the main thread with the file path that
	 * doInBackground returned.
	 */
	private void simpleCanvasStoreTask() {
		AsyncTask task = new AsyncTask() {
			@Override
			protected void onPreExecute() {
				DialogProgress.show(AbsCustomActivity.this, getResources().getString(R.string.dialog_subject_board_progress_upload));
			}

			@Override
			protected Object doInBackground(Object[] params) {
				// RGB_565 has no alpha, so the white fill gives a solid background; the bitmap is
				// 1024 by 2760 and the draw view's bitmap is placed unscaled at the top-left.
				Bitmap resultBitmap = Bitmap.createBitmap(getScreenWidth(), getScreenHeight() * 5, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(resultBitmap);
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(drawView.getCurrentBitmap(), 0, 0, null);

				String filepath = StringUtils.getCacheFilePath(getApplicationContext());
				StringUtils.saveBitmapToFile(resultBitmap, filepath);

				// Recycled once written to the file, which frees the pixel memory before the task
				// returns.
				if (resultBitmap != null && !resultBitmap.isRecycled()) {
					resultBitmap.recycle();
				}
				return filepath;
			}

			@Override
			protected void onPostExecute(Object filepath) {
				// Sends the file for the selected classroom and slide; the reply arrives in
				// callback, which ends in onPostExecute(Boolean).
				getMyApplication().getCourseService().uploadCanvas(getMyApplication().getSelectedClassroom().getClassroomId(), getMyApplication().getSelectedSlide(), new File((String) filepath), callback);
			}
		};
		task.execute();
	}

	/**
	 * On success the draw view's bitmap is recycled and a 700 ms notice is shown, then the
	 * activity finishes 800 ms later through the handler. On failure a 1000 ms alert is shown and
	 * the activity stays open.
	 */
	private void onPostExecute(Boolean res) {
		DialogProgress.dismissDialog();
		if (res) {
			drawView.recycleBitmap();

			Crouton.makeText(this, getString(R.string.dialog_subject_alert_board_saved), Style.INFO)
	    			.setConfiguration(new Configuration.Builder()
					    			.setInAnimation(R.anim.notification_fade_in)
					    			.setOutAnimation(R.anim.notification_fade_out)
					    			.setDuration(700)
					    			.build()).show();
			showNotifyHandler.postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 800);
		}
		else {
			Crouton.makeText(this, getString(R.string.dialog_subject_alert_board_save_failed), Style.ALERT)
	    			.setConfiguration(new Configuration.Builder()
					    			.setInAnimation(R.anim.notification_fade_in)
					    			.setOutAnimation(R.anim.notification_fade_out)
					    			.setDuration(1000)
					    			.build()).show();
		}
	}

	/**
	 * Called on the main thread once ChangeMaterialTask has sent the material change.
	 */
	public abstract void reloadActivity();

	
	/*********************************************************************/
	/************************ BroadCast Receiver *************************/
	/*********************************************************************/
	private final class KillActivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishing leads to onDestroy, which unregisters this receiver.
			finish();
		}
	}

	
	/*********************************************************************/
	/************************* AsyncTask classes *************************/
	/*********************************************************************/
	private class UpdateNetworkStatusByLongPullTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// There is no background work: the flag is passed straight through so that
			// onPostExecute, which runs on the main thread, can touch the TextView.
			return params[0];
		}

		@Override
		protected void onPostExecute(Boolean is_connected) {
			CourseChapter courseChapterObj = getMyApplication().getSelectedCourseChapter();
			if (AbsCustomActivity.this.courseTextView != null && courseChapterObj != null) {
				// The span covers character 0 of the formatted string, so the status ball image
				// replaces the first character of the resource text, and the course name fills the
				// format argument.
				SpannableString spanText = new SpannableString(String.format(AbsCustomActivity.this.getResources().getString(R.string.textview_course_detail), courseChapterObj.getCourseName()));
				if (is_connected) {
					spanText.setSpan(new ImageSpan(AbsCustomActivity.this, R.drawable.bar_ball_green), 0, 1, 0);
				}
				else {
					spanText.setSpan(new ImageSpan(AbsCustomActivity.this, R.drawable.bar_ball_yellow), 0, 1, 0);
				}

				AbsCustomActivity.this.courseTextView.setText(spanText);
			}
		}
	}
	
	private class UpdateNetworkStatusTask extends AsyncTask<Boolean, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// Passes the flag through unchanged so the redraw happens in onPostExecute on the main
			// thread.
			return params[0];
		}

		@Override
		protected void onPostExecute(Boolean is_connected) {
			CourseChapter courseChapterObj = getMyApplication().getSelectedCourseChapter();
			if (AbsCustomActivity.this.courseTextView != null && courseChapterObj != null) {
				SpannableString spanText = new SpannableString(
						String.format(
							AbsCustomActivity.this.getResources().getString(
									R.string.textview_course_detail),
								courseChapterObj.getCourseName()));
				if (is_connected) {
					spanText.setSpan(new ImageSpan(AbsCustomActivity.this, R.drawable.bar_ball_green), 0, 1, 0);
				}
				else {
					spanText.setSpan(new ImageSpan(AbsCustomActivity.this, R.drawable.bar_ball_red), 0, 1, 0);
					Log.e(TAG, "===========RED=========");
				}
				AbsCustomActivity.this.courseTextView.setText(spanText);
			}
		}
	}

	private class UpdateHeadsUpTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPostExecute(Void results) {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Sends UP when IS_HEADSUP is set, else DOWN; nothing is returned to the UI.
			if (getMyApplication().IS_HEADSUP) {
				getMyApplication().getBroadcastService().doHeadsUp(AppContext.HEADS_UP_TYPE.UP);
			}
			else {
				getMyApplication().getBroadcastService().doHeadsUp(AppContext.HEADS_UP_TYPE.DOWN);
			}
			return null;
		}
	}
	
	private class UpdateHotspotTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			try {
				// params holds the action, target URL and page number in that order, and only
				// OpenHotspot uses the last two. An empty or unknown action name sends nothing,
				// and any failure is logged.
				String actionName = params[0];

				if (StringUtils.isNotEmpty(actionName)) {
					if ("OpenHotspot".equals(actionName)) {
						getMyApplication().getBroadcastService().openHotspot(getMyApplication().getSelectedClassroom().getClassroomId(), params[1], params[2]);
					}
					else if ("CloseHotspot".equals (actionName)) {
						getMyApplication().getBroadcastService().closeHotspot(getMyApplication().getSelectedClassroom().getClassroomId());
					}
				}
			}
			catch (Exception e) {
				Log.e(TAG, "error on broadcastHotspot task: " + e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void results) {
		}
	}

	private class ChangeScreenTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String screenName = params[0];
			String classroomId = getMyApplication().getSelectedClassroom().getClassroomId();
			// Only simple and main are recognised; any other name sends nothing.
			if ("simple".equals(screenName)) {
				getMyApplication().getBroadcastService().switchToSimpleCanvas(classroomId);
			}
			else if ("main".equals(screenName)) {
				getMyApplication().getBroadcastService().switchBackMainCanvas(classroomId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void results) {
		}
	}

	private class ShowActivityTask extends AsyncTask<Boolean, Void, Void> {
		@Override
		protected Void doInBackground(Boolean... params) {
			// Sends the selected activity and classroom ids with the activity_created flag that
			// was given to performActivityShowingTask.
			getMyApplication().getBroadcastService().switchToQuestionView(getMyApplication().getSelectedActivity().getActivityId(),
					getMyApplication().getSelectedClassroom().getClassroomId(),
					params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(final Void results) {
		}
	}
	
	private class ChangeMaterialTask extends AsyncTask<BroadcastService, Void, Void> {
		@Override
		protected Void doInBackground(BroadcastService... last_channel) {
			// The application's broadcast service is notified first, then each extra channel
			// passed in, all with the selected classroom and 0. The no-argument perform call gives
			// an empty array, so only this first call runs.
			getMyApplication().getBroadcastService().changeMaterial(getMyApplication().getSelectedClassroom().getClassroomId(), 0);
			for (BroadcastService channel : last_channel) {
				channel.changeMaterial(getMyApplication().getSelectedClassroom().getClassroomId(), 0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void results) {
			// Runs on the main thread after every change call has returned; if doInBackground
			// throws, this is not reached.
			reloadActivity();
		}
	}
}
