/*
 * Base for handlers that each react to one broadcast action. A caller must call setBroadcastInfo
 * and setActivityContext before performAction, because every helper reaches the MainApplication
 * through the stored activity. Subclasses check the payload against the selected course activity,
 * then post a Message so that screen changes run in handleMessage. The shared helpers select the
 * broadcast's course material and move the current screen to the question screen of the selected
 * course activity, picking that screen by user role.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.MainApplication;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;
import com.zalvibex.classroom.activity.CanvasActivity;
import com.zalvibex.classroom.activity.MainRealActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivityStudent;
import com.zalvibex.classroom.activity.SimpleCanvasActivity;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.QuestionActivityInfo;
import com.zalvibex.classroom.model.remote.BroadcastInfo;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AbsBroadcastHandler extends Handler {

    private static final String TAG = AbsBroadcastHandler.class.getSimpleName();

    private BroadcastInfo broadcastInfo;
    /**
     * Held weakly so this handler does not keep the activity alive; it must be set, and its
     * activity not yet collected, before any helper below runs.
     */
    private WeakReference<AbsCustomActivity> activityContext;

    public void setBroadcastInfo(BroadcastInfo broadcast_info) {
        broadcastInfo = broadcast_info;
    }

    public BroadcastInfo getBroadcastInfo() {
        return broadcastInfo;
    }

    /**
     * Hook for parsing the payload; the handlers shown leave it empty and read
     * getBroadcastInfo().getJsonContent() inside performAction instead.
     */
    public abstract void processJsonContent(JSONObject json_obj);

    /**
     * Entry point for one broadcast; subclasses post a Message so UI work runs in handleMessage on
     * the thread whose Looper this Handler uses.
     */
    public abstract void performAction();

    public void setActivityContext(WeakReference<AbsCustomActivity> activity_context) {
        activityContext = activity_context;
    }

    protected WeakReference<AbsCustomActivity> getActivityReference() {
        return activityContext;
    }

    protected MainApplication getMyApplication() {
        return activityContext.get().getMyApplication();
    }

    protected AbsCustomActivity getCurrentActivityContext() {
        // The screen acted on is the application's current activity, which can differ from the one
        // held in activityContext.
        return getMyApplication().getCurrentActivity();
    }

    /**
     * Selects the material named by material_id when it is not the selected one (none selected, or
     * another). If several entries share the id, the last match stays selected.
     */
    protected void checkCourseMaterial(String course_id, String material_id) {
        // The null test comes first so getClassroomId is never called on a missing selection.
        if ((getMyApplication().getSelectedClassroom() == null || !material_id.equals(getMyApplication().getSelectedClassroom().getClassroomId())) && StringUtils.isNotEmpty(material_id)) {
            List<Classroom> classroomList = new ArrayList<Classroom>();
            // Fills classroomList in place with the course's materials, passing the application's
            // study-mode flag to the service.
            getMyApplication().getCourseService().getMaterialListByCourseId(course_id, classroomList, getMyApplication().IS_STUDY_MODE, getMyApplication());
            for (Classroom classroomObj : classroomList) {
                if (material_id.equals(classroomObj.getClassroomId())) {
                    getMyApplication().setSelectedClassroom(classroomObj);
                }
            }
        }
    }

    /**
     * Acts only when the payload's activityID equals the selected course activity's id; a missing
     * key or any other exception is logged, leaves retFlag false and nothing happens.
     */
    protected void enterCourseActivity(QuestionActivityInfo activity_info) {
        boolean retFlag = false;
        CourseActivity courseActivity = null;
        JSONObject jsonObj = getBroadcastInfo().getJsonContent();
        if (jsonObj != null) {
            try {
                courseActivity = getMyApplication().getSelectedActivity();
                String activityId = jsonObj.getString("activityID");
                if (courseActivity != null && courseActivity.getActivityId().equals(activityId)) {
                    retFlag = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
            }
        }
        // Three cases by current screen: MainRealActivity opens the question screen for
        // non-teachers, CanvasActivity opens it for either role, and any other screen frees its
        // bitmaps and finishes.
        if (retFlag && getCurrentActivityContext() != null && courseActivity != null) {
            if (getCurrentActivityContext() instanceof MainRealActivity) {
                // A teacher on MainRealActivity is left where they are.
                if (AppContext.USER_ROLE.TEACHER != getMyApplication().getLoginUser().getUserRole()) {
                    ((MainRealActivity) getCurrentActivityContext()).hideWaiting();
                    // launch parent activity first
                    getCurrentActivityContext().startActivity(new Intent(getCurrentActivityContext(), CanvasActivity.class));
                    // launch child directly
                    getCurrentActivityContext().startActivityForResult(new Intent(getCurrentActivityContext(), QuestionShowingActivityStudent.class).putExtra("activity_info", activity_info), AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION);
                }
            } else if (getCurrentActivityContext() instanceof CanvasActivity) {
                // The role picks the teacher or student variant of the question screen, both
                // opened for a result with the same request code.
                Intent intent;
                if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole()) {
                    intent = new Intent(getCurrentActivityContext(), QuestionShowingActivity.class);
                } else {
                    intent = new Intent(getCurrentActivityContext(), QuestionShowingActivityStudent.class);
                }
                intent.putExtra("activity_info", activity_info);
                getCurrentActivityContext().startActivityForResult(intent, AppContext.REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION);
            } else {
                //prevent leak bitmap
                if (getCurrentActivityContext() instanceof AbsQuestionShowingActivity) {
                    ((AbsQuestionShowingActivity) getCurrentActivityContext()).recycleBitmaps();
                } else if (getCurrentActivityContext() instanceof SimpleCanvasActivity) {
                    ((SimpleCanvasActivity) getCurrentActivityContext()).getDrawView().recycleBitmap();
                }

                // The finishing screen returns RESULT_OK with NEXT_ACTION set to ACTIVITY_CHANGE
                // to the activity that started it.
                Bundle bundle = new Bundle();
                bundle.putSerializable("NEXT_ACTION", AppContext.ACTION_NEXT_TYPE.ACTIVITY_CHANGE);
                getCurrentActivityContext().setResult(Activity.RESULT_OK, (new Intent()).putExtras(bundle));
                getCurrentActivityContext().finish();
            }
        }
    }

}
