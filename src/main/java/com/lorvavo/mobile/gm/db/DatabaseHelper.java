/*
 * Owns the app's local SQLite database through ORMLite. On first creation it builds one table per
 * listed entity class from that class's annotations. When the schema version rises it drops all
 * those tables and rebuilds them, so every stored row is lost on upgrade. Failures in either step
 * are logged and rethrown unchecked.
 */
package com.lorvavo.mobile.gm.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.AidInfo;
import com.lorvavo.mobile.gm.domain.Contacts;
import com.lorvavo.mobile.gm.domain.District;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.LocalSignInTask;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.Message;
import com.lorvavo.mobile.gm.domain.Route;
import com.lorvavo.mobile.gm.domain.Route2;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.domain.SignInTask;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.domain.Task2;
import com.lorvavo.mobile.gm.domain.TaskComplete;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackImg;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.domain.Varieties;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends
		OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "incroute.db";
	/**
	 * Raising this above the version stored on the device makes Android call onUpgrade the next
	 * time the database is opened.
	 */
	private static final int DATABASE_VERSION = Constants.DATABASE_VERSION;

	public DatabaseHelper(Context context) {
		// No cursor factory is given, so the default one is used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called when the database is created for the first time. Any entity added here must also be
	 * dropped in onUpgrade; otherwise its old table survives an upgrade and createTable then fails
	 * on it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, Task.class);
			TableUtils.createTable(connectionSource, Route.class);
			TableUtils.createTable(connectionSource, RouteNode.class);
			TableUtils.createTable(connectionSource, Track.class);
			TableUtils.createTable(connectionSource, AidInfo.class);
			TableUtils.createTable(connectionSource, Contacts.class);
			TableUtils.createTable(connectionSource, District.class);
			TableUtils.createTable(connectionSource, Event.class);
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, LoginUser.class);
			TableUtils.createTable(connectionSource, RouteTime.class);
			TableUtils.createTable(connectionSource, TrackNode.class);
			TableUtils.createTable(connectionSource, Varieties.class);
			TableUtils.createTable(connectionSource, TrackImg.class);
			TableUtils.createTable(connectionSource, TaskComplete.class);
			TableUtils.createTable(connectionSource, Task2.class);
			TableUtils.createTable(connectionSource, Route2.class);
			TableUtils.createTable(connectionSource, SignInTask.class);
			TableUtils.createTable(connectionSource, LocalSignInTask.class);
		} catch (SQLException ex) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", ex);
			// Rethrowing makes opening the database fail rather than carry on with some tables
			// missing.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * oldVersion and newVersion are not read: every upgrade, whatever the versions, takes the same
	 * drop-and-recreate path.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			// The true flag ignores errors, so a table absent from the old schema, such as one for
			// a newly added entity, does not stop the drop sequence.
			TableUtils.dropTable(connectionSource, Task.class, true);
			TableUtils.dropTable(connectionSource, Route.class, true);
			TableUtils.dropTable(connectionSource, RouteNode.class, true);
			TableUtils.dropTable(connectionSource, Track.class, true);
			TableUtils.dropTable(connectionSource, AidInfo.class, true);
			TableUtils.dropTable(connectionSource, Contacts.class, true);
			TableUtils.dropTable(connectionSource, District.class, true);
			TableUtils.dropTable(connectionSource, Event.class, true);
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.dropTable(connectionSource, LoginUser.class, true);
			TableUtils.dropTable(connectionSource, RouteTime.class, true);
			TableUtils.dropTable(connectionSource, TrackNode.class, true);
			TableUtils.dropTable(connectionSource, Varieties.class, true);
			TableUtils.dropTable(connectionSource, TrackImg.class, true);
			TableUtils.dropTable(connectionSource, TaskComplete.class, true);
			TableUtils.dropTable(connectionSource, Task2.class, true);
			TableUtils.dropTable(connectionSource, Route2.class, true);
			TableUtils.dropTable(connectionSource, SignInTask.class, true);
			TableUtils.dropTable(connectionSource, LocalSignInTask.class, true);
			// after we drop the old databases, we create the new ones
			onCreate(db, connectionSource);
		} catch (SQLException ex) {
			// Failures from the onCreate call arrive already wrapped as RuntimeException and pass
			// this handler untouched.
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Returns the version this build asks for, not the version stored in the device's database
	 * file.
	 */
	public int getDatabaseVersion() {
		return DATABASE_VERSION;
	}
}
