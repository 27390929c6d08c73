/*
 * Runs the main screen: it blocks on a version check, signs in through OAuthHelper, loads the
 * user's profile, then offers an update, opens a two-page profile form or loads the course list.
 * One frame shows three CourseDataContentFragment instances in turn (courses, chapters,
 * classrooms), and isShowCourseChapter, isShowClassroom and isWaiting record the level so the back
 * key can step up. Opening a classroom starts a canvas activity or waiting view and the
 * application's polling worker, plus a repeating heartbeat for teachers or, off the master server,
 * session registration for others. initCheck and initUpdateCheck hold the profile form and first
 * course load to one run.
 */
package com.zalvibex.classroom.activity;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.adapter.CustomAutoCompleteAdapter;
import com.zalvibex.classroom.adapter.MyViewPagerAdapter;
import com.zalvibex.classroom.fragment.CourseDataContentFragment;
import com.zalvibex.classroom.fragment.MainSettingFragment;
import com.zalvibex.classroom.handler.AbsUpdateHandler;
import com.zalvibex.classroom.handler.MaterialUpdateHandler;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.classroom.model.CourseLM;
import com.zalvibex.classroom.model.CourseLMResult;
import com.zalvibex.classroom.model.User;
import com.zalvibex.classroom.model.UserResult;
import com.zalvibex.classroom.model.remote.CourseInfo;
import com.zalvibex.classroom.model.remote.CourseResult;
import com.zalvibex.classroom.service.android.PrefetchImageService;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;
import com.romainpiel.shimmer.Shimmer;
import com.romainpiel.shimmer.ShimmerTextView;
import com.loopj.android.http.RequestParams;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * getMyApplication, getSharedPref, checkLockHardwareKeys and performChangeMaterialTask are called
 * here but not declared here, so they come from AbsCustomActivity or its ancestors. The login
 * user, the database, broadcast and version services and the polling worker are all reached only
 * through getMyApplication, so this activity keeps no copy of them and sees any change another
 * screen makes to the application's state.
 */
public class MainRealActivity extends AbsCustomActivity {

    /**
     * Log tag taken from the class name, so renaming the class changes what the log lines are
     * filed under.
     */
    private static final String TAG = MainRealActivity.class.getSimpleName();
    /**
     * Press length in milliseconds for the version-text gesture. The release has to come strictly
     * later than this after the press, so letting go at exactly 1500 ms does nothing while 1501 ms
     * qualifies.
     */
    private static final int LONG_PRESS_MILLIS = 1500;
    /**
     * Request code for every canvas activity this screen starts. onActivityResult looks at neither
     * the code nor the result and runs exitLearning for any returning activity, so all of them end
     * the session the same way.
     */
    private static final int REQUEST_CODE_CANVAS_ACTIVITY_SHOWING = 61;

    /**
     * Created in onCreate on the UI thread, so the runnable the touch listener posts to it runs on
     * that thread after the current touch event has been handled.
     */
    private Handler longPressHandler;
    /**
     * Three instances of one fragment class, one per level: preGetCoursesLm swaps in the course
     * one, preGetCourses the chapter one and UpdateMaterialsTask the classroom one, all into
     * dataContentFrameLayout. The getters further down hand out these same instances, so any list
     * filled through a getter lands in the fragment that is or will be shown.
     */
    private CourseDataContentFragment courseLmContentFragment;
    private CourseDataContentFragment courseContentFragment;
    private CourseDataContentFragment materialContentFragment;
    private FrameLayout dataContentFrameLayout;
    private FrameLayout mainSettingLayout;
    private TextView versionTextView;
    private TextView serverTextView;
    private TextView selectInfoTextView;
    private TextView welcomeTextView;
    private ImageView refreshButton;
    private ImageButton addCourseButton;

    private EditText inputID;

    private ImageButton logoutImgButton;
    // waitting view
    private TextView waitingSyncTextView;
    private ShimmerTextView waitingGuideTextView;
    private Shimmer shimmerEffect = new Shimmer();
    /**
     * Course id that getCoursesFromServer places after course_id= in the chapter-list URL.
     * updateSelectedCourseLM sets it, and a null selection leaves it empty, which sends a query
     * with no id value.
     */
    private String selectedCouserLmId = "";
    /**
     * True only while a teacher is inside study mode with the login role switched to STUDENT;
     * exitLearning switches the role back to TEACHER and clears it, before it decides which
     * repeating runnable to stop.
     */
    private boolean isRoleTeacher = false;
    /**
     * Points at the list the course fragment returns, so addAll here adds to the fragment's own
     * data. Each first-page callback re-reads it from the fragment, and getMoreCoursesLmFromServer
     * keeps appending to that same reference for the following pages.
     */
    private List<CourseLM> course_list;
    private ImageButton settingImgButton;
    /**
     * Bound to the UI thread in onCreate. The enrollment worker thread posts its result dialogs
     * through it, because dialog views may only be changed on the thread that owns them.
     */
    Handler mHandler;
    private AccountManager mAccountManager;

    /**
     * Kind of code typed in the enrollment dialog: "0" for a course ID and "1" for a pass ID. It
     * is sent as ID_Type and also picks which failure text the no-match and unpublished answers
     * show, so the radio listener must keep it in step with the checked button.
     */
    private String ID_Type = "0";

    // sliding data list view layout
    private boolean isShowCourseChapter = false;
    /**
     * Together with isShowCourseChapter above and isWaiting below, marks which level is on screen:
     * preGetCoursesLm clears all three, preGetCourses sets the chapter flag, UpdateMaterialsTask
     * sets this one and enterCourseSession sets waiting. onBackPressed tests chapter, then
     * waiting, then classroom, and asks to exit only when none is set; the version-text gesture
     * needs at least one set.
     */
    private boolean isShowClassroom = false;
    private boolean isWaiting = false;
    /* heartBeat to the server*/
    private Handler heartBeatHandler;
    /*sessionRegister*/
    private Handler sessionRegisterHandler;
    /**
     * Each run starts a new HeartBeatTask, and that task posts this runnable again, so the
     * heartbeat keeps itself going until its callbacks are removed.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        public void run() {
            new HeartBeatTask().execute();
        }
    };

    /**
     * Unlike the heartbeat, this runnable is re-posted from sessionRegisterTask's success callback
     * rather than from the task itself, so a network failure or a reply without an OK state ends
     * the cycle until the runnable is posted again.
     */
    private Runnable sessionRegisterRunnable = new Runnable() {
        public void run() {
            sessionRegisterTask();
        }
    };

    /**
     * Filled by CheckVersion's worker thread: slot 0 is the version, 1 the update URL, 2 the
     * message and 3 the forced flag. A slot stays null when the request fails or its key is
     * missing, and a JSON null arrives as the text "null" through String.valueOf.
     */
    private String[] version_get=new String[4];
    /**
     * Installed version name read in onCreate; it stays null if the package lookup there throws,
     * and startUpdateCoursesLm compares it with version_get[0] inside its try block, whose catch
     * restarts the app.
     */
    private String versionName;
    private AbsUpdateHandler materialUpdateHandler;
    /**
     * Selected position of the gender spinner, used as an index into R.array.gender_array; that
     * array therefore needs at least as many entries as genderList, whose order it is read
     * against.
     */
    private int spinner_pos;
    private ArrayAdapter<String> adapter;
    private String gender;
    private String[] genderList;
    /**
     * True until the first-login check, either in startUpdateCoursesLm or behind the later button
     * of the update dialog, has decided whether to open a profile form, so neither path opens one
     * a second time.
     */
    private Boolean initCheck=true;
    /**
     * True until the first course-list load has started. The profile form buttons, the update
     * dialog and startUpdateCoursesLm load courses only while it is set and then clear it, so a
     * form opened later from the setting button closes without reloading. startUpdateCoursesLm
     * also offers an update only while it is set.
     */
    private Boolean initUpdateCheck=true;
    /**
     * Today's date, refreshed each time the birth field is tapped and used as the date picker's
     * starting day; the stored birth text is never parsed back into these fields.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private String femail;
    private LocationManager lms;
    private String birth;
    private TextView loginStatusTextView;

    //******** SetUserDataDialog ********
    // 存放每個 page View 的 List
    private List<View> viewList;
    /**
     * Page indicator of whichever profile dialog opened last; each opening replaces it, and the
     * pager and this group move each other through their listeners.
     */
    private RadioGroup radioGroup;
    private ViewPager mViewPager;

    //>>>>> CountriesSpinner <<<<<
    private int country_position;           //country的spinner位置
    private int counties_position;          //counties的spinner位置
    private int district_position;          //district的spinner位置
    //spinner ArrayList (先清空再放)
    ArrayList<String> country_arrayList;
    /**
     * Filled by worker threads inside the spinner listeners and read on the UI thread. Each
     * listener joins its worker before reading, so the UI thread only reads the list after the
     * worker is done with it.
     */
    ArrayList<String> counties_arrayList;
    ArrayList<String> district_arrayList;
    //spinner adpater
    private ArrayAdapter<String> adapter_country;
    private ArrayAdapter<String> adapter_counties;
    private ArrayAdapter<String> adapter_district;
    //spinner arraylist 轉出來的 陣列
    private String [] countryList;          //country清單
    /**
     * Array the counties adapter is built from and the counties listener indexes by position. It
     * has to be rebuilt from counties_arrayList whenever that list changes, or a position would
     * name a different county than the one on screen.
     */
    private String [] countiesList;         //counties清單
    private String [] districtList;         //district清單

    //>>>>> 從後台取 user data <<<<<
    private String lastname;
    private String firstname;
    private String fullname;
    /**
     * Profile role as text; the forms handle "student", "teacher" and "other". setPersonalData
     * leaves any other value, empty included, with no radio checked and page-two rows as inflated,
     * while GuestsetPersonalData turns an empty value into "student" before using it.
     */
    private String identity;
    private String country;
    private String counties;
    private String district;
    private String user_school;
    /**
     * Starts empty and is rebuilt from school_list after every school lookup; the autocomplete
     * adapter is made from whatever this array holds at that moment.
     */
    private String [] school_array=new String[0];   //學校array
    private ArrayAdapter<String> adapter_school;

    //>>>>> 入學時間 <<<<<
    private String date_year;               //入學年清單的最後一年
    ArrayList<String> inschool_year_ArrayList;      //入學年清單
    ArrayList<String> inschool_month_ArrayList;      //入學月清單
    private ArrayAdapter<String> adapter_inschool_year;
    private ArrayAdapter<String> adapter_inschool_month;
    private String [] inschool_year_List;
    private String [] inschool_month_List;
    private int year_position;
    private int month_position;
    /**
     * Enrollment year and month as text. An empty string means not chosen: the listeners produce
     * it from the placeholder entries, and the confirm buttons force it for teachers and others
     * before posting.
     */
    private String start_year;              //學生入學年
    private String start_month;             //學生入學月
    //>>>>> 學號、班級、座號 <<<<<
    private String student_id;              //學號
    private String class_name;              //班級
    private String class_no;                //座號

    //<<<<< SetUserDataDialog ########

    private ArrayList<String> school_list = new ArrayList<String>();

