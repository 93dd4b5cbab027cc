/*
 * Reads AidInfo rows through the inherited dao: all rows in descending id order, or only the rows
 * whose type differs from the given value. SQL failures are rethrown wrapped in DbException
 * instead of returning null.
 */
package com.lorvavo.mobile.gm.service;

import com.lorvavo.mobile.gm.action.BaseActivity;
import com.lorvavo.mobile.gm.domain.AidInfo;
import com.lorvavo.mobile.gm.error.DbException;

import java.sql.SQLException;
import java.util.List;

public class AidInfoService extends OrmCrudService<AidInfo> {

	public AidInfoService(BaseActivity activity) {
		super(activity);
	}

	public List<AidInfo> loadAll() {
		List<AidInfo> aidInfos = null;
		try {
			aidInfos = dao.queryBuilder().orderBy("id", false).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return aidInfos;
	}

 

	public List<AidInfo> loadExceptType(Integer type) {
		List<AidInfo> aidInfos = null;
		try { 
			aidInfos = dao.queryBuilder().where().ne("type", type).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
		return aidInfos;
	}
}
