/*
 * Declares classroom course operations: fetching online students and course activities, uploading
 * images and canvas pages, publishing a student's activity, and collecting material lists. Fetches
 * come in callback forms and one synchronous form that returns the CourseActivity directly.
 */
package com.zalvibex.classroom.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.zalvibex.classroom.ServerDataCallback;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.User;
import com.zalvibex.classroom.model.remote.BroadcastInfo;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;

import java.io.File;
import java.util.List;

public interface CourseService {
	/**
	 * toString returns the lowercase string given at construction, so IMAGE_TYPE.CANVAS prints as
	 * canvas rather than its constant name.
	 */
	public enum IMAGE_TYPE {
		ACTIVITY("activity"),
		CANVAS("canvas")
		;
		private String imageType;
		private IMAGE_TYPE(String image_type) {
			this.imageType = image_type;
		}

		@Override
		public String toString() {
			return this.imageType;
		}
	}

	/**
	 * Same pattern as IMAGE_TYPE: IMAGE_SIZE.FULLSIZE.toString() gives fullsize.
	 */
	public enum IMAGE_SIZE {
		THUMB("thumb"),
		FULLSIZE("fullsize"),
		LARGE("large")
		;
		private String imageSize;
		private IMAGE_SIZE(String image_size) {
			this.imageSize = image_size;
		}

		@Override
		public String toString() {
			return this.imageSize;
		}
	}

	public abstract void getOnlineStudentInfo(String classroomId, ServerDataCallback callback);

	/**
	 * Unlike the callback-based methods, returns its result as a String directly.
	 */
	public abstract String uploadImage(User user, String classroomId, Bitmap bitmap, IMAGE_TYPE imgtype, String requestID, Context context);

	public abstract void getCourseActivityByCourseId(String activity_id, OAuthCallback callback);

	public abstract CourseActivity getCourseActivityByCourseIdSynchronized(String classroomId,  String activity_id, Context context);

	public abstract void getCourseActivityByCourseIdWithCachebox(String activity_id, OAuthCallback callback);

	public abstract boolean uploadCanvas(String classroom_id, int page_no, File file, OAuthCallback callback);

	public abstract boolean publishCourseActivityByStudent(String activity_id, BroadcastInfo broadcastInfo, Context context);

	/**
	 * is_study_mode chooses whether only the public classrooms are added to the given list.
	 */
	public abstract void getMaterialListByCourseId(String courseChapterId, List<Classroom> classroomList, boolean is_study_mode, Context context);
	
}
