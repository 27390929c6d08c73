/*
 * Accepts heartbeat broadcasts and does nothing with them: no payload is read, no message is sent,
 * and handleMessage is empty too.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Message;

import org.json.JSONObject;

/**
 * 接收心跳广播信息处理
 */
public class HeartBeatHandler extends AbsBroadcastHandler {

    @Override
    public void performAction() {
    	// Ignore Heart Beat Info
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
    	// NOP
    }

	@Override
	public void handleMessage(Message msg) {
		// NOP
	}

}
