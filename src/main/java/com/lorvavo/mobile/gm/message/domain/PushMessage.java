package com.lorvavo.mobile.gm.message.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A stored notice, persisted in the "push_messages" table of the message database. autoId is the
 * local generated key and orders the list; id is the id of the user the notice belongs to, not a
 * key. Two instances are equal when they have the same autoId.
 */
@DatabaseTable(tableName = "push_messages")
public class PushMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * This is null until the row is inserted; ORMLite then fills in the generated key.
     */
    @DatabaseField(generatedId = true)
    private Integer autoId;
    @DatabaseField
    private int id;
    @DatabaseField
    private String type;
    @DatabaseField
    private String title;
    @DatabaseField
    private String content;
    @DatabaseField
    private String body;
    @DatabaseField
    private long date;
    @DatabaseField
    private boolean isRead;

    public PushMessage() {
    }

    /**
     * Takes title, type, content and body from the push payload; a missing key gives an empty
     * string. The date is the time of arrival and the notice starts unread.
     */
    public PushMessage(JSONObject json) {
        // id, the owning user, is not in the payload and stays 0 until setId is called.
        title = json.optString("title");
        type = json.optString("type");
        content = json.optString("content");
        body = json.optString("body");
        // Local arrival time in milliseconds since the epoch, not a time from the sender.
        date = System.currentTimeMillis();
        isRead = false;
    }

    public Integer getAutoId() {
        return autoId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PushMessage)) {
            return false;
        }
        PushMessage other = (PushMessage) o;
        // An unsaved message (null autoId) equals only itself, even when all other fields match.
        return autoId != null && autoId.equals(other.autoId);
    }

    @Override
    public int hashCode() {
        // Unsaved messages use the identity hash. The hash changes once autoId is set, so an
        // instance held in a hash set while unsaved is not found there after saving.
        return autoId != null ? autoId.hashCode() : System.identityHashCode(this);
    }
}
