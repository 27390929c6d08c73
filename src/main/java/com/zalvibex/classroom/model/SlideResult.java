/*
 * Maps the slide reply for a classroom; only state and result are read, each null when its key is
 * absent.
 */
package com.zalvibex.classroom.model;

import com.zalvibex.classroom.model.remote.MaterialSlideInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The pages and drawings of a classroom: {"state":"OK","result":{MaterialSlideInfo}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SlideResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private MaterialSlideInfo result;
	
	public SlideResult() {
		
	}

	public String getState() {
		return state;
	}

	/**
	 * Returns the nested result object as it is, without copying it.
	 */
	public MaterialSlideInfo getSlideInfo() {
		return result;
	}
}
