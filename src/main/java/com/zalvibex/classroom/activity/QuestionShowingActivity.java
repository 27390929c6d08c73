/*
 * Presents one question activity on the classroom screen and drives its answering cycle: not
 * started, examining, finished, then optionally published. onCreate builds the option labels,
 * hidden per-option count labels, hidden correct-answer ticks, and the examine and publish
 * buttons. Taps move the inherited isExamineStarted and isExamineFinished flags through
 * startExamine and endExamine, then run ActivityUpdateTask, which broadcasts in the background and
 * calls updateExamineResultOptions on the UI thread. Toolbox and drawing-box callbacks switch the
 * canvas and buttons on or off while menus are open, and showNoReplyList toggles one shared
 * student-list popup. onResume restarts the app when a server file or the device accounts no
 * longer match the session.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.adapter.AnswerNoReplyAdapter;
import com.zalvibex.classroom.fragment.ActivitiesListFragment;
import com.zalvibex.classroom.fragment.CanvasPaletteFragment;
import com.zalvibex.classroom.fragment.MaterialListFragment;
import com.zalvibex.classroom.fragment.OnlineStatusFragment;
import com.zalvibex.classroom.handler.ActivityResultUpdateHandler;
import com.zalvibex.classroom.model.CourseActivity.ACTIVITY_TYPE;
import com.zalvibex.classroom.model.OptionAnswer;
import com.zalvibex.classroom.model.QuestionCourseActivity;
import com.zalvibex.classroom.model.ReplyContent;
import com.zalvibex.classroom.model.Student;
import com.zalvibex.classroom.ui.dialog.ConfirmedDialogCallback;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.widget.FontFitTextView;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Many fields used here, such as drawView, selectedActivity, answerCountViewMap, the examine flags
 * and the view modes, are inherited from AbsQuestionShowingActivity. They are read and written
 * throughout, so the order of flag changes in the methods below matters.
 */
public class QuestionShowingActivity extends AbsQuestionShowingActivity {

	/** The Constant TAG. */
	private static final String TAG = QuestionShowingActivity.class.getSimpleName();

	/** The examine button. */
	private Button examineButton;

	/** The onexamine reply count button. */
	private Button noReplyCountButton;

	/** The replycount button. */
	private Button replyCountButton;

	/** The allpass count button. */
	private Button allpassCountButton;

	/** The publish button. */
	private Button publishButton;

	/** The on examine reply list layout. */
	private RelativeLayout noReplyCountListLayout;	

	/** The onexamine reply list view. */
	private ListView noReplyListView;

	/** The onexamine reply count layout. */
	private RelativeLayout noReplyCountLayout;

	/** The answer info popup window. */
	private PopupWindow answerInfoPopupWindow;

	/** The student reply map. */
	private Map<String, ReplyContent> studentReplyContentMap;

	/** The shown view tag. */
	private String shownViewTag = "";

	/** The selected image index. */
	private int selectedImageIndex = -1;

	/** The answer image array. */
	private SparseArray<ImageView> answerImageArray = new SparseArray<ImageView>();

	/** The update count handler. */
	private Handler updateCountHandler;

	/** The time guide textview. */
	protected TextView timeGuideTextView;

	/** The is published. */
	private boolean isPublished = false;

	/** The is toolbox opened. */
	private boolean isToolboxOpened = false;	

