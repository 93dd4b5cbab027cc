/*
 * Captures camera preview through the legacy Android Camera API into a GL texture and draws every
 * frame to the on-screen surface, plus, while recording, to an RGBA read-back for an encoder and
 * to an optional record surface. The SurfaceHolder callbacks drive the lifecycle: surfaceCreated
 * opens the camera, builds the GL state, starts preview and allocates the offscreen texture, and
 * surfaceDestroyed undoes it. Each camera frame triggers onFrameAvailable, which runs drawFrame on
 * the callback thread. The glReady and previewing flags make the start and stop steps idempotent,
 * and one shared drawMatrix is recomputed for each output before use.
 */
package com.baidu.recorder.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.baidu.recorder.capture.encoder.FrameListener;
import com.baidu.recorder.capture.gles.CameraParamUtil;
import com.baidu.recorder.capture.gles.EglCore;
import com.baidu.recorder.capture.gles.GlRenderer;
import com.baidu.recorder.capture.gles.GlUtil;
import com.baidu.recorder.capture.gles.GlWindowSurface;
import com.baidu.recorder.capture.gles.filter.GlPreviewFilter;
import com.baidu.recorder.capture.gles.filter.GlRecordFilter;
import com.baidu.recorder.api.SessionStateListener;
import com.baidu.recorder.recording.RecorderControl;

import java.io.IOException;

