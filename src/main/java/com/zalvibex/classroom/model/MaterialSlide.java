package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One page of a material. pageActivity is null for a page without an activity; canvasDrawingNo is
 * the 1-based number of the page's saved drawing, empty when there is none.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MaterialSlide {
	
	@JsonProperty("page_id")
	private String pageId;
	
	@JsonProperty("page_url")
	private String pageUrl;
	
	@JsonProperty("thumb_url")
	private String thumbUrl;
	
	@JsonProperty("page_type")
	private String pageType;
	
	/**
	 * Built through CourseActivity's "type" key, so a question page gets its subclass.
	 */
	@JsonProperty("page_activity")
	private CourseActivity pageActivity;
	
	@JsonProperty("hotspot_list")
	private List<MaterialSlideHotspot> hotspotList;
	
	@JsonProperty("canvas_drawing_no")
	private String canvasDrawingNo;
	
	/**
	 * Filled only at runtime with the draw/erase scripts of this page. Background threads add to
	 * it while the UI thread replays it, so it is a copy-on-write list.
	 */
	@JsonIgnore
	private List<String> scriptList = new CopyOnWriteArrayList<String>();
	
	public MaterialSlide() {
		
	}

	public String getPageId() {
		return pageId;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getPageType() {
		return pageType;
	}

	public CourseActivity getPageActivity() {
		return pageActivity;
	}

	public List<MaterialSlideHotspot> getHotspotList() {
		return hotspotList;
	}

	public String getCanvasDrawingNo() {
		return canvasDrawingNo;
	}

	/**
	 * Returns the live list. Iterating it sees a snapshot, so scripts added meanwhile appear only
	 * on the next pass.
	 */
	public List<String> getScriptList() {
		return scriptList;
	}

	public void addScript(String script) {
		// Each add copies the whole backing array, so the cost grows with the number of scripts on
		// the page.
		scriptList.add(script);
	}

	public void emptyScriptList() {
		scriptList.clear();
	}
}
