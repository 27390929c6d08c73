/*
 * Erases part of a draw view by replaying a broadcast stroke or shape in the erase color.
 * performAction queues the JSON string on this handler. handleMessage rebuilds the JSON and runs
 * processJsonContent, which draws on the view from updateDrawView if alive, else the activity's
 * view. It then publishes the raw JSON and calls updateDrawingInfo. After a successful pass the
 * shape is reset to FREE_HAND.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.ui.widget.AbsDrawView;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class eraseHandler extends AbsBroadcastHandler {

	private static final String TAG = eraseHandler.class.getSimpleName();
	/**
	 * Held weakly; when the view has been collected, erasing falls back to the activity's draw
	 * view.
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
	public void processJsonContent(JSONObject json_obj) {
		if( json_obj != null ){
			try{
				
				AbsDrawView drawView = null;
				
				// The activity's view is the default unless the weak reference still holds a view.
				drawView = getCurrentActivityContext().getDrawView();
				
				if (currentDrawView != null && currentDrawView.get() != null) {
					drawView = currentDrawView.get();
				}
				
				//set alpha
				try {
					// A missing paint_alpha is ignored without logging.
					drawView.updatePaintAlpha(json_obj.getBoolean("paint_alpha"));
				} catch(Exception e) {}
				
				try{
					// The stroke width from the broadcast sets the eraser size; if a key is
					// missing, the config stays unchanged.
					drawView.updatePaintConfig(json_obj.getString("paint_color"), json_obj.getString("stroke_width"));
				} catch(Exception e) {
					Log.e(TAG, "update paint config error: " + e.getMessage());
				}
				
				try{
					
					String type = json_obj.getString("type");
					
					// Set only after type was read, so a missing type throws first and the erase
					// color is never applied.
					drawView.setPaintEraseColor();
					
					if( StringUtils.isNotEmpty(type)){
						float x = 0;
						float y = 0;
						
						if( "path".equals(type) ){
							
							JSONArray pathArray = json_obj.getJSONArray("points");
							if( pathArray != null && pathArray.length() > 0 ){
								JSONObject point = pathArray.getJSONObject(0);
								// Same sequence as drawing: drawStart at the first point, autoDraw
								// for each later one, drawEnd at the last.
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
							// Circle values are parsed untrimmed; a bad number throws and skips
							// invalidate and the shape reset.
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
						
						// Invalidates for any non-empty type, including unhandled ones.
						drawView.invalidate();
					}
					
					// Restores freehand mode after the erase, even for an empty type; skipped if
					// drawing threw.
					drawView.setShape(DrawingInfo.SHAPE_TYPE.FREE_HAND);
					
				}catch(Exception e){
					Log.e(TAG, "drawing error: " + e.getMessage());
				}
				
			} catch(Exception e){
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
			}
		}
	}
	
	@Override
	public void handleMessage(Message message) {
		
		JSONObject json = null;
		String jsonMessage = "";
		
		try{
			jsonMessage = message.getData().getString("jsonContent");
			json = new JSONObject(jsonMessage );
		}catch(JSONException e){
			Log.e(TAG, "message object parse error: ", e);
		}
		
		if( json != null ){
			
			// Unlike drawHandler, there is no check for a current activity here; failures inside
			// are caught and logged.
			processJsonContent(json);
			
			try {
				getCurrentActivityContext().getDrawView().postPublishDrawingTaskAction(jsonMessage);
			} catch(Exception e){
				Log.e(TAG, "can't update drawing scripts from the broadcast: " + e.getMessage());
			}
			
			try{
				// Failures of updateDrawingInfo are swallowed silently.
				getCurrentActivityContext().getDrawView().updateDrawingInfo();
			}catch(Exception e){}
		}
	}
	
	public void updateDrawView(AbsDrawView draw_view) {
		// A null argument still creates a reference whose get() is null, which gives the same
		// fallback as clearing it.
		currentDrawView = new WeakReference<AbsDrawView>(draw_view);
	}
	
}
