// Stand-in for the AMap location SDK (com.amap.api.location; AMap's servers and a device are not at hand here).
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
