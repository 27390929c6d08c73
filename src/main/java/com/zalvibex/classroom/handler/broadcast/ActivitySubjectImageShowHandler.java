/*
 * Handles a broadcast that shows or hides the question's subject image. performAction passes on
 * the to_show flag only when activity_id matches the application's selected activity.
 * handleMessage applies the flag to the current screen if that screen is a question screen.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;

import org.json.JSONObject;

/**
 * 接收題目圖片顯示切換广播信息处理
 */
public class ActivitySubjectImageShowHandler extends AbsBroadcastHandler {

	private static final String TAG = ActivitySubjectImageShowHandler.class.getSimpleName();

	@Override
	public void performAction() {
		JSONObject jsonObj = getBroadcastInfo().getJsonContent();
		if (jsonObj != null) {
			try {
				// Broadcasts for another activity, or arriving while no activity is selected, are
				// ignored and send no message.
				if (getMyApplication() != null &&
						getMyApplication().getSelectedActivity() != null &&
						getMyApplication().getSelectedActivity().getActivityId().equals(jsonObj.getString("activity_id"))) {
					boolean toShow = jsonObj.getBoolean("to_show");
					
					Bundle bundle = new Bundle();
					bundle.putBoolean("to_show", toShow);
					
					Message jsonMsg = new Message();
					jsonMsg.setData(bundle);
					
					sendMessage(jsonMsg);
				}
			}
			catch(Exception e) {
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
			}
		}
	}

	@Override
	public void processJsonContent(JSONObject json_obj) {
		// NOP
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			// Any other screen ignores the message, so a toggle that arrives while no question
			// screen is open is lost.
			if (getCurrentActivityContext() != null &&
					getCurrentActivityContext() instanceof AbsQuestionShowingActivity) {
				boolean toShow = msg.getData().getBoolean("to_show");
				
				((AbsQuestionShowingActivity) getCurrentActivityContext()).toggleQuestionSubject(toShow, false);
			}
			
		}
		catch(Exception e) {
			Log.e(TAG, "message object parse error: ", e);
		}
	}
	
}
