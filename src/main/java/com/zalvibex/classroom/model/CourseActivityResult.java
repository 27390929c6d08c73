/*
 * Maps a single-activity reply; the "result" object is built by CourseActivity's "type" rules, so
 * it may be one of the question subclasses rather than a plain CourseActivity.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One activity: {"state":"OK","result":{CourseActivity}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseActivityResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private CourseActivity result;
	
	public CourseActivityResult() {
		
	}

	public String getState() {
		return state;
	}

	public CourseActivity getActivity() {
		return result;
	}
}
