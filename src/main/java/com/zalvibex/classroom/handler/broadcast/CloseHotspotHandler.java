/*
 * Closes the hotspot popup on the canvas screen when a broadcast for the selected classroom asks
 * for it. performAction posts a runnable that compares the trimmed channelID with the selected
 * classroom's ID and sends an empty message when they match. handleMessage closes the popup only
 * if the current screen is a CanvasActivity.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;

import org.json.JSONObject;

/**
 * 接收關閉投影畫面廣播信息處理
 */
public class CloseHotspotHandler extends AbsBroadcastHandler {

	private static final String TAG = CloseHotspotHandler.class.getSimpleName();

	@Override
	public void performAction() {
		post(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObj = getBroadcastInfo().getJsonContent();
				if (jsonObj != null) {
					try {
						// A missing channelID, or no selected classroom, throws here and is only
						// logged.
						if (jsonObj.getString("channelID").trim().equals(getMyApplication().getSelectedClassroom().getClassroomId())) {
							sendEmptyMessage(1);
						}
					}
					catch(Exception e) {
						Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
					}
				}
			}
		});
	}

	@Override
	public void processJsonContent(JSONObject json_obj) {
		// NOP
	}

	@Override
	public void handleMessage(Message msg) {
		AbsCustomActivity context = getCurrentActivityContext();
		if (context != null && context instanceof CanvasActivity) {
			((CanvasActivity) context).closePopupHotspotWindow();
		}
	}

}
