/*
 * Declares one check of whether the installed app needs upgrading.
 */
package com.zalvibex.classroom.service;

import android.content.Context;

public interface VersionCheckService {
	public boolean shouldUpgrade(Context context);
}
