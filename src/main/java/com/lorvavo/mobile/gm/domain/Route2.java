package com.lorvavo.mobile.gm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table gm_route2, which DatabaseHelper creates and drops; nothing reads or writes it, so it holds
 * only its key.
 */
@DatabaseTable(tableName = "gm_route2")
public class Route2 extends BaseEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * The key is never generated. Every row needs an explicit id, and a new object holds 0.
	 */
	@DatabaseField(id = true, index = true)
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
