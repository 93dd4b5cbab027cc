// Stand-in for the AMap navigation SDK (com.amap.api.navi; its engine needs AMap's servers and a device).
package com.amap.api.navi.model;

/** The outcome of a route planning: error code (0 = planned) and the ids of the planned routes. */
public class AMapCalcRouteResult {
    private final int errorCode;
    private final int[] routeid;

    public AMapCalcRouteResult(int errorCode, int[] routeid) {
        this.errorCode = errorCode;
        this.routeid = routeid;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int[] getRouteid() {
        return routeid;
    }
}
