/*
 * Stores crop variety records locally and pulls new ones from the server. download reads a
 * "varieties" JSON array from a POST response. It inserts each entry whose id is not already
 * stored and reports how many were inserted to the Handler given to the Activity constructor. The
 * Context constructor leaves handler null, so download needs the other constructor. Varieties form
 * a tree through parent_id: roots have it null, and children are looked up by their parent's id.
 */
package com.lorvavo.mobile.gm.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.domain.Varieties;
import com.lorvavo.mobile.gm.error.DbException;
import com.lorvavo.mobile.gm.net.WebClient;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VarietiesService extends OrmCrudService<Varieties>{
	
	private Handler handler;
	
	/**
	 * Counts the varieties inserted by download on this instance.
	 */
	private int count = 0;

	public VarietiesService(Activity context,Handler handler) {
		super(context);
		this.handler = handler;
	}
	
	public VarietiesService(Context context) {
		super(context);
	}

	public void save(Varieties varieties) {
		try {
			// createOrUpdate inserts a new row, or updates the row with the same id if one exists.
			dao.createOrUpdate(varieties);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public List<Varieties> loadAll(){
		try {
			// Returns rows in descending id order; SQL errors become DbException.
			return (List<Varieties>) dao.queryBuilder().orderBy("id", false).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
	
	/**
	 * 下载服务器端新种植品种数据	
	 */
	public void download(){
		try {
			WebClient wc = new WebClient("/mobile/downloadVarieties.html");
			
			String result = wc.action(null, "POST");
			JSONObject json = new JSONObject(result);
			JSONArray varietiesArray = json.getJSONArray("varieties");
			for (int i = 0; i < varietiesArray.length(); i++) {
				// Existing ids are skipped, so stored entries are never updated from the server.
				// The id must be a JSON integer for the Integer cast to succeed.
				Varieties v = findById((Integer)varietiesArray.getJSONObject(i).get("id"));
				if(v == null){
					v = new Varieties();
					v.fromJson(varietiesArray.getJSONObject(i));
					save(v);
					LogService.log("----------------------" + v.getName());
					count++;
				}
			}
			
			// For example, three new ids send MSG_WHAT_DOWNLOADSUCCESS_VARIETIES with arg1 = 3,
			// and none sends MSG_WHAT_DOWNLOADZERO. A JSONException skips both, so the handler
			// hears nothing.
			if(count > 0){
				Message msg = new Message();
				msg.what = Constants.MSG_WHAT_DOWNLOADSUCCESS_VARIETIES;
				msg.arg1 = count;
				handler.sendMessage(msg);
			}else{
				Message msg = new Message();
				msg.what = Constants.MSG_WHAT_DOWNLOADZERO;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the first row with this id, or null; an SQL error is printed and also yields null.
	 */
	private Varieties findById(int id){
		List<Varieties> varieties = new ArrayList<Varieties>();
		try {
			varieties = dao.queryBuilder().where().eq("id", id).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(varieties.size() > 0)
			return varieties.get(0);
		else
			return null;
	}
	
	public List<Varieties> getRootVarieties(){
		List<Varieties> list = new ArrayList<Varieties>();
		try {
			// Root varieties are rows with a null parent_id; an SQL error yields an empty list.
			list = dao.queryBuilder().where().isNull("parent_id").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Returns the direct children of pid, or an empty list if there are none or the query fails.
	 */
	public List<Varieties> findByParent(Integer pid){
		List<Varieties> list = new ArrayList<Varieties>();
		try {
			list = dao.queryBuilder().where().eq("parent_id", pid).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

}
