/*
 * Lists the course activities of the selected classroom, fetched from the server, and lets the
 * user open one or start a new vote. Loading begins in onActivityCreated behind a progress dialog:
 * getActivityFromServer clears the shared list and requests it with OAuthHelper, the callback
 * fills it on an OK reply, and endGetData dismisses the dialog, refreshes the adapter and shows
 * the vote button. Tapping an item disables the widgets and resolves the activity on a background
 * task. Both that result and the vote button then branch on the host type, CanvasActivity,
 * QuestionShowingActivity or SimpleCanvasActivity, to launch a screen, ask for confirmation or
 * leave the board.
 */
package com.zalvibex.classroom.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.QuestionCreateActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.activity.SimpleCanvasActivity;
import com.zalvibex.classroom.adapter.CourseActivityAdapter;
import com.zalvibex.classroom.model.ActivityListResult;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.remote.CourseActivityInfo;
import com.zalvibex.classroom.ui.dialog.ConfirmedDialogCallback;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * course activities list fragment
 */
public class ActivitiesListFragment extends AbsCustomFragment {
	
	private static final String TAG = ActivitiesListFragment.class.getName();
	
	private ListView activityListView;
	
	private Button voteButton;
	
	/**
	 * This list is handed to the adapter by reference, so clearing or filling it changes the rows
	 * once notifyDataSetChanged is called.
	 */
	private List<CourseActivity> activityList;
	
