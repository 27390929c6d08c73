/*
 * Runs the main slide canvas screen for both teachers and students. It shows the selected material
 * slide and replays that slide's saved draw and erase scripts onto a DrawView overlay. Teachers
 * also get a toolbox and a drawing box that open fragments for materials, activities, whiteboard
 * or camera, student status, heads-up and recordings. Sub-screens such as question showing, the
 * simple canvas and the camera are started for a result, and onActivityResult sends each request
 * code's outcome on to a reload, a broadcast or a screen-change task. On every resume with an API
 * prefix set, it checks a server file on external storage and the device's sync accounts, and may
 * relaunch the app and kill its own process.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.ActivitiesListFragment;
import com.zalvibex.classroom.fragment.AudioFileFragment;
import com.zalvibex.classroom.fragment.CameraCanvasChooserFragment;
import com.zalvibex.classroom.fragment.CanvasPaletteFragment;
import com.zalvibex.classroom.fragment.MaterialListFragment;
import com.zalvibex.classroom.fragment.OnlineStatusFragment;
import com.zalvibex.classroom.fragment.PhotoPreviewFragment;
import com.zalvibex.classroom.handler.SlideImageUpdateHandler;
import com.zalvibex.classroom.handler.broadcast.AbsBroadcastHandler;
import com.zalvibex.classroom.handler.broadcast.drawHandler;
import com.zalvibex.classroom.handler.broadcast.eraseHandler;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.MaterialSlide;
import com.zalvibex.classroom.model.MaterialSlideHotspot;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.classroom.ui.widget.DrawView;
import com.zalvibex.classroom.ui.widget.FloatCountdownWindow;
import com.zalvibex.classroom.ui.widget.SlideImageView;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

/**
 * Fields used here but not declared here (slideImageView, drawView, toolboxParentLayout,
 * contentFragment, needToBroadcast and others) are inherited from AbsCanvasActivity. Much of the
 * behaviour depends on the logged-in user's role: teacher-only views stay null for students.
 */
public class CanvasActivity extends AbsCanvasActivity {
    private static final String TAG = CanvasActivity.class.getSimpleName();
    /**
     * Press length in milliseconds that counts as a long press on the course text; only presses
     * strictly longer than this show the server address.
     */
    private static final int LONG_PRESS_MILLIS = 1500;
    
    /**
     * onActivityResult sets this to false so that the onResume that follows a returning sub-screen
     * skips the heads-up and preview reload once; onResume then sets it back to true.
     */
    private boolean needRefresh = true;
    /**
     * Only found for teachers, so it stays null for students; updateHeadsUpImage checks for null
     * because of this.
     */
    private ImageView headsupImageView;
    /**
     * One handler posts the server-info display and also the delayed hide 5000 ms later.
     */
    private Handler serverInfoHandler;
    /**
     * Posts or cancels the server-info runnable from the course text touch listener.
     */
    private Handler longPressHandler;
    
