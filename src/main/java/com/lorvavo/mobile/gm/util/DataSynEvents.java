package com.lorvavo.mobile.gm.util;

import com.lorvavo.mobile.gm.domain.Event;

import java.util.List;

/**
 * 附近事件同步消息(EventBus)
 *
 * Carries the events found around a point to EventNearbyListActivity. DlgHelper.loadNearbyDlg
 * posts it sticky just before it opens the list, so a subscriber that registers later still gets
 * it when it subscribes with sticky = true.
 */
public class DataSynEvents {

	/**
	 * The poster's list itself is held, so later changes to that list are seen by the subscriber.
	 */
	private final List<Event> events;

	public DataSynEvents(List<Event> events) {
		this.events = events;
	}

	public List<Event> getEvents() {
		return events;
	}
}
