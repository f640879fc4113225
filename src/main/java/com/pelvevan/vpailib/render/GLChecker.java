package com.pelvevan.vpailib.render;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Logs every pending GL error after an operation; rendering goes on.
 */
public class GLChecker {
    private static final String TAG = "Vpai_GLChecker";

    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
