package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A course of the LMS list. seq_id is the paging cursor sent back as "before".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseLM {
	
	@JsonProperty("course_id")
	private String courseId;
	
	@JsonProperty("course_name")
	private String courseName;
	
	@JsonProperty("role")
	private String role;
	
	/**
	 * Kept as a string and sent back exactly as received.
	 */
	@JsonProperty("seq_id")
	private String seqId;
	
	public CourseLM() {
		
	}

	public String getCourseId() {
		return courseId;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getRole() {
		return role;
	}

	/**
	 * The getter keeps the JSON key's underscore.
	 */
	public String getSeq_id() {
		return seqId;
	}
}
