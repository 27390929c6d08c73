/*
 * Holds one classroom as parsed by Jackson from a server list and passed between Android
 * components as a Parcelable. The CREATOR reads the fields back in exactly the order writeToParcel
 * writes them, so adding a field means changing both at the same position.
 */
package com.zalvibex.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A classroom, shown as a "material" in the UI.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Classroom implements Parcelable {
	
	@JsonProperty("classroom_id")
	private String classroomId;
	
	@JsonProperty("material_name")
	private String materialName;
	
	/**
	 * MyBooleanDeserializer parses the server's flag value; when the key is absent the field keeps
	 * false.
	 */
	@JsonProperty("is_public")
	@JsonDeserialize(using=MyBooleanDeserializer.class)
	private boolean isPublic = false;
	
	@JsonProperty("has_drawing")
	@JsonDeserialize(using=MyBooleanDeserializer.class)
	private boolean hasDrawing = false;
	
	public static final Parcelable.Creator<Classroom> CREATOR = new Parcelable.Creator<Classroom>() {

		@Override
		public Classroom createFromParcel(Parcel in) {
			// Same order as writeToParcel.
			Classroom classroom = new Classroom();
			classroom.classroomId = in.readString();
			classroom.materialName = in.readString();
			classroom.isPublic = in.readInt() != 0;
			classroom.hasDrawing = in.readInt() != 0;
			return classroom;
		}

		@Override
		public Classroom[] newArray(int size) {
			return new Classroom[size];
		}
	};
	
	public Classroom() {
		
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(classroomId);
		dest.writeString(materialName);
		// Booleans travel as ints, 1 for true and 0 for false; createFromParcel treats any nonzero
		// value as true.
		dest.writeInt(isPublic?1:0);
		dest.writeInt(hasDrawing?1:0);
	}

	public String getClassroomId() {
		return classroomId;
	}

	public String getMaterialName() {
		return materialName;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public boolean isHasDrawing() {
		return hasDrawing;
	}
}
