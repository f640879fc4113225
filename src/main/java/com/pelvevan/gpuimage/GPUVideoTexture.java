package com.pelvevan.gpuimage;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Filters the decoder's external (OES) texture: each frame is first copied into a 2D texture,
 * which the filter reads; without a filter that copy is the result.
 */
public class GPUVideoTexture extends GPUTexture {
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    private final GPUImageFilter oesCopy = new GPUImageFilter(GPUImageFilter.NO_FILTER_VERTEX_SHADER,
            OES_FRAGMENT_SHADER) {
        @Override
        protected void onDrawArraysPre() {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mediaTexture);
            GLES20.glUniform1i(getUniformTexture(), 0);
        }
    };

    @Override
    protected int inputTexture() {
        oesCopy.ifNeedInit();
        // buffer 1: the filter's first pass writes buffer 0
        drawInto(1, oesCopy, OpenGlUtils.NO_TEXTURE);
        return frameTexture(1);
    }

    @Override
    protected void releaseInput() {
        oesCopy.destroy();
    }
}
