package com.zalvibex.classroom.activity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.CourseDataContentFragment;
import com.zalvibex.classroom.fragment.MainSettingFragment;
import com.zalvibex.classroom.handler.AbsUpdateHandler;
import com.zalvibex.classroom.handler.MaterialUpdateHandler;
import com.zalvibex.classroom.model.CourseLM;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class MainRealActivity extends AbsCustomActivity {

    private static final String TAG = MainRealActivity.class.getSimpleName();
    /**
     * Compared with the gap between ACTION_DOWN and ACTION_UP in milliseconds, so 1500 means the
     * finger must stay down for more than 1.5 seconds.
     */
    private static final int LONG_PRESS_SECONDS = 1500;
    private static final int REQUEST_CODE_CANVAS_ACTIVITY_SHOWING = 61;

    private Handler longPressHandler;
    private CourseDataContentFragment courseLmContentFragment;
    private CourseDataContentFragment courseContentFragment;
    private CourseDataContentFragment materialContentFragment;
    private FrameLayout dataContentFrameLayout;
    private FrameLayout mainSettingLayout;
    private ViewPager mViewPager;
    private TextView versionTextView;
    private TextView serverTextView;
    private TextView selectInfoTextView;
    private TextView welcomeTextView;
    private ImageView refreshButton;
    private ImageButton addCourseButton;



    private RadioGroup radioGroup;


    private EditText inputID;


    private ImageButton logoutImgButton;
    private TextView waitingSyncTextView;
    private ShimmerTextView waitingGuideTextView;
    private Shimmer shimmerEffect = new Shimmer();
    private String selectedCouserLmId = "";
    private boolean isRoleTeacher = false;
    private List<CourseLM> course_list;
    private ImageButton settingImgButton;
    private String student_id;
    private String user_school;
    Handler mHandler;
    private AccountManager mAccountManager;
    private String identity;

    /**
     * Starts as the course-ID type ("0"), which matches the radio button checked by default in
     * confirmEnroll.
     */
    private String ID_Type = "0";
    private String start_year;
    private String start_month;




    private boolean isShowCourseChapter = false;
    private boolean isShowClassroom = false;
    private boolean isWaiting = false;
    private Handler heartBeatHandler;
    private Handler sessionRegisterHandler;
    /**
     * Each run starts a new HeartBeatTask, and that task posts this runnable again, so the
     * heartbeat keeps itself going for as long as every beat succeeds.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        public void run() {
            new HeartBeatTask().execute();
        }
    };

    /**
     * Posted through sessionRegisterHandler so the session registration runs on that handler's
     * thread.
     */
    private Runnable sessionRegisterRunnable = new Runnable() {
        public void run() {
            sessionRegisterTask();
        }
    };

    /**
     * Holds four entries.
     */
    private String[] version_get=new String[4];
    private String versionName;
    private AbsUpdateHandler materialUpdateHandler;
    private int spinner_pos;
    private ArrayAdapter<String> adapter;
    ArrayList<String> counties_arrayList;
    private ArrayAdapter<String> adapter_counties;
    private String[] countiesList;
    private String[] school_array=new String[]{};
    private ArrayList<String> school_list=new ArrayList<String>();
    private List<View> viewList;
    private String gender;
    private ArrayAdapter<String> adapter_school;
    private String class_no;
    private String[] genderList;
    private Boolean initCheck=true;
    private Boolean initUpdateCheck=true;
    private int mYear;
    private int mMonth;
    private int mDay;
    private int year_position;
    private int month_position;
    private String class_name;
    private String firstname;
    private String lastname;
    private String femail;
    private String district;
    private String counties;
    private String country;
    private ArrayAdapter<String> adapter_district;
    ArrayList<String> district_arrayList;
    private int district_position;
    private String[] districtList;
    ArrayList<String> country_arrayList;
    private ArrayAdapter<String> adapter_country;
    private int country_position;
    private String[] countryList;
    private int counties_position;
    ArrayList<String> inschool_year_ArrayList;
    private String[] inschool_year_List;
    private String date_year;
    private ArrayAdapter<String> adapter_inschool_year;
    ArrayList<String> inschool_month_ArrayList;
    private String[] inschool_month_List;
    private ArrayAdapter<String> adapter_inschool_month;
    private LocationManager lms;
    private String fullname;
    private String birth;
    private TextView loginStatusTextView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dataContentFrameLayout = (FrameLayout) findViewById(R.id.framelayout_viwepager_content);
        courseLmContentFragment = new CourseDataContentFragment();
        courseContentFragment = new CourseDataContentFragment();
        materialContentFragment = new CourseDataContentFragment();
        welcomeTextView = (TextView) findViewById(R.id.textview_welcome);
        waitingSyncTextView = (TextView) findViewById(R.id.textview_waiting);
        waitingGuideTextView = (ShimmerTextView) findViewById(R.id.textview_waiting_guide);
        selectInfoTextView = (TextView) findViewById(R.id.textview_course_select);
        // Register Force Refresh Action
        refreshButton = (ImageView) findViewById(R.id.button_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCoursesLmFromServerforAddCourse();

            }
        });

        // If reading the package info fails, the exception is swallowed. The version and server
        // labels are then left unset, and versionName stays null.
        try {

            versionTextView = (TextView) findViewById(R.id.textview_app_version);

            serverTextView =(TextView) findViewById(R.id.textview_show_server);

            versionTextView.setText(getResources().getString(R.string.app_version)
                    +getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            versionName =getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            serverTextView.setText("伺服器 : "+ServiceContext.getAPI_URL_PREFIX());

        } catch (Exception e) {


        }

        // The version check URL is built from the same server prefix that is shown in
        // serverTextView.
        CheckVersion(ServiceContext.getAPI_URL_PREFIX()+"/api/app_version?app=classroom");
        materialUpdateHandler = new MaterialUpdateHandler(MainRealActivity.this);
        loginStatusTextView = (TextView) findViewById(R.id.textview_login_status);
        Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.button_blink);
        loginStatusTextView.startAnimation(mAnimation);

        longPressHandler = new Handler();
        mainSettingLayout = (FrameLayout) findViewById(R.id.framelayout_main_setting);

        // A long press on the version text opens the main setting page
        versionTextView.setLongClickable(true);
        // The press length is measured by hand from ACTION_DOWN to ACTION_UP instead of using a
        // long-click listener. Returning true consumes every touch event, so the view's own click
        // handling never sees them.
        versionTextView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime=0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        break;

                    case MotionEvent.ACTION_UP:
                        long upTime = System.currentTimeMillis() - downTime;
                        // Only an ACTION_UP that comes after more than LONG_PRESS_SECONDS counts.
                        // A finger that is still down never opens the page by itself.
                        if (LONG_PRESS_SECONDS < upTime) {
                            // The setting page opens only while the course chapter, the classroom
                            // or the waiting screen is showing. In any other state the long press
                            // is ignored.
                            if (isShowCourseChapter || isShowClassroom || isWaiting) {
                                longPressHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainSettingLayout.setVisibility(View.VISIBLE);
                                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                        ft.replace(mainSettingLayout.getId(), new MainSettingFragment(), "Main Setting Fragment");
                                        ft.addToBackStack(null);
                                        // The entry is added to the back stack, so the back key
                                        // removes the setting fragment. commitAllowingStateLoss
                                        // lets the transaction go through even after the
                                        // activity's state has been saved.
                                        ft.commitAllowingStateLoss();

                                    }
                                });
                            }
                        }
                        break;
                }

                return true;
            }
        });


        // Heartbeat
        heartBeatHandler = new Handler();

        // Session Register
        sessionRegisterHandler = new Handler();

        // The blink animation started above is cleared, and the view is hidden before initAuthUser
        // runs.
        loginStatusTextView.setAnimation(null);
        loginStatusTextView.setVisibility(View.GONE);
        initAuthUser();

        // For checking EOS Special Build
        if (Build.VERSION.SDK_INT > 13) {
            AppContext.IS_EOS =true;
            Log.i(TAG,"running on EOS Build: " +Build.VERSION.RELEASE);
        }
        else {
            AppContext.IS_EOS =false;
            Log.i(TAG,"running on Android Build: " +Build.VERSION.RELEASE);
        }
        // The guard keeps a shimmer that is already running from being started a second time.
        if(!shimmerEffect.isAnimating()) {shimmerEffect.start(waitingGuideTextView);}

        mHandler = new Handler();

        addCourseButton = (ImageButton) findViewById(R.id.button_add_course);
        // These three buttons start hidden here. This method never shows them again.
        addCourseButton.setVisibility(View.INVISIBLE);
        addCourseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmEnroll();
            }

        });

        settingImgButton = (ImageButton) findViewById(R.id.btn_setting);
        settingImgButton.setVisibility(View.INVISIBLE);
        settingImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The string must match "guest" exactly. Any other permission opens the regular
                // personal-data form.
                if(getMyApplication().getLoginUser().getUserPermission().equals("guest")){

                    GuestsetPersonalData();
                }
                else{
                    setPersonalData();
                }


            }

        });

        logoutImgButton = (ImageButton) findViewById(R.id.btn_logout);
        logoutImgButton.setVisibility(View.INVISIBLE);
        logoutImgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showLogoutDialog();
            }
        });

        mAccountManager =AccountManager.get(this);



    }
    public void confirmEnroll() {
        View alert_view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_add_course, null);
        RadioGroup radioCodeType = (RadioGroup) alert_view.findViewById(R.id.radioCodeType);
        RadioButton radioCourseID = (RadioButton) alert_view.findViewById(R.id.radioCourseID); // 預設選取
        // The course-ID button is checked before the change listener is attached, so this default
        // selection does not fire the listener.
        radioCourseID.setChecked(true);
        RadioButton button = (RadioButton) alert_view.findViewById(R.id.radioPassID);
        inputID = (EditText) alert_view.findViewById(R.id.edittext_course_id);


        radioCodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // ID_Type is sent to the server as "0" for a course ID and "1" for a pass ID. The
                // hint changes to match the selected type.
                switch (checkedId) {
                    case R.id.radioCourseID:
                        inputID.setHint(R.string.edittext_course_id_hint);
                        ID_Type = "0";
                        break;

                    case R.id.radioPassID:
                        inputID.setHint(R.string.edittext_pass_id_hint);
                        ID_Type = "1";
                        break;

                }
            }
        });

        final Button confirm_enroll = (Button) alert_view.findViewById(R.id.button_confirm);
        AlertDialog.Builder ad = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.CustomDialog));
        final AlertDialog alertDialog = ad.create();
        // Both dialogs dim the screen behind them to 0.7 and wrap their content. The window
        // attributes are set before setView and show.
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        alertDialog.getWindow().setAttributes(params);

        // The zero spacing puts the custom layout right against the dialog edges.
        alertDialog.setView(alert_view, 0, 0, 0, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.CustomDialog));

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_add_course_result, null);
        final TextView textview = (TextView) view.findViewById(R.id.textview_add_course_result);

        final AlertDialog alertDialogbuilder = builder.create();
        alertDialogbuilder.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams paramsbuilder = alertDialogbuilder.getWindow().getAttributes();
        paramsbuilder.width = WindowManager.LayoutParams.WRAP_CONTENT;
        paramsbuilder.height = WindowManager.LayoutParams.WRAP_CONTENT;
        paramsbuilder.dimAmount = 0.7f;
        alertDialogbuilder.getWindow().setAttributes(paramsbuilder);
        alertDialogbuilder.setView(view, 0, 0, 0, 0);

        confirm_enroll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The enrol request runs on its own thread because network I/O must not run on the
                // main thread. Every dialog change after the response is sent back through
                // mHandler.
                Thread t= new Thread() {
                    @Override
                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        // Only the connection setup is limited, to 10000 ms (10 s). No socket read
                        // timeout is set here.
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                        HttpResponse response;
                        JSONObject json = new JSONObject();

                        try{
                            String url = ServiceContext.URL_ADD_COURSE +"?res_type=test";
                            Log.v(TAG,url);
                            HttpPost post = new HttpPost(url);
                            json.put("ID_Type", ID_Type);
                            json.put("user ID", getUserInfoString());
                            json.put("Course ID",inputID.getText().toString());
                            Log.i("jason Object",json.toString());
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            // The server receives one form field, "req", whose value is the JSON
                            // object built above, URL-encoded.
                            nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
                            Log.e("mainToPost","mainToPost"+nameValuePairs.toString());
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            response = client.execute(post);
                            //Checking response
                            if(response!=null){
                                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                String serverRespose = convertStreamToString(in);
                                Log.i("Read from server :",serverRespose);

                                // The reply is classified by substring, tested in this order:
                                // success, wait, no match, already enroll, unpublished. A reply
                                // that contains several keywords takes the first branch that
                                // matches. A reply with none of them shows no result at all.
                                if (serverRespose.contains("success")) // 表示成功加入課程 ==> go back to course list screen and refresh
                                {
                                    Log.i(TAG,"I can analysis false  condition");
                                    // The course list is reloaded after a successful enrol so the
                                    // new course appears.
                                    getCoursesLmFromServerforAddCourse();
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss(); //dismiss 1st dialog
                                    }
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            textview.setText(getResources().getString(R.string.enroll_success));
                                            alertDialogbuilder.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (alertDialogbuilder.isShowing()) {
                                                        alertDialogbuilder.dismiss();
                                                    }
                                                }
                                            };

                                            // The listener is set again on every show and replaces
                                            // the previous one, so it always removes the runnable
                                            // of the current show.
                                            alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {

                                                    handler.removeCallbacks(runnable);
                                                }
                                            });


                                            // The result dialog closes itself after 3000 ms. The
                                            // dismiss listener removes that pending runnable, so
                                            // closing the dialog by hand leaves no delayed call
                                            // behind.
                                            handler.postDelayed(runnable, 3000);


                                        }
                                    });
                                }
                                else if (serverRespose.contains("wait"))
                                {
                                    Log.i(TAG,"Wait for commit");
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss(); //dismiss 1st dialog
                                    }

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            textview.setText(getResources().getString(R.string.wait));
                                            alertDialogbuilder.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (alertDialogbuilder.isShowing()) {
                                                        alertDialogbuilder.dismiss();
                                                    }
                                                }
                                            };

                                            alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {

                                                    handler.removeCallbacks(runnable);
                                                }
                                            });


                                            handler.postDelayed(runnable, 3000);

                                        }
                                    });

                                }
                                else if (serverRespose.contains("no match"))
                                {
                                    // Unlike the success, wait and already-enrolled branches, this
                                    // branch leaves the input dialog open so the user can correct
                                    // the ID. The result dialog shows on top of it.
                                    Log.i(TAG,"no match");
                                    mHandler.post(new Runnable() { // 顯示錯誤訊息
                                        @Override
                                        public void run() {
                                            textview.setText(getResources().getString(R.string.no_course_id_fail));
                                            // ID_Type "1" means the pass-ID radio button was
                                            // chosen, so the pass-ID failure text replaces the
                                            // course-ID one.
                                            if (ID_Type.equals("1")){
                                                textview.setText(getResources().getString(R.string.no_pass_id_fail));
                                            }
                                            alertDialogbuilder.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (alertDialogbuilder.isShowing()) {
                                                        alertDialogbuilder.dismiss();
                                                    }
                                                }
                                            };

                                            alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {

                                                    handler.removeCallbacks(runnable);
                                                }
                                            });


                                            handler.postDelayed(runnable, 3000);



                                        }
                                    });


                                }

                                else if (serverRespose.contains("already enroll"))
                                {
                                    Log.i(TAG,"already enroll");
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss(); //dismiss 1st dialog
                                    }

                                    mHandler.post(new Runnable() { // 顯示錯誤訊息
                                        @Override
                                        public void run() {

                                            textview.setText(getResources().getString(R.string.already_enroll));
                                            alertDialogbuilder.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (alertDialogbuilder.isShowing()) {
                                                        alertDialogbuilder.dismiss();
                                                    }
                                                }
                                            };

                                            alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {

                                                    handler.removeCallbacks(runnable);
                                                }
                                            });


                                            handler.postDelayed(runnable, 3000);

                                        }
                                    });

                                }

                                else if (serverRespose.contains("unpublished"))
                                {
                                    // Handled like "no match": the input dialog stays open and the
                                    // same failure text is shown for the selected ID type.
                                    Log.i(TAG,"unpublished");
                                    mHandler.post(new Runnable() { // 顯示錯誤訊息
                                        @Override
                                        public void run() {
                                            textview.setText(getResources().getString(R.string.no_course_id_fail));
                                            if (ID_Type.equals("1")){
                                                textview.setText(getResources().getString(R.string.no_pass_id_fail));
                                            }
                                            alertDialogbuilder.show();
                                            final Handler handler = new Handler();
                                            final Runnable runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (alertDialogbuilder.isShowing()) {
                                                        alertDialogbuilder.dismiss();
                                                    }
                                                }
                                            };

                                            alertDialogbuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {

                                                    handler.removeCallbacks(runnable);
                                                }
                                            });


                                            handler.postDelayed(runnable, 3000);



                                        }
                                    });

                                }

                            }

                        }catch(Exception e){
                            e.printStackTrace();
                            Log.d("Error", "Cannot Estabilish Connection:"+
                                    e.getMessage());
                        }
                    }
                };
                t.start();

            }
        });

        alertDialog.show();

    }

    /**
     * Sends one heartbeat off the main thread and then schedules the next one 10 * 1000 = 10000 ms
     * later. The next beat is scheduled only after heartBeat() returns normally. If it throws, the
     * postDelayed call is skipped and the chain stops until something posts heartBeatRunnable
     * again.
     */
    private class HeartBeatTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                getMyApplication().getBroadcastService().heartBeat();
                // heartBeatHandler was created in onCreate, so the runnable runs on that thread,
                // not on this background thread. That is the thread from which the next AsyncTask
                // is started.
                heartBeatHandler.postDelayed(heartBeatRunnable, 10 * 1000);
            } catch (Exception e) {
                Log.e("HEARTBEAT", "publish heart beat error: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    @Override
    public void reloadActivity() {

    }
}
