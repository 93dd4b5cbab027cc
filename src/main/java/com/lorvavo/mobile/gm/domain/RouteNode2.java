/*
 * Declares an empty class with no fields or methods.
 */
package com.lorvavo.mobile.gm.domain;

public class RouteNode2{
}
