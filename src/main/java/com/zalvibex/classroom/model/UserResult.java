/*
 * Jackson fills this holder from the login reply, skipping unknown keys; getUser returns the
 * "result" member, or null when the reply has none.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The login user reply: {"state":"OK","result":{User}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private User result;
	
	public UserResult() {
		
	}

	public String getState() {
		return state;
	}

	public User getUser() {
		return result;
	}
}
