/*
 * Holds one reply to an activity: the activity and instance ids, the replier's full name, a set of
 * answer contents and a JSON array of path scripts. It also has a display string for the time
 * taken. The constructor stores the given set and array themselves, so later changes by the caller
 * show through here.
 */
package com.zalvibex.classroom.model;

import java.util.Set;

import org.json.JSONArray;

public class ReplyContent {

	private String activityId;
	private String instanceId;
	private String userFullName;
	private Set<String> answerContent;
	private JSONArray pathScripts;
	/**
	 * The constructor does not set this, so it stays null until setAnswerConsumedTimeDisplay runs.
	 */
	private String answerConsumedTimeDisplay;
	
	/**
	 * Parameter order is activity id, instance id, name, answers, then scripts; the ids are both
	 * Strings and easy to swap.
	 */
	public ReplyContent(String activity_id, String instance_id, String fullName, Set<String> answer_content, JSONArray path_scripts) {
		this.activityId = activity_id;
		this.instanceId = instance_id;
		this.userFullName = fullName;
		this.answerContent = answer_content;
		this.pathScripts = path_scripts;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getUserFullName() {
		return userFullName;
	}

	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public Set<String> getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(Set<String> answerContent) {
		this.answerContent = answerContent;
	}

	public JSONArray getPathScripts() {
		return pathScripts;
	}

	public void setPathScripts(JSONArray pathScripts) {
		this.pathScripts = pathScripts;
	}

	public String getAnswerConsumedTimeDisplay() {
		return answerConsumedTimeDisplay;
	}

	public void setAnswerConsumedTimeDisplay(String answerConsumedTimeDisplay) {
		this.answerConsumedTimeDisplay = answerConsumedTimeDisplay;
	}
}
