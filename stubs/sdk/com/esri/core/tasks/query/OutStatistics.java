// Stand-in for the ArcGIS Android SDK 10.x (not served here): one statistic requested from a query.
package com.esri.core.tasks.query;

import java.io.Serializable;

public class OutStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Type {
		AVG("avg"), COUNT("count"), MAX("max"), MIN("min"), STDDEV("stddev"), SUM("sum"), VAR("var");

		private final String value;

		Type(String value) { this.value = value; }

		public String getValue() { return value; }
	}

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

	/** True when the type or the field is missing. */
	public boolean isEmpty() { return type == null || onStatisticField == null || onStatisticField.isEmpty(); }

	public String toJson() {
		StringBuilder sb = new StringBuilder("{\"statisticType\":\"").append(type.getValue())
				.append("\",\"onStatisticField\":\"").append(onStatisticField).append('"');
		if (outStatisticFieldName != null && !outStatisticFieldName.isEmpty())
			sb.append(",\"outStatisticFieldName\":\"").append(outStatisticFieldName).append('"');
		return sb.append('}').toString();
	}
}