public class CameraCaptureDevice implements
        Camera.AutoFocusCallback,
        SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback {
    private static final String TAG = "VideoCaptureDevice";
    /**
     * Filled from the SurfaceTexture on every frame and handed to the renderer before the external
     * texture is drawn.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Scratch matrix that computeMatrix overwrites for each output, so every setMatrix call must
     * directly follow its own computeMatrix.
     */
    private final float[] drawMatrix = new float[16];
    private GlRenderer glRenderer;
    private GlPreviewFilter previewFilter;
    private GlRecordFilter recordFilter;
    /**
     * Both ids use -1 for "not allocated"; createTextures and deleteTextures test for it.
     */
    private int framebufferId = -1;
    private int outputTextureId = -1;
    private volatile FrameListener frameListener;
    private int cameraTextureId = -1;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private SurfaceTexture cameraTexture;
    private GlWindowSurface glSurface;
    private GlWindowSurface recordWindow = null;
    /**
     * Subtracted from frameTimeNanos, so it must be on the System.nanoTime clock; the difference
     * is the presentation time of each recorded frame.
     */
    private long timeOffset = 0;
    /**
     * Starts true, so frames are sent to the encoder sink and record surface until
     * setRecording(false) is called.
     */
    private volatile boolean recording = true;
    private int previewWidth = 0;
    private int previewHeight = 0;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Holds the camera size already swapped to height x width in portrait mode; drawFrame and
     * surfaceCreated read it as the input size.
     */
    private Camera.Size previewSize = null;
    private int frameRate = 0;
    private volatile boolean glReady = false;
    private volatile boolean previewing = false;
    private boolean portrait = false;
    /**
     * Set on the frame callback thread just before drawFrame reads it.
     */
    private long frameTimeNanos = 0;
    private long frameCounter = 0;
    /**
     * Nanoseconds per frame, such as 1,000,000,000 / 30 = 33,333,333 for 30 fps; a frameRate of 0
     * throws ArithmeticException in the constructor.
     */
    private long frameIntervalNs = 0;
    private Camera camera;
    private EglCore eglCore;
    private Context context = null;
    /**
     * In thousandths of a frame per second, as chooseFrameRate receives frameRate * 1000 and the
     * log divides by 1000.
     */
    private int previewFps;
    private RecorderControl encoderSink;
    private String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    private SessionStateListener sessionListener = null;

    /**
     * Only stores configuration and creates the EGL core and GL helpers; no camera is opened and
     * no GL call is made until surfaceCreated.
     */
    public CameraCaptureDevice(
            FrameListener frameListener,
            int width,
            int height,
            int frameRate,
            int facing,
            boolean portrait,
            Context context) {
        this.context = context;
        // The single EGL core that both the screen surface and any record surface are created
        // from.
        this.eglCore = new EglCore(null, 1);
        this.frameListener = frameListener;
        this.recording = true;
        this.glReady = false;
        this.previewWidth = width;
        this.previewHeight = height;
        this.surfaceWidth = 0;
        this.surfaceHeight = 0;
        this.frameRate = frameRate;
        this.frameIntervalNs = (long) (1000000000L / frameRate);
        this.cameraFacing = facing;
        this.portrait = portrait;
        this.glRenderer = new GlRenderer(context);
        this.previewFilter = new GlPreviewFilter();
        this.recordFilter = new GlRecordFilter();
    }

    /**
     * Builds drawMatrix by stretching along the axis where the input is relatively wider, then
     * optionally mirroring. For a 720x1280 input drawn to 1080x1080, inputRatio 0.5625 is below
     * outputRatio 1.0, so y is scaled by 1.0 / 0.5625 = 1.78; equal ratios leave only the flips.
     * The argument order is both widths first, then both heights.
     */
    private void computeMatrix(int inputWidth, int outputWidth, int inputHeight, int outHeight,
                               boolean flipHorizontal, boolean flipVertical) {
        Matrix.setIdentityM(drawMatrix, 0);
        float inputRatio = (float) inputWidth / inputHeight;
        float outputRatio = (float) outputWidth / outHeight;
        float ratioFit;
        if (inputRatio > outputRatio) {
            ratioFit = inputRatio / outputRatio;
            Matrix.scaleM(drawMatrix, 0, ratioFit, 1.0f, 1.0f);
        } else if (inputRatio < outputRatio) {
            ratioFit = outputRatio / inputRatio;
            Matrix.scaleM(drawMatrix, 0, 1.0f, ratioFit, 1.0f);
        }
        Matrix.scaleM(drawMatrix, 0, flipHorizontal ? -1.0f : 1.0f, flipVertical ? -1.0f : 1.0f, 1.0f);
    }

    /**
     * Runs once per GL lifetime. The window surface must be made current before the renderer and
     * filters are initialised, and the SurfaceTexture wraps the renderer's input texture so that
     * the camera can later be bound to it in startPreview.
     */
    private void startGl(SurfaceHolder holder) {
        if (glReady) {
            return;
        }
        this.glReady = true;
        this.glSurface = new GlWindowSurface(eglCore, holder.getSurface(), false);
        this.glSurface.makeCurrent();
        this.glRenderer.init();
        this.previewFilter.init();
        this.recordFilter.init();
        this.cameraTextureId = glRenderer.getInputTextureId();
        this.cameraTexture = new SurfaceTexture(cameraTextureId);
        this.cameraTexture.setOnFrameAvailableListener(this);
    }

    /**
     * Frees any existing texture and framebuffer first, so that calling this again does not leave
     * the earlier ones allocated.
     */
    private void createTextures(int width, int height) {
        if (this.outputTextureId != -1 || this.framebufferId != -1) {
            deleteTextures();
        }
        // camera output texture and the framebuffer that renders into it
        this.outputTextureId = GlUtil.createTexture(GLES20.GL_TEXTURE_2D, width, height);
        // Step 1 of drawFrame renders into outputTextureId through framebufferId, and later
        // steps sample outputTextureId.
        this.framebufferId = GlUtil.createFramebuffer(this.outputTextureId, GLES20.GL_TEXTURE_2D);
    }

    /**
     * Renders one camera frame: camera to offscreen texture, then texture to screen, then, while
     * recording, to the encoder and the record surface. Exceptions are caught and printed, so one
     * failed frame does not escape the frame callback.
     */
    private void drawFrame(int width, int height) {
        // Frames can still arrive after releaseGl, and the GL objects are gone by then.
        if (!this.glReady) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }
        try {
            // Rebinds the screen surface each frame, because the record-surface step leaves
            // recordWindow current.
            this.glSurface.makeCurrent();
            // 1) output(external=>app)
            this.cameraTexture.updateTexImage();
            this.cameraTexture.getTransformMatrix(transformMatrix);
            this.glRenderer.setTextureTransform(transformMatrix);
            this.glRenderer.drawToFramebuffer(this.cameraTextureId, this.framebufferId);
            // 2) output(app=>screen)
            this.previewFilter.setOutputSize(width, height);
            // Fits the camera image to the current screen size, which surfaceChanged records.
            computeMatrix(this.previewSize.width, width,
                    this.previewSize.height, height,
                    false, false);
            this.previewFilter.setMatrix(this.drawMatrix);
            this.previewFilter.draw(this.outputTextureId, 0);
            this.glSurface.swapBuffers();
            // 3) conditional output(app->recording)
            if (this.recording) {
                // Nanoseconds since the offset; the encoder receives it divided by 1000
                // (microseconds), while the record surface receives it unchanged.
                long timeDiff = this.frameTimeNanos - this.timeOffset;
                // 3.1) output(app=>pixel buffer)
                int recordWidth = portrait ? previewHeight : previewWidth;
                int recordHeight = portrait ? previewWidth : previewHeight;
                if (this.encoderSink != null) {
                    this.recordFilter.setOutputSize(recordWidth, recordHeight);
                    // The read-back path always flips vertically, and it also mirrors horizontally
                    // for the front camera.
                    computeMatrix(this.previewSize.width, recordWidth,
                            this.previewSize.height, recordHeight,
                            this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT,
                            true);
                    this.recordFilter.setMatrix(this.drawMatrix);
                    this.recordFilter.draw(this.outputTextureId);
                    byte[] picture = this.recordFilter.readPixels();
                    this.encoderSink.pushVideoFrame(picture, picture.length, timeDiff / 1000);
                }
                // 3.2) output(app=>record surface)
                if (this.recordWindow != null && this.frameListener != null) {
                    this.recordWindow.makeCurrent();
                    this.previewFilter.setOutputSize(recordWidth, recordHeight);
                    computeMatrix(this.previewSize.width, recordWidth,
                            this.previewSize.height, recordHeight,
                            this.cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT,
                            false);
                    this.previewFilter.setMatrix(this.drawMatrix);
                    this.previewFilter.draw(this.outputTextureId, 0);
                    this.frameListener.frameAvailableSoon();
                    this.recordWindow.setPresentationTime(timeDiff);
                    this.recordWindow.swapBuffers();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears glReady first so that frames arriving during teardown skip drawing. The frame
     * listener is detached before the SurfaceTexture is released. Filters are released only if
     * they were initialised.
     */
    private void releaseGl() {
        if (!this.glReady) {
            return;
        }
        Log.d(TAG, "Destroying gl context...");
        this.glReady = false;

        if (this.cameraTexture != null) {
            this.cameraTexture.setOnFrameAvailableListener(null);
            this.cameraTexture.release();
            this.cameraTexture = null;
        }
        if (this.glSurface != null) {
            this.glSurface.release();
            this.glSurface = null;
        }
        if (this.glRenderer != null) {
            this.glRenderer.release();
        }
        if (this.previewFilter !=  null) {
            if (this.previewFilter.isInitialized()) {
                this.previewFilter.release();
            }
        }
        if (this.recordFilter != null) {
            if (this.recordFilter.isInitialized()) {
                this.recordFilter.release();
            }
        }
    }

    /**
     * Does nothing when no camera is open, leaving previewing false so that a later call can
     * retry; an IOException from binding the texture becomes an unchecked RuntimeException.
     */
    private void startPreview() {
        if (this.previewing) {
            return;
        }
        try {
            if (this.camera != null) {
                Log.d(TAG, "starting camera preview");
                this.camera.setPreviewTexture(cameraTexture);
                this.camera.startPreview();
                this.previewing = true;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the flag before stopping the camera.
     */
    private void stopPreview() {
        if (!this.previewing) {
            return;
        }
        if (this.camera != null) {
            Log.d(TAG, "stop camera preview");
            this.previewing = false;
            this.camera.stopPreview();
        }
    }

    private void deleteTextures() {
        if (this.outputTextureId != -1) {
            GlUtil.deleteTexture(this.outputTextureId);
            this.outputTextureId = -1;
        }
        if (this.framebufferId != -1) {
            GlUtil.deleteFramebuffer(this.framebufferId);
            this.framebufferId = -1;
        }
    }

    // -- public methods
    public int getPreviewWidth() {
        return this.previewWidth;
    }

    public void setBeautyLevels(float beautyLevel, float brightLevel, float toneLevel) {
        this.glRenderer.setBeautyLevels(beautyLevel, brightLevel, toneLevel);
    }

    /*
     * Switches to the camera with the given facing, reopening it.
     */
    public void setCameraFacing(int facing) {
        if (this.cameraFacing == facing) {
            return;
        }
        closeCamera();
        openCamera(previewWidth, previewHeight, frameRate, facing, portrait);
    }

    /**
     * Ignored unless a camera is open and previewing. The tap point is mapped using the surface
     * size recorded in surfaceChanged. Any running focus is cancelled before the new area is
     * applied, and the result is logged through onAutoFocus.
     */
    public void focusAt(int x, int y) {
        if (this.camera != null && this.previewing) {
            Camera.Parameters params = camera.getParameters();
            CameraParamUtil.setFocusArea(params, focusMode, x, y, surfaceWidth, surfaceHeight);
            this.camera.cancelAutoFocus();
            this.camera.setParameters(params);
            try {
                this.camera.autoFocus(this);
            } catch (Throwable e) {
                Log.e(TAG, "Touch to auto focus failed!");
            }
        }
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Releases any previous record surface before replacing it; passing null only clears it.
     */
    public void setRecordSurface(Surface surface) {
        if (this.recordWindow != null) {
            this.recordWindow.release();
        }
        if (surface != null) {
            this.recordWindow = new GlWindowSurface(eglCore, surface, true);
        } else {
            this.recordWindow = null;
        }
    }

    public void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    public void setSessionListener(SessionStateListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    public void setEncoderSink(RecorderControl encoder) {
        this.encoderSink = encoder;
    }

    public void setTorchEnabled(boolean enabled) {
        // The torch is never changed while the front camera is active.
        if (this.camera != null && this.cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT) {
            String mode = enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            Camera.Parameters params = this.camera.getParameters();
            CameraParamUtil.setFlashMode(params, mode);
            this.camera.setParameters(params);
        }
    }

    /**
     * Synchronized and returns true at once if a camera is already open, without applying the new
     * arguments. The cameraId argument is matched against each camera's facing, not used as an
     * index, and the first match is opened. The return is false when none matches, which does not
     * notify the session listener.
     */
    public boolean openCamera(int width, int height, int frameRate, int cameraId, boolean portrait) {
        synchronized (this) {
            if (this.camera != null) {
                return true;
            }
            Log.i(TAG, String.format("Calling openCamera with resolution [%dx%d].", width, height));
            this.frameRate = frameRate;
            this.portrait = portrait;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numCamera = Camera.getNumberOfCameras();
            try {
                for (int i = 0; i < numCamera; ++i) {
                    Camera.getCameraInfo(i, cameraInfo);
                    if (cameraInfo.facing == cameraId) {
                        this.camera = Camera.open(i);
                        break;
                    }
                }
                if (this.camera == null) {
                    return false;
                }
                // -- get capabilities and setting preview size
                this.cameraFacing = cameraId;
                Log.i(TAG, "Current camera Id was set to " + cameraId);
                Camera.Parameters params = camera.getParameters();
                // previewWidth and previewHeight keep the requested size, while previewSize holds
                // the size chosen by CameraParamUtil.
                Camera.Size previewSize = CameraParamUtil.choosePreviewSize(params, width, height);
                this.previewWidth = width;
                this.previewHeight = height;
                // In portrait a chosen 1280x720 is stored as 720x1280, matching the 90-degree
                // display rotation set below.
                this.previewSize = portrait
                        ? camera.new Size(previewSize.height, previewSize.width)
                        : (camera.new Size(previewSize.width, previewSize.height));
                params.set("orientation", portrait ? "portrait" : "landscape");
                camera.setDisplayOrientation(portrait ? 90 : 0);
                this.previewFps = CameraParamUtil.chooseFrameRate(params, frameRate * 1000);
                params.setRecordingHint(true);
                this.camera.setParameters(params);
                // On the first open from surfaceCreated the SurfaceTexture does not exist yet, so
                // preview is started there after startGl instead.
                if (this.cameraTexture != null) {
                    startPreview();
                }
                String info = previewSize.width + "x" + previewSize.height + " @" + ((float) (this.previewFps) / 1000.f) + "fps";
                Log.i(TAG, "Camera config: " + info);
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    if (this.camera != null) {
                        this.camera.release();
                    }
                } catch (Throwable re) {
                    re.printStackTrace();
                }
                this.camera = null;
                if (this.sessionListener != null) {
                    this.sessionListener.onSessionError(-5);
                }
                return false;
            }
        }
        return true;
    }

    public int getPreviewHeight() {
        return this.previewHeight;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * Returns true when no camera is open. It returns false when zoom is unsupported, when the
     * value lies outside 0 to getMaxZoom, or when applying the parameters throws.
     */
    public boolean setZoom(int value) {
        if (this.camera != null) {
            Camera.Parameters params = this.camera.getParameters();
            if (!params.isZoomSupported()) {
                return false;
            }
            if (value > params.getMaxZoom() || value < 0) {
                return false;
            }
            try {
                params.setZoom(value);
                this.camera.setParameters(params);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    public void closeCamera() {
        if (this.camera != null) {
            // Preview is stopped before the camera is released.
            stopPreview();
            this.camera.release();
            this.camera = null;
            Log.d(TAG, "releaseCamera -- done");
        }
    }

    public void setEffectEnabled(boolean enabled) {
        if (this.glRenderer != null) {
            this.glRenderer.setEffectEnabled(enabled);
        }
    }

    /**
     * Releases GL objects before the record surface and the EGL core that the surfaces were
     * created from; the camera is not closed here.
     */
    public void destroy() {
        releaseGl();
        if (this.recordWindow != null) {
            this.recordWindow.release();
            this.recordWindow = null;
        }
        if (this.eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
        this.recordWindow = null;
    }

    public boolean hasMultipleCameras() {
        return Camera.getNumberOfCameras() > 1;
    }

    /**
     * Returns -1 with no open camera and 0 when zoom is unsupported.
     */
    public int getMaxZoom() {
        if (this.camera != null) {
            Camera.Parameters params = this.camera.getParameters();
            if (!params.isZoomSupported()) {
                return 0;
            }
            return params.getMaxZoom();
        }
        return -1;
    }
    // --------------------------- camera callbacks ---------------------------

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.d(TAG, success ? "Auto-Focus succeeded!" : "Auto-Focus failed!");
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The frame time is the moment the callback runs, not the SurfaceTexture's own timestamp.
        this.frameTimeNanos = System.nanoTime();
        this.frameCounter++;
        this.drawFrame(this.surfaceWidth, this.surfaceHeight);
    }

    // ---------------------- surface holder callbacks ----------------------

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "In surfaceChanged() holder=" + holder);
        // These sizes are the screen output size for drawFrame and the coordinate space for
        // focusAt.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        Log.d(TAG, "surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + holder);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "In surfaceCreated() holder=" + holder);
        // If the camera cannot be opened, no GL state is created.
        if (!openCamera(previewWidth, previewHeight, frameRate, cameraFacing, portrait)) {
            return;
        }
        // startGl must run before startPreview, because startPreview binds the SurfaceTexture that
        // startGl creates.
        startGl(holder);
        startPreview();
        // Uses the orientation-adjusted camera size for the renderer input and the offscreen
        // texture.
        this.glRenderer.setInputSize(this.previewSize.width, this.previewSize.height);
        createTextures(this.previewSize.width, this.previewSize.height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "In surfaceDestroyed() holder=" + holder);
        // Stops the camera feeding the SurfaceTexture before releaseGl destroys it.
        stopPreview();
        closeCamera();
        releaseGl();
        deleteTextures();
    }
}
