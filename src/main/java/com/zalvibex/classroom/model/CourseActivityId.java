/*
 * Holds the "activity_id" string from the result of a create-activity reply, wrapped by
 * CourseActivityIDResult; other keys are ignored.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The id of a newly created activity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseActivityId {
	
	@JsonProperty("activity_id")
	private String activityId;
	
	public CourseActivityId() {
		
	}

	public String getActivityId() {
		return activityId;
	}
}
