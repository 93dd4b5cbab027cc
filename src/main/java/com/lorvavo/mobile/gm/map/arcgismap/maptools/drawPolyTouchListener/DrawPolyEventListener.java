package com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener;

import java.util.EventListener;

/**
 * The listener interface for receiving draw events from
 * {@link DrawPolYOnTouchListener}. Register it with
 * addEventListener to be notified after a shape is drawn.
 */
public interface DrawPolyEventListener extends EventListener {
    
    /**
     * Called after the drawn shape changed.
     *
     * @param e the draw event
     */
    public void OnDrawPolyEventListener(DrawPolyOnTouchEvent e);
}
