/*
 * Persists and looks up Contacts through the inherited dao. Saving inserts or updates by id and
 * only prints SQL errors, loadAll logs them and rethrows them as DbException, and findById returns
 * the first row with the id, or null when none matches or the query fails.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;

import com.lorvavo.mobile.gm.domain.Contacts;
import com.lorvavo.mobile.gm.error.DbException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContactsService extends OrmCrudService<Contacts> {

	public ContactsService(Context context) {
		super(context);
	}

	@Override
	public void save(Contacts contacts) {
		try {
			 
			dao.createOrUpdate(contacts);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<Contacts> loadAll(){
		try { 
			return dao.queryForAll();
		} catch (SQLException e) { 
			LogService.log(e); 
			throw new DbException(e);
		}
 
	}

	public Contacts findById(String id) {
		List<Contacts> list = new ArrayList<Contacts>();
		try { 
			list = dao.queryBuilder()
					.where()
					.eq("id", id)
					.query(); 
		} catch (SQLException e) { 
			e.printStackTrace();
		}
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

}
