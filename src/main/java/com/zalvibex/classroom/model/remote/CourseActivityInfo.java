/*
 * Holds the activity list of a course as read from a JSON response by Jackson, together with the
 * count the server reports. Keys not mapped here are ignored.
 */
package com.zalvibex.classroom.model.remote;

import com.zalvibex.classroom.model.CourseActivity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseActivityInfo {

    /**
     * Read from the response as given; it is not checked against the size of the list.
     */
    @JsonProperty("activity_count")
    private int activityCount;
    @JsonProperty("activity_list")
    private List<CourseActivity> activityList;

    public int getActivityCount() {
        return activityCount;
    }

    public void setActivityCount(int activityCount) {
        this.activityCount = activityCount;
    }

    public List<CourseActivity> getActivityList() {
        return activityList;
    }

    public void setActivityList(List<CourseActivity> activityList) {
        this.activityList = activityList;
    }

    /**
     * True only when the list is null, so an empty list from the server counts as not empty.
     */
    public boolean isActivityEmpty() {
        return (activityList == null);
    }

}
