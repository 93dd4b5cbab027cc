/*
 * An event object carrying the draw result: the source touch listener, the edit mode, the point
 * list and the graphic that was drawn. Listeners read these through the getters. The EditMode enum
 * lists the drawing states; the listener ignores taps in NONE and SAVING.
 */
package com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener;

import com.esri.android.map.MapOnTouchListener;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.util.EventObject;
import java.util.List;

public class DrawPolyOnTouchEvent extends EventObject {

	/** serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The Constant TAP. */
	public final static int TAP = 1;

	private DrawPolyOnTouchEvent.EditMode mEditMode;
	
	private List<Point> points;
	
	private Graphic drawGraphic;

    /**
     * Instantiates a new draw event.
     *
     * @param mapOnTouchListener
     *            the map on touch listener
     * @param editMode
     *            the edit mode
     */
    public DrawPolyOnTouchEvent(MapOnTouchListener mapOnTouchListener, EditMode editMode,
    		List<Point> points,Graphic drawGraphic) {
        super(mapOnTouchListener);
        this.mEditMode = editMode;
        // The list is stored by reference; DrawPolYOnTouchListener passes its live point list, so
        // the contents change with later edits.
        this.points = points;
        this.drawGraphic = drawGraphic;
    }

	public List<Point> getPoints() {
			
			return points	;
	}
	/**
	 * 获取当前绘制的类型
	 * @return
	 */
	public EditMode getEditMode() {
		return mEditMode;
	}
	public Graphic getDrawGraphic() {
		return drawGraphic;
	}
	/**
     *画图动作执行后的状态
     *
     */
    public enum EditMode {
    	/**
    	 * No shape type is selected, so taps are only forwarded and nothing is drawn.
    	 */
    	NONE,
    	POINT,
		POLYLINE,
		POLYGON,
		/**
		 * Set while a sketch is being saved; taps are ignored, as in NONE.
		 */
		SAVING
    }
}
