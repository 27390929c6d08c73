/*
 * Handles a broadcast that publishes a question's results. performAction makes sure the
 * application's selected activity matches the broadcast's activityID, loading and selecting it
 * when it does not. It then copies the answer data and the optional drawing fields into a Bundle
 * that handleMessage reads back to update the screen. A teacher on a QuestionShowingActivity gets
 * either the graffiti image or drawing scripts and the instance name, or a refreshed published
 * result. A student either has the open question screen marked finished and updated, or is taken
 * into the activity.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivityStudent;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.QuestionActivityInfo;
import com.zalvibex.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接收公布题目结果广播信息处理
 */
public class ActivityResultHandler extends AbsBroadcastHandler {

    private static final String TAG = ActivityResultHandler.class.getSimpleName();

    @Override
    public void performAction() {
    	// retFlag becomes true only once every required field has been read without an exception;
    	// the message is sent only if it is set and an activity was resolved.
    	boolean retFlag = false;
    	CourseActivity courseActivity = null;
    	JSONArray remoteAnswerData = null;
    	String drawingImageUrl = null;
    	String drawingScripts = null;
    	String instanceName = null;
		
		JSONObject jsonObj = getBroadcastInfo().getJsonContent();
		if (jsonObj != null) {
			try {
				courseActivity = getMyApplication().getSelectedActivity();
				String activityId = jsonObj.getString("activityID");
				// A missing or different selected activity means the broadcast is for another
				// question, so an open student question screen is closed before the new activity
				// is loaded and selected.
				if (courseActivity == null || !courseActivity.getActivityId().equals(activityId)) {
					if (getCurrentActivityContext() instanceof QuestionShowingActivityStudent) {
						getCurrentActivityContext().finish();
					}
					
					// The lookup result is stored as the selected activity even when it is null;
					// retFlag can still be set, but the check before sending then drops the
					// message.
					courseActivity = getMyApplication().getCourseService().getCourseActivityByCourseIdSynchronized(
							getMyApplication().getSelectedClassroom().getClassroomId(), activityId, getMyApplication());
					
					getMyApplication().setSelectedActivity(courseActivity);
					
					checkCourseMaterial(getMyApplication().getSelectedCourseChapter().getCourseChapterId(), jsonObj.getString("channelID"));
				}
				// answerData is required: if it is absent getJSONArray throws, retFlag stays false
				// and nothing is sent. Each of the three fields after it is optional and stays
				// null when missing.
				remoteAnswerData = jsonObj.getJSONArray("answerData");
				try {
					drawingImageUrl = jsonObj.getString("drawingImageUrl");
				}
				catch(Exception e) {
					
				}
				
				if (StringUtils.isNotEmpty(drawingImageUrl)) {
					// After trimming, each space is replaced with a plus sign, so " a b.png "
					// becomes "a+b.png".
					drawingImageUrl = drawingImageUrl.trim().replaceAll(" ", "+");
				}
				try {
					drawingScripts = jsonObj.getString("drawingScripts");
					if (StringUtils.isNotEmpty(drawingScripts)) {
						drawingScripts = drawingScripts.trim();
					}
				}
				catch(Exception e) {
					
				}
				try {
					instanceName = jsonObj.getString("instanceFullname");
				}
				catch(Exception e) {
					
				}
				
				retFlag = true;
			}
			catch(Exception e) {
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
			}
		}
		
		if (courseActivity != null && retFlag) {
			Bundle bundle = new Bundle();
			// isGraffiti is decided here from the resolved activity's type, so handleMessage can
			// choose its branch without looking the activity up again.
			bundle.putBoolean("isGraffiti", CourseActivity.ACTIVITY_TYPE.GRAFFITI == courseActivity.getActivityType());
			bundle.putString("drawingImageUrl", drawingImageUrl);
			bundle.putString("drawingScripts", drawingScripts);
			bundle.putString("instanceName", instanceName);
			// The JSON array travels as text in the Bundle and is parsed back into an array by
			// handleMessage.
			bundle.putString("remoteAnswerData", remoteAnswerData.toString());
	
			Message jsonMsg = new Message();
			jsonMsg.setData(bundle);
			
			sendMessage(jsonMsg); 
		}
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
    	// NOP
    }
    
	@Override
	public void handleMessage(Message msg) {
		// Any drawing on the current screen is cleared before the new result is shown.
		if (getCurrentActivityContext() != null && getCurrentActivityContext().getDrawView() != null) {
			getCurrentActivityContext().getDrawView().clearDraw(false);
		}
		
		boolean isGraffiti = false;
		JSONArray remoteAnswerData = null;
		String drawingImageUrl = null;
		String drawingScripts = null;
		String instanceName = null;
		// A parse failure is only logged; fields not yet read keep their defaults (false or null)
		// and the role branches below still run with them.
		try {
			isGraffiti = msg.getData().getBoolean("isGraffiti");
			remoteAnswerData = new JSONArray(msg.getData().getString("remoteAnswerData"));
			drawingImageUrl = msg.getData().getString("drawingImageUrl");
			drawingScripts = msg.getData().getString("drawingScripts");
			instanceName = msg.getData().getString("instanceName");
		}
		catch(Exception e) {
			Log.e(TAG, "message object parse error: ", e);
		}
		
		if (AppContext.USER_ROLE.TEACHER == MainApplication.getLoginUser().getUserRole()) {
			if (getCurrentActivityContext() instanceof QuestionShowingActivity) {
				((QuestionShowingActivity) getCurrentActivityContext()).closePopupWindow();

				if (isGraffiti) {
					// A non-empty image URL takes priority, and the drawing scripts are replayed
					// only when no URL came with the broadcast.
					if (StringUtils.isNotEmpty(drawingImageUrl)) {
						((AbsQuestionShowingActivity) getCurrentActivityContext()).performAnswerImageUpdate(drawingImageUrl);
					}
					else {
						((AbsQuestionShowingActivity) getCurrentActivityContext()).processDrawingScripts(drawingScripts);
					}
					
					// The instance name is formatted into a string resource and shown only when
					// present.
					if (StringUtils.isNotEmpty(instanceName)) {
						((AbsQuestionShowingActivity) getCurrentActivityContext()).updateAnswerInstanceInfo(
								String.format(getCurrentActivityContext().getResources().getString(R.string.textview_question_showing_instance_name), instanceName));
					}
				}
				else {
					((AbsQuestionShowingActivity) getCurrentActivityContext()).processDrawingScripts(drawingScripts);
					((QuestionShowingActivity) getCurrentActivityContext()).performUpdatePublishedResult();
				}
			}
		}
		else { // student
			QuestionActivityInfo activityInfo = new QuestionActivityInfo(false, true);
			
			activityInfo.setResult(true);
			activityInfo.setRemoteAnswerData(remoteAnswerData);
			activityInfo.setDrawingImageUrl(drawingImageUrl);
			activityInfo.setDrawingScripts(drawingScripts);
			activityInfo.setInstanceName(instanceName);
			
			if (getCurrentActivityContext() instanceof QuestionShowingActivityStudent) {
				// The exam is marked finished, if it is not already, before the result is applied,
				// so a result that arrives first still leaves the screen finished.
				if (!((QuestionShowingActivityStudent) getCurrentActivityContext()).isExamineFinished()) {
					((QuestionShowingActivityStudent) getCurrentActivityContext()).setExamineFinished();
				}
				((QuestionShowingActivityStudent) getCurrentActivityContext()).updateResult(activityInfo);
			}
			else {
				// A student who is not on the question screen is sent into the course activity
				// with the result attached.
				enterCourseActivity(activityInfo);
			}
		}
	}

}
