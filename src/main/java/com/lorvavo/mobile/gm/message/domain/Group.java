package com.lorvavo.mobile.gm.message.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A chat group of the logged-in user, stored in the "protal_groups" table of the message
 * database and keyed by the server's group id. The table is rewritten from each group list.
 */
@DatabaseTable(tableName = "protal_groups")
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The server's group id is the primary key, so two groups with the same id cannot both be
     * stored.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private String name;

    public Group() {
    }

    /**
     * One item of the /api/protal/group/list result: its "id" and "name".
     */
    public Group(JSONObject json) {
        // A missing or non-numeric "id" gives 0, and a missing "name" gives an empty string.
        id = json.optInt("id");
        name = json.optString("name");
    }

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
}
