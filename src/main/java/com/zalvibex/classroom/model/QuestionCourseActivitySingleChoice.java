/*
 * Single-choice activity: after the parent sets MULTIPLE_CHOICE, this sets isSingleOption and the
 * type CHOICE.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionCourseActivitySingleChoice extends QuestionCourseActivity {
	public QuestionCourseActivitySingleChoice() {
		super();
		isSingleOption = true;
		setActivityType(ACTIVITY_TYPE.CHOICE);
	}
}
