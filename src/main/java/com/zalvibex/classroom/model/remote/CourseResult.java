/*
 * Jackson fills this holder from the course reply through the no-argument constructor and
 * annotated fields, skipping unknown keys; getCourseInfo returns the "result" member, or null when
 * absent.
 */
package com.zalvibex.classroom.model.remote;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The chapter list of a course: {"state":"OK","result":{CourseInfo}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseResult {

    @JsonProperty("state")
    private String state;
    @JsonProperty("result")
    private CourseInfo result;

    public CourseResult() {
    }

    public String getState() {
        return state;
    }

    public CourseInfo getCourseInfo() {
        return result;
    }

}
