/*
 * Declares string constants for three Android system permission names in a nested permission
 * class.
 */
package com.lorvavo.mobile.gm;

public final class Manifest {
	public static final class permission {
		public static final String CONTROL_LOCATION_UPDATES = "android.permission.CONTROL_LOCATION_UPDATES";
		public static final String INSTALL_PACKAGES = "android.permission.INSTALL_PACKAGES";
		public static final String READ_FRAME_BUFFER = "android.permission.READ_FRAME_BUFFER";
	}
}
