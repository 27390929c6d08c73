/*
 * Turns Wi-Fi broadcasts into one usable/not-usable flag and pushes it to the current activity's
 * course detail view. Signal-strength broadcasts decide by comparing the new RSSI with
 * ConnectionUtil.MIN_RSSI. Any other broadcast reads the network info extra instead.
 */
package com.zalvibex.classroom.service.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.zalvibex.classroom.MainApplication;
import com.zalvibex.util.ConnectionUtil;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = NetworkBroadcastReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
			// A missing extra reads as 0, which is then compared like a real reading.
			int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);

			// signal at or below -85 dBm is treated as no usable wifi
			if (ConnectionUtil.MIN_RSSI >= newRssi) {
				updateNetworkStateView(context, false);
			} else {
				updateNetworkStateView(context, true);
			}
		} else {
			NetworkInfo network = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Stays false when the network info is missing or not Wi-Fi, so those broadcasts
			// report no Wi-Fi.
			boolean isConnected = false;

			if (network != null && network.getType() == ConnectivityManager.TYPE_WIFI) {
				// CONNECTING also counts, so the view switches before the link is fully up.
				if (network.getState() == State.CONNECTING
						|| network.getState() == State.CONNECTED) {
					isConnected = true;
					Log.i(TAG, "wifi connected: "+ network.getDetailedState().toString());
				} else {
					Log.w(TAG, "wifi disconnected: "+ network.getState());
				}
			}else{
				Log.w(TAG, "no wifi conneciton currently");
			}

			updateNetworkStateView(context, isConnected);
		}
	}

	private void updateNetworkStateView(Context context, boolean isUsedByWifi) {

		// Works only when the application object is a MainApplication; any exception on the way,
		// such as having no current activity, is swallowed and the update is skipped.
		if (context.getApplicationContext() instanceof MainApplication) {
			try {
				((MainApplication) context.getApplicationContext())
						.getCurrentActivity().updateCourseDetailView(isUsedByWifi);
			} catch (Exception e) {
			}
		}
	}

}
