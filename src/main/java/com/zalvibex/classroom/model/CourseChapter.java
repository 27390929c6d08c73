/*
 * Holds one course chapter parsed by Jackson from a server reply and carried between Android
 * components as a Parcelable. writeToParcel writes the six fields in declaration order and the
 * CREATOR reads them back in the same order, with the two flags sent as ints. Any new field must
 * be added at the same position in both.
 */
package com.zalvibex.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A session (chapter) of a course. userRole is the role of the login user in it, e.g. "teacher".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseChapter implements Parcelable {
	
	@JsonProperty("course_chapter_id")
	private String courseChapterId;
	
	@JsonProperty("course_name")
	private String courseName;
	
	@JsonProperty("course_date")
	private String courseDate;
	
	/**
	 * MyBooleanDeserializer parses the flag from the server value; when the key is absent the
	 * field keeps false.
	 */
	@JsonProperty("is_public")
	@JsonDeserialize(using=MyBooleanDeserializer.class)
	private boolean isPublic = false;
	
	@JsonProperty("has_drawing")
	@JsonDeserialize(using=MyBooleanDeserializer.class)
	private boolean hasDrawing = false;
	
	/**
	 * Kept as the server's string; it is null when the reply has no "role" key, and a null
	 * survives the parcel round trip because writeString accepts null.
	 */
	@JsonProperty("role")
	private String userRole;
	
	public static final Parcelable.Creator<CourseChapter> CREATOR = new Parcelable.Creator<CourseChapter>() {

		@Override
		public CourseChapter createFromParcel(Parcel in) {
			// Same order as writeToParcel.
			CourseChapter chapter = new CourseChapter();
			chapter.courseChapterId = in.readString();
			chapter.courseName = in.readString();
			chapter.courseDate = in.readString();
			// Nonzero means true, matching the 1 or 0 written by writeToParcel.
			chapter.isPublic = in.readInt() != 0;
			chapter.hasDrawing = in.readInt() != 0;
			chapter.userRole = in.readString();
			return chapter;
		}

		@Override
		public CourseChapter[] newArray(int size) {
			return new CourseChapter[size];
		}
	};
	
	public CourseChapter() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(courseChapterId);
		dest.writeString(courseName);
		dest.writeString(courseDate);
		dest.writeInt(isPublic?1:0);
		dest.writeInt(hasDrawing?1:0);
		dest.writeString(userRole);
	}

	public String getCourseChapterId() {
		return courseChapterId;
	}

	public String getCourseName() {
		return courseName;
	}

	public String getCourseDate() {
		return courseDate;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public boolean isHasDrawing() {
		return hasDrawing;
	}

	public String getUserRole() {
		return userRole;
	}
}
