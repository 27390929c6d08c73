/*
 * Handles a broadcast that starts an exam. performAction selects the activity named by activityID,
 * loading it and closing any open student question screen when it differs from the current one. It
 * sends an empty message only when the selected activity then matches that ID. handleMessage
 * starts the exam on a teacher's QuestionShowingActivity or marks a student's question screen
 * started; a student on any other screen enters the course activity with start info.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivityStudent;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.QuestionActivityInfo;

import org.json.JSONObject;

/**
 * 接收考试开始广播信息处理
 */
public class ActivityStartHandler extends AbsBroadcastHandler {
    
    private static final String TAG = ActivityStartHandler.class.getSimpleName();

    @Override
    public void performAction() {
    	boolean retFlag = false;
    	
		JSONObject jsonObj = getBroadcastInfo().getJsonContent();
		if (jsonObj != null) {
			try {
				CourseActivity courseActivity = getMyApplication().getSelectedActivity();
				String activityId = jsonObj.getString("activityID");
				// As in the result handler, an open student question screen belongs to another
				// activity here, so it is finished before the new one is loaded and selected.
				if (courseActivity == null || !courseActivity.getActivityId().equals(activityId)) {
					if (getCurrentActivityContext() instanceof QuestionShowingActivityStudent) {
						getCurrentActivityContext().finish();
					}
					
					courseActivity = getMyApplication().getCourseService().getCourseActivityByCourseIdSynchronized(
							getMyApplication().getSelectedClassroom().getClassroomId(), activityId, getMyApplication());
					
					getMyApplication().setSelectedActivity(courseActivity);
					
					checkCourseMaterial(getMyApplication().getSelectedCourseChapter().getCourseChapterId(), jsonObj.getString("channelID"));
				}
				// Comparing the ID again covers a lookup that returned null, which must not start
				// anything.
				if (courseActivity != null && courseActivity.getActivityId().equals(activityId))
					retFlag = true;
			}
			catch(Exception e) {
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
			}
		}
		
		if (retFlag) {
			sendEmptyMessage(1);
		}
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
    	// NOP
    }

	@Override
	public void handleMessage(Message msg) {
		try {
			// 執行題目
			if (AppContext.USER_ROLE.TEACHER == MainApplication.getLoginUser().getUserRole()) {
				if (getCurrentActivityContext() instanceof QuestionShowingActivity) {
					// 更新當前題目activity(QuestionShowingActivity)的狀態 
					((QuestionShowingActivity) getCurrentActivityContext()).startExamine(true);
				}
			}
			else {
				if (getCurrentActivityContext() instanceof QuestionShowingActivityStudent) {
					// 更新當前題目activity(QuestionShowingActivityStudent)的狀態 
					if (!((QuestionShowingActivityStudent) getCurrentActivityContext()).isExamineStarted() &&
							!((QuestionShowingActivityStudent) getCurrentActivityContext()).isExamineFinished()) {
						((QuestionShowingActivityStudent) getCurrentActivityContext()).setExamineStarted();
					}
				}
				else {
					enterCourseActivity(new QuestionActivityInfo(true, false));
				}
			}
		}
		catch(Exception e) {
			// Errors are logged with their stack trace and otherwise dropped.
			Log.e(TAG, "some error occured: " + e.getMessage());
			e.printStackTrace();
		}
	}

}
