package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.CourseDataContentFragment;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.classroom.model.CourseLM;
import com.zalvibex.classroom.service.android.PrefetchImageService;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainRealActivity extends AbsCustomActivity {
	private static final String TAG = MainRealActivity.class.getSimpleName();
    private String[] version_get = new String[4];
    private Boolean initCheck = true;
    private Boolean initUpdateCheck = true;

    private CourseDataContentFragment courseLmContentFragment;
    private CourseDataContentFragment courseContentFragment;
	private CourseDataContentFragment materialContentFragment;
	
	private FrameLayout mainSettingLayout;
	private FrameLayout dataContentFrameLayout;
	
	// sliding data list view layout
	private boolean isShowCourseChapter = false;
	private boolean isShowClassroom = false;
	// waitting view
	private ShimmerTextView waitingGuideTextView;			
	private TextView waitingSyncTextView;
	private boolean isWaiting = false;
	private Shimmer shimmerEffect = new Shimmer();
	private String selectedCouserLmId = "";
	private boolean isRoleTeacher = false;
	private AccountManager mAccountManager;

    // fetch version info (version, update address, message, forced flag) and wait for it
    private void CheckVersion(String _url) {
        final String url = _url;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    HttpGet get = new HttpGet(url);
                    get.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    HttpResponse response = client.execute(get);
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        JSONObject object = (JSONObject) new JSONTokener(EntityUtils.toString(resEntity)).nextValue();
                        version_get[0] = String.valueOf(object.getJSONObject("result").get("version"));
                        version_get[1] = String.valueOf(object.getJSONObject("result").get("update_address"));
                        version_get[2] = String.valueOf(object.getJSONObject("result").get("msg"));
                        version_get[3] = String.valueOf(object.getJSONObject("result").get("is_forced_close"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showUpdateDialog(){



        View alert_view = LayoutInflater.from(this).inflate(R.layout.update_dialog, null);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = ad.create();
        alertDialog.setView(alert_view, 0, 0, 0, 0);
        alertDialog.setCancelable(false);

        final TextView update_address = (TextView) alert_view.findViewById(R.id.update_address);


        final Button now_update_button = (Button) alert_view.findViewById(R.id.now_update_button);
        final Button latter_update_button = (Button) alert_view.findViewById(R.id.latter_update_button);

        alertDialog.show();

        now_update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                update_address.setText("\u6b63\u5728\u4e0b\u8f09\u4e2d...\u8acb\u7a0d\u5019");
                DownloadNewVersion(version_get[1]);
                now_update_button.setClickable(false);
            }
        });

        latter_update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
                if(MainApplication.is_Login == false) {
                    // 第一次檢查如果guest > 要面試 > 沒面試過 > GuestsetPersonalData();
                    if (initCheck == true && getMyApplication().getLoginUser().getUserPermission().equals("guest") &&
                            !getMyApplication().getLoginUser().getProfile().equals("1") && getMyApplication().getLoginUser().getUserPermission().equals("student") == false) {
                        GuestsetPersonalData();
                        initCheck = false;
                        return;
                    }
                    // 第一次檢查如果一般user > 要面試 > 沒面試過 > setPersonalData();
                    if (initCheck == true && getMyApplication().getLoginUser().getProfile().equals("0") && (getMyApplication().getLoginUser().getUserPermission().equals("student") == false) ) {
                        setPersonalData();
                        initCheck = false;
                        return;
                    }

                    getCoursesLmFromServer();
                    initCheck = false;
                    initUpdateCheck = false;
                }
                else {
                    initUpdateCheck = false;
                    getCoursesLmFromServer();
                }
            }
        });

        //強制時不可關閉
        if (version_get[3].equals("1")){
            update_address.setText("\u5fc5\u8981\u66f4\u65b0");
            latter_update_button.setClickable(false);
        }
    }

    public String getUserInfoString() {
		String tv = "";

		if(getMyApplication().getLoginUser() != null) {
			String role = ("teacher".equalsIgnoreCase(getMyApplication().getLoginUser().getUserRole().toString()))?
					getString(R.string.role_teacher):getString(R.string.role_student);
		     tv = getMyApplication().getLoginUser().getUserEmail() + " / " + 
					getMyApplication().getLoginUser().getUserName() + "（"+ role + "）";
		}
		return tv;
	}

	// convert http stream to String
	private String convertStreamToString(InputStream is) throws Exception{
	    //
	    // To convert the InputStream to String we use the BufferedReader.readLine()
	    // method. We iterate until the BufferedReader return null which means
	    // there's no more data to read. Each line will appended to a StringBuilder
	    // and returned as String.
	    //
	    
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line);
	    }
	 
	    is.close();
	 
	    return sb.toString();
	}

	private String convertGender(String gender) {	//有中文
		String gender_chinese ="";
		if(gender.equals("male"))
		{
			gender_chinese = "男";
		}
		else if(gender.equals("female"))
		{
			gender_chinese = "女";
		}
		else if(gender.equals("男"))
		{
			gender_chinese = "male";
		}
		else if(gender.equals("女"))
		{
			gender_chinese = "female";
		}

		return  gender_chinese;
	}


    public String get_fullname(String name_last,String name_first){
        String fullname;
        if(name_first.matches("^[A-Za-z]+$")){
            fullname = name_last+" "+name_first;
        }else{
            fullname = name_first+name_last;
        }
        return fullname;
    }

    public static Boolean get_unicode(String str){

        Boolean is_unicode = true;
        char[] ch = str.toCharArray();
        for(int i=0;i<ch.length;i++){
            if(String.valueOf(ch[i]).matches("^[ㄅ-ㄩˊˇˋ˙]+$")){
                is_unicode = true;
            }else{
                is_unicode = false;
            }
        }
        return is_unicode;
    }



	private void showLogoutDialog() {
		
		View alert_view = LayoutInflater.from(this).inflate(R.layout.logout_confirm_dialog, null);
	    Button confirm_logout = (Button) alert_view.findViewById(R.id.confirm_logout);	    
	    Button cancel_logout = (Button) alert_view.findViewById(R.id.cancel_logout);
	    final AlertDialog.Builder ad = new AlertDialog.Builder(new ContextThemeWrapper(this,  R.style.CustomDialog));
	    final AlertDialog alertDialog = ad.create();
	    
	    alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);	    
	    WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
	    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
	    params.dimAmount = 0.7f;
	    alertDialog.getWindow().setAttributes(params);
	    alertDialog.setView(alert_view, 0, 0, 0, 0);
	    
	    confirm_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                removeAccount(alertDialog);
			} 
	    	
	    });
	    
	    cancel_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                alertDialog.dismiss();
			} 
	    	
	    });
	    alertDialog.show();
	}


    private void removeAccount(final AlertDialog alertDialog){
        Account[] availableAccounts = mAccountManager.getAccountsByType("com.zalvibex.lms.sync");
        if(availableAccounts.length>0) {
            AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(availableAccounts[0], new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                try {
                    Boolean result = future.getResult();
                    showMessage("result:" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(e.getMessage());
                }
                }
            },null);

            // check the future
            final AccountManagerFuture<Boolean> finalFuture = future;
            new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    Boolean result = finalFuture.getResult();
                    Log.d(TAG, "Thread's result:" + result);

                    if(result){
                        alertDialog.dismiss();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessage(e.getMessage());
                }
                }
            }).start();

        } else {
            alertDialog.dismiss();
            getMyApplication().clearApplicationData();
            exitLearning();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    /** show message on the UI thread */
    private void showMessage(final String msg){
        if (TextUtils.isEmpty(msg)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
	protected void onResume() {
        super.onResume();
		
		if(ServiceContext.API_URL_PREFIX != null)
		{
			BufferedReader br;
			String strLine="";
			String[] line2;
			try {
                File pathFile = new File(Environment.getExternalStorageDirectory() + "/server.txt");
                if (pathFile.exists()) {
                    br = new BufferedReader(new FileReader(Environment
                            .getExternalStorageDirectory() + "/server.txt"));
                    strLine = br.readLine();
                    line2 = strLine.split("=");
                    Log.v("@@@@@@realACT", ServiceContext.getAPI_URL_PREFIX());

                    String packageName = this.getPackageName();
                    Log.v("packageName",packageName);
                    if (!ServiceContext.getAPI_URL_PREFIX().equals(line2[1])) {
                        Log.v("&&&&&&&realACT", "&&&&&&&");

                        openApp(this, "com.zalvibex.classroom");
                        android.os.Process.killProcess(android.os.Process.myPid());

                        Log.v("*******realACT", "*******");
                    }
                }
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			AccountManager am = AccountManager.get(this);
			Account[] accounts = am.getAccountsByType("com.zalvibex.lms.sync");

            if(!MainApplication.UserEmail.equals("") && accounts.length == 0) {
                openApp(this, "com.zalvibex.classroom");
                android.os.Process.killProcess(android.os.Process.myPid());
            }

			for (Account account : accounts) {
				Log.i("--Get Account Example--", account.name);
				Log.i("--Get Account Example--", account.type);
				
				if(!MainApplication.UserEmail.equals(""))
				{
					if(!MainApplication.UserEmail.toLowerCase().equals(accounts[0].name.toLowerCase())) 
					{
						Log.v("startttt2realACT",MainApplication.UserEmail);
                        openApp(this, "com.zalvibex.classroom");
                        android.os.Process.killProcess(android.os.Process.myPid());
					}
				}else
				{
					Log.v("startttt1realACT",MainApplication.UserEmail + "852");

				}
			}
		}				
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		exitLearning();
	}

	private void exitLearning() {
		isWaiting = false;

		if(isRoleTeacher) {
			getMyApplication().getLoginUser().setUserRole(AppContext.USER_ROLE.TEACHER);
		}
		
		getMyApplication().IS_STUDY_MODE = false;
		if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
			heartBeatHandler.removeCallbacks(heartBeatRunnable);		
		} else {
			sessionRegisterHandler.removeCallbacks(sessionRegisterRunnable);	
		}

		// recovery home button
		checkLockHardwareKeys(false);
		getMyApplication().terminateClientPollingWorker();
		
		// not to use prefetch image service now
		stopService(new Intent(MainRealActivity.this, PrefetchImageService.class)); 
		MyUrlImageViewHelper.cleanupCacheImages(MainRealActivity.this);	

		// recovery home layout
		dataContentFrameLayout.setVisibility(View.VISIBLE);
	    hideWaiting();
	} // exitLearning
	
	@Override
	protected void onDestroy() {
		// release database helper
		this.getMyApplication().getDatabaseService().releaseDatabaseHelper();
		
		if(getMyApplication() != null) {
			if(getMyApplication().getLoginUser() != null) {
				if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
					heartBeatHandler.removeCallbacks(heartBeatRunnable);		
				} else {
					sessionRegisterHandler.removeCallbacks(sessionRegisterRunnable);			
				}
				
				getMyApplication().terminateClientPollingWorker();
			}
		}

		
		// 關掉螢幕常亮 LayoutParams.FLAG_KEEP_SCREEN_ON
		this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		DialogConfirm.dismissDialog();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// recovery home layout
		dataContentFrameLayout.setVisibility(View.VISIBLE);
		hideWaiting();
			
		if(getMyApplication() != null) {
			if(getMyApplication().getLoginUser() != null) {
				if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
					heartBeatHandler.removeCallbacks(heartBeatRunnable);		
				} else {
					if(!ServiceContext.isMasterServer())
					sessionRegisterHandler.removeCallbacks(sessionRegisterRunnable);			
				}							
			}
		}
		getMyApplication().terminateClientPollingWorker();
	    
		if(this.isShowCourseChapter) {
			// show course lm list
			getCoursesLmFromServer();
		} else if(this.isWaiting) {
			// exit learning
			exitLearning();
		} else if(this.isShowClassroom) {
			// back to show Classroom list
			getCoursesFromServer();
		} else {
	        // exit APP
			DialogConfirm.show(this, getResources().getString(R.string.dialog_confirm_exit_program), 
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) { 		
						dialog.dismiss();
						exitApp();		        	
					}
				}, null, false);
		}
	}

	public void closeSettingWindow() {
		mainSettingLayout.setVisibility(View.GONE);
		mainSettingLayout.removeAllViews();
	}
		
	public void exitApp(){
		MyUrlImageViewHelper.cleanupCacheImages(this);
		finish();
		System.exit(0);
	}
	
	public void updateSelectedCourseLM(CourseLM selected_course) {		
		if (selected_course != null) {
			this.selectedCouserLmId = selected_course.getCourseId();
		} else {
			this.selectedCouserLmId = "";
		}
		
		// get course list from server
		getCoursesFromServer();
	}


	public void updateSelectedCourse(CourseChapter selected_course) {
		// the selected course chapter
		getMyApplication().setSelectedCourseChapter(selected_course);
		getMyApplication().getLoginUser().setUserRole(AppContext.USER_ROLE.getEnum(selected_course.getUserRole()));
		// 每次切換修改上方顯示
		updateRoleDisplay();
		if(getSharedPref().getBoolean("connect_cachebox_server", true) == false){
		ServiceContext.updateLongPollMaster();
		}
		
		// get material list from server
		getMaterialsFromServer();
	}
		
	public void updateSelectedMaterial(Classroom selected_classroom) {
		getMyApplication().setSelectedClassroom(selected_classroom);
		
		if(getMyApplication().IS_STUDY_MODE){
			Intent intent = new Intent(this, CanvasActivityStudent.class);
        	startActivityForResult(intent, 61);
        	overridePendingTransition(R.anim.left_in, R.anim.right_out);
		} else if (selected_classroom.isPublic()) {
			// show dialog confirm study mode
			showConfirmDialogStudyMode();
		} else {
			 // show dialog confirm logout teacher mode
			showConfirmDialog();   
		}	
	
	}

    public CourseDataContentFragment getCourseLmDataFragment() {
        return courseLmContentFragment;
    }

    /**
     * 取得課程list view frgament
     */
    public CourseDataContentFragment getCourseDataFragment() {
        return courseContentFragment;
    }

	/**
	 * 取得教材list view frgament
	 */
	public CourseDataContentFragment getMaterialDataFragment() {
		return materialContentFragment;
	}	

	private void enterCourseSession() {
		getMyApplication().IS_STUDY_MODE = false;
    	isShowCourseChapter = false;
		isWaiting = true;
	
		// hide home layout
	    dataContentFrameLayout.setVisibility(View.INVISIBLE);
		showWaiting();		
		startPollingWorker();
		
	}

	private Handler sessionRegisterHandler;
	private Runnable sessionRegisterRunnable = new Runnable() {
        public void run() {
            sessionRegisterTask();
        }
    };

	private Handler heartBeatHandler;
    private Runnable heartBeatRunnable = new Runnable() {
        public void run() {
            new HeartBeatTask().execute();    
        }
    };
    
	private void showWaiting() {	
		waitingSyncTextView.setText(getMyApplication().getSelectedCourseChapter().getCourseName());
		
		waitingSyncTextView.setVisibility(View.VISIBLE);				
	    waitingGuideTextView.setVisibility(View.VISIBLE);
        if (!shimmerEffect.isAnimating()) {
        	shimmerEffect.start(waitingGuideTextView);        
        }
	}

	public void hideWaiting() {
		if(shimmerEffect != null) {
			shimmerEffect.cancel();
		}
		
		waitingSyncTextView.setVisibility(View.GONE);				
	    waitingGuideTextView.setVisibility(View.GONE);
	}
}
