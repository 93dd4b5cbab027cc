/*
 * Variety record in gm_varieties that forms a tree through a self-referencing parent link, filled
 * from server JSON by fromJson.
 */
package com.lorvavo.mobile.gm.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "gm_varieties")
public class Varieties extends BaseEntity {
    private static final long serialVersionUID = 1L;
    @DatabaseField(id = true, index = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String latinName;    //拉丁名
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Varieties parent;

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

    public Varieties getParent() {
        return parent;
    }

    public void setParent(Varieties parent) {
        this.parent = parent;
    }

    public String getLatinName() {
        return latinName;
    }

    public void setLatinName(String latinName) {
        this.latinName = latinName;
    }

    /**
     * Sets id, name and latinName, then builds the parent by calling fromJson recursively on the
     * nested object, so a chain of n ancestors creates n new Varieties. A parent that reads as the
     * text "null" is skipped and leaves any existing parent in place. The first JSONException
     * stops parsing and is printed; fields set before it keep their new values.
     */
    public void fromJson(JSONObject json) {

        try {
            this.id = (Integer) json.get("id");
            this.name = json.get("name").toString();
            this.latinName = json.get("latinName").toString();
            if (!json.getString("parent").equals("null")) {
                JSONObject jsonParent = json.getJSONObject("parent");
                this.parent = new Varieties();
                this.parent.fromJson(jsonParent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
