/*
 * True/false activity: after the parent sets MULTIPLE_CHOICE, this marks it single-option and sets
 * the type TRUE_FALSE.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionCourseActivityTrueFalseChoice extends
		QuestionCourseActivity {

	public QuestionCourseActivityTrueFalseChoice() {
		super();
		isSingleOption = true;
		setActivityType(ACTIVITY_TYPE.TRUE_FALSE);
	}
}
