/*
 * Maps the reply listing the classrooms of a course chapter; only state and the nested result are
 * read, and each stays null when its key is absent.
 */
package com.zalvibex.classroom.model;

import com.zalvibex.classroom.model.remote.MaterialInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The classroom list of a course chapter: {"state":"OK","result":{MaterialInfo}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaterialResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private MaterialInfo result;
	
	public MaterialResult() {
		
	}

	public String getState() {
		return state;
	}

	/**
	 * Null when the reply has no result.
	 */
	public MaterialInfo getMaterialInfo() {
		return result;
	}
}
