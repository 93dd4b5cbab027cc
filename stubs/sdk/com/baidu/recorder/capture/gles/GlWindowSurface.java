// Stand-in for the Baidu recorder SDK (not served here): an EGL window surface over an android Surface.
package com.baidu.recorder.capture.gles;

import android.view.Surface;

/** A window surface on an EglCore. With releaseSurface set, release() also releases the Surface. */
public class GlWindowSurface {
    private final EglCore eglCore;
    private Surface surface;
    private final boolean releaseSurface;
    private long presentationTimeNs = 0;

    public GlWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        if (eglCore == null || eglCore.isReleased()) {
            throw new IllegalStateException("EglCore not available");
        }
        if (surface == null) {
            throw new IllegalArgumentException("surface == null");
        }
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
    }

    public void makeCurrent() {
        if (surface == null) {
            throw new IllegalStateException("surface already released");
        }
        eglCore.makeCurrent(this);
    }

    /** Timestamp, in nanoseconds, for the next frame swapped into the surface. */
    public void setPresentationTime(long nsecs) {
        presentationTimeNs = nsecs;
    }

    /** Posts the frame drawn into this surface; false unless it is the current surface. */
    public boolean swapBuffers() {
        if (surface == null || !eglCore.isCurrent(this)) {
            return false;
        }
        return true;
    }

    public void release() {
        eglCore.releaseSurface(this);
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