	/**
	 * Builds the whole screen in one pass. Option widgets are created only for non-graffiti
	 * activities. Buttons and listeners follow, then the draw view is registered and the countdown
	 * hint is set. The examine button ends up hidden until setExamineButtonVisible is called.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated instance is not restored; it closes at once, so nothing below runs with
		// stale state.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		createCustomLayout(); 

		// show toolbox button
		setToolboxButton(TOOLBOX_MODE.ACTIVITY);

		drawView.setEnabled(true);

		// show drawingbox button
		drawingboxButton.setVisibility(View.VISIBLE);

		// Only the third child of the drawing circle is forced visible here; the others keep their
		// layout visibility until toggleCycleWidgets changes children 0 and 4.
		drawingboxCircle.getChildAt(2).setVisibility(View.VISIBLE);

		// Every child gets the same listener, which tells the items apart by the text after the
		// underscore in each view's tag.
		for (int i = 0, c = drawingboxCircle.getChildCount(); i < c; i++) {
			drawingboxCircle.getChildAt(i).setOnClickListener(getDrawingCircleItemClickListener());
		}

		RelativeLayout mainViewLayout = (RelativeLayout)this.findViewById(R.id.mainview_questoin_showing);

		if (ACTIVITY_TYPE.GRAFFITI != selectedActivity.getActivityType()) {

			final List<OptionAnswer> answerList = selectedActivity.getOptionAnswerList();

			// Options are laid out in equal columns across the screen. With a 1280 px screen and 4
			// options, divSize is 320 and leftMarginSize is (320 - 180) / 2 = 70, so option 0
			// starts at x = 70 and option 1 at x = 390. leftMarginSize turns negative when a
			// column is narrower than 180 px.
			if (answerList != null && answerList.size() > 0) {
				final AnimationSet optionAnimSet = new AnimationSet(true);
				final int topMarginSize = 170;
				final int optionViewSize = 180;
				final int divSize = getScreenWidth() / answerList.size();
				final int leftMarginSize = (divSize - optionViewSize) / 2;
				int addCount = 0;

				// Replaced with a fresh array sized to the option count. It is keyed by the
				// numeric answer id, and only correct options get an entry.
				this.answerImageArray = new SparseArray<ImageView>(answerList.size());

				for (OptionAnswer answerObj : answerList) {
					final TextView optionView = new FontFitTextView(this);
					// The answer id must be a numeric string, because Integer.valueOf throws on
					// anything else and onCreate would stop here. The same id is reused as a
					// string tag on the option and its count label.
					optionView.setId(Integer.valueOf(answerObj.getAnswerId()));
					optionView.setText(answerObj.getAnswerContent());
					optionView.setTextSize(32F);
					optionView.setTextColor(Color.BLACK);
					optionView.setWidth(optionViewSize);
					optionView.setHeight(95);
					optionView.setGravity(Gravity.CENTER);
					optionView.setBackgroundResource(R.drawable.textview_activity_option_view);
					optionView.setTag(answerObj.getAnswerId());
					optionView.setOnClickListener(new AnswerListClickListener(answerObj));
					// Each option loads its own flip animation. All of them are collected in
					// optionAnimSet so that the single start call below plays them together.
					final Animation optionAnim = AnimationUtils.loadAnimation(this, R.anim.question_options_flip);
					optionView.setAnimation(optionAnim);
					optionAnimSet.addAnimation(optionAnim);

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					params.addRule(RelativeLayout.ALIGN_TOP, R.id.parentview_questoin_showing_subject);
					params.topMargin = topMarginSize;
					params.leftMargin = divSize * addCount + leftMarginSize;

					optionRelativeLayout.addView(optionView, params);

					// A tick is built only for options marked as the answer. It stays GONE until
					// updateExamineResultOptions(END) shows it. For column 0 of the 320 px
					// example, its left margin is 1 * 320 - 70 - 35 = 215.
					if (answerObj.isAnswer())
					{
						ImageView answerImage = new ImageView(this);
						answerImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_accept));
						answerImage.setVisibility(View.GONE);

						RelativeLayout.LayoutParams paramsIsAnswer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						paramsIsAnswer.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
						paramsIsAnswer.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
						paramsIsAnswer.topMargin = 138;
						paramsIsAnswer.leftMargin = (addCount+1) * divSize - leftMarginSize - 35;

						optionRelativeLayout.addView(answerImage, paramsIsAnswer);

						answerImageArray.put(Integer.valueOf(answerObj.getAnswerId()), answerImage);
					}

					// The count label sits over its option; in the example, column 0 is at x = 70
					// + 38 = 108. It is registered in answerCountViewMap under the answer id, so
					// the START, END and toggle code can reach every label by id.
					final TextView countView = new TextView(this);
					countView.setTag(answerObj.getAnswerId());
					countView.setTextSize(20F);
					countView.setBackgroundResource(R.drawable.textview_activity_option_reply_count);
					countView.setWidth(optionViewSize);
					countView.setGravity(Gravity.CENTER);
					countView.setVisibility(View.INVISIBLE);

					RelativeLayout.LayoutParams paramsCount = new RelativeLayout.LayoutParams(110, 40);
					paramsCount.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					paramsCount.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
					paramsCount.addRule(RelativeLayout.ALIGN_LEFT, optionView.getId());
					paramsCount.topMargin = 130;
					paramsCount.leftMargin = divSize * addCount + leftMarginSize + 38;

					optionRelativeLayout.addView(countView, paramsCount);

					this.answerCountViewMap.put(answerObj.getAnswerId(), countView);
					
					addCount += 1;
				}

				// Answers start hidden; startExamine calls the same method with true.
				hideOrShowAnswers(false);

				optionAnimSet.start();
			}
		}
		
		// initialize handler
		updateCountHandler = new Handler();

		noReplyCountLayout = (RelativeLayout)this.findViewById(R.id.layout_acivity_no_reply); 
		noReplyCountButton = (Button)this.findViewById(R.id.textview_activity_no_reply_count);
		noReplyCountListLayout = (RelativeLayout)this.findViewById(R.id.layout_activity_no_reply);
		noReplyListView = (ListView)this.findViewById(R.id.listview_activity_noreply_list);
		
		noReplyCountButton.setClickable(false);
		noReplyCountButton.setTextSize(30F);
		noReplyCountButton.setTag("noReplyCountButton");

		// The list opens only after the examine has finished and while the toolbox is closed, so
		// taps during the examine do nothing.
		noReplyCountButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isToolboxOpened && isExamineFinished) {
					showNoReplyList(v, getNoReplyStudentList());
				}
			}
		});

		// Built in code and placed bottom-centre, in the same spot as publishButton. The two are
		// shown in turn rather than together.
		examineButton = new Button(this);

		examineButton.setBackgroundResource(R.drawable.button_normal_effect);
		examineButton.setText(getResources().getString(R.string.button_question_showing_toggle_examine_on));
		examineButton.setTextSize(20f); 
		examineButton.setPadding(15, 15, 15, 15);
		examineButton.setTextColor(Color.WHITE);
		examineButton.setTypeface(null, Typeface.BOLD);

		RelativeLayout.LayoutParams paramExamineButton = new RelativeLayout.LayoutParams (
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		paramExamineButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		paramExamineButton.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		paramExamineButton.bottomMargin  = 20;
		mainViewLayout.addView(examineButton, paramExamineButton);

		// examine button click listener
		examineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any tap on this button clears the published state, so count labels follow the
				// normal toggle rules again.
				isPublished = false;

				// Not started leads to startExamine and a START broadcast. Started asks for
				// confirmation, then runs endExamine and an END broadcast. Finished only disables
				// the button. The direct calls pass false because the task's onPostExecute runs
				// updateExamineResultOptions once the broadcast has returned.
				if (!isExamineFinished) {
					if (isExamineStarted) {
						DialogConfirm.show(QuestionShowingActivity.this, getResources().getString(R.string.dialog_message_confirm_exit_activity), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss(); 
								endExamine(false);
								new ActivityUpdateTask().execute(ACTIVITY_ACTION_CODE.END);
							}
						}, null, true);
					} else {
						startExamine(false);
						new ActivityUpdateTask().execute(ACTIVITY_ACTION_CODE.START);
					}
				} else {
					examineButton.setEnabled(false);
				}
				
			}
		});

		// Starts disabled and GONE. In this file it is enabled only by the close-toolbox callback
		// after the examine has finished, and shown by the preview callback. Graffiti activities
		// leave the label empty.
		publishButton = new Button(this);
		publishButton.setEnabled(false);
		publishButton.setBackgroundResource(R.drawable.button_normal_effect);
		publishButton.setVisibility(View.GONE);
		if (ACTIVITY_TYPE.GRAFFITI != selectedActivity.getActivityType()) {
			publishButton.setText(getResources().getString(R.string.button_question_showing_examination_publish));
		}
		publishButton.setTextSize(20f); 
		publishButton.setPadding(15, 15, 15, 15);
		publishButton.setTextColor(Color.WHITE);
		publishButton.setTypeface(null, Typeface.BOLD);

		RelativeLayout.LayoutParams paramPublishButton = new RelativeLayout.LayoutParams (
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		paramPublishButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		paramPublishButton.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		paramPublishButton.bottomMargin  = 20;
		mainViewLayout.addView(publishButton, paramPublishButton);

		// publish button click listener
		publishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Publishing is ignored until the examine has finished. The broadcast runs in the
				// background, while the second call marks the result as published and forces the
				// count labels visible.
				if (isExamineFinished) {
					performPublishTask();
					performUpdatePublishedResult();
				}
			}
		});
		
		replyCountButton = (Button)this.findViewById(R.id.button_question_showing_reply_count);

		if (ACTIVITY_TYPE.GRAFFITI != selectedActivity.getActivityType()) {
			replyCountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isExamineStarted || isExamineFinished) {
						// The first key's label stands for all labels, because
						// toggleAnswerCountWidgets always sets them together. This needs at least
						// one entry in answerCountViewMap, or the array index fails.
						boolean visibility = answerCountViewMap.get(answerCountViewMap.keySet().toArray()[0]).getVisibility() == View.VISIBLE;

						// hide or show summary text view
						if (visibility) {
							toggleAnswerCountWidgets(false);
						} else {
							toggleAnswerCountWidgets(true);
						}
					}
				}
			});

			// Starts at a count of 0. endExamine sets the real number once at least one reply
			// exists.
			allpassCountButton = (Button)this.findViewById(R.id.button_question_showing_correction);
			allpassCountButton.setText(String.format(getString(R.string.button_question_showing_correction), 0));			
			allpassCountButton.setTag("allpassCountButton");
			
			allpassCountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isExamineFinished) {
						// Non-graffiti activities are cast to QuestionCourseActivity here and in
						// endExamine and the publish task, so they must be of that type.
						showNoReplyList(v, ((QuestionCourseActivity)selectedActivity).getAllPassInstanceList());
					}
				}
			});
		}

		courseTextView = (TextView) findViewById(R.id.textview_course_detail);
		// course textview click listener
		courseTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the course title re-sends whatever state the activity is in; see
				// resendActivity.
				resendActivity();
			}
		});

		this.getMyApplication().updateDrawView(drawView);

		updateDrawingCycle();

		timeGuideTextView = (TextView)this.findViewById(R.id.textview_activity_time_guide);

		// The hint appears only when the countdown is positive and the logged-in user has the
		// teacher role. The leading "1 " is a placeholder whose first character is covered by the
		// clock image span over range 0 to 1.
		if (selectedActivity.getCountdownSec() > 0) {
			if (AppContext.USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()) {
				SpannableString spanText = new SpannableString("1 " + String.format(getResources().getString(R.string.textview_activity_time_guide), selectedActivity.getCountdownSec()));
				spanText.setSpan(new ImageSpan(this, R.drawable.icon_clock, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				timeGuideTextView.setText(spanText, TextView.BufferType.SPANNABLE);
				timeGuideTextView.setVisibility(View.VISIBLE);
			}
		}

		// Hidden at the end of setup. setExamineButtonVisible is the only method here that shows
		// it again.
		examineButton.setVisibility(View.GONE);
		
		updateStudentsInfoTask();
	}

	/**
	 * Closes the toolbox first. When an image is zoomed and the small preview is hidden, back only
	 * unzooms; otherwise it goes through the leave confirmation with a cancelled result.
	 */
	@Override
	public void onBackPressed() {
		closeToolBox(null, null);
		if (previewImageView.getVisibility() != View.VISIBLE && isZoomed) {
			toggleImageZooming(false, true);
		} else {
			showConfirmQuestionDialog(Activity.RESULT_CANCELED, AppContext.ACTION_NEXT_TYPE.IGNORE, null);
		}
	}

