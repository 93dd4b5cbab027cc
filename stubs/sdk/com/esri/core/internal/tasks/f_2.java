// Stand-in for the ArcGIS Android SDK 10.x (not served here): base of task parameters turned into REST request parameters.
package com.esri.core.internal.tasks;

import java.io.Serializable;
import java.util.Map;

public abstract class f_2 implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract Map<String, String> generateRequestParams() throws Exception;

	public abstract boolean validate();
}
