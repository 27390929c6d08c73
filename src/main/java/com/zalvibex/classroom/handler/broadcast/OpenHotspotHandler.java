/*
 * Opens a hotspot popup on the canvas screen when a broadcast for the selected classroom carries a
 * target URL. performAction trims targetUrl and sends it only when it is non-empty and channelID
 * matches the selected classroom. handleMessage opens the popup on a CanvasActivity and passes the
 * value of getSelectedSlideIndexPlusOne as text.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.util.StringUtils;

import org.json.JSONObject;

/**
 * 接收互學開頁廣播信息處理
 */
public class OpenHotspotHandler extends AbsBroadcastHandler {

	private static final String TAG = OpenHotspotHandler.class.getSimpleName();

	@Override
	public void performAction() {
		JSONObject jsonObj = getBroadcastInfo().getJsonContent();
		if (jsonObj != null) {
			try {
				String targetUrl = jsonObj.getString("targetUrl").trim();
	
				// A missing targetUrl throws before the channel is compared and is only logged.
				if (StringUtils.isNotEmpty(targetUrl) && jsonObj.getString("channelID").trim().equals(getMyApplication().getSelectedClassroom().getClassroomId())) {
					Bundle bundle = new Bundle();
					bundle.putString("targetUrl", targetUrl);
					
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
			String targetUrl = msg.getData().getString("targetUrl");
			
			AbsCustomActivity context = getCurrentActivityContext();
			// With an empty URL, or on any screen other than the canvas, the message does nothing.
			if (StringUtils.isNotEmpty(targetUrl) && context != null && context instanceof CanvasActivity) {
				((CanvasActivity) context).openPopupHotspotWindow(
						String.valueOf(((CanvasActivity) context).getSelectedSlideIndexPlusOne()), targetUrl, null);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "message object parse error: ", e);
		}
	}

}
