/*
 * Base screen for showing one classroom question, built for either a teacher or a student
 * depending on the logged-in user's role. onCreate stacks views on parentLayout: a small preview
 * image, zoomable preview and answer images each with a draw overlay, and a slide draw view.
 * Display state moves through normal, maximized-preview and maximized-answer modes.
 * toggleImageZooming, toggleQuestionSubject and performAnswerImageUpdate drive those changes
 * through toggleZoomedPreviewImage, and the isExamineStarted and isExamineFinished flags set by
 * subclasses decide each branch. On the teacher side, subject and zoom changes are broadcast
 * through background tasks. The class also counts online students not yet replied from
 * setServerData, and onResume restarts the app when server or account settings no longer match.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServerDataCallback;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.handler.broadcast.AbsBroadcastHandler;
import com.zalvibex.classroom.handler.broadcast.drawHandler;
import com.zalvibex.classroom.handler.broadcast.eraseHandler;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.Student;
import com.zalvibex.classroom.model.remote.StudentInfo;
import com.zalvibex.classroom.service.CourseService;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.classroom.ui.matrix.MatrixContextForActivity;
import com.zalvibex.classroom.ui.matrix.MatrixContextForActivityAnswer;
import com.zalvibex.classroom.ui.matrix.MatrixContextForSlide;
import com.zalvibex.classroom.ui.widget.AbsDrawView;
import com.zalvibex.classroom.ui.widget.DrawView;
import com.zalvibex.classroom.ui.widget.FontFitTextView;
import com.zalvibex.classroom.ui.widget.ZoomableDrawView;
import com.zalvibex.classroom.ui.widget.ZoomableImageView;
import com.zalvibex.util.ImageUtil.CACHE_TYPE;
import com.zalvibex.util.ImageUtil.UrlImageViewCallback;
import com.zalvibex.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for handling basic behaviors for derived classes such as QuestionShowingActivity.
 */
