/*
 * Maps one row of the "material" table, which links a course identifier to a material identifier
 * and keeps two timestamps. ORMLite fills and saves rows through the annotated fields, and other
 * code can name columns in queries through the public column-name constants. The three-argument
 * constructor sets everything except the update date, which the getter fills in on first read.
 */
package com.zalvibex.classroom.model.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.util.Date;

@DatabaseTable(tableName = "material")
public class MaterialModel {
    public static final String FIELD_NAME_MATERIAL_ID = "material_id";
    public static final String FIELD_NAME_UPDATE_DATE = "update_date";
	public static final String FIELD_NAME_LASTMODIFY_DATE = "lastmodify_date";
    public static final String FIELD_NAME_COURSE_ID = "course_id";

    /**
     * Key assigned by the database on insert, so it stays 0 on objects built in code until they
     * are saved.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = FIELD_NAME_COURSE_ID)
    private String courseId;

    /**
     * Indexed because rows are looked up by material identifier.
     */
    @DatabaseField(columnName = FIELD_NAME_MATERIAL_ID,index = true)
    private String materialId;

	@DatabaseField(columnName = FIELD_NAME_UPDATE_DATE)
	private Date updateDate;

    /**
     * Kept as a BigDecimal rather than a Date, so it holds the raw numeric value it was given.
     */
    @DatabaseField(columnName = FIELD_NAME_LASTMODIFY_DATE)
    private BigDecimal lastModifyDate;

    public MaterialModel() {}

    public MaterialModel(String course_id, String material_id, BigDecimal last_modify) {
        this.courseId = course_id;
        this.materialId = material_id;
        this.lastModifyDate = last_modify;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String material_id) {
        this.materialId = material_id;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setCourseId(String course_id) {
        this.courseId = course_id;
    }

    /**
     * A null date is replaced by the current time on first read and then kept, so a row that was
     * never given a date reports when it was first asked for.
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
