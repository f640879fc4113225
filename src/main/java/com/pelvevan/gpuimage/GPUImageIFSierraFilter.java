/*
 * Sierra shader body on the shared IF header, with three lookup images.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * Sierra: faded contrast with a vignette, then its map.
 */
public class GPUImageIFSierraFilter extends GPUImageIFFilter {
    public GPUImageIFSierraFilter(Context context) {
        // sierra_vignette (2) is overlaid on the picture, and overlay_map (3) curves that result
        // in full, with no mix back to the original. sierra_map (4) is applied last.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 vig = texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
                "    vec3 c = curves(inputImageTexture3, overlay(src.rgb, vig));\n" +
                "    c = curves(inputImageTexture4, c);\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.sierra_vignette, R.drawable.overlay_map, R.drawable.sierra_map);
    }
}
