/*
 * Holds the server endpoints the app talks to, fixed once when the class is first loaded. A static
 * initializer picks the base prefix. It prefers a user-defined server from ConfigUtil and
 * otherwise chooses one of two built-in hosts by the default locale, then derives the
 * version-check and long-poll URLs from that prefix. The URL constants below are built from the
 * same prefix at load time and never change afterwards. Long-poll traffic can move to another host
 * with updateLongPollService and back with updateLongPollMaster; while moved, getCacheboxAPI
 * rewrites prefix-based URLs onto that host.
 */
package com.zalvibex.classroom;

import android.util.Log;

import com.zalvibex.learnmode.config.client.AppConfig;
import com.zalvibex.util.ConfigUtil;
import com.zalvibex.util.StringUtils;

import java.util.Locale;

/**
 * Service Context
 *
 */
public class ServiceContext {
	private static final String TAG = ServiceContext.class.getSimpleName();
	public static final String ACRA_KEY = "YOUR_ACRA_KEY";
	/**
	 * True while long-poll and API calls use API_URL_PREFIX. updateLongPollService clears it,
	 * updateLongPollMaster restores it, and getCacheboxAPI reads it to decide whether to rewrite a
	 * URL.
	 */
	private static boolean IS_MASTER_SERVER = true;
	// API Prefix
	public static String API_URL_PREFIX;
	/**
	 * Left empty when a user-defined server is set or the build is debuggable; the nearby logs
	 * report that the version check is then ignored.
	 */
	public static String VERSION_CHECK_SERVER;
	private static final String CN_SERVER = "https://staging.lms-host.example";
	private static final String TW_SERVER = "https://lms-host.example";
	private static final String CN_SERVER_VC = "https://staging.lms-host.example/api/app_version?app=classroom";
	private static final String TW_SERVER_VC = "https://lms-host.example/api/app_version?app=classroom";

	public static final String SETTING_CONNECT_CACHEBOX = "connect_cachebox_server";
	// LongPollService Connection Info
	private static String LONGPOLL_SERVICE;
	private static final String pubPathName = "/publish";
	private static final String subPathName = "/subscribe";

	static {
		// Java runs static initializers in textual order, so this block must stay above the URL_*
		// fields. They concatenate API_URL_PREFIX at that moment and would start with "null" if it
		// were still unset.
		String userServer = ConfigUtil.updateUserRemoteServer();
		if ( StringUtils.isNotEmpty(userServer)) {
			API_URL_PREFIX = userServer;
			Log.i(TAG, "user defined server: "+API_URL_PREFIX);
			Log.w(TAG, "version check will be ignored now");
			VERSION_CHECK_SERVER = "";
		} else {
			// Locale.equals compares language, country and variant, so only a default of exactly
			// Chinese (China) selects the first host; every other locale, other Chinese ones
			// included, gets the second.
			if (Locale.CHINA.equals(Locale.getDefault())) {
				API_URL_PREFIX = CN_SERVER;
				Log.i(TAG, "using default cn server");
				if ( AppConfig.getInstance().isDebugable() ) {
					Log.w(TAG, "version check will be ignored now");
					VERSION_CHECK_SERVER = "";
				} else {
					VERSION_CHECK_SERVER = CN_SERVER_VC;
				}
			} else {
				API_URL_PREFIX = TW_SERVER;
				Log.i(TAG, "using default tw server");
				if ( AppConfig.getInstance().isDebugable() ) {
					Log.w(TAG, "version check will be ignored now");
					VERSION_CHECK_SERVER = "";
				} else {
					VERSION_CHECK_SERVER = TW_SERVER_VC;
				}
			}
		}
		LONGPOLL_SERVICE = API_URL_PREFIX + "/longpoll";
	}
	public static String getLongpollService() {
		return LONGPOLL_SERVICE;
	}
	public static void updateLongPollMaster() {
		LONGPOLL_SERVICE = API_URL_PREFIX + "/longpoll";
		IS_MASTER_SERVER = true;
		Log.i(TAG, "using the master server: "+LONGPOLL_SERVICE);
	}
	/**
	 * An empty argument keeps the current long-poll URL but still clears the master flag, so
	 * getCacheboxAPI then rewrites onto whatever host that URL already names.
	 */
	public static void updateLongPollService(String new_url) {
		if (StringUtils.isNotEmpty(new_url)) {
			LONGPOLL_SERVICE = new_url + "/longpoll";
			Log.i(TAG, "using the cacheboox server: "+LONGPOLL_SERVICE);
		}
		IS_MASTER_SERVER = false;
	}
	/**
	 * Example: after updateLongPollService(H), LONGPOLL_SERVICE is H + "/longpoll", and an
	 * argument of API_URL_PREFIX + "/api/my/profile" becomes H + "/api/my/profile". On the master
	 * server the argument is returned unchanged.
	 */
	public static String getCacheboxAPI(String your_api) {
		String cacheboxAPI = your_api;
		if (!IS_MASTER_SERVER) {
			// Assumes your_api begins with API_URL_PREFIX, because that many leading characters
			// are dropped whatever they are; a shorter string makes substring throw.
			cacheboxAPI = LONGPOLL_SERVICE.substring(0, LONGPOLL_SERVICE.indexOf("/longpoll")) + your_api.substring( API_URL_PREFIX.length() );
			Log.i(TAG, "cacheboxAPI: "+cacheboxAPI);
		}
		return cacheboxAPI;
	}
	public static boolean isMasterServer() {
		return IS_MASTER_SERVER;
	}
	public static String getPubpathname() {
		return pubPathName;
	}
	public static String getSubpathname() {
		return subPathName;
	}
	public static String getAPI_URL_PREFIX() {
		return API_URL_PREFIX;
	}

