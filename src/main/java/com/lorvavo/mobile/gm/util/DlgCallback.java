package com.lorvavo.mobile.gm.util;

/**
 * 对话框/异步操作的结果回调
 *
 * What args holds depends on the caller: for example the recorded file path from
 * DialogVoice.record, or a TrackException or the end point name from LocateUIService.endRecord.
 */
public interface DlgCallback {
	/**
	 * Callers cast args themselves; their number, order and types differ per caller.
	 */
	public void callback(Object... args);
}
