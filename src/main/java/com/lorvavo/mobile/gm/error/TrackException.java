package com.lorvavo.mobile.gm.error;

/**
 * 轨迹记录异常
 *
 * Not only thrown: LocateUIService.endRecord hands one to its DlgCallback (message "short track")
 * when a track is too short to keep, and MainActivity tells that case apart with instanceof.
 */
public class TrackException extends RouteException {

	private static final long serialVersionUID = 1L;

	/**
	 * There is only a message form, so a TrackException carries no cause.
	 */
	public TrackException(String message) {
		super(message);
	}
}
