/*
 * Inkwell shader body on the shared IF header, with a single lookup image.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * Inkwell: black and white through a tone curve.
 */
public class GPUImageIFInkwellFilter extends GPUImageIFFilter {
    public GPUImageIFInkwellFilter(Context context) {
        // inkwell_map is read at the pixel's luma, and its red channel fills all three channels,
        // so the result is grey with the alpha kept.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 c = vec3(texture2D(inputImageTexture2, vec2(luma(src.rgb), 0.5)).r);\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.inkwell_map);
    }
}