	/**
	 * Clears the canvas, then finishes and relaunches with the same intent, so onCreate rebuilds
	 * every widget from scratch.
	 */
	@Override
	public void reloadActivity() {
		// clear drawing canvas
		drawView.clearDraw(true);
		drawView.resetPaintInstance();
		
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	/**
	 * Runs when the preview zoom changes; is_zoomed true hides the surrounding widgets and false
	 * shows them again. Count labels and the student list are always hidden first.
	 */
	@Override
	protected Handler.Callback getPreviewImageCallback(final boolean is_zoomed) {
		return new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				int toGoneOrVisible = View.VISIBLE;
				int toInvisibleOrVisible = View.VISIBLE;
				
				toggleAnswerCountWidgets(false);
				hideOrShowAnswers(!is_zoomed);
				
				if (is_zoomed) {
					toGoneOrVisible = View.GONE;
					toInvisibleOrVisible = View.INVISIBLE;
				}
				
				// With an activity image, what is toggled depends on state: a finished graffiti
				// toggles the answer instance, a finished option activity toggles publish and the
				// no-reply box, and an unfinished one toggles the examine button. Without an
				// image, only the finished graffiti case changes anything.
				if (StringUtils.isNotEmpty(selectedActivity.getActivityImage())) {
					if (isExamineFinished) {
						if (ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()) {
							toggleAnswerInstance(!is_zoomed ? true : false);
						} else {
							publishButton.setVisibility(toGoneOrVisible);
							noReplyCountLayout.setVisibility(toGoneOrVisible);
						}
					} else {
						examineButton.setVisibility(toGoneOrVisible);
							
						if (isExamineStarted && ACTIVITY_TYPE.GRAFFITI != selectedActivity.getActivityType()) {
							noReplyCountLayout.setVisibility(toGoneOrVisible);
						}
					}
				} else {
					if (isExamineFinished && ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()) {
						toggleAnswerInstance(!is_zoomed ? true : false);
						zoomableAnswerImageView.setVisibility(toInvisibleOrVisible);
					}
				}

				return true;
			}
		};
	}
	
	/**
	 * Runs before the toolbox opens. It records that the toolbox is open, which blocks the list
	 * popups, closes any open list, and disables the canvas plus whichever of examine or publish
	 * belongs to the current state.
	 */
	@Override
	public Handler.Callback getBeforeOpenToolBoxCallback() {
		return new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				isToolboxOpened = true;
				if (noReplyCountListLayout != null) {
					// hidden popup list
					noReplyCountListLayout.setVisibility(View.GONE);
				}

				// disable drawingbox and examine button
				toggleCanvasMode(false);

				if (!isExamineFinished) {
					examineButton.setEnabled(false);
				} else {
					publishButton.setEnabled(false);
				}

				return true;
			}
		};
	}

	/**
	 * Mirror of the open callback: it clears the flag and re-enables the canvas and the state's
	 * button.
	 */
	@Override
	public Handler.Callback getBeforeCloseToolBoxCallback() {
		return new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				isToolboxOpened = false;
				
				// enable drawingbox
				toggleCanvasMode(true);

				if (!isExamineFinished) {
					examineButton.setEnabled(true);

					if (isExamineStarted) {
					}
				} else {
					publishButton.setEnabled(true);
				}

				return true;
			}
		};
	}
	
	/**
	 * Handles the toolbox circle. Tags are expected to look like prefix_name, and the part after
	 * the first underscore picks the branch. A tag without an underscore throws inside the try and
	 * is only logged.
	 */
	@Override
	public View.OnClickListener getToolCircleItemClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toolboxButton.isEnabled()) {
					try {
						restoreToolboxCycle();

						final String targetFrameName = ((String)v.getTag()).split("_")[1];

						if ("slide".equals(targetFrameName)) {
							toolboxMode = TOOLBOX_MODE.SLIDE;
							((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.file_icon_click));
							toolboxButton.setImageResource(R.drawable.pdf_mode);
							contentFragment = new MaterialListFragment();
						} else if ("activity".equals(targetFrameName)) {
							toolboxMode = TOOLBOX_MODE.ACTIVITY;
							((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.act_icon_click));
							toolboxButton.setImageResource(R.drawable.qa_mode);
							contentFragment = new ActivitiesListFragment();
						} else if ("simple".equals(targetFrameName)) {
							toolboxMode = TOOLBOX_MODE.WB;
							((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.wb_icon_click));
							showConfirmQuestionDialog(Activity.RESULT_OK, AppContext.ACTION_NEXT_TYPE.SIMPLE_CANVAS, null);
						} else if ("student".equals(targetFrameName)) {
							toolboxMode = TOOLBOX_MODE.INFO;
							((ImageButton)v).setImageDrawable(getResources().getDrawable(R.drawable.info_icon_click));
							toolboxButton.setImageResource(R.drawable.info_mode);
							studentParentLayout.setVisibility(View.VISIBLE);
							
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(studentParentLayout.getId(), new OnlineStatusFragment(), "Student Content Fragment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.addToBackStack(null);
							ft.commitAllowingStateLoss();
							
							studentParentLayout.bringToFront();
							
							drawingboxButton.setVisibility(View.GONE);
							
							return;
						} else if ("record".equals(targetFrameName)) {
							
						} else {
							// Any unknown name sets the mode to IGNORE and leaves the fragment as
							// it was.
							toolboxMode = TOOLBOX_MODE.IGNORE;
						}

						// contentFragment is inherited. Showing it hides and empties the student
						// layout first, so the two panels are never visible together.
						if (contentFragment != null) {
							studentParentLayout.setVisibility(View.GONE);
							studentParentLayout.removeAllViews();
							toolboxParentLayout.setVisibility(View.VISIBLE);
							final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.replace(toolboxParentLayout.getId(), contentFragment, "Content Fragment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.addToBackStack(null);
							// commitAllowingStateLoss commits even after the instance state has
							// been saved, instead of throwing IllegalStateException. The change
							// may then be lost on restore.
							ft.commitAllowingStateLoss();
						}

					} catch (Exception e) {
						Log.e(TAG, "open new fragment error: " + e.getMessage());	
					}
				}
			}
		};
	}
	
	/**
	 * Handles the drawing circle. The finally block runs even after the early returns, so icons
	 * are always refreshed, and the box closes unless the drawing branch cleared needToCloseBox.
	 */
	@Override
	public View.OnClickListener getDrawingCircleItemClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean needToCloseBox = true;
				try {
					final String targetItem = ((String)v.getTag()).split("_")[1];

					if ("analysis".equals(targetItem)) {
						// In the zoomed preview, the analysis button acts as a zoom toggle and
						// disables drawing on the preview canvas.
						if (isZoomed && VIEW_MODE.PREVIEW_MAX_MODE == currentViewMode ) {
							drawViewForPreviewImage.setEnableDraw(false);
							drawViewForPreviewImage.setEnabled(false);
							currentCircleMode = CIRCLE_ACTION_MODE.ZOOM_MODE;
							return;
						}
						
						// Passing null views reuses the popup window built by an earlier call that
						// supplied a root view.
						if (isExamineFinished) {
							openPopupWindow(null, null);
						}
						return;
					} else if ("zoom".equals(targetItem)) {
						drawViewForAnswer.setEnableDraw(false);
						drawViewForAnswer.setEnabled(false);
						currentCircleMode = CIRCLE_ACTION_MODE.ZOOM_MODE;
						return;
					} else if ("backtomain".equals(targetItem)) {
						onBackPressed();
						return;
					} else if ("drawing".equals(targetItem)) {
						 // Drawing is refused while an examine is running; the box still closes in
						 // finally.
						 if (isExamineStarted) {
							 needToCloseBox = true;
							 return;
						 }
						 
						 final CanvasPaletteFragment paletteFragment = new CanvasPaletteFragment();

						 // The palette is bound to whichever canvas the current view mode shows.
						 // Any other mode leaves it unbound.
						 switch (currentViewMode) {
						 	case ANSWER_MAX_MODE:
								drawViewForAnswer.setEnableDraw(true);
								drawViewForAnswer.setEnabled(true);
								paletteFragment.updateDrawView(drawViewForAnswer);
								break;
						 	case NORMAL_MODE:
								drawView.setEnableDraw(true);
								drawView.setEnabled(true);
								paletteFragment.updateDrawView(drawView);
								break;
							case PREVIEW_MAX_MODE:
								drawViewForPreviewImage.setEnableDraw(true);
								drawViewForPreviewImage.setEnabled(true);
								paletteFragment.updateDrawView(drawViewForPreviewImage);
								break;
							default:
								break;
						}
						
						currentCircleMode = CIRCLE_ACTION_MODE.PAINT_MODE;
						// The box is hidden directly here instead of through closeDrawingBox, so
						// the palette stays on screen.
						needToCloseBox = false;

						paletteParentLayout.setVisibility(View.VISIBLE);

						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.replace(paletteParentLayout.getId(), paletteFragment, "Palette Fragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack(null);
						ft.commitAllowingStateLoss();

						drawingboxCircle.setVisibility(View.INVISIBLE);

						drawingboxButton.setVisibility(View.GONE);
						
						return;
					} 

				} catch (Exception e) {
					Log.e(TAG, "open new fragment error: " + e.getMessage());	
				} finally {
					updateDrawingCycle();
					
					if (needToCloseBox) {
						closeDrawingBox(null);
					}
				}
			}
		};
	}
	
	/**
	 * Toggle canvas mode.
	 *
	 * @param is_enabled the is enabled
	 */
	private void toggleCanvasMode(boolean is_enabled) {
		// Also used by the toolbox callbacks, so opening the toolbox blocks drawing on the main
		// canvas.
		drawView.setEnableDraw(is_enabled);
		if (drawingboxButton != null) { 
			drawingboxButton.setEnabled(is_enabled);
		} 
	}

	/**
	 * Update examine result options.
	 *
	 * @param action_code the action code
	 */
	private void updateExamineResultOptions(ACTIVITY_ACTION_CODE action_code) {
		// START resets every count label to 0 and shows the no-reply box with a fresh count. END
		// makes the no-reply count tappable, shows ticks on the correct options and schedules the
		// result update.
		if (ACTIVITY_ACTION_CODE.START == action_code) {
			for (String viewId : answerCountViewMap.keySet()) {
				final TextView countView = answerCountViewMap.get(viewId);
				countView.setText(String.format(getResources().getString(R.string.textview_activity_option_answer_count), 0));
				countView.setTextSize(30F);
				countView.setTextColor(getResources().getColor(R.color.textview_activity_reply_count));
			}

			if (noReplyCountLayout != null) {
				performNoReplyUpdateTask();
				noReplyCountLayout.setVisibility(View.VISIBLE);
			}
		} else if (ACTIVITY_ACTION_CODE.END == action_code) {
			if (noReplyCountLayout != null) {
				noReplyCountButton.setBackgroundResource(R.drawable.button_activity_option_count_long);
				noReplyCountButton.setClickable(true);
			}

			// add correct option answer icon after examinating activity
			for (String viewId : answerCountViewMap.keySet()) {
				// answerImageArray holds only correct options, so lookups for other ids return
				// null and are skipped.
				final ImageView answerImageView = answerImageArray.get(Integer.valueOf(viewId));
				if (answerImageView != null) { 
					answerImageView.setVisibility(View.VISIBLE);
				}
			}

			// Posted to the main looper, so the result update runs after the current UI work
			// rather than inside it.
			new Handler().post(new Runnable() {
				public void run() {
					new ActivityResultUpdateHandler(QuestionShowingActivity.this).performAction();
				}
			});
		}
	}

	/**
	 * Toggle answer count widgets.
	 *
	 * @param to_show whether to show the widgets
	 */
	private void toggleAnswerCountWidgets(boolean to_show) {
		// Any open student list is always closed first. While isPublished is true the labels are
		// forced visible, so a hide request still shows them. Showing also clears shownViewTag, so
		// the next list tap opens a list instead of closing one.
		if (noReplyCountListLayout != null) {
			// hidden popup list
			noReplyCountListLayout.setVisibility(View.GONE);
		}

		if (to_show || isPublished) {
			this.shownViewTag = "";
			for (String viewId : answerCountViewMap.keySet()) {
				answerCountViewMap.get(viewId).setVisibility(View.VISIBLE);
			}
		} else {
			for (String viewId : answerCountViewMap.keySet()) {
				answerCountViewMap.get(viewId).setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Update drawing cycle.
	 */
	private void updateDrawingCycle() {
		// Sets the drawing-circle icons to match currentCircleMode. The analysis icon also depends
		// on whether the examine has finished and on the view mode. The zoom icon is updated only
		// while that button is visible.
		switch (currentCircleMode) {
			case PAINT_MODE:
				((ImageButton)this.findViewById(R.id.button_drawingbox_drawing)).setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_click));
				if (isExamineFinished) {
					if (VIEW_MODE.ANSWER_MAX_MODE == currentViewMode) {
						((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.analysis_icon_normal));
					} else if (VIEW_MODE.NORMAL_MODE == currentViewMode) {
						((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.analysis_icon_normal));
					} else {
						((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_normal));
					}
				} else {
					((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_normal));
				}
				((ImageButton)this.findViewById(R.id.button_drawingbox_backtomain)).setImageDrawable(getResources().getDrawable(R.drawable.back_icon_normal));
				
				if (findViewById(R.id.button_drawingbox_zoom).getVisibility() == View.VISIBLE) {
					((ImageButton)this.findViewById(R.id.button_drawingbox_zoom)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_normal));
				}
				
				drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.paint_mode));
				break;
			case ZOOM_MODE:
				if (isExamineFinished) {
					((ImageButton)this.findViewById(R.id.button_drawingbox_zoom)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_click));			
					// The fake1 spacer is GONE when the zoom button is visible and INVISIBLE
					// otherwise.
					if (findViewById(R.id.button_drawingbox_zoom).getVisibility() == View.VISIBLE) {
						((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.analysis_icon_normal));
						findViewById(R.id.button_drawingbox_fake1).setVisibility(View.GONE);
					} else {
						((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_click));
						findViewById(R.id.button_drawingbox_fake1).setVisibility(View.INVISIBLE);
					}
				} else {
					((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.screen_icon_click));
				}
				((ImageButton)this.findViewById(R.id.button_drawingbox_backtomain)).setImageDrawable(getResources().getDrawable(R.drawable.back_icon_normal));
				((ImageButton)this.findViewById(R.id.button_drawingbox_drawing)).setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_normal));
				drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.screen_mode));
				break;
			case BACK_MODE:
				((ImageButton)this.findViewById(R.id.button_drawingbox_backtomain)).setImageDrawable(getResources().getDrawable(R.drawable.back_icon_click));
				((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.analysis_icon_normal));
				((ImageButton)this.findViewById(R.id.button_drawingbox_drawing)).setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_normal));
				drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.paint_mode));
				break;
			case READ_ONLY:
				((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(getResources().getDrawable(R.drawable.analysis_icon_normal));
				((ImageButton)this.findViewById(R.id.button_drawingbox_backtomain)).setImageDrawable(getResources().getDrawable(R.drawable.back_icon_normal));
				((ImageButton)this.findViewById(R.id.button_drawingbox_drawing)).setImageDrawable(getResources().getDrawable(R.drawable.pen_icon_normal));
				drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.paint_mode));
				break;
			default:
				drawingboxButton.setImageDrawable(getResources().getDrawable(R.drawable.paint_mode));
				break;
		}
	}

	/**
	 * Toggle cycle widgets.
	 *
	 * @param is_enabled the is enabled
	 */
	private void toggleCycleWidgets(boolean is_enabled) {
		// Shows child 0, and child 4 only for graffiti activities. Hiding always hides both, and
		// the icons are refreshed afterwards.
		if (is_enabled) {
			this.drawingboxCircle.getChildAt(0).setVisibility(View.VISIBLE);
			if (ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()) {
				this.drawingboxCircle.getChildAt(4).setVisibility(View.VISIBLE);
			} 
		} else {
			this.drawingboxCircle.getChildAt(0).setVisibility(View.INVISIBLE);
			this.drawingboxCircle.getChildAt(4).setVisibility(View.INVISIBLE);
		}

		updateDrawingCycle();
	}

	/**
	 * Show no reply list.
	 *
	 * @param display_view the display_view
	 */
	private void showNoReplyList(View display_view, List<Student> no_reply_list) {
		// The state check reduces to started or finished. A second tap on the view whose tag is
		// stored in shownViewTag closes the list. Any other tap stores the new tag, but the list
		// is filled and shown only after the examine has finished and when there is at least one
		// student.
		if (display_view != null && !isToolboxOpened && ((isExamineStarted && !isExamineFinished) || isExamineFinished)) {
			int defaultWidth = 236;
			int defaultHeight = 280;

			// Count labels share the area with the list, so they are hidden while it opens unless
			// replyCountButton has been made unclickable by publishing.
			if (replyCountButton.isClickable()) {
				toggleAnswerCountWidgets(false);
			}

			if (this.shownViewTag.equals(String.valueOf(display_view.getTag()))) {
				noReplyCountListLayout.setVisibility(View.GONE);
				this.shownViewTag = "";
			} else {
				this.shownViewTag = String.valueOf(display_view.getTag());
				
				if ((isExamineFinished && no_reply_list.size() > 0)) {
					noReplyListView.setAdapter(new AnswerNoReplyAdapter(QuestionShowingActivity.this, 
							R.layout.listview_instance_item, no_reply_list));

					int[] viewPosition = new int[2];
					display_view.getLocationInWindow(viewPosition);

					noReplyCountListLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg)); 
					
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams (defaultWidth, defaultHeight);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);

					// Margins come from the tapped view's window position. An option at x = 390, y
					// = 500 gives left 370 and top 500 - 280 = 220, above the option. The all-pass
					// list opens below its button at the right edge with a flipped background. The
					// no-reply list uses width / 4 - x.
					if (display_view instanceof FontFitTextView) {
						layoutParams.leftMargin = viewPosition[0] - 20;
						layoutParams.topMargin = viewPosition[1] - defaultHeight;
					} else if ("allpassCountButton".equals(display_view.getTag())) {
						noReplyCountListLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.pop_bg_upside_down)); 
						layoutParams = new RelativeLayout.LayoutParams (defaultWidth, defaultHeight);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
						layoutParams.rightMargin = 0;
						layoutParams.topMargin = viewPosition[1] + display_view.getHeight();
					} else if ("noReplyCountButton".equals(display_view.getTag())){
						layoutParams.leftMargin = display_view.getWidth() / 4 - viewPosition[0];
						layoutParams.topMargin = viewPosition[1] - defaultHeight;
					} else {
						// Unknown tags return without showing anything, though shownViewTag has
						// already been set.
						return;
					}

					noReplyCountListLayout.setLayoutParams(layoutParams);
					noReplyCountListLayout.setVisibility(View.VISIBLE);
					noReplyCountListLayout.bringToFront();
					noReplyListView.bringToFront();
				}
			}
		}
	}

	/**
	 * Start examine.
	 */
	public void startExamine(boolean do_update) {
		// Answers are revealed, the canvas is disabled and cleared, and the drawing box is closed.
		// The circle then goes read-only with children 0 and 4 hidden, and the button switches to
		// its stop look. do_update true runs the START update at once instead of waiting for a
		// task.
		hideOrShowAnswers(true);
		
		// if start examine, need to press again for stop examine
		isExamineStarted = true;

		// disable paint mode
		drawView.setEnabled(false);

		// clear drawing canvas
		drawView.resetPaintInstance();
		// Reset comes before clear, so the cleared canvas uses a fresh paint.
		drawView.clearDraw(true);

		closeDrawingBox(null);

		currentCircleMode = CIRCLE_ACTION_MODE.READ_ONLY;
		this.toggleCycleWidgets(false);

		examineButton.setBackgroundResource(R.drawable.stop_btn_bg);
		examineButton.setText(getResources().getString(R.string.button_question_showing_toggle_examine_off));  

		if (do_update) {
			updateExamineResultOptions(ACTIVITY_ACTION_CODE.START);
		}
	}

	/**
	 * Stop examine.
	 */
	public void endExamine(boolean do_update) {
		// stop examine activity
		isExamineStarted = false;

		// set exam state
		isExamineFinished = true;
		
		// After the end the countdown hint no longer applies, the canvas can be drawn on again,
		// the circle returns to paint mode, and the examine button is disabled so it cannot start
		// again.
		timeGuideTextView.setVisibility(View.GONE);

		// enable paint mode
		drawView.setEnabled(true);

		currentCircleMode = CIRCLE_ACTION_MODE.PAINT_MODE;
		this.toggleCycleWidgets(true);

		examineButton.setBackgroundResource(R.drawable.start_btn_bg);
		examineButton.setEnabled(false);
		
		// Labels start hidden after the end; the reply-count button or publishing shows them.
		toggleAnswerCountWidgets(false);
		
		// For graffiti the question and preview are replaced by the subject toggle. Option
		// activities enable the full preview when they have an image and show the all-pass count
		// only when at least one reply arrived.
		if (ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()) {
			previewGuideTextView.setVisibility(View.GONE);
			questionSubjectView.setVisibility(View.GONE);

			previewImageView.setEnabled(false);
			previewImageView.setVisibility(View.GONE);
			
			subjectToggleButton.setVisibility(View.VISIBLE);
			subjectToggleButton.setEnabled(true);
		} else {
			// enable big preview image showing
			if (StringUtils.isNotEmpty(selectedActivity.getActivityImage())) {
				previewImageView.setEnabled(true);
				zoomablePreviewImageView.hideView();
			}
			
			// all pass count button init
			if (allpassCountButton != null) {
				if (getStudentReplyCount() > 0) {
					allpassCountButton.setText(String.format(getString(R.string.button_question_showing_correction), 
							((QuestionCourseActivity)selectedActivity).getAllPassInstanceList().size()));

					allpassCountButton.setVisibility(View.VISIBLE);
				}
			}
		}
		
		// When true, the END update runs here directly; the examine button passes false and relies
		// on ActivityUpdateTask.
		if (do_update) {
			updateExamineResultOptions(ACTIVITY_ACTION_CODE.END);
		}
	}

	/**
	 * Gets the examine button.
	 *
	 * @return the examine button
	 */
	public Button getExamineButton() {
		return this.examineButton;
	}

	/**
	 * Gets the publish button.
	 *
	 * @return the publish button
	 */
	public Button getPublishButton() {
		return this.publishButton;
	}

	/**
	 * Gets the reply content list.
	 *
	 * @return the reply content list
	 */
	public List<ReplyContent> getReplyContentList() {
		// Returns a new list each call, in the map's sorted key order. Index 0 is the reply with
		// the smallest key, which is the order getSelectedImageIndex refers to.
		return new ArrayList<ReplyContent>(this.getReplyContentMap().values());
	}
	
	/**
	 * Update reply count info.
	 */
	public void updateReplyCountInfo() {
		// Shows the current reply count from getStudentReplyCount on the reply-count button.
		replyCountButton.setText(String.format(getString(R.string.textview_question_showing_reply_count), getStudentReplyCount()));
		replyCountButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Close popup window.
	 */
	public void closePopupWindow() {
		// Acts only once a popup window exists. Besides dismissing it, it hides the count buttons
		// and shows the subject toggle.
		if (answerInfoPopupWindow != null) {
			answerInfoPopupWindow.dismiss();
		
			if (replyCountButton != null) {
				replyCountButton.setVisibility(View.GONE);
			}
			
			if (allpassCountButton != null) {
				allpassCountButton.setVisibility(View.GONE);
			}
			
			subjectToggleButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Open popup window.
	 *
	 * @param root_view the root_view
	 * @param check_runner the check_runner
	 */
	public void openPopupWindow(View root_view, Runnable check_runner) {
		// The no-reply box is hidden before the full-screen popup opens. The window is created
		// once, on the first call with a non-null root view, and later root views are ignored.
		// check_runner is posted so it runs after the window is shown.
		try {
			if (noReplyCountLayout != null) {
				noReplyCountLayout.setVisibility(View.GONE);
			}

			if (answerInfoPopupWindow == null && root_view != null) {
				answerInfoPopupWindow = new PopupWindow(root_view, getScreenWidth(), getScreenHeight(), true);	
				// A background drawable is set on the focusable window along with the animation
				// style.
				answerInfoPopupWindow.setBackgroundDrawable(new BitmapDrawable());
				answerInfoPopupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
			}

			answerInfoPopupWindow.showAtLocation(this.getParentLayout(), Gravity.NO_GRAVITY, 0, 0);

			if (check_runner != null) {
				new Handler().post(check_runner);
			}

		} catch (Exception e) {
			Log.e(TAG, "error occured on answerInfoPopupWindow: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Gets the student reply map.
	 *
	 * @return the student reply map
	 */
	public Map<String, ReplyContent> getReplyContentMap() {
		// Created on first use as a TreeMap, so keys stay sorted and duplicate keys replace
		// earlier replies.
		if (studentReplyContentMap == null) {
			studentReplyContentMap = new TreeMap<String, ReplyContent>();
		}

		return studentReplyContentMap;
	}
	
	/**
	 * Gets the selected image index.
	 *
	 * @return the selected image index
	 */
	public int getSelectedImageIndex() {
		// -1 until set. The graffiti publish task uses it as an index into getReplyContentList, so
		// it must point at an existing reply before publishing.
		return selectedImageIndex;
	}

	/**
	 * Sets the selected image index.
	 *
	 * @param selectedImageIndex the new selected image index
	 */
	public void setSelectedImageIndex(int selectedImageIndex) {
		this.selectedImageIndex = selectedImageIndex;
	}

	/**
	 * Perform publish task.
	 */
	public void performPublishTask() {
		// Marks the result as published before the background broadcast starts.
		isPublished = true;
		new ActivityResultPublishTask().execute();
	}

	/**
	 * Perform Update Published Result task.
	 */
	public void performUpdatePublishedResult() {
		// enable show answer result count
		isPublished = true;
		
		// Forces every count label visible and stops the reply-count button from hiding them
		// again.
		toggleAnswerCountWidgets(true);
		
		if (replyCountButton != null) {
			replyCountButton.setClickable(false);
		}
	}
	
	/**
	 * Update onexamine reply count.
	 */
	public void performNoReplyUpdateTask() {
		// Posted through updateCountHandler so the text is set on the UI thread; it must run after
		// onCreate has created the handler.
		updateCountHandler.post(new Runnable() {
			public void run() {
				noReplyCountButton.setText(String.format(getResources().getString(R.string.textview_activity_no_reply_count), getStudentNoReplyCount()));
			}
		});
	}

	/**
	 * Show confirm question dialog.
	 */
	public void showConfirmQuestionDialog(final int result_code, 
			final AppContext.ACTION_NEXT_TYPE next_action_type, 
			final ConfirmedDialogCallback your_callback) {
		// Leaving works in three ways. A running examine asks first and broadcasts TERMINATE. A
		// finished one asks with a different message and broadcasts nothing. An unstarted one
		// leaves at once, or only unzooms when an image is zoomed with the preview hidden.
		if (isExamineStarted) {
			DialogConfirm.show(QuestionShowingActivity.this, getResources().getString(R.string.dialog_message_confirm_terminate_activity), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss(); 

					// The result only carries a NEXT_ACTION extra for RESULT_OK and must be set
					// before finish so the caller receives it.
					if (Activity.RESULT_OK == result_code) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("NEXT_ACTION", next_action_type);
						setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
					}

					new ActivityUpdateTask().execute(ACTIVITY_ACTION_CODE.TERMINATE);

					if (your_callback != null) {
						your_callback.execute();
					}
					
					recycleBitmaps();
					finish();
				}
			}, null, true);
		} else if (isExamineFinished) {
			DialogConfirm.show(QuestionShowingActivity.this, getResources().getString(R.string.dialog_message_confirm_exit_finished_activity), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss(); 

					if (Activity.RESULT_OK == result_code) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("NEXT_ACTION", next_action_type);
						setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
					}

					if (your_callback != null) {
						your_callback.execute();
					}
					
					recycleBitmaps();
					finish();
				}
			}, null, true);
		} else {
			if (StringUtils.isNotEmpty(selectedActivity.getActivityImage()) 
					&& previewImageView.getVisibility() != View.VISIBLE && isZoomed) {
				toggleImageZooming(false, true);
			} else {
				if (your_callback != null) {
					your_callback.execute();
				}
				
				recycleBitmaps();
				
				if (Activity.RESULT_OK == result_code) {
					final Bundle bundle = new Bundle();
					bundle.putSerializable("NEXT_ACTION", next_action_type);
					setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
				}
				finish();
			}
		}
	}

	/**
	 * Resend activity.
	 */
	private void resendActivity() {
		// Re-broadcasts the current state without changing the UI. setNeedUpdate(false) stops
		// onPostExecute from re-running the START or END update, and a published result is sent
		// again in full. The refresh notice appears only when one of the branches ran.
		boolean actionFlag = false; 
		final ActivityUpdateTask activityUpdateTask = new ActivityUpdateTask();

		if (!isExamineStarted && !isExamineFinished) {
			performActivityShowingTask(false);
			actionFlag = true;
		} else if (isExamineStarted && !isExamineFinished) {
			activityUpdateTask.setNeedUpdate(false);
			activityUpdateTask.execute(ACTIVITY_ACTION_CODE.START);
			actionFlag = true;
		} else if (isExamineFinished) {
			if (isPublished) {
				new ActivityResultPublishTask().execute();
			} else {
				activityUpdateTask.setNeedUpdate(false);
				activityUpdateTask.execute(ACTIVITY_ACTION_CODE.END);
			}

			actionFlag = true;
		}

		if (actionFlag) {
			showScreenNotification(R.string.notification_refresh_canvas, Style.INFO, 700);
		}
	}

	/**
	 * Only refreshes the total student count through the inherited updateStudentsTotalCount.
	 */
	private void updateStudentsInfoTask() {
		updateStudentsTotalCount();
	}
	
	/**
	 * The only place in this class that makes the examine button visible after onCreate hides it.
	 */
	public void setExamineButtonVisible() {
		if (examineButton != null) {
			examineButton.setVisibility(View.VISIBLE);
		}
	}

	private enum ACTIVITY_ACTION_CODE {
		/** The start. */
		START,

		/** The end. */
		END,

		/** The terminate. */
		TERMINATE
	}

	/**
	 * Sends one state change to the broadcast service in the background, then hands the same code
	 * to onPostExecute on the UI thread. END and TERMINATE send the same terminate call and differ
	 * only in the UI update that follows.
	 */
	private class ActivityUpdateTask extends AsyncTask<ACTIVITY_ACTION_CODE, Void, ACTIVITY_ACTION_CODE> {
		private boolean needUpdate = true;

		public void setNeedUpdate(boolean need_update) {
			needUpdate = need_update;
		}

		@Override
		protected void onPostExecute(ACTIVITY_ACTION_CODE result) {
			if (needUpdate) {
				updateExamineResultOptions(result);
			} 
			needUpdate = true;
		}

		@Override protected ACTIVITY_ACTION_CODE doInBackground(ACTIVITY_ACTION_CODE... params) {
			// Only the first code passed to execute is used; at least one is required.
			final ACTIVITY_ACTION_CODE actionCode = params[0];

			switch (actionCode) {
				case START:
					// start answer question and broadcast to students start
					getMyApplication().getBroadcastService().startAnswerQuestion(selectedActivity.getActivityId(), classroomId);
					break;
				case TERMINATE:
					// cancel answer question and broadcast to students cancel
					getMyApplication().getBroadcastService().terminateQuestion(selectedActivity.getActivityId(), classroomId);
					break;
				case END:
					getMyApplication().getBroadcastService().terminateQuestion(selectedActivity.getActivityId(), classroomId);
					break;
				default:
					break;
			}

			return actionCode;
		}
	}

	/**
	 * The Class ActivityResultPublishTask.
	 */
	private class ActivityResultPublishTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Uses the stop look while publishing and switches back to the start look afterwards, but
		 * only for option activities.
		 */
		@Override
		protected void onPreExecute() {
			publishButton.setBackgroundResource(R.drawable.stop_btn_bg);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (ACTIVITY_TYPE.GRAFFITI != selectedActivity.getActivityType()) {
				publishButton.setBackgroundResource(R.drawable.start_btn_bg);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Option activities send their option answer map. Graffiti sends the selected reply's
			// first answer, its drawing scripts (or an empty string) and the student's name.
			if (ACTIVITY_TYPE.GRAFFITI != selectedActivity.getActivityType()) {
				getMyApplication().getBroadcastService().publishAnswerToStudents(
						courseChapterId, 
						selectedActivity.getActivityId(), 
						classroomId, 
						((QuestionCourseActivity)selectedActivity).getOptionAnswerMap(),
						null, null, "",
						getStudentTotalCount());
			} else {
				// Uses the selected image index into the sorted reply list, so the index must be
				// in range.
				final ReplyContent replyContent = getReplyContentList().get(getSelectedImageIndex());

				if (replyContent != null) {
					String drawingScripts = "";
					if (replyContent.getPathScripts() != null) {
						drawingScripts = replyContent.getPathScripts().toString();
					}

					// toArray(new String[1])[0] gives the first answer, or null when the answer
					// collection is empty.
					getMyApplication().getBroadcastService().publishAnswerToStudents(
							courseChapterId, 
							selectedActivity.getActivityId(), 
							classroomId, 
							null,
							replyContent.getAnswerContent().toArray(new String[1])[0], 
							drawingScripts,
							replyContent.getUserFullName(),
							getStudentTotalCount());
				}
			}

			return null;
		}
	}

	/**
	 * Click listener for an option answer view; shows the students who chose that option.
	 */
	private class AnswerListClickListener implements View.OnClickListener {
		
		/** The option answer. */
		private OptionAnswer optionAnswer;
		
		/**
		 * Instantiates a new answer list click listener.
		 *
		 * @param option_answer the option_answer
		 */
		public AnswerListClickListener(OptionAnswer option_answer) {
			optionAnswer = option_answer;
		}
		
		@Override
		public void onClick(View v) {
			// Lists the students who picked this option, from a copy of the option's instance map
			// values.
			showNoReplyList(v, new ArrayList<Student>(optionAnswer.getAnswerInstanceMap().values()));
		}
		
	}

	// Restarts the app when the configured server or the synced account no longer matches the current session.
	@Override
	protected void onResume() {
		// Both checks run only when the API prefix is set. Either one can relaunch the app through
		// its launch intent and then kill this process, so nothing after a restart call matters.
		super.onResume();
		if(ServiceContext.API_URL_PREFIX !=null)
		{
			
			try {
				File file = new File(Environment.getExternalStorageDirectory()+"/server.txt");
				if(file.exists()){
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
					// An empty file or a first line without "=" is left alone.
					String line = br.readLine();
					// The reader is closed right after the first line; a missing line yields no
					// pieces and skips the check.
					br.close();
					String[] line2 = line == null ? new String[0] : line.split("=");
					  
					  Log.v("@@QuestionShowing",ServiceContext.getAPI_URL_PREFIX());
					
					if(line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1])){

						Log.v("&&QuestionShowing","&&QuestionShowing");
						openApp(this,"com.zalvibex.classroom");
						android.os.Process.killProcess(android.os.Process.myPid());
						Log.v("**QuestionShowing","**QuestionShowing");
					} else{
						Log.v("$$QuestionShowing","$$QuestionShowing");
					}}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// With a logged-in email and no account of this sync type on the device, the app
			// restarts.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
			if(!MainApplication.UserEmail.equals("") && accounts.length ==0){
				openApp(this,"com.zalvibex.classroom");
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			// Names are compared without case. A non-matching account is skipped unless it is the
			// last one, and a match breaks out. With accounts [a, b] and email b, a is passed over
			// and b stops the loop; with email c, the restart happens at b.
			for(Account account : accounts){
				Log.i("--Get Account Example--",account.name);
				Log.i("--Get Account Example--",account.type);
				if(MainApplication.UserEmail.equals("")){
					Log.v("star1QuestionShowing","star1QuestionShowing");
				}
				else if(!MainApplication.UserEmail.toLowerCase().equals(account.name.toLowerCase())){
					if(account != accounts[accounts.length - 1]) continue; // a later account may be the user's
					Log.v("star2QuestionShowing",MainApplication.UserEmail);
					openApp(this,"com.zalvibex.classroom");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				else break; // the user's account is on the device
			}
		}
		  

	}
	/**
	 * Returns false when the package has no launch intent. Otherwise it starts that intent with
	 * FLAG_ACTIVITY_SINGLE_TOP, which replaces any flags already set on it.
	 */
	public static boolean openApp(Context context, String packageName) {
		boolean result = false;
		PackageManager manager = context.getPackageManager();
		Intent i = manager.getLaunchIntentForPackage(packageName);
		if (i == null) {
			result = false;
		} else {
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(i);
			result = true;
		}
		return result;
	}
}
