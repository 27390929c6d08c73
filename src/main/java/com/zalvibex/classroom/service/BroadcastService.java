/*
 * Declares the classroom events that can be broadcast: canvas drawing and scrolling, material and
 * slide changes, screen switches, question start, end, answers and results, image zoom and
 * display, hotspots, heads-ups, heartbeats and control handover. BroadcastServiceImpl publishes
 * each one on a single channel.
 */
package com.zalvibex.classroom.service;

import com.zalvibex.classroom.AppContext;
import com.zalvibex.classroom.model.OptionAnswer;
import com.zalvibex.classroom.model.remote.BroadcastInfo;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface BroadcastService {
	public void drawCanvas(JSONObject path_script);

	/**
	 * In BroadcastServiceImpl the returned BroadcastInfo is the answer message that was built for
	 * publishing, or null if building the payload throws first.
	 */
	public BroadcastInfo answerQuestionByStudent(String instanceID, String channelID, String activityID, Set<String> answer_content, int consumed_sec, String actType, String fullName, String userName, JSONArray content);

	public void changeMaterial(String channelID, int pageNo);

	public void changeSlidePage(String channelID, int cur_page);

	public void cleanCanvas();

	public void switchToSimpleCanvas(String channelID);

	public void switchBackMainCanvas(String channelID);

	public void switchToQuestionView(String activity_id, String channelID, boolean cachebox_store);

	public void toZoomPreviewImage(String channelID, String activity_id, boolean to_zoom);

	public void toScrollSimpleCanvas(int x, int y);

	public void toShowSubjectImage(String course_chapter_id, String activity_id, boolean to_show);

	public void heartBeat(); 

	public void startAnswerQuestion(String activity_id, String channelID);

	public void terminateQuestion(String activity_id, String channelID);

	public void publishAnswerToStudents(String course_id, String activity_id,
			String channelID, Map<String, OptionAnswer> answer_options_map, String imageUrl, String scripts, String fullName, int count);

	/**
	 * Returns whether the publish call reported success, unlike most methods here, which return
	 * nothing.
	 */
	public boolean takeControlToken(String login_uid, String instance_id);

	public void openHotspot(String channelID, String hotspot_url, String page_no);

	public void closeHotspot(String channelID);

	public void doHeadsUp(AppContext.HEADS_UP_TYPE heads_up_type);
}
