package com.zalvibex.classroom.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsCanvasActivity;
import com.zalvibex.classroom.activity.AbsCircleLayoutInfraActivity;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.activity.SimpleCanvasActivity;
import com.zalvibex.classroom.activity.SimpleCanvasActivityStudent;
import com.zalvibex.classroom.adapter.MaterialAdapter;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.service.BroadcastService;
import com.zalvibex.classroom.ui.dialog.ConfirmedDialogCallback;
import com.zalvibex.classroom.ui.dialog.DialogAlert;
import com.zalvibex.classroom.ui.dialog.DialogConfirm;
import com.zalvibex.classroom.ui.dialog.DialogProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to show material list
 */
public class MaterialListFragment extends AbsCustomFragment {
	
	/**
	 * TAG for debug and LOG
	 */
	private static final String TAG = MaterialListFragment.class.getName();
	
	/**
	 * ListView for material list
	 */
	private ListView materialListView;

	/**
	 * classroom object list
	 */
	private List<Classroom> classroomList = new ArrayList<Classroom>();
	
	/**
	 * Handler to update UI
	 */
	private Handler updateHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching; the fragment manager adds the view to the container itself.
		return inflater.inflate(R.layout.fragment_material_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		// Created on the main thread here, so the runnable posted from onPostExecute runs on the
		// UI thread.
		updateHandler = new Handler();
		// Looked up through the activity's view tree, so the fragment's view must already be
		// attached; this is why the lookup waits for onActivityCreated.
		materialListView = (ListView) getActivity().findViewById(R.id.listview_material_list);
		
		// The last adapter argument is false for teachers and true for every other role; both
		// adapters share classroomList, so later refreshes only need notifyDataSetChanged.
		if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole())
			// Create an array adapter for the material list view
			materialListView.setAdapter(new MaterialAdapter(getActivity(), R.layout.listview_data_item_row, classroomList,false));
		else
			// Create an array adapter for the material list view
			materialListView.setAdapter(new MaterialAdapter(getActivity(), R.layout.listview_data_item_row, classroomList, true));
		
