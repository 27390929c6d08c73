/*
 * Maps one row of the "activity" table, which links a classroom identifier to an activity
 * identifier and keeps two timestamps. ORMLite fills and saves rows through the annotated fields,
 * and other code can name columns in queries through the public column-name constants. The
 * three-argument constructor sets everything except the update date, which the getter fills in on
 * first read.
 */
package com.zalvibex.classroom.model.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

@DatabaseTable(tableName = "activity")
public class ActivityModel {
    public static final String FIELD_NAME_ACTIVITY_ID = "activity_id";
    public static final String FIELD_NAME_UPDATE_DATE = "update_date";
	public static final String FIELD_NAME_LASTMODIFY_DATE = "lastmodify_date";
    public static final String FIELD_NAME_COURSE_ID = "course_id";

    /**
     * Key assigned by the database on insert, so it stays 0 on objects built in code until they
     * are saved.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * The Java field is named classroomId but is stored in the "course_id" column.
     */
    @DatabaseField(columnName = FIELD_NAME_COURSE_ID)
    private String classroomId;

    /**
     * Indexed because rows are looked up by activity identifier.
     */
    @DatabaseField(columnName = FIELD_NAME_ACTIVITY_ID,index = true)
    private String activityId;

	@DatabaseField(columnName = FIELD_NAME_UPDATE_DATE)
	private Date updateDate;

    /**
     * Kept as a BigDecimal rather than a Date, so it holds the raw numeric value it was given.
     */
    @DatabaseField(columnName = FIELD_NAME_LASTMODIFY_DATE)
    private BigDecimal lastModifyDate;

    public ActivityModel() {}

    public ActivityModel(String classroomId, String activity_id, BigDecimal last_modify) {
        this.classroomId = classroomId;
        this.activityId = activity_id;
        this.lastModifyDate = last_modify;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getClassroomId() {
        return classroomId;
    }

    public void setClassroomId(String course_id) {
        this.classroomId = course_id;
    }

    /**
     * A null date is replaced by the current time on first read and then kept, so a row that was
     * never given a date reports when it was first asked for, not when it was made.
     */
    public Date getUpdateDate() {
        if(updateDate==null){
            updateDate = new Date();
        }
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public BigDecimal getLastModifyDate() {
        return lastModifyDate;
    }

    public void setLastModifyDate(BigDecimal lastModifyDate) {
        this.lastModifyDate = lastModifyDate;
    }

}
