/*
 * Holds one group member, read from an org.json object or restored from an Android Parcel, and
 * derives ry_id from id and type. The JSON constructor fills fields through fromJson. The Parcel
 * constructor and writeToParcel must handle the same fields in the same order, and CREATOR lets
 * the platform rebuild instances. Setters change fields independently, so changing id or type
 * later leaves ry_id as it was.
 */
package com.lorvavo.mobile.gm.message.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupUser implements Parcelable {

    private int id;
    private String login_name;
    private String real_name;
    private String unit_code;
    private int state;
    private String phone;
    private int dept_id;
    private String dept_name;
    private String head_img;
    private int type;
    /**
     * Only fromJson derives this value; the Parcel path copies whatever string was written.
     */
    private String ry_id;

    public GroupUser() {
    }

    public GroupUser(JSONObject json) {
        fromJson(json);
    }

    /**
     * Only id and type use strict getters, so a missing one throws and ry_id keeps its default;
     * any other missing key leaves just its own field at the default.
     */
    private void fromJson(JSONObject json) {
        try {
            id = json.getInt("id");
            // optString with a null fallback leaves absent keys as null rather than empty strings.
            login_name = json.optString("login_name", null);
            real_name = json.optString("real_name", null);
            unit_code = json.optString("unit_code", null);
            // optInt yields 0 for a missing or non-numeric value, and dept_id below works the same
            // way.
            state = json.optInt("state");
            phone = json.optString("phone", null);
            dept_id = json.optInt("dept_id");
            dept_name = json.optString("dept_name", null);
            head_img = json.optString("head_img", null);
            type = json.getInt("type");
            // Example: id 15 with type 2 gives "protal15"; id 15 with type 1, or any other type,
            // gives "admin15".
            if (type == 2) {
                ry_id = "protal" + id;
            } else {
                ry_id = "admin" + id;
            }

        } catch (JSONException e) {
            // The exception is only printed, so the constructor still returns an object whose
            // fields are only partly filled.
            e.printStackTrace();
        }

    }

    /**
     * Reads in exactly the order writeToParcel writes: int, three strings, int, string, int, two
     * strings, int, string. Changing one side without the other shifts every later field.
     */
    protected GroupUser(Parcel in) {
        id = in.readInt();
        login_name = in.readString();
        real_name = in.readString();
        unit_code = in.readString();
        state = in.readInt();
        phone = in.readString();
        dept_id = in.readInt();
        dept_name = in.readString();
        head_img = in.readString();
        type = in.readInt();
        ry_id = in.readString();
    }

    /**
     * Required by Parcelable: createFromParcel delegates to the protected Parcel constructor, and
     * newArray returns an array of nulls of the requested size.
     */
    public static final Creator<GroupUser> CREATOR = new Creator<GroupUser>() {
        @Override
        public GroupUser createFromParcel(Parcel in) {
            return new GroupUser(in);
        }

        @Override
        public GroupUser[] newArray(int size) {
            return new GroupUser[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getReal_name() {
        return real_name;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public String getUnit_code() {
        return unit_code;
    }

    public void setUnit_code(String unit_code) {
        this.unit_code = unit_code;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getDept_id() {
        return dept_id;
    }

    public void setDept_id(int dept_id) {
        this.dept_id = dept_id;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getHead_img() {
        return head_img;
    }

    public void setHead_img(String head_img) {
        this.head_img = head_img;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getRy_id() {
        return ry_id;
    }

    public void setRy_id(String ry_id) {
        this.ry_id = ry_id;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parceled data holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The flags argument is ignored; every field is always written.
        parcel.writeInt(id);
        parcel.writeString(login_name);
        parcel.writeString(real_name);
        parcel.writeString(unit_code);
        parcel.writeInt(state);
        parcel.writeString(phone);
        parcel.writeInt(dept_id);
        parcel.writeString(dept_name);
        parcel.writeString(head_img);
        parcel.writeInt(type);
        parcel.writeString(ry_id);
    }
}
