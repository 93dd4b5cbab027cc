/*
 * Message persistence on top of OrmCrudService, with raw SQL queries that join each message to its
 * LoginUser through m.userId = u.id. The queries split messages by user type: users of type 1 on
 * one side, all other users on the other. The finder methods return at most the newest 100
 * messages, ordered by id.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;

import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.Message;
import com.lorvavo.mobile.gm.error.DbException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageService extends OrmCrudService<Message> {
    /**
     * Static, so each new MessageService replaces the DAO shared by all instances.
     */
    protected static Dao<LoginUser, String> userDao;

    public MessageService(Context context) {
        super(context);
        try {
            userDao = this.dbHelper.getDao(LoginUser.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the highest message id among users whose type is not 1. The aggregate returns a single
     * row, so the loop assigns once. When no message matches, SQL max yields NULL, so the result
     * can be null rather than 0. Only a failed query leaves the initial 0.
     */
    public Integer getMaxId() {
        Integer maxId = 0;
        try {
            GenericRawResults<Object[]> results = this.dao.queryRaw("select max(m.id) from gm_message m INNER JOIN gm_loginuser u WHERE u.type != 1 AND m.userId=u.id", new DataType[]{DataType.INTEGER});
            for (Object[] row : results) {
                maxId = (Integer) row[0];
            }
            results.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return maxId;
    }

    public List<Message> loadLast() {
        try {
            // Loads every message in ascending id order and keeps the newest 100. For example, 250
            // rows give the sublist of indices 150 to 249, which is a view backed by the loaded
            // list.
            List<Message> list = dao.queryBuilder().orderBy("id", true).query();
            if (list.size() > 100) {
                return list.subList(list.size() - 100, list.size());
            } else {
                return list;
            }

        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public List<Message> findByUserid(Integer userid) {
        try {
            // Same newest-100 trimming as loadLast, limited to one user's messages.
            List<Message> list = dao.queryBuilder().orderBy("id", true).where().eq("userId", userid).query();
            if (list.size() > 100) {
                return list.subList(list.size() - 100, list.size());
            } else {
                return list;
            }

        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /**
     * Returns messages from users of type 1, keyed by userId (column 1), so each user keeps only
     * the last of their rows the query returns. Query errors are printed and give an empty or
     * partial map.
     */
    public Map<Integer, Message> findImportant() {
        Map<Integer, Message> existMap = new HashMap<Integer, Message>();
        try {
            String sql = "SELECT m.id,m.userId,m.text,m.img,m.voice,m.media,m.createTime,m.type FROM gm_message m INNER JOIN gm_loginuser u WHERE u.type = 1 AND m.userId=u.id";
            // One type per selected column, in SELECT order: id, userId, four text columns,
            // createTime as a long, and type.
            GenericRawResults<Object[]> results = this.dao.queryRaw(sql, new DataType[]{DataType.INTEGER, DataType.INTEGER, DataType.STRING, DataType.STRING, DataType.STRING, DataType.STRING, DataType.LONG, DataType.INTEGER});
            for (Object[] row : results) {
                Integer id = (Integer) row[1];
                existMap.put(id, new Message(row));
            }
            results.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return existMap;
    }
}