    /**
     * CheckVersion blocks before initAuthUser is called, so version_get is settled before sign-in
     * starts and before any login callback can reach startUpdateCoursesLm. The add-course, setting
     * and logout buttons are created hidden here and only become visible through preGetCoursesLm
     * once the course level is shown.
     */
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
        // Refresh uses getCoursesLmFromServerforAddCourse, which skips preGetCoursesLm: the level
        // flags, the buttons and the fragment in the frame stay as they are, and the fetched
        // courses are added to the list the course fragment returns.
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getCoursesLmFromServerforAddCourse();

            }
        });

        // Failures in this block are swallowed. If getPackageInfo throws, versionName stays null,
        // and the version comparison in startUpdateCoursesLm then throws inside its own try, whose
        // catch relaunches the app and ends this process.
        try {

            versionTextView = (TextView) findViewById(R.id.textview_app_version);

            serverTextView =(TextView) findViewById(R.id.textview_show_server);

            versionTextView.setText(getResources().getString(R.string.app_version)
                    +getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            versionName =getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // Shows the API prefix from ServiceContext so the screen tells which server is in use;
            // onResume compares the same prefix with the value in server.txt.
            serverTextView.setText("伺服器 : "+ServiceContext.getAPI_URL_PREFIX());

        } catch (Exception e) {


        }

        // Blocks the UI thread until the GET ends; only a read timeout is set on that request.
        // Because this runs before initAuthUser, version_get is filled, or left null on failure,
        // before any login callback reads it.
        CheckVersion(ServiceContext.getAPI_URL_PREFIX()+"/api/app_version?app=classroom");
        materialUpdateHandler = new MaterialUpdateHandler(MainRealActivity.this);
        loginStatusTextView = (TextView) findViewById(R.id.textview_login_status);
        Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.button_blink);
        loginStatusTextView.startAnimation(mAnimation);

        longPressHandler = new Handler();
        mainSettingLayout = (FrameLayout) findViewById(R.id.framelayout_main_setting);

        // A long press on the version text opens the main setting page
        versionTextView.setLongClickable(true);
        // The listener returns true for every event, so it consumes all touches on this view. Only
        // the timing measured at ACTION_UP decides anything; other actions, such as ACTION_CANCEL,
        // leave downTime as it was.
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
                        // Only an ACTION_UP that comes after more than LONG_PRESS_MILLIS counts.
                        // A finger that is still down never opens the page by itself.
                        if (LONG_PRESS_MILLIS < upTime) {
                            // The setting page opens only past the top level, on the chapter list,
                            // the classroom list or the waiting view; on the course list the
                            // gesture does nothing.
                            if (isShowCourseChapter || isShowClassroom || isWaiting) {
                                longPressHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainSettingLayout.setVisibility(View.VISIBLE);
                                        // Replaces whatever mainSettingLayout holds with a new
                                        // MainSettingFragment and adds the change to the back
                                        // stack. commitAllowingStateLoss keeps the commit from
                                        // throwing if the activity state was already saved;
                                        // closeSettingWindow hides and empties the frame again.
                                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                                        ft.replace(mainSettingLayout.getId(), new MainSettingFragment(), "Main Setting Fragment");
                                        ft.addToBackStack(null);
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

        loginStatusTextView.setAnimation(null);
        loginStatusTextView.setVisibility(View.GONE);
        // Starts the asynchronous sign-in. Its success chain runs getCurrentUserProfile and then
        // startUpdateCoursesLm; a failure anywhere in it ends in the login-failed dialog, whose
        // only button exits the app.
        initAuthUser();

        // For checking EOS Special Build
        if (Build.VERSION.SDK_INT > 13) {
            // IS_EOS is set for API level 14 and above and cleared below that; VersionCheckTask
            // reads it to choose which system update screen to open.
            AppContext.IS_EOS =true;
            Log.i(TAG,"running on EOS Build: " +Build.VERSION.RELEASE);
        }
        else {
            AppContext.IS_EOS =false;
            Log.i(TAG,"running on Android Build: " +Build.VERSION.RELEASE);
        }
        // Starts the shimmer on the waiting guide text now, before the waiting view is shown;
        // hideWaiting cancels it and showWaiting restarts it only if it is not already running.
        if(!shimmerEffect.isAnimating()) {shimmerEffect.start(waitingGuideTextView);}

        mHandler = new Handler();

        addCourseButton = (ImageButton) findViewById(R.id.button_add_course);
        addCourseButton.setVisibility(View.INVISIBLE);
        // The add-course button starts hidden; preGetCoursesLm shows it for every permission other
        // than "student", and preGetCourses hides it again on the chapter level.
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

                // Guests get the shorter guest form, posted to SET_GUESTUSER_DATA; any other
                // permission gets the full form with gender, birth date and password, posted to
                // SET_USER_DATA.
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

        // Kept for removeAccount, which looks up and removes the sync account through it at
        // logout.
        mAccountManager =AccountManager.get(this);



    }
    /**
     * Builds two dialogs per call: the input dialog, shown at the end, and a result dialog reused
     * for every answer. Each submit posts ID_Type, the user string and the typed code on a new
     * thread and reads the reply by substring in the order success, wait, no match, already
     * enroll, unpublished, so the first text found wins and a reply with none of them shows
     * nothing. Success, wait and already-enrolled close the input dialog; the other two leave it
     * open for another try.
     */
    public void confirmEnroll() {
        View alert_view = LayoutInflater.from(this).inflate(R.layout.dialog_alert_add_course, null);
        RadioGroup radioCodeType = (RadioGroup) alert_view.findViewById(R.id.radioCodeType);
        RadioButton radioCourseID = (RadioButton) alert_view.findViewById(R.id.radioCourseID); // 預設選取
        // The course-ID button is checked before the change listener is attached, so this default
        // selection does not fire the listener and the type is reset with it.
        radioCourseID.setChecked(true);
        ID_Type = "0";
        RadioButton button = (RadioButton) alert_view.findViewById(R.id.radioPassID);
        inputID = (EditText) alert_view.findViewById(R.id.edittext_course_id);


        // Only a later change of the radio fires this listener; it switches the hint and the code
        // type together, so the request and the failure text agree with the chosen button.
        radioCodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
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
        // Both dialogs dim the screen behind them by 0.7 and size to their content; the same
        // window setup is repeated for the result dialog below.
        alertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = alertDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.7f;
        alertDialog.getWindow().setAttributes(params);

        alertDialog.setView(alert_view, 0, 0, 0, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.CustomDialog));

        // The result dialog's single text view is rewritten for each answer before the dialog is
        // shown, so one dialog serves all five outcomes of this call.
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
                // Each tap starts a new thread and sends a new request, so tapping again before an
                // answer arrives submits the code a second time.
                Thread t= new Thread() {
                    @Override
                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        // Only the connect timeout is set here, at 10000 ms; no limit is set on
                        // reading the reply in this method.
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
                        HttpResponse response;
                        JSONObject json = new JSONObject();

                        try{
                            String url = ServiceContext.URL_ADD_COURSE +"?res_type=test";
                            Log.v(TAG,url);
                            HttpPost post = new HttpPost(url);
                            // The request is a JSON object with the keys "ID_Type", "user ID" and
                            // "Course ID", spaces included, built from the current radio choice,
                            // getUserInfoString and the typed text at the moment of the tap.
                            json.put("ID_Type", ID_Type);
                            json.put("user ID", getUserInfoString());
                            json.put("Course ID",inputID.getText().toString());
                            Log.i("jason Object",json.toString());
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                            // The JSON text travels as the single form field req, URL-encoded by
                            // UrlEncodedFormEntity.
                            nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
                            Log.e("mainToPost","mainToPost"+nameValuePairs.toString());
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                            response = client.execute(post);
                            //Checking response
                            if(response!=null){
                                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                String serverRespose = convertStreamToString(in);
                                Log.i("Read from server :",serverRespose);

                                // Matching uses contains, so any reply containing this word counts
                                // as success even if it also contains another keyword. On success
                                // the course list reloads without touching the level flags, and
                                // the input dialog is closed from this worker thread.
                                if (serverRespose.contains("success")) // 表示成功加入課程 ==> go back to course list screen and refresh
                                {
                                    Log.i(TAG,"I can analysis false  condition");
                                    getCoursesLmFromServerforAddCourse();
                                    if (alertDialog.isShowing()) {
                                        alertDialog.dismiss(); //dismiss 1st dialog
                                    }
                                    // Dialog work moves to the UI thread through mHandler. The
                                    // result dialog closes itself after 3000 ms, and its dismiss
                                    // listener removes that pending close so a manual dismiss
                                    // leaves nothing queued. Each show installs a fresh handler
                                    // and runnable and replaces the previous dismiss listener.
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
                                else if (serverRespose.contains("wait"))
                                {
                                    // The wait reply closes the input dialog and shows
                                    // R.string.wait for the same 3000 ms; unlike success, no
                                    // course reload is started.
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
                                    // No match leaves the input dialog open so the code can be
                                    // corrected. The text depends on ID_Type: the course-ID
                                    // failure for "0" and the pass-ID failure for "1".
                                    Log.i(TAG,"no match");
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

                                else if (serverRespose.contains("already enroll"))
                                {
                                    // Already enrolled closes the input dialog and shows its own
                                    // message; like wait, it starts no reload.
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
                                    // Unpublished shows the same course-ID or pass-ID failure text
                                    // as no match and also keeps the input dialog open, so to the
                                    // user the two answers look alike.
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
                            // Any failure, including a timeout or a reply with no entity, is only
                            // logged: the user sees no message and the input dialog stays as it
                            // was.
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
     * Sends one heartbeat off the main thread and then schedules the next one HEART_BEAT_INTERVAL = 10000 ms
     * later, whether this beat went out or failed.
     */
    private class HeartBeatTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                getMyApplication().getBroadcastService().heartBeat();
            } catch (Exception e) {
                Log.e("HEARTBEAT", "publish heart beat error: " + e.getMessage());
            }
            // heartBeatHandler was created on the UI thread, so this post from the worker thread
            // delivers the runnable there, and execute for the next beat is called on the UI
            // thread. exitLearning, onDestroy and onBackPressed stop the cycle by removing the
            // pending runnable.
            heartBeatHandler.postDelayed(heartBeatRunnable, AppContext.HEART_BEAT_INTERVAL);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Overrides the superclass hook with an empty body, so a reload request does nothing on this
     * screen.
     */
    @Override
    public void reloadActivity() {

    }

    /**
     * Builds the two-page profile form for non-guest users: it fetches the stored profile on a
     * worker thread and blocks until done, fills the fields, wires the dependent country, county
     * and district spinners whose option lists come from blocking requests, and on either page's
     * confirm checks the password and posts every field to SET_USER_DATA. Confirm and cancel on
     * both pages start the first course load once, through initUpdateCheck.
     */
    public void setPersonalData(){
    	getLayoutInflater();
    	LayoutInflater mInflater = LayoutInflater.from(this);
		// Inflate all UI
		final View alert_view = mInflater.inflate(R.layout.viewpager, null);
		// Page one holds name, gender, birth date, email and password; page two holds identity,
		// location, school and enrollment rows. They enter the pager in that order, so positions 0
		// and 1 match radioBtnOne and radioBtnTwo.
		View v1 = mInflater.inflate(R.layout.set_confirm_dialog, null);
		View v2 = mInflater.inflate(R.layout.set_confirm_page2_dialog, null);
		radioGroup = (RadioGroup) alert_view.findViewById(R.id.radioGroup);
		// Keeps the page indicator drawn above the pager inside the shared layout.
		radioGroup.bringToFront();

		viewList = new ArrayList<View>();
		viewList.add(v1);
		viewList.add(v2);

		mViewPager = (ViewPager) alert_view.findViewById(R.id.viewpager);
		mViewPager.setAdapter(new MyViewPagerAdapter(viewList));
		// Page one is selected before any listener is attached, so this setup does not trigger a
		// page change.
		radioGroup.check(R.id.radioBtnOne);
		mViewPager.setCurrentItem(0);

		// Build alert dialog
		final AlertDialog alertDialog = new AlertDialog.Builder(MainRealActivity.this)
				.create();
				// Not cancelable: back and outside taps are ignored, so only the four buttons
				// close the form, and each of them also decides whether to start the first course
				// load.
				alertDialog.setView(alert_view,0,0,0,0);
				alertDialog.setCancelable(false);
		// for first page layout
		final EditText setlastname = (EditText) v1
				.findViewById(R.id.set_lastname);
		final View set_lastname_underline = v1
				.findViewById(R.id.set_lastname_underline);
		final EditText setfirstname = (EditText) v1
				.findViewById(R.id.set_firstname);
		final View set_firstname_underline = v1.findViewById(R.id.set_firstname_underline);
		final Spinner gender_spinner = (Spinner) v1
				.findViewById(R.id.gender_spin);
		final View set_gender_underline = v1.findViewById(R.id.set_gender_underline);
		final TextView setbirth = (TextView) v1.findViewById(R.id.set_birth);
		final View set_birth_underline = v1.findViewById(R.id.set_birth_underline);
		final TextView setfemail = (TextView) v1.findViewById(R.id.set_femail);
		final View set_femail_underline = v1.findViewById(R.id.set_femail_underline);
		final EditText set_semail = (EditText) v1
				.findViewById(R.id.set_semail);
		final View set_semail_underline = v1.findViewById(R.id.set_semail_underline);
		final EditText setpwd = (EditText) v1.findViewById(R.id.set_pwd);
		final View set_pwd_underline = v1.findViewById(R.id.set_pwd_underline);
		final TextView set_pwd_Hint2 = (TextView) v1.findViewById(R.id.set_pwd_Hint2);
		final EditText setpwdconfirm = (EditText) v1
				.findViewById(R.id.set_pwd_confirm);
		final View set_pwd_confirm_underline = v1.findViewById(R.id.set_pwd_confirm_underline);

		final Button confirm_button = (Button) v1
				.findViewById(R.id.confirm_button);
		final TextView set_pwd_confirm_Hint = (TextView) v1.findViewById(R.id.set_pwd_confirm_Hint);
		Button cancel_button = (Button) v1
				.findViewById(R.id.cancel_button);

		// for 2nd page layout
		Button page2_confirm_button = (Button) v2
				.findViewById(R.id.page2_confirm_button);
		Button page2_cancel_button = (Button) v2
				.findViewById(R.id.page2_cancel_button);

		//for 1st page layout underlines
		set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		// All underlines start in the grey unfocused color; each focus listener below turns its
		// line to #4A90E2 while its field has focus and back to grey when focus leaves.
		set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_gender_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_birth_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_femail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_semail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

		// for dynamically show and hide layout
		RadioGroup identify_radio_button_group = (RadioGroup) v2
				.findViewById(R.id.identify_radio_button_group);
		RadioButton radio_student = (RadioButton) v2
				.findViewById(R.id.radio_student);
		RadioButton radio_teacher = (RadioButton) v2
				.findViewById(R.id.radio_teacher);
		RadioButton radio_other = (RadioButton) v2
				.findViewById(R.id.radio_other);
		final Spinner set_country = (Spinner) v2.findViewById(R.id.set_country);
		final Spinner set_counties = (Spinner) v2.findViewById(R.id.set_counties);
		final Spinner set_district = (Spinner) v2.findViewById(R.id.set_district);
		final View set_counties_underline = v2.findViewById(R.id.set_counties_underline);
		final View set_school_id = v2.findViewById(R.id.set_school_id);
		final AutoCompleteTextView set_school = (AutoCompleteTextView) v2
				.findViewById(R.id.set_school);
		final View set_school_underline = v2.findViewById(R.id.set_school_underline);
		final View set_inschool_id = v2
				.findViewById(R.id.set_inschool_id);
		final View set_inschool_year_id = v2.findViewById(R.id.set_inschool_year_id);
		final View set_inschool_month_id = v2.findViewById(R.id.set_inschool_month_id);
		final Spinner set_inschool_year = (Spinner) v2.findViewById(R.id.set_inschool_year);
		final Spinner set_inschool_month = (Spinner) v2.findViewById(R.id.set_inschool_month);
		final View set_inschool_year_underline = v2.findViewById(R.id.set_inschool_year_underline);

		final View set_student_id_id = v2.findViewById(R.id.set_student_id_id);
		final EditText set_student_id = (EditText) v2.findViewById(R.id.set_student_id);
		final View set_student_id_underline = v2.findViewById(R.id.set_student_id_underline);

		final View set_class_education_id = v2.findViewById(R.id.set_class_education_id);
		final EditText set_class_education = (EditText) v2.findViewById(R.id.set_class_education);
		final View set_class_education_underline = v2.findViewById(R.id.set_class_education_underline);

		final View set_class_no_id = v2.findViewById(R.id.set_class_no_id);
		final EditText set_class_no = (EditText) v2.findViewById(R.id.set_class_no);
		final View set_class_no_underline = v2.findViewById(R.id.set_class_no_underline);

		//for 2nd page layout underlines
		set_counties_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_inschool_year_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

		//get user data
		final boolean[] userDataRead = { false };
		// The fetch runs on a worker thread because Android refuses network calls on the UI
		// thread, yet the join below still makes this method wait for it. The flag is a
		// one-element array so the anonymous thread can set it, and it turns true only after every
		// key has been read.
		Thread t = new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(),
						10000); // Timeout
				HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
				HttpResponse response;

				JSONObject json = new JSONObject();

				try {
					String url = ServiceContext.GET_USER_DATA;
					Log.v(TAG, url);
					HttpPost post = new HttpPost(url);
					// The only form field is req, holding a JSON object whose one key, "user ID",
					// carries the getUserInfoString text.
					json.put("user ID", getUserInfoString());
					Log.i("jason Object", json.toString());
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("req", json
							.toString()));

					Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// make POST request to the given URL
					response = client.execute(post);
					if (response != null) {
						// convert response to string
						InputStream in = response.getEntity().getContent();
						String serverRespose = convertStreamToString(in);

						Log.v("Read from server", serverRespose);
						try {
		            		// A reply that is not a JSON object fails the cast and lands in the
		            		// outer catch. A missing key throws JSONException at that key, leaving
		            		// the keys before it assigned and the flag false, so the form is not
		            		// shown.
		            		JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
							lastname = object1.getString("lastname");
							firstname = object1.getString("firstname");
							gender = object1.getString("gender");
							birth = object1.getString("birth");
							femail= object1.getString("email");
							identity = object1.getString("identity");
							country = object1.getString("country");
							counties = object1.getString("counties");
							district = object1.getString("district");
							user_school = object1.getString("user_school");
							// Seeds the suggestion list with the stored school so that leaving the
							// school field keeps it. school_list is a field, so each opening of
							// either form adds the stored school again.
							school_list.add(user_school);

							// Last year offered in the enrollment year list; Integer.valueOf
							// parses it further down, so it has to be numeric text.
							date_year = object1.getString("date_year");
							start_year = object1.getString("start_year");
							start_month = object1.getString("start_month");
							student_id = object1.getString("student_id");
							class_name = object1.getString("class");
							class_no = object1.getString("class_no");
							userDataRead[0] = true;

		            	} catch (JSONException e) {
		            		e.printStackTrace();
		            	}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error", "Cannot Estabilish Connection:"
							+ e.getMessage());
				}
			}
		};
		t.start();
		try {
			// The calling thread blocks here until the fetch finishes, so every field read below
			// already holds the server's values. A connection failure or a server that does not
			// answer is bounded by the 10 second timeouts set above.
			t.join();
		} catch (InterruptedException e) {
		}
		if (!userDataRead[0]) {
			// Without the user's data there is no form: the failure is shown, and the courses
			// load as the form's cancel would load them.
			showMessage(getResources().getString(R.string.network_error));
			if(initUpdateCheck){
				getCoursesLmFromServer();
			}
			initUpdateCheck = false;
			return;
		}
		alertDialog.show();
		/* set data for first page layout */
		setlastname.setText(lastname);
		setfirstname.setText(firstname);
		setfemail.setText(femail);
		// gender_arrayList and genderList hold the same three entries in the same order, so an
		// index found in one selects the same text in the other; the first entry is the unset
		// placeholder.
		ArrayList<String> gender_arrayList = new ArrayList<String>();
		gender_arrayList.add("--");
		gender_arrayList.add("男");
		gender_arrayList.add("女");
		genderList = new String[] { "--", "男", "女" };

		adapter = new ArrayAdapter<String>(MainRealActivity.this,
				R.layout.gender_spinner, genderList);
		adapter.setDropDownViewResource(R.layout.gender_spinner);
		gender_spinner.setAdapter(adapter);
		// The fetch set gender, as it set identity, country, counties and date_year used further
		// down. A gender that convertGender maps to no entry of gender_arrayList gives indexOf -1
		// as the selection.
		if(!(gender.equals(""))){
			gender_spinner.setSelection(gender_arrayList.indexOf(convertGender(gender)));
		}else {
			gender_spinner.setSelection(gender_arrayList.indexOf("--"));			
		}
		// Example: a stored "male" becomes "男" through convertGender, indexOf gives 1, and
		// position 1 then reads entry 1 of R.array.gender_array, which convertGender turns into
		// the value sent on confirm. A placeholder or unknown entry ends as an empty string.
		spinner_pos= gender_spinner.getSelectedItemPosition();
		String[] gender_values = getResources().getStringArray(
				R.array.gender_array);
		gender = gender_values[spinner_pos];
		gender = convertGender(gender);

		// Spinners report their current item once after layout as well as on each user choice, so
		// this also runs when the form appears and recomputes gender the same way as above.
		// Clearing focus takes it off the page-one text fields so their underlines return to grey.
		gender_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				setfirstname.clearFocus();
				setlastname.clearFocus();
				set_semail.clearFocus();
				setpwd.clearFocus();
				setpwdconfirm.clearFocus();

				spinner_pos= gender_spinner.getSelectedItemPosition();
				String[] gender_values = getResources().getStringArray(R.array.gender_array);
				gender = gender_values[spinner_pos];
				gender = convertGender(gender);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		setbirth.setText(birth);
		// The picker starts on today, not on the stored birth. Its month is 0-based, hence the +1,
		// and nothing is zero-padded: month index 0 and day 5 are written as 1 and 5 after the
		// year and a dash.
		setbirth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setfirstname.clearFocus();
				setlastname.clearFocus();
				set_semail.clearFocus();
				setpwd.clearFocus();
				setpwdconfirm.clearFocus();
				final Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpd = new DatePickerDialog(
						MainRealActivity.this, 3,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								setbirth.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
							}
						}, mYear, mMonth, mDay);
				dpd.show();
			}
		});

		setfirstname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_firstname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		setlastname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_lastname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		set_semail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_semail_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_semail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		// Focus on the password shows the requirement hint under it and clears the mismatch hint
		// of the confirm field; losing focus clears the requirement hint again.
		setpwd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_pwd_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
					set_pwd_Hint2.setText("請輸入新密碼");
					set_pwd_confirm_Hint.setText("");
				}else{
					set_pwd_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
					 set_pwd_Hint2.setText("");
				}
			}
		});

		setpwdconfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		/* set data for 2nd page layout */
		if (identity.equals("student")) {
			// These checks run before the identity group's listener is attached, so checking a
			// radio here does not fire it. Student keeps the page-two rows as inflated; teacher
			// hides the enrollment, student-id, class and seat rows; other also hides the school
			// row.
			radio_student.setChecked(true);
		} else if (identity.equals("teacher")) {
			radio_teacher.setChecked(true);
			set_school_id.setVisibility(View.VISIBLE);
			set_school.setVisibility(View.VISIBLE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		} else if (identity.equals("other")) {
			radio_other.setChecked(true);
			set_school_id.setVisibility(View.GONE);
			set_school.setVisibility(View.GONE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		}

		// Changing the radio rewrites identity and applies the same visibility rules as above; the
		// confirm buttons later blank the fields that the chosen identity hides, so hidden values
		// are not sent.
		identify_radio_button_group
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {

						switch (checkedId) {
						case R.id.radio_student:
							identity = "student";
							set_school_id.setVisibility(View.VISIBLE);
							set_school.setVisibility(View.VISIBLE);
							set_inschool_id.setVisibility(View.VISIBLE);
							set_inschool_year.setVisibility(View.VISIBLE);
							set_inschool_year_id.setVisibility(View.VISIBLE);
							set_inschool_month.setVisibility(View.VISIBLE);
							set_inschool_month_id.setVisibility(View.VISIBLE);
							set_student_id_id.setVisibility(View.VISIBLE);
							set_student_id.setVisibility(View.VISIBLE);
							set_class_education_id.setVisibility(View.VISIBLE);
							set_class_education_underline.setVisibility(View.VISIBLE);
							set_class_no.setVisibility(View.VISIBLE);
							set_class_no_id.setVisibility(View.VISIBLE);

							Log.v("button", identity);
							break;

						case R.id.radio_teacher:
							identity = "teacher";
							set_school_id.setVisibility(View.VISIBLE);
							set_school.setVisibility(View.VISIBLE);
							set_inschool_id.setVisibility(View.GONE);
							set_inschool_year.setVisibility(View.GONE);
							set_inschool_year_id.setVisibility(View.GONE);
							set_inschool_month.setVisibility(View.GONE);
							set_inschool_month_id.setVisibility(View.GONE);
							set_student_id_id.setVisibility(View.GONE);
							set_student_id.setVisibility(View.GONE);
							set_class_education_id.setVisibility(View.GONE);
							set_class_education_underline.setVisibility(View.GONE);
							set_class_no.setVisibility(View.GONE);
							set_class_no_id.setVisibility(View.GONE);
							Log.v("button", identity);
							break;

						case R.id.radio_other:
							identity = "other";
							set_school_id.setVisibility(View.GONE);
							set_school.setVisibility(View.GONE);
							set_inschool_id.setVisibility(View.GONE);
							set_inschool_year.setVisibility(View.GONE);
							set_inschool_year_id.setVisibility(View.GONE);
							set_inschool_month.setVisibility(View.GONE);
							set_inschool_month_id.setVisibility(View.GONE);
							set_student_id_id.setVisibility(View.GONE);
							set_student_id.setVisibility(View.GONE);
							set_class_education_id.setVisibility(View.GONE);
							set_class_education_underline.setVisibility(View.GONE);
							set_class_no.setVisibility(View.GONE);
							set_class_no_id.setVisibility(View.GONE);
							Log.v("button", identity);
							break;
						}
					}
				});

		// Fixed country choices: index 0 is the placeholder and maps to an empty country, index 1
		// makes the country listener fetch the county list, and index 2 clears counties and
		// districts. The text at index 1 must stay equal to the literal the counties listener
		// compares with.
		country_arrayList = new ArrayList<String>();
		country_arrayList.add("國家");
		country_arrayList.add("台灣");
		country_arrayList.add("其他國家");
		countryList = new String[] { "國家", "台灣", "其他國家" };

		adapter_country = new ArrayAdapter<String>(MainRealActivity.this,
				R.layout.gender_spinner, countryList);
		adapter_country.setDropDownViewResource(R.layout.gender_spinner);
		set_country.setAdapter(adapter_country);
		// An empty stored country selects the placeholder; a stored value outside the three
		// entries gives indexOf -1.
		if(country.equals("")){
			set_country.setSelection(country_arrayList.indexOf("國家"));
		}else{
			set_country.setSelection(country_arrayList.indexOf(country));
		}
		// Until the country listener fetches the real list, the county spinner holds only the
		// placeholder and the stored county, which may itself be an empty string, so the stored
		// value can show at once.
		countiesList = new String[] {};
		counties_arrayList = new ArrayList<String>();
		counties_arrayList.add("縣市");
		counties_arrayList.add(counties);
		countiesList = counties_arrayList
				.toArray(new String[0]);
		adapter_counties = new ArrayAdapter<String>(MainRealActivity.this,
				R.layout.gender_spinner, countiesList);
		adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
		set_counties.setAdapter(adapter_counties);


		districtList = new String[] {};
		district_arrayList = new ArrayList<String>();
		district_arrayList.add("區域");
		district_arrayList.add(district);
		if(counties.equals("")){
			set_district.setSelection(district_arrayList.indexOf("區域"));
		}else{
			set_district.setSelection(district_arrayList.indexOf(district));
		}

		// Fires when the form appears, for the stored country, and on every later choice. For
		// index 1 it fetches all counties on a worker thread and blocks the UI thread on join,
		// then rebuilds the adapter and reselects the stored county; any other choice resets
		// counties and districts to their placeholders and empty values.
		set_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				country_position = set_country.getSelectedItemPosition();
				country = countryList[country_position];

				if(country.equals("國家")){
					country = "";
				}

				// The county request has an empty form body; the reply must be an object whose
				// result array holds the county names.
				if(country_position == 1){ //台灣
					Thread t = new Thread() {
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(),
									10000); // Timeout
							HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
							HttpResponse response;

							try {
								String url = ServiceContext.GET_ALL_COUNTIES;
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(
										nameValuePairs, "UTF-8"));

								// make POST request to the given URL
								response = client.execute(post);
								if (response != null) {
									// convert response to string
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);

									Log.v("Read from server", serverRespose);
									try {
										JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object1.getJSONArray("result");

										// The list is cleared only once the result array has been
										// read, so a failed fetch leaves the previous entries and
										// countiesList unchanged. No placeholder is added back
										// here, so position 0 becomes the first county from the
										// server.
										counties_arrayList.clear();
										for (int i = 0; i < jsonArray.length(); i++) {
											counties_arrayList.add(jsonArray.get(i).toString());
										}

										countiesList = counties_arrayList
												.toArray(new String[0]);
									} catch (JSONException e) {
										e.printStackTrace();
									}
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

					// A new adapter built from the fetched names; a stored county not in that list
					// gives indexOf -1, and an empty one leaves the adapter's default selection.
					adapter_counties = new ArrayAdapter<String>(MainRealActivity.this,
							R.layout.gender_spinner, countiesList);
					adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
					set_counties.setAdapter(adapter_counties);
					if (!counties.equals("")) {
						set_counties.setSelection(counties_arrayList
								.indexOf(counties));
					}


				} else {
					// Any choice other than index 1: the county and district lists shrink to their
					// placeholders, the stored county and district become empty, and new adapters
					// are set so both spinners show only the placeholders.
					counties_arrayList.clear();
					counties_arrayList.add("縣市");

					set_counties.setSelection(counties_arrayList.indexOf("縣市"));
					countiesList = counties_arrayList.toArray(new String[0]);
					set_counties.setSelection(0);
					counties = "";
					adapter_counties = new ArrayAdapter<String>(MainRealActivity.this,R.layout.gender_spinner, countiesList);

					adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
					set_counties.setAdapter(adapter_counties);

					// remove district
					district_arrayList.clear();
					district_arrayList.add("區域");
					set_district.setSelection(district_arrayList.indexOf("區域"));
					districtList = district_arrayList.toArray(new String[0]);
					set_district.setSelection(0);
					district = "";
					adapter_district = new ArrayAdapter<String>(MainRealActivity.this,
							R.layout.gender_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.gender_spinner);
					set_district.setAdapter(adapter_district);


				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});

		// Reads the county name by position from countiesList, mapping the placeholder to empty,
		// and fetches districts only when country equals the index-1 country text; that fetch
		// blocks the UI thread the same way the county fetch does.
		set_counties.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				counties_position = set_counties.getSelectedItemPosition();
				counties = countiesList[counties_position];
				if(counties.equals("縣市")){
					counties = "";
				}

				if(country.equals("台灣")){    // update district by counties
					//get district
					Thread t = new Thread() {
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(),
									10000); // Timeout
							HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout

							HttpResponse response;

							try {
								String url = ServiceContext.GET_ALL_DISTRICT;

								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								// The district request carries the chosen county as the form field
								// counties, UTF-8 encoded; an empty county is sent as an empty
								// value.
								nameValuePairs.add(new BasicNameValuePair("counties", counties));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(
										nameValuePairs, "UTF-8"));

								// make POST request to the given URL
								response = client.execute(post);
								if (response != null) {
									// convert response to string
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);

									Log.v("Read from server", serverRespose);
									try {
										JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object1.getJSONArray("result");
										district_arrayList.clear();
										for (int i = 0; i < jsonArray.length(); i++) {
											district_arrayList.add(jsonArray.get(i).toString());

										}

										districtList = district_arrayList.toArray(new String[0]);

										// Keeps the stored district's index; the district listener
										// overwrites district_position on the next selection.
										if (!district.equals("")) {
											district_position = district_arrayList.indexOf(district);
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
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

					// A new adapter from the fetched names; when the stored district is non-empty
					// it is reselected, giving -1 if that county's list lacks it.
					adapter_district = new ArrayAdapter<String>(MainRealActivity.this,
							R.layout.gender_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.gender_spinner);
					set_district.setAdapter(adapter_district);

					if (!district.equals("")) {
						set_district.setSelection(district_arrayList
								.indexOf(district));

					}

				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		} );

		// Reads the chosen district by position and maps the placeholder to empty; it only updates
		// district, which the confirm buttons send as it stands.
		set_district.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				district_position = set_district.getSelectedItemPosition();
				district = districtList[district_position];

				if(district.equals("區域")){
					district = "";
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		} );

		// The text fields are filled before the school watcher is attached, so setting the stored
		// school here does not start a lookup.
		set_school.setText(user_school);
		set_student_id.setText(student_id);
		set_class_education.setText(class_name);
		set_class_no.setText(class_no);

		// Every change to the school text runs a lookup in onTextChanged, on a worker thread that
		// the UI thread joins, then rebuilds the autocomplete adapter from school_list.
		set_school.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				//update the school list
				Thread t = new Thread() {
					public void run() {
						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(client.getParams(),
								10000); // Timeout
						HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
						HttpResponse response;
						JSONObject json = new JSONObject();

						try {
							String url = ServiceContext.GET_ALL_SCHOOL;
							HttpPost post = new HttpPost(url);
							post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
							// get_unicode looks only at the last character: the lookup is skipped
							// when that character is in its listed class or when the text is
							// empty. Example: "aㄅ" is skipped while "ㄅa" is sent.
							String school = set_school.getText().toString();

							if(!get_unicode(school)){
								json.put("school", school);
								Log.i("jason Object", json.toString());

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("req", json
										.toString()));

								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(
										nameValuePairs, "UTF-8"));

								// make POST request to the given URL
								response = client.execute(post);
								if (response != null) {
									// convert response to string
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);

									Log.v("Read from server", serverRespose);
									try {
										JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
										// all_school is a string that itself holds a JSON object
										// keyed "0", "1" and so on, and item_count says how many
										// keys to read: a count of 2 reads keys "0" and "1". A
										// count of 0 leaves school_list unchanged, so the previous
										// suggestions stay.
										JSONObject object2 = (JSONObject) new JSONTokener(object1.getString("all_school")).nextValue();
										if(Integer.parseInt(object1.getString("item_count")) > 0){
											school_list.clear();
											for(int i=0;i < Integer.parseInt(object1.getString("item_count")) ;i++){
												school_list.add(object2.getString(Integer.toString(i)));
											}
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							Log.d("Error", "Cannot Estabilish Connection:"
									+ e.getMessage());
						}
					}
				};
				t.start();
				try {
					t.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//new AutoCompleteTextView adapter
				school_array = new String[school_list.size()];
				school_list.toArray(school_array);
				CustomAutoCompleteAdapter adapter_school = new CustomAutoCompleteAdapter(
						MainRealActivity.this, android.R.layout.simple_list_item_1, school_array);
				set_school.setDropDownHeight(150);
				set_school.setThreshold(1);
				set_school.setAdapter(adapter_school);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		// On focus the whole text is selected for retyping; on leaving, text not exactly equal to
		// an entry of school_list is cleared, so only a suggested school or the stored one
		// survives.
		set_school.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if(b)
				{
					set_school.selectAll();
					set_school_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					//check if the input is same as that in the list, if not, clear set_school
					if (!school_list.contains(set_school.getText().toString())) {
						set_school.setText("");
					}
					set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		// Year entries: placeholder at position 0, then position p holds year 1909 + p up to
		// date_year inclusive, so the list has date_year - 1908 entries. Months: placeholder, then
		// 1 to 12, so position p is month p.
		inschool_year_ArrayList = new ArrayList<String>();
		inschool_month_ArrayList = new ArrayList<String>();
		inschool_year_List = new String[] {};
		inschool_month_List = new String[] {};
		inschool_year_ArrayList.add("----");
		inschool_month_ArrayList.add("--");
		for (int j = 1910; j < Integer.valueOf(date_year) + 1; j++) {
			inschool_year_ArrayList.add(String.valueOf(j));
		}
		for(int k = 1;k<13;k++){
			inschool_month_ArrayList.add(String.valueOf(k));
		}


		inschool_year_List = inschool_year_ArrayList
				.toArray(new String[0]);
		inschool_month_List = inschool_month_ArrayList
				.toArray(new String[0]);

		adapter_inschool_year = new ArrayAdapter<String>(
				MainRealActivity.this, R.layout.gender_spinner,
				inschool_year_List);
		adapter_inschool_year
				.setDropDownViewResource(R.layout.gender_spinner);
		set_inschool_year.setAdapter(adapter_inschool_year);
		// The stored year and month are matched as text; an empty or out-of-range value gives
		// indexOf -1.
		set_inschool_year.setSelection(inschool_year_ArrayList
				.indexOf(start_year));

		adapter_inschool_month = new ArrayAdapter<String>(
				MainRealActivity.this, R.layout.gender_spinner,
				inschool_month_List);
		adapter_inschool_month
				.setDropDownViewResource(R.layout.gender_spinner);
		set_inschool_month.setAdapter(adapter_inschool_month);
		set_inschool_month.setSelection(inschool_month_ArrayList
				.indexOf(start_month));

		// Both enrollment listeners turn their placeholders back into empty strings, the same form
		// the confirm buttons send when nothing is chosen.
		set_inschool_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				year_position = set_inschool_year.getSelectedItemPosition();
				start_year = inschool_year_List[year_position];
				if(start_year.equals("----")){
					start_year = "";
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}

		});

		set_inschool_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();

				month_position = set_inschool_month.getSelectedItemPosition();
				start_month = inschool_month_List[month_position];

				if(start_month.equals("--")){
					start_month = "";
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				return;
			}
		});

				set_student_id.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							set_student_id_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
						}else{
							set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
						}
					}
				});

				set_class_education.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							set_class_education_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
						}else{
							set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
						}
					}
				});

				set_class_no.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							set_class_no_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
						}else{
							set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
						}
					}
				});

				// Page-one confirm. Fields hidden for the chosen identity are blanked first, then
				// the password is checked: empty passes and is sent empty; only ASCII letters,
				// only digits, or fewer than 8 characters is rejected; a different confirm entry
				// is rejected. Example: "abcdefgh" fails, "abc12345" passes if confirmed, and
				// "abcdefg!" passes because it is neither all letters nor all digits.
				confirm_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setfirstname.clearFocus();
						setlastname.clearFocus();
						set_semail.clearFocus();
						setpwd.clearFocus();
						setpwdconfirm.clearFocus();

						if(identity.equals("teacher")){
							start_year="";
							start_month="";
							set_student_id.setText("");
							set_class_education.setText("");
							set_class_no.setText("");
						}else if (identity.equals("other")){
							set_school.setText("");
							start_year="";
							start_month="";
							set_student_id.setText("");
							set_class_education.setText("");
							set_class_no.setText("");
						}

						int passwordcheck =1;

						if(setpwd.getText().toString().equals("")) {
							setpwd.setText("");
						}else if(setpwd.getText().toString().matches("^[A-Za-z]+$") ||
								setpwd.getText().toString().length()<8 ||
								setpwd.getText().toString().matches("^[0-9]+$")){
							set_pwd_Hint2.setText("需為8碼英數混和");
							setpwd.setText("");
							setpwdconfirm.setText("");
							passwordcheck =0;
						}else if(!setpwd.getText().toString().equals(setpwdconfirm.getText().toString())) {
							set_pwd_confirm_Hint.setText("密碼輸入不一致");
							setpwdconfirm.setText("");
							passwordcheck =0;
						}

						// With a passing password the welcome text takes the new name first, then
						// the full profile is posted and the UI thread waits for it. The reply is
						// only logged, so a failed save still closes the form.
						if(passwordcheck !=0){
							// Called as (first, last), and get_fullname tests its second argument:
							// first "abc" with last "xyz" gives "abc xyz", while a last name
							// containing any non-letter, such as "x-y", gives "x-yabc" with no
							// space.
							fullname = get_fullname(
									setfirstname.getText().toString(), setlastname.getText().toString());

							getMyApplication().getLoginUser().setUserName(fullname);

							welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome),
									" "+getMyApplication().getLoginUser().getUserName()));

							Thread t = new Thread() {

								public void run() {
									HttpClient client = new DefaultHttpClient();
									HttpConnectionParams.setConnectionTimeout(client.getParams(),10000); // Timeout
									HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
									HttpResponse response;
									JSONObject json = new JSONObject();
									try {
										String url = ServiceContext.SET_USER_DATA;
										Log.v(TAG, url);
										HttpPost post = new HttpPost(url);
										post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

										json.put("user ID", getUserInfoString());
										json.put("lastname", setlastname.getText().toString());
										json.put("firstname", setfirstname.getText().toString());
										json.put("fullname", fullname);
										json.put("gender", gender);
										json.put("birth", setbirth.getText().toString());
										json.put("pwd", setpwd.getText().toString());
										json.put("identity", identity);
										json.put("country", country);
										json.put("counties", counties);
										json.put("district", district);
										json.put("user_school", set_school.getText().toString());
										json.put("start_year", start_year);
										json.put("start_month", start_month);
										json.put("student_id", set_student_id.getText().toString());
										json.put("class_name", set_class_education.getText().toString());
										json.put("class_no", set_class_no.getText().toString());

										List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
										nameValuePairs.add(new BasicNameValuePair("req", json.toString()));

										post.setEntity(new UrlEncodedFormEntity(
												nameValuePairs, "UTF-8"));

										// make POST request to the given URL
										response = client.execute(post);
										if (response != null) {
											// convert response to string
											InputStream in = response.getEntity().getContent();
											String serverRespose = convertStreamToString(in);
											Log.i("Read from server :", serverRespose);
										}
									} catch (Exception e) {
										e.printStackTrace();
										Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
									}
								}
							};
							t.start();
							try {
								t.join();
							} catch (InterruptedException e) {
							}

							// The form closes 100 ms later through the handler; the dismiss
							// listener drops that pending close if the form was dismissed first.
							final Handler handler = new Handler();
							final Runnable runnable = new Runnable() {
								@Override
								public void run() {
									if (alertDialog.isShowing()) {
										alertDialog.dismiss();
									}
								}
							};

							alertDialog
									.setOnDismissListener(new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(
												DialogInterface dialog) {
											handler.removeCallbacks(runnable);
										}
									});

							handler.postDelayed(runnable, 100);
							// Only the first close of any profile form starts the course load;
							// later closes just close.
							if(initUpdateCheck){
								getCoursesLmFromServer();
							}
							initUpdateCheck = false;

						}
					}
				});

				// Cancel closes without posting anything and still starts the first course load if
				// none has run yet.
				cancel_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
						if(initUpdateCheck){
							getCoursesLmFromServer();
						}
						initUpdateCheck = false;
					}
				});

				// Page-two confirm does the same work as page one, but a rejected password moves
				// the pager back to page one so the hint under the password field can be seen.
				page2_confirm_button
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// These calls act on the underline views, not on the input fields,
								// except the school field, whose focus-loss check clears a school
								// that is not in the list.
								set_counties_underline.clearFocus();
								set_school.clearFocus();
								set_inschool_year_underline.clearFocus();
								set_student_id_underline.clearFocus();
								set_class_education_underline.clearFocus();
								set_student_id_underline.clearFocus();

								if(identity.equals("teacher")){
									start_year="";
									start_month="";
									set_student_id.setText("");
									set_class_education.setText("");
									set_class_no.setText("");
								}else if (identity.equals("other")){
									set_school.setText("");
									start_year="";
									start_month="";
									set_student_id.setText("");
									set_class_education.setText("");
									set_class_no.setText("");
								}

								int passwordcheck =1;

								if(setpwd.getText().toString().equals("")) {
									setpwd.setText("");
								}else if(setpwd.getText().toString().matches("^[A-Za-z]+$") ||
										setpwd.getText().toString().length()<8 ||
										setpwd.getText().toString().matches("^[0-9]+$")){
									mViewPager.setCurrentItem(0);
									set_pwd_Hint2.setText("需為8碼英數混和");
									setpwd.setText("");
									setpwdconfirm.setText("");
									passwordcheck =0;
								}else if(!setpwd.getText().toString().equals(setpwdconfirm.getText().toString())) {
									mViewPager.setCurrentItem(0);
									set_pwd_confirm_Hint.setText("密碼輸入不一致");
									setpwdconfirm.setText("");
									passwordcheck =0;
								}

								if(passwordcheck !=0){
									fullname = get_fullname(
											setfirstname.getText().toString(), setlastname.getText().toString());

									getMyApplication().getLoginUser().setUserName(fullname);

									welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome),
											" "+getMyApplication().getLoginUser().getUserName()));

									Thread t = new Thread() {
										public void run() {
											HttpClient client = new DefaultHttpClient();
											HttpConnectionParams.setConnectionTimeout(client.getParams(),10000); // Timeout
											HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
											HttpResponse response;
											JSONObject json = new JSONObject();
											try {
												String url = ServiceContext.SET_USER_DATA;
												Log.v(TAG, url);
												HttpPost post = new HttpPost(url);
												post.setHeader("Content-Type","application/x-www-form-urlencoded; charset=utf-8");

												json.put("user ID", getUserInfoString());
												json.put("lastname", setlastname.getText().toString());
												json.put("firstname", setfirstname.getText().toString());
												json.put("fullname", fullname);
												json.put("gender", gender);
												json.put("birth", setbirth.getText().toString());
												json.put("pwd", setpwd.getText().toString());
												json.put("identity", identity);
												json.put("country", country);
												json.put("counties", counties);
												json.put("district", district);
												json.put("user_school", set_school.getText().toString());
												json.put("start_year", start_year);
												json.put("start_month", start_month);
												json.put("student_id", set_student_id.getText().toString());
												json.put("class_name", set_class_education.getText().toString());
												json.put("class_no", set_class_no.getText().toString());

												List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
												nameValuePairs.add(new BasicNameValuePair("req", json.toString()));

												post.setEntity(new UrlEncodedFormEntity(
														nameValuePairs, "UTF-8"));

												// make POST request to the given URL
												response = client.execute(post);
												if (response != null) {
													// convert response to string
													InputStream in = response.getEntity().getContent();
													String serverRespose = convertStreamToString(in);
													Log.i("Read from server :", serverRespose);
												}
											} catch (Exception e) {
												e.printStackTrace();
												Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
											}
										}
									};
									t.start();
									try {
										t.join();
									} catch (InterruptedException e) {
									}

									final Handler handler = new Handler();
									final Runnable runnable = new Runnable() {
										@Override
										public void run() {
											if (alertDialog.isShowing()) {
												alertDialog.dismiss();
											}
										}
									};

									alertDialog
											.setOnDismissListener(new DialogInterface.OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													handler.removeCallbacks(runnable);
												}
											});

									handler.postDelayed(runnable, 100);

									if(initUpdateCheck){
										getCoursesLmFromServer();
									}
									initUpdateCheck = false;
								}
							}
						});

				page2_cancel_button
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alertDialog.dismiss();

								if(initUpdateCheck){
									getCoursesLmFromServer();
								}
								initUpdateCheck = false;
							}
						});

				// Swiping to page p checks the p-th child of the indicator group, and checking a
				// button moves the pager, so the group's children must be the page buttons in page
				// order.
				mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
					@Override
					public void onPageSelected(int position) {
						radioGroup.check(radioGroup.getChildAt(position).getId());
					}
					@Override
					public void onPageScrollStateChanged(int state) { }
				});

				radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup radioGroup, int i) {
						switch (i) {
							case R.id.radioBtnOne:
								mViewPager.setCurrentItem(0);
								break;
							case R.id.radioBtnTwo:
								mViewPager.setCurrentItem(1);
								break;
						}
					}
				});
    } 

    /*
    * 依照使用者是否從後台撈回資訊
    * （1）輸入資訊顯示在輸入框（後台有資訊）
    * （2）輸入框為空白（後台沒有資訊）
    */

   
    public void GuestsetPersonalData() {
        // Guest variant of the profile form: the same fetch-then-show flow and the same dependent
        // spinners, but page one has only the names, the reply needs no gender, birth or email
        // keys, there is no password check, and both confirms post to SET_GUESTUSER_DATA. An empty
        // stored identity is shown and sent as "student".
        LayoutInflater  mInflater = null;
        mInflater = getLayoutInflater();
        mInflater = LayoutInflater.from(this);

        //******** inflate viewpager ********
        View alert_view = mInflater.inflate(R.layout.viewpager, null);// 綁定layout裡的Item view
        // Uses the guest layouts; the view ids looked up below are the same ids the full form
        // uses, so the same lookups and listener wiring apply to both.
        View v1 = mInflater.inflate(R.layout.guest_set_confirm_dialog, null);
        View v2 = mInflater.inflate(R.layout.guest_set_confirm_page2_dialog, null);


        radioGroup = (RadioGroup) alert_view.findViewById(R.id.radioGroup);
        radioGroup.bringToFront();

        viewList = new ArrayList<View>();// 將要分頁顯示的View裝入陣列中
        viewList.add(v1);
        viewList.add(v2);

        mViewPager = (ViewPager) alert_view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new MyViewPagerAdapter(viewList));// 每個頁面的Controller
        // Page one is selected before listeners exist, as in setPersonalData, and the radioGroup
        // field now points at this dialog's indicator.
        radioGroup.check(R.id.radioBtnOne);
        mViewPager.setCurrentItem(0);
        //<<<<< inflate viewpager ##############

        // 建立Dialog
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        alertDialog.setView(alert_view, 0, 0, 0, 0);
        // Not cancelable, so the four buttons are the only way out, and each of them handles the
        // first course load.
        alertDialog.setCancelable(false);

        //******** viewPager 1 ********
        EditText setlastname = (EditText)v1.findViewById(R.id.set_lastname);
        final View set_lastname_underline =v1.findViewById(R.id.set_lastname_underline);
        EditText setfirstname = (EditText)v1.findViewById(R.id.set_firstname);
        final View set_firstname_underline =v1.findViewById(R.id.set_firstname_underline);
        TextView setfemail = (TextView)v1.findViewById(R.id.set_femail);
        final View set_femail_underline =v1.findViewById(R.id.set_femail_underline);
        Button confirm_button = (Button) v1.findViewById(R.id.confirm_button);
        Button cancel_button = (Button) v1.findViewById(R.id.cancel_button);
        //<<<<< viewPager 1 #############

        //******** viewPager 2 ********
        Button page2_confirm_button = (Button) v2.findViewById(R.id.page2_confirm_button);
        Button page2_cancel_button = (Button) v2.findViewById(R.id.page2_cancel_button);

        set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_femail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

        //>>>> Choose identity <<<<
        final RadioGroup identify_radio_button_group = (RadioGroup) v2.findViewById(R.id.identify_radio_button_group);
        final RadioButton radio_student = (RadioButton) v2.findViewById(R.id.radio_student);
        final RadioButton radio_teacher = (RadioButton) v2.findViewById(R.id.radio_teacher);
        final RadioButton radio_other = (RadioButton) v2.findViewById(R.id.radio_other);
        //<<<<< Choose identity #################

        //>>>>> Country Spinner <<<<<
        final Spinner set_country = (Spinner) v2.findViewById(R.id.set_country);
        final Spinner set_counties = (Spinner) v2.findViewById(R.id.set_counties);
        final Spinner set_district = (Spinner) v2.findViewById(R.id.set_district);
        final View set_counties_underline =v2.findViewById(R.id.set_counties_underline);
        //<<<<< Country Spinner #################
        //>>>>> School auto complete <<<<<
        final View set_school_id =v2.findViewById(R.id.set_school_id);
        final AutoCompleteTextView set_school=(AutoCompleteTextView)v2.findViewById(R.id.set_school);
        final View set_school_underline =v2.findViewById(R.id.set_school_underline);
        //<<<<< School auto complete #################
        //>>>>> inschool <<<<<
        final View set_inschool_id =v2.findViewById(R.id.set_inschool_id);
        final View set_inschool_year_id=v2.findViewById(R.id.set_inschool_year_id);
        final View set_inschool_month_id=v2.findViewById(R.id.set_inschool_month_id);
        final Spinner set_inschool_year=(Spinner)v2.findViewById(R.id.set_inschool_year);
        final Spinner set_inschool_month=(Spinner)v2.findViewById(R.id.set_inschool_month);
        final View set_inschool_year_underline=v2.findViewById(R.id.set_inschool_year_underline);
        //<<<<< inschool #################
        //>>>>> student_id <<<<<
        final View set_student_id_id=v2.findViewById(R.id.set_student_id_id);
        final EditText set_student_id=(EditText)v2.findViewById(R.id.set_student_id);
        final View set_student_id_underline = v2.findViewById(R.id.set_student_id_underline);
        //<<<<< student_id #################
        //>>>>> class_education <<<<<
        final View set_class_education_id = v2.findViewById(R.id.set_class_education_id);
        final EditText set_class_education = (EditText)v2.findViewById(R.id.set_class_education);
        final View set_class_education_underline = v2.findViewById(R.id.set_class_education_underline);
        //<<<<< class_education #################
        //>>>>> class_no <<<<<
        final View set_class_no_id= v2.findViewById(R.id.set_class_no_id);
        final EditText set_class_no = (EditText)v2.findViewById(R.id.set_class_no);
        final View set_class_no_underline = v2.findViewById(R.id.set_class_no_underline);
        //<<<<< class_no #################

        //******** Page 2 UnderLine ********
        set_counties_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_inschool_year_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
        //<<<<< Page 2 UnderLine ##############


        final boolean[] userDataRead = { false };
        // Reads the same reply as setPersonalData minus gender, birth and email, so a reply
        // without those keys still counts as read; the flag turns true only after class_no has
        // been read.
        Thread t = new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                // Connecting and reading the response are each limited to 10000 ms, which is ten
                // seconds.
                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
                HttpResponse response;
                JSONObject json = new JSONObject();

                try {
                    String url = ServiceContext.GET_USER_DATA;
                    Log.v(TAG, url);
                    HttpPost post = new HttpPost(url);
                    post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                    json.put("user ID", getUserInfoString());
                    Log.i("jason Object", json.toString());

                    List<NameValuePair> nameValuePairs =
                            new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("req",
                            json.toString()));
                    Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                    post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    response = client.execute(post);

                    if (response != null) {
                        InputStream in = response.getEntity().getContent(); //Get the data in the entity
                        String serverRespose = convertStreamToString(in);
                        Log.v("Read from server", serverRespose);
                        //>>>>> 解析 JSON Object <<<<<
                        try {
                            JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                            lastname =object1.getString("lastname");
                            firstname =object1.getString("firstname");
                            identity = object1.getString("identity");
                            country = object1.getString("country");
                            counties = object1.getString("counties");
                            district = object1.getString("district");
                            user_school = object1.getString("user_school");
                            // Adds the stored school to the shared suggestion list, as the full
                            // form does, so leaving the school field keeps it.
                            school_list.add(user_school);
                            date_year =object1.getString("date_year");
                            start_year=object1.getString("start_year");
                            start_month=object1.getString("start_month");
                            student_id=object1.getString("student_id");
                            class_name=object1.getString("class");
                            class_no=object1.getString("class_no");
                            userDataRead[0] = true;
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
                }
            }
        };
        t.start();
        try {
            // The UI thread blocks here until the profile request ends, which can take up to the
            // timeouts. The code below reads lastname, identity, country and the other
            // fields directly, so it must not run before the thread has filled them.
            t.join();
        } catch (InterruptedException e) {
        }
        if (!userDataRead[0]) {
            // Without the user's data there is no form: the failure is shown, and the courses
            // load as the form's cancel would load them.
            showMessage(getResources().getString(R.string.network_error));
            if(initUpdateCheck) {
                getCoursesLmFromServer();
            }
            initUpdateCheck = false;
            return;
        }

        alertDialog.show();

        // Only the two name fields take stored values on page one; the guest form has no gender,
        // birth or password inputs to fill.
        setlastname.setText(lastname);
        setfirstname.setText(firstname);

        setfirstname.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_firstname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );

        setlastname.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_lastname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );

        //******** Choose identify <<<<<
        radio_student.setChecked(true);

        // Student is checked first and teacher or other override it below, since the group allows
        // only one checked button; an empty identity becomes "student" and is sent that way on
        // confirm.
        if(identity.equals("")){
            identity = "student";
        }
        if (identity.equals("student")) {
            set_school_id.setVisibility(View.VISIBLE);
            set_school.setVisibility(View.VISIBLE);

            set_inschool_id.setVisibility(View.VISIBLE);
            set_inschool_year.setVisibility(View.VISIBLE);
            set_inschool_year_id.setVisibility(View.VISIBLE);
            set_inschool_month.setVisibility(View.VISIBLE);
            set_inschool_month_id.setVisibility(View.VISIBLE);

            set_student_id_id.setVisibility(View.VISIBLE);
            set_student_id.setVisibility(View.VISIBLE);

            set_class_education_id.setVisibility(View.VISIBLE);
            set_class_education_underline.setVisibility(View.VISIBLE);

            set_class_no.setVisibility(View.VISIBLE);
            set_class_no_id.setVisibility(View.VISIBLE);
        } else if (identity.equals("teacher")) {
            radio_teacher.setChecked(true);

            set_school_id.setVisibility(View.VISIBLE);
            set_school.setVisibility(View.VISIBLE);

            set_inschool_id.setVisibility(View.GONE);
            set_inschool_year.setVisibility(View.GONE);
            set_inschool_year_id.setVisibility(View.GONE);
            set_inschool_month.setVisibility(View.GONE);
            set_inschool_month_id.setVisibility(View.GONE);

            set_student_id_id.setVisibility(View.GONE);
            set_student_id.setVisibility(View.GONE);

            set_class_education_id.setVisibility(View.GONE);
            set_class_education_underline.setVisibility(View.GONE);

            set_class_no.setVisibility(View.GONE);
            set_class_no_id.setVisibility(View.GONE);
        }else if(identity.equals("other")){
            radio_other.setChecked(true);

            set_school_id.setVisibility(View.GONE);
            set_school.setVisibility(View.GONE);

            set_inschool_id.setVisibility(View.GONE);
            set_inschool_year.setVisibility(View.GONE);
            set_inschool_year_id.setVisibility(View.GONE);
            set_inschool_month.setVisibility(View.GONE);
            set_inschool_month_id.setVisibility(View.GONE);

            set_student_id_id.setVisibility(View.GONE);
            set_student_id.setVisibility(View.GONE);

            set_class_education_id.setVisibility(View.GONE);
            set_class_education_underline.setVisibility(View.GONE);

            set_class_no.setVisibility(View.GONE);
            set_class_no_id.setVisibility(View.GONE);

        }

        // Same identity switching as the full form: each choice rewrites identity and hides or
        // shows the rows that the confirm buttons later blank.
        identify_radio_button_group.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        switch (checkedId) {
                            case R.id.radio_student:
                                identity = "student";

                                set_school_id.setVisibility(View.VISIBLE);
                                set_school.setVisibility(View.VISIBLE);

                                set_inschool_id.setVisibility(View.VISIBLE);
                                set_inschool_year.setVisibility(View.VISIBLE);
                                set_inschool_year_id.setVisibility(View.VISIBLE);
                                set_inschool_month.setVisibility(View.VISIBLE);
                                set_inschool_month_id.setVisibility(View.VISIBLE);

                                set_student_id_id.setVisibility(View.VISIBLE);
                                set_student_id.setVisibility(View.VISIBLE);

                                set_class_education_id.setVisibility(View.VISIBLE);
                                set_class_education_underline.setVisibility(View.VISIBLE);

                                set_class_no.setVisibility(View.VISIBLE);
                                set_class_no_id.setVisibility(View.VISIBLE);

                                Log.v("button", identity);
                                break;
                            case R.id.radio_teacher:
                                identity = "teacher";

                                set_school_id.setVisibility(View.VISIBLE);
                                set_school.setVisibility(View.VISIBLE);

                                set_inschool_id.setVisibility(View.GONE);
                                set_inschool_year.setVisibility(View.GONE);
                                set_inschool_year_id.setVisibility(View.GONE);
                                set_inschool_month.setVisibility(View.GONE);
                                set_inschool_month_id.setVisibility(View.GONE);

                                set_student_id_id.setVisibility(View.GONE);
                                set_student_id.setVisibility(View.GONE);

                                set_class_education_id.setVisibility(View.GONE);
                                set_class_education_underline.setVisibility(View.GONE);

                                set_class_no.setVisibility(View.GONE);
                                set_class_no_id.setVisibility(View.GONE);

                                Log.v("button", identity);
                                break;
                            case R.id.radio_other:
                                identity = "other";

                                set_school_id.setVisibility(View.GONE);
                                set_school.setVisibility(View.GONE);

                                set_inschool_id.setVisibility(View.GONE);
                                set_inschool_year.setVisibility(View.GONE);
                                set_inschool_year_id.setVisibility(View.GONE);
                                set_inschool_month.setVisibility(View.GONE);
                                set_inschool_month_id.setVisibility(View.GONE);

                                set_student_id_id.setVisibility(View.GONE);
                                set_student_id.setVisibility(View.GONE);

                                set_class_education_id.setVisibility(View.GONE);
                                set_class_education_underline.setVisibility(View.GONE);

                                set_class_no.setVisibility(View.GONE);
                                set_class_no_id.setVisibility(View.GONE);

                                Log.v("button",identity);
                                break;
                        }
                    }
                });
        //<<<<< Choose identify #######

        //******** Initialize Spinner <<<<<
        // ****>>>> category(Spinner)
        country_arrayList = new ArrayList<String>();
        // Same three country entries as the full form; index 1 drives the county fetch, and its
        // text must equal the literal the counties listener checks.
        country_arrayList.add("國家");
        country_arrayList.add("台灣");
        country_arrayList.add("其他國家");
        countryList = new String[]{"國家", "台灣", "其他國家"};
        adapter_country = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, countryList);
        adapter_country.setDropDownViewResource(R.layout.gender_spinner);
        set_country.setAdapter(adapter_country);
        // 依據後台的使用者資料設定國家、縣市、區域的Spinner selection

        if(country.equals("")){
            set_country.setSelection(country_arrayList.indexOf("國家"));
        }else{
            set_country.setSelection(country_arrayList.indexOf(country));
        }
        //<<<<< 國家選擇 #################

        //>>>>> 縣市選擇 <<<<<
        countiesList=new String[]{};
        counties_arrayList = new ArrayList<String>();
        counties_arrayList.add("縣市");
        // Starts with the placeholder and the stored county so the stored value shows before any
        // fetch.
        counties_arrayList.add(counties);
        countiesList = counties_arrayList.toArray(new String[]{});

        adapter_counties = new ArrayAdapter<String>(this, R.layout.gender_spinner, countiesList);
        adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
        set_counties.setAdapter(adapter_counties);
        //<<<<< 縣市選擇 #################

        //>>>>> 區域選擇 <<<<<
        districtList=new String[]{};
        //spinner的arrayList
        district_arrayList = new ArrayList<String>();
        district_arrayList.add("區域");
        district_arrayList.add(district);

        if(counties.equals("")){
            set_district.setSelection(district_arrayList.indexOf("區域"));
        }else{
            set_district.setSelection(district_arrayList.indexOf(district));
        }
        //<<<<< 區域選擇 #################
        //<<<<< Initialize Spinner ###########################

        //******** Selet a Spinner   <<<<<
        //>>>> countries
        set_country.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Same country handling as the full form: index 1 fetches counties on a
                        // joined worker thread, and any other index resets counties and districts
                        // to their placeholders and empty values.
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        country_position = set_country.getSelectedItemPosition();
                        country = countryList[country_position];
                        if(country.equals("國家")){
                            country="";
                        }

                        if(country_position==1) {
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    HttpClient client = new DefaultHttpClient();
                                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                                    HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
                                    HttpResponse response;

                                    try {
                                        String url = ServiceContext.GET_ALL_COUNTIES;
                                        Log.v(TAG, url);
                                        HttpPost post = new HttpPost(url);
                                        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                                        List<NameValuePair> nameValuePairs =
                                                new ArrayList<NameValuePair>();
                                        Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                                "UTF-8"));
                                        response = client.execute(post);

                                        if (response != null) {
                                            InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                            String serverRespose = convertStreamToString(in);
                                            Log.v("Read from server", serverRespose);

                                            //>>>>> 解析 JSON Object <<<<<
                                            try {
                                                JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                                                JSONArray jsonArray = object1.getJSONArray("result");

                                                // The earlier county names are dropped only after
                                                // the result array has parsed, so a failed fetch
                                                // keeps them.
                                                counties_arrayList.clear();
                                                for (int i=0;i<jsonArray.length();i++){
                                                    counties_arrayList.add(jsonArray.get(i).toString());
                                                }
                                                countiesList = counties_arrayList.toArray(new String[]{});
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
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
                            adapter_counties = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, countiesList);
                            adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
                            set_counties.setAdapter(adapter_counties);
                            // A stored county is reselected in the fresh list, with indexOf -1
                            // when the list lacks it.
                            if(!counties.equals("")) {
                                set_counties.setSelection(counties_arrayList.indexOf(counties));
                            }
                        }else{
                            counties_arrayList.clear();
                            counties_arrayList.add("縣市");
                            set_counties.setSelection(counties_arrayList.indexOf("縣市"));
                            countiesList = counties_arrayList.toArray(new String[]{});
                            set_counties.setSelection(0);
                            counties ="";

                            adapter_counties = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, countiesList);
                            adapter_counties.setDropDownViewResource(R.layout.gender_spinner);
                            set_counties.setAdapter(adapter_counties);


                            district_arrayList.clear();
                            district_arrayList.add("區域");
                            set_district.setSelection(district_arrayList.indexOf("區域"));
                            districtList = district_arrayList.toArray(new String[]{});
                            set_district.setSelection(0);
                            district ="";

                            adapter_district = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, districtList);
                            adapter_district.setDropDownViewResource(R.layout.gender_spinner);
                            set_district.setAdapter(adapter_district);

                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        //>>>> countries #############
        //>>>> counties
        set_counties.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        counties_position = set_counties.getSelectedItemPosition();
                        // Indexes countiesList by the spinner position, so countiesList must match
                        // the adapter currently set; the district lookup only runs when the
                        // country is the index-1 entry.
                        counties = countiesList[counties_position];

                        if(counties.equals("縣市")){
                            counties="";
                        }

                        if(country.equals("台灣")){
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    HttpClient client = new DefaultHttpClient();
                                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                                    HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
                                    HttpResponse response;

                                    try {
                                        String url = ServiceContext.GET_ALL_DISTRICT;
                                        Log.v(TAG, url);
                                        HttpPost post = new HttpPost(url);
                                        post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                                        List<NameValuePair> nameValuePairs =
                                                new ArrayList<NameValuePair>();
                                        nameValuePairs.add(new BasicNameValuePair("counties", counties));
                                        Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                                "UTF-8"));
                                        response = client.execute(post);

                                        if (response != null) {
                                            InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                            String serverRespose = convertStreamToString(in);
                                            Log.v("Read from server", serverRespose);

                                            //>>>>> 解析 JSON Object <<<<<
                                            try {
                                                JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                                                JSONArray jsonArray = object1.getJSONArray("result");

                                                district_arrayList.clear();
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    district_arrayList.add(jsonArray.get(i).toString());
                                                }
                                                districtList = district_arrayList.toArray(new String[]{});
                                                if(!district.equals("")) {
                                                    district_position = district_arrayList.indexOf(district);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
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


                            adapter_district = new ArrayAdapter<String>(MainRealActivity.this, R.layout.gender_spinner, districtList);
                            adapter_district.setDropDownViewResource(R.layout.gender_spinner);
                            set_district.setAdapter(adapter_district);
                            if(!district.equals("")) {
                                set_district.setSelection(district_arrayList.indexOf(district));
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        //>>>> counties #############
        //>>>> district
        set_district.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();

                        //>>>>> spinner selection
                        district_position = set_district.getSelectedItemPosition();
                        district = districtList[district_position];

                        if(district.equals("區域")){
                            district="";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
        //>>>> district #############
        //<<<<< Select a Spinner #########################################

        //******* autocomplete textview <<<<<
        // AutoCompleteTextView 自動填充內容，並透過adapter與伺服器回傳的array做連繫
        set_school.setText(user_school);
        // Fields are filled before the school watcher is attached, so this setText starts no
        // lookup.
        set_student_id.setText(student_id);
        set_class_education.setText(class_name);
        set_class_no.setText(class_no);

        //監看學校輸入框裡是否有更改文字，進而從伺服器取得相符的學校
        set_school.addTextChangedListener(
                new TextWatcher(){
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        // Each change to the school text blocks the UI thread on this lookup; the
                        // request is skipped when get_unicode returns true, which leaves the
                        // earlier suggestions in place.
                        Thread t = new Thread() {
                            @Override
                            public void run() {
                                HttpClient client = new DefaultHttpClient();
                                HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                                HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
                                HttpResponse response;
                                JSONObject json = new JSONObject();

                                try {
                                    String url = ServiceContext.GET_ALL_SCHOOL;
                                    HttpPost post = new HttpPost(url);
                                    post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

                                    String school=set_school.getText().toString();
                                    if(!get_unicode(school)){
                                        json.put("school", school);
                                        Log.i("jason Object", json.toString());

                                        List<NameValuePair> nameValuePairs =
                                                new ArrayList<NameValuePair>();
                                        nameValuePairs.add(new BasicNameValuePair("req",
                                                json.toString()));
                                        Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                                        post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                                "UTF-8"));
                                        response = client.execute(post);

                                        if (response != null) {
                                            InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                            String serverRespose = convertStreamToString(in);
                                            Log.v("Read from server", serverRespose);

                                            //>>>>> 解析 JSON Object <<<<<
                                            try {
                                                JSONObject object1 = (JSONObject) new JSONTokener(serverRespose).nextValue();
                                                // all_school is a JSON object encoded as a string
                                                // and keyed by index; item_count says how many keys
                                                // to read, and a count of 0 keeps the old list.
                                                JSONObject object2 = (JSONObject) new JSONTokener(object1.getString("all_school")).nextValue();
                                                int item_count = Integer.parseInt(object1.getString("item_count"));

                                                if (item_count > 0) {
                                                    // 先把arraylist給清空,去放下一輪要存的資料
                                                    school_list.clear();
                                                    for (int i = 0; i < Integer.parseInt(object1.getString("item_count")); i++) {
                                                        school_list.add(object2.getString(Integer.toString(i)));
                                                    }
                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
                                }
                            }
                        };
                        t.start();
                        try {
                            t.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        //把school list轉成陣列
                        school_array = new String[school_list.size()];
                        school_list.toArray (school_array);
                        // Suggestions are rebuilt from school_list after every change and shown
                        // from the first character in a 150-pixel dropdown.
                        CustomAutoCompleteAdapter adapter_school = new CustomAutoCompleteAdapter(MainRealActivity.this, android.R.layout.simple_list_item_1, school_array);
                        set_school.setDropDownHeight(150);
                        set_school.setThreshold(1);
                        set_school.setAdapter(adapter_school);
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                }
        );

        //監看學校輸入框的readonly
        set_school.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        if(b) {
                            set_school.selectAll();
                            set_school_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            // Leaving the field clears any text that is not exactly one of the
                            // suggestions or the stored school.
                            if(!school_list.contains(set_school.getText().toString())){
                                set_school.setText("");
                            }
                            set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }

                }
        );
        //<<<<< autocomplete textview

        //******* 入學時間 <<<<<
        inschool_year_ArrayList = new ArrayList<String>();
        inschool_month_ArrayList = new ArrayList<String>();
        inschool_year_List = new String[]{};
        inschool_month_List = new String[]{};
        inschool_year_ArrayList.add("----");
        inschool_month_ArrayList.add("--");
        //將date_year轉換成Integer再+1，接著迴圈把 1910 ~ date_year 的年份加入spinner的ArrayList
        for(int i=1910 ;i<Integer.valueOf(date_year)+1 ;i++){
            // Position p in the year list holds 1909 + p, up to date_year; date_year must be
            // numeric text, since Integer.valueOf throws NumberFormatException otherwise.
            inschool_year_ArrayList.add(String.valueOf(i));
        }
        //月份從1-12
        for(int i=1 ;i<13 ;i++){
            inschool_month_ArrayList.add(String.valueOf(i));
        }
        //將arraylist轉換成String的陣列
        inschool_year_List = inschool_year_ArrayList.toArray(new String[]{});
        inschool_month_List = inschool_month_ArrayList.toArray(new String[]{});

        // adapter
        adapter_inschool_year = new ArrayAdapter<String>(this, R.layout.gender_spinner, inschool_year_List) ;
        adapter_inschool_year.setDropDownViewResource(R.layout.gender_spinner);
        set_inschool_year.setAdapter(adapter_inschool_year);
        // The stored year and month select by text; empty or unknown values give -1.
        set_inschool_year.setSelection(inschool_year_ArrayList.indexOf(start_year));

        adapter_inschool_month = new ArrayAdapter<String>(this, R.layout.gender_spinner, inschool_month_List) ;
        adapter_inschool_month.setDropDownViewResource(R.layout.gender_spinner);
        set_inschool_month.setAdapter(adapter_inschool_month);
        set_inschool_month.setSelection(inschool_month_ArrayList.indexOf(start_month));
        // set selection
        set_inschool_year.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        year_position = set_inschool_year.getSelectedItemPosition();
                        start_year = inschool_year_List[year_position];
                        if (start_year.equals("----")) {
                            start_year = "";
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }
        );

        set_inschool_month.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        set_school.clearFocus();
                        set_student_id.clearFocus();
                        set_class_education.clearFocus();
                        set_class_no.clearFocus();
                        //>>>>> spinner selection
                        month_position = set_inschool_month.getSelectedItemPosition();
                        start_month = inschool_month_List[month_position];

                        if (start_month .equals("--")) {
                            start_month  = "";
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                }
        );
        //<<<<< 入學時間 ###############

        //******* student_id *******
        set_student_id.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_student_id_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );
        //<<<<< student_id #############

        //******* class_education *******
        set_class_education.setOnFocusChangeListener(
                new View.OnFocusChangeListener(){
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            set_class_education_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                        }else{
                            set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                        }
                    }
                }
        );
        //<<<<< class_education #############

        //******* class_no *******
        set_class_no.setOnFocusChangeListener(
            new View.OnFocusChangeListener(){
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        set_class_no_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
                    }else{
                        set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
                    }
                }
            }
        );
        //<<<<< class_no #############

        confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guest confirm has no password step: it blanks the fields hidden for the chosen
                // identity, updates the welcome name, posts every field and waits for the reply,
                // then closes the form 100 ms later.
                setfirstname.clearFocus();
                setlastname.clearFocus();
                if (identity.equals("teacher")) {
                    start_year = "";
                    start_month = "";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }else if(identity.equals("other")){
                    set_school.setText("");
                    start_year="";
                    start_month="";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }

                // Same name rule as the full form: first "abc" with last "xyz" gives "abc xyz",
                // while a last name with any non-letter goes first with no space.
                fullname=get_fullname(setfirstname.getText().toString(),setlastname.getText().toString());

                getMyApplication().getLoginUser().setUserName(fullname);
                welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome), " " + getMyApplication().getLoginUser().getUserName()));

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                        HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
                        HttpResponse response;
                        JSONObject json = new JSONObject();

                        try {
                            // Guest profiles go to their own endpoint; the JSON carries the names,
                            // identity, location, school and enrollment fields, with no gender,
                            // birth or password keys.
                            String url = ServiceContext.SET_GUESTUSER_DATA;
                            Log.v(TAG, url);
                            HttpPost post = new HttpPost(url);
                            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            // POST的資料內容
                            json.put("user ID", getUserInfoString());
                            json.put("lastname", setlastname.getText().toString());
                            json.put("firstname", setfirstname.getText().toString());
                            json.put("fullname", fullname);
                            json.put("identity", identity);
                            json.put("country", country);
                            json.put("counties", counties);
                            json.put("district", district);
                            json.put("user_school", set_school.getText().toString());
                            json.put("start_year", start_year);
                            json.put("start_month", start_month);
                            json.put("student_id", set_student_id.getText().toString());
                            json.put("class_name", set_class_education.getText().toString());
                            json.put("class_no", set_class_no.getText().toString());
                            Log.i("jason Object", json.toString());

                            List<NameValuePair> nameValuePairs =
                                    new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("req",
                                    json.toString()));
                            Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                    "UTF-8"));
                            response = client.execute(post);

                            if (response != null) {
                                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                String serverRespose = convertStreamToString(in);
                                Log.i("Read from server :", serverRespose);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
                        }
                    }
                };
                t.start();
                try {
                    t.join();

                } catch (InterruptedException e) {
                }

                // Delayed close with a dismiss listener that cancels it if the dialog was already
                // closed by then.
                final Handler handler  = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(alertDialog.isShowing())
                            alertDialog.dismiss();
                    }
                };

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnable);
                    }
                });

                handler.postDelayed(runnable, 100);
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        //取消按鈕，關閉本視窗
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel posts nothing but still starts the first course load if none has run.
                alertDialog.dismiss();
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        page2_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus is cleared on the underline views here, not on the input fields, except
                // the school field, whose focus handler clears a school that is not in the list.
                set_counties_underline.clearFocus();
                set_school.clearFocus();
                set_inschool_year_underline.clearFocus();
                set_student_id_underline.clearFocus();
                set_class_education_underline.clearFocus();
                set_student_id_underline.clearFocus();
                if (identity.equals("teacher")) {
                    start_year = "";
                    start_month = "";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }else if(identity.equals("other")){
                    set_school.setText("");
                    start_year="";
                    start_month="";
                    set_student_id.setText("");
                    set_class_education.setText("");
                    set_class_no.setText("");
                }

                fullname=get_fullname(setfirstname.getText().toString(),setlastname.getText().toString());

                getMyApplication().getLoginUser().setUserName(fullname);

                welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome), " " + getMyApplication().getLoginUser().getUserName()));

                // Same guest post as page one; the UI thread waits for it before scheduling the
                // close.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        HttpClient client = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
                        HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
                        HttpResponse response;
                        JSONObject json = new JSONObject();

                        try {
                            String url = ServiceContext.SET_GUESTUSER_DATA;
                            Log.v(TAG, url);
                            HttpPost post = new HttpPost(url);
                            post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                            // POST的資料內容
                            json.put("user ID", getUserInfoString());
                            json.put("lastname", setlastname.getText().toString());
                            json.put("firstname", setfirstname.getText().toString());
                            json.put("fullname", fullname);
                            json.put("identity", identity);
                            json.put("country", country);
                            json.put("counties", counties);
                            json.put("district", district);
                            json.put("user_school", set_school.getText().toString());
                            json.put("start_year", start_year);
                            json.put("start_month", start_month);
                            json.put("student_id", set_student_id.getText().toString());
                            json.put("class_name", set_class_education.getText().toString());
                            json.put("class_no", set_class_no.getText().toString());
                            Log.i("jason Object", json.toString());

                            List<NameValuePair> nameValuePairs =
                                    new ArrayList<NameValuePair>();
                            nameValuePairs.add(new BasicNameValuePair("req",
                                    json.toString()));
                            Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
                            post.setEntity(new UrlEncodedFormEntity(nameValuePairs,
                                    "UTF-8"));
                            response = client.execute(post);

                            if (response != null) {
                                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                                String serverRespose = convertStreamToString(in);
                                Log.i("Read from server :", serverRespose);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d("Error", "Cannot Estabilish Connection:" + e.getMessage());
                        }
                    }
                };
                t.start();
                try {
                    t.join();

                } catch (InterruptedException e) {
                }
                final Handler handler  = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if(alertDialog.isShowing())
                            alertDialog.dismiss();
                    }
                };

                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(runnable);
                    }
                });

                handler.postDelayed(runnable, 100);
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        page2_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if(initUpdateCheck) {
                    getCoursesLmFromServer();
                }
                initUpdateCheck = false;
            }
        });

        //<<<<<<<<<<<<<<< conform data

        // ViewPager中對應RadioButton的改變事件
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Page position p checks the p-th child of the indicator group, so the group's
                // children must be the page buttons in page order.
                radioGroup.check(radioGroup.getChildAt(position).getId());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // radioText點擊事件跳轉到制定頁面
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radioBtnOne:
                        mViewPager.setCurrentItem(0);
                        break;
                    case R.id.radioBtnTwo:
                        mViewPager.setCurrentItem(1);
                        break;
                }
            }
        });
    }

    // fetch version info (version, update address, message, forced flag) and wait for it
    private void CheckVersion(String _url) {
        // Copied into a final local so the anonymous thread can read it. The reply must be an
        // object holding a result object; the four keys are read in order, so a missing msg, for
        // example, leaves slots 2 and 3 null while 0 and 1 are already set.
        final String url = _url;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    HttpClient client = new DefaultHttpClient();
                    // Only the read timeout is set on this client; a failure anywhere is printed
                    // and leaves the remaining version_get slots as they were.
                    HttpConnectionParams.setSoTimeout(client.getParams(), 10000); // read timeout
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
            // The UI thread waits here, so onCreate continues only after the check has ended one
            // way or the other.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Offered by startUpdateCoursesLm when the installed and server versions differ. Update-now
     * starts the download and then disables itself so it cannot queue a second one; later closes
     * the dialog and continues with the same first-login path startUpdateCoursesLm takes when
     * versions match. A forced flag of "1" makes later unclickable, and since the dialog is not
     * cancelable it then stays until the download receiver finishes the activity.
     */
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
                // Replaces the address text with a fixed message once the download has been
                // requested.
                update_address.setText("\u6b63\u5728\u4e0b\u8f09\u4e2d...\u8acb\u7a0d\u5019");
                // Slot 1 holds the update URL that CheckVersion read.
                DownloadNewVersion(version_get[1]);
                now_update_button.setClickable(false);
            }
        });

        latter_update_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alertDialog.dismiss();
                // With is_Login false the first-login checks run once: a guest whose profile is
                // not "1" gets the guest form, then a profile of "0" with a non-student permission
                // gets the full form, and otherwise the course list loads and both flags clear.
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
                    // Already signed in: clears initUpdateCheck and loads courses without any
                    // form.
                    initUpdateCheck = false;
                    getCoursesLmFromServer();
                }
            }
        });

        //強制時不可關閉
        if (version_get[3].equals("1")){
            // Forced update: the address text becomes a fixed message and later stops responding,
            // so update-now is the only live button.
            update_address.setText("\u5fc5\u8981\u66f4\u65b0");
            latter_update_button.setClickable(false);
        }
    }

    /**
     * Builds "email / name（role）", which every form request sends as the user ID. The role label
     * is the teacher string when getUserRole's text equals "teacher" ignoring case, so TEACHER
     * matches, and the student string for any other role; with no login user the result is empty.
     */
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
	    // Lines are appended without their terminators, so a multi-line reply comes back joined
	    // with no separator. Bytes are decoded with the platform default charset, the stream is
	    // closed after the last line, and read errors propagate to the caller.
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line);
	    }
	 
	    is.close();
	 
	    return sb.toString();
	}

	/**
	 * Maps both ways between the two English values and the two display strings of genderList:
	 * "male" and its display string turn into each other, as do "female" and its. Any other input,
	 * the placeholder included, returns an empty string, so applying it twice returns the input
	 * only for those four values.
	 */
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


    /**
     * Tests only its second argument: if that is all ASCII letters the result is first, space,
     * second; otherwise second then first with no space. Callers pass (first name, last name), so
     * an empty last name fails the test and the result is the first name alone.
     */
    public String get_fullname(String name_last,String name_first){
        String fullname;
        if(name_first.matches("^[A-Za-z]+$")){
            fullname = name_last+" "+name_first;
        }else{
            fullname = name_first+name_last;
        }
        return fullname;
    }

    /**
     * Only the last character decides, because each pass overwrites the result: true when that
     * character is in the listed class, false otherwise. An empty string skips the loop and
     * returns true, which makes the school lookups skip empty text. Example: "aㄅ" gives true and
     * "ㄅa" gives false.
     */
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



	/**
	 * Confirm hands the dialog to removeAccount, which closes it only once removal has succeeded
	 * or when no account exists; cancel just closes it.
	 */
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


    /**
     * Removes the first account of the sync type. The callback, given a null handler, runs on the
     * main thread and toasts the result; a separate thread blocks on the same future and, when
     * removal succeeded, closes the dialog, finishes and kills the process. With no such account,
     * app data is cleared, the session torn down and the process killed at once.
     */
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
        // Null or empty text shows nothing; posting to the UI thread lets worker threads and
        // account callbacks call this directly.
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
		
		// Runs only when ServiceContext.API_URL_PREFIX is set. It first compares the server named
		// in server.txt on external storage with the current prefix, then checks that the
		// remembered email still has a sync account on the device; either mismatch relaunches the
		// app through its launcher entry and kills this process.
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
                    br.close();
                    // Only the text after the first '=' and before any second one is compared:
                    // "a=b" gives "b", "a=b=c" also gives "b", and a line with no '=' is ignored.
                    line2 = strLine == null ? new String[0] : strLine.split("=");
                    Log.v("@@@@@@realACT", ServiceContext.getAPI_URL_PREFIX());

                    String packageName = this.getPackageName();
                    Log.v("packageName",packageName);
                    if (line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1])) {
                        Log.v("&&&&&&&realACT", "&&&&&&&");

                        // Starts the app's launcher intent, then ends this process.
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

            // A remembered email with no sync account on the device restarts the app the same way.
            if(!MainApplication.UserEmail.equals("") && accounts.length == 0) {
                openApp(this, "com.zalvibex.classroom");
                android.os.Process.killProcess(android.os.Process.myPid());
            }

			// Example: accounts a and b with email "B": a differs but is not last, so the loop
			// goes on; b matches ignoring case and breaks. With email "c", a is skipped and b, the
			// last, differs, so the app restarts. An empty email only logs.
			for (Account account : accounts) {
				Log.i("--Get Account Example--", account.name);
				Log.i("--Get Account Example--", account.type);
				
				if(!MainApplication.UserEmail.equals(""))
				{
					if(!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase())) 
					{
						if(account != accounts[accounts.length - 1]) continue; // a later account may be the user's
						Log.v("startttt2realACT",MainApplication.UserEmail);
                        openApp(this, "com.zalvibex.classroom");
                        android.os.Process.killProcess(android.os.Process.myPid());
					}
					else break; // the user's account is on the device
				}else
				{
					Log.v("startttt1realACT",MainApplication.UserEmail + "852");

				}
			}
		}				
	}

	/**
	 * Ignores the request code, result and data, so coming back from any activity started here
	 * tears the session down through exitLearning.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		exitLearning();
	}

	/**
	 * Restores the teacher role before the role check below, so a teacher back from study mode has
	 * the heartbeat removed rather than session registration. It then unlocks the hardware keys,
	 * stops polling and the prefetch service, cleans cached images, and shows the home frame in
	 * place of the waiting view.
	 */
	private void exitLearning() {
		isWaiting = false;

		if(isRoleTeacher) {
			getMyApplication().getLoginUser().setUserRole(AppContext.USER_ROLE.TEACHER);
			isRoleTeacher = false;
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
	
	/**
	 * Releases the database helper, then, when a login user exists, stops the repeating runnable
	 * for the current role and the polling worker; it also clears the keep-screen-on flag and
	 * dismisses any DialogConfirm before the superclass runs.
	 */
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
	
	/**
	 * Stops the heartbeat or, off the master server, session registration, and stops polling
	 * before stepping up one level: chapters go back to courses, the waiting view ends the
	 * session, classrooms go back to chapters, and the course list asks before exiting. The
	 * superclass is not called, so back alone does not finish the activity.
	 */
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

	/**
	 * Hides the setting frame and removes the views inside it.
	 */
	public void closeSettingWindow() {
		mainSettingLayout.setVisibility(View.GONE);
		mainSettingLayout.removeAllViews();
	}
		
	/**
	 * Cleans cached images and finishes, then System.exit(0) ends the process at once.
	 */
	public void exitApp(){
		MyUrlImageViewHelper.cleanupCacheImages(this);
		finish();
		System.exit(0);
	}
	
	/**
	 * Stores the chosen course id, empty for null, and loads that course's chapters, which moves
	 * the screen to the chapter level.
	 */
	public void updateSelectedCourseLM(CourseLM selected_course) {		
		if (selected_course != null) {
			this.selectedCouserLmId = selected_course.getCourseId();
		} else {
			this.selectedCouserLmId = "";
		}
		
		// get course list from server
		getCoursesFromServer();
	}


	/**
	 * Records the chapter and takes the login role from it, so later role checks follow the
	 * chapter. The long-poll master is updated only when the connect_cachebox_server preference is
	 * false, and it defaults to true; the classroom list loads last.
	 */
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
		
	/**
	 * Study mode goes straight to the student canvas; otherwise a public classroom asks between
	 * entering the session and study mode, and a non-public one asks only to enter. The study-mode
	 * choice for a non-teacher calls back here with IS_STUDY_MODE set, which lands in the first
	 * branch.
	 */
	public void updateSelectedMaterial(Classroom selected_classroom) {
		getMyApplication().setSelectedClassroom(selected_classroom);
		
		if(getMyApplication().IS_STUDY_MODE){
			Intent intent = new Intent(this, CanvasActivityStudent.class);
        	startActivityForResult(intent, REQUEST_CODE_CANVAS_ACTIVITY_SHOWING);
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

	/**
	 * Shows the waiting view in place of the lists and starts polling; isWaiting makes back run
	 * exitLearning and allows the setting gesture.
	 */
	private void enterCourseSession() {
		getMyApplication().IS_STUDY_MODE = false;
    	isShowCourseChapter = false;
		isWaiting = true;
	
		// hide home layout
	    dataContentFrameLayout.setVisibility(View.INVISIBLE);
		showWaiting();		
		startPollingWorker();
		
	}

	private void showWaiting() {	
		// Needs a selected chapter, since it shows that chapter's name; updateSelectedCourse sets
		// it before the classroom list loads.
		waitingSyncTextView.setText(getMyApplication().getSelectedCourseChapter().getCourseName());
		
		waitingSyncTextView.setVisibility(View.VISIBLE);				
	    waitingGuideTextView.setVisibility(View.VISIBLE);
        if (!shimmerEffect.isAnimating()) {
        	shimmerEffect.start(waitingGuideTextView);        
        }
	}

	/**
	 * Cancels the shimmer and hides both waiting texts; showWaiting restarts the shimmer only when
	 * it is not already running.
	 */
	public void hideWaiting() {
		if(shimmerEffect != null) {
			shimmerEffect.cancel();
		}
		
		waitingSyncTextView.setVisibility(View.GONE);				
	    waitingGuideTextView.setVisibility(View.GONE);
	}

	/**
	 * Offers two choices for a public classroom. Entering the session: a teacher opens
	 * CanvasActivity and starts the material change and polling, anyone else gets the waiting
	 * view. Study mode: a teacher is switched to STUDENT with isRoleTeacher set so exitLearning
	 * can switch back, then opens CanvasActivityStudent; anyone else returns to
	 * updateSelectedMaterial, which now opens it.
	 */
	private void showConfirmDialogStudyMode() {
		// Cleared first, so a dialog left without a choice keeps study mode off.
		getMyApplication().IS_STUDY_MODE = false;
		

		DialogInterface.OnClickListener confirmEnterSessionListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// enter as teacher mode
				if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
					getMyApplication().IS_STUDY_MODE = false;
					startActivityForResult(new Intent(MainRealActivity.this,
							CanvasActivity.class),REQUEST_CODE_CANVAS_ACTIVITY_SHOWING);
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

				getMyApplication().IS_STUDY_MODE = true;
				if (AppContext.USER_ROLE.TEACHER == getMyApplication()
						.getLoginUser().getUserRole()) {
					isRoleTeacher = true;
					getMyApplication().getLoginUser().setUserRole(
							AppContext.USER_ROLE.STUDENT);

					startActivityForResult(new Intent(MainRealActivity.this,
							CanvasActivityStudent.class),REQUEST_CODE_CANVAS_ACTIVITY_SHOWING);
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

	/**
	 * For a non-public classroom: the single confirm opens CanvasActivity for any role, starts the
	 * material change only for teachers, and starts polling.
	 */
	private void showConfirmDialog() {
		
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// reset hidden urlImage on CanvasActivityStudent
				MyUrlImageViewHelper.cleanupUnwantedImages(MainRealActivity.this);

				startActivityForResult(new Intent(MainRealActivity.this,
						CanvasActivity.class),REQUEST_CODE_CANVAS_ACTIVITY_SHOWING);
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
	 * Creates and starts the application's polling worker only when none exists, and the repeating
	 * heartbeat (teachers, first beat after one interval) or session registration (others, at
	 * once, only off the master server) is scheduled only at that creation. Every call resumes the
	 * worker.
	 */
	private void startPollingWorker(){
		if (getMyApplication().getClientPollingWorker() == null) {
			getMyApplication().setClientPollingWorker(MainRealActivity.this);
			getMyApplication().getClientPollingWorker().start();
			
			if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
				heartBeatHandler.postDelayed(heartBeatRunnable, AppContext.HEART_BEAT_INTERVAL);
			}else{
				if (!ServiceContext.isMasterServer()) {
					sessionRegisterHandler.post(sessionRegisterRunnable);
				}
			}
		}
		getMyApplication().getClientPollingWorker().resumeRun();
	}
	
	/**
	 * Shows the welcome text with the user's name and copies the login email into
	 * MainApplication.UserEmail, which onResume checks against the device's sync accounts.
	 */
	private void updateRoleDisplay() {
		String student_role = getResources().getString(R.string.activity_role_display_student);
		String teacher_role = getResources().getString(R.string.activity_role_display_teacher);
		String current_role = student_role;
		if(AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
			current_role = teacher_role;
		}
		welcomeTextView.setVisibility(View.VISIBLE);
		welcomeTextView.setText(String.format(getResources().getString(R.string.textview_welcome), " "+getMyApplication().getLoginUser().getUserName()));
		if(MainApplication.UserEmail.equals("")){
			MainApplication.UserEmail=getMyApplication().getLoginUser().getUserEmail();
			Log.v("pauseeeee1",getMyApplication().getLoginUser().getUserEmail());
		}else{
			Log.v("pauseeeee2",getMyApplication().getLoginUser().getUserEmail());
			MainApplication.UserEmail=getMyApplication().getLoginUser().getUserEmail();
		}
	}

	/**
	 * Shows the login status animation and signs in; success fetches the profile, while failure
	 * hides the status and opens the login-failed dialog, whose button exits the app.
	 */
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
	
	/**
	 * Fetches the profile with the signed-in client. Only a reply with state OK and a user is
	 * accepted; anything else goes through onFailure with code 1, so a bad profile ends in the
	 * same login-failed dialog as a network error.
	 */
	private void getCurrentUserProfile(){
		OAuthHelper.get(ServiceContext.URL_AUTHENTICATION, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
				UserResult userResult = JsonUtil.convertToObject(response, UserResult.class);
				if(userResult != null && "OK".equals(userResult.getState()) && userResult.getUser() != null){
					// save login user data
					User user = userResult.getUser();
					// Upper-cases with Locale.ENGLISH so the text matches the enum names on any
					// device locale; a role with no matching enum constant makes valueOf throw
					// IllegalArgumentException.
					user.setUserRole(AppContext.USER_ROLE.valueOf(user.getServerResultRole().toUpperCase(Locale.ENGLISH)));
					getMyApplication().setLoginUser(user);
					
					//get Mac Address
					WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo=wifiManager.getConnectionInfo();
					// The MAC address is stored only while Wi-Fi is enabled; otherwise it is not
					// set here.
					if (wifiManager.isWifiEnabled()) {
						Log.i(TAG, "getMacAddress：" + wifiInfo.getMacAddress());
						getMyApplication().getLoginUser().setMacAddress(wifiInfo.getMacAddress());
						
					}
					
					LocationManager locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
					// Location is read only when GPS or network location is enabled, and
					// locationServiceInitial only logs it.
					if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)||locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						locationServiceInitial();
					}
					// start courseLM fragment
					startUpdateCoursesLm();
				}else{
					onFailure(1, response);
				}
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
	private void locationServiceInitial() { 
			
			// Prefers the last GPS fix, then the last network fix; with neither, null goes to
			// getLocation, which logs that no position is available.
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
	
		/**
		 * Logs longitude and latitude; nothing is stored or sent.
		 */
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
	
	/**
	 * Sets the status text and restarts the blink; the view's visibility is not changed here.
	 */
	private void startLoginAnimation(){
		loginStatusTextView.setText(getResources().getString(R.string.textview_login_status));
		Animation anim = AnimationUtils.loadAnimation(
           this, R.anim.button_blink);
		loginStatusTextView.startAnimation(anim);
	}
	
	/**
	 * Clears the blink and hides the status text; both login outcomes call it.
	 */
	private void stopLoginAnimation(){
		loginStatusTextView.setAnimation(null);
		loginStatusTextView.setVisibility(View.GONE);
	}
	
	/**
	 * Runs after a successful profile fetch: shows the course-level controls and welcome text,
	 * then offers an update, opens a profile form or loads the course list.
	 */
	private void startUpdateCoursesLm(){
		
		
		// The first child of the content root is the layout set by setContentView, so the
		// background goes on this screen's own root view.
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
			// An update is offered only on the first pass and when the installed name differs from
			// the server's text in any way, including a null left by a failed check.
			if(initUpdateCheck==true&&!versionName.equals(version_get[0])&& (!versionName.equals(version_get[0]))){
				updateData=true;	
			}

			if(updateData){
				showUpdateDialog();
				
			}else{	
				// The profile checks run only when the names match and is_Login is false. The
				// guest test comes before the full-profile test, so a guest with profile "0" gets
				// the guest form.
				if(versionName.equals(version_get[0])){//just use the version
					if(!MainApplication.is_Login){
						//to show set Personal Data
						if (initCheck) {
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
			// Any exception in the block above, such as a null versionName or a missing forced
			// flag read by showUpdateDialog, relaunches the app's launcher entry and kills this
			// process.
			openApp(MainRealActivity.this, "com.zalvibex.classroom");
			Process.killProcess(Process.myPid());
		}	
		
	}
	
	/**
	 * Pages through the course list ten at a time: a page of exactly 10 asks for the page before
	 * the tenth item's seq_id, and a shorter page refreshes the view. Example: 23 courses take
	 * pages of 10, 10 and 3. With exactly 20, the third request comes back empty and the failure
	 * path refreshes the view with the 20 already added.
	 */
	private void getCoursesLmFromServer(){
		// Resets the screen to the course level and swaps in the course fragment before the
		// request goes out.
		preGetCoursesLm();
		OAuthHelper.get(ServiceContext.URL_COURSE_LM_LIST, new OAuthCallback() {
			
			@Override
			public void onSuccess(String response) {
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
						// An empty first page and any non-OK state both end in onFailure, which
						// still refreshes the list view.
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
	 * Same paging as getCoursesLmFromServer without preGetCoursesLm, so the flags, buttons and
	 * fragment stay as they are; the refresh button and a successful enrollment use it.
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
	
	/**
	 * Appends before=seq_id with '&', so URL_COURSE_LM_LIST must already carry a query string. It
	 * appends to course_list, set by the first page's callback, and calls itself while pages stay
	 * full.
	 */
	private void getMoreCoursesLmFromServer(String Seq_id){
		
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

	/**
	 * Login failure has no retry here: the only button closes the dialog and exits the app.
	 */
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
	
	/**
	 * Puts the screen at the course level: all three level flags clear, the course fragment
	 * replaces the frame, add-course and setting show for any permission other than "student", and
	 * logout shows for all.
	 */
	private void preGetCoursesLm(){
		selectInfoTextView.setText(getResources().getString(R.string.textview_select_course_message));
		refreshButton.setVisibility(View.VISIBLE);
		isShowCourseChapter = false;
		isShowClassroom = false;
		isWaiting =false;
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(dataContentFrameLayout.getId(), courseLmContentFragment, "CourseLM Fragment");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
		if(!getMyApplication().getLoginUser().getUserPermission().equals("student")){
		 addCourseButton.setVisibility(View.VISIBLE);
		 settingImgButton.setVisibility(View.VISIBLE);				 
		}
		logoutImgButton.setVisibility(View.VISIBLE);
	}
	
	//getCoursesFromServer
	private void getCoursesFromServer(){
		// Shows the progress dialog through preGetCourses and dismisses it on success or failure;
		// a non-empty long-poll URL in the reply goes to ServiceContext before the list view
		// refreshes.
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
						if(StringUtils.isNotEmpty(courseInfo.getLongpollUrl())){
							ServiceContext.updateLongPollService(courseInfo.getLongpollUrl());
						}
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
		// Moves to the chapter level. When isWaiting is set the transaction commits with nothing
		// replaced, so the fragment already in the frame stays, and the flag clears; otherwise the
		// chapter fragment replaces the frame. Add-course, setting and logout buttons are hidden.
		isShowCourseChapter = true;
		isShowClassroom = false;
		selectInfoTextView.setText(getResources().getString(R.string.textview_select_material_message));
		refreshButton.setVisibility(View.INVISIBLE);
		DialogProgress.show(this, getResources().getString(R.string.dialog_progress_preparing));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (isWaiting) {
			isWaiting =false;
		} else{
			ft.replace(dataContentFrameLayout.getId(), courseContentFragment, "Course Fragment");
		}
		
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
		if(!getMyApplication().getLoginUser().getUserPermission().equals("student")){
		addCourseButton.setVisibility(View.INVISIBLE);
		settingImgButton.setVisibility(View.INVISIBLE);
		}
		logoutImgButton.setVisibility(View.INVISIBLE);
	}

	private void getMaterialsFromServer(){
		new UpdateMaterialsTask().execute();
	}
	
	
	/**
	 * onPreExecute runs on the UI thread and moves to the classroom level with a progress dialog
	 * and the classroom fragment; doInBackground runs the update handler's action off the UI
	 * thread; onPostExecute dismisses the dialog.
	 */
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
	
	/**
	 * Needs a selected classroom, whose id is posted. A reply with state OK schedules the next
	 * call after SESSION_REGISTER_INTERVAL; anything else only logs, which ends the cycle.
	 */
	private void sessionRegisterTask() {
		RequestParams params = new RequestParams();
		params.put("classroom_id", getMyApplication().getSelectedClassroom().getClassroomId());
		OAuthHelper.post(ServiceContext.URL_COURSE_REGISTER_SESSION, params,  new OAuthCallback() {
			
			@Override
			public void onSuccess(String content) {
				if(JsonUtil.parseJsonStateIsOK(content))
					sessionRegisterHandler.postDelayed(sessionRegisterRunnable, AppContext.SESSION_REGISTER_INTERVAL);
				else
					onFailure(0, content);
			}
			
			@Override
			public void onFailure(int statusCode, String error) {
				StringUtils.LogD("session register error: " + error);
			}
		});
	}
	
	/**
	 * Returns false without starting anything when the package has no launch intent. setFlags
	 * replaces any flags the intent already carried with FLAG_ACTIVITY_SINGLE_TOP alone.
	 */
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
	
	/**
	 * Downloads to the fixed name Classroom.apk, deleting an earlier file of that name first. A
	 * receiver waits for this download's completion broadcast, hands a package carrying this app's
	 * package name to the installer and shows a message otherwise, then unregisters itself and
	 * finishes the activity.
	 */
	public void DownloadNewVersion(String updateURL){
		// the app's own folder on the external storage, not the shared downloads other apps write to
		String destination = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString() + "/";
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
	    // The id from enqueue is what the receiver compares, since the completion broadcast also
	    // arrives for other apps' downloads.
	    final long downloadId = manager.enqueue(request);

	    //set BroadcastReceiver to install app when .apk is downloaded
	    BroadcastReceiver onComplete = new BroadcastReceiver() {
	        public void onReceive(Context ctxt, Intent intent) {
	            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
	            if (completedId != downloadId)
	                return;
	            // Only a package of this app goes to the installer, which installs it over this app
	            // only when it is signed with this app's key.
	            PackageInfo update = getPackageManager().getPackageArchiveInfo(uri.getPath(), 0);
	            if (update != null && getPackageName().equals(update.packageName)) {
	                Intent install = new Intent(Intent.ACTION_VIEW);
	                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));

	                startActivity(install);
	            } else
	                showMessage(getResources().getString(R.string.update_not_this_app));

	            // Unregisters after its own download in both outcomes, then finishes the activity,
	            // so the screen closes once the download has ended.
	            unregisterReceiver(this);
	            finish();
	        }
	    };
	    //register receiver for when .apk download is complete
	    registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	/**
	 * Asks the version check service off the UI thread; back on the UI thread it hides the login
	 * status, then either shows an upgrade alert whose button opens a system update screen chosen
	 * by IS_EOS and exits, or starts sign-in.
	 */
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
