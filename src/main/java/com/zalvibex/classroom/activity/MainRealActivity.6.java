package com.zalvibex.classroom.activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.CourseDataContentFragment;
import com.zalvibex.classroom.handler.AbsUpdateHandler;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;
import com.loopj.android.http.RequestParams;
import java.io.File;

public class MainRealActivity extends AbsCustomActivity {
	private TextView loginStatusTextView;
	private TextView selectInfoTextView;
	private ImageView refreshButton;
	private FrameLayout dataContentFrameLayout;
	private boolean isShowCourseChapter = false;
	private boolean isShowClassroom = false;
	private CourseDataContentFragment materialContentFragment;
	private AbsUpdateHandler materialUpdateHandler;
	private Handler heartBeatHandler;
	private Handler sessionRegisterHandler;
	private Runnable heartBeatRunnable = new Runnable() {
		public void run() {
			new HeartBeatTask().execute();
		}
	};
	private Runnable sessionRegisterRunnable = new Runnable() {
		public void run() {
			sessionRegisterTask();
		}
	};

	private void getMaterialsFromServer(){
		new UpdateMaterialsTask().execute();
	}
	
	private class HeartBeatTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPostExecute(Void result) {}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				getMyApplication().getBroadcastService().heartBeat();
				heartBeatHandler.postDelayed(heartBeatRunnable, 10 * 1000);
			} catch (Exception e) {
				Log.e("HEARTBEAT", "publish heart beat error: " + e.getMessage());
			}
			return null;
		}
		
	}
	
	private class UpdateMaterialsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			isShowCourseChapter = false;
			isShowClassroom = true;
			selectInfoTextView.setText(getResources().getString(R.string.textview_select_course_activities));
			selectInfoTextView.startAnimation(AnimationUtils.loadAnimation(MainRealActivity.this, R.anim.welcome_left_in));
			refreshButton.setVisibility(View.INVISIBLE);
			DialogProgress.show(MainRealActivity.this, getResources().getString(R.string.dialog_progress_preparing));
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(dataContentFrameLayout.getId(), materialContentFragment, "Course Fragment");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commitAllowingStateLoss();
		}

		@Override
		protected synchronized Void doInBackground(Void... arg0) {
			materialUpdateHandler.performAction();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DialogProgress.dismissDialog();
		}
		
	}
	
	private void sessionRegisterTask() {
		RequestParams params = new RequestParams();
		params.put("classroom_id", getMyApplication().getSelectedClassroom().getClassroomId());
		OAuthHelper.post(ServiceContext.URL_COURSE_REGISTER_SESSION, params,  new OAuthCallback() {
			
			@Override
			public void onSuccess(String content) {
				if(JsonUtil.parseJsonStateIsOK(content))
					sessionRegisterHandler.postDelayed(sessionRegisterRunnable, 60 * 1000);
				else
					onFailure(0, content);
			}
			
			@Override
			public void onFailure(int statusCode, String error) {
				StringUtils.LogD("session register error: " + error);
			}
		});
	}
	
	public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i == null) {
            return false;
        }
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
        return true;
    }
	
	public void DownloadNewVersion(String updateURL){
		String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + "/";
		String fileName = "Classroom.apk";
		destination += fileName;
		final Uri uri = Uri.parse( "file://" + destination);

	    //Delete update file if exists
	    File file = new File(destination);
	    if (file.exists())
	        file.delete();

	    //get url of app on server
	    String url = updateURL;

	    //set downloadmanager
	    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	    request.setDescription("Update......");
	    request.setTitle("UpdateClassroom");

	    //set destination
	    request.setDestinationUri(uri);

	    // get download service and enqueue file
	    final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
	    final long downloadId = manager.enqueue(request);

	    //set BroadcastReceiver to install app when .apk is downloaded
	    BroadcastReceiver onComplete = new BroadcastReceiver() {
	        public void onReceive(Context ctxt, Intent intent) {
	            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
	            if (completedId != downloadId)
	                return;
	            Intent install = new Intent(Intent.ACTION_VIEW);
	            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));

	            startActivity(install);

	            unregisterReceiver(this);
	            finish();
	        }
	    };
	    //register receiver for when .apk download is complete
	    registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	private class VersionCheckTask extends AsyncTask<Void, Void, Boolean>{

		@Override
		protected Boolean doInBackground(Void... params) {
			return getMyApplication().getVersionCheckService().shouldUpgrade(MainRealActivity.this);
		}

		@Override
		protected void onPostExecute(Boolean should_upgrade) {
			loginStatusTextView.setAnimation(null);
			loginStatusTextView.setVisibility(View.GONE);
			if(should_upgrade)
				DialogAlert.show(
						MainRealActivity.this,
						R.layout.dialog_alert_version_check,
						getResources().getString(R.string.dialog_message_should_be_upgrade),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(AppContext.IS_EOS)
									startActivity(new Intent("android.settings.SYSTEM_UPDATE_SETTINGS"));
								else
									startActivity(new Intent("com.android.updater.FOTA_SETTING"));
								exitApp();
							}
					}, getResources().getString(R.string.dialog_button_check_now));
			else
				initAuthUser();
		}
		
	}
}
