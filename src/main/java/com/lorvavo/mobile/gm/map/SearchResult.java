package com.lorvavo.mobile.gm.map;

/**
 * 地图搜索结果标记接口
 */
public interface SearchResult {

}
