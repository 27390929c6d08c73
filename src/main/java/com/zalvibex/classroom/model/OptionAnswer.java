/*
 * Holds one answer option of an activity, bound from the JSON keys option_id, option_value and
 * option_isanswer, with unknown keys ignored. option_isanswer goes through MyBooleanDeserializer,
 * so "1", "true" or 1 mark the option as correct. plusAnswerCount records which students chose the
 * option, keyed by instance id, and raises the tally.
 */
package com.zalvibex.classroom.model;

import com.zalvibex.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;
import java.util.TreeMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OptionAnswer {
	private String activityId;
	
	@JsonProperty("option_id")
	private String answerId;
	
	@JsonProperty("option_value")
	private String answerContent;
	
	/**
	 * Counts only the answers accepted by plusAnswerCount, or whatever setAnswerCount assigns.
	 */
	private int answerCount = 0;
	
	@JsonProperty("option_isanswer")
	@JsonDeserialize(using=MyBooleanDeserializer.class)
	private boolean isAnswer = false;

	@JsonIgnore
	private Map<String, Student> answerInstanceMap = new TreeMap<String, Student>(); 
	
	public String getAnswerId() {
		return answerId;
	}

	public void setAnswerId(String answerId) {
		this.answerId = answerId;
	}
	
	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public int getAnswerCount() {
		return answerCount;
	}

	public void setAnswerCount(int answerCount) {
		this.answerCount = answerCount;
	}
	
	/**
	 * Calls with an empty id or a null student change nothing. A repeated id replaces the student
	 * but still raises the count, so two calls with id "a" leave one entry and answerCount 2.
	 */
	public void plusAnswerCount(String instance_id, Student student_instance) {
		if (StringUtils.isNotEmpty(instance_id) && student_instance != null) {
			answerInstanceMap.put(instance_id, student_instance);
			answerCount++;
		}
	}

	public boolean isAnswer() {
		return isAnswer;
	}

	public void setAnswer(boolean isAnswer) {
		this.isAnswer = isAnswer;
	}

	/**
	 * Returns the map object itself, so callers' changes go straight into this option.
	 */
	public Map<String, Student> getAnswerInstanceMap() {
		return answerInstanceMap;
	}
}
