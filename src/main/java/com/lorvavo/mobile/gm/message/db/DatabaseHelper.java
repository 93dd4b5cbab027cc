/*
 * Creates the four ORMLite tables of the message database when the file is first created. When
 * DATABASE_VERSION rises, it drops and recreates all four tables, so every stored row is lost.
 * getHelper builds the shared instance on the application context, and the tables it serves are
 * the ones named in onCreate.
 */
package com.lorvavo.mobile.gm.message.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorvavo.mobile.gm.message.domain.Group;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.domain.User;
import com.lorvavo.mobile.gm.message.domain.UserManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens or creates message.db, the database of contacts, administrators, groups and push
 * notices; it is separate from incroute.db of db.DatabaseHelper. getHelper hands out one shared
 * instance; it does not go through OpenHelperManager, which serves db.DatabaseHelper.
 */
public class DatabaseHelper extends
        OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "message.db";
    /**
     * Raising this number makes onUpgrade run on devices that hold an older file, and that wipes
     * all four tables.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Set only inside the synchronized getHelper. The public constructor can still create separate
     * instances that are not shared.
     */
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized DatabaseHelper getHelper(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived instance from holding on to a finished
            // screen.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            // Any failure is rethrown unchecked, so opening the database fails instead of going on
            // with some tables missing.
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, UserManager.class);
            TableUtils.createTable(connectionSource, Group.class);
            TableUtils.createTable(connectionSource, PushMessage.class);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // The true flag ignores errors, for example for a table that does not exist, so the
            // upgrade still goes on to recreate everything.
            TableUtils.dropTable(connectionSource, User.class, true);
            TableUtils.dropTable(connectionSource, UserManager.class, true);
            TableUtils.dropTable(connectionSource, Group.class, true);
            TableUtils.dropTable(connectionSource, PushMessage.class, true);
            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        } catch (SQLException ex) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", ex);
            throw new RuntimeException(ex);
        }
    }
}
