/*
 * Sutro shader body on the shared IF header, with five lookup images.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * Sutro: dark vignette and burnt edges, a metal texture in soft light, then its curves.
 */
public class GPUImageIFSutroFilter extends GPUImageIFFilter {
    public GPUImageIFSutroFilter(Context context) {
        // The red channel of vignette_map (2) darkens the picture, and sutro_metal (3) is overlaid
        // on it. soft_light (4) curves that overlay, which is mixed in at 50%. sutro_edge_burn (5)
        // then multiplies per channel, and sutro_curves (6) comes last.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 c = src.rgb * texture2D(inputImageTexture2, textureCoordinate).r;\n" +
                "    vec3 metal = texture2D(inputImageTexture3, textureCoordinate).rgb;\n" +
                "    c = mix(c, curves(inputImageTexture4, overlay(c, metal)), 0.5);\n" +
                "    c *= texture2D(inputImageTexture5, textureCoordinate).rgb;\n" +
                "    c = curves(inputImageTexture6, c);\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.vignette_map, R.drawable.sutro_metal, R.drawable.soft_light,
                R.drawable.sutro_edge_burn, R.drawable.sutro_curves);
    }
}
