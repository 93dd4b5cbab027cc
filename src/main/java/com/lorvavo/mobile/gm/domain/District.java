/*
 * ORMLite-mapped district that may link to a parent district; fromJson fills it from a JSON
 * object, rebuilding the parent chain by recursion.
 */
package com.lorvavo.mobile.gm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "gm_district")
public class District extends BaseEntity {

	private static final long serialVersionUID = 1L;

	
	@DatabaseField(id = true, index = true)
	private int id;
	
	@DatabaseField
	private String name;
	
	/**
	 * Only the parent's id is stored in this row; foreignAutoRefresh loads the rest of the parent
	 * when a district is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private District parent;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public District getParent() {
		return parent;
	}

	public void setParent(District parent) {
		this.parent = parent;
	}
	public void fromJson(JSONObject json) {
        try {
            // The id must be a JSON integer; any other type throws ClassCastException, which the
            // JSONException handler does not catch.
            this.id = (Integer)json.get("id");
            this.name = json.get("name").toString();
            // A JSON null parent reads as the string "null" and ends the recursion; a missing
            // parent key throws and leaves id and name already set.
            if(!json.getString("parent").equals("null")) {
                JSONObject parentDistrict=json.getJSONObject("parent");
                this.parent=new District();
                this.parent.fromJson(parentDistrict);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}
}
