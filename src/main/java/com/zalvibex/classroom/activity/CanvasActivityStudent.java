/*
 * Shows a slide canvas for students, where only the slide-material tool works and drawing stays
 * off. onCreate builds the views, hides most tool items and the drawing box, and loads the
 * activity. onResume checks an external server.txt and the device's sync accounts against the
 * current API prefix and user email, and relaunches the app on a mismatch. It then reloads the
 * preview slides, unless the screen is returning from the drawing viewer. The drawing button and
 * its count badge show only on slides that name a drawing, and open SimpleCanvasActivityStudent
 * for a result that may reload the material or jump to a slide.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.DrawingListFragment;
import com.zalvibex.classroom.fragment.MaterialListFragment;
import com.zalvibex.classroom.handler.SlideImageUpdateHandlerStudent;
import com.zalvibex.classroom.model.CanvasDrawing;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.MaterialSlideHotspot;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.classroom.ui.widget.BadgeView;
import com.zalvibex.classroom.ui.widget.CircleLayout;
import com.zalvibex.classroom.ui.widget.DrawView;
import com.zalvibex.classroom.ui.widget.SlideImageViewStudent;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CanvasActivityStudent extends com.zalvibex.classroom.activity.AbsCanvasActivity {
	private static final String TAG = CanvasActivityStudent.class.getSimpleName();
	private ImageButton drawingButton;
	
	/**
	 * Shows how many drawings the current slide's drawing holds; it is created hidden and shown or
	 * hidden together with drawingButton.
	 */
	private BadgeView drawingBadge = null;
	
	/**
	 * Cleared by onActivityResult so the onResume that follows a returned result skips
	 * reloadPreviewSlide; onResume sets it back to true afterwards.
	 */
	private boolean needRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance finishes at once instead of rebuilding its views from saved state.
		if(savedInstanceState != null){
			finish();
		}else{
			setContentView(R.layout.activity_canvas_student);
			
			toolboxCircle = (CircleLayout) findViewById(R.id.circlelayout_canvas_toolbox);
			drawingboxCircle = (CircleLayout) findViewById(R.id.circlelayout_canvas_drawingbox);
			
			toolboxCircle.setBackground(R.drawable.bar_bg_full, 125);
			drawingboxCircle.setBackground(R.drawable.bar_bg_full, 125);
			
			toolboxParentLayout = (FrameLayout) findViewById(R.id.framelayout_canvas_tools);
			
			toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
			drawingboxButton = (ImageButton) findViewById(R.id.button_canvas_drawingbox_switch);
			
			toolboxButton.setVisibility(View.VISIBLE);
			toolboxButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(View.INVISIBLE == toolboxCircle.getVisibility()){
						openToolBox(getBeforeOpenToolBoxCallback(), null);
					}else{
						closeToolBox(getBeforeCloseToolBoxCallback(), null);
					}
				}
			});
			
			// The drawing box stays hidden because openDrawingBox does nothing on this screen.
			drawingboxButton.setVisibility(View.GONE);
			drawingboxButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(View.INVISIBLE == drawingboxCircle.getVisibility()){
						openDrawingBox(null);
					}else{
						closeDrawingBox(null);
					}
				}
			});
			
			// Of the five toolbox items only child 0 stays visible and gets the click listener;
			// children 1 to 4 are hidden.
			toolboxCircle.getChildAt(1).setVisibility(View.GONE);
			toolboxCircle.getChildAt(3).setVisibility(View.GONE);
			toolboxCircle.getChildAt(4).setVisibility(View.GONE);
			toolboxCircle.getChildAt(0).setOnClickListener(getToolCircleItemClickListener());
			toolboxCircle.getChildAt(2).setVisibility(View.GONE);
			setToolboxButton(TOOLBOX_MODE.SLIDE);
			
			((ImageButton)findViewById(R.id.button_drawingbox_dragging)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_click));
			
			slideImageView = (SlideImageViewStudent) findViewById(R.id.imageview_slide_image);
			enterActivityParentLayout = (RelativeLayout) findViewById(R.id.parent_layout_confirm_enter_activity);		
			slidePagingView = (TextView) findViewById(R.id.textview_slide_paging_info);
			myMatrixContext = new MatrixContextForSlide();
			drawView = new DrawView(this, myMatrixContext.getClass().getName());
			parentLayout = (RelativeLayout) findViewById(R.id.parent_layout);
			parentLayout.addView(drawView);
			// Drawing is disabled and the canvas starts in drag mode, so students can only move
			// the slide.
			drawView.setEnabled(false);
			slideImageUpdateHandler = new SlideImageUpdateHandlerStudent(this);
			currentMode = CANVAS_MODE.DRAG_MODE;
			enterActivityAnimFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.confirm_enter_activity_fade_in);
			enterActivityParentLayout.setAnimation(enterActivityAnimFadeIn);
			
			previewPager = (ViewPager) findViewById(R.id.pager_preview_list);
			
			drawingButton = (ImageButton) findViewById(R.id.imagebutton_drawing_preview);
			drawingButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// disabled while handling to avoid repeated clicks
					v.setEnabled(false);
					if(drawingList != null){
						// The slide's drawing number is 1-based, so "3" picks drawingList entry 2.
						int index = Integer.valueOf(getSelectedSlide().getCanvasDrawingNo()) - 1;
						performStartSimpleCanvasActivity(drawingList.get(index));
					}
					v.setEnabled(true);
				}
			});
			
			courseTextView = (TextView) findViewById(R.id.textview_course_detail);
			updateCourseDetailView(true);
			
			drawingBadge = new BadgeView(this, drawingButton);

			drawingBadge.setTextSize(18);
			drawingBadge.setBadgeMargin(3, 3);
			drawingBadge.setBadgeBackgroundColor(getResources().getColor(R.color.study_mode_badge_drawing_count));
			drawingBadge.setVisibility(View.GONE);
			
			reloadActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (ServiceContext.API_URL_PREFIX != null) {
			try {
				// The first line of server.txt is split on '='. Only the second part is compared
				// with the current API prefix. An empty file or a line with no '=' is left alone.
				File file = new File(Environment.getExternalStorageDirectory() + "/server.txt");
				if (file.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/server.txt"));
					String line = br.readLine();
					br.close();
					// For a line "key=value", line2 is ["key", "value"] and line2[1] is "value"; a
					// null line gives an empty array, so nothing is compared.
					String[] line2 = line == null ? new String[0] : line.split("=");
					Log.v("@@CanvasStudent", ServiceContext.getAPI_URL_PREFIX());
					if (line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1])) {
						Log.v("&&CanvasStudent", "&&CanvasStudent");
						// On a mismatch the app's launcher is started and this process is killed,
						// so the app restarts with the new prefix.
						CanvasActivityStudent.openApp(this, "com.zalvibex.classroom");
						android.os.Process.killProcess(android.os.Process.myPid());
						Log.v("**CanvasStudent", "**CanvasStudent");
					} else {
						Log.v("$$CanvasStudent", "$$CanvasStudent");
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
	
			
			// A signed-in user with no account of the sync type triggers the same restart; with
			// zero accounts the loop below does nothing.
			if (!MainApplication.UserEmail.equals("") && accounts.length == 0) {
				CanvasActivityStudent.openApp(this, "com.zalvibex.classroom");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
	
			// The restart happens only when no account name matches the user email, ignoring case:
			// a match breaks out, and a mismatch restarts only on the last account.
			for (Account account : accounts) {
				Log.i("--Get Account Example--", account.name);
				Log.i("--Get Account Example--", account.type);
				
				if (MainApplication.UserEmail.equals("")) {
					Log.v("star1CanvasStudent", "star1CanvasStudent");
				} else if (!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase())) {
					if (account != accounts[accounts.length - 1]) continue; // a later account may be the user's
					Log.v("star2CanvasStudent", MainApplication.UserEmail);
					CanvasActivityStudent.openApp(this, "com.zalvibex.classroom");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				else break; // the user's account is on the device
			}	
		}
		if(needRefresh)
			reloadPreviewSlide();
		
		/*
		 * for next onResume() called
		 */
		needRefresh = true;
	}
	
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		// Runs before the onResume that follows, so clearing needRefresh here stops that onResume
		// from reloading the preview.
		setToolboxButton(TOOLBOX_MODE.SLIDE);
		getMyApplication().updateDrawView(null);
		
		needRefresh = false;
		
		if(request_code == AppContext.REQUEST_CODE_SIMPLE_CANVAS && RESULT_OK == result_code){
			// NEXT_ACTION is only read when the simple canvas returned RESULT_OK.
			AppContext.ACTION_NEXT_TYPE nextActionType = (AppContext.ACTION_NEXT_TYPE) data.getExtras().getSerializable("NEXT_ACTION");
			switch(nextActionType){
			case MATERIAL_CHANGE:
				reloadActivity();
				break;
			case SLIDE_CHANGE:
				String nextSlidePage = data.getStringExtra("NEXT_SLIDE_PAGE");
				// A page of "4" selects slide index 3; an empty or non-numeric page is ignored.
				if(StringUtils.isNotEmpty(nextSlidePage) && StringUtils.isNumeric(nextSlidePage)){
					setSelectedSlideIndex(Integer.valueOf(nextSlidePage) - 1);
					changeSlidePage(false);
					
					changePreviewSlide();	//update preview pager as well
				}
				break;
			default:
				break;
			}
		}else{
			// On cancel or any other request, the saved draw matrix is restored and the drawing
			// button is shown again if the slide has a drawing.
			myMatrixContext.drawMatrix.set(myMatrixContext.drawSavedMatrix);
			
			if(StringUtils.isNotEmpty(getSelectedSlide().getCanvasDrawingNo())){
				toggleDrawingButton(true);
			}
		}
	}
	
	@Override
	public Handler.Callback getBeforeOpenToolBoxCallback() {
		// Returns no callback, so openToolBox and closeToolBox get null for this step.
		return null;
	}

	@Override
	public Handler.Callback getBeforeCloseToolBoxCallback() {
		return null;
	}

	@Override
	public View.OnClickListener getToolCircleItemClickListener(){
		return new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Clicks do nothing while the toolbox switch button is disabled.
				if(toolboxButton.isEnabled()){
					try {
						CanvasActivityStudent.this.restoreToolboxCycle();
						// The tag's part after the first underscore picks the content, e.g.
						// "x_slide" gives the material list and "x_simple" gives the drawing list;
						// a tag with no underscore throws and is logged below.
						String targetFrameName = ((String)v.getTag()).split("_")[1];
						if("slide".equals(targetFrameName)){
							toolboxMode = TOOLBOX_MODE.SLIDE;
							((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.file_icon_click));
							toolboxButton.setImageResource(R.drawable.pdf_mode);
							contentFragment = new MaterialListFragment();
						}
						else if("simple".equals(targetFrameName)){
							toolboxMode = TOOLBOX_MODE.WB;
							((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.wb_icon_click));
							contentFragment = new DrawingListFragment();
							((DrawingListFragment)contentFragment).setDrawingList(drawingList);
						}else{
							// Any other tag leaves contentFragment as it was, so the fragment
							// built earlier, if any, is shown again.
							toolboxMode = TOOLBOX_MODE.IGNORE;
						}
						
						if(contentFragment != null){
							toolboxParentLayout.setVisibility(View.VISIBLE);
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(toolboxParentLayout.getId(), contentFragment, "Content Fragment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							// Added to the back stack so Back removes the fragment from the tools
							// frame.
							ft.addToBackStack(null);
							ft.commitAllowingStateLoss();
						}
						
					} catch (Exception e) {
						Log.e(TAG, "open new fragment error: " + e.getMessage());
					}
				}
			}
		};
	}
	
	@Override
	public View.OnClickListener getDrawingCircleItemClickListener(){
		return null;
	}
	
	@Override
	public void openDrawingBox(Handler.Callback your_callback) {
	}
	
	@Override
	public void beforeChangeSlidePage(){
		// Hides the drawing button and badge; afterChangeSlidePage shows them again if the new
		// slide names a drawing.
		toggleDrawingButton(false);
	}
	
	@Override
	public void toggleCanvasMode(boolean is_enabled) {
	}
	
	/**
	 * Sets the badge to the size of the slide's drawing list, for example drawing number "2" reads
	 * drawingList entry 1. A lookup error is only logged, and the button is still shown, because
	 * the slide names a drawing. finalCutting runs for every slide.
	 */
	public void afterChangeSlidePage(){
		if(StringUtils.isNotEmpty(getSelectedSlide().getCanvasDrawingNo())){
			try {
				CanvasDrawing drawingInfo = drawingList.get(Integer.valueOf(getSelectedSlide().getCanvasDrawingNo()) - 1);
				if(drawingInfo != null){
					drawingBadge.setText(String.valueOf(drawingInfo.getDrawingList().size()));
				}
			} catch (Exception e) {
				Log.e(TAG, "get CanvasDrawing list count error: " + e.getMessage());
			}
			
			toggleDrawingButton(true);
		}
		
		((SlideImageViewStudent)slideImageView).finalCutting(); 
	}
	
	/**
	 * Draws each hotspot of the current slide on the slide image in cyan.
	 */
	public void updateHotspots(){
		List<MaterialSlideHotspot> hotspotList = getSlideHotSpotList();
		for(MaterialSlideHotspot hotspot : hotspotList){
			((SlideImageViewStudent)slideImageView).drawHotspot(hotspot, Color.CYAN);
		}
	}
	
	private void toggleDrawingButton(boolean to_show){
		// Guards calls made before onCreate has found the button.
		if(drawingButton != null){
			if(to_show){
				drawingButton.setVisibility(View.VISIBLE);
				
				drawingBadge.show();
			}else{
				drawingButton.setVisibility(View.GONE);
				
				drawingBadge.hide();
			}
		}
	}
	
	/**
	 * Opens the student simple canvas with the chosen drawing and the whole drawing list, and the
	 * result comes back through onActivityResult. A null drawing shows a short alert instead,
	 * lasting 700 ms with fade-in and fade-out.
	 */
	public void performStartSimpleCanvasActivity(CanvasDrawing param_drawing){
		if(param_drawing != null){
			toggleDrawingButton(false);
			Intent simpleCanvasActivityIntent = new Intent(this, SimpleCanvasActivityStudent.class);
			simpleCanvasActivityIntent.putExtra("parse_saved_drawing", param_drawing);
			simpleCanvasActivityIntent.putParcelableArrayListExtra("parse_drawing_list", (ArrayList) drawingList);
			startActivityForResult(simpleCanvasActivityIntent, AppContext.REQUEST_CODE_SIMPLE_CANVAS);
		}else{
			Crouton.makeText(this, getString(R.string.dialog_message_no_drawing_info), de.keyboardsurfer.android.widget.crouton.Style.ALERT)
	        .setConfiguration(new Configuration.Builder().setInAnimation(R.anim.notification_fade_in).setOutAnimation(R.anim.notification_fade_out).setDuration(700).build())
	        .show();
		}
	}
	
	@Override
	public void toggleConfirmEnterActivity(boolean is_show) {
		if(is_show){
			try {
				enterActivityParentLayout.setAnimation(enterActivityAnimFadeIn);
				CourseActivity pageActivity = slideList.get(selectedSlideIndex).getPageActivity();
				// Slides without a page activity show no prompt.
				if(pageActivity != null){
					// The activity name is put into the localized prompt, then its first
					// occurrence is found so that only that span turns colored, 1.4 times larger
					// and bold; for example, a name of length 4 at index 6 covers 6 to 10.
					String activityName = String.format(getResources().getString(R.string.textview_enter_activity_study_mode), pageActivity.getActivityName());
					int startIdx = activityName.indexOf(pageActivity.getActivityName());
					int endIdx = startIdx + pageActivity.getActivityName().length();
					TextView confirmTextView = (TextView) CanvasActivityStudent.this.findViewById(R.id.textview_confirm_enter_activity);
					confirmTextView.setText(activityName, TextView.BufferType.SPANNABLE);
					((Spannable) confirmTextView.getText()).setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textview_enter_activity_confirm)), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);           
					((Spannable) confirmTextView.getText()).setSpan(new RelativeSizeSpan(1.4f), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					((Spannable) confirmTextView.getText()).setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    
                    ((RelativeLayout)findViewById(R.id.view_main_canvas)).setBackgroundResource(R.drawable.bb); 
					enterActivityParentLayout.setVisibility(View.VISIBLE);
					enterActivityAnimFadeIn.start();
				}
			} catch (Exception e) {
				Log.e(TAG, "updating ConfirmEnteryActivity layout error: " + e.getMessage());
			}
		}else{
			// Hiding the prompt also clears its animation and restores the main background.
			enterActivityParentLayout.setVisibility(View.GONE);	
			enterActivityParentLayout.clearAnimation();
            
            ((RelativeLayout)findViewById(R.id.view_main_canvas)).setBackgroundResource(R.color.main_background_color);
		}
	}
	
	/**
	 * Returns false when the package has no launch intent; otherwise it starts that launcher with
	 * FLAG_ACTIVITY_SINGLE_TOP and returns true.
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
