package com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap;

/**
 * These values select the switch cases in GoogleMapLayer and name the t<type> cache folder.
 */
public interface GoogleMapLayerTypes {
    int VECTOR_GOOGLE_MAP = 0;//矢量图
    int IMAGE_GOOGLE_MAP = 1;//影像图
    int TERRAIN_GOOGLE_MAP = 2;//地形图
    int ANNOTATION_GOOGLE_MAP = 3;//注记 标签
}
