/*
 * X-Pro II shader body on the shared IF header, with two lookup images.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * X-Pro II: cross-processed colour map and a strong vignette.
 */
public class GPUImageIFXproIIFilter extends GPUImageIFFilter {
    public GPUImageIFXproIIFilter(Context context) {
        // xpro_map curves each channel, and then the unsoftened red channel of vignette_map
        // multiplies the colour, so a red of 0.4 scales it by 0.4.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 c = curves(inputImageTexture2, src.rgb);\n" +
                "    c *= texture2D(inputImageTexture3, textureCoordinate).r;\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.xpro_map, R.drawable.vignette_map);
    }
}
