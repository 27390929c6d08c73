/*
 * Decides whether to upgrade by fetching a remote version from ServiceContext.VERSION_CHECK_SERVER
 * and comparing it with the installed versionName. A missing server setting, a null parse result
 * or a blank remote version yields false.
 */
package com.zalvibex.classroom.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalvibex.classroom.ServiceContext;
import com.zalvibex.classroom.model.AppVersion;
import com.zalvibex.util.ConnectionUtil;
import com.zalvibex.util.JsonUtil;
import com.zalvibex.util.StringUtils;

public class VersionCheckServiceImpl implements VersionCheckService {
	private static final String TAG = VersionCheckServiceImpl.class.getSimpleName(); 

	@Override
	public boolean shouldUpgrade(Context context) {
		boolean needUpgrade = false;

		// get local version
		String currentVersion = "";
		try {
			// If the package lookup fails, currentVersion keeps its initial value, so any
			// non-blank remote version then counts as different.
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// get remote version
		if (StringUtils.isNotEmpty(ServiceContext.VERSION_CHECK_SERVER)) {
			String response = ConnectionUtil.loadData(ServiceContext.VERSION_CHECK_SERVER);
			final AppVersion remoteVersion = JsonUtil.convertToObject(response, AppVersion.class);
			// check version
			if (remoteVersion != null && StringUtils.isNotEmpty(remoteVersion.getRemoteVersion())) {
				// Plain string inequality, not ordering: remote 1.2 against installed 1.3 still
				// returns true.
				if (!currentVersion.equals(remoteVersion.getRemoteVersion())) {
					Log.w(TAG, "app is too old, should be upgrade first: "+remoteVersion.getRemoteVersion()+", ("+currentVersion+")");
					needUpgrade = true;
				} 
			}
		}

		return needUpgrade;
	}

}
