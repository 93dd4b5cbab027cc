// Stand-in for the ArcGIS Android SDK 10.x (not served here): a unit named by its wkid, with its factor to the base unit.
package com.esri.core.geometry;

public abstract class Unit {
	protected final int wkid;
	protected final double factor;

	protected Unit(int wkid, double factor) {
		this.wkid = wkid;
		this.factor = factor;
	}

	public int getID() { return wkid; }

	public double convertFromBase(double value) { return value / factor; }

	public static Unit create(int wkid) {
		if (LinearUnit.isLinear(wkid)) return new LinearUnit(wkid);
		return new AreaUnit(wkid);
	}
}
