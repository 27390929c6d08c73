/*
 * Maps the create-activity reply; only state and the nested id object are read, and other keys are
 * ignored.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The create-activity reply: {"state":"OK","result":{"activity_id":"12"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseActivityIDResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private CourseActivityId result;
	
	public CourseActivityIDResult() {
		
	}

	public String getState() {
		return state;
	}

	/**
	 * Returns the wrapper object, not the id string, and null when the reply has no result.
	 */
	public CourseActivityId getActivityId() {
		return result;
	}
}
