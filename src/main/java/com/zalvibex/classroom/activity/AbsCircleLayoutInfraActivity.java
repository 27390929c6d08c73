/*
 * Base activity for canvas screens that manages two circular menus, a toolbox and a drawing box,
 * and the buttons that toggle them. createCustomLayout wires everything for teachers and only the
 * drawing box for students. Subclasses supply the drawing box actions, item listeners and the
 * callbacks run around toolbox animations. openToolBox and closeToolBox animate the toolbox and
 * signal progress through Handler.Callback messages; closing resets icons from toolboxMode and the
 * default mode. onResume checks the configured server and the device's sync accounts and
 * relaunches the app in a fresh process on a mismatch.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.AbsCustomFragment;
import com.zalvibex.classroom.ui.widget.CircleLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Base activity with the circular toolbox and drawing box menus
 * 
 *
 */
public abstract class AbsCircleLayoutInfraActivity extends AbsCustomActivity {	
	
	protected enum CANVAS_MODE {
		DRAG_MODE, PAINT_MODE
	}
	protected static enum TOOLBOX_MODE {
		SLIDE,  // PDF slides
		ACTIVITY,
		WB, // White board
		INFO, // student
		STOP,  // stop
		REC, // record
		IGNORE
	}
	/**
	 * The tool currently chosen in the toolbox. This class only reads it, in restoreToolboxCycle,
	 * to know which item icon to reset.
	 */
	protected TOOLBOX_MODE toolboxMode = TOOLBOX_MODE.IGNORE;
	
	
	// all children views in top layout
	protected CircleLayout toolboxCircle;
	protected CircleLayout drawingboxCircle;
	protected FrameLayout toolboxParentLayout;
	protected FrameLayout paletteParentLayout;
	protected FrameLayout studentParentLayout;
	protected FrameLayout headsupParentLayout;
	protected ImageButton toolboxButton;
	protected ImageButton drawingboxButton;

	/**
	 * Mode whose icon the main toolbox button shows at rest; set through setToolboxButton and
	 * reapplied each time the toolbox closes.
	 */
	private TOOLBOX_MODE myDefaultToolboxMode = TOOLBOX_MODE.IGNORE;
	
	/**
	 * IGNORE falls to the default case and shows the same icon as SLIDE.
	 */
	private void restoreToolboxButton() {
		if (toolboxButton != null) {
			switch (myDefaultToolboxMode) {
			case SLIDE:
				toolboxButton.setImageResource(R.drawable.pdf_mode);
				break;
			case ACTIVITY:
				toolboxButton.setImageResource(R.drawable.qa_mode);
				break;
			case WB:
				toolboxButton.setImageResource(R.drawable.wb_mode);
				break;
			case INFO:
				toolboxButton.setImageResource(R.drawable.info_mode);
				break;
			case STOP:
				toolboxButton.setImageResource(R.drawable.stop_mode);
				break;
			case REC:
				toolboxButton.setImageResource(R.drawable.record_mode);
				break;
			default:
				toolboxButton.setImageResource(R.drawable.pdf_mode);
				break;
			}
		}
	}

	protected void setToolboxButton(TOOLBOX_MODE toolbox_mode) {
		myDefaultToolboxMode = toolbox_mode;
		restoreToolboxButton();
	}

	protected AbsCustomFragment contentFragment = null;	

	@Override
	protected void onDestroy() {
		// Clearing each drawable's callback drops its reference back to the view, and so to this
		// activity; the circles then release their bitmaps.
		super.onDestroy();
		// this is to cleanup the callback to remove the reference to the activity
		if (toolboxButton != null && toolboxButton.getDrawable() != null)
			toolboxButton.getDrawable().setCallback(null);
		if (drawingboxButton != null && drawingboxButton.getDrawable() != null)
			drawingboxButton.getDrawable().setCallback(null);
		if (toolboxCircle != null) toolboxCircle.recycleBitmap();
		if (drawingboxCircle != null) drawingboxCircle.recycleBitmap();
	}

