/*
 * Holds one GmBus instance shared by every caller of getInstance.
 */
package com.lorvavo.mobile.gm.bus;

import com.squareup.otto.Bus;

public class BusProvider {
    private static final Bus BUS = new GmBus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
