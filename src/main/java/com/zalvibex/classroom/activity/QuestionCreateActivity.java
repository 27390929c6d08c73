/*
 * Lets the user compose a multiple-choice course activity for the selected classroom and upload
 * it. The activity is built from a subject, an optional photo taken by camera or picked from the
 * gallery, and an optional countdown. The send button leads through a confirm dialog to
 * createCourseActivityTask, whose background step scales the photo and writes it to a cache file.
 * startAsyncTask then posts the form, and on success the new activity is fetched back through the
 * shared callback field, ending in onPostExecute, which finishes the screen on success and on
 * failure. photoBitmap and photoUri are shared by the picker results, the preview, the zoom toggle
 * and the upload, and onResume can relaunch the app when the server file or the device account no
 * longer matches.
 */
package com.zalvibex.classroom.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.handler.MyUrlImageViewHelper;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.CourseActivityIDResult;
import com.zalvibex.classroom.model.CourseActivityId;
import com.zalvibex.classroom.model.CourseActivityResult;
import com.zalvibex.classroom.service.CourseServiceImpl;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class QuestionCreateActivity extends AbsCustomActivity {
	
	private static final String TAG = QuestionCreateActivity.class.getSimpleName();
	
	private Button sendButton = null;
	private EditText subjectEditText = null;
	
	private ImageView previewImageView = null;
	private TextView previewImageTextView = null;
	/**
	 * Size and margins of the preview container, captured by updatePreviewImage(true) and put back
	 * when the zoomed preview is tapped again.
	 */
	private int originPreviewWidth = 0;
	private int originPreviewHeight = 0;
	private int originPreviewMarginLeft = 0;
	private int originPreviewMarginTop = 0;
	/**
	 * Whether the preview container currently fills the screen; flipped on each tap of the preview
	 * while a bitmap is loaded.
	 */
	private boolean isZoomed = false;
	private RelativeLayout previewLayout = null;
	
	/**
	 * Camera output target or gallery result; kept in the instance state under "photoUri", and
	 * while set, every onResume decodes it again into photoBitmap.
	 */
	private Uri photoUri = null;
	private Bitmap photoBitmap = null;
	/**
	 * Seconds taken from the spinner's selected item; the upload step sets it to 0 when the
	 * countdown checkbox is unchecked.
	 */
	private int countdownSec = 0;
	/**
	 * Set by startAsyncTask before fetching the created activity: true when the cachebox path is
	 * used, which makes the callback skip the image cache cleanup.
	 */
	private boolean cachebox_store = false;
	
	private CheckBox countdownEnabledCheckBox = null;
	private Spinner countdownSecSpinner = null;
	
	/**
	 * Created in onCreate on the UI thread, so the runnables posted by updatePreviewImage run
	 * later on that thread.
	 */
	private Handler imageHandler = null;
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the photo bitmap before the drawable callback and the checkbox drawable are
		// detached, so the finished activity no longer holds them.
		this.destroyPhotoBitmap();
		
		if (null != this.previewImageView && null != this.previewImageView.getDrawable()) {
			this.previewImageView.getDrawable().setCallback(null);
		}
		
		if (null != this.countdownEnabledCheckBox) {
			this.countdownEnabledCheckBox.setButtonDrawable(null);
		}
	}

	@Override
	public void reloadActivity() {};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance is not rebuilt; it finishes at once, so the layout and listeners
		// below are only set up on a fresh start.
		if (null != savedInstanceState) {
			this.finish();
		} else {
			setContentView(R.layout.activity_question_create);	
			this.subjectEditText = (EditText) this.findViewById(R.id.textview_question_create_subject);
			this.findViewById(R.id.button_question_create_photopicker_camera).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhotoByCamera();
				}
			});
			
			this.findViewById(R.id.button_question_create_photopicker_album).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickPhotoFromAlbum();
				}
			});
			
			this.previewLayout = (RelativeLayout) this.findViewById(R.id.parentlayout_questoin_preview);
			this.previewImageView = (ImageView) this.findViewById(R.id.imageview_question_preview);
			this.previewImageView.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					// Taps do nothing until a photo is loaded, so the saved size and margins have
					// been recorded by updatePreviewImage(true) before the first zoom.
					if (null != QuestionCreateActivity.this.photoBitmap) {
						
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)QuestionCreateActivity.this.previewLayout.getLayoutParams();
						// Zooming out restores the recorded size and shows the send button again;
						// zooming in stretches the container to the full screen with zero margins
						// and hides the send button so it cannot cover the photo.
						if (QuestionCreateActivity.this.isZoomed) {
							
							params.width = QuestionCreateActivity.this.originPreviewWidth;
							params.height = QuestionCreateActivity.this.originPreviewHeight;
							params.leftMargin = QuestionCreateActivity.this.originPreviewMarginLeft;
							params.topMargin = QuestionCreateActivity.this.originPreviewMarginTop;
							
							sendButton.setVisibility(View.VISIBLE);
						} else {
							
							params.width = QuestionCreateActivity.this.getScreenWidth();
							params.height = QuestionCreateActivity.this.getScreenHeight();
							params.leftMargin = 0;
							params.topMargin = 0;
							
							sendButton.setVisibility(View.GONE);
						}
						QuestionCreateActivity.this.previewLayout.setLayoutParams(params);
						// Passing false keeps the recorded original size from being overwritten by
						// the full-screen size.
						QuestionCreateActivity.this.updatePreviewImage(false);
						QuestionCreateActivity.this.isZoomed = (QuestionCreateActivity.this.isZoomed) ? false : true;
					}
				}
			});
			
			this.previewImageTextView = (TextView) this.findViewById(R.id.textview_question_preview_default);
			
			this.sendButton = (Button) this.findViewById(R.id.button_question_create_submit);
			this.sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogConfirm.show(QuestionCreateActivity.this, 
							QuestionCreateActivity.this.getResources().getString(R.string.dialog_confirm_create_vote_activity), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									String subject = QuestionCreateActivity.this.subjectEditText.getText().toString();
									
									// An empty subject only shows a hint; the progress dialog and
									// upload start only when a subject was typed.
									if (StringUtils.isEmpty(subject)) {
										Toast.makeText(QuestionCreateActivity.this, QuestionCreateActivity.this.getString(R.string.edittext_subject_prompt), Toast.LENGTH_SHORT).show();
								    } else {
								    	DialogProgress.show(QuestionCreateActivity.this, 
								    			QuestionCreateActivity.this.getResources().getString(R.string.dialog_progress_creating_vote_activity));
										// The progress dialog shown here is dismissed by
										// onPostExecute, which every success and failure path
										// reaches.
										QuestionCreateActivity.this.createCourseActivityTask(subject);
								    }
								}
					    }, null, true);
				}
				
				
			});
			
			this.countdownEnabledCheckBox = (CheckBox) this.findViewById(R.id.checkbox_activity_create_countdown_enabled);
			// Checking the box enables and shows the spinner, unchecking disables and hides it; an
			// unchecked box also zeroes countdownSec at upload time.
			this.countdownEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					QuestionCreateActivity.this.countdownSecSpinner.setEnabled(isChecked);
					if (isChecked) {
						QuestionCreateActivity.this.countdownSecSpinner.setVisibility(View.VISIBLE);
					} else {
						QuestionCreateActivity.this.countdownSecSpinner.setVisibility(View.GONE);
					}
				}
			});
			
			this.countdownSecSpinner = (Spinner) this.findViewById(R.id.spinner_activity_create_countdown_sec);
			// Starts disabled to match an unchecked box, with the third item (index 2) preselected
			// as the default duration.
			this.countdownSecSpinner.setEnabled(false);
			this.countdownSecSpinner.setSelection(2);
			this.countdownSecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					try {
						// Items look like "<seconds> <unit>"
						String[] selectedCountdownArr = parent.getItemAtPosition(pos).toString().split(" ");
						// Only items that split into exactly two tokens update the value, so "30
						// seconds" gives 30; other items leave the previous value in place.
						if (2 == selectedCountdownArr.length) {
							QuestionCreateActivity.this.countdownSec = Integer.valueOf(selectedCountdownArr[0].trim());
						}
					} catch (Exception error) {
						// A non-numeric first token ends up here; unchecking the box also disables
						// and hides the spinner through the checkbox listener.
						QuestionCreateActivity.this.countdownEnabledCheckBox.setChecked(false);
						Log.e(TAG, "get selected countdown error: " + error.getMessage());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			this.imageHandler = new Handler();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			// Keeps the camera's output URI across recreation, since the camera writes to that
			// location while this activity is in the background.
			if (null != this.photoUri) outState.putParcelable("photoUri", this.photoUri);
		} catch (Exception error) {}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (null != savedInstanceState && null != savedInstanceState.getParcelable("photoUri")) {
			this.photoUri = savedInstanceState.getParcelable("photoUri");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Restart the app when the configured server or the signed-in account has changed
		if(ServiceContext.API_URL_PREFIX != null)
		{
			try {
				File sdCardFile = new File(Environment.getExternalStorageDirectory()+"/server.txt");
				if(sdCardFile.exists())
				{					
					// The first line is expected to read "key=value". Only the part after "=" is
					// compared with the current API prefix. A different value relaunches the app
					// and kills this process so it starts again with the new server; an empty file
					// or a line without "=" is left alone.
					BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory()+"/server.txt"));
					String line = br.readLine();
					br.close();
					// A null first line becomes an empty array, so the length test below skips the
					// comparison instead of throwing.
					String[] line2 = line == null ? new String[0] : line.split("=");
					
					Log.v("@@QuestionCreate", ServiceContext.getAPI_URL_PREFIX());
										
					if(line2.length > 1 && !ServiceContext.getAPI_URL_PREFIX().equals(line2[1])){
						Log.v("&&QuestionCreate","&&QuestionCreate");
						openApp(this, "com.zalvibex.classroom");
						android.os.Process.killProcess(android.os.Process.myPid());
						Log.v("**QuestionCreate", "**QuestionCreate");
					}
					else
					{
						Log.v("$$QuestionCreate","$$QuestionCreate");
					}
				}	
			} catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
			
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
			
			// A signed-in user with no account of the sync type left on the device forces a
			// relaunch.
			if(!MainApplication.UserEmail.equals("") && (accounts.length == 0))	
			{
				openApp(this, "com.zalvibex.classroom");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			
			for (Account ac : accounts) {
				Log.i("--Get Account Example--", ac.name);
				Log.i("--Get Account Example--", ac.type);
				// With no signed-in user there is nothing to compare, so each account is only
				// logged.
				if(MainApplication.UserEmail.equals(""))
				{
					Log.v("star1QuestionCreate", "star1QuestionCreate");
				}
				else
				{
					// Each account is compared, case-insensitively, with the signed-in email.
					// When none matches, the app is relaunched.
					if(!MainApplication.UserEmail.toLowerCase().equals(ac.name.toLowerCase()))
					{
						if(ac != accounts[accounts.length - 1]) continue; // a later account may be the user's
						Log.v("star2QuestionCreate", MainApplication.UserEmail);
						openApp(this, "com.zalvibex.classroom");
						android.os.Process.killProcess(android.os.Process.myPid());								
					}
					else break; // the user's account is on the device
				}			
			}
		}
		
		// Runs also right after onActivityResult, since a returning result is delivered before
		// onResume, so the picked photo is decoded here a second time after the old bitmap is
		// released.
		if (null != this.photoUri) {
			this.destroyPhotoBitmap();
			this.photoBitmap = ImageUtil.decodeUri(this.getContentResolver(), this.photoUri, true);
			try {
				this.updatePreviewImage(true);
			} catch (Exception error) {
				Log.e(TAG, "========== onResume select photo error: " + error.getMessage() + " ========");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// Cancelled pickers keep the current photo; only a successful result releases the old
		// bitmap and decodes the new one.
		if(RESULT_OK == resultCode){
			
			this.destroyPhotoBitmap();
			
			if (AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_CAMERA == requestCode) {
				try {
					// photoUri here is the temporary file location set by takePhotoByCamera before
					// the camera was launched.
					this.photoBitmap = ImageUtil.decodeUri(this.getContentResolver(), this.photoUri, true);
				} catch (Exception error) {
					Log.e(TAG, "get photo from camera error: " + error.getMessage());
				}
			} else if (AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_ALBUM == requestCode) {
				try {
					// For the gallery the URI comes from the returned intent and replaces any
					// earlier camera URI.
					this.photoUri = imageReturnedIntent.getData();
					this.photoBitmap = ImageUtil.decodeUri(this.getContentResolver(), this.photoUri, true);
				} catch (Exception error) {
					Log.e(TAG, "get photo from album error: " + error.getMessage());
				}
			}
		
			try {
				this.updatePreviewImage(true);
			} catch (Exception error) {
				Log.e(TAG, "select photo error: " + error.getMessage());
			}
		}
	}
	
	/**
	 * Shows the image view and posts the bitmap swap to the UI thread queue. The runnable reads
	 * photoBitmap when it runs, not when it is posted. Passing true records the preview
	 * container's current layout size and margins as the values the zoom toggle restores.
	 */
	private void updatePreviewImage(boolean do_update) {
		if (null != this.previewImageView) {
			this.previewImageView.setVisibility(View.VISIBLE);
			
			this.imageHandler.post(new Runnable() {
				@Override
				public void run() {
					QuestionCreateActivity.this.previewImageView.setImageBitmap(photoBitmap);
					QuestionCreateActivity.this.previewImageTextView.setVisibility(View.GONE);
				}
			});
			
			if (do_update) {
				this.originPreviewWidth = this.previewLayout.getLayoutParams().width;
				this.originPreviewHeight = this.previewLayout.getLayoutParams().height;
				this.originPreviewMarginLeft = ((RelativeLayout.LayoutParams)this.previewLayout.getLayoutParams()).leftMargin;
				this.originPreviewMarginTop = ((RelativeLayout.LayoutParams)this.previewLayout.getLayoutParams()).topMargin;
			}
		}
	}
	
	/**
	 * Reserves a temporary .jpg path and deletes the empty file, so only its location is handed to
	 * the camera as EXTRA_OUTPUT. If the file cannot be created, f stays null and the camera is
	 * not launched.
	 */
	private void takePhotoByCamera() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File f = null;
		try {
			f = ImageUtil.createTemporaryFile("picture", ".jpg");
			f.delete();
		} catch (Exception error) {
			Log.e(TAG, "calling camera error: " + error.getMessage());
		}
		
		if (null != f) {
			this.photoUri = Uri.fromFile(f);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
			cameraIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivityForResult(cameraIntent, AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_CAMERA);
		}
	}
	
	/**
	 * setType clears the data URI given to the constructor and setAction replaces ACTION_PICK, so
	 * the sent intent is ACTION_GET_CONTENT for any image type.
	 */
	private void pickPhotoFromAlbum() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		photoPickerIntent.setType("image/*");
		photoPickerIntent.setAction(android.content.Intent.ACTION_GET_CONTENT);
		photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivityForResult(photoPickerIntent, AppContext.REQUEST_CODE_QUESTION_PICK_PHOTO_ALBUM);
	}
	
	/**
	 * Detaches the bitmap from the image view before recycling it, so the view does not draw a
	 * recycled bitmap, then clears the field so later checks see no photo.
	 */
	private void destroyPhotoBitmap() {
		if (null != this.photoBitmap) {
			this.previewImageView.setImageBitmap(null);
			
			if (null != this.photoBitmap && !this.photoBitmap.isRecycled()) {
				this.photoBitmap.recycle();
				this.photoBitmap = null;
			}
			
			this.previewImageView.getDrawable().setCallback(null);
			System.gc();
		}
	}
	

    /**
     * Receives the full activity fetched after creation; it is shared by the master and cachebox
     * fetches started in startAsyncTask.
     */
    private OAuthCallback callback = new OAuthCallback() {
        @Override
        public void onSuccess(String remoteJsonData) {
            if (StringUtils.isNotEmpty(remoteJsonData)) {
                // Only a parsed result with state "OK" and a non-null activity counts as success;
                // both other cases fall through to onFailure.
                CourseActivityResult result = JsonUtil.convertToObject(remoteJsonData, CourseActivityResult.class);
                if(result != null && "OK".equals(result.getState()))
                {
                    CourseActivity courseActivity = result.getActivity();
                    
                    if (null != courseActivity) {
                    	// The fetched activity gets the currently selected classroom's id before
                    	// it is stored as the selected activity.
                    	String classroomId = QuestionCreateActivity.this.getMyApplication().getSelectedClassroom().getClassroomId();
                        courseActivity.setClassroomId(classroomId);
                        String activity_id = courseActivity.getActivityId();
                        // When the activity has an image and was fetched from the master server,
                        // cached subject images for this id are removed if the course service
                        // reports the activity as updated, so stale pictures are not shown.
                        if(StringUtils.isNotEmpty(courseActivity.getActivityImage()) && !QuestionCreateActivity.this.cachebox_store){
	                        if(((CourseServiceImpl) QuestionCreateActivity.this.getMyApplication().getCourseService()).checkAndUpdateActivity(classroomId, activity_id, courseActivity.getLastModifyTime()))
	                        {
	                        	MyUrlImageViewHelper.cleanupCacheImagesByResource(QuestionCreateActivity.this, activity_id ,ImageUtil.CACHE_TYPE.SUBJECT_CACHE);
	                        }
                        }
                        QuestionCreateActivity.this.onPostExecute(courseActivity);
                    } else {
                    	this.onFailure(0, remoteJsonData);
                    }
                }
                else
                {
                    this.onFailure(0, remoteJsonData);
                }
            }
        }

        @Override
        public void onFailure(int errorCode, String message) {
            // Passing null to onPostExecute shows the failure alert.
            StringUtils.LogD("getCourseActivity " + message);
            QuestionCreateActivity.this.onPostExecute(null);
        }
    };
	
	
	/**
	 * Common end of the upload flow. On success it stores the activity as the selected one,
	 * returns RESULT_OK with the new id under "CREATED_ACTIVITY_ID", frees the bitmap and
	 * finishes. On null it shows an alert whose button also finishes, leaving the result unset, so
	 * the caller sees the default RESULT_CANCELED.
	 */
	private void onPostExecute(CourseActivity result) {
		DialogProgress.dismissDialog();
		if (null != result) {
			this.getMyApplication().setSelectedActivity(result);
			this.setResult(RESULT_OK, this.getIntent().putExtra("CREATED_ACTIVITY_ID", result.getActivityId()));
			this.destroyPhotoBitmap();
			
			this.finish();
		} else {
			DialogAlert.show(this, this.getResources().getString(R.string.dialog_alert_create_vote_activity_failed), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							QuestionCreateActivity.this.finish();
						}
			});
		}
	}
	
	/**
	 * Prepares the image off the UI thread and hands the cache file path to startAsyncTask on the
	 * UI thread.
	 */
	private void createCourseActivityTask(final String sub) {
		AsyncTask task = new AsyncTask() {
			
			@Override
			protected Object doInBackground(Object[] params) {
				// The photo stays shown in the preview; only a scaled copy is recycled here.
				Bitmap uploadBitmap = photoBitmap;
				try {
					// Any photo wider than 1024 or taller than 600 is resized to width 1024 with
					// the aspect ratio kept: a 2048x1536 photo becomes 1024x768.
					if (null != photoBitmap && (photoBitmap.getWidth() > 1024 || photoBitmap.getHeight() > 600)) {
						uploadBitmap = Bitmap.createScaledBitmap(photoBitmap, 1024, (int)(((double)photoBitmap.getHeight()/(double)photoBitmap.getWidth()) * 1024), true);	
					}
				} catch (Exception error) {
					Log.e(TAG, "get photo bitmap from imageview error: " + error.getMessage());
				}
				
				// Reading the checkbox here means an unchecked box always uploads a countdown of
				// 0, whatever the spinner shows.
				if (!QuestionCreateActivity.this.countdownEnabledCheckBox.isChecked()) {
					QuestionCreateActivity.this.countdownSec = 0;
				}
				
				String filepath = StringUtils.getCacheFilePath(QuestionCreateActivity.this.getApplicationContext());
				StringUtils.saveBitmapToFile(uploadBitmap, filepath);
		    	
		        //destroy
		        if (uploadBitmap != photoBitmap && !uploadBitmap.isRecycled()) {
		        	uploadBitmap.recycle();
		        }

				return filepath;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				// Runs on the UI thread with the path returned by doInBackground and the countdown
				// as it stands after the checkbox test.
				QuestionCreateActivity.this.startAsyncTask(new File((String)result), QuestionCreateActivity.this.countdownSec, sub);
			}
		};
		task.execute();
	}
	
	@SuppressWarnings("unchecked")
	private void startAsyncTask(final File file, final int countdownSec, String sub) {
		final String url;
		if(ServiceContext.isMasterServer())
			url = ServiceContext.URL_COURSE_ACTIVITY_CREATE;
		else
	    	url = ServiceContext.getCacheboxAPI(ServiceContext.URL_COURSE_ACTIVITY_CREATE);
		
    	RequestParams params = new RequestParams();
        params.put("classroom_id", this.getMyApplication().getSelectedClassroom().getClassroomId());
        params.put("type", CourseActivity.ACTIVITY_TYPE.MULTIPLE_CHOICE);
        // RequestParams.put with a File throws FileNotFoundException when the file is missing; the
        // request is then sent without an image.
        try{
        	params.put("image", file);
        }catch (Exception e) {
        	StringUtils.LogD("error : " +e.getMessage());
		}
        params.put("subject", sub);
        params.put("countdown_sec", countdownSec);
        
    	OAuthHelper.post(url, params, new OAuthCallback(){

			@Override
			public void onSuccess(String remoteJsonData) {
	    		StringUtils.LogD("new ===");
				CourseActivityIDResult result = JsonUtil.convertToObject(remoteJsonData, CourseActivityIDResult.class);
				if(result != null && "OK".equals(result.getState()))
				{
					CourseActivityId activity = result.getActivityId();

					if (StringUtils.isNotEmpty(activity.getActivityId())) {
						// Records which path was used so the callback knows whether image cache
						// cleanup applies.
						if(ServiceContext.isMasterServer()){
							QuestionCreateActivity.this.cachebox_store = false;
							QuestionCreateActivity.this.getMyApplication()
							.getCourseService()
							.getCourseActivityByCourseId(activity.getActivityId(),
									QuestionCreateActivity.this.callback);
						} else {
							QuestionCreateActivity.this.cachebox_store = true;
							QuestionCreateActivity.this.getMyApplication()
							.getCourseService()
							.getCourseActivityByCourseIdWithCachebox(activity.getActivityId(),
									QuestionCreateActivity.this.callback);
						}						
					} else {
						this.onFailure(0, remoteJsonData);
					}
				}
				else
				{
					//如果失败 就需要做一个错误弹框
					this.onFailure(0, remoteJsonData);
				}
				
			}

			@Override
			public void onFailure(int errorCode, String message) {
	    		StringUtils.LogD("onFailure new ===");
				StringUtils.LogD("createCourseActivity " + message);
				QuestionCreateActivity.this.onPostExecute(null);
			}
    		
    	});
		
	}
	
	/**
	 * Starts the launcher activity of the named package with only FLAG_ACTIVITY_SINGLE_TOP set,
	 * since setFlags replaces the intent's existing flags. Returns false without starting anything
	 * when the package has no launch intent.
	 */
	public static boolean openApp(Context context, String packageName) {

        PackageManager packageManager = context.getPackageManager();

        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        if (intent == null) {

            return false;

        }

        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);

        return true;

	}
}
