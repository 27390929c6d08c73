/*
 * Maps the image upload reply; the uploaded image's id comes back nested under result as hex_id,
 * so it is reached through getHexId and then getHex_id.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The image upload reply: {"state":"OK","result":{"hex_id":"<hex>"}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadImgResult {
	
	@JsonProperty("state")
	private String state;
	
	@JsonProperty("result")
	private HexId result;
	
	public UploadImgResult() {
		
	}

	public String getState() {
		return state;
	}

	public HexId getHexId() {
		return result;
	}
	
	/**
	 * Nested type for the result object; unknown keys inside it are ignored as well.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class HexId {
		@JsonProperty("hex_id")
		private String hex_id;
		
		public HexId() {
			
		}

		public String getHex_id() {
			return hex_id;
		}
	}
}
