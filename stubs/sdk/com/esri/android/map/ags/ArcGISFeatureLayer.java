// Stand-in for the ArcGIS Android SDK 10.x (not served here): a feature-service layer (only used as a type).
package com.esri.android.map.ags;

import com.esri.android.map.GraphicsLayer;

public class ArcGISFeatureLayer extends GraphicsLayer {
}