public abstract class  AbsQuestionShowingActivity extends AbsCircleLayoutInfraActivity
	implements ServerDataCallback
{
  /**
   * Log tag used when incoming drawing scripts fail to parse or apply in processDrawingScripts.
   */
  private static final String TAG = AbsQuestionShowingActivity.class.getSimpleName();

  /**
   * Raw pixel values passed straight to RelativeLayout params, so they are not scaled by screen
   * density. The preview image first gets a top margin of 35 + 30 = 65; when a subject image
   * exists it is moved to 35 and aligned right.
   */
  private static final int SUBJECT_IMAGE_TOP_MARGIN = 35;
  /**
   * Used as both the subject text's left margin and the preview image's right margin, so the two
   * sit symmetrically 85 px from opposite edges.
   */
  private static final int SUBJECT_EDGE_MARGIN = 85;
  private static final int SUBJECT_IMAGE_WIDTH = 340;
  private static final int SUBJECT_IMAGE_HEIGHT = 200;
  /**
   * Width given to the subject text when it shares the top row with the preview image; without an
   * image the text is centred instead.
   */
  private static final int SUBJECT_TITLE_WIDTH = 480;

  /**
   * This enum variable helps coordinate the toolbox functions between activities.
   */
  protected enum CIRCLE_ACTION_MODE {
    /**
     * Only PAINT_MODE is assigned in this class, and toggleDrawingCycleWidgets resets
     * currentCircleMode to it each time it runs.
     */
    PAINT_MODE,
    BACK_MODE,
    READ_ONLY,
	ZOOM_MODE
  }

  protected enum VIEW_MODE {
	/**
	 * Zooming in steps NORMAL to PREVIEW_MAX, then ANSWER_MAX, then back to PREVIEW_MAX, or to
	 * NORMAL when the activity has no image. Zooming out from NORMAL goes straight to ANSWER_MAX.
	 */
	NORMAL_MODE,
	PREVIEW_MAX_MODE,
	ANSWER_MAX_MODE
  }

  /** answer instance, keep this for after-examine to fill */
  protected TextView instanceTextView;

  /** answer count number view map */
  protected Map<String, TextView> answerCountViewMap = new HashMap<String, TextView>();

  /** Keep these flags for subclass such as QuestionShowingActivity to change functions and UI. */
  protected boolean isExamineStarted = false;
  /**
   * Branches usually test started && !finished to mean an examine is in progress; finished alone
   * locks drawing and zooming for students.
   */
  protected boolean isExamineFinished = false;
  /** Current action mode of the drawing box circle. */
  protected CIRCLE_ACTION_MODE currentCircleMode = CIRCLE_ACTION_MODE.PAINT_MODE;
  /**
   * Read and advanced only by toggleZoomedPreviewImage, loadPreviewImage (reset to NORMAL) and
   * performAnswerImageUpdate (forced to ANSWER_MAX), and read by toggleDrawingCycleWidgets to pick
   * button icons.
   */
  protected VIEW_MODE currentViewMode = VIEW_MODE.NORMAL_MODE;

  /** This flag keeps track of previewImageView's zooming in order to execute callback when details are hidden/shown. */
  protected boolean isZoomed = false;

  /**
   * Every view built in onCreate is added here, and recycleBitmaps clears all children again.
   */
  protected RelativeLayout parentLayout;
  /**
   * Can stay null because its lookup in onCreate swallows exceptions; hideOrShowAnswers checks for
   * that.
   */
  protected RelativeLayout optionRelativeLayout;

  /** parent_layout's view of question subject on the activity */
  protected View questionSubjectView;
  
  /**
   * Its click handler in onCreate toggles the subject; toggleZoomedPreviewImage shows or hides it
   * as the mode changes.
   */
  protected Button subjectToggleButton;

  /** total count of students in monitoring */
  private int totalStudentCount = 0;
  /** the monitor-students who do not reply */
  private Map<String, Student> noReplyMap = new HashMap<String, Student>();

  /** click-able image view for current active slide */
  protected ImageView previewImageView;
  /**
   * Preview and answer image views share the same construction, each paired with a
   * ZoomableDrawView overlay and keyed by its matrix context's class name.
   */
  protected ZoomableImageView zoomablePreviewImageView;
  protected ZoomableImageView zoomableAnswerImageView;
  protected AbsDrawView drawViewForPreviewImage;
  protected AbsDrawView drawViewForAnswer;
  protected MatrixContextForActivity myMatrixContextActivity;
  protected MatrixContextForActivityAnswer myMatrixContextActivityAnswer;
  protected MatrixContextForSlide myMatrixContextNormal;
  protected TextView previewGuideTextView;

  /**
   * This aniFadeIn is shared to any SlideFragment instances for loading UI display to indicate
   * instances are being created/loaded.
   */
  private Animation slideLoadingAniFadeIn;

  /** The course activity that is holding by this activity. */
  protected CourseActivity selectedActivity;

  /** This holds the background bitmap of parentLayout */
  protected Bitmap backgroundBitmap;

  protected Button pickerButton;
  protected Button sendButton;
  /**
   * Set once in onCreate. PreviewImageZoomUpdateTask uses classroomId, while ShowSubjectImageTask
   * uses courseChapterId.
   */
  protected String classroomId;
  protected String courseChapterId;

  /**
   * Release bitmaps and views when the activity is destroyed.
   */
  @Override
  protected void onDestroy() {
	// Bitmaps and child views are released after the superclass teardown; parentLayout may be null
	// here when a restored instance finished early.
	super.onDestroy();
	recycleBitmaps();
  }

  /**
   * Builds the question views: subject, preview image, zoomable image views and draw views.
   */
  @Override
  protected void onCreate( Bundle savedInstanceState ) {
	// When restoring from saved state, nothing below runs and every field stays at its default,
	// which is why the cleanup path tolerates nulls.
	super.onCreate( savedInstanceState );
	if ( savedInstanceState != null ){
	  // Restoring this activity is not supported, so it is closed instead.
	  finish();

	} else {
	  // The layout must be inflated before any findViewById lookup below, otherwise those lookups
	  // return null.
	  setContentView( R.layout.activity_question_showing );
	  try{
		  // Any failure is ignored and the field stays null.
		  optionRelativeLayout = ( RelativeLayout ) this.findViewById( R.id.parentview_questoin_showing ); 
	  }catch(Exception e){}
	  // course chapter id is fixed, chances are that we only need to fetch once
	  this.courseChapterId = this.getMyApplication().getSelectedCourseChapter().getCourseChapterId();
	  // get parent layout to add both draw view on top of slide image view
	  parentLayout = (RelativeLayout)this.findViewById(R.id.parent_layout);
	  // Plain background colour first; for teachers with a background image it is replaced once
	  // that bitmap has loaded.
	  parentLayout.setBackgroundColor( getResources().getColor( R.color.main_background_color ) );
	  questionSubjectView = this.findViewById( R.id.parentview_questoin_showing_subject );

	  // previewImage, containing description and part of image
	  previewImageView = new ImageView(this);
	  // A fixed id is needed so the guide text's ALIGN_LEFT and ALIGN_BOTTOM rules further down
	  // can refer to this view.
	  previewImageView.setId(129);
	  previewImageView.setBackgroundResource(R.drawable.background_question_preview);
	  previewImageView.setScaleType(ScaleType.FIT_CENTER);
	  previewImageView.setVisibility(View.GONE);
	  previewImageView.setPadding(3, 3, 3, 3);
	  // This params object stays in a local variable and is changed again further down, before the
	  // first layout pass, to move the image right or centre it.
	  RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams( SUBJECT_IMAGE_WIDTH, SUBJECT_IMAGE_HEIGHT );
	  previewParams.setMargins(0, SUBJECT_IMAGE_TOP_MARGIN+30, 0, 0);
	  parentLayout.addView(previewImageView,previewParams);
	  
	  // Always created so later setVisibility calls never hit null, but added to the layout only
	  // when the activity has an image.
	  previewGuideTextView = new TextView(this);
	  
	  // The class names of these matrix contexts are passed as string keys to the zoomable views
	  // and draw overlays that belong together.
	  myMatrixContextActivity = new MatrixContextForActivity();
	  myMatrixContextActivityAnswer = new MatrixContextForActivityAnswer();
	  zoomablePreviewImageView = new ZoomableImageView(this, myMatrixContextActivity.getClass().getName());

	  // add the preview draw view on top of zoomable id
	  drawViewForPreviewImage = new ZoomableDrawView(this, myMatrixContextActivity.getClass().getName(),
		  new WeakReference<View>(zoomablePreviewImageView));
	  // Added before its draw overlay, so the overlay sits above the image in z-order.
	  parentLayout.addView(zoomablePreviewImageView);
	  parentLayout.addView(drawViewForPreviewImage);
	  // Links image and overlay both ways so zoom and pan changes can reach the overlay; the small
	  // preview image is set as the view this zoomable view ignores.
	  zoomablePreviewImageView.updateDrawView(new WeakReference<DrawView>((DrawView) drawViewForPreviewImage));
	  zoomablePreviewImageView.updateIgnoredView(new WeakReference<View>(previewImageView));
	  // The preview pair starts disabled and dimmed; zooming happens through the maxZooming and
	  // hideView calls made by the mode switches.
	  zoomablePreviewImageView.setEnabled(false);
	  zoomablePreviewImageView.setDimBrightness(true);
	  drawViewForPreviewImage.setEnabled(false);

	  // add the answer draw view on top of zoomable id
	  zoomableAnswerImageView = new ZoomableImageView(this, myMatrixContextActivityAnswer.getClass().getName());
	  drawViewForAnswer = new ZoomableDrawView(this, myMatrixContextActivityAnswer.getClass().getName(),
		  new WeakReference<View>(zoomableAnswerImageView));
	  // Hidden until performAnswerImageUpdate gives it an image and maximizes it.
	  zoomableAnswerImageView.setVisibility(View.GONE);
	  parentLayout.addView(zoomableAnswerImageView);
	  parentLayout.addView(drawViewForAnswer);
	  zoomableAnswerImageView.updateDrawView(new WeakReference<DrawView>((DrawView) drawViewForAnswer));
	  // Only on the teacher side does the answer view also ignore the small preview image.
	  if(USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()){
		zoomableAnswerImageView.updateIgnoredView(new WeakReference<View>(previewImageView));
	  }
	  zoomableAnswerImageView.setEnabled(false);
	  drawViewForAnswer.setEnabled(false);

	  // instance text view: hidden after examine instance and starts updating after examine instance
	  instanceTextView = (TextView)this.findViewById(R.id.textview_question_showing_instance_name);
	  
	  // May be null, in which case the subject text and preview URL are skipped and the draw view
	  // is created without a preview reference.
	  selectedActivity = getMyApplication().getSelectedActivity();
	  classroomId = getMyApplication().getSelectedClassroom().getClassroomId();

	  /** Load the subject view, including the answer options and button, etc. */
	  if ( selectedActivity != null ) {
		courseTextView = (TextView) findViewById(R.id.textview_course_detail);
		courseTextView.setText(String.format(
				getResources().getString(R.string.textview_course_detail),
				getMyApplication().getSelectedCourseChapter().getCourseName()));

		// The subject text comes from the selected activity, and the course name is formatted into
		// the course detail string above it.
		FontFitTextView subjectTextView = (FontFitTextView) findViewById(R.id.textview_question_showing_subject);
		subjectTextView.setText(selectedActivity.getSubjectText());

		zoomablePreviewImageView.setImageUrl(selectedActivity.getActivityImage());
	  }

	  /** Initialize draw view */
	  myMatrixContextNormal = new MatrixContextForSlide();
	  // With an activity image, the slide draw view is tied to the small preview image and a guide
	  // caption is placed under that image.
	  if(selectedActivity!=null && StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
		  drawView = new DrawView(this, myMatrixContextNormal.getClass().getName(), new WeakReference<View>(previewImageView));
		  previewGuideTextView.setText(getString(R.string.question_showing_image_guide));
		  previewGuideTextView.setBackgroundColor( getResources().getColor( R.color.main_background_color ) );
		  previewGuideTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		  RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		  textParams.addRule( RelativeLayout.ALIGN_LEFT, this.previewImageView.getId() );
		  textParams.addRule( RelativeLayout.ALIGN_BOTTOM, this.previewImageView.getId() );
		  // A negative bottom margin pushes the caption 27 px below the image's bottom edge, so it
		  // hangs under the image instead of covering it.
		  textParams.bottomMargin = -27;
		  textParams.leftMargin = 1;
		  previewGuideTextView.setPadding(3, 2, 3, 2);
		  parentLayout.addView(previewGuideTextView, textParams);
		  // Students never see the guide caption; the toggles later also keep it hidden for them
		  // once the examine has finished.
		  if(USER_ROLE.STUDENT == this.getMyApplication().getLoginUser().getUserRole()){
		    previewGuideTextView.setVisibility(View.GONE);
		  }
	  }else{
		  drawView = new DrawView(this, myMatrixContextNormal.getClass().getName());
	  }
	  // Added last, so the slide draw view lies above every view added before it.
	  parentLayout.addView(drawView);
	  
	  subjectToggleButton = (Button) this.findViewById(R.id.button_activity_show_subject);
	  // Teachers can toggle only while the toolbox circle is not visible. Students can toggle only
	  // while an examine is in progress. Both pass the inverse of isZoomed.
	  subjectToggleButton.setOnClickListener(new OnClickListener() {
		  @Override
		  public void onClick(View v) {
			if(USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
			  if(AbsQuestionShowingActivity.this.toolboxCircle.getVisibility() != View.VISIBLE){
				toggleQuestionSubject(isZoomed?false:true, true);
			  }
			}else{
			  if(!(AbsQuestionShowingActivity.this.isExamineStarted) 
					|| AbsQuestionShowingActivity.this.isExamineFinished){
			  }else{
				toggleQuestionSubject(isZoomed?false:true, false);
			  }
			}
		  }});
	  // These params are changed in place below, before the first layout pass, so the new margins
	  // and rules take effect without setLayoutParams.
	  RelativeLayout.LayoutParams subjectViewParams = (RelativeLayout.LayoutParams)questionSubjectView.getLayoutParams();
	  if(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()){
		if(StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
		  // Example with an image: subject text starts 85 px from the left and is 480 px wide,
		  // while the preview image is right-aligned 85 px from the right edge with a top margin
		  // of 35.
		  subjectViewParams.leftMargin = SUBJECT_EDGE_MARGIN;
		  subjectViewParams.width = SUBJECT_TITLE_WIDTH;
		  previewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		  previewParams.topMargin = SUBJECT_IMAGE_TOP_MARGIN;
		  previewParams.rightMargin = SUBJECT_EDGE_MARGIN;
		  previewImageView.setVisibility(View.VISIBLE);
		  loadPreviewImage();
  
		}else{
		  // Without an image both views are centred and isZoomed flips from false to true. The
		  // first subject-toggle click then passes false, which toggleQuestionSubject forwards to
		  // toggleImageZooming.
		  subjectViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  previewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  isZoomed = !isZoomed;
		}

		questionSubjectView.setVisibility(View.VISIBLE);

    	// 切换底图逻辑, 教师端onCreate时
		if(USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
		  if(StringUtils.isNotEmpty(selectedActivity.getActivityBg())){
			// The background bitmap is fetched once, off the UI thread, and reused by
			// makeRootViewDim; it is shown when it has come.
			if (backgroundBitmap == null) {
			  // A throwaway ImageView is used only to drive the helper's download; the callback
			  // keeps the bitmap and sets it as the layout background.
			  MyUrlImageViewHelper.setUrlDrawable(new ImageView(this), selectedActivity.getActivityBg(), new UrlImageViewCallback() {
				@Override
				public void onLoaded( ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache ) {
				  backgroundBitmap = loadedBitmap;
				  parentLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
				}
			  }, false, CACHE_TYPE.URL_CACHE);
			} else {
			  parentLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
			}
		  }
		}
	  }else{
		// Non-graffiti activities get the same subject and preview layout as graffiti ones, but no
		// background image.
		if(StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
		  subjectViewParams.leftMargin = SUBJECT_EDGE_MARGIN;
		  subjectViewParams.width = SUBJECT_TITLE_WIDTH;
		  previewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		  previewParams.topMargin = SUBJECT_IMAGE_TOP_MARGIN;
		  previewParams.rightMargin = SUBJECT_EDGE_MARGIN;
		  previewImageView.setVisibility(View.VISIBLE);
		  this.loadPreviewImage();

		}else{
		  subjectViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  previewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  isZoomed = !isZoomed;
		}

		questionSubjectView.setVisibility(View.VISIBLE);
	  }

	  /** display course detail */
	  try {
		// Any failure while filling the course detail view is ignored so the rest of setup still
		// runs.
		this.updateCourseDetailView( true );
	  } catch ( Exception e ) {}
	  slideLoadingAniFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_loading_fade_in);
	}
  }
  /**
   * Returns null when the connection or read throws IOException. Any other result is whatever
   * BitmapFactory decodes from the response, which can also be null.
   */
  public Bitmap getBitmapFromURL(String src) {
		// Network access is allowed on the calling thread, so this download runs synchronously on
		// whatever thread calls it, including the UI thread in makeRootViewDim.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build(); //强制thread HTTP
		// The thread policy set here stays in force for the calling thread after this method
		// returns.
		StrictMode.setThreadPolicy(policy);
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection=(HttpURLConnection) url.openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        return BitmapFactory.decodeStream(input);
	    } catch (IOException e) {
	        e.printStackTrace();
		    return null;
	    }

	}
	/**
	 * Hides choices during selection view disappears
	 * @param isVisible
	 */
	protected void hideOrShowAnswers( boolean isVisible) {
		// INVISIBLE rather than GONE keeps the options' space in the layout, so surrounding views
		// do not shift.
		if ( optionRelativeLayout != null ) {
			if ( isVisible ) {
				optionRelativeLayout.setVisibility( View.VISIBLE );
			} else {
				optionRelativeLayout.setVisibility( View.INVISIBLE );
			}
		}
	}

	/**
   * This method loads the preview image into previewImageView.
   */
  private void loadPreviewImage() {
	// Any reload of the preview image puts the screen back into normal mode before the image
	// arrives.
	currentViewMode = VIEW_MODE.NORMAL_MODE;
	// 学生端不需使用progress dialog，且须绑定即点即显
	if(USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()){
	  // The teacher's progress dialog stays up until the image callback below dismisses it.
	  DialogProgress.show(AbsQuestionShowingActivity.this, this.getResources().getString(R.string.dialog_progress_loading_image));
	}else{
	  // Students tap the small preview to zoom, but only while an examine is in progress. The role
	  // check inside repeats the outer one because the listener runs later.
	  previewImageView.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if( ! (USER_ROLE.TEACHER == AbsQuestionShowingActivity.this.getMyApplication().getLoginUser().getUserRole())){
			  if( !(AbsQuestionShowingActivity.this.isExamineStarted) || AbsQuestionShowingActivity.this.isExamineFinished ){
				// 未开启或已关闭作答区不能放大预览图
			  }else{
				AbsQuestionShowingActivity.this.toggleImageZooming(AbsQuestionShowingActivity.this.isZoomed?false:true , false);
			  }
			}
		}});
	}

	// The image is cached under the activity id in the subject cache; the callback only dismisses
	// the dialog, which may not be showing on the student side.
	MyUrlImageViewHelper.setUrlDrawable(
			selectedActivity.getActivityId(),
			this.previewImageView,
			selectedActivity.getActivityImage(),
			new UrlImageViewCallback() {
				@Override
				public void onLoaded( ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache ) {
					DialogProgress.dismissDialog();
					/* Do NOT close subject view or move it anywhere */
				}
			},
			true,
			CACHE_TYPE.SUBJECT_CACHE );
  }

  /**
   * Switch between normal, maximized preview and maximized answer views.
   * @param zooming
   * @param remain_views
   */
  private void toggleZoomedPreviewImage(boolean zooming, boolean remain_views ){
	// zooming=true steps the mode forward and hides the small preview, subject and guide.
	// zooming=false steps the other way. remain_views then restores the subject and preview, and
	// the tail re-syncs drawing controls per role and examine state.
	if( zooming ) {
	  if( null != this.toolboxButton ) {
		this.toolboxButton.setVisibility(View.GONE);
	  }
	  previewGuideTextView.setVisibility(View.GONE);
	  questionSubjectView.setVisibility(View.GONE);
	  previewImageView.setVisibility(View.GONE);
	  previewImageView.setEnabled( false );
	  // Each case swaps which zoomable view is maximized and hides the other with hideView, so at
	  // most one is shown full size.
	  switch(this.currentViewMode){
		case NORMAL_MODE:
		  if(this.subjectToggleButton != null){
			this.subjectToggleButton.setVisibility(View.GONE);
		  }
		  this.currentViewMode = VIEW_MODE.PREVIEW_MAX_MODE;
		  zoomablePreviewImageView.maxZooming();
		break;
		case PREVIEW_MAX_MODE:
		  if(this.subjectToggleButton != null){
			this.subjectToggleButton.setVisibility(View.VISIBLE);
		  }
		  this.currentViewMode = VIEW_MODE.ANSWER_MAX_MODE;
		  zoomablePreviewImageView.hideView();
		  zoomableAnswerImageView.maxZooming();
		break;
		// Going back from the maximized answer goes to the maximized preview only when the subject
		// button exists and the activity has an image. Otherwise it returns to normal mode and
		// restores the subject.
		case ANSWER_MAX_MODE:
		  this.currentViewMode = VIEW_MODE.PREVIEW_MAX_MODE;
		  zoomableAnswerImageView.hideView();
		  if(subjectToggleButton != null && StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
			this.subjectToggleButton.setVisibility(View.GONE);
			zoomablePreviewImageView.maxZooming();
		  }else{
			if(this.toolboxButton != null){
			  this.toolboxButton.setVisibility(View.VISIBLE);
			}
			this.currentViewMode = VIEW_MODE.NORMAL_MODE;
			questionSubjectView.setVisibility(View.VISIBLE);
			// For a student, questionSubjectView was made visible just above, so when the examine
			// is not finished the else-if branch always runs and the slide draw view is hidden and
			// locked.
			if(! (USER_ROLE.TEACHER == AbsQuestionShowingActivity.this.getMyApplication().getLoginUser().getUserRole())){
				this.drawingboxButton.setEnabled(false);
			  if(this.isExamineFinished){
				this.drawView.setEnableDraw(false);
				this.drawView.setEnabled(false);
			  }else if(questionSubjectView.getVisibility() == View.VISIBLE){
				this.drawView.setEnableDraw(false);
				this.drawView.setEnabled(false);
				this.drawView.setVisibility(View.INVISIBLE);
			  }
			}
		  }
		default:
		  ;
	  }
	} else { // hide
	  if( null != this.toolboxButton ) {
		this.toolboxButton.setVisibility(View.VISIBLE);
	  }
	  switch(this.currentViewMode){
		// Leaving maximized preview after the examine has finished jumps to the maximized answer
		// for graffiti, or to normal mode for other types. A shown subject image is then toggled
		// off.
		case PREVIEW_MAX_MODE:
		  if(this.isExamineFinished){
			zoomablePreviewImageView.hideView();
			if(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()){
			  this.currentViewMode = VIEW_MODE.ANSWER_MAX_MODE;
			  zoomableAnswerImageView.maxZooming();
			  if(subjectToggleButton != null && USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()){
				this.subjectToggleButton.setVisibility(View.VISIBLE);
			  }
			}else	this.currentViewMode = VIEW_MODE.NORMAL_MODE;
			if(StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
				this.toggleQuestionSubject(false, false);
			}
		  }else{
			// During or before an examine, leaving maximized preview returns to normal. Graffiti
			// shows the subject button only once started, while other types lock the slide draw
			// view.
			this.currentViewMode = VIEW_MODE.NORMAL_MODE;
			zoomablePreviewImageView.hideView();
			if(this.isExamineStarted){
			  if(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()){
				if(subjectToggleButton != null){
				  this.subjectToggleButton.setVisibility(View.VISIBLE);
				}
			  }else{
				this.drawView.setEnableDraw(false);
				this.drawView.setEnabled(false);
			  }
				if(StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
					this.toggleQuestionSubject(false, false);
				}
			}
		  }
		break;
		// Zooming out from normal mode hides the slide draw view and moves to ANSWER_MAX_MODE.
		// Only graffiti also maximizes the answer image.
		case NORMAL_MODE:
		  if(subjectToggleButton != null){
			if(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()){
			  if(USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()){
				if(this.isExamineFinished){
					subjectToggleButton.setVisibility(View.VISIBLE);
					questionSubjectView.setVisibility(View.GONE);
				}
			  }else{
				if(this.isExamineStarted && !this.isExamineFinished){
					subjectToggleButton.setVisibility(View.VISIBLE);
					questionSubjectView.setVisibility(View.GONE);
				}
			  }
			}
		  }
		  this.drawView.setVisibility(View.INVISIBLE);
		  this.drawView.setEnableDraw(false);
		  this.drawView.setEnabled(false);
		  this.currentViewMode = VIEW_MODE.ANSWER_MAX_MODE;
		  if(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()){
			zoomableAnswerImageView.maxZooming();
			if(this.isExamineFinished){
			  // After a finished graffiti examine, students lose the subject and small preview
			  // here, while teachers keep the subject button shown above.
			  if(! (USER_ROLE.TEACHER == AbsQuestionShowingActivity.this.getMyApplication().getLoginUser().getUserRole())){
				questionSubjectView.setVisibility(View.GONE);
				previewImageView.setVisibility(View.GONE);
				previewImageView.setEnabled( false );
	
			  }
			}
		  }
		break;
		case ANSWER_MAX_MODE:
		  if(this.subjectToggleButton != null){
			this.subjectToggleButton.setVisibility(View.GONE);
		  }
		  this.currentViewMode = VIEW_MODE.PREVIEW_MAX_MODE;
		  zoomableAnswerImageView.hideView();
		  zoomablePreviewImageView.maxZooming();
		break;
		default:
		  ;
	  }
		// Restores the subject, small preview and slide draw view. The guide text is shown here
		// only to non-students.
		if(remain_views){
			if(StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
				if(USER_ROLE.STUDENT == this.getMyApplication().getLoginUser().getUserRole()){
				previewGuideTextView.setVisibility(View.GONE);
				}else{
				previewGuideTextView.setVisibility(View.VISIBLE);
				}
				questionSubjectView.setVisibility(View.VISIBLE);
				previewImageView.setVisibility(View.VISIBLE);
				previewImageView.setEnabled( true );
			}
			drawView.setVisibility(View.VISIBLE);
		}
      if(USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()){
		;
	  }else{
		// For students during an examine, the drawing box button is enabled only in
		// maximized-answer mode. After the examine it is disabled and the slide draw view is
		// locked.
		if( this.isExamineStarted ){
		  if(this.isExamineStarted && !this.isExamineFinished){
			if(VIEW_MODE.ANSWER_MAX_MODE == this.currentViewMode)	this.drawingboxButton.setEnabled(true);
		  }else{
			this.drawingboxButton.setEnabled(false);
			drawView.setEnableDraw(false);
			drawView.setEnabled(false);
		  }
		}
	  }
	}
	// Before an examine starts, the teacher's drawing-box buttons are rebuilt for the new view
	// mode on every call.
	if( ! isExamineStarted){
		if(USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole()){
			this.toggleDrawingCycleWidgets();
		}
    }
  }
	
  /**
   * Update the drawing box buttons according to currentViewMode, and reset to paint mode.
   */
  private  void toggleDrawingCycleWidgets() {
	// Chooses which drawing-box buttons show and which icons they carry, based on currentViewMode,
	// isExamineFinished and whether the activity has an image. It ends by resetting to paint mode.
	switch(this.currentViewMode){
		case NORMAL_MODE:
		  if(this.isExamineFinished){
		  	if(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()){
			  // In normal mode the analysis button appears only for a finished graffiti examine;
			  // in every other normal-mode case it is hidden.
			  findViewById(R.id.button_drawingbox_analysis).setVisibility(View.VISIBLE);
			  ((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(this.getResources().getDrawable(R.drawable.analysis_icon_normal));
			}else findViewById(R.id.button_drawingbox_analysis).setVisibility(View.INVISIBLE);
		  }else findViewById(R.id.button_drawingbox_analysis).setVisibility(View.INVISIBLE);
		  findViewById(R.id.button_drawingbox_zoom).setVisibility(View.INVISIBLE);
		  findViewById(R.id.button_drawingbox_fake1).setVisibility(View.INVISIBLE);
		break;
		case PREVIEW_MAX_MODE:			
		  findViewById(R.id.button_drawingbox_analysis).setVisibility(View.VISIBLE);
		  findViewById(R.id.button_drawingbox_zoom).setVisibility(View.INVISIBLE);
		  findViewById(R.id.button_drawingbox_fake1).setVisibility(View.INVISIBLE);
		  // In maximized preview the analysis button shows the screen icon when there is a subject
		  // image, and the analysis icon when there is none.
		  if(StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
			((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(this.getResources().getDrawable(R.drawable.screen_icon_normal));
		  }else{
			((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(this.getResources().getDrawable(R.drawable.analysis_icon_normal));
		  }
		break;
		case ANSWER_MAX_MODE:
		  findViewById(R.id.button_drawingbox_analysis).setVisibility(View.VISIBLE);
		  // Only maximized-answer mode shows the zoom button, and the spare button is removed from
		  // layout with GONE instead of being left invisible.
		  findViewById(R.id.button_drawingbox_zoom).setVisibility(View.VISIBLE);
		  findViewById(R.id.button_drawingbox_fake1).setVisibility(View.GONE);
		  ((ImageButton)this.findViewById(R.id.button_drawingbox_analysis)).setImageDrawable(this.getResources().getDrawable(R.drawable.analysis_icon_normal));
		  ((ImageButton)this.findViewById(R.id.button_drawingbox_zoom)).setImageDrawable(this.getResources().getDrawable(R.drawable.screen_icon_normal));
		break;
		default:
		;
	}

	// Each refresh puts the circle back into paint mode, with the pen and paint-mode icons
	// matching.
	this.currentCircleMode = CIRCLE_ACTION_MODE.PAINT_MODE;
	((ImageButton)this.findViewById(R.id.button_drawingbox_drawing)).setImageDrawable(this.getResources().getDrawable(R.drawable.pen_icon_click));
	this.drawingboxButton.setImageDrawable(this.getResources().getDrawable(R.drawable.paint_mode));
  }

  /** Respond to toggleDrawingBox request for the teacher side. */
  private  void openDrawingBoxTeacher(final Handler.Callback your_callback) {
	// The circle is made visible before the slide-in starts so the animation can be seen, and is
	// set visible again when it ends.
	Animation circleShowAnim = AnimationUtils.loadAnimation(this, R.anim.drawingbox_right_in);
	circleShowAnim.setAnimationListener(new AnimationListener() {
	  @Override
	  public void onAnimationStart(Animation animation) { }
	  @Override
	  public void onAnimationRepeat(Animation animation) { }
	  @Override
	  public void onAnimationEnd(Animation animation) {
			drawingboxCircle.setVisibility(View.VISIBLE);
	  }
	});
	// The toolbox is switched out before the drawing box circle appears; closeDrawingBoxTeacher
	// switches it back in.
	this.toggleToolboxMode( false );
	drawingboxCircle.setVisibility(View.VISIBLE);
	
	drawingboxCircle.startAnimation(circleShowAnim);
  } // end openDrawingBoxTeacher

  /** Respond to toggleDrawingBox request for the teacher side. */
  private  void closeDrawingBoxTeacher(final Handler.Callback your_callback) {
	// The close animation runs on the palette when it is visible, otherwise on the circle. Its end
	// listener then hides both, clears the palette's children and shows the drawing-box button
	// again.
	Animation circleCloseAnim = AnimationUtils.loadAnimation(this, R.anim.drawingbox_left_out);
	circleCloseAnim.setAnimationListener(new AnimationListener() {

	  @Override
	  public void onAnimationStart(Animation animation) {}

	  @Override
	  public void onAnimationRepeat(Animation animation) {}

	  @Override
	  public void onAnimationEnd(Animation animation) {
		drawingboxCircle.setVisibility(View.INVISIBLE);
		paletteParentLayout.setVisibility(View.GONE);
		paletteParentLayout.removeAllViews();
		drawingboxButton.setVisibility(View.VISIBLE);
		if (your_callback != null) {
		  // The callback runs through a Handler on the current thread's looper, so it fires after
		  // this animation callback returns.
		  new Handler(your_callback).sendMessage(new Message());
		}
	  }
	});
	this.toggleToolboxMode( true );
	if(paletteParentLayout.getVisibility() == View.VISIBLE){
	  paletteParentLayout.startAnimation(circleCloseAnim);
	}else{
	  drawingboxCircle.startAnimation(circleCloseAnim);
	}
  }
  /** Respond to toggleDrawingBox request for the student side. It shows UI widgets only without setting any state. */
  private void openDrawingBoxStudent(final Handler.Callback your_callback) {
	// The palette stays INVISIBLE during the slide-in and turns VISIBLE when it ends, then the
	// drawing-box button is removed and the callback is posted.
	paletteParentLayout.setVisibility(View.INVISIBLE);
	Animation circleShowAnim = AnimationUtils.loadAnimation(this, R.anim.drawingbox_right_in);
	circleShowAnim.setAnimationListener(new AnimationListener() {
	  @Override
	  public void onAnimationStart(Animation animation) { }
	  @Override
	  public void onAnimationRepeat(Animation animation) { }
	  @Override
	  public void onAnimationEnd(Animation animation) {
		paletteParentLayout.setVisibility(View.VISIBLE);
        drawingboxButton.setVisibility(View.GONE);
		if (your_callback != null) {
		  new Handler(your_callback).sendMessage(new Message());
		}
	  }
	});
	// The picker button is hidden while the palette is open; closeDrawingBoxStudent shows it again
	// only under examine conditions.
	if(pickerButton != null){
	  this.pickerButton.setVisibility(View.GONE);
	}
	paletteParentLayout.startAnimation(circleShowAnim);
  } // end openDrawingBoxStudent

  /**
   * Respond to toggleDrawingBox request for the student side.
   * If nothing is shown, the callback is sent right away.
   */
  private void closeDrawingBoxStudent(final Handler.Callback your_callback) {
	Animation circleCloseAnim = AnimationUtils.loadAnimation(
									this, R.anim.drawingbox_left_out);
	// Closing is animated when either the circle or the palette is showing.
	if ( drawingboxCircle.getVisibility() == View.VISIBLE||paletteParentLayout.getVisibility() == View.VISIBLE  ) {
	  circleCloseAnim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
			  paletteParentLayout.setVisibility(View.GONE);
			  drawingboxButton.setVisibility(View.VISIBLE);
			  if (your_callback != null) {
				new Handler( your_callback ).sendMessage(new Message());
			  }
			}
	  });
	  // The picker button comes back only during an examine and only when the activity has no
	  // background image.
	  if(isExamineStarted && !isExamineFinished 
			  && ! StringUtils.isNotEmpty(this.selectedActivity.getActivityBg())){
		pickerButton.setVisibility(View.VISIBLE);
	  }
	  paletteParentLayout.startAnimation(circleCloseAnim);
	} else {
	  if ( your_callback != null ) {
		new Handler( your_callback ).sendMessage( new Message() );
	  }
	}
  } // end closeDrawingBoxStudent

  /**
   * This method shows/hides speaker answer text for users.
   * @param is_shown
   */
  protected void toggleAnswerInstance( boolean is_shown ) {
	// An empty instance text is never shown or hidden here, so the view keeps whatever visibility
	// it already had.
	if ( ! StringUtils.isEmpty( instanceTextView.getText() )) {
		if( is_shown )	instanceTextView.setVisibility(View.VISIBLE);
		else	instanceTextView.setVisibility(View.INVISIBLE);
	}
  }
  public boolean isExamStartedAndNotFinished(){
    // True only between the examine being started and being finished.
    return isExamineStarted && !isExamineFinished ;
  }
  public boolean isExamineFinished() { return isExamineFinished; }
  public boolean isExamineStarted() { return isExamineStarted; }

  /** Here we export view instance to MainActivity for updating. */
  public Map<String, TextView> getAnswerCountViewMap() { return answerCountViewMap; }
  public RelativeLayout getParentLayout() { return parentLayout; }

  /** Here we show animation elements to user, only works on GUI thread */
  public void showLoading() {
	// Runs on the UI thread, using the fade-in loaded at the end of onCreate.
	findViewById(R.id.parentlayout_slide_loading).startAnimation(slideLoadingAniFadeIn);
  }
  /**
   * Hide the loading animation.
   */
  public void hideLoading() {
	// Clearing the animation before setting GONE stops a running fade-in from drawing the view
	// again.
	View slideLoadingView = findViewById(R.id.parentlayout_slide_loading);
	slideLoadingView.clearAnimation();
	slideLoadingView.setVisibility(View.GONE);
  }

  /**
   * (1) Behavior when requesting opening drawing box is:
	   -# Teacher: hide menu icons, maximized drawing box.
	   -# Student: hide menu icons, maximized drawing box.
	 * (2) Behavior when requesting closing drawing box is:
	   -# Teacher: shrink drawing box, back to menu icon selecting state.
	   -# Student: shrink drawing box, back to menu icon unselected normal state.
   */
  @Override
  public void openDrawingBox(final Handler.Callback your_callback) {
	// Both open and close choose the path by the login user's role on every call, so teacher and
	// student behaviour never mix.
	if ( USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole() ) {
	  openDrawingBoxTeacher( your_callback );
	} else {
	  openDrawingBoxStudent( your_callback );
	}
  }
  @Override
  public void closeDrawingBox(final Handler.Callback your_callback) {
	if ( USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole() ) {
	  closeDrawingBoxTeacher( your_callback );
	} else {
	  closeDrawingBoxStudent( your_callback );
	}
  }
  /** A simple wrapper that requests the online student info of the classroom. */
  public void updateStudentsTotalCount() { getMyApplication().getCourseService().getOnlineStudentInfo( classroomId, this ); }

  /**
   * Callback for updating current online-student info such as ID/name
   * @param serverData Actual data transferred from server.
   */
  @Override
  public void setServerData( Object serverData ) {
	// The request in updateStudentsTotalCount passes this activity as the callback, so the result
	// lands here. Counts reset before filling; null data leaves zero students. Duplicate ids
	// collapse, so ids a, b, a give a total of 2.
	this.totalStudentCount = 0;
	this.noReplyMap = new HashMap<String, Student>();
	StudentInfo studentInfo = (StudentInfo)serverData;
	if( null != studentInfo ) {
	  for ( Student student: studentInfo.getStudentList() ) {
		this.noReplyMap.put( student.getStudentId(), student );
	  }
	  this.totalStudentCount = this.noReplyMap.size();
	}
	// The subclass gets a chance to show its examine button once the student count is known.
	if(this instanceof QuestionShowingActivity){
	  ((QuestionShowingActivity)this).setExamineButtonVisible();
	}
  }
  public int getStudentTotalCount() { return this.totalStudentCount; }
  /**
   * Example: 30 students loaded and 12 removed through getNoReplyStudents leaves 18 not replied,
   * so the reply count is 30 - 18 = 12.
   */
  protected int getStudentReplyCount() { return this.totalStudentCount - this.noReplyMap.size(); }
  public int getStudentNoReplyCount() { return this.noReplyMap.size(); }
  public Student getNoReplyStudents( String user_id ) {
	// Removing the entry marks that student as replied: a second call for the same id returns
	// null, and an empty id returns null without changing the map.
	return StringUtils.isNotEmpty(user_id) ? this.noReplyMap.remove(user_id) : null;
  }
  /**
   * Returns a new list, so callers iterating it are not affected by later removals.
   */
  public List<Student> getNoReplyStudentList() { return new ArrayList<Student>( this.noReplyMap.values() ); }

  /**
   * Update answer instance description under the slide activity area.
   * @param instance_info
   */
  public void updateAnswerInstanceInfo( String instance_info ) {
	// Always shows the text view, even when instance_info is empty.
	instanceTextView.setVisibility( View.VISIBLE );
	instanceTextView.setText( instance_info );
  }

  /**
   * switch top left small preview counterpart of the actual showing draw view
   * under the slide, with draw mode remained.
   */
  public void toggleImageZooming() {
	// Graffiti activities without a subject image are never toggled through this path.
	if(!(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType() && StringUtils.isEmpty(selectedActivity.getActivityImage()))){
		toggleImageZooming(isZoomed?false:true , true);
	}
  }
  
  /**
   * switch top left small preview counterpart of the actual showing draw view
   * under the slide, with draw mode remained.
   * @param is_zoomed
   * @param send_to_others
   */
  public void toggleQuestionSubject( final boolean is_zoomed, final boolean send_to_others ) {
	// With a subject image, the toggle follows the preview's current visibility and ignores
	// is_zoomed. Without one, the call becomes a zoom toggle.
	if(StringUtils.isNotEmpty(selectedActivity.getActivityImage())){
		boolean show_subject = false;
		if( this.previewImageView.getVisibility() != View.VISIBLE ) {
		  if(this.isExamineFinished){
			if(USER_ROLE.STUDENT == this.getMyApplication().getLoginUser().getUserRole()){
			  previewGuideTextView.setVisibility(View.GONE);
			}else{
			  previewGuideTextView.setVisibility(View.VISIBLE);			  
			}
		  }else previewGuideTextView.setVisibility(View.VISIBLE);
	      questionSubjectView.setVisibility(View.VISIBLE);
		  previewImageView.setVisibility(View.VISIBLE);
		  previewImageView.setEnabled( true );
		  previewImageView.bringToFront();
		  show_subject = true;

		} else {
		  previewGuideTextView.setVisibility(View.GONE);
		  questionSubjectView.setVisibility(View.GONE);
		  previewImageView.setVisibility(View.GONE);
		  previewImageView.setEnabled( false );
		}
		if ( send_to_others ) {
		  // teacher-only
		  if ( USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole() ) {
			// Broadcasting runs on a background task; show_subject is true only when the subject
			// was just made visible.
			new ShowSubjectImageTask().execute( show_subject );
		  }
		}
	}else	toggleImageZooming( is_zoomed, send_to_others );
  }
  
  /**
   * switch top left small preview counterpart of the actual showing draw view
   * under the slide, with draw mode remained.
   * @param is_zoomed
   * @param send_to_others
   */
  public void toggleImageZooming( final boolean is_zoomed, final boolean send_to_others ) {
	// Sets the flag first, so the subclass callback and toggleZoomedPreviewImage both see the new
	// value.
	this.isZoomed = is_zoomed;

	// The subclass callback, if any, is posted as message 0 and runs after this method returns,
	// not inside it.
	Handler.Callback callback = getPreviewImageCallback( this.isZoomed );
	if ( callback != null ) {
	  Handler handler = new Handler( callback );
	  handler.sendEmptyMessage( 0 );
	}
	if ( this.isZoomed ) {
		this.toggleZoomedPreviewImage( true, false );
	} else {
	  // Graffiti keeps the subject and preview hidden while an examine is running or finished, and
	  // restores them only before it starts. Other activity types always restore them.
	  if(CourseActivity.ACTIVITY_TYPE.GRAFFITI == selectedActivity.getActivityType()){
		if( this.isExamineStarted && !this.isExamineFinished){
		  this.toggleZoomedPreviewImage( false, false );
		}else	this.toggleZoomedPreviewImage( false, this.isExamineFinished ? false : true);

	  }else	this.toggleZoomedPreviewImage( false, true );
	}
	if ( send_to_others ) {
	  // teacher-only
	  if ( USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole() ) {
		new PreviewImageZoomUpdateTask().execute( this.isZoomed );
	  }
	}
  } // end toggleImageZooming

  /** make only slide draw view dim or clean, by switching slide background color */
  public void makeRootViewDim( boolean do_dim ) {
	// Dimming only swaps the colour. Undimming restores the colour, then puts back the background
	// image for teachers, and for students only during an examine.
	if ( do_dim ) {
	  parentLayout.setBackgroundColor( getResources().getColor( R.color.activity_dim_background ) );
	} else {
	  parentLayout.setBackgroundColor( getResources().getColor( R.color.main_background_color ) );
		if(USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()){
		  if(StringUtils.isNotEmpty(this.selectedActivity.getActivityBg())){
			if (backgroundBitmap == null) {
			  // If the asynchronous load from onCreate has not finished, this downloads the image
			  // on the calling thread.
			  backgroundBitmap = getBitmapFromURL(selectedActivity.getActivityBg());
			}
			parentLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
		  }
		}else{
		  if( USER_ROLE.STUDENT == getMyApplication().getLoginUser().getUserRole()
				  && (StringUtils.isNotEmpty(this.selectedActivity.getActivityBg()))
				  && this.isExamineStarted && !this.isExamineFinished){
			if (backgroundBitmap == null) {
			  backgroundBitmap = getBitmapFromURL(selectedActivity.getActivityBg());
			}
			parentLayout.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
		  }
		}
	}
  }

  /** disable zoomable and draggable functions for the images */
  public void disableImageViewsZooming() {
	// With no ignored view, touches on the small preview image are no longer excluded by either
	// zoomable view.
	zoomablePreviewImageView.updateIgnoredView( null );
	zoomableAnswerImageView.updateIgnoredView( null );
  }

  /**
   * Hide the answer image.
   */
  public void toHideAnswerImage() {
	zoomableAnswerImageView.setVisibility(View.GONE);
  }
  /**
   * image_url is a hex id, not a full URL. For example "ab12" becomes "?hex_id=ab12&size=" plus
   * the LARGE size name, appended to the master server or cache box download address. An empty id
   * changes nothing.
   */
  public void performAnswerImageUpdate( String image_url ) {
	if ( StringUtils.isNotEmpty( image_url ) ) {
	  currentViewMode = VIEW_MODE.ANSWER_MAX_MODE;
	  if(previewImageView != null){
		previewImageView.setVisibility( View.GONE );
	  }
	  questionSubjectView.setVisibility( View.GONE );
	  previewGuideTextView.setVisibility( View.GONE );
	  findViewById(R.id.parentview_questoin_showing).setVisibility(View.INVISIBLE);
	  // Without a subject image the zoom flag is cleared, so the next toggle computes true.
	  if(StringUtils.isEmpty(selectedActivity.getActivityImage())) this.isZoomed = false;
		if(! (USER_ROLE.TEACHER == this.getMyApplication().getLoginUser().getUserRole())){
			pickerButton.setVisibility( View.GONE );
			sendButton.setVisibility( View.GONE );
			if(this.subjectToggleButton != null){
				subjectToggleButton.setVisibility( View.GONE );
			}
		}
		// All drawing is locked once an answer image is on screen, for teachers and students
		// alike.
		this.drawView.setEnableDraw(false);
		this.drawView.setEnabled(false);
		this.drawViewForPreviewImage.setEnableDraw(false);
		this.drawViewForPreviewImage.setEnabled(false);
		String imageUrlPostfix = "?hex_id=" + image_url
			+ "&size=" + CourseService.IMAGE_SIZE.LARGE.toString();
		if ( ServiceContext.isMasterServer() ) {
			zoomableAnswerImageView.setImageUrl( ServiceContext.URL_COURSE_IMAGE_DOWNLOAD + imageUrlPostfix );
		} else {
			zoomableAnswerImageView.setImageUrl( ServiceContext.getCacheboxAPI( ServiceContext.URL_COURSE_IMAGE_DOWNLOAD ) + imageUrlPostfix );
		}
		zoomablePreviewImageView.hideView();
		zoomableAnswerImageView.maxZooming();
		// Rebuilds the drawing-box buttons for ANSWER_MAX_MODE, which was set at the top of this
		// method.
		this.toggleDrawingCycleWidgets();
	}
  }
  /**
   * Process drawing scripts from other users.
   * @param drawing_scripts
   */
  public void processDrawingScripts( String drawing_scripts ) {
	// Expects a JSON array of objects, each with an action and a content object. A parse failure
	// applies nothing. Unknown actions are skipped, and a bad element is logged without stopping
	// the others. Example: a draw entry followed by a zoom entry applies only the draw.
	if ( StringUtils.isNotEmpty( drawing_scripts ) ) {
	  JSONArray scriptJsonArray = null;
	  try {
		scriptJsonArray = new JSONArray( drawing_scripts );
	  } catch ( JSONException e ) {
		Log.e( TAG, "parsing drawing scripts from teacher error: " + e.getMessage() );
	  }
	  if ( scriptJsonArray != null ) {
		for ( int i = 0; i < scriptJsonArray.length(); i++ ) {
		  try {
			JSONObject scriptJsonObj = scriptJsonArray.getJSONObject( i );
			AbsBroadcastHandler handler = null;
			String actionClass = scriptJsonObj.getString("action");
			if ( "draw".equals(actionClass ) ) {
			  handler = new drawHandler();
			} else if ( "erase".equals( actionClass ) ) {
			  handler = new eraseHandler();
			}
			if ( handler != null ) {
				// The handler gets a weak reference to this activity to act on it.
				handler.setActivityContext( new WeakReference<AbsCustomActivity>( this ) );
				JSONObject contentJsonObj = scriptJsonObj.getJSONObject( "content" );
				handler.processJsonContent( contentJsonObj );
			}
		  } catch ( Exception e ) {
			Log.e( TAG, "drawing scripts from teacher error: " + e.getMessage() );
		  }
		}
		// Runs once after the whole batch, and only when the array parsed.
		this.getDrawView().resetPaintInstance();
	  }
	}
  }

  /**
   * Subclasses return a callback to run on each zoom change, with the new zoom state, or null for
   * none.
   */
  protected abstract Handler.Callback getPreviewImageCallback(boolean is_show);

  /** unbind drawables and release bitmaps of the image and draw views */
  public void recycleBitmaps() {
	// Detaching the drawable callback stops the drawable from holding a reference back to the
	// preview view.
	if(previewImageView != null && previewImageView.getDrawable() != null){
	  previewImageView.getDrawable().setCallback( null );
	}
	if(this.zoomablePreviewImageView != null){
	  zoomablePreviewImageView.recycleBitmap();
	}
	if(this.zoomablePreviewImageView != null){
	  zoomableAnswerImageView.recycleBitmap();
	}
	if(this.drawViewForPreviewImage != null){
	  drawViewForPreviewImage.recycleBitmap();
	}
	if(this.drawViewForAnswer != null){
		  drawViewForAnswer.recycleBitmap();
	}
	if(this.drawView != null){
	  drawView.recycleBitmap();
	}
	// The reference is dropped rather than recycled, so any other holder of the same bitmap can
	// still draw it.
	if ( backgroundBitmap != null && ! backgroundBitmap.isRecycled() ) {
	  backgroundBitmap = null;
	}
	// parentLayout is not set when a restored instance finishes in onCreate
	if ( parentLayout != null ) {
	  // Removing all children detaches every image and draw view from the layout.
	  parentLayout.removeAllViews();
	}
  }

  @Override
  protected void onResume() {
	  super.onResume();
	  // The server and account checks below run only when an API prefix has been set.
	  if(ServiceContext.API_URL_PREFIX!=null){
		  try {
				  // Only the first line of server.txt at the external storage root is read, and
				  // the reader is closed right after that read.
				  File file = new File(Environment
				.getExternalStorageDirectory()
				+ "/server.txt");
				if (file.exists()) {
					BufferedReader br = null;
					br = new BufferedReader(
							new FileReader(
									Environment
											.getExternalStorageDirectory()
											+ "/server.txt"));
					String line2 = br.readLine();
					br.close();
					String[] server_info = line2 == null ? new String[0] : line2.split("=");
		            Log.v("@@AbsQuestionShowing",ServiceContext.getAPI_URL_PREFIX());
					// Restarts the app and kills this process when the server prefix read from the
					// first line of server.txt differs from the current one; the text after "=" is
					// taken as the prefix, and an empty file or a line without "=" is left alone.
					if (server_info.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals( server_info[1])) {
						Log.v("&&AbsQuestionShowing","&&AbsQuestionShowing");
						com.zalvibex.classroom.activity.AbsQuestionShowingActivity.openApp(this,"com.zalvibex.classroom");
						 android.os.Process.killProcess(android.os.Process.myPid());
						 Log.v("**AbsQuestionShowing","**AbsQuestionShowing");
				} else
					Log.v("$$AbsQuestionShowing","$$AbsQuestionShowing");
			}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		  // If a user email is set but no account of the sync type exists, the app is relaunched
		  // and this process is killed.
		  Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
		  if((!MainApplication.UserEmail.equals(""))&&(accounts.length==0)){
			  com.zalvibex.classroom.activity.AbsQuestionShowingActivity.openApp(this,"com.zalvibex.classroom");
			  android.os.Process.killProcess(android.os.Process.myPid());
		  }
		  // The loop restarts only when the last account does not match. Example: accounts x and y
		  // with the email matching y, so x continues and y breaks. An email set to empty only
		  // logs.
		  for (int i = 0; i < accounts.length ; i++) {
			  Log.i("--Get Account Example--", accounts[i].name);
			  Log.i("--Get Account Example--", accounts[i].type);
			  if(MainApplication.UserEmail.equals("")){
				  Log.v("star1AbsQuestionShowing","star1AbsQuestionShowing");
				  }
			  else if(!MainApplication.UserEmail.toLowerCase().equals(accounts[i].name.toLowerCase())){
				if(i != accounts.length - 1) continue; // a later account may be the user's
				Log.v("star2AbsQuestionShowing", MainApplication.UserEmail);
				com.zalvibex.classroom.activity.AbsQuestionShowingActivity.openApp(this,"com.zalvibex.classroom");
				 android.os.Process.killProcess(android.os.Process.myPid());
				}
			  else break; // the user's account is on the device
		  }
	  }
  }
  public static boolean openApp(Context context, String packageName) {
	  // Returns false, and starts nothing, when the package has no launch intent.
	  PackageManager manager = context.getPackageManager();
	  Intent i = manager.getLaunchIntentForPackage(packageName);
	  if (i == null) {
	      return false;
	  }
	  i.addCategory(Intent.CATEGORY_LAUNCHER);
	  // setFlags replaces any flags the launch intent already had with single-top only.
	  i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  context.startActivity(i);
	return true;
	}
  /**
   * Broadcast showing/hiding of the subject image to other users
   */
  private class ShowSubjectImageTask extends AsyncTask<Boolean, Void, Void> {
	/**
	 * The broadcast runs off the UI thread. params[0] is the show flag, sent with the course
	 * chapter id and activity id.
	 */
	@Override
	protected Void doInBackground( Boolean... params ) {
		AbsQuestionShowingActivity.this.getMyApplication().getBroadcastService().toShowSubjectImage( 
				AbsQuestionShowingActivity.this.courseChapterId, 
				AbsQuestionShowingActivity.this.selectedActivity.getActivityId(), params[0] );
	  return null;
	}

	@Override
	protected void onPostExecute( Void result ) {}
  }

  /**
   * Perform updating maximized question image to students
   */
  private class PreviewImageZoomUpdateTask extends AsyncTask<Boolean, Void, Void> {
	/**
	 * Sends the new zoom state with the classroom id and activity id; onPostExecute does nothing,
	 * so the UI is not touched after the send.
	 */
	@Override
	protected Void doInBackground( Boolean... params ) {
	  AbsQuestionShowingActivity.this.getMyApplication().getBroadcastService()
			  .toZoomPreviewImage( AbsQuestionShowingActivity.this.classroomId,
                                AbsQuestionShowingActivity.this.selectedActivity.getActivityId(),
                                params[0] );
	  return null;
	}

	@Override
	protected void onPostExecute( Void result ) {}
  }
}
