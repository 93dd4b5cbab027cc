// Stand-in for the ArcGIS Android SDK 10.x (not served here): progress of a tile-cache export (only used as a type).
package com.esri.core.tasks.tilecache;

public class ExportTileCacheStatus {
}
