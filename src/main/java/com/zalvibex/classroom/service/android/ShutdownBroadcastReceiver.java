/*
 * Sends three broadcasts when triggered: two re-enable the home and menu keys, the third asks the
 * classroom app to close itself.
 */
package com.zalvibex.classroom.service.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ShutdownBroadcastReceiver extends BroadcastReceiver{

	private static final String TAG = ShutdownBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.w(TAG, "classroom will be shutdown now");

		// unmute home and menu keys
		Intent unmuteHomeKeyIntent = new Intent("android.intent.action.UNMUTE_HOME_KEY");
		context.sendBroadcast(unmuteHomeKeyIntent);

		Intent unmuteMenuKeyIntent = new Intent("android.intent.action.UNMUTE_MENU_KEY");
		context.sendBroadcast(unmuteMenuKeyIntent);
		
		Intent killSelfIntent = new Intent("intent_kill_self");
		// With a type set, only receivers whose intent filter declares this matching data type get
		// the broadcast.
		killSelfIntent.setType("classroom/killself");
		context.sendBroadcast(killSelfIntent);
	}
}
