/*
 * Runs a scrollable drawing canvas that switches between paint mode, where the draw view takes
 * touches and the scroll view is locked, and drag mode, where the reverse holds. Teachers also get
 * a drawing box circle with a palette fragment, and a tool circle that swaps material, activity or
 * online-status fragments into side layouts. Opening the drawing box turns the toolbox off and
 * closing it turns it back on, and the toolbox callbacks disable the drawing box button, so the
 * two circles are not used together. Back presses confirm exit through one shared listener that
 * recycles the canvas bitmap. On each resume, a server setting file and the device accounts are
 * checked against the current session, and any mismatch relaunches the app and kills this process.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.ActivitiesListFragment;
import com.zalvibex.classroom.fragment.CanvasPaletteFragment;
import com.zalvibex.classroom.fragment.MaterialListFragment;
import com.zalvibex.classroom.fragment.OnlineStatusFragment;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.widget.CustomScrollView;
import com.zalvibex.classroom.ui.widget.ScrollableDrawView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Draw canvas class.
 */
public class SimpleCanvasActivity extends AbsCircleLayoutInfraActivity {
    private static final String TAG = SimpleCanvasActivity.class.getName();
    /**
     * Starts in paint mode; the drawing box listener changes it and updateDrawingCycle reads it to
     * pick the icons.
     */
    private CANVAS_MODE currentMode = CANVAS_MODE.PAINT_MODE;
    /**
     * Shared by both exit dialogs in onBackPressed; it is built in onCreate, so it stays null when
     * onCreate finishes early.
     */
    private DialogInterface.OnClickListener dialogCloseListener;
    private CustomScrollView parentScrollView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // recreated from a saved state: close instead of restoring
        if (savedInstanceState != null) {
            finish();
        } else {
            setContentView(R.layout.activity_canvas_simple);
            createCustomLayout();

            courseTextView = (TextView) findViewById(R.id.textview_course_detail);
            // Puts the selected course's name into the formatted detail string resource.
            courseTextView.setText(String.format(getResources().getString(R.string.textview_course_detail), getMyApplication().getSelectedCourseChapter().getCourseName()));

            parentScrollView = (CustomScrollView) findViewById(R.id.parent_scrollview);
            // Scrolling starts locked so that touches reach the draw view; only drag mode unlocks
            // it.
            parentScrollView.setScrollingEnabled(false);
            // add canvas view

            drawView = new ScrollableDrawView(this);

            ((LinearLayout) findViewById(R.id.parent_layout)).addView(drawView, 1024, 3000);
            // by default, disable it, turn on while drawmode enable
            drawView.setEnabled(false);
            // if current user is teacher, assign new listener function to all buttons
            if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
                // Teachers start in whiteboard mode with drawing on, every drawing box item shown
                // and wired to DrawingBoxClickListener, and the palette fragment loaded.
                setToolboxButton(TOOLBOX_MODE.WB);
                ((ImageButton) findViewById(R.id.button_toolbox_simple_toggle)).setImageDrawable(getResources().getDrawable(R.drawable.wb_icon_click));
                drawView.setEnabled(true);

                for (int i = 0, childCount = drawingboxCircle.getChildCount(); i < childCount; i++) {
                    drawingboxCircle.getChildAt(i).setVisibility(View.VISIBLE);
                    drawingboxCircle.getChildAt(i).setOnClickListener(getDrawingCircleItemClickListener());
                }

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(paletteParentLayout.getId(), new CanvasPaletteFragment(), "Palette Fragment");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack(null);
                ft.commitAllowingStateLoss();

            }

