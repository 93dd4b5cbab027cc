package com.lorvavo.mobile.gm.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's otto bus. Events may be posted from any thread; they are always delivered on the
 * main thread, so subscribers can touch views. (A plain otto Bus throws when posted to off the
 * main thread.)
 */
public class GmBus extends Bus {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public GmBus() {
        // ThreadEnforcer.ANY is used because post() moves delivery to the main thread itself.
        super(ThreadEnforcer.ANY, "GmBus");
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            // Events posted off the main thread are delivered later, after post() has returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // GmBus.super is needed because a plain super here would refer to the
                    // Runnable.
                    GmBus.super.post(event);
                }
            });
        }
    }
}
