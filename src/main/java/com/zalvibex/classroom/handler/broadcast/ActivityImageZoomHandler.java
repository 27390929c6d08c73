/*
 * Relays an image zoom toggle from a broadcast to the question screen. performAction acts only
 * when the broadcast's activityID matches the selected course activity and copies its isZoom flag
 * into a message. handleMessage then passes that flag, with false as the second argument, to
 * toggleImageZooming on the current screen if it shows a question.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;

import org.json.JSONObject;

public class ActivityImageZoomHandler extends AbsBroadcastHandler {

    private static final String TAG = ActivityImageZoomHandler.class.getSimpleName();

    @Override
    public void performAction() {
        JSONObject jsonObj = getBroadcastInfo().getJsonContent();
        if (jsonObj != null) {
            try {
                if (getMyApplication() != null && getMyApplication().getSelectedActivity() != null &&
                        getMyApplication().getSelectedActivity().getActivityId().equals(jsonObj.getString("activityID"))) {

                    // A missing or non-boolean isZoom throws into the catch below, so no message
                    // is posted.
                    boolean toZoom = jsonObj.getBoolean("isZoom");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isZoom", toZoom);
                    Message jsonMsg = new Message();
                    jsonMsg.setData(bundle);
                    // Posting moves the UI change to handleMessage on this Handler's looper
                    // thread.
                    sendMessage(jsonMsg);
                }
            } catch (Exception e) {
                Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
            }
        }
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
        // nothing to do
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Any screen that is not a question-showing screen ignores the toggle.
            if (getCurrentActivityContext() != null && getCurrentActivityContext() instanceof AbsQuestionShowingActivity) {
                ((AbsQuestionShowingActivity) getCurrentActivityContext()).toggleImageZooming(msg.getData().getBoolean("isZoom"), false);
            }
        } catch (Exception e) {
            Log.e(TAG, "message object parse error: ", e);
        }
    }

}