	public ActivitiesListFragment() {
		
		activityList = new ArrayList<CourseActivity>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fragment_activity_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// The list is looked up in the host activity's views, not the fragment's own view; if the
		// list isn't there, none of the setup below runs and nothing is loaded.
		activityListView = (ListView) getActivity().findViewById(R.id.listview_activities_list_list);
		
		if (activityListView != null) {
		
			activityListView.setAdapter(new CourseActivityAdapter(getActivity(), R.layout.listview_data_item_row, 
					activityList));
			
			activityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// disable all widgets
					toggleWidgets(false);
					// The tapped row's activity id is the only input to the task; the widgets stay
					// disabled until the task's result is handled.
					new ChangeActivityTask().execute(((CourseActivity) activityListView.getAdapter().getItem(position)).getActivityId());
				}
			});
			
			voteButton = (Button) getActivity().findViewById(R.id.button_activities_create_vote);
			
			voteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The action depends on which activity hosts this fragment; an unknown host
					// only logs a warning and leaves the widgets disabled state unchanged.
					if (getActivity() instanceof CanvasActivity) {
						
						
						// Opens question creation with a request code the host can match when the
						// result comes back.
						getActivity().startActivityForResult(new Intent(getActivity(), QuestionCreateActivity.class), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION_CREATE);
						toggleWidgets(true);
						
					} else if (getActivity() instanceof QuestionShowingActivity) {
						
						// enable all widgets
						toggleWidgets(true);
						
						((QuestionShowingActivity) getActivity()).showConfirmQuestionDialog(Activity.RESULT_OK, 
								AppContext.ACTION_NEXT_TYPE.ACTIVITY_CREATE, null);
						
					} else if (getActivity() instanceof SimpleCanvasActivity) {
						
						// Asks whether to leave the board with or without saving; both choices
						// report ACTIVITY_CREATE to the caller.
						DialogConfirm.show(getActivity(), 
								getResources().getString(R.string.dialog_subject_confirm_exit_board), 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										// simply discard changes
										dialog.dismiss();
										
										// The calling screen learns the next step from the
										// NEXT_ACTION extra of the result intent.
										Bundle bundle = new Bundle();
										bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.ACTIVITY_CREATE);
										getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
										getActivity().finish();
									}
									
								},
								getResources().getString(R.string.button_confirm_exit_board_without_save), 
								null, 
								null, 
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Unlike the discard choice, this path neither dismisses
										// nor finishes here; it sets the result and hands over to
										// storeSimpleCanvas.
										Bundle bundle = new Bundle();
										bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.ACTIVITY_CREATE);
										getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
										
										((SimpleCanvasActivity) getActivity()).storeSimpleCanvas();
									}
									
								},
								getResources().getString(R.string.button_confirm_exit_board_with_save),
								true);
						
						toggleWidgets(true);
					} else {
						
						Log.w(TAG, "can't find any activity here in activitiesListFragment for vote action");
					}
					
				}
			});
			
			// The dialog is dismissed in endGetData once the request succeeds or fails, as long as
			// the fragment is still attached.
			DialogProgress.show(getActivity(), getResources().getString(R.string.dialog_progress_preparing));
			notifyContentDataChanged();
		}
	}
	
	
	/*******************
	 * override methods
	 *******************/
	
	@Override
	public void notifyContentDataChanged() {
		
		getActivityFromServer();
	}
	
	
	/*****
	 * Customized methods
	 */
	
	private void toggleWidgets(boolean is_enabled) {
		
		// Also switches the host's toolbox mode, so the host must be an
		// AbsCircleLayoutInfraActivity or the cast fails.
		activityListView.setEnabled(is_enabled);
		voteButton.setEnabled(is_enabled);
		
		((AbsCircleLayoutInfraActivity) getActivity()).toggleToolboxMode(is_enabled);
	}
	
	
	/**********
	 * get set methods
	 */
	public List<CourseActivity> getActivityList() {
		return activityList;
	}
	
	private void getActivityFromServer() {
		
		if (getMyApplication() != null) {
			
			// Cleared before the request so a reload replaces the rows instead of appending to
			// them; the adapter is only told in endGetData.
			getActivityList().clear();
		
			String classRoomId = getMyApplication().getSelectedClassroom().getClassroomId();
			
			// For example, classroom id 42 gives URL_COURSE_ACTIVITY_LIST followed by
			// "?classroom_id=42".
			String url = ServiceContext.URL_COURSE_ACTIVITY_LIST
					+ "?classroom_id="
					+ classRoomId;
			OAuthHelper.get(url,
					new OAuthCallback() {
	
						@Override
						public void onSuccess(String result) {
	
							// The reply can arrive after the fragment is detached; the application
							// check then skips all list and dialog work.
							if (getMyApplication() != null) {
								
								if (StringUtils.isNotEmpty(result)) {
	
									ActivityListResult activityListResult = JsonUtil
											.convertToObject(result,
													ActivityListResult.class);
										
									// Items are added only for a state of exactly "OK" with
									// non-empty activity info; any other reply, or empty text,
									// leaves the list empty but still ends loading.
									if (activityListResult != null
											&& "OK".equals(activityListResult.getState())) {
										CourseActivityInfo activityInfo = activityListResult.getActivityInfo();
										if (activityInfo != null
												&& !activityInfo.isActivityEmpty()) {
											getActivityList().addAll(activityInfo.getActivityList());
										}
									}
								}
								
								endGetData();
							}
						}
	
						@Override
						public void onFailure(int errorCode, String msg) {
	
							// A failure shows no message; the list stays empty and loading ends as
							// usual.
							if (getMyApplication() != null) {
								endGetData();
							}
						}
					});
		}
	}
	
	private void endGetData() {
		if (getMyApplication() != null) {
			DialogProgress.dismissDialog();
			((ArrayAdapter<CourseActivity>) activityListView.getAdapter()).notifyDataSetChanged();
			// Made visible after every load, whatever the outcome.
			voteButton.setVisibility(View.VISIBLE);
		}
	}
	

	/***********************************
	 * inner class
	 **********************************/
	private class ChangeActivityTask extends AsyncTask<String, Void, CourseActivity> {

		/**
		 * Runs on the UI thread with the activity resolved in doInBackground; a null result shows
		 * the no-info alert.
		 */
		@Override
		protected void onPostExecute(final CourseActivity result) {
			
			if (result != null) {
				
				if (getActivity() instanceof CanvasActivity) {
					
					
					// The selection is stored in the application before the question screen
					// starts.
					getMyApplication().setSelectedActivity(result);
					
					((AbsCustomActivity) getActivity()).performActivityShowingTask(false);
					
					// The widgets are enabled again right after launching, so the list is usable
					// when this screen returns.
					getActivity().startActivityForResult(new Intent(getActivity(), QuestionShowingActivity.class), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION);
					toggleWidgets(true);
				} else if (getActivity() instanceof QuestionShowingActivity) {
					
					// enable all widgets
					toggleWidgets(true);
					
					((QuestionShowingActivity) getActivity()).showConfirmQuestionDialog(Activity.RESULT_OK, 
							AppContext.ACTION_NEXT_TYPE.ACTIVITY_CHANGE, 
							
							new ConfirmedDialogCallback() {

								// Only with this host is the new selection deferred until the user
								// confirms in the dialog.
								@Override
								public void execute() {
									
									// replace the selected activity once confirmed
									getMyApplication().setSelectedActivity(result);
								}
							});
					
				} else if (getActivity() instanceof SimpleCanvasActivity) {
					
					DialogConfirm.show(getActivity(), 
							getResources().getString(R.string.dialog_subject_confirm_exit_board), 
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									// simply discard changes
									dialog.dismiss();
									
									((SimpleCanvasActivity) getActivity()).
										getDrawView().recycleBitmap();
									
									// The discarded drawing's bitmap is recycled first, then the
									// new activity is selected and the caller is told
									// ACTIVITY_CHANGE.
									getMyApplication().setSelectedActivity(result);
									Bundle bundle = new Bundle();
									bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.ACTIVITY_CHANGE);
									getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
									getActivity().finish();
								}
								
							},
							getResources().getString(R.string.button_confirm_exit_board_without_save), 
							null, 
							null, 
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									
									// Saving path: the selection and result are set before
									// storeSimpleCanvas, and finishing is not done here.
									getMyApplication().setSelectedActivity(result);
									Bundle bundle = new Bundle();
									bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.ACTIVITY_CHANGE);
									getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
									((SimpleCanvasActivity) getActivity()).storeSimpleCanvas();
								}
								
							},
							getResources().getString(R.string.button_confirm_exit_board_with_save),
							true);
					
					toggleWidgets(true);
					
				} else {
					
					Log.w(TAG, "can't find any activity here in activitiesListFragment");
				}
				
			} else {
				
				DialogAlert.show(getActivity(), getResources().getString(R.string.dialog_message_no_activity_info), null);
				
				// enable all widgets
				toggleWidgets(true);
			}
		}

		@Override
		protected CourseActivity doInBackground(String... params) {
			
			// Blocks on the service call using the selected classroom's id and the tapped activity
			// id in params[0].
			return getMyApplication().getCourseService().getCourseActivityByCourseIdSynchronized(
									getMyApplication().getSelectedClassroom().getClassroomId(), params[0], getActivity());
		}
	}
	
}
