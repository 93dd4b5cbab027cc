// Stand-in for the Baidu recorder SDK (not served here): camera parameter helpers.
package com.baidu.recorder.capture.gles;

import android.graphics.Rect;
import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

/** Picks and applies camera parameters; the caller still has to call Camera.setParameters. */
public class CameraParamUtil {
    /** Half the side of a touch focus area, in camera area units (the sensor spans -1000..1000). */
    private static final int FOCUS_AREA_HALF = 100;

    private CameraParamUtil() {
    }

    /**
     * Sets the focus mode, if supported, and one focus area centred on the touch point (x, y) of a
     * surface of surfaceWidth x surfaceHeight. Nothing is set for an unknown surface size.
     */
    public static void setFocusArea(Camera.Parameters params, String focusMode, int x, int y,
                                    int surfaceWidth, int surfaceHeight) {
        List<String> modes = params.getSupportedFocusModes();
        if (modes != null && modes.contains(focusMode)) {
            params.setFocusMode(focusMode);
        }
        if (surfaceWidth <= 0 || surfaceHeight <= 0 || params.getMaxNumFocusAreas() <= 0) {
            return;
        }
        int cx = x * 2000 / surfaceWidth - 1000;
        int cy = y * 2000 / surfaceHeight - 1000;
        Rect rect = new Rect(
                clamp(cx - FOCUS_AREA_HALF), clamp(cy - FOCUS_AREA_HALF),
                clamp(cx + FOCUS_AREA_HALF), clamp(cy + FOCUS_AREA_HALF));
        params.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
    }

    /** Sets the flash mode if the camera supports it; returns whether it did. */
    public static boolean setFlashMode(Camera.Parameters params, String mode) {
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        params.setFlashMode(mode);
        return true;
    }

    /**
     * Sets and returns the supported preview size nearest width x height (the exact size when
     * supported); the current size when the camera lists none.
     */
    public static Camera.Size choosePreviewSize(Camera.Parameters params, int width, int height) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Camera.Size best = null;
        long bestDistance = Long.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                long distance = Math.abs((long) size.width - width) + Math.abs((long) size.height - height);
                if (distance < bestDistance) {
                    best = size;
                    bestDistance = distance;
                }
            }
        }
        if (best == null) {
            return params.getPreviewSize();
        }
        params.setPreviewSize(best.width, best.height);
        return best;
    }

    /**
     * Sets the preview fps range for the wanted rate (in thousandths of fps, 30 fps = 30000) and
     * returns the rate the camera will run at, in the same unit: the narrowest supported range that
     * holds the rate, else the range whose top is nearest to it. Returns the current range's top
     * when the camera lists none.
     */
    public static int chooseFrameRate(Camera.Parameters params, int fpsX1000) {
        List<int[]> ranges = params.getSupportedPreviewFpsRange();
        int[] best = null;
        boolean bestHolds = false;
        if (ranges != null) {
            for (int[] range : ranges) {
                int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                boolean holds = min <= fpsX1000 && fpsX1000 <= max;
                if (best == null || (holds && !bestHolds)) {
                    best = range;
                    bestHolds = holds;
                    continue;
                }
                int bestMin = best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                int bestMax = best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
                if (holds == bestHolds && (holds
                        ? max - min < bestMax - bestMin
                        : Math.abs(max - fpsX1000) < Math.abs(bestMax - fpsX1000))) {
                    best = range;
                }
            }
        }
        if (best == null) {
            int[] current = new int[2];
            params.getPreviewFpsRange(current);
            return current[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
        }
        int min = best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
        int max = best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
        params.setPreviewFpsRange(min, max);
        return bestHolds ? fpsX1000 : max;
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }
}
