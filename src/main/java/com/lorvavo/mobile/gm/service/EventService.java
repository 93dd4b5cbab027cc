/*
 * Gives access to Event rows: listing by creation time, sync flag, type, track, or title keyword
 * for the logged-in user, counting unsynced rows, saving by insert-or-update, and deleting rows
 * together with the files they reference. A syncFlag of 0 marks an event not yet synced and 1 one
 * that is; removeSynced reads the synced rows and hands them to removeEvents. Error handling
 * differs by method: some wrap SQLException in DbException, others print it and return an empty
 * list, null or zero.
 */
package com.lorvavo.mobile.gm.service;

import android.app.Activity;
import android.content.Context;

import com.lorvavo.mobile.gm.context.AppContext;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class EventService extends OrmCrudService<Event> {

	public EventService(Activity activity) {
		super(activity);
		ABLogUtil.i("EventService");
	}

	public List<Event> loadAll() {
		List<Event> events = null;
		try {
			// Ascending order, so the oldest event comes first.
			events = dao.queryBuilder().orderBy("createtime", true).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return events;
	}

	public List<Event> loadAllNoSync() {
		List<Event> events = null;
		try {
			// Same condition as findNotSync, but a SQL failure throws instead of yielding an empty
			// list.
			events = dao.queryBuilder().where().eq("syncFlag", 0).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return events;
	}

	public EventService(Context context) {
		super(context);
	}

	public List<Event> getEventWithoutType(int type) {
		List<Event> events = null;
		try {
			events = dao.queryBuilder().where().ne("type", type).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return events;
	}

	public List<Event> getEvnetByType(int type) {
		List<Event> events = null;
		try {
			events = dao.queryBuilder().where().eq("type", type).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return events;
	}

	@Override
	public void save(Event event) {
		try {
			dao.createOrUpdate(event);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void removeEvents(Collection<Event> events) {

		try {
			for (Event event : events) {
				// Each field may hold several comma-separated paths, since delImg splits on
				// commas; blank fields are skipped, which also keeps null away from that split.
				if (StringUtils.isNotBlank(event.getImg())) {
					ImgStoreService.delImg(event.getImg());
				}
				if (StringUtils.isNotBlank(event.getVoice())) {
					ImgStoreService.delImg(event.getVoice());
				}
				if (StringUtils.isNotBlank(event.getMedia())) {
					ImgStoreService.delImg(event.getMedia());
				}

			}
			// Files are deleted before the rows, so if the row delete fails the files are already
			// gone and the error is only printed.
			dao.delete(events);
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public Event findById(String id) {
		List<Event> list = new ArrayList<Event>();
		try {
			list = dao.queryBuilder().where().eq("id", id).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	public List<Event> findNotSync() {

		List<Event> eventlist = new ArrayList<Event>();
		try {
			eventlist = dao.queryBuilder().where().eq("syncFlag", 0).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return eventlist;
	}

	public Integer countNotSync() {
		Integer count = 0;
		try {
			// Raw count over the gm_event table; the query yields one row, and its single INTEGER
			// column becomes the result.
			GenericRawResults<Object[]> rawResults = dao
					.queryRaw("select count(id) from gm_event where syncFlag=0",
							new DataType[] { DataType.INTEGER });
			for (Object[] resultArray : rawResults) {
				count = (Integer) resultArray[0];
			}
			// A SQL error leaves the returned count at 0.
			rawResults.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return count;

	}

	/**
	 * The synced rows are read first, then removed with their files; the count is returned.
	 */
	public int removeSynced() {
		DeleteBuilder<Event, String> deleteBuilder = dao.deleteBuilder();
		try {
			List<Event> events = dao.queryBuilder().where().eq("syncFlag", 1)
					.query();
			removeEvents(events);
			// The returned number is how many synced rows were found and passed on, even if
			// deleting them failed inside removeEvents.
			return events != null ? events.size() : 0;

		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public List<Event> findByTitle(String keyword, Integer type) {
		List<Event> events = new ArrayList<Event>();
		try {

			LoginUser user = AppContext.getLoginUser();
			if (user != null) {
				// Matches events of this type and user whose typeName contains the keyword, e.g.
				// keyword road becomes %road%; descending syncFlag puts synced events first. With
				// no logged-in user the list stays empty.
				events = dao.queryBuilder().orderBy("syncFlag", false).where()
						.like("typeName", "%" + keyword + "%").and()
						.eq("type", type).and().eq("userId", user.getId())
						.query();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return events;
	}

	public List<Event> findByType(Integer type) {
		List<Event> eventList = new ArrayList<Event>();
		try {
			dao.queryForAll();

			LoginUser user = AppContext.getLoginUser();
			if (user != null) {
				// Only events belonging to the logged-in user are returned; with no user the
				// result is empty.
				eventList = dao.queryBuilder().where().eq("type", type).and()
						.eq("userId", user.getId()).query();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return eventList;
	}

	public List<Event> findByTrack(String trackId) {
		try {
			return dao.queryBuilder().where().eq("track_id", trackId).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

}
