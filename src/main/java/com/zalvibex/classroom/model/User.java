/*
 * The signed-in user, read from JSON and passed between Android components as a Parcel. The JSON
 * key "fullname" fills userName and "username" fills userEmail. writeToParcel and CREATOR must use
 * the same order of six strings. getUserRole falls back to STUDENT when no role is set, and
 * writeToParcel writes the role through that getter, so a role string is always written.
 */
package com.zalvibex.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.AppContext.USER_ROLE;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Parcelable {
	@JsonProperty("role")
	private String serverResultRole;
	
	/**
	 * Defaults of "" mean keys absent from the JSON leave empty strings, not null; nickname and
	 * image have no default and stay null.
	 */
	@JsonProperty("permission")
	private String userPermission = "";
	
	@JsonProperty("profile")
	private String profile = "";
	
	@JsonProperty("id")
	private String userId = "";
	
	@JsonProperty("fullname")
	private String userName = "";
	
	@JsonProperty("username")
	private String userEmail = "";
	
	
	
	private String nickname;
	
	private String macAddress = "";
	
	/**
	 * The JSON key "role" fills serverResultRole as a plain string, not this enum; the enum is set
	 * by setUserRole, including from the parcel.
	 */
	private USER_ROLE userRole;
	
	private String image;
	
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		@Override
		public User createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the five reads fill permission, email,
			// id, name and MAC address in the order they were written. The sixth string then goes
			// through USER_ROLE.getEnum.
			User afterUser = new User(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());  
			afterUser.setUserRole(USER_ROLE.getEnum(in.readString()));
	        return afterUser;
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};
	
	public User() {
		
	}
	
	public User(Parcel in) {
		in.readArray(User.class.getClassLoader());
	}
	
	/**
	 * The parameter order is not the field order (email second, name fourth, MAC fifth), and
	 * CREATOR depends on it.
	 */
	public User(String user_permission, String user_email, String user_id, String user_name, String mac_address){
		this.userPermission = user_permission;
		this.userEmail = user_email;
		this.userId = user_id;
		this.macAddress = mac_address;
		this.userName = user_name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order must match createFromParcel. profile, nickname, image and serverResultRole are
		// not written, so they are lost across a parcel.
		dest.writeString(userPermission);
		dest.writeString(userEmail);
		dest.writeString(userId);
		dest.writeString(userName);
		dest.writeString(macAddress);
		// Using the getter instead of the field turns a null role into STUDENT before writing.
		dest.writeString(getUserRole().toString());
	}
	
	public String getUserPermission() {
		return userPermission;
	}
	
	public void setProfile(String profile) {
		this.profile = profile;
	}
	
	public String getProfile() {
		return profile;
	}
	
	public void setUserPermission(String userPermission) {
		this.userPermission = userPermission;
	}


	public String getUserId() {
		return userId;
	}


	public void setUserId(String userId) {
		this.userId = userId;
	}


	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}


	public String getUserEmail() {
		return userEmail;
	}


	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}


	public String getMacAddress() {
		return macAddress;
	}


	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * The getter also changes the object: when the role is null it stores STUDENT. After
	 * setUserRole(null), the next read brings that fallback back.
	 */
	public USER_ROLE getUserRole() {
	    
	    if (userRole == null) {
		userRole = AppContext.USER_ROLE.STUDENT;
	    }
	    
	    return userRole;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setUserRole(USER_ROLE userRole) {
		this.userRole = userRole;
	}

	public String getServerResultRole() {
		return serverResultRole;
	}

	public void setServerResultRole(String serverResultRole) {
		this.serverResultRole = serverResultRole;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
