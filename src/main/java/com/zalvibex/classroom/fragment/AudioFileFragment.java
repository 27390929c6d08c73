/*
 * Lets the user start and stop a screen-capture recording run by ScreenCaptureService, and play
 * back the video file that belongs to the selected course chapter. The buttons' labels and enabled
 * states follow ScreenCaptureService.isStarted(), both when the fragment is built and after each
 * action. Stopping hands the saved file to VideoFileUpdateHandler on a background thread. Replay
 * adds a VideoView to the layout, and the stop button removes it again. The stop button's
 * visibility is the shared flag that tells whether a replay is on screen.
 */
package com.zalvibex.classroom.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ScreenCaptureContext;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.handler.VideoFileUpdateHandler;
import com.zalvibex.classroom.service.android.ScreenCaptureService;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;

import java.io.File;

public class AudioFileFragment extends AbsCustomFragment {

	private Button startButton;
	private Button replayButton;
	private Button stopButton;

	private VideoView videoView;
	private VideoFileUpdateHandler fileHandler;

	private String outFileName;

	private Handler checkServiceHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tools_audio_file, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		checkServiceHandler = new Handler();
		// The path is built once here, from the chapter selected at this moment, and every later
		// replay and existence check uses it.
		outFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + ScreenCaptureContext.getVideoFilePath(getMyApplication().getSelectedCourseChapter().getCourseChapterId());

		fileHandler = new VideoFileUpdateHandler((AbsCustomActivity)getActivity() );

		startButton = (Button) getActivity().findViewById(R.id.button_audio_file_stop_and_save);
		replayButton = (Button) getActivity().findViewById(R.id.button_audio_file_replay);
		stopButton = (Button) getActivity().findViewById(R.id.button_audio_file_stop_play);

		// Starts from the service's live state, so a fragment rebuilt while recording shows the
		// stop label and blocks replay.
		if(ScreenCaptureService.isStarted() )
		{
			startButton.setText( getResources().getString(R.string.button_video_stop_record) );
			replayButton.setEnabled(false);
		}
		else
		{
			startButton.setText( getResources().getString(R.string.button_video_start_record) );
			replayButton.setEnabled(true);
		}

		startButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The branch follows the service's actual state, not the button's label, so a
				// stale label cannot start a second recording.
				if( ScreenCaptureService.isStarted() )
				{
					DialogConfirm.show(
							getActivity(), 
							getResources().getString(R.string.dialog_confirm_stop_record),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();

									DialogProgress.show(
											getActivity(), 
											getResources().getString(R.string.dialog_waitting_process_data) );

									// The label and replay button are reset at once after
									// stopService, without waiting to confirm the service has
									// stopped.
									getActivity().stopService(new Intent(getActivity(), ScreenCaptureService.class));

									startButton.setText( getResources().getString(R.string.button_video_start_record) );
									replayButton.setEnabled(true);

									// performAction runs on a new plain thread, off the UI thread,
									// after the progress dialog is already showing.
									new Thread()
									{
										public void run()
										{
											fileHandler.performAction();
										}
									}.start();
								}
							}, null, true);
				}
				else
				{
					DialogConfirm.show(
							getActivity(), 
							getResources().getString(R.string.dialog_confirm_start_record),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();

									getActivity().startService(new Intent(getActivity(), ScreenCaptureService.class));
									// Both buttons stay disabled until the delayed check below
									// runs 500 ms later, so the start action cannot be tapped
									// twice meanwhile.
									startButton.setEnabled(false);
									replayButton.setEnabled(false);

									// check shortly afterwards whether the capture service really started
									checkServiceHandler.postDelayed(
										new Runnable()
										{
											public void run()
											{
												// Nothing to update once the fragment has left its activity.
												if( getActivity() == null )
													return;
												// On success only the start button comes back,
												// relabelled as stop, and replay stays disabled
												// while recording. On failure both buttons are
												// re-enabled and an error alert is shown.
												if( ScreenCaptureService.isStarted() )
												{
													startButton.setEnabled(true);
													startButton.setText( getResources().getString(R.string.button_video_stop_record) );
												}
												else
												{
													startButton.setEnabled(true);
													replayButton.setEnabled(true);

													DialogAlert.show(
														getActivity(), 
														getResources().getString(R.string.dialog_alert_record_error),
														null);
												}
											}
										},
										500);
								}
							}, null, true);
				}
			}
		});

		replayButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Playback is refused while a recording runs, even though the replay button is
				// normally disabled then.
				if( ScreenCaptureService.isStarted() )
				{
					DialogAlert.show(
							getActivity(), 
							getResources().getString(R.string.dialog_alert_play_video_denied),
							null);
				}
				else 
				{
					// Replay needs the file at outFileName to exist; otherwise an alert is shown
					// and no view is created.
					if( (new File(outFileName) ).exists() )
					{
						// Each replay creates a new VideoView and assigns it to the field; a replay
						// still showing is first stopped and removed, as the stop button does.
						if( stopButton.getVisibility() == View.VISIBLE )
							stopButton.performClick();
						videoView = new VideoView(getActivity());
		                RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(
		                    RelativeLayout.LayoutParams.WRAP_CONTENT,
		                    RelativeLayout.LayoutParams.WRAP_CONTENT );
		                videoViewParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		                videoViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		                // RelativeLayout margins are in pixels; here they pull the centred view 50
		                // px from the right and 135 px from the bottom.
		                videoViewParams.rightMargin = 50;
		                videoViewParams.bottomMargin = 135;
		                RelativeLayout rllayout = (RelativeLayout) getActivity().findViewById(R.id.fragment_tools_audio_file_layout);
		                rllayout.addView(videoView, videoViewParams);

						videoView.setVideoPath(outFileName);
						videoView.requestFocus();
						videoView.start();

						// Shown only while a VideoView is attached; the check above relies on this
						// to remove an earlier replay first.
						stopButton.setVisibility(View.VISIBLE);
					}
					else
					{
						DialogAlert.show(
								getActivity(), 
								getResources().getString(R.string.dialog_alert_no_video_can_be_play),
								null); 
					}
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Stops the VideoView most recently assigned to the field and detaches it from the
				// same layout it was added to.
				videoView.stopPlayback();

                RelativeLayout rllayout = (RelativeLayout) getActivity().findViewById(R.id.fragment_tools_audio_file_layout);
                rllayout.removeView(videoView);

				stopButton.setVisibility(View.INVISIBLE);
			}
		});

		// Runs after all listeners are set and overrides the enabled states chosen above, so
		// without mounted external storage neither recording nor replay can be started.
		String sdcardState = Environment.getExternalStorageState();
		if (! Environment.MEDIA_MOUNTED.equals(sdcardState)) 
		{
			startButton.setEnabled(false);
			replayButton.setEnabled(false);

			DialogAlert.show(
					getActivity(), 
					getResources().getString(R.string.dialog_alert_video_no_extra_memory),
					null); 
		}
	}

	/**
	 * Left empty, as this screen shows no content data that needs refreshing.
	 */
	@Override
	public void notifyContentDataChanged() {
	}

}
