// Stand-in for the AMap navigation SDK (com.amap.api.navi; its engine needs AMap's servers and a device).
package com.amap.api.navi.model;

/** Passed to AMapNaviListener callbacks that the stand-in engine never makes. */
public class AMapNaviTrafficFacilityInfo {
}
