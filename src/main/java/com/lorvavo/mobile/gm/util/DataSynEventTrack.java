package com.lorvavo.mobile.gm.util;

import com.lorvavo.mobile.gm.domain.Track;

/**
 * 轨迹同步消息(EventBus)
 *
 * Posted by TrackListActivity when a track is picked from the list, so that the map shows it.
 */
public class DataSynEventTrack {

	/**
	 * The track object exactly as posted; no copy is made.
	 */
	private final Track track;

	public DataSynEventTrack(Track track) {
		this.track = track;
	}

	public Track getTrack() {
		return track;
	}
}
