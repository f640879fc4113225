package com.pelvevan.vpailib.render;

import android.opengl.GLES20;
import android.util.Log;

/**
 * A linked GLES 2 program made of one vertex and one fragment shader.
 */
public class ShaderProgram {
    private static final String TAG = "Vpai_ShaderProgram";
    private int program;

    public ShaderProgram(String vertexSource, String fragmentSource) {
        int vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // the program keeps the shaders; they go when it is deleted
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
    }

    public int getProgram() {
        return program;
    }

    public int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
