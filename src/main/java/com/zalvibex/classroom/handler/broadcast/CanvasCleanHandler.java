/*
 * Clears the current screen's drawing when a clean broadcast arrives: performAction ignores the
 * payload and only signals handleMessage, which clears the draw view when one exists.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Message;

import org.json.JSONObject;

/**
 * 接收簡報投影畫面清除廣播信息處理
 */
public class CanvasCleanHandler extends AbsBroadcastHandler {
    
    @Override
    public void performAction() {
    	sendEmptyMessage(1);
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
    	// NOP
    }
    
	@Override
	public void handleMessage(Message msg) {
		if (getCurrentActivityContext() != null && getCurrentActivityContext().getDrawView() != null) {
			getCurrentActivityContext().getDrawView().clearDraw(false);
		}
	}

}