	/**
	 * A Handler.Callback in these hooks is run by posting an empty Message to a new Handler built
	 * on it.
	 */
	public abstract void openDrawingBox(Handler.Callback beforeStartAction);
	public abstract void closeDrawingBox(Handler.Callback beforeStartAction);
	public abstract Handler.Callback getBeforeOpenToolBoxCallback();
	public abstract Handler.Callback getBeforeCloseToolBoxCallback();
	public abstract View.OnClickListener getToolCircleItemClickListener();
	public abstract View.OnClickListener getDrawingCircleItemClickListener();

	/**
	 * Must run after the content view holding these ids is set, or findViewById returns null and
	 * the first setBackground throws. In the student branch the toolbox circle, the toolbox button
	 * and both toolbox panels stay null, so the toolbox open and close methods work only with the
	 * teacher layout.
	 */
	protected void createCustomLayout() {
		if ( AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole() ) { 
			// teacher layout
			toolboxCircle = (CircleLayout) findViewById(R.id.circlelayout_canvas_toolbox);
			drawingboxCircle = (CircleLayout) findViewById(R.id.circlelayout_canvas_drawingbox);
			toolboxCircle.setBackground(R.drawable.bar_bg_full, 125);
			drawingboxCircle.setBackground(R.drawable.bar_bg_full, 125);
			studentParentLayout = (FrameLayout)findViewById(R.id.framelayout_canvas_students);
			toolboxParentLayout = (FrameLayout)findViewById(R.id.framelayout_canvas_tools);
			paletteParentLayout = (FrameLayout)findViewById(R.id.framelayout_canvas_palette);
			toolboxButton = (ImageButton)findViewById(R.id.button_canvas_toolbox_switch);
			drawingboxButton = (ImageButton)findViewById(R.id.button_canvas_drawingbox_switch);
			toolboxButton.setVisibility(View.VISIBLE);
			toolboxButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Only INVISIBLE counts as closed. closeToolBox leaves the circle INVISIBLE,
					// so repeated taps alternate between opening and closing.
					if (View.INVISIBLE == toolboxCircle.getVisibility()) {
						openToolBox(getBeforeOpenToolBoxCallback(), null);
					} else {
						closeToolBox(getBeforeCloseToolBoxCallback(), null);
					}
				}
			});
			drawingboxButton.setVisibility(View.VISIBLE);
			drawingboxButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (View.INVISIBLE == drawingboxCircle.getVisibility()) {
						openDrawingBox(null);
					} else {
						closeDrawingBox(null);
					}
				}
			});
			// Listeners go on the children present now; an item added to the circle later gets
			// none.
			int childCount = toolboxCircle.getChildCount();
			for (int i = 0; i < childCount; i++) {
				toolboxCircle.getChildAt(i).setOnClickListener(getToolCircleItemClickListener());
			}
    	} else { // Student layout
    		drawingboxCircle = (CircleLayout) findViewById(R.id.circlelayout_canvas_drawingbox);
    		drawingboxCircle.setBackground(R.drawable.bar_bg_full, 125);
    		paletteParentLayout = (FrameLayout)findViewById(R.id.framelayout_canvas_palette);
    		drawingboxButton = (ImageButton)findViewById(R.id.button_canvas_drawingbox_switch);
    		// Hidden for students, but the listener is still attached, so the button toggles the
    		// drawing box once made visible.
    		drawingboxButton.setVisibility(View.GONE);
    		drawingboxButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					if (View.INVISIBLE == drawingboxCircle.getVisibility()) {
						openDrawingBox(null);
					} else {
						closeDrawingBox(null);
					}
				}
			});
    	}
	}
	
	/**
	 * Handler(Callback) binds to the calling thread's Looper and sendMessage only queues. The
	 * before-callback therefore runs only after this method has returned and the animation has
	 * been started. An explicit beforeStartAction replaces the subclass default rather than adding
	 * to it, and afterEndAction is queued when the animation ends.
	 */
	protected void openToolBox(final Handler.Callback beforeStartAction, final Handler.Callback afterEndAction) {
		final Handler.Callback myCallback = afterEndAction;
		Animation circleShowAnim = AnimationUtils.loadAnimation(this, R.anim.toolbox_left_in);
		circleShowAnim.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				toolboxCircle.setVisibility(View.VISIBLE);
				if ( myCallback != null)
					new Handler(myCallback).sendMessage(new Message());
			}
		});
		if (beforeStartAction != null ) {
			new Handler(beforeStartAction).sendMessage(new Message());
		} else if (getBeforeOpenToolBoxCallback() != null ) {
			new Handler(getBeforeOpenToolBoxCallback()).sendMessage(new Message());
		}
		// Made visible before starting because a view that is not visible does not draw its
		// animation.
		toolboxCircle.setVisibility(View.VISIBLE);
		toolboxCircle.startAnimation(circleShowAnim);
	}
	
	public void closeToolBox(final Handler.Callback beforeStartAction, final Handler.Callback afterEndAction) {
		final Handler.Callback myCallback = afterEndAction;
		// When the toolbox is already closed the after-callback is still queued, so callers can
		// chain on it whether or not anything animates.
		if (toolboxCircle.getVisibility() != View.VISIBLE ){
			if ( myCallback != null)
				new Handler(myCallback).sendMessage(new Message());
			return;
		}
		Animation circleCloseAnim = AnimationUtils.loadAnimation(this, R.anim.toolbox_right_out);
		circleCloseAnim.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				restoreToolboxButton();
				restoreToolboxCycle();
				// INVISIBLE rather than GONE keeps the check in the toolbox button's listener
				// working. The tool and student panels are then hidden and emptied of their views.
				toolboxCircle.setVisibility(View.INVISIBLE);
				toolboxParentLayout.setVisibility(View.GONE);
				toolboxParentLayout.removeAllViews();
				if (studentParentLayout != null) {
					studentParentLayout.setVisibility(View.GONE);
					studentParentLayout.removeAllViews();
				}
				// Students keep the drawing box button GONE, as createCustomLayout left it.
				if ( AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole() ) {
					drawingboxButton.setVisibility(View.VISIBLE);
				}
				if ( myCallback != null)
					new Handler(myCallback).sendMessage(new Message());
			}
		});
		if (beforeStartAction != null ) {
			new Handler(beforeStartAction).sendMessage(new Message());
		} else if (getBeforeCloseToolBoxCallback() != null ) {
			new Handler(getBeforeCloseToolBoxCallback()).sendMessage(new Message());
		}
		toolboxCircle.startAnimation(circleCloseAnim);		
	}
	
	/**
	 * Resets the toolbox item icon for toolboxMode. REC and IGNORE have no case, so nothing
	 * changes for them.
	 */
	protected void restoreToolboxCycle() {
		// restore the toolbox button status to default
		ImageButton toolBtn;
		switch (toolboxMode) {
		case WB:
			// put it back to default mode
			toolBtn = (ImageButton)findViewById(R.id.button_toolbox_simple_toggle);
			// The whiteboard item keeps its selected icon only when WB is the default mode and the
			// app is not in study mode; otherwise it returns to the normal icon.
			if ( myDefaultToolboxMode != TOOLBOX_MODE.WB ||  getMyApplication().IS_STUDY_MODE ) {
				toolBtn.setImageDrawable(getResources().getDrawable(R.drawable.wb_icon_normal) );
			} else {
				toolBtn.setImageDrawable(getResources().getDrawable(R.drawable.wb_icon_click) );
			}
			break;
		case STOP:
			toolBtn = (ImageButton)findViewById(R.id.button_toolbox_headsup_toggle);
			// The stop item mirrors IS_HEADSUP instead of always resetting, since that flag is not
			// changed here.
			if ( getMyApplication().IS_HEADSUP )
				toolBtn.setImageDrawable(getResources().getDrawable(R.drawable.stop_icon_click) );
			else 
				toolBtn.setImageDrawable(getResources().getDrawable(R.drawable.stop_icon_normal) );
			break;
		case INFO:
			toolBtn = (ImageButton)findViewById(R.id.button_toolbox_student_toggle);
			toolBtn.setImageDrawable(getResources().getDrawable(R.drawable.info_icon_normal) );
			break;
		case SLIDE:
			toolBtn = (ImageButton)findViewById(R.id.button_toolbox_slide_toggle);
			toolBtn.setImageDrawable(getResources().getDrawable(R.drawable.file_icon_normal) );
			break;
		case ACTIVITY:
			toolBtn = (ImageButton)findViewById(R.id.button_toolbox_activity_toggle);
			toolBtn.setImageDrawable(getResources().getDrawable(R.drawable.act_icon_normal) );
			break;			
		}
	}

	/**
	 * Enables or disables the toolbox button.
	 * @param is_normal_mode
	 */
	public void toggleToolboxMode(boolean is_normal_mode) {
		// toolboxButton is null in the student layout, so this does nothing there.
		if (toolboxButton != null) {
			toolboxButton.setEnabled(is_normal_mode);
		}
	}

    @Override
    protected void onResume() {
        super.onResume();

		// Both restart checks below run only once API_URL_PREFIX is set.
		if(ServiceContext.API_URL_PREFIX != null){
        try {
            // Only the first line of server.txt at the external storage root is read, split on
            // "=", and its second piece compared with the prefix in use. Example: "server=H" gives
            // ["server", "H"] and restarts unless the prefix equals H. A line with no "=" yields
            // one piece and never restarts, and an empty file yields none.
            File pattern = new File(Environment.getExternalStorageDirectory()+"/server.txt");

            // restart the app when the configured server differs from the one in use
            if( pattern.exists()){
                BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
                String line = br.readLine();
                br.close();
                String[] line2 = line == null ? new String[0] : line.split("=");
                Log.v("@@AbsCLI",ServiceContext.getAPI_URL_PREFIX());

                if(line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1])){
                    Log.v("&&AbsCLI","&&AbsCLI");
                    // The launch intent is started and then the process is killed, so the app
                    // comes back in a fresh process where static state such as ServiceContext's
                    // prefix is initialized again.
                    openApp(this, "com.zalvibex.classroom");
                    android.os.Process.killProcess(android.os.Process.myPid()) ;
                    Log.v("**AbsCLI","**AbsCLI");
                }
                else{
                    Log.v("$$AbsCLI","$$AbsCLI");
                }

            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.zalvibex.lms.sync");

		// A known user email with no sync account left on the device also restarts the app.
		// UserEmail must not be null here, since equals is called on it.
		if(!MainApplication.UserEmail.equals("")&&accounts.length == 0){

			openApp(this, "com.zalvibex.classroom");
			android.os.Process.killProcess(android.os.Process.myPid()) ;

		}
		// Each account is compared with the email in lower case. A match stops the loop, a
		// mismatch moves on, and only a mismatch on the last account restarts the app. Example:
		// with accounts a and b and email b, a is skipped and b breaks; with email c, a is skipped
		// and b restarts. An empty email only logs each account.
		for( Account account : accounts ) {
			Log.i("--Get Account Example--", account.name);
			Log.i("--Get Account Example--", account.type);
			if(MainApplication.UserEmail.equals("")){
				Log.v("star1AbsCLI","star1AbsCLI");
			}
			else if(!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase())){
				if(account != accounts[accounts.length - 1]) continue; // a later account may be the user's
				Log.v("star2AbsCLI",MainApplication.UserEmail);
				openApp(this, "com.zalvibex.classroom");
				android.os.Process.killProcess(android.os.Process.myPid()) ;
			}
			else break; // the user's account is on the device
		}
		}
    }
/**
 * Returns false without starting anything when the package has no launch intent. setFlags replaces
 * whatever flags that intent carried with FLAG_ACTIVITY_SINGLE_TOP alone.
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
