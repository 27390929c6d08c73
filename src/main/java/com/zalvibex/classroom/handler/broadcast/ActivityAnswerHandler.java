/*
 * Counts a student's reply to the running question on the teacher's question screen. performAction
 * reads the student id and name, activity and channel ids, answers and consumed seconds from the
 * broadcast JSON. For option activities it adds the student to each chosen option's count, and to
 * the all-pass list when every chosen option is correct; for graffiti activities it stores a
 * ReplyContent in the screen's reply map. It then posts a Message carrying the current totals of
 * the chosen options, and handleMessage writes those totals into the screen's count views and
 * refreshes the reply summary.
 */
package com.zalvibex.classroom.handler.broadcast;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.R;
import com.zalvibex.classroom.activity.AbsQuestionShowingActivity;
import com.zalvibex.classroom.activity.QuestionShowingActivity;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.OptionAnswer;
import com.zalvibex.classroom.model.QuestionCourseActivity;
import com.zalvibex.classroom.model.ReplyContent;
import com.zalvibex.classroom.model.Student;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAnswerHandler extends AbsBroadcastHandler {

    private static final String TAG = ActivityAnswerHandler.class.getSimpleName();

    @Override
    public void performAction() {
        boolean retFlag = false;
        List<OptionAnswer> currentAnswerSet = new ArrayList<OptionAnswer>();
        // Runs only for a teacher on the question screen while its exam is running; leaving that
        // screen ends the exam, so a reply arriving on any other screen is not counted.
        if (AppContext.USER_ROLE.TEACHER == getMyApplication().getLoginUser().getUserRole() &&
                (getCurrentActivityContext() instanceof QuestionShowingActivity &&
                        ((QuestionShowingActivity) getCurrentActivityContext()).isExamStartedAndNotFinished())) {
            CourseActivity courseActivity = getMyApplication().getSelectedActivity();
            if (courseActivity != null) {
                JSONObject jsonObj = getBroadcastInfo().getJsonContent();
                if (jsonObj != null) {
                    try {
                        String instanceId = jsonObj.getString("instanceID");
                        String instanceName = jsonObj.getString("instanceFullname");
                        Student studentInstance =
                                ((AbsQuestionShowingActivity) getCurrentActivityContext()).getNoReplyStudents(instanceId);
                        // A student gone from the no-reply list but already in the reply map is
                        // still processed, as a new Student built with true as its third argument;
                        // a student in neither is ignored.
                        if (studentInstance == null && ((QuestionShowingActivity) getCurrentActivityContext()).getReplyContentMap().get(instanceId) != null) {
                            Log.w(TAG, "student has already answered this activity: " + instanceId + "(" + instanceName + ")");
                            studentInstance = new Student(instanceId, instanceName, true);
                        }
                        if (studentInstance != null) {
                            String activityId = jsonObj.getString("activityID");
                            String classroomId = jsonObj.getString("channelID");
                            // Replies naming another activity or channel than the selected one are
                            // dropped, and no message is sent.
                            if (courseActivity.getActivityId().equals(activityId) && courseActivity.getClassroomId().equals(classroomId)) {
                                // TreeSet drops duplicate answers and iterates in sorted order,
                                // e.g. B, A, B becomes A, B.
                                Set<String> answerContentSet = new TreeSet<String>();
                                try {
                                    JSONArray answerContent = jsonObj.getJSONArray("answerContent");
                                    for (int i = 0; i < answerContent.length(); i++) {
                                        // Each answer is trimmed and its inner spaces become '+',
                                        // e.g. " A B " becomes "A+B".
                                        answerContentSet.add(answerContent.getString(i).trim().replaceAll(" ", "+"));
                                    }
                                    Log.i(TAG, "update answer" + "(" + answerContent.toString() + ") from instance_id: " + instanceId);
                                } catch (Exception e) {
                                    Log.e(TAG, "can not get answer array from student(" + instanceId + "): " + e.getMessage());
                                }
                                // fall back to the old single-string answer format
                                if (answerContentSet.size() == 0) {
                                    // Reached when answerContent is not an array or is an empty
                                    // array; the single string is normalised the same way.
                                    try {
                                        String answerContent = jsonObj.getString("answerContent").trim().replaceAll(" ", "+");
                                        answerContentSet.add(answerContent);
                                        Log.i(TAG, "update answer" + "(" + answerContent.toString() + ") from instance_id: " + instanceId);
                                    } catch (Exception e) {
                                        Log.e(TAG, "can not get answer string (old) from student(" + instanceId + "): " + e.getMessage());
                                    }
                                }

                                String consumedTimeDisplay = "";
                                try {
                                    // A countdown of zero means no time text. With countdown 60,
                                    // consumedSec 25 gives the consumed-time text with 25;
                                    // consumedSec 60 or more gives the timeout text.
                                    if (courseActivity.getCountdownSec() != 0) {
                                        int consumedTime = jsonObj.getInt("consumedSec");
                                        if (courseActivity.getCountdownSec() > consumedTime) {
                                            consumedTimeDisplay =
                                                    String.format(getCurrentActivityContext().getResources().getString(R.string.textview_activity_reply_time_consumed), consumedTime);
                                        } else {
                                            consumedTimeDisplay = getCurrentActivityContext().getResources().getString(R.string.textview_activity_reply_time_consumed_timeout);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A missing or non-integer consumedSec leaves
                                    // consumedTimeDisplay empty, so no time is shown.
                                    studentInstance.setAnswerConsumedTimeDisplay("");
                                }
                                //check activity type
                                if (CourseActivity.ACTIVITY_TYPE.GRAFFITI != courseActivity.getActivityType()) {
                                    // Option activities keep the time text on the Student;
                                    // graffiti keeps it on the ReplyContent below.
                                    studentInstance.setAnswerConsumedTimeDisplay(consumedTimeDisplay);
                                    boolean failedFlag = false;
                                    int passCount = 0;
                                    for (String answer : answerContentSet) {
                                        Log.w(TAG, "replied answer: " + answer + ", passCount: " + passCount);
                                        OptionAnswer currentAnswer = ((QuestionCourseActivity) courseActivity).getOptionAnswerMap().get(answer);
                                        // Answers missing from the option map are skipped for both
                                        // counting and scoring.
                                        if (currentAnswer != null) {
                                            currentAnswer.plusAnswerCount(instanceId, studentInstance);
                                            currentAnswerSet.add(currentAnswer);
                                            // Scoring stops at the first wrong option, which also
                                            // resets passCount to 0, yet later options are still
                                            // counted.
                                            if (!failedFlag) {
                                                if (currentAnswer.isAnswer()) {
                                                    passCount++;
                                                } else {
                                                    failedFlag = true;
                                                    passCount = 0;
                                                }
                                            }
                                        }
                                    }
                                    // All-pass needs no wrong option and exactly getAnswerCount
                                    // correct ones: with two correct options A and C, replying A,C
                                    // passes, while A alone or A,C,D with D wrong does not.
                                    if (!failedFlag && passCount != 0 && passCount == courseActivity.getAnswerCount()) {
                                        ((QuestionCourseActivity) courseActivity).addAllPassInstance(studentInstance);
                                    }
                                } else {
                                    // A missing scriptContent throws into the outer catch, so no
                                    // reply is stored and no message is sent.
                                    ReplyContent replyContent = new ReplyContent(activityId, instanceId, instanceName, answerContentSet, jsonObj.getJSONArray("scriptContent"));
                                    replyContent.setAnswerConsumedTimeDisplay(consumedTimeDisplay);
                                    ((QuestionShowingActivity) getCurrentActivityContext()).getReplyContentMap().put(instanceId, replyContent);
                                }
                                ((QuestionShowingActivity) getCurrentActivityContext()).performNoReplyUpdateTask();
                                // Set only after the reply was fully applied; an exception before
                                // this point leaves it false.
                                retFlag = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "action(" + getBroadcastInfo().getAction() + ") error: " + e.getMessage());
                    }
                }
            }
            // For graffiti replies currentAnswerSet is empty, so answerSetCount is 0 and
            // handleMessage only refreshes the reply count.
            if (retFlag) {
                Bundle bundle = new Bundle();
                bundle.putInt("answerSetCount", currentAnswerSet.size());
                HashMap<String, Integer> answerMap = new HashMap<String, Integer>();
                for (OptionAnswer answer : currentAnswerSet) {
                    // Totals are copied now, so the message carries each option's count as of this
                    // reply.
                    answerMap.put(answer.getAnswerId(), answer.getAnswerCount());
                }
                bundle.putSerializable("answerMap", answerMap);
                Message msg = new Message();
                msg.setData(bundle);
                sendMessage(msg);
            }
        }
    }

    @Override
    public void processJsonContent(JSONObject json_obj) {
        // nothing to do
    }

    @Override
    public void handleMessage(Message msg) {
        // The screen type is checked again here because the current screen may have changed after
        // the message was posted.
        CourseActivity courseActivity = getMyApplication().getSelectedActivity();
        if (courseActivity != null) {
            int answerSetCount = 0;
            HashMap<?, ?> answerMap = null;
            try {
                answerSetCount = msg.getData().getInt("answerSetCount");
                answerMap = (HashMap<?, ?>) msg.getData().getSerializable("answerMap");
            } catch (Exception e) {
                Log.e(TAG, "message object parse error: ", e);
            }

            if (getCurrentActivityContext() instanceof QuestionShowingActivity) {
                if (CourseActivity.ACTIVITY_TYPE.GRAFFITI != courseActivity.getActivityType()) {
                    Map<String, TextView> countTextViewMap = ((QuestionShowingActivity) getCurrentActivityContext()).getAnswerCountViewMap();
                    if (answerMap != null && countTextViewMap != null && answerSetCount > 0) {
                        for (Object answerObj : answerMap.keySet()) {
                            String answerId = (String) answerObj;
                            // Each key is an option id taken from performAction; its view shows
                            // that option's total through the count format string.
                            countTextViewMap.get(answerId).setText(String.format(getCurrentActivityContext().getResources().getString(R.string.textview_activity_option_answer_count), answerMap.get(answerId)));
                        }
                    }
                }
                ((QuestionShowingActivity) getCurrentActivityContext()).updateReplyCountInfo();
            }
        }
    }

}
