/*
 * Holds a width and height pair as public, mutable int fields.
 */
package com.lorvavo.mobile.gm.vo;

public class RectSize {
    public int width,height;

    public RectSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
