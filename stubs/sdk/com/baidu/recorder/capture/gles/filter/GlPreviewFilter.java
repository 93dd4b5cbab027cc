// Stand-in for the Baidu recorder SDK (not served here): the preview filter (app texture -> screen), without native GL.
package com.baidu.recorder.capture.gles.filter;

import android.opengl.Matrix;

import com.baidu.recorder.capture.gles.GlUtil;

/** Draws a 2D texture, through a vertex matrix, into a framebuffer (0 = the current window surface). */
public class GlPreviewFilter {
    private final float[] matrix = new float[16];
    private boolean initialized = false;
    private int outputWidth = 0;
    private int outputHeight = 0;

    public GlPreviewFilter() {
        Matrix.setIdentityM(matrix, 0);
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setOutputSize(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void setMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, this.matrix, 0, 16);
    }

    public void draw(int textureId, int framebufferId) {
        if (!initialized) {
            throw new IllegalStateException("GlPreviewFilter not initialised");
        }
        if (!GlUtil.isTexture(textureId)) {
            throw new IllegalArgumentException("no texture " + textureId);
        }
        if (!GlUtil.isFramebuffer(framebufferId)) {
            throw new IllegalArgumentException("no framebuffer " + framebufferId);
        }
    }

    public void release() {
        initialized = false;
    }
}
