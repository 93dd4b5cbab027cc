package com.lorvavo.mobile.gm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * A personal contact, persisted by ORMLite in gm_contacts. The key is a UUID given by the
 * constructor, so a new contact is inserted by createOrUpdate and found again with
 * findById(String).
 */
@DatabaseTable(tableName = "gm_contacts")
public class Contacts extends BaseEntity {
	private static final long serialVersionUID = 1L;
	/**
	 * The string itself is the primary key, so createOrUpdate with an existing id updates that
	 * row.
	 */
	@DatabaseField(id = true, index = true)
	private String id;
	@DatabaseField
	private String name;//姓名
	@DatabaseField
	private String phone;//电话

	/**
	 * ORMLite also uses this constructor when it reads a row. The random id is then overwritten by
	 * the stored one.
	 */
	public Contacts() {
		this.id = UUID.randomUUID().toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
