/*
 * A student read from the JSON keys student_id, student_name and student_arrived, with unknown
 * keys ignored. OptionAnswer stores these objects per instance id and QuestionCourseActivity keeps
 * a list of them. answerConsumedTimeDisplay carries a display string for the time taken.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Student {
	
	@JsonProperty("student_id")
	private String studentId;
	
	@JsonProperty("student_name")
	private String studentName;
	
	@JsonProperty("student_arrived")
	private boolean isArrived = false;
	
	private String answerConsumedTimeDisplay;
	
	/**
	 * Leaves every field at its default: null strings and isArrived false.
	 */
	public Student() {
		
	}
	
	/**
	 * answerConsumedTimeDisplay stays null here.
	 */
	public Student(String student_id, String student_name, boolean is_arrived) {
		this.studentId = student_id;
		this.studentName = student_name;
		this.isArrived = is_arrived;
	}

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public boolean isArrived() {
		return isArrived;
	}

	public void setArrived(boolean isArrived) {
		this.isArrived = isArrived;
	}

	public String getAnswerConsumedTimeDisplay() {
		return answerConsumedTimeDisplay;
	}

	public void setAnswerConsumedTimeDisplay(String answerConsumedTimeDisplay) {
		this.answerConsumedTimeDisplay = answerConsumedTimeDisplay;
	}
	
	
}
