package com.zalvibex.classroom.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The "type" key picks the class: question types get their QuestionCourseActivity subclass,
 * graffiti and any unknown code stay a plain CourseActivity. The key is kept visible so that it
 * also sets activityType.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true, defaultImpl = CourseActivity.class)
@JsonSubTypes({
	// Each name must equal an ACTIVITY_TYPE code, because setActivityTypeCode maps the same "type"
	// value onto the enum. graffiti maps to the base class, the same as defaultImpl.
	@JsonSubTypes.Type(value = QuestionCourseActivity.class, name = "multiple_choice"),
	@JsonSubTypes.Type(value = QuestionCourseActivitySingleChoice.class, name = "choice"),
	@JsonSubTypes.Type(value = QuestionCourseActivityTrueFalseChoice.class, name = "true_false"),
	@JsonSubTypes.Type(value = CourseActivity.class, name = "graffiti")
})
public class CourseActivity {
	
	// The codes here and the subtype names above must change together.
	public static enum ACTIVITY_TYPE {
		
		MULTIPLE_CHOICE ("multiple_choice"),
		CHOICE ("choice"),
		TRUE_FALSE ("true_false"),
		GRAFFITI ("graffiti");
		
		private String activityType;
		
		private ACTIVITY_TYPE(String activity_type) {
			this.activityType = activity_type;
		}
		
		/**
		 * Gives the server's code, also used as the "type" form value, the broadcast actType and
		 * the suffix of the code_main_activity_type_* string resources.
		 */
		public String toString(){
			return activityType;
		}
		
		/**
		 * Matching ignores case. A null or unmatched value throws IllegalArgumentException.
		 */
		public static ACTIVITY_TYPE getEnum(String value) {
	        if(null != value)
	            for(ACTIVITY_TYPE v : values())
	                if(value.equalsIgnoreCase(v.toString())) return v;

	        throw new IllegalArgumentException();
	    }
		
	};
	
	@JsonProperty("activity_id")
	private String activityId;
	
	@JsonProperty("classroom_id")
	private String classroomId;
	
	@JsonProperty("activity_name")
	private String activityName;
	
	// Has no JSON key of its own. It is set only by setActivityTypeCode or setActivityType, and
	// stays null when the reply has no "type" key.
	private ACTIVITY_TYPE activityType;
	
	@JsonProperty("subject")
	private String subjectText;
	
	@JsonProperty("activity_image")
	private String activityImage;
	
	@JsonProperty("activity_bg")
	private String activityBg;
	
	/**
	 * 0 means no time limit. A JSON null also gives 0.
	 */
	@JsonProperty("countdown_sec")
	private int countdownSec = 0;
	
	@JsonProperty("answer_count")
	private int answerCount = 0;
	
	// Starts empty, so an activity without "option_list" gives an empty list rather than null.
	@JsonProperty("option_list")
	private List<OptionAnswer> optionAnswerList = new ArrayList<OptionAnswer>();
	
	// BigDecimal keeps the JSON number exactly, without float rounding.
	@JsonProperty("lastmodify")
	private BigDecimal lastModifyTime;
	
	public CourseActivity() {
		
	}
	
	/**
	 * Reads the JSON "type". An unknown code is taken as GRAFFITI, the same as the class chosen
	 * for it.
	 */
	@JsonProperty("type")
	private void setActivityTypeCode(String type_code) {
		// A null code also throws in getEnum and so becomes GRAFFITI.
		try {
			this.activityType = ACTIVITY_TYPE.getEnum(type_code);
		} catch (IllegalArgumentException e) {
			this.activityType = ACTIVITY_TYPE.GRAFFITI;
		}
	}

	public String getActivityId() {
		return activityId;
	}

	public String getClassroomId() {
		return classroomId;
	}

	public void setClassroomId(String classroomId) {
		this.classroomId = classroomId;
	}

	public String getActivityName() {
		return activityName;
	}

	public ACTIVITY_TYPE getActivityType() {
		return activityType;
	}

	public void setActivityType(ACTIVITY_TYPE activityType) {
		this.activityType = activityType;
	}

	public String getSubjectText() {
		return subjectText;
	}

	public String getActivityImage() {
		return activityImage;
	}

	public String getActivityBg() {
		return activityBg;
	}

	// Boxed from the int field, so it is never null.
	public Integer getCountdownSec() {
		return countdownSec;
	}

	/**
	 * The number of correct options.
	 */
	public int getAnswerCount() {
		return answerCount;
	}

	public List<OptionAnswer> getOptionAnswerList() {
		return optionAnswerList;
	}

	public BigDecimal getLastModifyTime() {
		return lastModifyTime;
	}
}
