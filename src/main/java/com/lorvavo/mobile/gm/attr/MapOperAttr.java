package com.lorvavo.mobile.gm.attr;

/**
 * Flags that control how the map screen behaves.
 */
public class MapOperAttr {
	//show map overlay
	public boolean marked = false;
	//deploy type
	public String deployType = null;
	//By location service geographic location
	public boolean navLocated = false;
}
