/*
 * Changes the shown slide page when a broadcast arrives. performAction compares the broadcast's
 * channelID with the selected classroom. On a match while CanvasActivity is current, it queues the
 * JSON and action on this handler. Otherwise it hands the same broadcast and activity reference to
 * the cached "MaterialChangeHandler". handleMessage then moves to the page, refreshes teacher
 * widgets and clears the drawing. The progress dialog is dismissed on both paths.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.ui.dialog.DialogProgress;

import org.json.JSONObject;

public class SlideChangeHandler extends AbsBroadcastHandler {

	private static final String TAG = SlideChangeHandler.class.getSimpleName();
	private static final String JSON_CONTENT = "jsonContent";
	private static final String HANDLE_ACTION = "handleAction";
	
	@Override
	public void processJsonContent(JSONObject json_obj) {
		//do nothing
	}

	@Override
	public void performAction() {
		
		// With no activity or no JSON, nothing happens, and the dialog is not dismissed here.
		if ( getCurrentActivityContext() != null && getBroadcastInfo().getJsonContent() != null ) {
			try {
				
				String eventClrmId = getBroadcastInfo().getJsonContent().getString("channelID");
				
				// With no chapter selected, the method returns early; the finally block still
				// dismisses the dialog.
				if ( getMyApplication().getSelectedCourseChapter() == null ) {
					return;
				}
					
				if ( getCurrentActivityContext() instanceof CanvasActivity 
						&& getMyApplication().getSelectedClassroom() != null 
						&& eventClrmId.equals(getMyApplication().getSelectedClassroom().getClassroomId()) ) {
					
					Bundle b = new Bundle();
					b.putString(JSON_CONTENT, getBroadcastInfo().getJsonContent().toString());
					b.putString(HANDLE_ACTION, getBroadcastInfo().getAction());
					Message m = new Message();
					m.setData(b);
					
					this.sendMessage(m);
					
				} else {
					
					// If the cache has no entry under this key, h is null and the resulting
					// exception is logged by the catch below.
					AbsBroadcastHandler h = getMyApplication().getBroadcastHandlerCache().get("MaterialChangeHandler");
					h.setBroadcastInfo(getBroadcastInfo());
					h.setActivityContext(getActivityReference());
					h.performAction();
					
				}
				
			} catch(Exception e){
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") performaction() error: " + e.getMessage());
			} finally {
				// Runs whether the message was queued, delegated or failed; handleMessage
				// dismisses the dialog again.
				DialogProgress.dismissDialog();
			}
		}
	}
	
	@Override
	public void handleMessage(Message message) {
		
		DialogProgress.dismissDialog();
		
		JSONObject json = null;
		String action = "";
		
		try{
			action = message.getData().getString(HANDLE_ACTION);
			String jsonContent = message.getData().getString(JSON_CONTENT);
			json = new JSONObject(jsonContent );
		}catch(Exception e){
			Log.e(TAG, "message object parse error: ", e);
		}
		
		if( json != null && getCurrentActivityContext() != null ){
			try{
				
				// pageNo is a 1-based string, so "3" selects index 2. A non-numeric value throws
				// NumberFormatException, which is logged below.
				String pageNo = json.getString("pageNo");
				if ( getCurrentActivityContext() instanceof CanvasActivity ) {
					((CanvasActivity) getCurrentActivityContext()).setSelectedSlideIndex(Integer.valueOf(pageNo)-1);
					((CanvasActivity) getCurrentActivityContext()).changeSlidePage(false);
					
					// Only users with the teacher role get their widgets closed and the preview
					// slide updated.
					if ( AppContext.USER_ROLE.TEACHER == MainApplication.getLoginUser().getUserRole() ) {
						((CanvasActivity) getCurrentActivityContext()).closeAllTeacherWidgets();
						((CanvasActivity) getCurrentActivityContext()).changePreviewSlide();
					}
					
					//clear drawing
					((CanvasActivity) getCurrentActivityContext()).getDrawView().clearDraw(false);

				}
			}catch (Exception e){
				Log.e(TAG, "action(" + action + ") error: " + e.getMessage());
			}
		}
	}
	
}
