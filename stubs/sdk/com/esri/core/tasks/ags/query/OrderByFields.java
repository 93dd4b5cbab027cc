// Stand-in for the ArcGIS Android SDK 10.x (not served here): legacy sort order of a query field.
package com.esri.core.tasks.ags.query;

public enum OrderByFields { ASC, DESC }
