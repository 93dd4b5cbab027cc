// Stand-in for the Baidu recorder SDK (not served here): the record filter (app texture -> pixel buffer), without native GL.
package com.baidu.recorder.capture.gles.filter;

import android.opengl.Matrix;

import com.baidu.recorder.capture.gles.GlUtil;

/**
 * Draws a 2D texture, through a vertex matrix, into an offscreen buffer of the output size, whose
 * RGBA pixels readPixels() returns for the encoder.
 */
public class GlRecordFilter {
    private final float[] matrix = new float[16];
    private boolean initialized = false;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private byte[] pixels = new byte[0];

    public GlRecordFilter() {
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

    public void draw(int textureId) {
        if (!initialized) {
            throw new IllegalStateException("GlRecordFilter not initialised");
        }
        if (!GlUtil.isTexture(textureId)) {
            throw new IllegalArgumentException("no texture " + textureId);
        }
        int size = Math.max(0, outputWidth) * Math.max(0, outputHeight) * 4;
        if (pixels.length != size) {
            pixels = new byte[size];
        }
    }

    /** A copy of the last drawn frame: width * height RGBA bytes. */
    public byte[] readPixels() {
        return pixels.clone();
    }

    public void release() {
        initialized = false;
        pixels = new byte[0];
    }
}