            // Dismisses the dialog and frees the canvas bitmap before finishing, so the bitmap is
            // released whichever exit dialog was used.
            dialogCloseListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    drawView.recycleBitmap();
                    finish();
                }
            };

            // Any exception from filling in the course details is swallowed, so a failure there
            // leaves the canvas usable.
            try {
                updateCourseDetailView(true);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void reloadActivity() {
        // clear current draws
        drawView.clearDraw(false);
    }

    @Override
    public void onDestroy() {
        // The null check covers the early-finish path in onCreate, which never assigns drawView
        // here.
        super.onDestroy();
        if (drawView != null) {
            drawView.recycleBitmap();
        }
    }

    @Override
    public void onBackPressed() {
        // check current user mode
        // if student -> confirm and close
        // if teacher -> confirm with option to save canvas

        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
            // The toolbox is closed before the dialog appears; "exit without save" uses
            // dialogCloseListener and "exit with save" calls storeSimpleCanvas.
            closeToolBox(null, null);
            DialogConfirm.show(this, getResources().getString(R.string.dialog_subject_confirm_exit_board), dialogCloseListener, getResources().getString(R.string.button_confirm_exit_board_without_save), null, null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    storeSimpleCanvas();

                }
            }, getResources().getString(R.string.button_confirm_exit_board_with_save), true);
        } else {
            // Students get one confirm option, which closes through the same bitmap-recycling
            // listener.
            DialogConfirm.show(this, getResources().getString(R.string.dialog_confirm_exit_board_student), dialogCloseListener, null, true);
        }
    }

    /*
   * (non-Javadoc)
   * @see
   * com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity#getBeforeOpenToolBoxCallback
   * ()
   */
    @Override
    public Handler.Callback getBeforeOpenToolBoxCallback() {
        // Disables the drawing box button while the toolbox is open; returning true marks the
        // message as handled.
        return new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (drawingboxButton != null) {
                    drawingboxButton.setEnabled(false);
                }
                return true;
            }
        };
    }

    /*
   * (non-Javadoc)
   * @see
   * com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity#getBeforeCloseToolBoxCallback
   * ()
   */
    @Override
    public Handler.Callback getBeforeCloseToolBoxCallback() {
        // Re-enables the drawing box button as the toolbox closes, undoing the open callback.
        return new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (drawingboxButton != null) {
                    drawingboxButton.setEnabled(true);
                }
                return true;
            }
        };
    }

    @Override
    public View.OnClickListener getToolCircleItemClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks are ignored while the toolbox button is disabled, which openDrawingBox
                // causes through toggleToolboxMode(false).
                if (toolboxButton.isEnabled()) {
                    try {
                        restoreToolboxCycle();
                        // The mode word is the text after the first underscore of the view's tag,
                        // e.g. a tag "tool_slide" gives "slide"; a tag with no underscore throws,
                        // which the catch below logs.
                        String targetFragment = ((String) v.getTag()).split("_")[1];
                        if ("slide".equals(targetFragment)) {// open materials
                            // set mode
                            toolboxMode = TOOLBOX_MODE.SLIDE;

                            // update ui elements
                            ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.file_icon_click));
                            toolboxButton.setImageResource(R.drawable.pdf_mode);

                            // switch fragment
                            contentFragment = new MaterialListFragment();
                        } else if ("activity".equals(targetFragment)) {// open activities

                            // set mode
                            toolboxMode = TOOLBOX_MODE.ACTIVITY;

                            // update ui elements
                            ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.act_icon_click));
                            toolboxButton.setImageResource(R.drawable.qa_mode);

                            // switch fragment
                            contentFragment = new ActivitiesListFragment();
                        } else if ("simple".equals(targetFragment)) {// open simple
                            // set mode
                            toolboxMode = TOOLBOX_MODE.WB;
                            // Whiteboard mode only records the mode and returns before the shared
                            // fragment swap, so the open content stays.
                            return;
                        } else if ("student".equals(targetFragment)) {// open student
                            // set mode
                            toolboxMode = TOOLBOX_MODE.INFO;

                            // update ui elements
                            ((ImageButton) v).setImageDrawable(getResources().getDrawable(R.drawable.info_icon_click));
                            toolboxButton.setImageResource(R.drawable.info_mode);
                            // switch fragment
                            studentParentLayout.setVisibility(View.VISIBLE);
                            // The online-status list goes into its own layout and this branch
                            // returns early, so the shared swap below, which hides and empties
                            // that layout, is skipped.
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(studentParentLayout.getId(), new OnlineStatusFragment(), "Student Content Fragment");
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            ft.addToBackStack(null);
                            ft.commitAllowingStateLoss();
                            // hide paint mode button
                            drawingboxButton.setVisibility(View.GONE);
                            return;
                        } else {
                            toolboxMode = TOOLBOX_MODE.IGNORE;
                        }

                        // Material and activity choices arrive here: the student layout is hidden
                        // and emptied, and the toolbox layout shows the new fragment.
                        if (contentFragment != null) {
                            studentParentLayout.setVisibility(View.GONE);
                            studentParentLayout.removeAllViews();
                            toolboxParentLayout.setVisibility(View.VISIBLE);
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.replace(toolboxParentLayout.getId(), contentFragment, "Content Fragment");
                            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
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
    public View.OnClickListener getDrawingCircleItemClickListener() {
        return new DrawingBoxClickListener();
    }

    private class DrawingBoxClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only the "drawing" item keeps the box open, because the palette must stay on screen;
            // the finally block closes the box for every other item, even after an exception.
            boolean needToCloseBox = true;
            try {
                // Same tag scheme as the tool circle, e.g. "box_dragging" gives "dragging".
                String targetItem = ((String) v.getTag()).split("_")[1];
                if ("backtomain".equals(targetItem)) {
                    // back button
                    onBackPressed();
                } else if ("drawing".equals(targetItem)) {
                    // switch to drawing mode
                    currentMode = CANVAS_MODE.PAINT_MODE;
                    // enable draw
                    drawView.setEnabled(true);
                    // disable scroll canvas
                    parentScrollView.setScrollingEnabled(false);

                    // Paint mode hides the drawing circle and its button and shows the palette,
                    // which closeDrawingBox later reverses.
                    needToCloseBox = false;
                    // switch fragment
                    paletteParentLayout.setVisibility(View.VISIBLE);
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(paletteParentLayout.getId(), new CanvasPaletteFragment(), "Palette Fragment");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.addToBackStack(null);
                    ft.commitAllowingStateLoss();

                    drawingboxCircle.setVisibility(View.INVISIBLE);

                    drawingboxButton.setVisibility(View.GONE);
                } else if ("dragging".equals(targetItem)) {
                    // switch to drag mode
                    currentMode = CANVAS_MODE.DRAG_MODE;
                    // disable draw
                    drawView.setEnabled(false);
                    // enable scroll canvas
                    parentScrollView.setScrollingEnabled(true);
                }

                // re-draw drawing box cycle button
                updateDrawingCycle();

                // close drawingbox
            } catch (Exception e) {
                // The log message is the same as the tool circle's, so the tag identifies which
                // listener failed.
                Log.e(TAG, "open new fragment error: " + e.getMessage());
            } finally {
                if (needToCloseBox) {
                    closeDrawingBox(null);
                }
            }
        }
    }

    /**
     * toggle drawing mode
     * 
     * @param is_enabled
     */
    public void toggleCanvasMode(boolean is_enabled) {
        // Sets the view's draw switch and the drawing box button together, so the button cannot be
        // used while drawing is off.
        drawView.setEnableDraw(is_enabled);
        if (drawingboxButton != null) {
            drawingboxButton.setEnabled(is_enabled);
        }
    }

    /**
     * open drawing box
     * 
     * @param your_callback
     */
    @Override
    public void openDrawingBox(Handler.Callback your_callback) {
        // The circle becomes visible only when the slide-in animation ends, and the caller's
        // callback runs after that as a posted message, not synchronously.
        Animation circleShowAnim = AnimationUtils.loadAnimation(this, R.anim.drawingbox_right_in);
        final Handler.Callback myCallback = your_callback;
        circleShowAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                drawingboxCircle.setVisibility(View.VISIBLE);
                if (myCallback != null) {
                    new Handler(myCallback).sendMessage(new Message());
                }
            }
        });
        // Disabling the toolbox first stops the tool circle from taking clicks while the drawing
        // box is open.
        toggleToolboxMode(false);
        drawingboxCircle.startAnimation(circleShowAnim);
    }

    /**
     * close drawing box
     * 
     * @param your_callback
     */
    @Override
    public void closeDrawingBox(Handler.Callback your_callback) {
        // Runs unless the circle and the palette are both visible; e.g. in paint mode the circle
        // is invisible and the palette visible, so the close proceeds.
        if (drawingboxCircle.getVisibility() != View.VISIBLE || paletteParentLayout.getVisibility() != View.VISIBLE) {
            Animation circleCloseAnim = AnimationUtils.loadAnimation(this, R.anim.drawingbox_left_out);
            final Handler.Callback myCallback = your_callback;
            circleCloseAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // update ui elements
                    drawingboxCircle.setVisibility(View.INVISIBLE);
                    // Removing the palette views along with hiding the layout means the next paint
                    // mode loads a fresh palette fragment.
                    paletteParentLayout.setVisibility(View.GONE);
                    paletteParentLayout.removeAllViews();
                    drawingboxButton.setVisibility(View.VISIBLE);
                    if (myCallback != null) {
                        new Handler(myCallback).sendMessage(new Message());
                    }
                }
            });
            // Re-enables the toolbox at the start of the slide-out, before the animation ends.
            toggleToolboxMode(true);
            drawingboxCircle.startAnimation(circleCloseAnim);
        }
    }

    /**
     * scroll canvas view to new position
     * 
     * @param scroll_x
     * @param scroll_y
     */
    public void toScrollCanvas(int scroll_x, int scroll_y) {
        // validate: scroll_x,scroll_y >= 0
        if (scroll_x >= 0 && scroll_y >= 0) {
            // A request with any negative coordinate is dropped entirely, e.g. (10, -5) leaves the
            // position unchanged rather than scrolling to x 10.
            parentScrollView.scrollTo(scroll_x, scroll_y);
        }
    }

    /**
     * update drawing cycle icon button
     * 
     */
    private void updateDrawingCycle() {
        // Exactly one of the pen and screen items shows its selected icon, and the drawing box
        // button shows the current mode; other modes change nothing.
        switch (currentMode) {
        case PAINT_MODE:// change drawing to selected icon
            ((ImageButton) findViewById(R.id.button_drawingbox_drawing)).setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_click));
            ((ImageButton) findViewById(R.id.button_drawingbox_dragging)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_normal));
            drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.paint_mode));
            break;
        case DRAG_MODE:// change dragging to selected icon
            ((ImageButton) findViewById(R.id.button_drawingbox_drawing)).setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_normal));
            ((ImageButton) findViewById(R.id.button_drawingbox_dragging)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_click));
            drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.screen_mode));
            break;
        default:
            break;
        }
    }
    
    @Override
	protected void onResume() {
	super.onResume();
	 
    // With no API prefix set, both the server file check and the account check are skipped.
    if (ServiceContext.API_URL_PREFIX != null) {
	try {
		// Reads only the first line of server.txt on external storage and compares the text after
		// the first "=" with the current API prefix. An empty file or a line without "=" is left
		// alone.
		File myFile = new File(Environment.getExternalStorageDirectory()+"/server.txt");
		if (myFile.exists()) {
			// The file is opened again by the same path and closed right after reading its first
			// line.
			BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));  
		    String line=br.readLine();
		    br.close();
		    // Splitting on "=" means a line "url=abc" compares "abc"; a line "a=b=c" compares only
		    // "b".
		    String []line2  =line == null ? new String[0] : line.split("=");
		    Log.v("@@SimpleCanvas", ServiceContext.getAPI_URL_PREFIX());
		    if (line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1])) {
		    	Log.v("&&SimpleCanvas", "&&SimpleCanvas");
				// The app's launcher entry is started before the process is killed, so the user
				// lands on a fresh launch with the current settings.
				SimpleCanvasActivity.openApp(this,"com.zalvibex.classroom");

				android.os.Process.killProcess(android.os.Process.myPid());
				Log.v("**SimpleCanvas", "**SimpleCanvas");
			}
		    else Log.v("$$SimpleCanvas", "$$SimpleCanvas");
		} 
	} catch (FileNotFoundException e) {
		// A missing or unreadable file is only printed; the account check below still runs.
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}

	    // The accounts checked are those of the type passed here; the loop below decides whether
	    // the logged-in user's email is among them.
	    Account[] accounts =  AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
	    // A logged-in user with no accounts of this type at all triggers the same relaunch and
	    // kill.
	    if (!MainApplication.UserEmail.equals("")&&accounts.length==0) {
			SimpleCanvasActivity.openApp(SimpleCanvasActivity.this,"com.zalvibex.classroom");

			android.os.Process.killProcess(android.os.Process.myPid());
	    }
		for (Account account : accounts) {
	    	Log.i("--Get Account Example--", account.name);
	    	Log.i("--Get Account Example--", account.type);
	    	  // With no logged-in email, each account is only logged and no relaunch happens.
	    	  if (MainApplication.UserEmail.equals("")) {
	    		  Log.v("star1SimpleCanvas", "star1SimpleCanvas");
				}else	{
	    	  // Each account is compared in turn, ignoring case. When none matches, the app is
	    	  // relaunched and the process killed just as a changed server prefix does.
	    	  if (!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase())) {
					// With accounts [a, b] and the user's email matching b, a is skipped here and
					// b breaks the loop; a relaunch needs the last account to mismatch as well.
					if (account != accounts[accounts.length - 1]) continue; // a later account may be the user's
					Log.v("star2SimpleCanvas",  MainApplication.UserEmail );
						SimpleCanvasActivity.openApp(SimpleCanvasActivity.this,"com.zalvibex.classroom");

						android.os.Process.killProcess(android.os.Process.myPid());
					}
					else break; // the user's account is on the device
				}
	    	} 
	
	}
	}
    
    /**
     * Returns false when the package has no launch intent; otherwise it starts the launcher
     * activity and returns true.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        if (i == null) {
            return false;
        }
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        // setFlags replaces any flags the launch intent already carried with single-top alone.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(i);
        return true;
    }
}
