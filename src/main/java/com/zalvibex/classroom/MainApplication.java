/*
 * Keeps process-wide session state: the logged-in user, the chosen course chapter, classroom,
 * activity and slide, default stroke settings, and a weak handle on the foreground activity. A
 * static block builds one instance of each named broadcast handler by reflection. That shared map
 * is handed to the polling worker and used to push the current draw view into the draw and erase
 * handlers. Services are created lazily on first use. The broadcast service is bound to a
 * classroom id, so it is rebuilt whenever a non-null classroom is selected. On request, the class
 * also wipes the app's data directory except its lib folder.
 */
package com.zalvibex.classroom;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.classroom.handler.broadcast.AbsBroadcastHandler;
import com.zalvibex.classroom.handler.broadcast.drawHandler;
import com.zalvibex.classroom.handler.broadcast.eraseHandler;
import com.zalvibex.classroom.model.Classroom;
import com.zalvibex.classroom.model.CourseActivity;
import com.zalvibex.classroom.model.CourseChapter;
import com.zalvibex.classroom.model.DrawingInfo;
import com.zalvibex.classroom.model.User;
import com.zalvibex.classroom.request.ClientRequest;
import com.zalvibex.classroom.request.PollingWorker;
import com.zalvibex.classroom.service.AbsDatabaseService;
import com.zalvibex.classroom.service.BroadcastService;
import com.zalvibex.classroom.service.BroadcastServiceImpl;
import com.zalvibex.classroom.service.CourseService;
import com.zalvibex.classroom.service.CourseServiceImpl;
import com.zalvibex.classroom.service.VersionCheckService;
import com.zalvibex.classroom.service.VersionCheckServiceImpl;
import com.zalvibex.classroom.ui.widget.AbsDrawView;
import com.zalvibex.learnmode.config.client.AppConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class MainApplication extends Application {

	private static final String TAG = MainApplication.class.getSimpleName();
	
	/**
	 * These public mutable mode flags are read and written directly by other classes through the
	 * application instance.
	 */
	public Boolean IS_HEADSUP = false;
	public Boolean IS_STUDY_MODE = false;
	//Default input stroke attributes
	public Boolean CANVAS_STROKE_ISALPHA = false;
	public DrawingInfo.STROKE_WIDTH_TYPE CANVAS_STROKE_WIDTH = DrawingInfo.STROKE_WIDTH_TYPE.THIN;
	public DrawingInfo.SHAPE_TYPE CANVAS_STROKE_SHAPE_TYPE = DrawingInfo.SHAPE_TYPE.FREE_HAND;
	public int CANVAS_STROKE_COLOR = Color.BLACK;
	
	private static final String REFLECTION_BASE_PACKAGE = "com.zalvibex.classroom.handler.broadcast";
	
	/**
	 * Keys must equal simple class names in the package above, because the loop below builds each
	 * instance from that name. A class that fails to load or construct keeps a null value.
	 */
	private static Map<String, AbsBroadcastHandler> BROADCAST_HANDLER_CACHE = new HashMap<String, AbsBroadcastHandler>();
	static {
		
		BROADCAST_HANDLER_CACHE.put("SlideChangeHandler", null);
		BROADCAST_HANDLER_CACHE.put("MaterialChangeHandler", null);
		BROADCAST_HANDLER_CACHE.put("CanvasCleanHandler", null);
		BROADCAST_HANDLER_CACHE.put("ActivityShowingHandler", null);
		BROADCAST_HANDLER_CACHE.put("ActivityStartHandler", null);
		BROADCAST_HANDLER_CACHE.put("ActivityEndHandler", null);
		BROADCAST_HANDLER_CACHE.put("ActivityResultHandler", null);
		BROADCAST_HANDLER_CACHE.put("ActivityAnswerHandler", null);
		BROADCAST_HANDLER_CACHE.put("ScreenSwitchHandler", null);
		BROADCAST_HANDLER_CACHE.put("drawHandler", null);
		BROADCAST_HANDLER_CACHE.put("eraseHandler", null);
		BROADCAST_HANDLER_CACHE.put("OpenHotspotHandler", null);
		BROADCAST_HANDLER_CACHE.put("CloseHotspotHandler", null);
		BROADCAST_HANDLER_CACHE.put("HeadsUpHandler", null);
		BROADCAST_HANDLER_CACHE.put("ActivityImageZoomHandler", null);
		BROADCAST_HANDLER_CACHE.put("ActivitySubjectImageShowHandler", null);
		BROADCAST_HANDLER_CACHE.put("SimpleCanvasScrollingHandler", null);
		BROADCAST_HANDLER_CACHE.put("HeartBeatHandler", null);
		
		// Replacing the value of an existing key is not a structural change to a HashMap, so
		// writing during this keySet iteration does not raise ConcurrentModificationException.
		for(String class_key: BROADCAST_HANDLER_CACHE.keySet()) {
			try {
				Class<?> classObject = Class.forName(REFLECTION_BASE_PACKAGE + "." + class_key);
				Constructor<?> defaultConstructor = classObject.getDeclaredConstructor();
				// setAccessible lets a handler whose no-argument constructor is not public still
				// be created.
				defaultConstructor.setAccessible(true);
				BROADCAST_HANDLER_CACHE.put(class_key, (AbsBroadcastHandler)defaultConstructor.newInstance());
			}
			catch (Exception e) {
				Log.e(TAG, "reflection error(" + class_key + "): " + e.getMessage());
				e.printStackTrace();
			}
		}
		
	}
	
	public static String UserEmail = "";  // log in user email
	
	/**
	 * No initializer is given, so this starts as null rather than false.
	 */
	public static Boolean is_Login; // true if someone is logged in
	
	private PollingWorker clientPollingWorker;
	
	private ClientRequest clientRequest;
	
	private VersionCheckService versionCheckService;
	
	private AbsDatabaseService courseService;
	
	private BroadcastService broadcastService;
	
	/**
	 * Because this is static, getLoginUser works without an application instance, while
	 * setLoginUser still needs one.
	 */
	private static User loginUser;
	
	private CourseChapter selectedCourseChapter;
	
	private Classroom selectedClassroom;
	
	private CourseActivity selectedActivity;
	
	private int selectedSlide;
	
	/**
	 * The activity is held weakly so this long-lived object does not keep a finished activity from
	 * being collected.
	 */
	private WeakReference<AbsCustomActivity> currentActivity = null;
	
	/**
	 * Passes the same view to both the draw and erase handlers in the shared cache. This requires
	 * that the static block filled both of those entries.
	 */
	public void updateDrawView(AbsDrawView draw_view) {
		((drawHandler)BROADCAST_HANDLER_CACHE.get("drawHandler")).updateDrawView(draw_view);
		((eraseHandler)BROADCAST_HANDLER_CACHE.get("eraseHandler")).updateDrawView(draw_view);
	}
	
	/**
	 * Lazily creates one ClientRequest, which every broadcast service built here then shares.
	 */
	private ClientRequest getClientRequest() {
		if(clientRequest == null)
			clientRequest = new ClientRequest();
		return clientRequest;
	}
	
	/**
	 * Returns null when nothing was set, when null was set, or when the activity has since been
	 * garbage collected.
	 */
	public AbsCustomActivity getCurrentActivity() {
		return currentActivity != null ? currentActivity.get() : null;
	}

	public void setCurrentActivity(AbsCustomActivity current_activity) {
		if(current_activity != null)
			this.currentActivity = new WeakReference<AbsCustomActivity>(current_activity);
		else
			this.currentActivity = null;
	}
	
	public Map<String, AbsBroadcastHandler> getBroadcastHandlerCache() {
		return BROADCAST_HANDLER_CACHE;
	}

	public static User getLoginUser() {
		return loginUser;
	}

	/**
	 * Stores the user process-wide and, when the user is non-null, sets its MAC address as the
	 * Crittercism username. Passing null clears the user but leaves that username as it was.
	 */
	public void setLoginUser(User user) {
		MainApplication.loginUser = user;
		if(loginUser != null) {
			Crittercism.setUsername(MainApplication.loginUser.getMacAddress());
		}
	}

	public CourseChapter getSelectedCourseChapter() {
		return selectedCourseChapter;
	}

	public void setSelectedCourseChapter(CourseChapter selected_courseChapter) {
		this.selectedCourseChapter = selected_courseChapter;
	}

	public Classroom getSelectedClassroom() {
		return selectedClassroom;
	}

	/**
	 * Each non-null classroom replaces the broadcast service with one bound to its id. Setting
	 * null keeps whatever service existed before.
	 */
	public void setSelectedClassroom(Classroom selected_classroom) {
		this.selectedClassroom = selected_classroom;
		if(this.selectedClassroom != null) {
			broadcastService = new BroadcastServiceImpl(getClientRequest(), selectedClassroom.getClassroomId());
		}
	}

	public CourseActivity getSelectedActivity() {
		return selectedActivity;
	}

	public void setSelectedActivity(CourseActivity selectedActivity) {
		this.selectedActivity = selectedActivity;
	}

	public int getSelectedSlide() {
		return selectedSlide;
	}

	public void setSelectedSlide(int selectedSlide) {
		this.selectedSlide = selectedSlide;
	}

	public VersionCheckService getVersionCheckService() {
		if(versionCheckService == null)
			versionCheckService = new VersionCheckServiceImpl();
		return versionCheckService;
	}

	/**
	 * Casts the shared database service, which is always created as a CourseServiceImpl.
	 */
	public CourseService getCourseService() {
		return (CourseService)getDatabaseService();
	}
	
	/**
	 * Creates the service once, with this application as its context, and returns that same
	 * instance on later calls.
	 */
	public AbsDatabaseService getDatabaseService() {
		if(courseService == null)
			courseService = new CourseServiceImpl(this);
		return courseService;
	}
	
	/**
	 * Returns null until a classroom has been selected; after that it returns the service built
	 * for the latest non-null classroom.
	 */
	public BroadcastService getBroadcastService() {
		if(broadcastService == null && selectedClassroom != null)
			broadcastService = new BroadcastServiceImpl(getClientRequest(), selectedClassroom.getClassroomId());
		return broadcastService;
	}

	public PollingWorker getClientPollingWorker() {
		return clientPollingWorker;
	}

	/**
	 * Each call builds a new worker over the shared handler map and stores it in place of any
	 * earlier one.
	 */
	public void setClientPollingWorker(Context context) {
		clientPollingWorker = new PollingWorker(BROADCAST_HANDLER_CACHE, context);
	}
	
	/**
	 * Stops the worker if there is one and clears the field, so getClientPollingWorker returns
	 * null until the worker is set again.
	 */
	public void terminateClientPollingWorker() {
		if(clientPollingWorker != null)
			clientPollingWorker.terminate();
		clientPollingWorker = null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Hands AppConfig the application context as soon as the process's application object is
		// created.
		AppConfig.setApplicationContext(getApplicationContext());
	}
	
	/**
	 * The parent of the cache directory is the app's private data directory. Every entry in it
	 * except lib is deleted recursively.
	 */
	public void clearApplicationData() {
	    File cache = getCacheDir();
	    Log.i(TAG, "getCacheDir() " + cache);
	    File appDir = new File(cache.getParent());
	    Log.i(TAG, "getCacheDir().getParent() " + appDir);
	    if (appDir.exists()) {
	        String[] children = appDir.list();
	        for (String s : children) {
	        	if (!s.equals("lib")) {
	        		deleteDir(new File(appDir, s));
	            }
	        }
	    }
	}
	
	/**
	 * Works depth-first, removing children before their directory, because File.delete only
	 * removes empty directories. It stops and returns false at the first child that fails to
	 * delete. A plain file skips the loop and is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir != null && dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	            Log.i(TAG, dir + "/" + children[i] + " DELETED");
	        }
	    }
	    return dir.delete();
	}
	
}
