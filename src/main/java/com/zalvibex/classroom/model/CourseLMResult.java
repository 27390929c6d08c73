/*
 * Maps one page of the LMS course-list reply; state is the reply's status string and the course
 * data sits in the nested result object.
 */
package com.zalvibex.classroom.model;

import com.zalvibex.classroom.model.remote.CourseLmInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One page of the LMS course list: {"state":"OK","result":{CourseLmInfo}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseLMResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private CourseLmInfo result;
	
	public CourseLMResult() {
		
	}

	public String getState() {
		return state;
	}

	/**
	 * Null when the reply has no "result" key.
	 */
	public CourseLmInfo getCourseLmInfo() {
		return result;
	}
}
