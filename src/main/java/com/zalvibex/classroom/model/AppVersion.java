package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The /api/app_version reply, {"result":{"version":..,"update_address":..,..}}. Only the version
 * is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppVersion {
	
	/**
	 * Nested under "result". Its other keys, such as update_address, are dropped by ignoreUnknown.
	 */
	@JsonProperty("result")
	private VersionResult result;
	
	public AppVersion() {
		
	}
	
	/**
	 * The server's version name, or null when the reply has no result.
	 */
	public String getRemoteVersion() {
		return (result == null) ? null : result.version;
	}
	
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class VersionResult {
		@JsonProperty("version")
		private String version;
		
		public VersionResult() {
			
		}
	}
}
