// Stand-in for the ArcGIS Android SDK 10.x (not served here): legacy form of one requested statistic.
package com.esri.core.tasks.ags.query;

public class OutStatistics {
	public enum Type { AVG, COUNT, MAX, MIN, STDDEV, SUM, VAR }

	private final Type type;
	private final String onStatisticField;
	private final String outStatisticFieldName;

	public OutStatistics(Type type, String onStatisticField, String outStatisticFieldName) {
		this.type = type;
		this.onStatisticField = onStatisticField;
		this.outStatisticFieldName = outStatisticFieldName;
	}

	public Type getType() { return type; }

	public String getOnStatisticField() { return onStatisticField; }

	public String getOutStatisticFieldName() { return outStatisticFieldName; }
}
