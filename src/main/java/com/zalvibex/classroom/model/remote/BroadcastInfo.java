/*
 * Holds one broadcast message: an action name, a JSON content object and the set of user roles
 * that should receive it. A message is built either from a received JSON object or from an action
 * name and content, and toJsonContent turns it back into a JSON string with "content", "action"
 * and "receivers" keys. Both constructors fall back to the student role when no roles are passed.
 * The receiver set is mutable and shared with callers through its getter.
 */
package com.zalvibex.classroom.model.remote;

import com.zalvibex.classroom.AppContext;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastInfo {

    public static final String JSON_KEY_CHANNEL_ID = "channelID";
    public static final String JSON_KEY_ACTIVITY_ID = "activityID";
    public static final String JSON_KEY_PAGE_NO = "pageNo";
    public static final String JSON_KEY_SCREEN_NAME = "screenName";
    public static final String JSON_KEY_CONTENT = "content";
    public static final String JSON_KEY_RECEIVERS = "receivers";

    public static final String JSON_KEY_ACTION = "action";

    public static final String JSON_KEY_IS_ANSWER = "isAnswer";

    public static final String JSON_KEY_DRAWING_SCRIPTS = "drawingScripts";
    public static final String JSON_KEY_IS_ZOOM = "isZoom";
    public static final String JSON_KEY_SCRIPT_CONTENT = "scriptContent";
    public static final String JSON_KEY_DRAWING_IMAGE_URL = "drawingImageUrl";
    public static final String JSON_KEY_TARGET_URL = "targetUrl";
    public static final String JSON_KEY_CACHEBOX_STORE = "cacheboxStore";

    public static final String JSON_KEY_ANSWER_CONTENT = "answerContent";

    public static final String JSON_KEY_ANSWER_ACTTYPE = "actType";
    public static final String JSON_KEY_ANSWER_ID = "answerID";
    public static final String JSON_KEY_ANSWER_COUNT = "answerCount";
    public static final String JSON_KEY_ANSWER_VAL = "answerVal";
    public static final String JSON_KEY_ANSWER_INSTANCE_ID = "instanceID";
    public static final String JSON_KEY_ANSWER_INSTANCE_USERNAME = "instanceUsername";
    public static final String JSON_KEY_ANSWER_INSTANCE_FULLNAME = "instanceFullname";
    public static final String JSON_KEY_ANSWER_DATA = "answerData";
    public static final String JSON_KEY_CONSUMED_SEC = "consumedSec";

    public static final String ACTION_POSTFIX_NAME = "Handler";

    /**
     * The role used when a constructor is called with no receiver roles.
     */
    private static final AppContext.USER_ROLE DEFAULT_RECEIVER = AppContext.USER_ROLE.STUDENT;

    private String action;

    private JSONObject jsonContent;

    private Set<AppContext.USER_ROLE> receiverSet;

    /**
     * Reads only the "action" and "content" keys, and throws JSONException if either is missing or
     * has the wrong type. Any "receivers" array in the input is not read, so the roles come only
     * from the arguments. Duplicate roles collapse because they go into a set.
     */
    public BroadcastInfo(JSONObject orig_json_obj, AppContext.USER_ROLE... receiver_roles) throws JSONException {
        this.action = orig_json_obj.getString(JSON_KEY_ACTION);
        this.jsonContent = orig_json_obj.getJSONObject(JSON_KEY_CONTENT);
        this.receiverSet = new HashSet<>();
        // Empty varargs, for example new BroadcastInfo(json), give a receiver set of just STUDENT.
        if(receiver_roles.length == 0){
            this.receiverSet.add(DEFAULT_RECEIVER);
        }else{
            for(AppContext.USER_ROLE userRole:receiver_roles){
                this.receiverSet.add(userRole);
            }
        }
    }

    public BroadcastInfo(String action_class, JSONObject json_content, AppContext.USER_ROLE... receiver_roles) {
        this.action = action_class;
        // A null content becomes an empty JSON object, so toJsonContent always writes an object
        // under "content".
        if(json_content!=null) {
            this.jsonContent = json_content;
        }
        else {
            this.jsonContent = new JSONObject();
        }
        this.receiverSet = new HashSet<>();
        if(receiver_roles.length == 0){
            this.receiverSet.add(DEFAULT_RECEIVER);
        }else{
            for(AppContext.USER_ROLE userRole:receiver_roles){
                this.receiverSet.add(userRole);
            }
        }
    }

    /**
     * Each role is written with toString, in HashSet order, which is not fixed. The result can be
     * read back by the JSON constructor, but the roles are not restored from it.
     */
    public String toJsonContent() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(JSON_KEY_CONTENT, this.jsonContent);
            jsonObj.put(JSON_KEY_ACTION, this.action);
            JSONArray receiverArray = new JSONArray();
            for(AppContext.USER_ROLE userRole:this.receiverSet){
                receiverArray.put(userRole.toString());
            }
            jsonObj.put(JSON_KEY_RECEIVERS,receiverArray);
        } catch (JSONException e) {

        }
        return jsonObj.toString();
    }

    /**
     * Returns the live set, so changes made by the caller change what toJsonContent writes.
     */
    public Set<AppContext.USER_ROLE> getReceiverSet() {
        return receiverSet;
    }

    public void addReceiver(AppContext.USER_ROLE receiver) {
        this.receiverSet.add(receiver);
    }

    /**
     * Replaces the set outright; addReceiver then adds to whatever set was passed in here.
     */
    public void setReceiverSet(Set<AppContext.USER_ROLE> receiverSet) {
        this.receiverSet = receiverSet;
    }
    // ================== Getters and Setters ======================

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public JSONObject getJsonContent() {
        return jsonContent;
    }

    public void setJsonContent(JSONObject jsonContent) {
        this.jsonContent = jsonContent;
    }
}
