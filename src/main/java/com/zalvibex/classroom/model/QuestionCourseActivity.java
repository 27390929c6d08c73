/*
 * A multiple-choice question activity built on CourseActivity. It sets its type at construction,
 * rebuilds an option map keyed by answer id from getOptionAnswerList on each request, and collects
 * students in a list. Subclasses set isSingleOption.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class QuestionCourseActivity extends CourseActivity {
	
	protected boolean isSingleOption = false; 
	
	private Map<String, OptionAnswer> optionAnswerMap;
	
	private List<Student> answerInstanceList = new ArrayList<Student>();
	
	public QuestionCourseActivity() {
		super();
		setActivityType(ACTIVITY_TYPE.MULTIPLE_CHOICE);
	}

	/**
	 * Each call replaces the field with a fresh LinkedHashMap in list order. When options share an
	 * id, the last one wins but keeps the first one's position.
	 */
	public Map<String, OptionAnswer> getOptionAnswerMap() {
		optionAnswerMap = new LinkedHashMap<String, OptionAnswer>();
		for (OptionAnswer answerObj : getOptionAnswerList()) {
			optionAnswerMap.put(answerObj.getAnswerId(), answerObj);
		}
		return optionAnswerMap;
	}
	
	/**
	 * Appends without checking for null or duplicates.
	 */
	public void addAllPassInstance(Student student) {
		answerInstanceList.add(student);
	}
	
	public List<Student> getAllPassInstanceList() {
		return this.answerInstanceList;
	}

	public boolean isSingleOption() {
		return isSingleOption;
	}
}
