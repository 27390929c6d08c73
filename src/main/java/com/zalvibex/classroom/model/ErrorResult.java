/*
 * Maps a failed reply; only the server's "msg" text is read, so "state" and any other key are
 * ignored.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A failure reply, {"state":"error","msg":"access token error"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResult {
	
	@JsonProperty("msg")
	private String msg;
	
	public ErrorResult() {
		
	}

	public String getMsg() {
		return msg;
	}
}
