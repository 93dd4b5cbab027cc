// Stand-in for LitePal (org.litepal), which is not served here: a small replacement over android's SQLite.
package org.litepal.crud.callback;

/** Told on the main thread whether an async save succeeded. */
public interface SaveCallback {
    void onFinish(boolean success);
}
