/*
 * Jackson target for the activity-list reply; unknown keys are ignored, and state and result stay
 * null when the reply lacks them.
 */
package com.zalvibex.classroom.model;

import com.zalvibex.classroom.model.remote.CourseActivityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The activity list of a classroom: {"state":"OK","result":{CourseActivityInfo}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivityListResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private CourseActivityInfo result;
	
	public ActivityListResult() {
		
	}

	public String getState() {
		return state;
	}

	/**
	 * Null when the reply has no "result" key.
	 */
	public CourseActivityInfo getActivityInfo() {
		return result;
	}
}
