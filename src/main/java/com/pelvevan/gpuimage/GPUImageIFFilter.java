/*
 * Builds IF-style GPUImage filters: a subclass's fragment body is appended to a shared header that
 * declares the picture sampler, five extra samplers and the curves, luma and overlay helpers, and
 * each drawable id becomes one extra texture. The steps follow the library's call order. onInit
 * looks up the sampler locations once the program is linked, and onInitialized decodes and uploads
 * the drawables. onDrawArraysPre binds them before every draw, and onDestroy deletes them.
 */
package com.pelvevan.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Base of the Instagram-style "IF" filters: a fragment shader that reads the picture
 * (inputImageTexture) and lookup images from the drawables (inputImageTexture2, 3, ...).
 * Maps are 256 wide: a colour value v in 0..1 is looked up at x = v.
 */
public class GPUImageIFFilter extends GPUImageFilter {
    /**
     * overlay multiplies where base is below 0.5 and screens from 0.5 up, since step(0.5, base) is
     * 1 there. For example, base 0.25 with blend 0.5 gives 2*0.25*0.5 = 0.25, and base 0.75 with
     * blend 0.5 gives 1 - 2*0.25*0.5 = 0.75. curves reads each channel from the same channel of
     * the map, at row 0.5.
     */
    protected static final String HEADER =
            "precision mediump float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "uniform sampler2D inputImageTexture4;\n" +
            "uniform sampler2D inputImageTexture5;\n" +
            "uniform sampler2D inputImageTexture6;\n" +
            "vec3 curves(sampler2D map, vec3 c) {\n" +
            "    return vec3(texture2D(map, vec2(c.r, 0.5)).r, texture2D(map, vec2(c.g, 0.5)).g,\n" +
            "                texture2D(map, vec2(c.b, 0.5)).b);\n" +
            "}\n" +
            "float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n" +
            "vec3 overlay(vec3 base, vec3 blend) {\n" +
            "    return mix(2.0 * base * blend, 1.0 - 2.0 * (1.0 - base) * (1.0 - blend), step(0.5, base));\n" +
            "}\n";

    private final Context context;
    private final int[] drawables;
    /**
     * Texture ids by drawable index, all NO_TEXTURE at first. An id stays NO_TEXTURE when its
     * drawable fails to decode, which makes both binding and deletion skip it.
     */
    private final int[] textures;
    private final int[] locations;

    public GPUImageIFFilter(Context context, String fragmentBody, int... drawables) {
        super(NO_FILTER_VERTEX_SHADER, HEADER + fragmentBody);
        this.context = context;
        this.drawables = drawables;
        this.textures = new int[drawables.length];
        this.locations = new int[drawables.length];
        java.util.Arrays.fill(textures, OpenGlUtils.NO_TEXTURE);
    }

    @Override
    public void onInit() {
        super.onInit();
        for (int i = 0; i < drawables.length; i++) {
            // Index i maps to the uniform inputImageTexture(i+2), so the first drawable feeds
            // inputImageTexture2 and the fifth feeds inputImageTexture6.
            locations[i] = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture" + (i + 2));
        }
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        for (int i = 0; i < drawables.length; i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawables[i]);
            if (bitmap != null) {
                // The third argument true lets the library recycle the bitmap once it is uploaded.
                textures[i] = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, true);
            }
        }
    }

    @Override
    protected void onDrawArraysPre() {
        for (int i = 0; i < drawables.length; i++) {
            if (textures[i] != OpenGlUtils.NO_TEXTURE) {
                // Drawable i goes on texture unit 3 + i, which keeps clear of unit 0, where the
                // base class binds the picture.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glUniform1i(locations[i], 3 + i);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (int i = 0; i < textures.length; i++) {
            if (textures[i] != OpenGlUtils.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, textures, i);
                // Reset to NO_TEXTURE so a second destroy does not delete the same id again.
                textures[i] = OpenGlUtils.NO_TEXTURE;
            }
        }
    }
}
