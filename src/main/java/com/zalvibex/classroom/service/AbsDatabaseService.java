/*
 * Lets subclasses lazily obtain one ORMLite DatabaseHelper from OpenHelperManager and release it.
 */
package com.zalvibex.classroom.service;

import android.content.Context;

import com.zalvibex.classroom.database.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public abstract class AbsDatabaseService implements DatabaseService {
	private static final String TAG = AbsDatabaseService.class.getSimpleName(); 

	protected DatabaseHelper databaseHelper = null;

	
	protected void initDatabaseHelper(Context context) {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		}
	}

	/**
	 * Clears the field after releasing, so a second call does nothing and initDatabaseHelper can
	 * fetch again.
	 */
	public void releaseDatabaseHelper() {
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
	
}
