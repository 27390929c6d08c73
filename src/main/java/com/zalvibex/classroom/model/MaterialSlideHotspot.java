/*
 * Holds one tappable region of a slide as read from a hotspot list; Jackson fills the four edges
 * and the target link and skips unknown keys.
 */
package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A rectangle in the slide image's pixels. An empty targetUrl means no popup.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaterialSlideHotspot {
	
	/**
	 * A missing edge key leaves the edge at 0.
	 */
	@JsonProperty("point_left")
	private float pointLeft;
	
	@JsonProperty("point_top")
	private float pointTop;
	
	@JsonProperty("point_right")
	private float pointRight;
	
	@JsonProperty("point_bottom")
	private float pointBottom;
	
	/**
	 * Null when the key is absent.
	 */
	@JsonProperty("target_url")
	private String targetUrl;
	
	public MaterialSlideHotspot() {
		
	}

	public float getPointLeft() {
		return pointLeft;
	}

	public float getPointTop() {
		return pointTop;
	}

	public float getPointRight() {
		return pointRight;
	}

	public float getPointBottom() {
		return pointBottom;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
