/*
 * Hudson shader body on the shared IF header, with three lookup images.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * Hudson: a cool background blended in overlay, then its colour map.
 */
public class GPUImageIFHudsonFilter extends GPUImageIFFilter {
    public GPUImageIFHudsonFilter(Context context) {
        // The order sets the samplers. hudson_background (2) is overlaid on the picture, and
        // overlay_map (3) curves that result, which is mixed half and half with the original.
        // hudson_map (4) is applied last.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 bg = texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
                "    vec3 c = mix(src.rgb, curves(inputImageTexture3, overlay(src.rgb, bg)), 0.5);\n" +
                "    c = curves(inputImageTexture4, c);\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.hudson_background, R.drawable.overlay_map, R.drawable.hudson_map);
    }
}
