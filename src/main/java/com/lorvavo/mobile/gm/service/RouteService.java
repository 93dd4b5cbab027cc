/*
 * Persists routes together with their route nodes, route times and the tasks that point at them,
 * using ORMLite. The inherited `dao` handles `Route`, and the constructor fetches three more DAOs
 * into static fields, so every instance shares them. `cacheSave` and `cacheRemove` keep a route's
 * nodes and task in step with the route. The read methods differ on failure: some print the error
 * and return null or an empty list, while others throw `DbException`.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;

import com.lorvavo.mobile.gm.domain.Route;
import com.lorvavo.mobile.gm.domain.RouteNode;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RouteService extends OrmCrudService<Route> {
	/**
	 * These static fields are reassigned by every constructor call, so all instances use the DAOs
	 * from the most recent construction; they are null until the first one runs.
	 */
	protected static Dao<RouteNode, String> nodeDao;
	protected static Dao<Task, String> taskDao;
	protected static Dao<RouteTime, String> timeDao;

	public RouteService(Context ctx) {
		super(ctx);
		ABLogUtil.i("RouteService");
		// If `getDao` throws, the error is only printed and the fields keep whatever they held
		// before.
		try {
			nodeDao = dbHelper.getDao(RouteNode.class);
			taskDao = dbHelper.getDao(Task.class);
			timeDao = dbHelper.getDao(RouteTime.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a single node, not a route; `createOrUpdate` inserts or updates by id, and errors are
	 * logged but not thrown.
	 */
	public void saveRoute(RouteNode node) {
		try {
			nodeDao.createOrUpdate(node);
		} catch (SQLException e) {
			LogService.log(e);
		}
	}

	public void saveRouteTime(RouteTime t) {
		try {
			timeDao.createOrUpdate(t);
		} catch (SQLException e) {
			LogService.log(e);
		}
	}

	public void cacheRemove(Route route) {
		try {
			// Nodes are deleted before the route; a null node list means only the route row is
			// removed, and each delete is a separate call.
			if (route.getRouteNodes() != null) {
				for (RouteNode node : route.getRouteNodes()) {
					nodeDao.delete(node);
				}
			}
			dao.delete(route);
		} catch (SQLException e) {
			LogService.log(e);
			e.printStackTrace();
			throw new DbException(e);
		}
	}

	public void cacheSave(Route route,Task t) {
		try {
			// The route is written first so that each node and the task refer to a stored route;
			// each node then gets its back-reference set before being saved.
			dao.createOrUpdate(route);
			if (route.getRouteNodes() != null) {
				for (RouteNode node : route.getRouteNodes()) {
					node.setRoute(route);
					nodeDao.createOrUpdate(node);
				}
			}
			t.setRoute(route);
			taskDao.createOrUpdate(t);
		} catch (SQLException e) {
			LogService.log(e);
			e.printStackTrace();
			throw new DbException(e);
		}
	}

	public void update(Route route,Task t) {
		try {
			// Unlike `cacheSave`, this leaves nodes alone and does not set the task's route.
			dao.createOrUpdate(route);
			taskDao.createOrUpdate(t);
		} catch (SQLException e) {
			LogService.log(e);
			e.printStackTrace();
			throw new DbException(e);
		}
	}

	public Route findById(int id) {
		List<Route> list = new ArrayList<Route>();
		try {
			list = dao.queryBuilder().where().eq("id", id).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// On a `SQLException` the list stays empty, so the caller gets null; otherwise the first
		// match is returned.
		if (list.size() > 0)
			return list.get(0);
		return null;

	}

	public Route findByTask(Task object) {
		List<Route> list = new ArrayList<Route>();
		try {
			// Matches the route's "tasks" column against the given task object.
			list = dao.queryBuilder().where().eq("tasks", object).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list.size() > 0)
			return list.get(0);
		return null;
	}

	public RouteNode getNodeById(int nodeId) {
		List<RouteNode> result;
		try {
			result = nodeDao.queryBuilder().where().eq("id", nodeId).query();
		} catch (SQLException e) {
			// Throws `DbException` on a query error, where `findById` returns null.
			throw new DbException(e);
		}
		if (result != null && result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
	public List<RouteTime> getTimes(String uuid) {
		try {
			return timeDao.queryBuilder().where().eq("track_id", uuid).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
	public List<RouteNode> getNodes(int route_id) {
		try {
			return nodeDao.queryBuilder().where().eq("route_id", route_id).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
	public List<RouteNode> getRangeNodes(int routeId, MapPoint point) {
		List<RouteNode> result = new ArrayList<RouteNode>();
		// nearest 50 nodes of the route by Manhattan distance
		String sql = "select id,lng,lat,(abs(lng-"
				+ point.lng
				+ ")+abs(lat-"
				+ point.lat
				+ ")) as dis,triggerRange,name from gm_routenode where route_id = "
				+ routeId + " order by dis limit 50";
		try {
			GenericRawResults<RouteNode> rows = nodeDao
					.queryRaw(
							sql,
							new RawRowMapper<RouteNode>() {
								@Override
								public RouteNode mapRow(String[] columnNames,
										String[] resultColumns) throws SQLException {

									RouteNode node = new RouteNode();
									// Columns are read by position: 0 id, 1 lng, 2 lat, 4
									// triggerRange, 5 name; column 3 (dis) is used only for
									// ordering and is not mapped.
									node.setId(Integer
											.parseInt(resultColumns[0]));
									node.setLng(Double
											.parseDouble(resultColumns[1]));
									node.setLat(Double
											.parseDouble(resultColumns[2]));
									node.setTrigger_range(Integer
											.parseInt(resultColumns[4]));
									node.setName(resultColumns[5]);
									return node;
								}
							});
			for (RouteNode node : rows) {
				result.add(node);
			}
		} catch (SQLException e) {
			// If the raw query fails, the result is an empty list.
			e.printStackTrace();
		}
		return result;
	}
}
