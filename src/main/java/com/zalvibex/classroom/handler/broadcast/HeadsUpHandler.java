/*
 * Handles the heads-up broadcast, which puts the class into or out of heads-up state.
 * performAction reads headsup into the headsUp field. handleMessage uses that field to set the
 * application's IS_HEADSUP flag and refresh the canvas screen's heads-up image. A student on a
 * screen other than the canvas or main screen has that screen finished first.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainRealActivity;

import org.json.JSONObject;

/**
 * 接收抬頭廣播信息處理
 */
public class HeadsUpHandler extends AbsBroadcastHandler {

    private  static final String TAG = HeadsUpHandler.class.getSimpleName();
    
    /**
     * Shared between performAction and handleMessage and starts at IGNORE; it keeps the last value
     * parsed, and handleMessage acts on whatever that value is when it runs.
     */
    private AppContext.HEADS_UP_TYPE headsUp = AppContext.HEADS_UP_TYPE.IGNORE;

    @Override
    public void performAction() {
    	boolean retFlag = false;

		JSONObject jsonObj = getBroadcastInfo().getJsonContent();
		if (jsonObj != null) {
			try {
				// Only the exact string "up" means UP; any other value, including a different
				// letter case, means DOWN.
				headsUp = "up".equals(jsonObj.getString("headsup")) ? AppContext.HEADS_UP_TYPE.UP : AppContext.HEADS_UP_TYPE.DOWN;
				retFlag = true;
			}
			catch(Exception e) {
				Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
			}
		}

		// A failed parse sends nothing and leaves headsUp at its previous value.
		if (retFlag && headsUp != AppContext.HEADS_UP_TYPE.IGNORE) {
			sendEmptyMessage(1);
		}    	
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
    	// NOP
    }

	/**
	 * 當broadcast推動之後，推動去處理的post方法
	 * @see com.zalvibex.classroom.handler.broadcast.AbsBroadcastHandler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		switch(headsUp) {
		case DOWN:
			// The application flag is set first, so it already holds the new state when the
			// screens below are updated.
			getMyApplication().IS_HEADSUP = false; break;
		case UP:
			getMyApplication().IS_HEADSUP = true; break;
		default:
		}
		
		try {
			// 執行抬頭
			if (AppContext.USER_ROLE.TEACHER == MainApplication.getLoginUser().getUserRole()) {
				if (getCurrentActivityContext() instanceof CanvasActivity) {
					// 更新當前投影activity(CanvasActivity)的抬頭狀態 
					((CanvasActivity) getCurrentActivityContext()).updateHeadsUpImage();
				}
			}
			else {
				if (getCurrentActivityContext() instanceof CanvasActivity) {
					// 更新當前投影activity(CanvasActivity)的抬頭狀態 
					((CanvasActivity) getCurrentActivityContext()).updateHeadsUpImage();
				}
				else if (!(getCurrentActivityContext() instanceof MainRealActivity)) {
					// A student on any screen other than the canvas or the main screen has that
					// screen finished. 500 ms later, once it has gone, the screen then current is
					// updated if it is a CanvasActivity.
					getCurrentActivityContext().finish();
					
					// 延時500ms才更新抬頭
					postDelayed(new Runnable() {
						@Override
						public void run() { // 更新當前投影activity(CanvasActivity)的抬頭狀態 
							// The type is checked again when the runnable runs, because the
							// current screen has changed since the finish.
							if (getCurrentActivityContext() instanceof CanvasActivity) {
								((CanvasActivity) getCurrentActivityContext()).updateHeadsUpImage();
							}
						};
					}, 500L);
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG, "some error occured: " + e.getMessage());
		}
	}

}
