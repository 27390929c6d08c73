/*
 * Holds the chapter list of a course as read from a JSON response by Jackson, with the chapter
 * count and a long-poll URL from the same response. Keys not mapped here are ignored.
 */
package com.zalvibex.classroom.model.remote;

import com.zalvibex.classroom.model.CourseChapter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseInfo {

    @JsonProperty("longpoll_url")
    private String longpollUrl;
    /**
     * Filled from "course_chapter_count", so it counts chapters despite the field name, and is not
     * checked against the list size.
     */
    @JsonProperty("course_chapter_count")
    private int courseCount;
    @JsonProperty("course_chapter_list")
    private List<CourseChapter> courseChapterList;

    public int getCourseCount() {
        return courseCount;
    }

    public void setCourseCount(int courseCount) {
        this.courseCount = courseCount;
    }

    public List<CourseChapter> getCourseChapterList() {
        return courseChapterList;
    }

    public void setCourseChapterList(List<CourseChapter> courseChapterList) {
        this.courseChapterList = courseChapterList;
    }

    /**
     * True only when the list is null, so an empty list counts as not empty.
     */
    public boolean isCourseEmpty() {
        return (courseChapterList == null);
    }

    public String getLongpollUrl() {
        return longpollUrl;
    }

    public void setLongpollUrl(String longpollUrl) {
        this.longpollUrl = longpollUrl;
    }

}
