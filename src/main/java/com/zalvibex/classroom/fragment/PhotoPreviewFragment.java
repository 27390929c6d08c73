package com.zalvibex.classroom.fragment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.ImageUtil;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;

/**
 * Fragment to exam photo and store it
 */
public class PhotoPreviewFragment extends AbsCustomFragment {
	
	/**
	 * TAG for debug and LOG
	 */
	private static final String TAG = MaterialListFragment.class.getName();
	
	/**
	 * image view for photo preview
	 */
	private ImageView previewImageView;
	
	/**
	 * button store this photo
	 */
	private Button submitButton;
	
	/**
	 * button cancel this photo preview
	 */
	private Button cancelButton;

	/**
	 * Bitmap for camera snapshot
	 */
	private Bitmap photoBitmap;
	
	/**
	 * UI Handler
	 */
	private Handler showNotifyHandler;
	
	/**
	 * Callback for web service
	 */
	private OAuthCallback callback = new OAuthCallback() {

		// Any response that does not parse as an OK state is treated as a failure with code 0.
		@Override
		public void onSuccess(String response) {
			// Both outcomes end in onPostExecute, which dismisses progress and schedules closing
			// the preview.
			if (JsonUtil.parseJsonStateIsOK(response)) {
				onPostExecute(true);
			} else {
				onFailure(0, response);
			}
		}

		@Override
		public void onFailure(int code, String msg) {
			StringUtils.LogD("drawit failed: " + msg);
			onPostExecute(false);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photo_peview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up through the activity's view tree, so the layout must be attached to the
		// activity.
		previewImageView = (ImageView) getActivity().findViewById(R.id.imageview_canvas_activity_photo_preview);

		// Get photo uri and get bitmap from URI
		String photoUriString = getArguments().getString("photo_uri");

		// With no photo_uri, or if decoding fails, photoBitmap stays null and the preview stays in
		// its layout visibility.
		if (photoUriString != null) {
			try {
				photoBitmap = ImageUtil.decodeUri(getActivity().getContentResolver(), Uri.parse(photoUriString), true);
				previewImageView.setVisibility(View.VISIBLE);
				previewImageView.setImageBitmap(photoBitmap);
			} catch (Exception e) {
				Log.e(TAG, "get photo from camera error: " + e.getMessage());
			}
		}

		// Set store button
		submitButton = (Button) getActivity().findViewById(R.id.button_save_photo);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disable all the controllable widgets
				toggleWidgets(false);

				// Upload picture to server
				photoStoreTask();
			}
		});

		// Set cancel button
		cancelButton = (Button) getActivity().findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleWidgets(false);

				((CanvasActivity) getActivity()).performClosePhotoPreviewTask();
			}
		});
		
		// Set show notify handler
		showNotifyHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		// Unhooks the drawable's callback so it keeps no reference to the destroyed view.
		if (previewImageView != null) {
			if (previewImageView.getDrawable() != null) {
				previewImageView.getDrawable().setCallback(null);
			}
		}

		// Recycled only once; the field is then cleared so later code sees null.
		if (photoBitmap != null && !photoBitmap.isRecycled())
			photoBitmap.recycle();
		photoBitmap = null;

		super.onDestroy();
	}
	
	@Override
	public void notifyContentDataChanged() {
	}

	/**
	 * Disable/Enable all the widgets
	 * @param is_enabled - flag for if enable or disable widgets
	 */
	private void toggleWidgets(boolean is_enabled) {
		// Widgets
		submitButton.setEnabled(is_enabled);
		cancelButton.setEnabled(is_enabled);
	}

	/**
	 * Do after store picture to server
	 *
	 * @param result - whether the upload succeeded
	 */
	private void onPostExecute(Boolean result) {
		// Dismisses the dialog shown in the upload task's onPreExecute.
		DialogProgress.dismissDialog();
		if (result) {
			Crouton.makeText(getActivity(), getString(R.string.dialog_alert_photo_saved), Style.INFO)
					.setConfiguration(new Configuration.Builder().setInAnimation(R.anim.notification_fade_in).setOutAnimation(R.anim.notification_fade_out).setDuration(1000).build())
					.show();
		} else {
			Crouton.makeText(getActivity(), getString(R.string.dialog_alert_photo_save_failed), Style.ALERT)
					.setConfiguration(new Configuration.Builder().setInAnimation(R.anim.notification_fade_in).setOutAnimation(R.anim.notification_fade_out).setDuration(1000).build())
					.show();
		}

		// Waits 2000 ms, longer than the 1000 ms notice, before closing the preview; nothing is
		// closed if the fragment is gone by then.
		showNotifyHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null)
					((CanvasActivity) getActivity()).performClosePhotoPreviewTask();
			}
		}, 2000);

	}

	/**
	 * Store photo to server
	 */
	private void photoStoreTask() {
		// Scaling and file writing run in the background; the upload call is started back on the
		// UI thread.
		AsyncTask task = new AsyncTask() {

			@Override
			protected void onPreExecute() {
				DialogProgress.show(getActivity(), getResources().getString(R.string.dialog_progress_photo_upload));
			}

			@Override
			protected Object doInBackground(Object[] params) {
				Bitmap uploadBitmap = null;

				try {
					if (photoBitmap != null) {
						// Only images wider than 1024 or taller than 600 are scaled, always to
						// width 1024 keeping the aspect ratio, e.g. 2048x1536 becomes 1024x768.
						// Smaller images leave uploadBitmap null.
						if (photoBitmap.getWidth() > 1024 || photoBitmap.getHeight() > 600) {
							uploadBitmap = Bitmap.createScaledBitmap(photoBitmap, 1024, (int) ((double) photoBitmap.getHeight() / (double) photoBitmap.getWidth() * 1024), true);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "get photo bitmap from imageview error: " + e.getMessage());
				}

				// get cache file path and save bitmap to this file
				String filepath = StringUtils.getCacheFilePath(getActivity().getApplicationContext());
				// A photo that needed no scaling is written as it is.
				StringUtils.saveBitmapToFile(uploadBitmap != null ? uploadBitmap : photoBitmap, filepath);

				if (uploadBitmap != null && !uploadBitmap.isRecycled()) {
					// The scaled copy is freed after it is written; photoBitmap itself stays for
					// the preview.
					uploadBitmap.recycle();
				}

				return filepath;
			}

			@Override
			protected void onPostExecute(Object result) {
				// The result is the cache file path returned by doInBackground.
				getMyApplication().getCourseService().uploadCanvas(getMyApplication().getSelectedClassroom().getClassroomId(), 
						getMyApplication().getSelectedSlide(), new File((String) result), callback);
			}
		};
		task.execute();
	}
}
