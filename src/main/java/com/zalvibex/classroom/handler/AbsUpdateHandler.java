/*
 * Base for Android handlers bound to a custom activity: subclasses start their work in
 * performAction and apply the result in handleMessage on the handler's thread, and sendBundleData
 * posts one string under a key.
 */
package com.zalvibex.classroom.handler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zalvibex.classroom.activity.AbsCustomActivity;
import com.zalvibex.util.StringUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public abstract class AbsUpdateHandler extends Handler {
	/**
	 * Held weakly so that a queued message does not keep the activity alive; get() returns null
	 * once the activity has been collected.
	 */
	protected WeakReference<AbsCustomActivity> activityContext;
	protected static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public AbsUpdateHandler(AbsCustomActivity activity_context) {
		this.activityContext = new WeakReference<AbsCustomActivity>(activity_context);
	}
	
	public String getContent(){
		return "";
	}

	public abstract void performAction();

	public final void sendBundleData(String key, String value_data) {
		// An empty or missing value sends no message at all, so handleMessage never sees an empty
		// bundle from this method.
		if (StringUtils.isNotEmpty(value_data)) {
			Message sendMsg = new Message();
			Bundle bundleData = new Bundle();
			bundleData.putString(key, value_data);
			sendMsg.setData(bundleData);
			sendMessage(sendMsg);
		}
	}
}
