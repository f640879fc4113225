package com.pelvevan.vpailib.render;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * Texture helpers for the current GL context.
 */
public class GlUtil {

    /**
     * A new 2D texture, left bound, with linear filtering and clamped edges.
     */
    public static int createTexture2D() {
        return createTexture(GLES20.GL_TEXTURE_2D);
    }

    /**
     * A new external (OES) texture for a decoder's SurfaceTexture, left bound.
     */
    public static int createExternalTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    private static int createTexture(int target) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        checkGlError("glGenTextures");
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        return textures[0];
    }

    public static void checkGlError(String op) {
        GLChecker.checkGlError(op);
    }
}
