// Stand-in for LitePal (org.litepal), which is not served here: a small replacement over android's SQLite.
package org.litepal.crud.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.litepal.crud.callback.SaveCallback;

import java.util.concurrent.Callable;

/** Runs a save on a background thread and reports the result on the main thread. */
public class SaveExecutor {
    private final Handler main = new Handler(Looper.getMainLooper());
    private SaveCallback callback;
    private Boolean result;

    public SaveExecutor(final Callable<Boolean> task) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    ok = Boolean.TRUE.equals(task.call());
                } catch (Throwable e) {
                    Log.e("LitePal", "async save failed", e);
                    ok = false;
                }
                done(ok);
            }
        }, "litepal-save");
        t.setDaemon(true);
        t.start();
    }

    private synchronized void done(boolean ok) {
        result = ok;
        if (callback != null) deliver(callback, ok);
    }

    /** The callback gets the result once, on the main thread, even if the save already ended. */
    public synchronized void listen(SaveCallback callback) {
        this.callback = callback;
        if (result != null && callback != null) deliver(callback, result);
    }

    private void deliver(final SaveCallback cb, final boolean ok) {
        main.post(new Runnable() {
            @Override
            public void run() {
                cb.onFinish(ok);
            }
        });
    }
}
