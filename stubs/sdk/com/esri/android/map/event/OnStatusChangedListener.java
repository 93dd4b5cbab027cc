// Stand-in for the ArcGIS Android SDK 10.x (not served here): status reports of a map view or layer.
package com.esri.android.map.event;

public interface OnStatusChangedListener {
	enum STATUS {
		INITIALIZED(0), LAYER_LOADED(1), INITIALIZATION_FAILED(-1000), LAYER_LOADING_FAILED(-1001);

		private final int value;

		STATUS(int value) { this.value = value; }

		public int getValue() { return value; }

		/** The status with this value; INITIALIZATION_FAILED for an unknown value. */
		public static STATUS fromInt(int value) {
			for (STATUS s : values()) if (s.value == value) return s;
			return INITIALIZATION_FAILED;
		}
	}

	/** source is the MapView or the Layer whose status changed. */
	void onStatusChanged(Object source, STATUS status);
}
