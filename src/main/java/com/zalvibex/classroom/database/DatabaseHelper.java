/*
 * Opens the SQLite database "classroom.db" through OrmLite at schema version 2 and creates the
 * material and activity tables on first creation. On an upgrade only the activity table is dropped
 * and rebuilt, so activity rows are lost while material rows stay. DAOs are built on demand for
 * each entity class and cached in a map for later calls.
 */
package com.zalvibex.classroom.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvibex.classroom.model.orm.ActivityModel;
import com.zalvibex.classroom.model.orm.MaterialModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * create database if not exist
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private static final int RUNTIME_DAO_COUNT = 10;
	
	private Map<Class<?>, RuntimeExceptionDao<?, Integer>> runtimeDaos;

	public DatabaseHelper(Context context) {
		super(context, "classroom.db", null, 2);
		
		// The count is only the initial capacity; the map grows if more classes are requested.
		runtimeDaos = new HashMap<Class<?>, RuntimeExceptionDao<?, Integer>>(RUNTIME_DAO_COUNT);
	}


	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connection_source) {

		try {
			TableUtils.createTable(connection_source, MaterialModel.class);
			TableUtils.createTable(connection_source, ActivityModel.class);
		} catch (SQLException e) {

			Log.e(TAG, "create database failed " , e);
			// Rethrowing makes a failed table creation fail the database open instead of returning
			// normally.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connection_source, int old_version, int new_version) {

		/***************
		 * Recreate the activity table
		 * *************/
		
		try {
			
			// The final true ignores errors, so dropping a missing table does not throw.
			TableUtils.dropTable(connection_source, ActivityModel.class, true);
			
		} catch (SQLException e) {
			
			Log.e(TAG, e.getMessage()) ;
			
		} finally {
			
			try {
				// This runs in finally, so the table is recreated even if the drop failed; errors
				// here are only logged.
				TableUtils.createTable(connection_source, ActivityModel.class);
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage()) ;
			}
		}
	}

	/**
	 * Close the database connections.
	 */
	@Override
	public void close() {
		
		super.close();
		
		for (RuntimeExceptionDao<?, Integer> dao : runtimeDaos.values()) {
		}
	}


	/**
	 * Returns the RuntimeExceptionDao (Database Access Object) version of a
	 * Dao for our table. It will create it or just give the cached value.
	 * RuntimeExceptionDao only through RuntimeExceptions.
	 */
	@SuppressWarnings("unchecked")
	public <T> RuntimeExceptionDao<T, Integer> getRuntimeDao(Class<T> clazz) {
		
		RuntimeExceptionDao<T, Integer> runtimeDao = (RuntimeExceptionDao<T, Integer>) runtimeDaos.get(clazz);

		if (runtimeDao == null) {
			
			try {
				// On SQLException the trace is printed and runtimeDao stays null, so the caller
				// receives null.
				runtimeDao = RuntimeExceptionDao.createDao(getConnectionSource(), clazz);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			
			runtimeDaos.put(clazz, runtimeDao);
		}

		return runtimeDao;
	}

}
