/*
 * Handles a broadcast that moves the presentation to another slide. performAction checks course
 * material for the channel and works out a zero-based page index, which it sends whenever a
 * classroom is selected. handleMessage opens the canvas at that page from the main screen, or
 * reloads the canvas in place. Any other screen is finished with a result carrying
 * MATERIAL_CHANGE.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.util.StringUtils;

import org.json.JSONObject;

/**
 * 接收簡報翻頁離開廣播信息處理
 */
public class MaterialChangeHandler extends AbsBroadcastHandler {

    private static final String TAG = MaterialChangeHandler.class.getSimpleName();

    @Override
    public void performAction() {
    	JSONObject jsonObj = getBroadcastInfo().getJsonContent();
		try {
			// -1 means no page is known; it stays so when there is no payload or the channel
			// belongs to another classroom.
			int pageNo = -1;
			String classroomId = "";
			if (jsonObj != null) {
				classroomId = jsonObj.getString("channelID");
				checkCourseMaterial(getMyApplication().getSelectedCourseChapter().getCourseChapterId(), classroomId);
				if (StringUtils.isNotEmpty(classroomId) && classroomId.equals(getMyApplication().getSelectedClassroom().getClassroomId())) {
					try {
						// The broadcast counts pages from 1, so pageNo 3 becomes index 2; a
						// missing or non-integer pageNo on a matching channel falls back to index
						// 0.
						pageNo = jsonObj.getInt("pageNo") - 1;
					}
					catch(Exception e) {
						Log.w(TAG, "can't parsing page_no property from materialChange action: " + jsonObj.toString());
						
						pageNo = 0;
					}
				}
			}
		
			// The message is sent even when pageNo is still -1, so screens react to a material
			// change that names no page.
			if (getMyApplication().getSelectedClassroom() != null) {
				Bundle bundle = new Bundle();
				bundle.putInt("pageNo", pageNo);
				
				Message msg = new Message();
				msg.setData(bundle);
				sendMessage(msg);
			}
			else {
				Log.w(TAG, "can not find(classroomId=" + classroomId + ") material with id: " + classroomId);
			}
		}
		catch(Exception e) {
			Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
		}
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
    	// NOP
    }
    	
	@Override
	public void handleMessage(Message msg) {
		int pageNo = -1;
		try {
			pageNo = msg.getData().getInt("pageNo");
		}
		catch(Exception e) {
			Log.e(TAG, "can't parse pageNo from bundle data: ", e);
		}
		
		// 處理老師或學生離開現有當前material(CanvasActivity)的簡報畫面
		if (getCurrentActivityContext() != null) {
			// 若當前為主界面，進入簡報界面
			if (getCurrentActivityContext() instanceof MainRealActivity) {
				// 進入當前簡報 (all material)
				Intent intent = new Intent(getCurrentActivityContext(), CanvasActivity.class);
				// A negative index adds no extra, so the canvas opens without a page request.
				if (pageNo >= 0) {
					intent.putExtra("needtoChangePageNo", pageNo);
				}
				
				((MainRealActivity) getCurrentActivityContext()).hideWaiting();
				
				getCurrentActivityContext().startActivityForResult(intent, AppContext.REQUEST_CODE_CANVAS_SHOWING);
			}
			else if (getCurrentActivityContext() instanceof CanvasActivity) { // 當前為簡報界面
				((CanvasActivity) getCurrentActivityContext()).setNeedToChangePageNo(pageNo);
				((CanvasActivity) getCurrentActivityContext()).setNeedToBroadcast(false);
				((CanvasActivity) getCurrentActivityContext()).reloadActivity();
			}
			else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.MATERIAL_CHANGE);
				
				getCurrentActivityContext().setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
				getCurrentActivityContext().finish();
			}
		}
	}

}