    /**
     * Set in performCameraTask to the capture target file, and read back when the camera returns
     * REQUEST_CODE_QUESTION_PICK_PHOTO_CAMERA to build the preview fragment.
     */
    private Uri previewPhotoUri;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		// A recreated instance (non-null saved state) is finished at once instead of being
		// restored, so none of the views below are set up in that case.
		if (savedInstanceState != null) {
			finish();
		}
		else {
	        // Every findViewById below depends on this layout being set first.
	        setContentView(R.layout.activity_canvas);
	        // When the intent has no page extra, the current selectedSlideIndex is kept as the
	        // page to change to.
	        needToChangePageNo = getIntent().getIntExtra("needtoChangePageNo", selectedSlideIndex);
	        		
	        // Teacher-only chrome: the custom toolbox layout is built first, and the toolbox
	        // starts in SLIDE mode with the drag button shown as selected.
	        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
	        	createCustomLayout();
	        	setToolboxButton(TOOLBOX_MODE.SLIDE);
	        	ImageButton dragButton = (ImageButton) findViewById(R.id.button_drawingbox_dragging);
	        	dragButton.setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_click));
	        }
	        // View initialization
	        slideImageView = (SlideImageView) findViewById(R.id.imageview_slide_image);
	        // Layout that asks the user to confirm entering the activity attached to the current
	        // slide; toggleConfirmEnterActivity shows and hides it.
	        enterActivityParentLayout = (RelativeLayout) findViewById(R.id.parent_layout_confirm_enter_activity);
	        slidePagingView = (TextView) findViewById(R.id.textview_slide_paging_info);
	        
	        // The DrawView is given the matrix context's class name and is added on top of
	        // parentLayout. It starts disabled, which matches the DRAG_MODE set just below.
	        myMatrixContext = new MatrixContextForSlide();
	        drawView = new DrawView(this, myMatrixContext.getClass().getName());
	        parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
	        parentLayout.addView(drawView);
	        drawView.setEnabled(false);
	        // reloadSlideImage later triggers this handler to load the selected slide's image.
	        slideImageUpdateHandler = new SlideImageUpdateHandler(this);
	        
	        // domain model initialization
	        currentMode = CANVAS_MODE.DRAG_MODE;

	        // Each child of drawingboxCircle gets the drawing-box listener, so its tag decides
	        // between drag and paint mode.
	        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
	            previewPager = (ViewPager) findViewById(R.id.pager_preview_list);
		        
		        int count = drawingboxCircle.getChildCount();
		        for (int i = 0; i < count; i++) {
		        	drawingboxCircle.getChildAt(i).setOnClickListener(getDrawingCircleItemClickListener());
		        }
		        headsupImageView = (ImageView) findViewById(R.id.imageview_canvas_headsup_flag);
		        // The fade-in is attached here and started again each time the confirm layout is
		        // shown.
		        enterActivityAnimFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.confirm_enter_activity_fade_in);
		        enterActivityParentLayout.setAnimation(enterActivityAnimFadeIn);
	        }
	        else {
	            // Students get the heads-up overlay layout and cannot flip slides by swiping.
	            headsupParentLayout = (FrameLayout) findViewById(R.id.framelayout_canvas_headsup);
	            ((SlideImageView)slideImageView).setEnableFlipping(false);
	        }

	        // course related
	        courseTextView = (TextView) findViewById(R.id.textview_course_detail);
	        // Any failure while filling in the course detail is swallowed so the rest of onCreate
	        // still runs.
	        try {
	            updateCourseDetailView(true);
	        }
	        catch (Exception e) {
	        }
	        
	        // Both handlers are created on the main thread, so their runnables touch views on the
	        // UI thread.
	        serverInfoHandler = new Handler();
	        longPressHandler = new Handler();
	        // Shows the long-poll service address in the server text view, then hides it again
	        // after 5000 ms.
	        final Runnable serverInfoRunner = new Runnable() {
	            @Override
	            public void run() {
	                final TextView serverInfoView = (TextView) findViewById(R.id.textview_server_url);
	                serverInfoView.setText(ServiceContext.getLongpollService());
	                serverInfoView.setVisibility(View.VISIBLE);
	                serverInfoHandler.postDelayed(new Runnable() {
	                    @Override
	                    public void run() {
	                        serverInfoView.setVisibility(View.GONE);
	                    }
	                }, 5000);
	            }
	        };
	        // Records when the press starts and, on release, uses the elapsed time to tell a quick
	        // tap from a long press.
	        courseTextView.setOnTouchListener(new View.OnTouchListener() {
	            private long downTime = 0;
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                switch ( event.getAction() ) {
	                    case MotionEvent.ACTION_DOWN : {
	                        courseTextView.setBackgroundResource(R.drawable.textview_course_detail_pressed);
	                        downTime = System.currentTimeMillis();
	                        break;
	                    }
	                    case MotionEvent.ACTION_UP : {
	                        courseTextView.setBackgroundResource(R.drawable.textview_course_detail_normal);
	                        // Cancels any server-info display that is still pending before the
	                        // release is judged.
	                        longPressHandler.removeCallbacks(serverInfoRunner);
	                        // Elapsed press time in milliseconds, compared with LONG_PRESS_MILLIS.
	                        long upTime = System.currentTimeMillis() - downTime;
	                        // Nothing happens on release while the confirm-enter-activity layout
	                        // is visible.
	                        if (enterActivityParentLayout.getVisibility() != View.VISIBLE) {
				                if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
					                // For a teacher, a release under 400 ms re-broadcasts the
					                // current slide and shows a short refresh notice, and one over
					                // 1500 ms shows the server address. For example, 300 ms
					                // refreshes, 1600 ms shows the address, and 800 ms does
					                // nothing.
					                if (400 > upTime) {
					                	new BroadcastSlideChangeTask().execute();
					    				showScreenNotification(R.string.notification_refresh_canvas, Style.INFO, 700);
					                }
					                else if (LONG_PRESS_MILLIS < upTime) {
					                    // screen operator shows server address
					                    longPressHandler.post(serverInfoRunner);
					                }
					            }
				                else {
					                // Students have no quick-tap action; only a press longer than
					                // LONG_PRESS_MILLIS shows the address.
					                if (LONG_PRESS_MILLIS < upTime) {
					                    // Student shows server address
					                    longPressHandler.post(serverInfoRunner);
					                }
				                }
				            }
	                        break;
	                    }
	                    case MotionEvent.ACTION_CANCEL : {
	                        courseTextView.setBackgroundResource(R.drawable.textview_course_detail_normal);
	                        longPressHandler.removeCallbacks(serverInfoRunner);
	                    }
	                    case MotionEvent.ACTION_MOVE : {
	                        courseTextView.setBackgroundResource(R.drawable.textview_course_detail_pressed);
	                        longPressHandler.removeCallbacks(serverInfoRunner);
	                        break;
	                    }
	                    default:
	                        break;
	                }
	                // Returning true consumes every event, so this listener receives the whole
	                // press sequence from down to up.
	                return true;
	            }
	        });
	        // Hardware key locking is applied before the material is loaded.
	        checkLockHardwareKeys(true);
	        // Loads the current activity's material into the canvas.
	        reloadActivity();
	        
	        // Closes any floating countdown window that is still open when the canvas opens.
	        StandOutWindow.close(this, FloatCountdownWindow.class, FloatCountdownWindow.WINDOW_ID);
		}
    }
    
    @Override
    protected void onResume () {
    	super.onResume();
    	// Skipped once right after a sub-screen returns, because onActivityResult cleared the
    	// flag.
    	if (needRefresh) {
    		updateHeadsUpImage();
    		reloadPreviewSlide();
    	}
    	needRefresh = true;
    	// The server-file and account checks run only once an API prefix has been set.
    	if(ServiceContext.API_URL_PREFIX != null){
    		try {
	    		// The file sits at the root of external storage and is read only if it exists.
	    		File sdCache = new File(Environment.getExternalStorageDirectory()+ "/server.txt");
	    		if(sdCache.exists()){	    			
	    			BufferedReader bufferedReader = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+ "/server.txt"));
	    			// Expects the first line to read as key=value; the value after '=' is compared
	    			// with the current API prefix. A missing '=' or an empty file is left alone.
	    			String temp = bufferedReader.readLine();		
	    			bufferedReader.close();
	    			// An empty file gives a null line, which becomes an empty array, so no
	    			// comparison is made. A line such as prefix=abc gives data[1] = abc.
	    			String data[] = temp == null ? new String[0] : temp.split("=");	    			
	    			Log.v("CANVASSSSSS", ServiceContext.getAPI_URL_PREFIX());
	    			// When the stored value differs from the current API prefix, the app's own
	    			// launcher intent is started and this process is killed.
	    			if(data.length > 1 && !(ServiceContext.getAPI_URL_PREFIX()).equals(data[1])){    					    				
    					Log.v("CANVASSSSSS1","CANVASSSSSS1");
			    		openApp(this,"com.zalvibex.classroom");
			    		android.os.Process.killProcess(android.os.Process.myPid());
    					Log.v("CANVASSSSSS2","CANVASSSSSS2");	   					    			    					
    				}else{
    					Log.v("CANVASSSSSS3","CANVASSSSSS3");
    				}
	    		}	    		    	
    		}catch (FileNotFoundException e){
    			e.printStackTrace();
    		}catch (IOException e){
    			e.printStackTrace();
    		}
    		
	        // Lists the device accounts of the app's sync account type, to be matched against the
	        // logged-in email.
	        Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync"); 	
	        // A logged-in email with no sync account on the device also leads to a relaunch and a
	        // process kill.
	        if(!MainApplication.UserEmail.equals("") && accounts.length == 0){
	        	openApp(this,"com.zalvibex.classroom");
	        	android.os.Process.killProcess(android.os.Process.myPid());
	        }
	        
	        // For example, with accounts [a, b] and user b: a does not match and is not last, so
	        // the loop continues; b matches, so the loop breaks with no restart.
	        for (Account account : accounts) { 
	            Log.i("CANVASSSSSS4",account.name); 
	            Log.i("CANVASSSSSS5",account.type); 
	        	
	        	// With no email stored, accounts are only logged and never compared.
	        	if(MainApplication.UserEmail.equals("")){
	        		Log.v("CANVASSSSSS6","CANVASSSSSS6");
	        	}else{
		        	// Each account is compared in turn, case-insensitively; the app restarts only
		        	// when none of them is the user's.
		        	if(!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase())){
		        		if(account != accounts[accounts.length - 1]) continue; // a later account may be the user's
		        		Log.v("CANVASSSSSS7",MainApplication.UserEmail);
			        	openApp(this,"com.zalvibex.classroom");
			        	android.os.Process.killProcess(android.os.Process.myPid());
		        	}
		        	else break; // the user's account is on the device
	        	}
	        } 
    	}
    }
    
    @Override
    protected void onActivityResult (int request_code, int result_code, Intent data) {
    	// Every return from a sub-screen first puts the toolbox back in SLIDE mode, resets the
    	// app's draw view and enables the confirm button again. That button was disabled when it
    	// was clicked.
    	setToolboxButton(TOOLBOX_MODE.SLIDE);
    	getMyApplication().updateDrawView(null);
    	// Stops the onResume that follows from reloading the heads-up image and the preview
    	// slides.
    	needRefresh = false;
    	findViewById(R.id.button_confirm_enter_activity).setEnabled(true);
    	
    	StandOutWindow.close(this, FloatCountdownWindow.class, FloatCountdownWindow.WINDOW_ID);
    	
    	if (request_code == AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION) {
    		if (Activity.RESULT_OK == result_code) {
				// On RESULT_OK the returned intent is expected to carry a NEXT_ACTION extra, which
				// picks the follow-up: reload the material, show an activity, open the simple
				// canvas or create a question.
				AppContext.ACTION_NEXT_TYPE nextActionType = (AppContext.ACTION_NEXT_TYPE) data.getExtras().getSerializable("NEXT_ACTION");
				switch (nextActionType) {
					case MATERIAL_CHANGE:
						reloadActivity();
						break;
					case ACTIVITY_CHANGE:
						performBroadcastActivityShowingTask();;
						break;
					case SIMPLE_CANVAS:
						performBroadcastSimpleCanvasTask();
						break;
					case ACTIVITY_CREATE:
						startActivityForResult(new Intent(this, QuestionCreateActivity.class), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION_CREATE);
						break;
					default: break;
				}
			}
			else {
    			if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
    				// A returned IGNORE action closes all teacher widgets; after that, or
    				// otherwise, the teacher always broadcasts a change back to the main screen.
    				if (data != null && data.getExtras() != null && AppContext.ACTION_NEXT_TYPE.IGNORE == (AppContext.ACTION_NEXT_TYPE) data.getExtras().getSerializable("NEXT_ACTION")) {
						// only exception case broadcast CANVAS change
						closeAllTeacherWidgets();
					}
					performChangeScreenTask("main");
    			}
				// Restores the draw matrix from its saved copy, so the slide's position and zoom
				// are as they were before the sub-screen opened.
				myMatrixContext.drawMatrix.set(myMatrixContext.drawSavedMatrix);
			}
    	}
		else if (request_code == AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION_CREATE) {
			if (Activity.RESULT_OK == result_code) {
				// The new question is shown only if its id matches the currently selected
				// activity; an empty or different id does nothing.
				String createdActivityId = data.getExtras().getString("CREATED_ACTIVITY_ID");
				// confirm the activity is the same with the current activity
				if (StringUtils.isNotEmpty(createdActivityId) && createdActivityId.equals(getMyApplication().getSelectedActivity().getActivityId())) {
					activityShowingWithCachebox();
				}
			}
		}	
		else if (request_code == AppContext.REQUEST_CODE_SIMPLE_CANVAS) {
			if (Activity.RESULT_OK == result_code) {
				AppContext.ACTION_NEXT_TYPE nextActionType = (AppContext.ACTION_NEXT_TYPE) data.getExtras().getSerializable("NEXT_ACTION");
				switch (nextActionType) {
					case MATERIAL_CHANGE:
						// Reloads the material without broadcasting it again.
						needToBroadcast = false;
						reloadActivity();
						break;
					case ACTIVITY_CHANGE:
						performBroadcastActivityShowingTask();;
						break;
					case SIMPLE_CANVAS:
						performBroadcastSimpleCanvasTask();
						break;
					case ACTIVITY_CREATE:
						startActivityForResult(new Intent(this, QuestionCreateActivity.class), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION_CREATE);
						break;
					default: break;
				}
			}
			else {
    			if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
    				if (data != null && data.getExtras() != null && AppContext.ACTION_NEXT_TYPE.IGNORE == (AppContext.ACTION_NEXT_TYPE) data.getExtras().getSerializable("NEXT_ACTION")) {
						// only exception case broadcast CANVAS change
						closeAllTeacherWidgets();
					}
					performChangeScreenTask("main");
    			}
				myMatrixContext.drawMatrix.set(myMatrixContext.drawSavedMatrix);
			}
		}
    	else if (request_code == AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_CAMERA) {
    		if (Activity.RESULT_OK == result_code) {
    			// The same LayoutParams object is changed in place and set again after the views
    			// are cleared.
    			ViewGroup.LayoutParams currentLP = toolboxParentLayout.getLayoutParams();
    			currentLP.width = this.getScreenWidth();
    			currentLP.height = this.getScreenHeight();
    			toolboxParentLayout.setLayoutParams(currentLP);
    			
    			contentFragment = new PhotoPreviewFragment();
    			Bundle uriBundle = new Bundle();
    			uriBundle.putString("photo_uri", previewPhotoUri.toString());
    			contentFragment.setArguments(uriBundle);

    			toolboxParentLayout.setVisibility(View.GONE);
    			toolboxParentLayout.removeAllViews();
    			toolboxParentLayout.setLayoutParams(currentLP);
    			toolboxParentLayout.setVisibility(View.VISIBLE);
    			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    			// The transaction is added to the back stack and committed allowing state loss,
    			// because this can run before the activity state is restored in onResume.
    			ft.replace(toolboxParentLayout.getId(), contentFragment, "Content Fragment");
    			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    			ft.addToBackStack(null);
    			ft.commitAllowingStateLoss();
    		}
    	}
		else {
			// Any other request code brings a teacher back to the main screen; then the material
			// is reloaded on RESULT_OK, or else the draw matrix is restored.
			Log.i(TAG, "undefined result action, request_code: " + request_code + ", result_code: " + result_code);
			if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
                performChangeScreenTask("main");
            }
            
            if (Activity.RESULT_OK == result_code) {
                reloadActivity();
            }
            else {
			    myMatrixContext.drawMatrix.set(myMatrixContext.drawSavedMatrix);
			}
		}
	}

    @Override
    public Handler.Callback getBeforeOpenToolBoxCallback() {
        // Runs before the toolbox opens: canvas interaction is turned off and the heads-up button
        // shows its clicked or normal icon, depending on IS_HEADSUP.
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                toggleCanvasMode(false);
                if (getMyApplication().IS_HEADSUP) {
                    ImageButton foldButton = (ImageButton) findViewById(R.id.button_toolbox_headsup_toggle);
                    foldButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_icon_click));
                }
                else {
                    ImageButton foldButton = (ImageButton) findViewById(R.id.button_toolbox_headsup_toggle);
                    foldButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_icon_normal));
                }
                return true;
            }
        };
    }
    
    @Override
    public Handler.Callback getBeforeCloseToolBoxCallback() {
        return new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Runs before the toolbox closes and turns canvas drawing, flipping and the
                // drawing box back on.
                toggleCanvasMode(true);
                return true;
            }
        };
    }

    @Override
    public View.OnClickListener getToolCircleItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the toolbox button is disabled.
                if (toolboxButton.isEnabled()) {
                    try {
                        restoreToolboxCycle();
                        ViewGroup.LayoutParams currentLP = toolboxParentLayout.getLayoutParams();
                        currentLP.width = 400; // hard-coded size
                        // Default panel size; the whiteboard chooser below overrides it with 460
                        // by 280.
                        currentLP.height = 440;

                        // The tag's second underscore-separated part names the target; for
                        // example, a tag of button_activity gives activity. A tag without an
                        // underscore throws, and the catch below logs it.
                        String targetFrameName = ((String)v.getTag()).split("_")[1];
                        if ("slide".equals(targetFrameName)) {
                            toolboxMode = TOOLBOX_MODE.SLIDE;
                            ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.file_icon_click));
                            toolboxButton.setImageResource(R.drawable.pdf_mode);
                            contentFragment = new MaterialListFragment();
                        }
                        else if ("activity".equals(targetFrameName)) {
                            toolboxMode = TOOLBOX_MODE.ACTIVITY;
                            ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.act_icon_click));
                            toolboxButton.setImageResource(R.drawable.qa_mode);
                            contentFragment = new ActivitiesListFragment();
                        }
                        else if ("simple".equals(targetFrameName)) {
                            // The whiteboard entry changes the panel size and item icon but leaves
                            // the toolbox button image as it is.
                            toolboxMode = TOOLBOX_MODE.WB;
                            currentLP.width = 460;
                            currentLP.height = 280;
                            ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.wb_icon_click));
                            contentFragment = new CameraCanvasChooserFragment();
                        }
                        else if ("student".equals(targetFrameName)) {
                            toolboxMode = TOOLBOX_MODE.INFO;
                            ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.info_icon_click));
                            toolboxButton.setImageResource(R.drawable.info_mode);
                            drawingboxButton.setVisibility(View.GONE);
                            
                            // student state shown in its own layout
                            studentParentLayout.setVisibility(View.VISIBLE);
                            // The status fragment goes into studentParentLayout instead of the
                            // toolbox layout, and the method returns before the shared fragment
                            // code below runs.
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            		android.R.anim.fade_in, android.R.anim.fade_out);
                            ft.replace(studentParentLayout.getId(), new OnlineStatusFragment(), "Student Content Fragment");
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                            return;
                            
                        }
                        else if ("headsup".equals(targetFrameName)) {
                            toolboxMode = TOOLBOX_MODE.STOP;

                            ((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.stop_icon_click));
                            // Toggles heads-up mode, updates the local overlay, closes the toolbox
                            // and broadcasts the new state. No fragment is opened.
                            getMyApplication().IS_HEADSUP = !getMyApplication().IS_HEADSUP;
                            updateHeadsUpImage();
                            closeToolBox(null, null);
                            performUpdateHeadsUpTask();
                            return;
                        }
                        else if ("record".equals(targetFrameName)) {
                            toolboxMode = TOOLBOX_MODE.REC;
                            contentFragment = new AudioFileFragment();
                        }
                        else {
                            toolboxMode = TOOLBOX_MODE.IGNORE;
                        }


                        // Clears the student status layout and swaps the chosen fragment into the
                        // resized toolbox layout.
                        if (contentFragment != null) {
                            studentParentLayout.setVisibility(View.GONE);
                            studentParentLayout.removeAllViews();
                            
                            toolboxParentLayout.setVisibility(View.GONE);
                            toolboxParentLayout.removeAllViews();
                            toolboxParentLayout.setLayoutParams(currentLP);
                            toolboxParentLayout.setVisibility(View.VISIBLE);
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(toolboxParentLayout.getId(), contentFragment, "Content Fragment");
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                        }
                    }
                    catch (Exception e) {
                        Log.e(TAG, "open new fragment error: " + e.getMessage());
                    }
                }
            }
        };
    }


    @Override
    public View.OnClickListener getDrawingCircleItemClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every choice except drawing closes the drawing box in the finally block, even if
                // an exception was thrown.
                boolean needToCloseBox = true;
                try {
                    // Uses the same tag convention as the toolbox: a tag of button_dragging gives
                    // dragging.
                    String targetItem = ((String)v.getTag()).split("_")[1];
                    if ("dragging".equals(targetItem)) {
                        currentMode = CANVAS_MODE.DRAG_MODE;
                        drawView.setEnabled(false);
                    }
                    else if ("drawing".equals(targetItem)) {
                        // Paint mode keeps the box state open, enables the DrawView and shows the
                        // palette fragment. The drawing box circle and button are hidden while the
                        // palette is up.
                        needToCloseBox = false;
                        currentMode = CANVAS_MODE.PAINT_MODE;
                        drawView.setEnabled(true);
                        paletteParentLayout.setVisibility(View.VISIBLE);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(paletteParentLayout.getId(), new CanvasPaletteFragment(), "Palette Fragment");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                        
                        // hide the drawingbox while the palette is shown
                        drawingboxCircle.setVisibility(View.INVISIBLE);
                        drawingboxButton.setVisibility(View.GONE);
                    }
                    // Updates the pen and drag icons and the drawing box button to match
                    // currentMode.
                    updateDrawingCycle();
                }
                catch (Exception e) {
                    Log.e(TAG, "open new fragment error: " + e.getMessage());
                }
                finally {
                    if (needToCloseBox) {
                        closeDrawingBox(null);
                    }
                }
            }
        };
    }
    
	/**
	 * Drawing is always switched; slide flipping is switched only for teachers, because students
	 * have flipping disabled in onCreate.
	 */
	private void toggleCanvasWidgets (boolean is_enabled) {
        drawView.setEnableDraw(is_enabled);
        
        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
            ((SlideImageView)slideImageView).setEnableFlipping(is_enabled);
        }
    }
	
	@Override
	public void toggleCanvasMode(boolean is_enabled) {
		toggleCanvasWidgets(is_enabled);
		if (drawingboxButton != null) {
			drawingboxButton.setEnabled(is_enabled);
		}
    }
	
	@Override
    public void beforeChangeSlidePage() {
		// do nothing
    }

    @Override
    public void toggleConfirmEnterActivity(boolean is_show) {
		// Shows the confirm layout only when the current slide has a page activity; otherwise
		// nothing changes.
		if (is_show) {
			try {
				enterActivityParentLayout.setAnimation(enterActivityAnimFadeIn);
				CourseActivity pageActivity = slideList.get(selectedSlideIndex).getPageActivity();
				if (pageActivity != null) {
					// textview settings
					String activityName = String.format(getResources().getString(R.string.textview_confirm_enter_activity), pageActivity.getActivityName());
					// Finds the activity name inside the formatted text so that only the name is
					// coloured, enlarged 1.4 times and bolded. For a formatted text of "Enter Quiz
					// 1?" and the name Quiz 1, the span runs from 6 to 12. A name not found gives
					// -1, setSpan throws, and the catch logs it.
					int startIdx = activityName.indexOf(pageActivity.getActivityName());
					int endIdx = startIdx + pageActivity.getActivityName().length();
					TextView confirmTextView = (TextView) findViewById(R.id.textview_confirm_enter_activity);
					confirmTextView.setText(activityName, TextView.BufferType.SPANNABLE);
					((Spannable)confirmTextView.getText()).setSpan(new ForegroundColorSpan(getResources().getColor(
							R.color.textview_enter_activity_confirm)), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((Spannable)confirmTextView.getText()).setSpan(new RelativeSizeSpan(1.4f), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((Spannable)confirmTextView.getText()).setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					((Button) findViewById(R.id.button_confirm_enter_activity)).setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	// prevent repeated clicks
		                    v.setEnabled(false);
		                    
		                	// The activity id is read again from the selected slide at click time,
		                	// not captured when the layout was shown.
		                	new ChangeActivityTask().execute(new String[]{slideList.get(selectedSlideIndex).getPageActivity().getActivityId()});
		                }
		            });
					((RelativeLayout) findViewById(R.id.view_main_canvas)).setBackgroundResource(R.drawable.bb);
					enterActivityParentLayout.setVisibility(View.VISIBLE);
					enterActivityAnimFadeIn.start();
					
					// Teachers lose the toolbox and drawing box buttons while the confirm layout
					// is visible; the else branch shows them again.
					if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
    		            toolboxButton.setVisibility(View.INVISIBLE);
    		            drawingboxButton.setVisibility(View.INVISIBLE);
    		        }
				}
			}
			catch (Exception e) {
				Log.e(TAG, "updating ConfirmEnteryActivity layout error: " + e.getMessage());
			}
		}
		else {
			enterActivityParentLayout.setVisibility(View.GONE);
			enterActivityParentLayout.clearAnimation();
			((RelativeLayout) findViewById(R.id.view_main_canvas)).setBackgroundResource(R.color.main_background_color);
			if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
		            toolboxButton.setVisibility(View.VISIBLE);
		            drawingboxButton.setVisibility(View.VISIBLE);
		        }
		}
	}

	/**
	 * The drawing box button image follows currentMode; modes other than drag and paint leave the
	 * icons unchanged.
	 */
	private void updateDrawingCycle () {
        switch (currentMode) {
	        case DRAG_MODE:{
	        	ImageButton drawButton = (ImageButton) findViewById(R.id.button_drawingbox_drawing);
	        	drawButton.setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_normal));
	        	ImageButton dragButton = (ImageButton) findViewById(R.id.button_drawingbox_dragging);
	        	dragButton.setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_click));
		        
	        	drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.screen_mode));
	        	break;
	        }
	        case PAINT_MODE: {
		        ImageButton drawButton = (ImageButton) findViewById(R.id.button_drawingbox_drawing);
		        drawButton.setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_click));
		        ImageButton dragButton = (ImageButton) findViewById(R.id.button_drawingbox_dragging);
		        dragButton.setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_normal));

		        drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.paint_mode));
			 break;
		        }
	        default:
	        	break;
        }
    }

    
    // inner classes
	private class ChangeActivityTask extends AsyncTask<String, Void, CourseActivity> {
        /**
         * The download progress dialog is shown only when the change was started from the visible
         * confirm layout.
         */
        @Override
        protected void onPreExecute() {
        	if (enterActivityParentLayout.getVisibility() == View.VISIBLE) {
				DialogProgress.show(CanvasActivity.this, getResources().getString(R.string.dialog_progress_activity_downloading));
            }
        }
 
        @Override
        protected void onPostExecute(CourseActivity result) {
        	// The dialog is dismissed on every result; a null activity from the service leaves the
        	// selection and screen unchanged.
        	DialogProgress.dismissDialog();
            
            if (result != null) {
                getMyApplication().setSelectedActivity(result);
                // The fetched activity becomes the selected one before the activity-showing screen
                // is opened.
                performBroadcastActivityShowingTask();
            }
        }
            
        @Override
        protected CourseActivity doInBackground(String... params) {
            // Runs off the UI thread; params[0] is the activity id, looked up within the selected
            // classroom.
            return getMyApplication().getCourseService().getCourseActivityByCourseIdSynchronized(
            		getMyApplication().getSelectedClassroom().getClassroomId(), params[0], CanvasActivity.this);
        }
    }

    /**
     * Lets other code stop the next reload from being broadcast again.
     */
    public void setNeedToBroadcast(boolean needToBroadcast) {
        this.needToBroadcast = needToBroadcast;
    }

    /**
     * Page index that the next material reload should jump to.
     */
    public void setNeedToChangePageNo(int needToChangePageNo) {
        this.needToChangePageNo = needToChangePageNo;
    }


    /**
     * Draws every hotspot of the current slide in cyan on the slide image view.
     */
    public void updateHotspots() {
        List<MaterialSlideHotspot> hotspotList = getSlideHotSpotList();
        for (MaterialSlideHotspot hotspot : hotspotList) {
            ((SlideImageView)slideImageView).drawHotspot(hotspot, Color.CYAN);
        }
    }

    /**
     * The overlay is cleared first, then each stored script entry of the selected slide is
     * replayed in order.
     */
    public void updateDrawingScript() {
        drawView.clearDraw(false);
        MaterialSlide selectedSlide = getSelectedSlide();
        if (selectedSlide != null) {
            List<String> scriptList = selectedSlide.getScriptList();
            for (String scriptContent : scriptList) {
                try {
                    JSONObject scriptJsonObj = new JSONObject(scriptContent);
                    AbsBroadcastHandler handler = null;
                    // Each entry is a JSON object with an action and a content object; draw and
                    // erase get their own handler, and other actions are skipped.
                    String actionClass = scriptJsonObj.getString("action");
                    if ("draw".equals(actionClass)) {
                        handler = new drawHandler();
                    }
                    else if ("erase".equals(actionClass)) {
                        handler = new eraseHandler();
                    }
                    // The handler gets a weak reference to this activity, so it does not keep the
                    // activity alive while it applies the content.
                    if (handler != null) {
                        handler.setActivityContext(new WeakReference<>(this));
                        handler.processJsonContent(scriptJsonObj.getJSONObject("content"));
                    }
                }
                catch (Exception e) {
                    // A malformed entry is logged and skipped; the rest of the entries still
                    // replay.
                    Log.w(TAG, "restore script error: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Does nothing when no slide is selected.
     */
    public void reloadSlideImage() {
        if (getSelectedSlide() != null) {
            slideImageUpdateHandler.performAction();
        }
    }

	/**
	 * The teacher flag image and the student heads-up layout each follow IS_HEADSUP; whichever is
	 * null for the current role is skipped.
	 */
	public void updateHeadsUpImage() {
        if (getMyApplication().IS_HEADSUP) {
        	if (headsupImageView != null) {
	            headsupImageView.setVisibility(View.VISIBLE);
	            headsupImageView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        	}
        	if (headsupParentLayout != null) {
        	    headsupParentLayout.setVisibility(View.VISIBLE);
	            headsupParentLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        	}
        }
        else {
        	if (headsupImageView != null) {
	            headsupImageView.setVisibility(View.GONE);
	            headsupImageView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        	}
        	if (headsupParentLayout != null) {
        	    headsupParentLayout.setVisibility(View.GONE);
	            headsupParentLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        	}
        }
        // Redraws the parent layout after the visibility changes.
        parentLayout.invalidate();
    }

    /**
     * Opens the question-showing screen for a result and runs the showing task with the cache flag
     * set to true.
     */
    private void activityShowingWithCachebox () {
    	startActivityForResult(new Intent(this, QuestionShowingActivity.class), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION);
		performActivityShowingTask(true);
    }

	/**
	 * Notifies any open toolbox fragment that its data changed. Teachers then open the teacher
	 * question screen and run the showing task; students open the student screen.
	 */
	private void performBroadcastActivityShowingTask () {
    	if (contentFragment != null) {
            contentFragment.notifyContentDataChanged();
        }
        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
	        startActivityForResult(new Intent(this, QuestionShowingActivity.class), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION);
	        performActivityShowingTask(false);
        }
        else {
            startActivityForResult(new Intent(this, QuestionShowingActivityStudent.class), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION);
        }
	}
	
    /**
     * A teacher removes the toolbox fragment, opens the simple canvas only after the toolbox has
     * finished closing, and broadcasts the switch to the simple screen. A student opens the simple
     * canvas directly.
     */
    public void performBroadcastSimpleCanvasTask(){
        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
        	if (contentFragment != null) {
	            getSupportFragmentManager().beginTransaction().remove(contentFragment).commitAllowingStateLoss();
	        }
            closeToolBox(null, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    startActivityForResult(new Intent(CanvasActivity.this, SimpleCanvasActivity.class), AppContext.REQUEST_CODE_SIMPLE_CANVAS);
                    return true;
                }
            });
            performChangeScreenTask("simple");
        }
		else {
            startActivityForResult(new Intent(this, SimpleCanvasActivity.class), AppContext.REQUEST_CODE_SIMPLE_CANVAS);
		}
    }
    
    /**
     * Only teachers can use the camera; the capture intent is started in the close-toolbox
     * callback, after the toolbox fragment is removed.
     */
    public void performCameraTask(){
        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
            getSupportFragmentManager().beginTransaction().remove(contentFragment).commitAllowingStateLoss();
            closeToolBox(null, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File photoFile = null;
                    try {
                        // The temporary file is deleted right away, so only its path is used as
                        // the camera's output target.
                        photoFile = ImageUtil.createTemporaryFile("picture", ".jpg");
                        photoFile.delete();
                    }
                    catch(Exception e) {
                        Log.e(TAG, "calling camera error: " + e.getMessage());
                    }
                    // If no temporary file could be made, the camera is not started and
                    // previewPhotoUri keeps its old value.
                    if(photoFile != null) {
                        previewPhotoUri = Uri.fromFile(photoFile);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, previewPhotoUri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_CAMERA);
                    }
                    return true;
                }
            });
        }
        else {
            // no action for student
        }
    }
    
    /**
     * Removes the photo preview fragment and its views, then closes the toolbox with a callback
     * that does nothing.
     */
    public void performClosePhotoPreviewTask(){
        //remove the fragment
        toolboxParentLayout.setVisibility(View.GONE);
        toolboxParentLayout.removeAllViews();
        getSupportFragmentManager().beginTransaction().remove(contentFragment).commitAllowingStateLoss();
        
        // Close the ToolBox
        closeToolBox(null, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return true;
            }
        });
    }
    
    /**
     * Starts another package's launcher activity as a single-top launcher intent. It returns false
     * when the package has no launch intent, and true once the start has been requested.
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
}
