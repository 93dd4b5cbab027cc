package com.lorvavo.mobile.gm.map.event;

import com.lorvavo.mobile.gm.geo.SearchResult;

import java.util.List;

/**
 * 搜索数据结果监听
 */
public interface SearchReciveListener {
	/**
	 * @param results 搜索结果，无结果时为空列表
	 */
	void onSearchFinish(List<SearchResult> results);
}
