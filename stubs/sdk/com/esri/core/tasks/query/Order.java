// Stand-in for the ArcGIS Android SDK 10.x (not served here): sort order of a query field.
package com.esri.core.tasks.query;

public enum Order { ASC, DESC }
