package com.zalvibex.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A saved drawing set of one slide. relatedPageNo is the 1-based slide number and drawingList
 * holds one image URL per page, or null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CanvasDrawing implements Parcelable {
	
	@JsonProperty("drawing_no")
	private String drawingNo;
	
	/**
	 * A number sent as a string, e.g. "3" for the third slide.
	 */
	@JsonProperty("related_page_no")
	private String relatedPageNo;
	
	@JsonProperty("drawing_list")
	private List<String> drawingList;
	
	/**
	 * Not from the server: copied from the related slide after loading.
	 */
	@JsonIgnore
	private String slideThumbUrl;
	
	public static final Parcelable.Creator<CanvasDrawing> CREATOR = new Parcelable.Creator<CanvasDrawing>() {

		@Override
		public CanvasDrawing createFromParcel(Parcel in) {
			// Same order as writeToParcel. A null list comes back as null.
			CanvasDrawing drawing = new CanvasDrawing();
			drawing.drawingNo = in.readString();
			drawing.relatedPageNo = in.readString();
			drawing.drawingList = in.createStringArrayList();
			drawing.slideThumbUrl = in.readString();
			return drawing;
		}

		@Override
		public CanvasDrawing[] newArray(int size) {
			return new CanvasDrawing[size];
		}
	};
	
	public CanvasDrawing() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(drawingNo);
		dest.writeString(relatedPageNo);
		// writeStringList accepts null, and createStringArrayList reads that back as null. A new
		// field must be written and read at the same position.
		dest.writeStringList(drawingList);
		// Parcelled even though the JSON never carries it, so a parcelled copy keeps the
		// thumbnail.
		dest.writeString(slideThumbUrl);
	}

	public String getDrawingNo() {
		return drawingNo;
	}

	public String getRelatedPageNo() {
		return relatedPageNo;
	}

	public List<String> getDrawingList() {
		return drawingList;
	}

	public String getSlideThumbUrl() {
		return slideThumbUrl;
	}

	public void setSlideThumbUrl(String slideThumbUrl) {
		this.slideThumbUrl = slideThumbUrl;
	}
}
