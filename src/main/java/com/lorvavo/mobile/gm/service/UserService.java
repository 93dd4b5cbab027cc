/*
 * Queries LoginUser rows through the inherited ORM dao: all users sorted by dept_name ascending, a
 * comma-joined list of the ids of type-1 rows, and a row count.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;

import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.error.DbException;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UserService extends OrmCrudService<LoginUser>{

	public UserService(Context context) {
		super(context);
	}
	
	@SuppressWarnings("unchecked")
	public List<LoginUser> loadAll(){
		try {
			// SQL errors are rethrown as DbException here, while the other two methods print them
			// and return a default.
			return (List<LoginUser>) dao.queryBuilder().orderBy("dept_name", true).query();
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
	
	public String findImportant(){
		String result = "";
		try {
			// Ids are joined in the order the rows come back, e.g. ids 3 and 7 give "3,7"; no
			// rows, or an SQL error, give an empty string.
			String sql = "select id from gm_loginuser where type = 1";
			GenericRawResults<Object[]> queryRaw = dao.queryRaw(sql, new DataType[]{DataType.INTEGER});
			for(Object[] i : queryRaw){
				if(StringUtils.isNotBlank(result)){
					result = result + "," + i[0].toString();
				} else{
					result = i[0].toString();
				}
			}
			queryRaw.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public long countAll(){
		try {
			return dao.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// An SQL error returns 0, the same value as an empty table.
		return 0;
	}

}
