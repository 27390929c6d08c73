package com.zalvibex.classroom.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.CourseDataContentFragment;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.classroom.model.CourseLM;
import com.zalvibex.classroom.model.CourseLMResult;
import com.zalvibex.classroom.model.User;
import com.zalvibex.classroom.model.UserResult;
import com.zalvibex.classroom.model.remote.CourseInfo;
import com.zalvibex.classroom.model.remote.CourseResult;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;
import java.util.List;
import java.util.Locale;

public class MainRealActivity extends AbsCustomActivity{
	private static final String TAG = MainRealActivity.class.getSimpleName();
	
	private TextView loginStatusTextView;
	private TextView welcomeTextView;
	private ImageButton settingImgButton;
	private ImageButton logoutImgButton;
	private TextView selectInfoTextView;
	private ImageView refreshButton;
	private CourseDataContentFragment courseLmContentFragment;
	private CourseDataContentFragment courseContentFragment;
	private FrameLayout dataContentFrameLayout;
	private boolean isShowCourseChapter = false;
	private boolean isShowClassroom = false;
	private boolean isWaiting =false;
	private String selectedCouserLmId = "";
	private List<CourseLM> course_list;
	private ImageButton addCourseButton;
	private boolean isRoleTeacher = false;
	private String versionName;
	private String [] version_get=new String [4];
	private Boolean initCheck= true;
	private Boolean initUpdateCheck = true;
	
	
	/**
	 * Study mode is cleared first so dismissing through the session button leaves the app outside
	 * study mode.
	 */
	private void showConfirmDialogStudyMode() {
		getMyApplication().IS_STUDY_MODE = false;
		

		DialogInterface.OnClickListener confirmEnterSessionListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// enter as teacher mode
				if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
					getMyApplication().IS_STUDY_MODE = false;
					startActivityForResult(new Intent(MainRealActivity.this,
							CanvasActivity.class),61);
					performChangeMaterialTask();
					overridePendingTransition(R.anim.left_in,
							R.anim.right_out);
					startPollingWorker();
				} else{
					enterCourseSession();
				}
			}
		};
		
		DialogInterface.OnClickListener confirmStudyModeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// enter as student mode
				MyUrlImageViewHelper.cleanupUnwantedImages(MainRealActivity.this);

				// A teacher entering study mode is downgraded to STUDENT on the shared login user,
				// and isRoleTeacher records that the role was changed.
				getMyApplication().IS_STUDY_MODE = true;
				if (AppContext.USER_ROLE.TEACHER == getMyApplication()
						.getLoginUser().getUserRole()) {
					isRoleTeacher = true;
					getMyApplication().getLoginUser().setUserRole(
							AppContext.USER_ROLE.STUDENT);

					startActivityForResult(new Intent(MainRealActivity.this,
							CanvasActivityStudent.class),61);
					overridePendingTransition(R.anim.left_in,
							R.anim.right_out);
				} else{
					updateSelectedMaterial(getMyApplication().getSelectedClassroom());
				}
			}
		};

		DialogConfirm.show(
				this,
				getResources().getString(
						R.string.textview_course_confirm_prompt_student),
				confirmEnterSessionListener, 
				getResources().getString(R.string.button_confirm_enter_session),
				null,
				null,
				confirmStudyModeListener, 
				getResources().getString(R.string.button_confirm_enter_study_mode),
				false);
	}

	private void showConfirmDialog() {
		
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// reset hidden urlImage on CanvasActivityStudent
				MyUrlImageViewHelper.cleanupUnwantedImages(MainRealActivity.this);

				// The canvas is started before performChangeMaterialTask, and only a teacher
				// changes material.
				startActivityForResult(new Intent(MainRealActivity.this,
						CanvasActivity.class),61);
				if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
					performChangeMaterialTask();
				}
				overridePendingTransition(R.anim.left_in,
						R.anim.right_out);
				startPollingWorker();
			}
		};
		
		DialogConfirm.show(
				this,
				getResources().getString(
						R.string.textview_course_confirm_prompt), 
				confirmListener, 
				null, 
				false);
	}
	
	/**
	 * The polling worker is created only once per application; the heartbeat or session
	 * registration is started only with it, while resumeRun is called on every entry.
	 */
	private void startPollingWorker(){
		if (getMyApplication().getClientPollingWorker() == null) {
			getMyApplication().setClientPollingWorker(MainRealActivity.this);
			getMyApplication().getClientPollingWorker().start();
			
			if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
				// Teachers send the first heartbeat after 10 seconds; students register a session
				// only when not on the master server.
				heartBeatHandler.postDelayed(heartBeatRunnable, 10000L);
			}else{
				if (!ServiceContext.isMasterServer()) {
					sessionRegisterHandler.post(sessionRegisterRunnable);
				}
			}
		}
		getMyApplication().getClientPollingWorker().resumeRun();
	}
	
	private void updateRoleDisplay() {
		String student_role = getResources().getString(R.string.activity_role_display_student);
		String teacher_role = getResources().getString(R.string.activity_role_display_teacher);
		String current_role = student_role;
		if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
			current_role = teacher_role;
		}
		welcomeTextView.setVisibility(View.VISIBLE);
		welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome), " "+getMyApplication().getLoginUser().getUserName()));
		// Both branches store the login user's email; the first one only differs in its log tag.
		if(MainApplication.UserEmail.equals("")){
			MainApplication.UserEmail=getMyApplication().getLoginUser().getUserEmail();
			Log.v("pauseeeee1",getMyApplication().getLoginUser().getUserEmail());
		}else{
			Log.v("pauseeeee2",getMyApplication().getLoginUser().getUserEmail());
			MainApplication.UserEmail=getMyApplication().getLoginUser().getUserEmail();
		}
	}

	private void initAuthUser(){
		startLoginAnimation();
		OAuthHelper.loginForAuthentication(this, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				getCurrentUserProfile();
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				stopLoginAnimation();
				showLoginFailedDialog();
			}
		});
	}
	
	private void getCurrentUserProfile(){
		OAuthHelper.get(ServiceContext.URL_AUTHENTICATION, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				UserResult userResult = JsonUtil.convertToObject(response, UserResult.class);
				if(userResult != null && "OK".equals(userResult.getState()) && userResult.getUser() != null){
					// save login user data
					User user = userResult.getUser();
					// The server role string is upper-cased with Locale.ENGLISH so valueOf matches
					// the enum names regardless of device locale; an unknown role throws
					// IllegalArgumentException from valueOf.
					user.setUserRole(AppContext.USER_ROLE.valueOf(user.getServerReultRole().toUpperCase(Locale.ENGLISH)));
					getMyApplication().setLoginUser(user);
					
					//get Mac Address
					WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo=wifiManager.getConnectionInfo();
					if (wifiManager.isWifiEnabled()) {
						Log.i(TAG, "getMacAddress：" + wifiInfo.getMacAddress());
						getMyApplication().getLoginUser().setMacAddress(wifiInfo.getMacAddress());
						
					}
					
					LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					// Location is only read when the GPS or network provider is on; the fix is
					// only logged.
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)||locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						locationServiceInitial();
					}
					// start courseLM fragment
					startUpdateCoursesLm();
				}else{
					// A response that parses but is not OK, or has no user, is treated like a
					// transport failure and ends in the login-failed dialog, which exits the app.
					onFailure(1, response);
				}
				// Runs after onFailure as well, so the animation is stopped twice on that path.
				stopLoginAnimation();
			}
			
			@Override
			public void onFailure(int errorCode, String error) {
				StringUtils.LogE("get user profile failed:" + error);
				stopLoginAnimation();
				showLoginFailedDialog();
			}
		});
	}
	//set location
	private LocationManager lms;
	/**
	 * GPS is preferred over network; with neither last-known fix available, location stays null
	 * and getLocation logs that no position was found.
	 */
	private void locationServiceInitial() { 
			
			Location location = null;
			lms=(LocationManager) getSystemService(LOCATION_SERVICE);//定位服務
			//using GPS lms
			if(lms.getLastKnownLocation(LocationManager.GPS_PROVIDER)!=null){ //檢查是否有可用的位置提供器 
				Log.i(TAG, "provider："+LocationManager.GPS_PROVIDER);//顯示定位類型
				location = lms.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
			}else if(lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)!=null){
				Log.i(TAG, "provider："+LocationManager.NETWORK_PROVIDER);
				location = lms.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} 
			       
			getLocation(location);//取得座標
		} 
	
		private void getLocation(Location location) {
			if(location!=null) { 
	            Double longitude = location.getLongitude();   //取得經度 
	            Double latitude = location.getLatitude();     //取得緯度 
	             
	            Log.i(TAG, "longitude："+longitude); //顯示經、緯度
	            Log.i(TAG, "latitude："+latitude);   //顯示經、緯度
	        } 
			else { 
	            Log.i(TAG, "無法定位座標"); 
	        } 
		} 
	
	private void startLoginAnimation(){
		loginStatusTextView.setText(getResources().getString(R.string.textview_login_status));
		Animation anim = AnimationUtils.loadAnimation(
           this, R.anim.button_blink);
		loginStatusTextView.startAnimation(anim);
	}
	
	private void stopLoginAnimation(){
		loginStatusTextView.setAnimation(null);
		loginStatusTextView.setVisibility(View.GONE);
	}
	
	private void startUpdateCoursesLm(){
		
		
		// The background is set on the first child of the content view, which must already exist
		// here.
		ViewGroup pageLayout = (ViewGroup) findViewById(android.R.id.content);
		View childView = pageLayout.getChildAt(0);
		childView.setBackgroundResource(R.drawable.bb);
		
		selectInfoTextView.setVisibility(View.VISIBLE);
		selectInfoTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.welcome_left_in));
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.welcome_left_in));
		updateRoleDisplay();
		welcomeTextView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.welcome_left_in));
		
		boolean updateData=false;
		
		try {
			// The update dialog is shown only while initUpdateCheck is still true and the login
			// user's versionName differs from version_get[0]; once any course load sets
			// initUpdateCheck to false, later calls skip the version prompt.
			if(initUpdateCheck==true&&!versionName.equals(version_get[0])&& (!versionName.equals(version_get[0]))){
				updateData=true;	
			}

			if(updateData){
				showUpdateDialog();
				
			}else{	
				// When the versions differ but initUpdateCheck is already false, neither branch
				// runs, so no course list is loaded.
				if(versionName.equals(version_get[0])){//just use the version
					if(!MainApplication.is_Login){
						//to show set Personal Data
						if (initCheck) {
							// This branch requires permission "guest" and a profile other than
							// "1"; the third clause adds nothing once permission equals "guest".
							if(getMyApplication().getLoginUser().getUserPermission().equals("guest") && !getMyApplication().getLoginUser().getProfile().equals("1") && !getMyApplication().getLoginUser().getUserPermission().equals("student")) {
								GuestsetPersonalData();
								initCheck = false;
								return;
							}
						}
						
						if (initCheck) {
							if(getMyApplication().getLoginUser().getProfile().equals("0") && !getMyApplication().getLoginUser().getUserPermission().equals("student")){
								setPersonalData();
								initCheck = false;
								return;
							}
						}
						
						//not to show the set Personal Data
						getCoursesLmFromServer();
						initUpdateCheck = false;
						initCheck = false;
						
					}else{
						initUpdateCheck = false;
						getCoursesLmFromServer();
					}
				}
			}
		}catch( Exception e){
			openApp(MainRealActivity.this, "com.zalvibex.classroom");
			Process.killProcess(Process.myPid());
		}	
		
	}
	
	private void getCoursesLmFromServer(){
		preGetCoursesLm();
		OAuthHelper.get(ServiceContext.URL_COURSE_LM_LIST, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				// Pages are appended to the list the fragment already holds, so course_list and
				// the fragment share one list; getMoreCoursesLmFromServer appends to this same
				// field.
				course_list = getCourseLmDataFragment().getCourseLmList();
				CourseLMResult courseLMResult = JsonUtil.convertToObject(response, CourseLMResult.class);
				if(courseLMResult != null && "OK".equals(courseLMResult.getState())){
					if (!courseLMResult.getCourseLmInfo().isCourseEmpty()) {
						course_list.addAll(courseLMResult.getCourseLmInfo().getCourseList());
						int page_list = courseLMResult.getCourseLmInfo().getCourseCount();
						// a full page of 10 means more courses may follow
						if(page_list == 10){
							getMoreCoursesLmFromServer(courseLMResult.getCourseLmInfo().getCourseList().get(9).getSeq_id());
						}else{
							getCourseLmDataFragment().updateCourseLmListViewPage();
						}
					}else{
						// An empty or not-OK result still refreshes the fragment through
						// onFailure, so the list view is redrawn with whatever was already
						// appended.
						onFailure(0, response);
					}
				}else{
					onFailure(0, response);
				}
			}
			
			@Override
			public void onFailure(int coursesLmResponseCode, String error) {
				StringUtils.LogE("get courseLM failed:" + error);
				getCourseLmDataFragment().updateCourseLmListViewPage();
			}
		});
	}
	
	/**
	 * Same paging as getCoursesLmFromServer but without preGetCoursesLm, so the fragment is not
	 * replaced and the buttons and flags keep their current state.
	 */
	private void getCoursesLmFromServerforAddCourse(){
		
		OAuthHelper.get(ServiceContext.URL_COURSE_LM_LIST, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				course_list = getCourseLmDataFragment().getCourseLmList();
				CourseLMResult courseLMResult = JsonUtil.convertToObject(response, CourseLMResult.class);
				if(courseLMResult != null && "OK".equals(courseLMResult.getState())){
					if (!courseLMResult.getCourseLmInfo().isCourseEmpty()) {
						course_list.addAll(courseLMResult.getCourseLmInfo().getCourseList());
						int page_list = courseLMResult.getCourseLmInfo().getCourseCount();
						if(page_list == 10){
							getMoreCoursesLmFromServer(courseLMResult.getCourseLmInfo().getCourseList().get(9).getSeq_id());
						}else{
							getCourseLmDataFragment().updateCourseLmListViewPage();
						}
					}else{
						onFailure(0, response);
					}
				}else{
					onFailure(0, response);
				}
			}
			
			@Override
			public void onFailure(int coursesLmResponseCode, String error) {
				StringUtils.LogE("get courseLM failed:" + error);
				getCourseLmDataFragment().updateCourseLmListViewPage();
			}
		});
	}
	
	private void getMoreCoursesLmFromServer(String Seq_id){
		
		// The "&before=" suffix assumes URL_COURSE_LM_LIST already carries a query string.
		OAuthHelper.get(ServiceContext.URL_COURSE_LM_LIST + "&before=" +Seq_id, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				CourseLMResult courseLMResult = JsonUtil.convertToObject(response, CourseLMResult.class);
				if(courseLMResult != null && "OK".equals(courseLMResult.getState())){
					if (!courseLMResult.getCourseLmInfo().isCourseEmpty()) {
						course_list.addAll(courseLMResult.getCourseLmInfo().getCourseList());
						int page_list = courseLMResult.getCourseLmInfo().getCourseCount();
						if(page_list == 10){
							getMoreCoursesLmFromServer(courseLMResult.getCourseLmInfo().getCourseList().get(9).getSeq_id());
						}else{
							getCourseLmDataFragment().updateCourseLmListViewPage();
						}
					}else{
						onFailure(0, response);
					}
				}else{
					onFailure(0, response);
				}
			}
			
			@Override
			public void onFailure(int coursesLmResponseCode, String error) {
				StringUtils.LogE("get courseLM failed:" + error);
				getCourseLmDataFragment().updateCourseLmListViewPage();
			}
		});
	}

	private void showLoginFailedDialog() {
		DialogAlert.show(
				this, 
				getResources().getString(R.string.dialog_subject_login_failed), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						exitApp();
					}
				});
	}
	
	private void preGetCoursesLm(){
		selectInfoTextView.setText(getResources().getString(R.string.textview_select_course_message));
		refreshButton.setVisibility(View.VISIBLE);
		isShowCourseChapter = false;
		isShowClassroom = false;
		isWaiting =false;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(dataContentFrameLayout.getId(), courseLmContentFragment, "CourseLM Fragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// State loss is allowed because this can run from a network callback after
		// onSaveInstanceState.
		ft.commitAllowingStateLoss();
		if(!getMyApplication().getLoginUser().getUserPermission().equals("student")){
		 addCourseButton.setVisibility(View.VISIBLE);
		 settingImgButton.setVisibility(View.VISIBLE);				 
		}
		logoutImgButton.setVisibility(View.VISIBLE);
	}
	
	//getCoursesFromServer
	private void getCoursesFromServer(){
		preGetCourses();
		OAuthHelper.get(ServiceContext.URL_COURSE_SESSION_LIST + "?course_id="+selectedCouserLmId, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				List<CourseChapter> course_Chapter_list = getCourseDataFragment().getCourseChapterList();
				CourseResult courseResult = JsonUtil.convertToObject(response, CourseResult.class);
				if(courseResult != null && "OK".equals(courseResult.getState())){
					if (!courseResult.getCourseInfo().isCourseEmpty()) {
						CourseInfo courseInfo = courseResult.getCourseInfo(); 
						course_Chapter_list.addAll(courseInfo.getCourseChapterList());
						// The long-poll service is repointed only when the server sends a
						// non-empty URL.
						if(StringUtils.isNotEmpty(courseInfo.getLongpollUrl())){
							ServiceContext.updateLongPollService(courseInfo.getLongpollUrl());
						}
						// The progress dialog from preGetCourses is dismissed on both success and
						// failure paths.
						getCourseDataFragment().updateCourseListViewPage();
						DialogProgress.dismissDialog();
					}else{
						onFailure(0, response);
					}
				}else{
					onFailure(0, response);
				}
			}
			
			@Override
			public void onFailure(int coursesResponseCode, String error) {
				StringUtils.LogE("get courses failed:" + error);
				getCourseDataFragment().updateCourseListViewPage();
				DialogProgress.dismissDialog();
			}
		});
	}
	
	//preGetCourses
	private void preGetCourses(){
		isShowCourseChapter = true;
		isShowClassroom = false;
		selectInfoTextView.setText(getResources().getString(R.string.textview_select_material_message));
		refreshButton.setVisibility(View.INVISIBLE);
		DialogProgress.show(this, getResources().getString(R.string.dialog_progress_preparing));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// When waiting, the current fragment is kept and only the flag is cleared; the empty
		// transaction still commits.
		if (isWaiting) {
			isWaiting =false;
		} else{
			ft.replace(dataContentFrameLayout.getId(), courseContentFragment, "Course Fragment");
		}
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
		// Non-student users get the add and setting buttons hidden while chapters are shown and
		// shown again in preGetCoursesLm.
		if(!getMyApplication().getLoginUser().getUserPermission().equals("student")){
		addCourseButton.setVisibility(View.INVISIBLE);
		settingImgButton.setVisibility(View.INVISIBLE);
		}
		logoutImgButton.setVisibility(View.INVISIBLE);
	}
	
	/* heartBeat to the server*/

	private Handler heartBeatHandler;
	private Runnable heartBeatRunnable = new Runnable() {
		
		@Override
		public void run() {
			new HeartBeatTask().execute();
		}
	};
	
	/*sessionRegister*/
	private Handler sessionRegisterHandler;
	private Runnable sessionRegisterRunnable = new Runnable() {
		@Override
		public void run() {
			sessionRegisterTask();
		}
	};

	
}
