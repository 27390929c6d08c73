/*
 * Handles a broadcast that switches the class to a question or task. performAction looks up the
 * activity named by activityID in the selected classroom, selects it and checks course material
 * for the channel. Only when the lookup succeeds does it send an empty message, and handleMessage
 * then enters the course activity.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.QuestionActivityInfo;

import org.json.JSONObject;

/** 
 * 接收上课场景广播信息处理
 */
public class ActivityShowingHandler extends AbsBroadcastHandler {

    private static final String TAG = ActivityShowingHandler.class.getSimpleName();

    @Override
    public void performAction() {
    	boolean retFlag = false;
    	
		JSONObject jsonObj = getBroadcastInfo().getJsonContent();
		if (jsonObj != null) {
			try {
				String activityId = jsonObj.getString("activityID"); // 获取选中的题目或任务 activityID
				String classroomId = getMyApplication().getSelectedClassroom().getClassroomId(); // 获取当前班级ID
				
				// cacheboxStore is optional; a missing or non-boolean value leaves it false.
				boolean cacheboxStore = false;
				try {
					cacheboxStore = jsonObj.getBoolean("cacheboxStore");
				}
				catch(Exception ex) {
		
				}
				CourseActivity courseActivity = null;
				if (cacheboxStore) {
					courseActivity = getMyApplication().getCourseService().getCourseActivityByCourseIdSynchronized(classroomId, activityId, getMyApplication());
				}
				else {
					courseActivity = getMyApplication().getCourseService().getCourseActivityByCourseIdSynchronized(classroomId, activityId, getMyApplication());
				}
				
				// When the lookup returns null, the earlier selection is kept and no message is
				// sent.
				if (courseActivity != null) { // 如果存在，則記住當前活動courseActivity
					getMyApplication().setSelectedActivity(courseActivity);
					
					checkCourseMaterial(classroomId, jsonObj.getString("channelID"));
					
					retFlag = true;
				}
			}
			catch(Exception e) {
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
			}
		}

		if (retFlag) {
			// The message carries no data; handleMessage relies on the selected activity stored
			// above.
			sendEmptyMessage(1);
		}
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
    	// NOP
    }

	@Override
	public void handleMessage(Message msg) {
		// 進入課程活動
		enterCourseActivity(new QuestionActivityInfo(false, false));
	}

}
