/*
 * Turns teacher and student classroom actions into messages on a publish channel. Each method
 * fills a JSONObject payload, wraps it in a BroadcastInfo, usually with an event name and one or
 * two USER_ROLE values, serializes it with toJsonContent and hands it to
 * clientRequest.publishChannel. Every publish goes to the channelId fixed at construction; a
 * channelID argument only becomes a payload field. In most methods, failures while filling the
 * payload are swallowed, so whatever keys were set before the failure are still sent.
 */
package com.zalvibex.classroom.service;

import android.util.Log;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.model.OptionAnswer;
import com.zalvibex.classroom.model.remote.BroadcastInfo;
import com.zalvibex.classroom.request.ClientRequest;
import com.zalvibex.util.StringUtils;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastServiceImpl implements BroadcastService {
	private static final String TAG = BroadcastServiceImpl.class.getSimpleName(); 

	/**
	 * Transport for every publish; set in the constructor, and nothing here reassigns it.
	 */
	protected ClientRequest clientRequest;
	/**
	 * The channel every message is published on, regardless of any channelID argument a method
	 * receives.
	 */
	protected String channelId;

	public BroadcastServiceImpl(ClientRequest client_request, String channel_id) {
		this.clientRequest = client_request;
		this.channelId = channel_id;
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#drawCanvas(org.json.JSONObject)
	 */
	@Override
	public void drawCanvas(JSONObject path_script) {
		// A null script sends nothing and only logs. Otherwise the script itself is the
		// BroadcastInfo content, with no event name argument, and any exception from building,
		// serializing or publishing is caught here, unlike most methods, which catch only payload
		// errors.
		if (path_script != null) {
			try {
				clientRequest.publishChannel(channelId, new BroadcastInfo(path_script, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
			} catch (Exception e) {
				Log.e(TAG, "path_script format error: " + e.getMessage());
			}
		} else {
			Log.e(TAG, "there are no path scripts in this drawview widget");
		}
	}


	
	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#cleanCanvas()
	 */
	@Override
	public void cleanCanvas() {
		// Sends an empty payload; the event name CanvasClean alone carries the meaning.
		clientRequest.publishChannel(channelId, new BroadcastInfo("CanvasClean", new JSONObject(), AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#changeMaterial(java.lang.String, int)
	 */
	@Override
	public void changeMaterial(String channelID, int pageNo) {
		// publish to other students
		clientRequest.publishChannel(channelId, new BroadcastInfo("MaterialChange", this.getContentJson(channelID, pageNo), AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/**
	 * Builds the payload shared by changeMaterial and changeSlidePage: for ("c1", 3) it yields
	 * {"channelID":"c1","pageNo":3}. With org.json a null channelID leaves that key out, and a put
	 * failure returns the keys set so far.
	 */
	private JSONObject getContentJson(String channelID, int pageNo) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("channelID", channelID);
			jsonObj.put("pageNo", pageNo);
		} catch (Exception e) { }
		return jsonObj;
	}


	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#changeSlidePage(java.lang.String, int)
	 */
	@Override
	public void changeSlidePage(String channelID, int cur_page) {
		// Same payload shape as changeMaterial; only the event name SlideChange tells receivers
		// which kind of page moved.
		clientRequest.publishChannel(channelId, new BroadcastInfo("SlideChange", this.getContentJson(channelID, cur_page), AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}



	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#switchToSimpleCanvas(java.lang.String)
	 */
	@Override
	public void switchToSimpleCanvas(String channelID) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("channelID", channelID);
			// switchToSimpleCanvas and switchBackMainCanvas both send ScreenSwitch and differ only
			// in screenName, so receivers must branch on that value.
			jsonObj.put("screenName", "SimpleCanvasActivity");
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("ScreenSwitch", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}
	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#switchBackMainCanvas(java.lang.String)
	 */
	@Override
	public void switchBackMainCanvas(String channelID) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("channelID", channelID);
			// This screenName is the one field that tells this switch apart from
			// switchToSimpleCanvas.
			jsonObj.put("screenName", "CanvasActivity");
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("ScreenSwitch", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#switchToQuestionView(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void switchToQuestionView(String activity_id, String channelID, boolean cachebox_store) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("activityID", activity_id);
			jsonObj.put("channelID", channelID);
			// The cachebox_store flag is passed through unchanged under cacheboxStore; this method
			// does not act on it.
			jsonObj.put("cacheboxStore", cachebox_store);
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("ActivityShowing", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#startAnswerQuestion(java.lang.String, java.lang.String)
	 */
	@Override
	public void startAnswerQuestion(String activity_id, String channelID) {
		JSONObject jsonObj = new JSONObject();
		try {
			// Same activityID and channelID payload as terminateQuestion; the event names
			// ActivityStart and ActivityEnd tell them apart.
			jsonObj.put("activityID", activity_id);
			jsonObj.put("channelID", channelID);
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("ActivityStart", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}


	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#toZoomPreviewImage(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void toZoomPreviewImage(String channelID, String activity_id, boolean to_zoom) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("channelID", channelID);
			jsonObj.put("activityID", activity_id);
			// One event covers both directions: isZoom true or false in the payload says which.
			jsonObj.put("isZoom", to_zoom);
		} catch (Exception e) { }
		// publish
		clientRequest.publishChannel(channelId, new BroadcastInfo("ActivityImageZoom", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#toShowSubjectImage(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void toShowSubjectImage(String course_chapter_id, String activity_id, boolean to_show) {
		JSONObject jsonObj = new JSONObject();
		try {
			// Keys here are snake_case, unlike most messages, and session_id and activity_id carry
			// course_chapter_id and activity_id.
			jsonObj.put("session_id", course_chapter_id);
			jsonObj.put("activity_id", activity_id);
			// to_show true or false goes out under the same ActivitySubjectImageShow event, and
			// only a STUDENT role is passed to BroadcastInfo here.
			jsonObj.put("to_show", to_show);
		} catch (Exception e) { }

		// publish to all students
		clientRequest.publishChannel(channelId, new BroadcastInfo("ActivitySubjectImageShow", jsonObj, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#toScrollSimpleCanvas(int, int)
	 */
	@Override
	public void toScrollSimpleCanvas(int x, int y) {
		JSONObject jsonObj = new JSONObject();
		try {
			// Only the coordinates are sent, with no channelID, under snake_case keys; x and y go
			// out as given, with no clamping.
			jsonObj.put("scrolled_x", x);
			jsonObj.put("scrolled_y", y);
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("SimpleCanvasScrolling", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#heartBeat()
	 */
	@Override
	public void heartBeat() {
		// publish heart beat info
		clientRequest.publishChannel(channelId, new BroadcastInfo("HeartBeat", new JSONObject(), AppContext.USER_ROLE.TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#terminateQuestion(java.lang.String, java.lang.String)
	 */
	@Override
	public void terminateQuestion(String activity_id, String channelID) {
		JSONObject jsonObj = new JSONObject();
		try {
			// Mirrors the startAnswerQuestion payload; only the event name ActivityEnd differs.
			jsonObj.put("activityID", activity_id);
			jsonObj.put("channelID", channelID);
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("ActivityEnd", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#answerQuestionByStudent(java.lang.String, java.lang.String, java.lang.String, java.util.Set, int, java.lang.String, java.lang.String, java.lang.String, org.json.JSONArray)
	 */
	@Override
	public BroadcastInfo answerQuestionByStudent(String instanceID, String channelID, String activityID, Set<String> answer_content, int consumed_sec, String actType, String fullName, String userName, JSONArray content) {
		// Stays null if an exception occurs before the BroadcastInfo is built; once built, it is
		// returned even when publishing fails.
		BroadcastInfo retBroadcastInfo = null;
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("channelID", channelID);
			jsonObj.put("activityID", activityID);
			// new JSONArray copies the set in its iteration order, so answerContent order depends
			// on which Set the caller passes.
			jsonObj.put("answerContent", new JSONArray(answer_content)); 
			jsonObj.put("scriptContent", content);
			jsonObj.put("consumedSec", consumed_sec);
			jsonObj.put("actType", actType);
			jsonObj.put("instanceFullname", fullName);
			jsonObj.put("instanceUsername", userName);
			jsonObj.put("instanceID", instanceID);

			// Logs the whole payload, names included, at info level.
			Log.i(TAG, "json: "+jsonObj.toString());

			// Roles here are TEACHER and WEB_TEACHER, unlike the WEB_TEACHER and STUDENT pair most
			// messages use.
			retBroadcastInfo = new BroadcastInfo("ActivityAnswer", jsonObj, AppContext.USER_ROLE.TEACHER, AppContext.USER_ROLE.WEB_TEACHER);

			// On a false result the message is published exactly once more, and that second result
			// is only logged; a second failure is neither retried nor reported to the caller.
			if (!clientRequest.publishChannel(channelId, retBroadcastInfo.toJsonContent())) {
				Log.e(TAG, "publish answer failed, try again: " + clientRequest.publishChannel(channelId, retBroadcastInfo.toJsonContent()));
			}
		} catch (Exception e) {
			// Catches failures from payload building and from both publish calls alike.
			Log.e(TAG, "error: " + e.getMessage());
		}
		return retBroadcastInfo;
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#publishAnswerToStudents(java.lang.String, java.lang.String, java.lang.String, java.util.Map, java.lang.String, java.lang.String, java.lang.String, int)
	 */
	@Override
	public void publishAnswerToStudents(String course_id, String activity_id,
			String channelID,
			Map<String, OptionAnswer> answer_options_map,
			String imageUrl, 
			String scripts,
			String fullName, int count) {
		// The payload carries activityID, channelID, instanceFullname, answerData, drawingImageUrl
		// and drawingScripts.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("activityID", activity_id);
			jsonObj.put("channelID", channelID);
			jsonObj.put("instanceFullname", fullName);

			// answer options data
			JSONArray jsonArray = new JSONArray();
			// A null map yields an empty answerData array rather than a missing key. Entries
			// follow keySet iteration order, each becoming one object.
			if (answer_options_map != null) {
				for (String answerKey : answer_options_map.keySet()) {
					// A null value in the map throws inside the try, which ends building there:
					// jsonObj is then published without answerData or the later keys.
					OptionAnswer answerObj = answer_options_map.get(answerKey);
					JSONObject jsonAnswer = new JSONObject();
					jsonAnswer.put("answerID", answerObj.getAnswerId());
					jsonAnswer.put("answerCount", answerObj.getAnswerCount()); // student number
					jsonAnswer.put("isAnswer", answerObj.isAnswer());
					jsonAnswer.put("answerVal", answerObj.getAnswerContent());
					jsonArray.put(jsonAnswer);
				}
			}
			jsonObj.put("answerData", jsonArray);

			// img url, empty if not given
			String imgUrl = "";
			// Whatever StringUtils.isNotEmpty rejects is sent as an empty string, so
			// drawingImageUrl and drawingScripts are always present when building succeeds.
			if (StringUtils.isNotEmpty(imageUrl)) {
				imgUrl = imageUrl;
			}
			jsonObj.put("drawingImageUrl", imgUrl);

			// drawing scripts
			String drawingScripts = "";
			if (StringUtils.isNotEmpty(scripts)) {
				drawingScripts = scripts;
			}
			jsonObj.put("drawingScripts", drawingScripts);
		} catch (Exception e) { }
		// publish
		clientRequest.publishChannel(channelId, new BroadcastInfo("ActivityResult", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#takeControlToken(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean takeControlToken(String login_uid, String instance_id) {
		// Only the WEB_TEACHER role is passed to BroadcastInfo here, and the payload keys are
		// snake_case.
		JSONObject jsonObj = new JSONObject();
		try {
			// The login uid is sent under session_id, the same key toShowSubjectImage uses for a
			// course chapter id.
			jsonObj.put("session_id", login_uid);
			jsonObj.put("instance_id", instance_id);
		} catch (Exception e) { }

		// publish to web teacher
		return clientRequest.publishChannel(channelId, new BroadcastInfo("ControlTaken", jsonObj, AppContext.USER_ROLE.WEB_TEACHER).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#openHotspot(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void openHotspot(String channelID, String hotspot_url, String page_no) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("channelID", channelID);
			// hotspot_url is sent as given under targetUrl; nothing here checks it.
			jsonObj.put("targetUrl", hotspot_url);
			// The page number is sent as the page_no string, not as an int.
			jsonObj.put("pageNo", page_no);
		} catch (Exception e) { }
		// OpenHotspot pairs with the CloseHotspot event sent by closeHotspot.
		clientRequest.publishChannel(channelId, new BroadcastInfo("OpenHotspot", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#closeHotspot(java.lang.String)
	 */
	@Override
	public void closeHotspot(String channelID) {
		// Carries only channelID, not the URL or page sent by openHotspot.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("channelID", channelID);
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("CloseHotspot", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	/* (non-Javadoc)
	 * @see com.zalvibex.classroom.service.BroadcastService#doHeadsUp(com.zalvibex.classroom.AppContext.HEADS_UP_TYPE)
	 */
	@Override
	public void doHeadsUp(AppContext.HEADS_UP_TYPE heads_up_type) {
		JSONObject jsonObj = new JSONObject();
		try {
			// A null heads_up_type throws here, and the catch then lets an empty payload go out as
			// HeadsUp. Otherwise the value is the enum's toString result.
			jsonObj.put("headsup", heads_up_type.toString());
		} catch (Exception e) { }
		clientRequest.publishChannel(channelId, new BroadcastInfo("HeadsUp", jsonObj, AppContext.USER_ROLE.WEB_TEACHER, AppContext.USER_ROLE.STUDENT).toJsonContent());
	}

	


}
