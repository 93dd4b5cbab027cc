/*
 * Declares what a single map marker supports: its position as longitude, latitude or a MapPoint,
 * rotation, icon and offset, an info window, a text label and a String id. It extends MapOverlay,
 * so a marker can go wherever an overlay is accepted.
 */
package com.lorvavo.mobile.gm.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public interface RouteMarker extends MapOverlay {

    void showTitle(String content, String title);
    void rotate(float degree);
    String getMarkerId();
    void setMarkerId(String markerId);

    Double getLng();
    Double getLat();
    void setPosition(MapPoint position);
    MapPoint getPosition();

    void showInfoWindow();
    void hideInfoWindow();

    void setIconOffet(float offset, float offYet);
    void remove();

    @Override
    Bundle getExtraInfo();

    void setIcon(Context context, Bitmap bitmap, Integer width, Integer height);

    boolean isLabelShow();

    void showLabel();
    void hideLabel();
    void setLabel(String label);
    void removeLabel();
}
