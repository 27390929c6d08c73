/*
 * Holds a list of CourseLM entries read from a JSON response by Jackson, with the total and a
 * long-poll URL from the same response. Keys not mapped here are ignored.
 */
package com.zalvibex.classroom.model.remote;

import com.zalvibex.classroom.model.CourseLM;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseLmInfo {

    @JsonProperty("longpoll_url")
    private String longpollUrl;
    /**
     * Filled from the response's "total" key and not checked against the size of the list.
     */
    @JsonProperty("total")
    private int courseCount;
    @JsonProperty("list")
    private List<CourseLM> courseList;

    public int getCourseCount() {
        return courseCount;
    }

    public void setCourseCount(int courseCount) {
        this.courseCount = courseCount;
    }

    public List<CourseLM> getCourseList() {
        return courseList;
    }

    public void setCourseList(List<CourseLM> courseList) {
        this.courseList = courseList;
    }

    /**
     * True only when the list is null, so an empty list counts as not empty.
     */
    public boolean isCourseEmpty() {
        return (courseList == null);
    }

    public String getLongpollUrl() {
        return longpollUrl;
    }

    public void setLongpollUrl(String longpollUrl) {
        this.longpollUrl = longpollUrl;
    }

}
