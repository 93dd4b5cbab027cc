// Stand-in for the ArcGIS Android SDK 10.x (not served here): a feature-layer template (only used as a type).
package com.esri.core.map;

public class FeatureTemplate {
	private final String name;

	public FeatureTemplate(String name) { this.name = name; }

	public String getName() { return name; }
}
