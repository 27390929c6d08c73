/*
 * Maps the online-status reply of a classroom; state and the nested result are read, other keys
 * are ignored, and absent keys leave null.
 */
package com.zalvibex.classroom.model;

import com.zalvibex.classroom.model.remote.StudentInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The online status of a classroom: {"state":"OK","result":{StudentInfo}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StudentInfoResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private StudentInfo result;
	
	public StudentInfoResult() {
		
	}

	public String getState() {
		return state;
	}

	/**
	 * Null when the reply lacks a result.
	 */
	public StudentInfo getStudentInfo() {
		return result;
	}
}
