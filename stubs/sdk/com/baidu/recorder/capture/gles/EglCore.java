// Stand-in for the Baidu recorder SDK (not served here): the EGL display/context holder, without native EGL.
package com.baidu.recorder.capture.gles;

import android.opengl.EGLContext;

/**
 * One EGL context, optionally shared; window surfaces made on it share its textures. Flags: 0x01
 * recordable (usable by a MediaCodec input surface), 0x02 try GLES 3.
 */
public class EglCore {
    private final EGLContext sharedContext;
    private final int flags;
    private boolean released = false;
    private Object currentSurface;

    public EglCore(EGLContext sharedContext, int flags) {
        this.sharedContext = sharedContext;
        this.flags = flags;
    }

    synchronized boolean isReleased() {
        return released;
    }

    synchronized void makeCurrent(Object surface) {
        if (released) {
            throw new IllegalStateException("EglCore already released");
        }
        currentSurface = surface;
    }

    synchronized boolean isCurrent(Object surface) {
        return !released && surface != null && currentSurface == surface;
    }

    synchronized void releaseSurface(Object surface) {
        if (currentSurface == surface) {
            currentSurface = null;
        }
    }

    public synchronized void release() {
        released = true;
        currentSurface = null;
    }
}
