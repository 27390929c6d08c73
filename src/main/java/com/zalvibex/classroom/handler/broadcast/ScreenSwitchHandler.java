/*
 * Moves the app between the main canvas and other activities when a screen-switch broadcast
 * arrives. performAction copies the broadcast's JSON and action into a Message and queues it on
 * this handler. handleMessage rebuilds the JSON and reads "screenName". From CanvasActivity it
 * starts the named activity; from any other activity except MainRealActivity it finishes the
 * current one with a result saying what to do next. While MainRealActivity is current, the
 * broadcast is ignored.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainRealActivity;

import org.json.JSONObject;

public class ScreenSwitchHandler extends AbsBroadcastHandler {

	private static final String TAG = ScreenSwitchHandler.class.getSimpleName();
	private static final String REFLECTION_BASE_PACKAGE_ACTIVITY = "com.zalvibex.classroom.activity";
	
	/**
	 * A screenName equal to this value means "go back to the main canvas"; any other value names
	 * an activity class to open.
	 */
	private String mainCanvasActivityName = "CanvasActivity";
	
	@Override
	public void processJsonContent(JSONObject json_obj) {
		//do nothing
	}
	
	@Override
	public void performAction() {
		Bundle b = new Bundle();
		// JSON goes into the Bundle as a string; handleMessage parses it back into a JSONObject.
		b.putString("jsonContent", getBroadcastInfo().getJsonContent().toString());
		b.putString("handleAction", getBroadcastInfo().getAction());
		Message m = new Message();
		m.setData(b);
		this.sendMessage(m);
	}
	
	@Override
	public void handleMessage(Message message) {
		JSONObject json = null;
		String action = "";
		
		// If parsing fails, the error is logged, json stays null and the rest of the method is
		// skipped.
		try{
			action = message.getData().getString("handleAction");
			String jsonContent = message.getData().getString("jsonContent");
			json = new JSONObject(jsonContent);
		}catch(Exception e){
			Log.e(TAG, "message object parse error: ", e);
		}
		
		if( json != null && getCurrentActivityContext() != null ){
			try{
				String activityName = json.getString("screenName");
				Log.i(TAG, "activityName: " + activityName + ", actionContext: " + getCurrentActivityContext().getClass().getSimpleName());
				
				if( !(getCurrentActivityContext() instanceof MainRealActivity) ){
					if( mainCanvasActivityName.equals(activityName) ){ //main canvas
						// Already on the main canvas, so nothing needs to change.
						if( getCurrentActivityContext() instanceof CanvasActivity ){
						}else if( getCurrentActivityContext() instanceof MainRealActivity ){
						}else{
							if( getCurrentActivityContext() instanceof AbsQuestionShowingActivity ){
								((AbsQuestionShowingActivity) getCurrentActivityContext()).recycleBitmaps();
							}
							
							// The current activity closes with RESULT_CANCELED and NEXT_ACTION
							// IGNORE, which drops the app back to the activity below it.
							Bundle bundle = new Bundle();
							bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.IGNORE);
							getCurrentActivityContext().setResult(Activity.RESULT_CANCELED, new Intent().putExtras(bundle));
							getCurrentActivityContext().finish();
						}
					}else{ //not the main canvas
						if( getCurrentActivityContext() instanceof CanvasActivity ){
								// The class name is built by reflection, e.g.
								// "SimpleCanvasActivity" becomes
								// com.zalvibex.classroom.activity.SimpleCanvasActivity. An unknown
								// name throws ClassNotFoundException, which the catch below logs.
								Intent intent = new Intent(getCurrentActivityContext(), Class.forName(REFLECTION_BASE_PACKAGE_ACTIVITY + "." + activityName));
								getCurrentActivityContext().startActivityForResult(intent, AppContext.REQUEST_CODE_SIMPLE_CANVAS);
						}else if( getCurrentActivityContext() instanceof MainRealActivity ){
						}else{
							if( getCurrentActivityContext() instanceof AbsQuestionShowingActivity ){
								((AbsQuestionShowingActivity) getCurrentActivityContext()).recycleBitmaps();
							}
							
							// Whatever screenName was sent, the result asks for SIMPLE_CANVAS as
							// the next action, with RESULT_OK.
							Bundle bundle = new Bundle();
							bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.SIMPLE_CANVAS);
							getCurrentActivityContext().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
							getCurrentActivityContext().finish();
						}
					}
				}
			}catch (Exception e){
				// Only the exception message is logged, not its stack trace.
				Log.e(TAG, "action(" + action + ") error: " + e.getMessage());
			}
		}
	}
	
}
