/*
 * Receives the list of results produced by a map search.
 */
package com.lorvavo.mobile.gm.map;

import com.lorvavo.mobile.gm.geo.SearchResult;

import java.util.List;

public interface MapResultCallback {
    void onResultSearched(List<SearchResult> results);
}
