/*
 * Replays a drawing stroke or shape received as broadcast JSON onto a draw view. performAction
 * puts the JSON string into a Message queued on this handler. When the current activity has a draw
 * view, handleMessage runs processJsonContent to draw the shape, passes the raw JSON to
 * postPublishDrawingTaskAction, then calls updateDrawingInfo. Drawing targets the view given to
 * updateDrawView while it is still alive, and otherwise the activity's draw view.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.ui.widget.AbsDrawView;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class drawHandler extends AbsBroadcastHandler {

	private static final String TAG = drawHandler.class.getSimpleName();
	/**
	 * Held weakly so this handler does not keep a view alive; once the view is collected, drawing
	 * falls back to the activity's view.
	 */
	private WeakReference<AbsDrawView> currentDrawView;

	@Override
	public void performAction() {
		
		Bundle b = new Bundle();
		b.putString("jsonContent", getBroadcastInfo().getJsonContent().toString());
		Message m = new Message();
		m.setData(b);
		this.sendMessage(m);
	}
	
	@Override
	public void handleMessage(Message message) {
		
		JSONObject json = null;
		String jsonMessage = "";
		
		try{
			jsonMessage = message.getData().getString("jsonContent");
			json = new JSONObject(jsonMessage );
		}catch(Exception e){
			Log.e(TAG, "message object parse error: ", e);
		}
		
		// Without a current activity and a draw view, the message is dropped.
		if( json != null && getCurrentActivityContext() != null && getCurrentActivityContext().getDrawView() != null ){
			
			processJsonContent(json);
			
			try{
				
				getCurrentActivityContext().getDrawView().postPublishDrawingTaskAction(jsonMessage);
			
			}catch(Exception e){
				Log.e(TAG, "can't update drawing scripts from the broadcast: " + e.getMessage());
			} finally {
				
				// updateDrawingInfo runs even when publishing threw.
				getCurrentActivityContext().getDrawView().updateDrawingInfo();
				
			}
			
		}
	}

	@Override
	public void processJsonContent(JSONObject json_obj){
		if( json_obj != null ){
			try{
				
				AbsDrawView drawView = null;
				
				// The activity's view is the default; it is replaced below when the weak reference
				// still holds a view.
				drawView = getCurrentActivityContext().getDrawView();
				
				if ( currentDrawView != null && currentDrawView.get() != null ) {
					drawView = currentDrawView.get();
				}
				
				//set alpha
				try {
					// A missing or invalid paint_alpha is silently skipped, leaving the alpha
					// unchanged.
					drawView.updatePaintAlpha(json_obj.getBoolean("paint_alpha"));
				} catch(Exception e) {}
				
				try{
					// Both paint_color and stroke_width are needed; if either is missing, the
					// paint config stays unchanged and the error is logged.
					drawView.updatePaintConfig(json_obj.getString("paint_color"), json_obj.getString("stroke_width"));
				} catch(Exception e) {
					Log.e(TAG, "update paint config error: " + e.getMessage());
				}
				
				try{
					
					String type = json_obj.getString("type");
					
					// An empty type draws nothing and skips invalidate.
					if( StringUtils.isNotEmpty(type)){
						float x = 0;
						float y = 0;
						
						if( "path".equals(type) ){
							
							JSONArray pathArray = json_obj.getJSONArray("points");
							if( pathArray != null && pathArray.length() > 0 ){
								// The first point starts the stroke, each later point extends it,
								// and the last point ends it. For points (1,2),(3,4),(5,6) the
								// calls are drawStart(1,2), autoDraw(3,4), autoDraw(5,6),
								// drawEnd(5,6). A single point gives drawStart and drawEnd at the
								// same spot.
								JSONObject point = pathArray.getJSONObject(0);
								// Coordinates arrive as strings and are trimmed before parsing. A
								// bad number throws, aborting the stroke and the invalidate.
								x = Float.valueOf(point.getString("x").trim());
								y = Float.valueOf(point.getString("y").trim());
								
								//start drawing
								drawView.drawStart(x, y);							
								
								//begin drawing
								for( int i = 1; i < pathArray.length(); i++ ){
									point = pathArray.getJSONObject(i);
									x = Float.valueOf(point.getString("x").trim());
									y = Float.valueOf(point.getString("y").trim());
									
									drawView.autoDraw(x, y);
								}
								
								//end drawing
								drawView.drawEnd(x, y);
							}
						} else if( "circle".equals(type) ){
							// Circle fields are parsed without trimming, so surrounding spaces
							// make parsing fail.
							float centerX = Float.valueOf(json_obj.getString("x"));
							float centerY = Float.valueOf(json_obj.getString("y"));
							float radius = Float.valueOf(json_obj.getString("radius"));
							drawView.drawCircle(centerX, centerY, radius);
						} else if( "rectangle".equals(type) ){
							float startX = Float.valueOf(json_obj.getString("x1"));
							float startY = Float.valueOf(json_obj.getString("y1"));
							float endX = Float.valueOf(json_obj.getString("x2"));
							float endY = Float.valueOf(json_obj.getString("y2"));
							drawView.drawRect(startX, startY, endX, endY);
						}
						
						// Reached for any non-empty type, even one not handled above, so the view
						// always redraws.
						drawView.invalidate();
					}
				}catch(Exception e){
					Log.e(TAG, "drawing error(but ignored here in the loop): " + e.getMessage());
				}
				
			} catch(Exception e){
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Passing null clears the override, so drawing goes back to the activity's view.
	 */
	public void updateDrawView(AbsDrawView draw_view) {
		if (draw_view == null) {
			currentDrawView = null;
		} else {
			currentDrawView = new WeakReference<AbsDrawView>(draw_view);
		}
	}
	
}
