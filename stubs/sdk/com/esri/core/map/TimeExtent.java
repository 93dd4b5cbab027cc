// Stand-in for the ArcGIS Android SDK 10.x (not served here): a time instant or interval in epoch milliseconds.
package com.esri.core.map;

import java.io.Serializable;

public class TimeExtent implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long start;
	private final long end;

	public TimeExtent(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/** The REST "time" parameter: "start,end", or one value for an instant. */
	@Override
	public String toString() { return start == end ? Long.toString(start) : start + "," + end; }

	@Override
	public boolean equals(Object o) {
		return o instanceof TimeExtent && ((TimeExtent) o).start == start && ((TimeExtent) o).end == end;
	}

	@Override
	public int hashCode() { return (int) (start * 31 + end); }
}
