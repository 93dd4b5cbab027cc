// Stand-in for LitePal (org.litepal), which is not served here: a small replacement over android's SQLite.
package org.litepal;

import android.content.Context;

import org.litepal.crud.EntityStore;
import org.litepal.crud.LitePalSupport;
import org.litepal.crud.async.SaveExecutor;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Entry point. Data lives in the database file "litepal.db", one table per entity class (named
 * after the class), created on first use; assets/litepal.xml is not read.
 */
public class LitePal {
    public static void initialize(Context context) {
        EntityStore.init(context);
    }

    /** conditions[0] is an SQL where clause with ? placeholders, the rest are its arguments. */
    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /** Saves every entity in one transaction on a background thread; all or none. */
    public static <T extends LitePalSupport> SaveExecutor saveAllAsync(final Collection<T> collection) {
        return new SaveExecutor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return EntityStore.saveAll(collection);
            }
        });
    }
}
