/*
 * Builds fixed absolute paths under one parent directory for captured video and audio files.
 */
package com.zalvibex.classroom;

import com.zalvibex.util.StringUtils;

public class ScreenCaptureContext {

	public static final String FFMPEG_BIN_FILE = "/data/data/com.zalvibex.classroom/ffmpeg";

	public static final String PARENT_DIR = "/dopodits/course_video";
	public static final String EXT_FILE_NAME = ".png";
	public static final String VIDEO_FILE_NAME_PREFIX = "out_";
	public static final String VIDEO_FILE_NAME_EXTENSION = ".mp4";
	public static final String AUDIO_FILE_NAME_EXTENSION = ".mp4";

	/**
	 * For example, the suffix "01" gives /dopodits/course_video/out_01.mp4, while a suffix that
	 * fails the isNotEmpty check throws a RuntimeException.
	 */
	public static final String getVideoFilePath(String file_name_suffix) throws RuntimeException {
		if(StringUtils.isNotEmpty(file_name_suffix))
			return PARENT_DIR + "/" + VIDEO_FILE_NAME_PREFIX + file_name_suffix + VIDEO_FILE_NAME_EXTENSION;
		else
			throw new RuntimeException("file name is empty");
	}
	
	/**
	 * The temporary names are fixed, so every call returns the same path.
	 */
	public static final String getTempAudioFilePath() {
		return PARENT_DIR + "/" + "audio_temp" + AUDIO_FILE_NAME_EXTENSION;
	}
	
	public static final String getTempVideoFilePath() {
		return PARENT_DIR + "/" + "video_temp" + VIDEO_FILE_NAME_EXTENSION;
	}

}
