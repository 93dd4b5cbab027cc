// Stand-in for the Baidu recorder SDK (not served here): GL helpers, with GL objects kept in memory.
package com.baidu.recorder.capture.gles;

import java.util.HashMap;
import java.util.Map;

/**
 * Texture and framebuffer names as GL hands them out: positive, never reused while alive. No GL
 * calls are made; each name records what it was created with.
 */
public class GlUtil {
    private static int nextName = 1;
    /** texture name -> {target, width, height} */
    private static final Map<Integer, int[]> textures = new HashMap<>();
    /** framebuffer name -> attached texture name */
    private static final Map<Integer, Integer> framebuffers = new HashMap<>();

    private GlUtil() {
    }

    public static synchronized int createTexture(int target, int width, int height) {
        int name = nextName++;
        textures.put(name, new int[]{target, width, height});
        return name;
    }

    /** A framebuffer with the texture as its colour attachment; -1 if the texture does not exist. */
    public static synchronized int createFramebuffer(int textureId, int target) {
        int[] texture = textures.get(textureId);
        if (texture == null || texture[0] != target) {
            return -1;
        }
        int name = nextName++;
        framebuffers.put(name, textureId);
        return name;
    }

    public static synchronized void deleteTexture(int textureId) {
        textures.remove(textureId);
    }

    public static synchronized void deleteFramebuffer(int framebufferId) {
        framebuffers.remove(framebufferId);
    }

    public static synchronized boolean isTexture(int textureId) {
        return textures.containsKey(textureId);
    }

    /** Framebuffer 0 is the current window surface. */
    public static synchronized boolean isFramebuffer(int framebufferId) {
        return framebufferId == 0 || framebuffers.containsKey(framebufferId);
    }
}
