// Stand-in for LitePal (org.litepal), which is not served here: a small replacement over android's SQLite.
package org.litepal;

import org.litepal.crud.EntityStore;

import java.util.List;

/** A query built by {@link LitePal#where}; column names are the entity's field names. */
public class FluentQuery {
    private final String[] conditions;
    private String orderBy;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /** SQL ORDER BY text, e.g. "upload" or "date desc". */
    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return EntityStore.find(modelClass, conditions, orderBy);
    }
}
