/*
 * Walden shader body on the shared IF header, with two lookup images.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * Walden: washed yellow map and a light vignette.
 */
public class GPUImageIFWaldenFilter extends GPUImageIFFilter {
    public GPUImageIFWaldenFilter(Context context) {
        // walden_map curves the picture. The red channel of vignette_map is moved halfway toward 1
        // before it multiplies, so a red of 0.4 scales the colour by 0.7.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 c = curves(inputImageTexture2, src.rgb);\n" +
                "    c *= mix(1.0, texture2D(inputImageTexture3, textureCoordinate).r, 0.5);\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.walden_map, R.drawable.vignette_map);
    }
}
