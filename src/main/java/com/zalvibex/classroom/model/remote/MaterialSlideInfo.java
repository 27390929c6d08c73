/*
 * Holds the pages and drawings of one material as read from a JSON response by Jackson, with the
 * page count and a last-modified value. Jackson sets the two lists straight into the annotated
 * fields, since they have no setters. Keys not mapped here are ignored.
 */
package com.zalvibex.classroom.model.remote;

import com.zalvibex.classroom.model.CanvasDrawing;
import com.zalvibex.classroom.model.MaterialSlide;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MaterialSlideInfo {

    @JsonProperty("page_count")
    private int slideCount;
    /**
     * Kept as a BigDecimal, so the number is read without rounding to a double.
     */
    @JsonProperty("lastmodify")
    private BigDecimal lastModifyTime;
    @JsonProperty("page_list")
    private List<MaterialSlide> slideList;
    @JsonProperty("drawing")
    private List<CanvasDrawing> drawingList;

    public int getSlideCount() {
        return slideCount;
    }

    public void setSlideCount(int slideCount) {
        this.slideCount = slideCount;
    }

    public List<MaterialSlide> getSlideList() {
        return slideList;
    }

    /**
     * True only when the list is null, so an empty page list counts as not empty.
     */
    public boolean isSlideEmpty() {
        return (slideList == null);
    }

    public List<CanvasDrawing> getDrawingList() {
        return drawingList;
    }

    /**
     * True only when the drawing list is null; an empty list counts as not empty.
     */
    public boolean isDrawingEmpty() {
        return (drawingList == null);
    }


    public BigDecimal getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(BigDecimal lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }
}
