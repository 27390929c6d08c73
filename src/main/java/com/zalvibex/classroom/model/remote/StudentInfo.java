/*
 * Holds a class's student list as read from a JSON response by Jackson, with the total and arrived
 * counts the server reports. From that list it builds, on demand, a list of text entries for the
 * students who have not arrived.
 */
package com.zalvibex.classroom.model.remote;

import com.zalvibex.classroom.model.Student;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StudentInfo {

    @JsonProperty("student_count")
    private int studentCount;
    /**
     * Read from the response as given; it is not worked out from the arrival flags in the list.
     */
    @JsonProperty("student_arrived_count")
    private int arrivedCount;
    @JsonProperty("student_list")
    private List<Student> studentList;
    /**
     * Not mapped to any JSON key; it is filled only by getAbsentStudentList and then reused.
     */
    private List<String> absentStudentList;

    public int getStudentCount() {
        return studentCount;
    }

    public void setStudentCount(int studentCount) {
        this.studentCount = studentCount;
    }

    public int getArrivedCount() {
        return arrivedCount;
    }

    public void setArrivedCount(int arrivedCount) {
        this.arrivedCount = arrivedCount;
    }

    public List<Student> getStudentList() {
        return studentList;
    }

    /**
     * Creates the list on first use, so students can be added to an object Jackson left without a
     * list.
     */
    public void addStudent(Student student_obj) {
        if(studentList == null) {
            studentList = new ArrayList<>();
        }
        studentList.add(student_obj);
    }

    public void setStudentList(List<Student> studentList) {
        this.studentList = studentList;
    }

    /**
     * Built once on first call and reused after that, so students added or replaced later are not
     * reflected. A null student list gives an empty result. For example, a student "S01" named
     * "Ann" who has not arrived gives the entry "S01 Ann".
     */
    public List<String> getAbsentStudentList() {
        if(absentStudentList == null) {
            absentStudentList = new ArrayList<>();
            if(this.studentList != null) {
                for(Student studentObj:this.studentList){
                    if(!studentObj.isArrived()){
                        absentStudentList.add(studentObj.getStudentId()+" "+studentObj.getStudentName());
                    }
                }
            }
        }
        return absentStudentList;
    }

    /**
     * True only when the list is null, so an empty list counts as not empty.
     */
    public boolean isStudentEmpty() {
        return (studentList == null);
    }

}
