/*
 * Handles the end of a course activity. performAction compares the broadcast's activityID with the
 * selected course activity; when they differ it closes an open student question screen, loads the
 * named activity through the course service, selects it and selects the broadcast's channel as
 * material. If the selection then matches, an empty message is posted, and handleMessage ends the
 * exam on a teacher's question screen, marks a student's question screen finished, or sends the
 * student on through enterCourseActivity.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Message;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivityStudent;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.QuestionActivityInfo;

import org.json.JSONObject;

public class ActivityEndHandler extends AbsBroadcastHandler {

    private static final String TAG = ActivityEndHandler.class.getSimpleName();

    @Override
    public void performAction() {
        boolean retFlag = false;
        JSONObject jsonObj = getBroadcastInfo().getJsonContent();
        if (jsonObj != null) {
            try {
                CourseActivity courseActivity = getMyApplication().getSelectedActivity();
                String activityId = jsonObj.getString("activityID");
                if (courseActivity == null || !courseActivity.getActivityId().equals(activityId)) {
                    if (getCurrentActivityContext() instanceof QuestionShowingActivityStudent) {
                        getCurrentActivityContext().finish();
                    }
                    // reload the ended activity and select it
                    courseActivity = getMyApplication().getCourseService().getCourseActivityByCourseIdSynchronized(getMyApplication().getSelectedClassroom().getClassroomId(), activityId, getMyApplication());
                    getMyApplication().setSelectedActivity(courseActivity);
                    checkCourseMaterial(getMyApplication().getSelectedCourseChapter().getCourseChapterId(), jsonObj.getString("channelID"));
                }
                // A lookup that returns null or another id leaves retFlag false, and the broadcast
                // is only logged.
                if (courseActivity != null && courseActivity.getActivityId().equals(activityId)) {
                    retFlag = true;
                } else {
                    Log.w(TAG, "action(" + getBroadcastInfo().getAction() + ") was ignored, can't find the activity id: " + activityId);
                }
            } catch (Exception e) {
                Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
            }
        }
        if (retFlag) {
            sendEmptyMessage(1);
        }
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
        //do nothing
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
                if (getCurrentActivityContext() instanceof QuestionShowingActivity) {
                    ((QuestionShowingActivity) getCurrentActivityContext()).endExamine(true);
                }
            } else {
                if (getCurrentActivityContext() instanceof QuestionShowingActivityStudent) {
                    if (!((QuestionShowingActivityStudent) getCurrentActivityContext()).isExamineFinished()) {
                        ((QuestionShowingActivityStudent) getCurrentActivityContext()).setExamineFinished();
                    }
                } else {
                    // A student on any other screen is moved on by enterCourseActivity, which
                    // checks the activity id against the selection again.
                    enterCourseActivity(new QuestionActivityInfo(false, true));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "some error occured: " + e.getMessage());
        }
    }

}
