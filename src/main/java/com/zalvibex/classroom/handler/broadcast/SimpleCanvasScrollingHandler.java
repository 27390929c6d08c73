/*
 * Passes a broadcast scroll offset on to SimpleCanvasActivity. performAction reads scrolled_x and
 * scrolled_y from the JSON into a Message queued on this handler. handleMessage reads them back
 * and calls toScrollCanvas only when SimpleCanvasActivity is current.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.activity.SimpleCanvasActivity;

import org.json.JSONObject;

public class SimpleCanvasScrollingHandler extends AbsBroadcastHandler {
	
	private static final String TAG = SimpleCanvasScrollingHandler.class.getSimpleName();
	
	@Override
	public void processJsonContent(JSONObject json_obj) {
		//do nothing
	}

	@Override
	public void performAction() {
		
		JSONObject json = getBroadcastInfo().getJsonContent();
		int x = 0;
		int y = 0;
		try{
			// A null JSON sends (0, 0). If either key is missing, getInt throws, so no message is
			// sent and the error is logged.
			if( json != null ){	
				x = json.getInt("scrolled_x");
				y = json.getInt("scrolled_y");
			}
			
			Bundle b = new Bundle();
			b.putInt("scrolled_x", x);
			b.putInt("scrolled_y", y);			
			Message m = new Message();
			m.setData(b);
			this.sendMessage(m);
		} catch(Exception e){
			Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
		}
	}
	
	@Override
	public void handleMessage(Message message) {
		int x = 0;
		int y = 0;
		
		try{
			x = message.getData().getInt("scrolled_x");
			y = message.getData().getInt("scrolled_y");
		}catch(Exception e){
			Log.e(TAG, "message object parse error: ", e);
		}
		
		// Every other activity ignores the scroll.
		if( getCurrentActivityContext() != null && getCurrentActivityContext() instanceof SimpleCanvasActivity ){
			SimpleCanvasActivity simpleCanvasActivity = (SimpleCanvasActivity) getCurrentActivityContext();
			simpleCanvasActivity.toScrollCanvas(x, y);
		}
	}
	
}
