package com.lorvavo.mobile.gm.map;

/**
 * 路线标记的抽象基类
 * 
 */
public abstract class AbstractRouteMarker implements RouteMarker {

}
