/*
 * Declares an empty public class with no declared fields or methods.
 */
package com.lorvavo.mobile.gm.util;

public class SynEvents {
}