		// Handling item clicked event
		materialListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Widgets stay disabled until a branch below re-enables them; the teacher canvas
				// branch and the fallback warning leave them disabled.
				toggleWidgets(false);
				// Reads the item from the adapter rather than classroomList, so the clicked
				// position maps to what is shown.
				performChangeMaterialTask((Classroom) materialListView.getAdapter().getItem(position));
			}
		});
		
		// The progress dialog stays up until UpdateMaterialsTask.onPostExecute dismisses it.
		DialogProgress.show(getActivity(), getResources().getString(R.string.dialog_progress_preparing));
		
		notifyContentDataChanged();
		
	}
	
	@Override
	public void notifyContentDataChanged() {
		// Fetch material list from server
		getMaterialFromServer();
	}

	/**
	 * Disable/Enable all the widgets
	 * 
	 * @param is_enabled - flag for if enable or disable widgets
	 */
	private void toggleWidgets(boolean is_enabled) {
		// Widgets
		materialListView.setEnabled(is_enabled);

		// Change widgets status from activity
		((AbsCircleLayoutInfraActivity) getActivity()).toggleToolboxMode(is_enabled);
	}

	/**
	 * After selecting a material, either change material in the current activity or hand it back to the calling activity
	 */
	private void performChangeMaterialTask(final Classroom result) {
		// A null item only shows an alert; the selected classroom is left unchanged.
		if (result != null) {

			// Order matters: this check runs first, so an activity that is also one of the later
			// types takes this branch.
			if (getActivity() instanceof AbsCanvasActivity) {
				// Selection is stored before the reload so the reloaded activity reads the new
				// classroom. The students still poll the channel being left.
				BroadcastService lastChannel = getMyApplication().getBroadcastService();
				getMyApplication().setSelectedClassroom(result);
				if (AppContext.USER_ROLE.TEACHER == getMyApplication()
						.getLoginUser().getUserRole())
					// currently at canvasActivity, do reload data
					((AbsCustomActivity) getActivity()).performChangeMaterialTask(lastChannel);
				else 
					((AbsCustomActivity) getActivity()).reloadActivity();
				
			} else if (getActivity() instanceof QuestionShowingActivity) {
				// if in action flow activity(means play question_type action task now), do question_show next action task for material change
				toggleWidgets(true);
				((QuestionShowingActivity)getActivity()).showConfirmQuestionDialog(Activity.RESULT_OK, AppContext.ACTION_NEXT_TYPE.MATERIAL_CHANGE, new ConfirmedDialogCallback() {
					// The selection is changed only if the user confirms the dialog.
					@Override
					public void execute() {
						getMyApplication().setSelectedClassroom(result);
					}
				});
			} else if (getActivity() instanceof SimpleCanvasActivity) {
				// show confirm dialog first and then continue execute material_change next action task
				DialogConfirm.show(getActivity(), getResources().getString(R.string.dialog_subject_confirm_exit_board), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons store the selection and set a RESULT_OK result carrying
						// NEXT_ACTION = MATERIAL_CHANGE; only this one finishes the activity.
						dialog.dismiss();

						getMyApplication().setSelectedClassroom(result);

						Bundle b = new Bundle();
						// The calling activity reads this key to know which follow-up action to
						// run.
						b.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.MATERIAL_CHANGE);
						getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(b));
						((AbsCustomActivity) getActivity()).performChangeMaterialTask();
						getActivity().finish();

					}
				}, getResources().getString(R.string.button_confirm_exit_board_without_save), null, null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This button stores the board before changing material and does not call
						// finish.
						getMyApplication().setSelectedClassroom(result);

						Bundle b = new Bundle();
						b.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.MATERIAL_CHANGE);
						getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(b));
						((AbsCustomActivity) getActivity()).storeSimpleCanvas();
						((AbsCustomActivity) getActivity()).performChangeMaterialTask();
					}
				}, getResources().getString(R.string.button_confirm_exit_board_with_save), true);
				// Runs right after the dialog is shown, not after a choice, so widgets are enabled
				// again while the dialog is open.
				toggleWidgets(true);

			} else if (getActivity() instanceof SimpleCanvasActivityStudent) {
				// if in the student simple canvas activity, do the simpleCanvas next action task for material change
				toggleWidgets(true);
				// Same result contract as the simple canvas branch, without a confirmation.
				getMyApplication().setSelectedClassroom(result);
				Bundle b = new Bundle();
				b.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.MATERIAL_CHANGE);
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(b));
				getActivity().finish();
			} else {
				// Any other host activity gets a log entry only; the list stays disabled.
				Log.w(TAG, "can't find any activity here in activitiesListFragment for vote action");
			}
		} else {
			// Give a warning and leave
			DialogAlert.show(getActivity(), getResources().getString(R.string.dialog_message_no_material_info), null);
		}
	}
	
	/**
	 * Get material list
	 * 
	 * @return ListView object
	 */
	public ListView getMaterialListView() {
		return materialListView;
	}
	
	/**
	 * Asynchronously get materials from server
	 */
	private void getMaterialFromServer(){
		// A new task per call; each fetches into its own list and, when it ends, puts it in
		// classroomList on the UI thread.
		new UpdateMaterialsTask().execute();
	}
	
	/**
	 * Update material list background task
	 */
	private class UpdateMaterialsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Materials fetched by this task; classroomList takes them on the UI thread
		 */
		private List<Classroom> fetchedList = new ArrayList<Classroom>();

		@Override
		protected Void doInBackground(Void... params) {
			// A null application means the fragment is no longer attached, so the fetch is
			// skipped.
			if (getMyApplication() != null){
				// Fetched into the task's own list; the list the adapter shows is changed only on
				// the UI thread, together with the adapter's notification.
				getMyApplication().getCourseService().getMaterialListByCourseId(getMyApplication().getSelectedCourseChapter().getCourseChapterId(), 
						fetchedList, getMyApplication().IS_STUDY_MODE,getMyApplication());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getMyApplication() != null){
				// Dismissed even when the fetch returned nothing.
				DialogProgress.dismissDialog();
				// An empty result notifies the adapter too, so no earlier rows stay on screen.
				if (classroomList != null) {
					
					updateHandler.post(new Runnable(){

						@Override
						public void run() {
							classroomList.clear();
							classroomList.addAll(fetchedList);
							((ArrayAdapter<Classroom>) getMaterialListView().getAdapter()).notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
}
