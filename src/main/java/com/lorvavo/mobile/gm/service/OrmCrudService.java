/*
 * Generic ORMLite data access shared by entity services. The constructor gets the shared
 * DatabaseHelper, works out the entity class from the subclass's type argument and creates a DAO
 * keyed by String. save, load and remove wrap that DAO and turn SQLException into DbException.
 * release gives the helper back.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorvavo.mobile.gm.db.DatabaseHelper;
import com.lorvavo.mobile.gm.domain.BaseEntity;
import com.lorvavo.mobile.gm.error.DbException;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.SQLException;
import java.util.List;

public abstract class OrmCrudService<T extends BaseEntity> implements BaseService<T> {
    protected DatabaseHelper dbHelper;
    protected Dao<T, String> dao;
    protected Class<T> entityClass;
    protected Context context;

    public OrmCrudService(Context context) {
        dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        // Reads the type argument of the direct generic superclass, so a subclass must extend
        // OrmCrudService directly with a concrete type. For example, MessageService extends
        // OrmCrudService<Message>, which gives Message.class.
        entityClass = (Class<T>) ((ParameterizedType) (getClass().getGenericSuperclass())).getActualTypeArguments()[0];
        try {
            // If creating the DAO fails, the error is only printed and dao stays null.
            dao = dbHelper.getDao(entityClass);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        this.context = context;
    }

    @Override
    public void save(T entity) {
        try {
            // Inserts when no row has this entity's id, otherwise updates the existing row.
            dao.createOrUpdate(entity);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public T load(Integer id) {
        try {
            // Returns the first row whose id column equals the argument, or null when none
            // matches.
            List<T> list = dao.queryBuilder().where().eq("id", id).query();
            if (list.size() > 0) {
                return list.get(0);
            }

        } catch (SQLException e) {
            throw new DbException(e);
        }
        return null;
    }

    @Override
    public T load(String id) {
        try {
            List<T> list = dao.queryBuilder().where().eq("id", id).query();
            if (list.size() > 0) {
                return list.get(0);
            }
        } catch (
                SQLException e) {
            throw new DbException(e);
        }
        return null;
    }

    @Override
    public void remove(T entity) {
        try {
            dao.delete(entity);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    @Override
    public void release() {
        if (dbHelper != null) {
            // OpenHelperManager counts the helper's users, so each service should release once.
            // Nulling dbHelper makes a second call do nothing.
            OpenHelperManager.releaseHelper();
            dbHelper = null;
        }
    }

    /**
     * Takes the read-only connection from the DAO and reads the private db field of
     * AndroidDatabaseConnection by reflection. Any failure is logged through LogService, and null
     * is returned.
     */
    public SQLiteDatabase getDb() {
        SQLiteDatabase db = null;
        AndroidDatabaseConnection adc;
        try {
            adc = (AndroidDatabaseConnection) dao.getConnectionSource().getReadOnlyConnection();
            Field field = adc.getClass().getDeclaredField("db");
            field.setAccessible(true);
            db = (SQLiteDatabase) field.get(adc);
        } catch (Exception e) {
            LogService.log(e);
            e.printStackTrace();
        }
        return db;
    }
}
