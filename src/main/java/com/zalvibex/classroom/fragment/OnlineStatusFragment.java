/*
 * Shows which students of the selected classroom have arrived. Once the views are found, it asks
 * the course service for online student info and passes itself as the callback. The service
 * answers through setServerData, which keeps a non-null result in studentInfo and then calls
 * endRequest. endRequest fills the count text and the student grid from studentInfo, or shows an
 * error alert while studentInfo is still null.
 */
package com.zalvibex.classroom.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvibex.classroom.R;
import com.zalvibex.classroom.ServerDataCallback;
import com.zalvibex.classroom.adapter.StudentInfoAdapter;
import com.zalvibex.classroom.model.remote.StudentInfo;
import com.zalvibex.classroom.ui.dialog.DialogAlert;

public class OnlineStatusFragment extends AbsCustomFragment implements ServerDataCallback {
	
	/**
	 * Grid view to show all students who are ready
	 */
	private GridView studentGridView;
	
	/**
	 * Text view to show arrived student count
	 */
	private TextView arrivedCountTextView;
	
	/**
	 * Student arrival info
	 */
	private StudentInfo studentInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tools_online_status, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	arrivedCountTextView = (TextView) getView().findViewById(R.id.textview_student_info);
    	
    	studentGridView = (GridView) getView().findViewById(R.id.gridview_student_info);
    	
    	// The request goes out only after both views are looked up, because endRequest writes to
    	// them when the answer comes back.
    	getOnlineStudentInfoFromServer();
	}
	
	@Override
	public void notifyContentDataChanged() {
	}
	
	/**
     * Asynchronously try to get student list
     */
    private void getOnlineStudentInfoFromServer() {
    	// Needs a selected classroom to be set, since its id picks the students whose status is
    	// fetched; the answer arrives later through setServerData.
    	getMyApplication().getCourseService()
    	.getOnlineStudentInfo(getMyApplication().getSelectedClassroom().getClassroomId(), 
    			this);
    }
    
    private void endRequest() {
    	if (studentInfo != null) {
    		// The format string gets the arrived count first and the total second; for example, 12
    		// arrived out of 30 fills it with 12 and 30.
    		arrivedCountTextView.setText(String.format(getResources()
        			.getString(R.string.button_show_absent_students), 
        			studentInfo.getArrivedCount(), 
        			studentInfo.getStudentCount()));
    		
    		studentGridView.setAdapter(new StudentInfoAdapter(getActivity(),
    				studentInfo.getStudentList()));
    	}
    	else {
    		DialogAlert.show(getActivity(), getResources()
    				.getString(R.string.dialog_alert_check_session_info_error), null);
    	}
    }

	@Override
	public void setServerData(Object serverData) {
		// Nothing is shown when getMyApplication() returns null. A null serverData leaves any
		// earlier studentInfo in place, so endRequest then shows that earlier info, or the alert
		// if there was none.
		if (getMyApplication() != null) {
			if (serverData != null) {
				studentInfo = (StudentInfo)serverData;
			}
			endRequest();
		}
	}
}