	// Authentication
	public static final String URL_AUTHENTICATION = API_URL_PREFIX + "/api/my/profile";

	// Course list for LM
	public static final String URL_COURSE_LM_LIST = API_URL_PREFIX + "/api/my/course/ongoing?res_type=classroom";
	// Session list (chapter) from a course
	public static final String URL_COURSE_SESSION_LIST = API_URL_PREFIX + "/api/my/course/chapter";
	// Material list from a session (chapter)
	public static final String URL_COURSE_MATERIAL_LIST = API_URL_PREFIX + "/api/my/course/chapter/classroom";
	// Slide list
	public static final String URL_COURSE_SLIDE_LIST = API_URL_PREFIX + "/api/classroom/";
	/**
	 * Same value as URL_COURSE_SLIDE_LIST. Like every prefix-based constant here it keeps the host
	 * chosen at class load, so a moved long-poll host reaches it only through getCacheboxAPI.
	 */
	public static final String URL_COURSE_SLIDE_LIST_WITH_DRAWING = API_URL_PREFIX + "/api/classroom/";
	// QA list for a session
	public static final String URL_COURSE_ACTIVITY_LIST = API_URL_PREFIX + "/api/classroom/activity";
	// Drawing list for DW
	public static final String URL_COURSE_CANVAS_UPLOAD = API_URL_PREFIX + "/api/classroom/drawit";
	// student list and online status for a session
	public static final String URL_COURSE_ONLINE_STATUS = API_URL_PREFIX + "/api/classroom/student";
	
	// For listen / register
	public static final String URL_COURSE_REGISTER_SESSION = API_URL_PREFIX + "/api/classroom/student";
	
	// For QA create
	public static final String URL_COURSE_ACTIVITY_CREATE = API_URL_PREFIX + "/api/classroom/activity";
	// For QA detail
	public static final String URL_COURSE_ACTIVITY_DETAIL = API_URL_PREFIX + "/api/classroom/activity/";
	// For QA qnaire采集回复
	public static final String URL_COURSE_ACTIVITY_LOG = API_URL_PREFIX + "/api/classroom/answer";
	// For QA photo qnaire 上传照片
	public static final String URL_COURSE_IMAGE_UPLOAD = API_URL_PREFIX + "/api/classroom/answer";
	// For QA report 下载照片
	public static final String URL_COURSE_IMAGE_DOWNLOAD = API_URL_PREFIX + "/api/classroom/answer";
	
	//add course
	public static final String URL_ADD_COURSE =API_URL_PREFIX + "/api/my/validate_join_course/Check_Course_Id_and_Join";
	//習慣功能
	public static final String GET_USER_DATA =API_URL_PREFIX + "/api/personal_setting/get_user_data";
	public static final String SET_USER_DATA =API_URL_PREFIX +"/api/personal_setting/set_user_data";
	public static final String SET_GUESTUSER_DATA =API_URL_PREFIX +"/api/personal_setting/set_Guestuser_data";
	public static final String GET_ALL_COUNTIES =API_URL_PREFIX +"/api/my/profile/counties";
	public static final String GET_ALL_DISTRICT =API_URL_PREFIX +"/api/my/profile/district";
	public static final String GET_ALL_SCHOOL =API_URL_PREFIX +"/api/personal_setting/get_all_school";
	
	//STAGING
		public static final String URL_OVERDUE_TOKEN="https://staging.lms-host.example/js/classroom_debug.php?access_token=";
}
