// Stand-in for the Baidu recorder SDK (not served here): the camera renderer (external texture -> framebuffer), without native GL.
package com.baidu.recorder.capture.gles;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.Matrix;

/**
 * Owns the external (OES) texture the camera feeds, and copies it, with the SurfaceTexture
 * transform and the beauty effect, into an app framebuffer. init() needs a current EGL surface.
 */
public class GlRenderer {
    private final Context context;
    private final float[] textureTransform = new float[16];
    private int inputTextureId = -1;
    private int inputWidth = 0;
    private int inputHeight = 0;
    private float beautyLevel = 0f;
    private float brightLevel = 0f;
    private float toneLevel = 0f;
    private boolean effectEnabled = false;

    public GlRenderer(Context context) {
        this.context = context;
        Matrix.setIdentityM(textureTransform, 0);
    }

    public void init() {
        if (inputTextureId == -1) {
            inputTextureId = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0, 0);
        }
    }

    /** The external texture to attach the camera's SurfaceTexture to; -1 before init(). */
    public int getInputTextureId() {
        return inputTextureId;
    }

    public void setInputSize(int width, int height) {
        this.inputWidth = width;
        this.inputHeight = height;
    }

    public void setTextureTransform(float[] matrix) {
        System.arraycopy(matrix, 0, textureTransform, 0, 16);
    }

    /** Levels are 0..1; values outside are clamped. */
    public void setBeautyLevels(float beautyLevel, float brightLevel, float toneLevel) {
        this.beautyLevel = clamp(beautyLevel);
        this.brightLevel = clamp(brightLevel);
        this.toneLevel = clamp(toneLevel);
    }

    public void setEffectEnabled(boolean enabled) {
        this.effectEnabled = enabled;
    }

    public void drawToFramebuffer(int textureId, int framebufferId) {
        if (inputTextureId == -1) {
            throw new IllegalStateException("GlRenderer not initialised");
        }
        if (textureId != inputTextureId) {
            throw new IllegalArgumentException("texture " + textureId + " is not the renderer's input texture");
        }
        if (framebufferId == 0 || !GlUtil.isFramebuffer(framebufferId)) {
            throw new IllegalArgumentException("no framebuffer " + framebufferId);
        }
    }

    public void release() {
        if (inputTextureId != -1) {
            GlUtil.deleteTexture(inputTextureId);
            inputTextureId = -1;
        }
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
