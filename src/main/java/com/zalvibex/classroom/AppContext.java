/*
 * Holds app-wide constants that other classes read statically: request codes, intent and broadcast
 * action strings, timing values, size limits, extra keys and database settings. A static
 * initializer fills a ten-entry drawing palette once, when the class loads. Three nested enums
 * describe user roles, next-action kinds and heads-up states; two of them carry lowercase text
 * forms. Apart from the palette list's contents and the IS_EOS flag, every field is a final
 * constant.
 */
package com.zalvibex.classroom;

import android.graphics.Color;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppContext {
	
	
	public static final int BUFF_BYTE_SIZE = 1024;
	/**
	 * Request codes take distinct values in the 3000 and 4000 ranges, so a result callback that
	 * compares them can tell the requests apart.
	 */
	public static final int REQUEST_CODE_CANVAS_SHOWING = 3000;
	public static final int REQUEST_CODE_SIMPLE_CANVAS = 3001; 
	public static final int REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION = 3002; 
	public static final int REQUEST_CODE_ACTIVITY_LIST_TO_QUESTION_CREATE = 3003; 
	public static final String INTENT_INTENT_KILL_ACTIVITY = "intent_kill_self";
	public static final String INTENT_TYPE_KILL_ACTIVITY = "classroom/killself";
	public static final int REQUEST_CODE_QUESTION_PICK_PHOTO_ALBUM = 4001; 
	public static final int REQUEST_CODE_QUESTION_PICK_PHOTO_CAMERA = 4002; 
	/**
	 * These are timing values for heartbeat, session registration, network checks and connection,
	 * read, upload and download timeouts; the code that reads them decides their unit.
	 */
	public static final int HEART_BEAT_INTERVAL = 10000;
	public static final int SESSION_REGISTER_INTERVAL = 60000;
	public static final int POLLING_NETWORK_CHECK_INTERVAL = 3000;
	public static final int WIFI_NETWORK_CHECK_INTERVAL = 5000;
	public static final int CONNECTION_TIME_OUT_INTERVAL = 5000;
	public static final int READ_TIME_OUT_INTERVAL = 15000;
	public static final int UPLOAD_READ_TIME_OUT_INTERVAL = 7000;
	public static final int DOWNLOAD_CONNECTION_TIME_OUT_INTERVAL = 5000;
	public static final int PREVIEW_IMAGES_SIZE_MAX = 5;
	public static final int COURSE_LIST_SIZE_MAX = 4;
	public static final String PREVIEW_IMAGE_TAG = "previewImage";
	public static final String ANSWER_IMAGE_TAG = "answerImage";
	/**
	 * Broadcast actions are matched as exact strings, so a sender and a receiver must use these
	 * values character for character.
	 */
	public static final String BROADCAST_INTENT_MUTE_HOME_KEY = "android.intent.action.MUTE_HOME_KEY";
	public static final String BROADCAST_INTENT_UNMUTE_HOME_KEY = "android.intent.action.UNMUTE_HOME_KEY";
	public static final String BROADCAST_INTENT_MUTE_MENU_KEY = "android.intent.action.MUTE_MENU_KEY";
	public static final String BROADCAST_INTENT_UNMUTE_MENU_KEY = "android.intent.action.UNMUTE_MENU_KEY";
	public static final String ACTION_NEXT_CODE = "NEXT_ACTION";
	public static final String ACTION_NEXT_SLIDE_PAGE = "NEXT_SLIDE_PAGE";
	public static final String ACTION_CREATED_ACTIVITY_CODE = "CREATED_ACTIVITY_ID";
	/**
	 * The path is computed once, when the class loads, from the external storage root; its
	 * trailing slash lets callers append a file name directly.
	 */
	public static final String TEMP_IMAGE_FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/";
	/**
	 * This is the only non-final field; it starts false and, being static, is shared by every
	 * reader in the process.
	 */
	public static boolean IS_EOS = false;
	//Extra Data
	public static final String EXTRA_DATA_QUESTION_SHOWING_ACTIVITY_KEY = "activity_info";
	public static final String EXTRA_DATA_SIMPLE_CANVAS_ACTIVITY_KEY1 = "parse_saved_drawing";
	public static final String EXTRA_DATA_SIMPLE_CANVAS_ACTIVITY_KEY2 = "parse_drawing_list";
	/**
	 * The final modifier fixes only the reference, and the static block below fills the list.
	 * Entries keep insertion order, so index 0 is the first color added and index 9 the last.
	 */
	public static final List<Map<String, Integer>> PALETTE_COLORS = new ArrayList<Map<String, Integer>>();
	
	static {
		
		// Each palette entry is a two-key map: "color" holds a color resource id and "code" holds
		// the int that Color.parseColor returns for the hex string, so readers must use these
		// exact keys.
		Map<String, Integer> color_1 = new HashMap<String, Integer>();
		color_1.put("color", R.color.palette_color1);
		color_1.put("code", Color.parseColor("#FF0000"));
		PALETTE_COLORS.add(color_1);
		
		Map<String, Integer> color_2 = new HashMap<String, Integer>();
		color_2.put("color", R.color.palette_color2);
		color_2.put("code", Color.parseColor("#00FF00"));
		PALETTE_COLORS.add(color_2);
		
		Map<String, Integer> color_3 = new HashMap<String, Integer>();
		color_3.put("color", R.color.palette_color3);
		color_3.put("code", Color.parseColor("#FFFF00"));
		PALETTE_COLORS.add(color_3);
		
		Map<String, Integer> color_4 = new HashMap<String, Integer>();
		color_4.put("color", R.color.palette_color4);
		color_4.put("code", Color.parseColor("#0000FF"));
		PALETTE_COLORS.add(color_4);
		
		Map<String, Integer> color_5 = new HashMap<String, Integer>();
		color_5.put("color", R.color.palette_color5);
		color_5.put("code", Color.parseColor("#FF6600"));
		PALETTE_COLORS.add(color_5);
		
		Map<String, Integer> color_6 = new HashMap<String, Integer>();
		color_6.put("color", R.color.palette_color6);
		color_6.put("code", Color.parseColor("#000000"));
		PALETTE_COLORS.add(color_6);

		Map<String, Integer> color_7 = new HashMap<String, Integer>();
		color_7.put("color", R.color.palette_color7);
		color_7.put("code", Color.parseColor("#FFFFFF"));
		PALETTE_COLORS.add(color_7);
		
		Map<String, Integer> color_8 = new HashMap<String, Integer>();
		color_8.put("color", R.color.palette_color8);
		color_8.put("code", Color.parseColor("#00FFFF"));
		PALETTE_COLORS.add(color_8);
		
		Map<String, Integer> color_9 = new HashMap<String, Integer>();
		color_9.put("color", R.color.palette_color9);
		color_9.put("code", Color.parseColor("#FF00FF"));
		PALETTE_COLORS.add(color_9);
		
		Map<String, Integer> color_10 = new HashMap<String, Integer>();
		color_10.put("color", R.color.palette_color10);
		color_10.put("code", Color.parseColor("#7D7D7D"));
		PALETTE_COLORS.add(color_10);
		
	}
	
	
	
	public static final String DATABASE_NAME = "classroom.db";
	public static final int DATABASE_VERSION = 2;
	
	public static enum USER_ROLE {
		
		TEACHER ("teacher"),
		STUDENT ("student"),
		WEB_TEACHER ("web_teacher");
		
		private String userRole;
		
		private USER_ROLE(String user_role) {
			this.userRole = user_role;
		}
		
		public String toString(){
			return userRole;
		}
		
		/**
		 * The lookup matches the text form case-insensitively, scanning values() in declaration
		 * order. For example, "Teacher" gives TEACHER, while null or "admin" falls through to an
		 * IllegalArgumentException with no message.
		 */
		public static USER_ROLE getEnum(String value) {
	        if(null != value)
	            for(USER_ROLE v : values())
	                if(value.equalsIgnoreCase(v.toString())) return v;

	        throw new IllegalArgumentException();
	    }
		
	};
	
	/**
	 * This enum has no custom text, so name() and toString() both give the constant name.
	 */
	public static enum ACTION_NEXT_TYPE {
		
		MATERIAL_CHANGE,
		ACTIVITY_CHANGE,
		ACTIVITY_CREATE,
		SIMPLE_CANVAS,
		IGNORE,
		SLIDE_CHANGE
		
	}
	
	
	/**
	 * There is no reverse lookup here, so turning a string back into a value means comparing it
	 * against toString of each value.
	 */
	public static enum HEADS_UP_TYPE {
		
		UP ("up"),
		DOWN ("down"),
		IGNORE ("ignore");
		
		private String headsUpType;
		
		private HEADS_UP_TYPE(String headsup_type) {
			this.headsUpType = headsup_type;
		}
		
		public String toString(){
			return headsUpType;
		}
		
	};
	
}
