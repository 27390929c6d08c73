/*
 * Holds a list of classrooms read from a JSON response by Jackson, with the count the server
 * reports. Keys not mapped here are ignored.
 */
package com.zalvibex.classroom.model.remote;

import com.zalvibex.classroom.model.Classroom;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MaterialInfo {

    /**
     * Filled from "classroom_count", so it counts classrooms despite the field name.
     */
    @JsonProperty("classroom_count")
    private int materialCount;
    @JsonProperty("classroom_list")
    private List<Classroom> classroomList;

    public int getMaterialCount() {
        return materialCount;
    }

    public void setMaterialCount(int materialCount) {
        this.materialCount = materialCount;
    }

    public List<Classroom> getClassroomList() {
        return classroomList;
    }

    public void setClassroomList(List<Classroom> classroomList) {
        this.classroomList = classroomList;
    }

    /**
     * Unlike the other response holders, an empty list also counts as empty, not just a null one.
     */
    public boolean isMaterialEmpty() {
        return (classroomList == null || classroomList.size() == 0);
    }

}
