package com.lorvavo.mobile.gm.util;

/**  
 * Coordinate bounding box; the corners are normalized so that west <= east and south <= north.
 *  
 */
class Rectangle {

    /**
     * Any two opposite corners may be given in any order; min and max normalise them into west,
     * east, south and north.
     */
    public Rectangle(double d, double d1, double d2, double d3) {
        super();

        west = Math.min(d, d2);
        north = Math.max(d1, d3);
        east = Math.max(d, d2);
        south = Math.min(d1, d3);
        
    }

    public double west;
    public double north;
    public double east;
    public double south;

}
