// Stand-in for LitePal (org.litepal), which is not served here: a small replacement over android's SQLite.
package org.litepal.crud;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the entities. The row id of a saved or loaded object is kept in baseObjId (and copied
 * into the entity's own int/long "id" field when it has one); save() inserts while baseObjId is
 * 0 and updates that row afterwards. No public getters here, so JSON writers see only the entity.
 */
public class LitePalSupport {
    private long baseObjId;
    private transient List<String> fieldsToSetToDefault;

    long litepalBaseId() {
        return baseObjId;
    }

    void litepalBaseId(long id) {
        baseObjId = id;
    }

    List<String> litepalDefaults() {
        if (fieldsToSetToDefault == null) fieldsToSetToDefault = new ArrayList<>();
        return fieldsToSetToDefault;
    }

    /** Inserts this object, or updates its row (all fields) once saved. false on failure. */
    public boolean save() {
        return EntityStore.save(this);
    }

    /**
     * Updates the row with this id from the fields of this object that don't hold their default
     * value (0, false, null, empty list), plus the fields named through setToDefault, which get
     * their default. Returns the number of rows changed.
     */
    public int update(long id) {
        return EntityStore.update(this, id);
    }

    /** Deletes the row of this saved or loaded object; returns the rows deleted (0 if unsaved). */
    public int delete() {
        return EntityStore.delete(this);
    }

    /** Makes the next update(id) write the default value of this field. */
    public void setToDefault(String fieldName) {
        if (fieldName != null) litepalDefaults().add(fieldName);
    }
}
