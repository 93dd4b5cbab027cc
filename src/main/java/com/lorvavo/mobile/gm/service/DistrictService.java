/*
 * Keeps District rows in the local database and fills them from the server. download posts to the
 * district endpoint, stores each district whose id is not yet present, and reports the result to
 * the Handler; the query methods find districts by id, by absent parent (the roots), or by parent
 * id.
 */
package com.lorvavo.mobile.gm.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.District;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.net.WebClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DistrictService extends OrmCrudService<District> {

	private int count = 0;
	private Handler handler;

	/**
	 * Only this constructor sets the handler, and download sends its result there, so download
	 * needs an instance built this way.
	 */
	public DistrictService(Activity activity, Handler handler) {
		super(activity);
		this.handler = handler;
	}

	public DistrictService(Context context) {
		super(context);
	}

	@Override
	public void save(District district) {
		try {
			dao.createOrUpdate(district);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public List<District> loadAll() {
		List<District> Districts = null;
		try {
			Districts = dao.queryBuilder().orderBy("id", false).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return Districts;
	}

	public void download() {
		try {
			JSONObject jsonobject = new JSONObject(new WebClient(
					"/mobile/downloadDistrict.html").action(null, "POST"));
			JSONArray array = jsonobject.getJSONArray("districts");
			for (int i = 0; i < array.length(); i++) {
				// The JSON id is cast to Integer, so it must be integral; districts already stored
				// are skipped, not updated, and only new ones raise count.
				if (null == findById((Integer) array.getJSONObject(i).get("id"))) {
					District district = new District();
					district.fromJson(array.getJSONObject(i));
					save(district);
					count++;
				}
			}
			// A positive count is sent as arg1 with the success code, for example 5 new districts
			// gives arg1 5; otherwise only the zero-download code is sent.
			if (count > 0) {
				Message message = new Message();
				message.what = Constants.MSG_WHAT_DOWNLOADSUCCESS_DISTRICT;
				message.arg1 = count;
				handler.sendMessage(message);
			} else {
				Message message = new Message();
				message.what = Constants.MSG_WHAT_DOWNLOADZERO;
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private District findById(int intValue) {
		List<District> list = new ArrayList<District>();
		try {
			list = dao.queryBuilder().where().eq("id", intValue).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	public List<District> getRootDistrict() {
		List<District> list = new ArrayList<District>();
		try {
			list = dao.queryBuilder().where().isNull("parent_id").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public List<District> findByParent(Integer parentId) {
		List<District> list = new ArrayList<District>();
		try {
			list = dao.queryBuilder().where().eq("parent_id", parentId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
}
