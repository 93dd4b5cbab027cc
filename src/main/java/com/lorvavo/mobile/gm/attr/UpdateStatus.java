package com.lorvavo.mobile.gm.attr;

/**
 * Direction of a data sync between the local store and the server.
 */
public enum UpdateStatus {
	/** Server update local */
	SYNC_DOWNLOAD, 
	/** Local update Server  */
	SYNC_UPLOAD
}
