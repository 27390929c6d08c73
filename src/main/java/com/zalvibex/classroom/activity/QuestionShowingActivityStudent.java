/*
 * Shows a question activity to a student, lets them answer it and sends the answer. onCreate
 * builds one option button per answer (or a drawing board for graffiti activities), plus a send
 * button, a photo picker button and an optional floating countdown window; the intent's
 * "activity_info" extra picks the starting state. setExamineStarted enables input and starts the
 * countdown, and setExamineFinished locks input and stops it. Sending goes from SendAnswerListener
 * through a confirm dialog to processSendAnswer, which stops the countdown, locks the controls and
 * runs ActivityUpdateTask to upload and publish in the background. updateResult then shows the
 * outcome: the submitted drawing or per-option answer counts. onResume relaunches the app when the
 * server setting or the device sync account no longer matches the current session.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.StrictMode;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.fragment.CanvasPaletteFragment;
import com.zalvibex.classroom.handler.CountdownUpdateHandler;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.CourseActivity.ACTIVITY_TYPE;
import com.zalvibex.classroom.model.OptionAnswer;
import com.zalvibex.classroom.model.QuestionActivityInfo;
import com.zalvibex.classroom.model.QuestionCourseActivity;
import com.zalvibex.classroom.model.remote.BroadcastInfo;
import com.zalvibex.classroom.service.CourseService.IMAGE_TYPE;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogButtonCallback;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.classroom.ui.widget.FloatCountdownWindow;
import com.zalvibex.classroom.ui.widget.FontFitTextButton;
import com.zalvibex.classroom.ui.widget.PhotoPreviewPopupWindow;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wei.mark.standout.StandOutWindow;

public class QuestionShowingActivityStudent extends AbsQuestionShowingActivity {
	private static final String TAG = QuestionShowingActivityStudent.class.getSimpleName();
	
	/**
	 * Created anew on each send in processSendAnswer; the progress dialog's cancel callback
	 * reaches it through this field to cancel it.
	 */
	private ActivityUpdateTask activityUpdateTask;
	/**
	 * Passed as a Messenger to the floating countdown window in startCountdown so that the window
	 * can post updates back to this screen.
	 */
	private CountdownUpdateHandler countdownUpdateHandler;
	/**
	 * Holds the picked or captured photo for graffiti answers. setExamineFinished releases it and
	 * sets it to null, so most later uses check for null first.
	 */
	private PhotoPreviewPopupWindow previewPopupWindow;
	
	/**
	 * Reset to false at the start of each background send and set to true only when publishing
	 * succeeds; the preview callback and the progress dialog's cancel callback also read it.
	 */
	private boolean isAnswerSent = false;
    /**
     * Maps each answer id to its option button. The button's view id is the same id parsed as an
     * integer, and the click handler relies on that to find its own key.
     */
    private Map<String, Button> answerButtonMap = new HashMap<String, Button>();
    /**
     * Holds icons only for options marked as correct answers; they stay hidden until
     * processAnswerView shows results.
     */
    private Map<String, ImageView> answerImageViewMap = new HashMap<String, ImageView>();
	/**
	 * A TreeSet, so ids are kept sorted as strings ("10" sorts before "2"), with no duplicates.
	 * For graffiti activities it is cleared and then holds only the uploaded image's returned
	 * value.
	 */
	private Set<String> selectedAnswerSet = new TreeSet<String>();
	
	private boolean disabledBackKey = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState);
	    // The custom layout has to exist before this method uses paletteParentLayout,
	    // optionRelativeLayout and drawView below.
	    createCustomLayout();
        // Drawing stays off until setExamineStarted turns it on, so the student cannot draw before
        // the activity starts.
        drawView.setEnableDraw(false);
        
        //Initial message palette fragment
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Puts the drawing palette into its container; committing with state loss allowed avoids
        // an exception if the state has already been saved.
        ft.replace(paletteParentLayout.getId(), new CanvasPaletteFragment(), "Palette Fragment");
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();
        
        //Create options based on current activity
        if(ACTIVITY_TYPE.GRAFFITI != selectedActivity.getActivityType()) 
        {
        	List<OptionAnswer> answerList = selectedActivity.getOptionAnswerList();
        	if(null != answerList && answerList.size() > 0)
        	{
        		Button optionButton;
        		TextView countView;
                RelativeLayout.LayoutParams params;
                RelativeLayout.LayoutParams paramsCount;
                
                // Options are spread across the screen width in equal slots and each button is
                // centred in its slot. Example: width 1080 with 3 answers gives divSize 360 and
                // leftMarginSize (360-180)/2 = 90, so the buttons start at x = 90, 450 and 810.
                int topMarginSize = 160;
                int optionViewSize = 180;
            	// A list with no items never gets here, so this division is never by zero.
            	int divSize = getScreenWidth()/answerList.size();
            	int leftMarginSize = (divSize - optionViewSize)/2;
            	int addCount = 0;
        		
        		AnimationSet optionAnimSet = new AnimationSet(true);
        		for( final OptionAnswer answerObj : answerList)
            	{
            		optionButton = new FontFitTextButton(this);
                    // Options stay disabled until setExamineStarted enables them, so no answer can
                    // be chosen before the activity starts.
                    optionButton.setEnabled(false);
                    // Integer.valueOf throws NumberFormatException if an answer id is not numeric,
                    // so every answer id has to be a decimal integer string.
                    optionButton.setId(Integer.valueOf(answerObj.getAnswerId()));
                    optionButton.setText(answerObj.getAnswerContent());
                    optionButton.setTextSize(32f);
                    optionButton.setTextColor(Color.BLACK);
                    optionButton.setWidth(optionViewSize);
                    optionButton.setHeight(95);
                    optionButton.setGravity(Gravity.CENTER);
                    optionButton.setBackgroundResource(R.drawable.option_btn_bg);
                    optionButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) 
						{
			            	// By the time a click can happen, setExamineStarted has replaced this
			            	// button's flip animation with a bounce animation, so each click
			            	// replays the bounce.
			            	v.getAnimation().start();
			            	
			            	// Single-choice questions keep exactly one selection: the set is
			            	// emptied, the clicked key is added back and every other button is
			            	// restyled as unselected.
			            	if(((QuestionCourseActivity)selectedActivity).isSingleOption())
							{
								selectedAnswerSet.clear();
								
								for( String buttonKey : answerButtonMap.keySet() ) 
								{
						        	if( v.getId()==Integer.valueOf(buttonKey) )
						        	{
						        		updateSelectedOption(buttonKey);
						        	}
						        	else
						        	{
						        		unSelectedOption(buttonKey);
						        	}
						        }
							}
							else //array type
							{
								// Multiple-choice questions toggle only the clicked option and
								// leave the others unchanged.
								for( String buttonKey : answerButtonMap.keySet() )
								{
						            if( v.getId()==Integer.valueOf(buttonKey).intValue() ) 
						            {
						            	if(selectedAnswerSet.contains(buttonKey))
						            	{
						            		unSelectedOption(buttonKey);
						            	}
						            	else
						            	{
						            		updateSelectedOption(buttonKey);
						            	}
						            }
								}
							}
			            }
			        });
                    // Each button's flip animation is also added to optionAnimSet, so all options
                    // flip together when the set is started after the loop.
                    Animation optionAnim = AnimationUtils.loadAnimation(this, R.anim.question_options_flip);
                    optionButton.setAnimation(optionAnim);
                    optionAnimSet.addAnimation(optionAnim);
                    
                    params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            		params.addRule(RelativeLayout.ALIGN_TOP, R.id.parentview_questoin_showing_subject);
                    params.topMargin = topMarginSize;
                    // The button sits at its slot start plus the centring margin, for example slot
                    // 1 of width 360 with margin 90 gives leftMargin 450.
                    params.leftMargin = (addCount*divSize) + leftMarginSize;
                    optionRelativeLayout.addView(optionButton, params);
                    
                    // Registered only after the button has been added, so the click handler above
                    // can find every key once layout is done.
                    answerButtonMap.put(answerObj.getAnswerId(), optionButton);
                    
                    //processing image icon for correct answers
                    if(answerObj.isAnswer())
                	{
                		final ImageView answerImage = new ImageView(this);
                		answerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_accept));
						RelativeLayout.LayoutParams paramsIsAnswer = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						paramsIsAnswer.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						paramsIsAnswer.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.ALIGN_TOP, R.id.parentview_questoin_showing_subject);
						paramsIsAnswer.topMargin = topMarginSize - 32;
						// Puts the correct-answer icon near the button's top-right corner, 32 px
						// above it. Example: divSize 360 and margin 90 for the first option give
						// (1*360) - 90 - 35 = 235, while the button spans x = 90 to 270.
						paramsIsAnswer.leftMargin = (addCount+1)*divSize - leftMarginSize - 35 ;
						optionRelativeLayout.addView(answerImage, paramsIsAnswer);
						answerImage.setVisibility(View.GONE);
						answerImageViewMap.put(answerObj.getAnswerId(), answerImage);
                	}
                    
                	countView = new TextView(this);
                	countView.setTextSize(30f);
                	countView.setWidth(optionViewSize);
                	countView.setGravity(Gravity.CENTER_HORIZONTAL);
                	// INVISIBLE rather than GONE, so the count keeps its space; processAnswerView
                	// fills it and makes it visible.
                	countView.setVisibility(View.INVISIBLE);
        			
        			paramsCount = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        			paramsCount.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        			params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        			// Refers to the button through the id set from the answer id.
        			paramsCount.addRule(RelativeLayout.ALIGN_LEFT, optionButton.getId());
        			paramsCount.topMargin = 130;
        			paramsCount.leftMargin = (addCount*divSize) + leftMarginSize;
        			optionRelativeLayout.addView(countView, paramsCount);
        			
        			// answerCountViewMap belongs to the superclass and is keyed by the same answer
        			// ids, which lets processAnswerView match server counts to views.
        			answerCountViewMap.put(answerObj.getAnswerId(), countView);
        			addCount++;
            	}
        		
        		// Called with false while the options animate in; setExamineStarted later calls it
        		// with true.
        		hideOrShowAnswers(false);
        		optionAnimSet.start();
        	}
        }
        
        // Starts hidden; setExamineStarted or setExamineFinished makes it visible with the right
        // text and enabled state.
        sendButton = new Button(this);
        sendButton.setBackgroundResource(R.drawable.button_normal_effect);
        sendButton.setText(getResources().getString(R.string.button_question_showing_examination_send));
        sendButton.setTextSize(20f);
        sendButton.setPadding(15, 15, 15, 15);
        sendButton.setTextColor(Color.WHITE);
        sendButton.setTypeface(null, Typeface.BOLD);
        sendButton.setVisibility(View.GONE);
        
        RelativeLayout.LayoutParams paramExamineButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramExamineButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paramExamineButton.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        paramExamineButton.bottomMargin = 20;
        ((RelativeLayout)findViewById(R.id.mainview_questoin_showing)).addView(sendButton,paramExamineButton);
        
        // Starts hidden; it appears only for graffiti activities without a background image.
        pickerButton = new Button(this);
        pickerButton.setBackgroundResource(R.drawable.button_pick_photo_effect);
        pickerButton.setPadding(15, 15, 15, 15);
        pickerButton.setTextColor(Color.WHITE);
        pickerButton.setTypeface(null, Typeface.BOLD);
        pickerButton.setVisibility(View.GONE);
        pickerButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.camera_icon_normal), null, null);
        pickerButton.setText(getResources().getString(R.string.button_question_showing_examination_picker));
        
        RelativeLayout.LayoutParams paramPickerButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramPickerButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        paramPickerButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        paramPickerButton.bottomMargin = 20;
        paramPickerButton.rightMargin = 100;
        ((RelativeLayout)findViewById(R.id.mainview_questoin_showing)).addView(pickerButton,paramPickerButton);
        
        // One listener serves both the send button and the photo preview popup, so both sending
        // paths go through the same start/finish checks and confirm dialog.
        SendAnswerListener sendAnswerListener = new SendAnswerListener();
        sendButton.setOnClickListener(sendAnswerListener);
        previewPopupWindow = new PhotoPreviewPopupWindow(this,sendAnswerListener, selectedActivity.getCountdownSec());
        pickerButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The popup opens with no photo preset; the photo arrives later through
				// onActivityResult.
				previewPopupWindow.openPopupWindow(getParentLayout(), null);
			}
		});
        
        countdownUpdateHandler = new CountdownUpdateHandler(this);
        
        getMyApplication().updateDrawView(drawView);
        // Passing null here and a reference to previewImageView in setExamineStarted controls
        // which view the zoomable preview ignores. setExamineFinished sets it back to null.
        zoomablePreviewImageView.updateIgnoredView(null);
        
        //For examine 'started' event
        if(null != getIntent().getExtras())
        {
        	// The launching intent may carry the activity's current state. A started activity
        	// enables answering at once; a finished one that was never started is locked and its
        	// result shown straight away. With no extra, the screen waits in its unstarted state.
        	QuestionActivityInfo activityInfo = (QuestionActivityInfo)getIntent().getExtras().get("activity_info");
        	if(null != activityInfo)
        	{
        		if(activityInfo.isStarted())
            	{
        			setExamineStarted();
            	}
            	else
            	{
            		if(activityInfo.isFinished()) //for examine finished directly
            		{
            			setExamineFinished();
            			updateResult(activityInfo);
            		}
            	}
        	}
        }
        
        disabledBackKey = false;
        
        // COUNTDOWN_SEC is static, so a value from an earlier screen would otherwise remain.
        // stopCountdown subtracts it from the configured seconds, and with no countdown both
        // values are 0.
        FloatCountdownWindow.COUNTDOWN_SEC = 0;
        
        //For countdown
        if(selectedActivity.getCountdownSec().intValue() > 0)
        {
            FloatCountdownWindow.COUNTDOWN_SEC = selectedActivity.getCountdownSec().intValue();
        	Handler showFloatWindowHandler = new Handler();
        	// Shows the floating countdown window half a second after creation, only when the
        	// activity has a positive countdown.
        	showFloatWindowHandler.postDelayed(new Runnable() {
				public void run() {
					StandOutWindow.show(QuestionShowingActivityStudent.this, FloatCountdownWindow.class, FloatCountdownWindow.WINDOW_ID);
				}
			}, 500);
        	
        }
	}
    
    @Override
    protected Handler.Callback getPreviewImageCallback(final boolean is_zoomed) {
    	// is_zoomed true hides the options, the send and picker buttons and, once finished, the
    	// answer image, so the zoomed preview is unobstructed. False restores controls according
    	// to the started, finished and sent flags.
    	return new Handler.Callback() {
			public boolean handleMessage(Message msg) 
			{
				if(is_zoomed)
				{
					hideOrShowAnswers(false);
					sendButton.setVisibility(View.GONE);
					if(ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType())
					{
						pickerButton.setVisibility(View.GONE);
						toggleAnswerInstance(false);
					}
					
					if(isExamineFinished)
					{
						zoomableAnswerImageView.setVisibility(View.INVISIBLE);
					}
				}
				else
				{
					hideOrShowAnswers(true);
					
					if(isExamineStarted)
					{
						if(ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType())
						{
							if(!isAnswerSent)
							{
								sendButton.setVisibility(View.VISIBLE);
								// The picker appears only when the activity has no background
								// image, matching setExamineStarted.
								if(!StringUtils.isNotEmpty(selectedActivity.getActivityBg()))
								{
									pickerButton.setVisibility(View.VISIBLE);
								}
							}
							
							// Drawing is re-enabled only while the activity is running and nothing
							// has been sent yet; otherwise it stays locked after zooming out.
							if(isExamineStarted && !isExamineFinished && !isAnswerSent)
							{
								drawView.setEnableDraw(true);
								drawView.setEnabled(true);
							}
							else
							{
								drawView.setEnableDraw(false);
								drawView.setEnabled(false);
							}
						
							if(isExamineFinished)
							{
								//Shows examine result instance
								toggleAnswerInstance(true);
								
								pickerButton.setVisibility(View.GONE);
								sendButton.setVisibility(View.GONE);
							}
							else
							{
								drawView.setVisibility(View.VISIBLE);
								sendButton.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							// Non-graffiti activities only need the send button back; the options
							// come back through hideOrShowAnswers above.
							sendButton.setVisibility(View.VISIBLE);
						}
					}
					if(isExamineFinished)
					{
						zoomableAnswerImageView.setVisibility(View.VISIBLE);
					}
				}
				
				return true;
			}
    	};
    }

	@Override
	public void reloadActivity() {
		//Do nothing
	}
	
	@Override
	public void onBackPressed()
	{
		// When set, the back key is swallowed with no dialog; every assignment in this class sets
		// it to false.
		if(disabledBackKey)
		{
			return;
		}
		else 
		{
			DialogConfirm.show(this,
				getResources().getString(R.string.dialog_confirm_exit_activity_student),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.dismiss();
						// Bitmaps are recycled before finish so the screen's images are released
						// once the student confirms leaving.
						recycleBitmaps();
						finish();
					}
				}, null, true);	
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) 
    {
		super.onSaveInstanceState(outState);
		try 
		{
			// The photo URI is saved so that it survives the activity being rebuilt while the
			// camera or gallery is in front; onActivityResult needs it to decode a camera capture.
			// Any exception is ignored so that saving state never fails.
			if(null != previewPopupWindow && null != previewPopupWindow.getPhotoUri())
			{
				outState.putParcelable("photoUri",previewPopupWindow.getPhotoUri());
			}
		} catch (Exception e) 
		{
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// previewPopupWindow is set in onCreate, which runs before this callback, so the saved URI
		// goes to the new popup.
		if(null != savedInstanceState && null != previewPopupWindow) {
			previewPopupWindow.setPhotoUri(savedInstanceState.getParcelable("photoUri"));
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) 
    {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		
		Bundle bundleData = new Bundle();
		// When a countdown is running, the floating window is updated again after the picker or
		// camera returns, with force_position false.
		bundleData.putBoolean("force_position", false);
		
		if(selectedActivity.getCountdownSec().intValue() > 0)
		{
			StandOutWindow.showWithData(QuestionShowingActivityStudent.this,
					new Intent(QuestionShowingActivityStudent.this, FloatCountdownWindow.class)
						.putExtra("id", FloatCountdownWindow.WINDOW_ID)
						.putExtra("bundle_key", bundleData)
						.setAction("SEND_DATA"));
		}
		
		if(RESULT_OK == resultCode && null != previewPopupWindow)
		{	
			try 
			{
				// Only an album pick returns the image URI in the intent; for a camera capture the
				// URI already stored in the popup (possibly restored from saved state) is decoded.
				if(AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_ALBUM == requestCode)
				{
					previewPopupWindow.setPhotoUri(imageReturnedIntent.getData());
				}
			
				// Any failure while decoding or updating the preview is logged and the previous
				// preview stays; a cancelled pick (resultCode not RESULT_OK) skips this block.
				previewPopupWindow.setPhotoBitmap(ImageUtil.decodeUri(getContentResolver(),previewPopupWindow.getPhotoUri(),true));
				previewPopupWindow.updatePreviewImage(true);
			} catch (Exception e) 
			{
				Log.e(TAG, "get photo from album/camera error: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Adds the key to the selection and applies the selected style; the key has to be in
	 * answerButtonMap, otherwise the lookup returns null.
	 */
	private void updateSelectedOption(String button_key)
	{
		selectedAnswerSet.add(button_key);
		
		Button selectedButton = answerButtonMap.get(button_key);
		selectedButton.setBackgroundResource(R.drawable.activity_option_button);
		selectedButton.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	/**
	 * Restores the default option style and drops the key from the selection; removing a key that
	 * is not selected does nothing.
	 */
	private void unSelectedOption(String button_key)
	{
		Button unSelectedButton = answerButtonMap.get(button_key);
		unSelectedButton.setBackgroundResource(R.drawable.option_btn_bg);
		unSelectedButton.setTypeface(Typeface.DEFAULT);
		selectedAnswerSet.remove(button_key);
	}
	
	/**
	 * Sends the floating window a start request with a Messenger for countdownUpdateHandler; does
	 * nothing when the activity has no countdown.
	 */
	private void startCountdown()
	{
		if(selectedActivity.getCountdownSec().intValue() > 0)
		{
			Bundle bundleData = new Bundle();
			bundleData.putBoolean("startCountdown", true);
			StandOutWindow.showWithData(QuestionShowingActivityStudent.this,
					new Intent(QuestionShowingActivityStudent.this, FloatCountdownWindow.class)
						.putExtra("id", FloatCountdownWindow.WINDOW_ID)
						.putExtra("bundle_key", bundleData)
						.putExtra("handle_messenger", new Messenger(countdownUpdateHandler))
						.setAction("SEND_DATA"));
		}
	}
	
	/**
	 * Asks the floating window to stop and returns the seconds used: the configured seconds minus
	 * the current static COUNTDOWN_SEC. Example: countdown 60 with COUNTDOWN_SEC now 45 returns
	 * 15. With no countdown it sends nothing and returns the configured value minus the static
	 * value, which onCreate left at 0.
	 */
	private int stopCountdown()
	{
		if(selectedActivity.getCountdownSec().intValue() > 0)
		{
			Bundle bundleData = new Bundle();
			bundleData.putBoolean("stopCountdown", true);
			StandOutWindow.showWithData(QuestionShowingActivityStudent.this,
					new Intent(QuestionShowingActivityStudent.this, FloatCountdownWindow.class)
						.putExtra("id", FloatCountdownWindow.WINDOW_ID)
						.putExtra("bundle_key", bundleData)
						.setAction("SEND_DATA"));
		}
		
		return selectedActivity.getCountdownSec().intValue() - FloatCountdownWindow.COUNTDOWN_SEC;
	}
    
    public void setExamineStarted()
    {
    	// Shows the options or answer area and resets the flags so that sending is allowed; it can
    	// run from onCreate or later, and each call re-enables the send button.
    	hideOrShowAnswers(true);
    	
		isExamineFinished = false;
    	isExamineStarted = true;
    	disabledBackKey = false;
		
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setEnabled(true);
		sendButton.setText(getResources().getString(R.string.button_question_showing_examination_send));
		
		zoomablePreviewImageView.updateIgnoredView(new WeakReference<>(previewImageView));
		
		
		if(ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType())
		{
			drawingboxButton.setVisibility(View.VISIBLE);
			// isNotEmpty negated means the picker is shown only when no background image is set,
			// since a photo would replace the background.
			if(!StringUtils.isNotEmpty(selectedActivity.getActivityBg()))
			{
				pickerButton.setVisibility(View.VISIBLE);
			}
			subjectToggleButton.setVisibility(View.VISIBLE);
			
			// With no question image, image zooming is turned off; with one, the guide text,
			// subject and preview are hidden and the preview is disabled so it takes no touches
			// while drawing.
			if(!StringUtils.isNotEmpty(selectedActivity.getActivityImage()))
			{
				toggleImageZooming(false, false);
			}
			else 
			{
				previewGuideTextView.setVisibility(View.GONE);
				questionSubjectView.setVisibility(View.GONE);
				previewImageView.setVisibility(View.INVISIBLE);
				previewImageView.setEnabled(false);
			}
			
			drawView.setEnableDraw(true);	
			drawView.setEnabled(true);
			// Clears earlier strokes and resets the paint, so each start begins on an empty board.
			drawView.clearDraw(false);
			drawView.resetPaintInstance();
			
			// The background image is loaded only for students and only when the activity has one;
			// a bitmap already loaded is reused instead of downloaded again.
			if(USER_ROLE.STUDENT == getMyApplication().getLoginUser().getUserRole() &&
				StringUtils.isNotEmpty(selectedActivity.getActivityBg()))
			{
				if(null == backgroundBitmap)
				{
					// The download runs off the UI thread and the background is shown when it has
					// come. It can be null, in which case the drawable is built from a null bitmap.
					MyUrlImageViewHelper.setUrlDrawable(new ImageView(this), selectedActivity.getActivityBg(), new ImageUtil.UrlImageViewCallback() {
						@Override
						public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache)
						{
							backgroundBitmap = loadedBitmap;
							parentLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
						}
					}, false, ImageUtil.CACHE_TYPE.URL_CACHE);
				}
				else
				{
					parentLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
				}
			}
		}
		else 
		{
			for( String buttonKey : answerButtonMap.keySet() ) 
			{
				// Enables each option and replaces its flip animation with a bounce animation,
				// which the click handler replays.
				final Button optionButton = answerButtonMap.get(buttonKey);
				optionButton.setEnabled(true);
				
				optionButton.clearAnimation();
				Animation optionAnim = AnimationUtils.loadAnimation(QuestionShowingActivityStudent.this,R.anim.button_option_bounce);
				optionButton.setAnimation(optionAnim);
			}
		}
		
		// Called last, so the countdown starts only after every control is ready.
		startCountdown();
    }
    
    @Override
    public Bitmap getBitmapFromURL(String imageUrl) {
		// Sets a thread policy that permits all operations on the calling thread, so the blocking
		// connection below is not flagged when called from the UI thread, as processSendAnswer
		// does.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		Bitmap bitmap;
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			// Any IOException gives null; the caller passes that bitmap on to
			// drawView.addBackground.
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}
		
		return bitmap;
	}
	
	public void setExamineFinished()
	{
		// Locks the screen: the send button stays visible but disabled with the ended text,
		// drawing stops, zooming is reset and the countdown is stopped.
		isExamineFinished = true;
		disabledBackKey = false;
		
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setEnabled(false);
		sendButton.setText(getResources().getString(R.string.textview_activity_was_end));
	
		drawView.setEnableDraw(false);
		
		zoomablePreviewImageView.updateIgnoredView(null);
		
		toggleImageZooming(false, false);
		
		stopCountdown();
		
		// Releases the popup and its bitmap and clears the field; later code that uses the popup
		// checks for null because of this.
		if(null != previewPopupWindow)
		{
			previewPopupWindow.dismiss();
			previewPopupWindow.recycleBitmap();
			previewPopupWindow = null;
		}
	}
    
    /**
     * Does nothing for keys without an icon, that is, options that are not correct answers.
     */
    public void setAnswerImageViewVisible(String answer_key)
    {
    	if(answerImageViewMap != null && answerImageViewMap.get(answer_key) != null)
    	{
    		answerImageViewMap.get(answer_key).setVisibility(View.VISIBLE);
    	}
    }
    
    public void hideActivityFinishGuide()
    {
    	findViewById(R.id.parentlayout_activity_finish_guide).setVisibility(View.GONE);
    }
    
    public void updateResult(QuestionActivityInfo activity_info)
    {
    	// The floating countdown window is closed whatever the result, so it does not stay on
    	// screen after the activity ends.
    	StandOutWindow.close(QuestionShowingActivityStudent.this,
				FloatCountdownWindow.class, FloatCountdownWindow.WINDOW_ID);
    	
    	disabledBackKey = false;
    	
    	// Only an info object marked as a result changes the view; otherwise only the countdown
    	// window is closed and the back key unlocked.
    	if(activity_info.isResult())
    	{
    		disableImageViewsZooming();
    		
    		hideActivityFinishGuide();
    		
    		if(ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType())
    		{
    			pickerButton.setVisibility(View.GONE);
        		sendButton.setVisibility(View.GONE);
        		
    			// A drawing answer is shown from its uploaded image URL when there is one;
    			// otherwise it is rebuilt from the recorded drawing scripts.
    			if(StringUtils.isNotEmpty(activity_info.getDrawingImageUrl()))
    			{
    				performAnswerImageUpdate(activity_info.getDrawingImageUrl());
    			}
    			else
    			{
    				processDrawingScripts(activity_info.getDrawingScripts());
    			}
    			if(StringUtils.isNotEmpty(activity_info.getInstanceName()))
    			{
    				updateAnswerInstanceInfo(String.format(getResources().getString(R.string.textview_question_showing_instance_name), activity_info.getInstanceName()));
    			}
    		}
    		else
    		{
    			// Option activities show per-option counts from the server data.
    			processAnswerView(activity_info.getRemoteAnswerData());
    		}
    	}
    }
    
    public void processSendAnswer()
    {
    	// Stops the countdown first, so the seconds used are fixed before the upload starts; the
    	// value travels to the background task as its argument.
    	int consumedSec = stopCountdown();
    	
    	if(null != previewPopupWindow)
    	{
    		previewPopupWindow.dismiss();
    	}
    	
    	// Send and option buttons are locked during the upload; ActivityUpdateTask unlocks them
    	// again on failure or cancel while time remains.
    	sendButton.setBackgroundResource(R.drawable.stop_btn_bg);
	    sendButton.setEnabled(false);
	    if(ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType())
		{
	    	closeDrawingBox(null);
			drawingboxButton.setEnabled(false);
			drawView.setEnableDraw(false);
			drawView.resetPaintInstance();
			
			pickerButton.setVisibility(View.GONE);
			
			// When the activity has a background, it is downloaded if not already loaded and added
			// to drawView, so the drawn answer includes it.
			if(StringUtils.isNotEmpty(selectedActivity.getActivityBg()))
			{
				if(null == backgroundBitmap)
				{
					backgroundBitmap = getBitmapFromURL(selectedActivity.getActivityBg());
				}
				drawView.addBackground(backgroundBitmap, getScreenWidth(), getScreenHeight());
			}
		}
	    if(null != answerButtonMap)
	    {
	    	for(String buttonKey : answerButtonMap.keySet())
		    {
		    	Button optionButton = answerButtonMap.get(buttonKey);
		        optionButton.setEnabled(false);
		    }
	    }
	    // A new task each time, because an AsyncTask can run only once.
	    activityUpdateTask = new ActivityUpdateTask();
	    activityUpdateTask.execute(consumedSec);
    }
    
    /**
     * Uploads and publishes the answer off the UI thread. The argument is the seconds used and the
     * result returns it unchanged, so onPostExecute can decide whether a retry is still allowed.
     */
    private class ActivityUpdateTask extends AsyncTask<Integer, Void, Integer>
    {
    	@Override
	    protected void onPreExecute() 
	    { 
    		// The cancelable progress dialog's callback cancels the task, stops the countdown and
    		// unlocks the controls if time remains. Example: with a 60 s countdown, 30 s used
    		// re-enables sending, while 60 s keeps it locked.
    		DialogProgress.showAsCancelable(QuestionShowingActivityStudent.this, getResources().getString(R.string.textview_in_progress_upload), new DialogButtonCallback() {
					public void execute() {
						activityUpdateTask.cancel(true);
						int consumedSec = stopCountdown();
						isAnswerSent = false;
						showScreenNotification(R.string.notification_activity_canceled, Style.ALERT, 700);
						
						if(selectedActivity.getCountdownSec().intValue() == 0 || 
								consumedSec < selectedActivity.getCountdownSec().intValue())
						{
							sendButton.setBackgroundResource(R.drawable.button_normal_effect);
							sendButton.setEnabled(true);
							if(null != answerButtonMap)
						    {
						    	for(String buttonKey : answerButtonMap.keySet())
							    {
							    	Button optionButton = answerButtonMap.get(buttonKey);
							    	optionButton.setEnabled(true);
							    }
						    }
						}
					}
				});
	    }
    	
    	@Override
	    protected Integer doInBackground(Integer... params) 
	    {
    		if(ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType())
			{
		    	// For graffiti the selection holds only the uploaded image's returned value, so
		    	// any earlier option ids are removed.
		    	selectedAnswerSet.clear();
    			String answerContent = "";
    			Bitmap answerBitmap;
    			Bitmap photoBitmap = previewPopupWindow.getPhotoBitmap();
    			if(null != photoBitmap)
    			{
    				answerBitmap = Bitmap.createBitmap(photoBitmap).copy(Bitmap.Config.ARGB_8888, false);
        			photoBitmap.recycle(); 
    			}
    			else
    			{
    				// Without a photo, the answer is the drawing layer composed over a white
    				// screen-sized canvas, so transparent areas upload as white.
    				answerBitmap = Bitmap.createBitmap(getScreenWidth(), getScreenHeight(), Bitmap.Config.ARGB_8888);
    				Canvas canvas = new Canvas(answerBitmap);
    				canvas.drawColor(Color.WHITE);
    				canvas.drawBitmap(drawView.getCurrentBitmap(),0,0,null);
    			}
    			
    			if(null != answerBitmap)
    			{
    				answerContent = getMyApplication().getCourseService().uploadImage(getMyApplication().getLoginUser(), classroomId, answerBitmap, IMAGE_TYPE.ACTIVITY, selectedActivity.getActivityId(),getMyApplication());
    				// An empty result from the first upload is retried once; if both fail, the set
    				// stays empty and the send is treated as failed.
    				if(StringUtils.isEmpty(answerContent))
    				{
    					answerContent = getMyApplication().getCourseService().uploadImage(getMyApplication().getLoginUser(), classroomId, answerBitmap, IMAGE_TYPE.ACTIVITY, selectedActivity.getActivityId(),getMyApplication());
    				}
    				if(!answerBitmap.isRecycled())
    				{
    					answerBitmap.recycle();
    				}
    			}
    			StringUtils.LogD("========="+answerContent);
    			if(StringUtils.isNotEmpty(answerContent))
    			{
    				selectedAnswerSet.add(answerContent);
    			}
			}
    		// Reset before publishing so that only a successful publish below leaves it true.
    		isAnswerSent = false;
    		int consumedSec = params[0].intValue();
    		
    		// With no selected option or no uploaded image, nothing is sent and isAnswerSent stays
    		// false, so onPostExecute shows the failure path.
    		if(null != selectedAnswerSet && selectedAnswerSet.size() > 0)
    		{
    			MainApplication app = getMyApplication();
	    		
	    		BroadcastInfo updateBroadcastInfo = app.getBroadcastService()
						.answerQuestionByStudent(getMyApplication().getLoginUser().getUserId(),
					    			   app.getSelectedClassroom().getClassroomId(),
					    			   app.getSelectedActivity().getActivityId(),
					    			   selectedAnswerSet, consumedSec,
					    			   app.getSelectedActivity().getActivityType().toString(),
					    			   getMyApplication().getLoginUser().getUserName(),
					    			   getMyApplication().getLoginUser().getUserEmail(),
					    			   drawView.getPathScripts());
	    		
	    		if(null != updateBroadcastInfo)
	    		{
	    			// The answer counts as sent only when the broadcast returns info and
	    			// publishing that info also succeeds.
	    			isAnswerSent = getMyApplication().getCourseService().publishCourseActivityByStudent(selectedActivity.getActivityId(),updateBroadcastInfo,getMyApplication());
	    		}
    		}

    		return consumedSec;
	    }
    	
    	 @Override
	    protected void onPostExecute(Integer result) {
	    	DialogProgress.dismissDialog();
	    	 
	    	if(isAnswerSent)
	    	{
	    		// The countdown is stopped again here because the time until the upload finished
	    		// is no longer counted once the answer has been sent.
	    		stopCountdown();
	    		sendButton.setText(getString(R.string.button_popup_activity_answer_sent));
	    		// An examine that ended during the upload has already released the popup.
	    		if(ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType() && null != previewPopupWindow)
	    		{
	    			previewPopupWindow.recycleBitmap();
	    		}
	    		
	    		// After success the finish guide is shown, which hideActivityFinishGuide hides
	    		// again when results arrive.
	    		findViewById(R.id.parentlayout_activity_finish_guide).setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		disabledBackKey = false;
	    		showScreenNotification(R.string.toast_answer_failed, Style.ALERT, 1000);
	    		// After a failure, sending is re-enabled only when there is no countdown or time
	    		// remains. Example: a 60 s countdown with a result of 60 keeps the buttons locked.
	    		if(selectedActivity.getCountdownSec().intValue() == 0 || 
						result.intValue() < selectedActivity.getCountdownSec().intValue())
	    		{
	    			sendButton.setBackgroundResource(R.drawable.button_normal_effect);
		    		sendButton.setEnabled(true);
		    		if(null != answerButtonMap)
		    	    {
		    	    	for(String buttonKey : answerButtonMap.keySet())
		    		    {
		    		    	Button optionButton = answerButtonMap.get(buttonKey);
		    		    	optionButton.setEnabled(true);
		    		    }
		    	    }
	    		}
	    	}
	     }
    }
    
    private class SendAnswerListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			// Sending is confirmed only while the activity has started and not finished; before
			// the start and after the end, two different alerts explain why nothing is sent.
			if(!isExamineFinished)
			{
				if(isExamineStarted)
				{
					DialogConfirm.show(QuestionShowingActivityStudent.this,
							getResources().getString(R.string.dialog_subject_confirm_send_answer),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
									processSendAnswer();
								}
							}, null,true);
				}
				else
				{
					DialogAlert.show(QuestionShowingActivityStudent.this, 
						   getResources().getString(R.string.dialog_message_cannot_send_answer),
						   null);
				}
			}
			else
			{
				DialogAlert.show(QuestionShowingActivityStudent.this,
						getResources().getString(R.string.dialog_message_cannot_send_answer_detail),
						null);
			}
		}  
	}

	@Override
	public Handler.Callback getBeforeOpenToolBoxCallback() {
		return null;
	}

	@Override
	public Handler.Callback getBeforeCloseToolBoxCallback() {
		return null;
	}

	@Override
	public View.OnClickListener getToolCircleItemClickListener() {
		return null;
	}

	@Override
	public View.OnClickListener getDrawingCircleItemClickListener() {
		return null;
	}
	
	private void processAnswerView(JSONArray remote_answer_data)
	{
		// Each array element is read as an object with "answerID" and "answerCount". A bad element
		// is logged and skipped, and ids without a count view are ignored.
		if( null != remote_answer_data && null != answerCountViewMap )
		{
			for( int i = 0; i < remote_answer_data.length(); i++) 
			{
				try 
				{
					JSONObject answerJsonObj = (JSONObject)remote_answer_data.get(i);
					
					String answerId = answerJsonObj.getString("answerID");
					TextView ansTextView = answerCountViewMap.get(answerId);
					
					if(null != ansTextView)
					{
						ansTextView.setTextColor(Color.BLACK);
						ansTextView.setText(String.format(getResources().getString(R.string.textview_activity_option_answer_count), answerJsonObj.getString("answerCount")));
					}
				} catch (JSONException e) 
				{
					Log.e(TAG,"processing answer json data error: "+e.getMessage());
				}
			}
			
			// Every count view is then shown, including those that got no count from the server,
			// and the correct-answer icon is revealed for each option that has one.
			for(String ansKey : answerCountViewMap.keySet())
			{
				TextView ansTextView = answerCountViewMap.get(ansKey);
				ansTextView.setVisibility(View.VISIBLE);
				
				setAnswerImageViewVisible(ansKey);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both session checks below run only when an API URL prefix is set.
		if(ServiceContext.API_URL_PREFIX != null)
		{
			try 
			{
				// Reads the first line of server.txt as key=value. If the value differs from the
				// current API prefix, the app is relaunched and this process is killed so that the
				// new server takes effect. An empty file or a line without "=" changes nothing.
				File file = new File(Environment.getExternalStorageDirectory()+"/server.txt");
			    if(file.exists()) {
			    	BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
			    	
				    String line = br.readLine();
				    br.close();
				    String[] line2 = line == null ? new String[0] : line.split("=");
			    	Log.v("@@QuestionShowStudent",ServiceContext.getAPI_URL_PREFIX());
				    if(line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1]))
				    {
				    	Log.v("&&QuestionShowStudent","&&QuestionShowStudent");
				    	openApp(QuestionShowingActivityStudent.this,"com.zalvibex.classroom");
			            android.os.Process.killProcess(android.os.Process.myPid());
				    	Log.v("**QuestionShowStudent","**QuestionShowStudent");
				    }
				    else
				    {
				    	Log.v("$$QuestionShowStudent","$$QuestionShowStudent");
				    }
			    }
			} 
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			// Accounts are looked up by the sync account type and compared with the email of the
			// logged-in user.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
			// If a user is logged in but no sync account of this type exists, or no account's
			// name matches the login email ignoring case, the app is relaunched and this process
			// is killed.
			if(!MainApplication.UserEmail.equals("") && accounts.length == 0)
			{
				openApp(QuestionShowingActivityStudent.this,"com.zalvibex.classroom");
	            android.os.Process.killProcess(android.os.Process.myPid());
			}
			for(Account account:accounts){ //getAccountsByType 주소값에 있는 모든 타입의 어카운트를 가져옴
				Log.i("--Get Account Example--",account.name);
				Log.i("--Get Account Example--",account.type);
				if(MainApplication.UserEmail.equals(""))
				{
					Log.v("star1QuestionShowStuden","star1QuestionShowStuden");
				}
				else
				{
					if(!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase()))
					{
						if(account != accounts[accounts.length - 1]) continue; // a later account may be the user's
						Log.v("star2QuestionShowStuden",MainApplication.UserEmail);
						openApp(QuestionShowingActivityStudent.this,"com.zalvibex.classroom");
			            android.os.Process.killProcess(android.os.Process.myPid());
					}
					else break; // the user's account is on the device
					
				}
			}
		}
	}
	/**
	 * Starts the launcher activity of the given package with FLAG_ACTIVITY_SINGLE_TOP. It returns
	 * false without doing anything when the package has no launch intent, and true once the start
	 * is requested.
	 */
	public static boolean openApp(Context context, String packageName)
	{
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
