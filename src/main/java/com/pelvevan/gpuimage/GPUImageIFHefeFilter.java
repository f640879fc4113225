/*
 * Hefe shader body built on the shared IF header, with five lookup images.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * Hefe: burnt edges, warm curves, a gradient map softened with soft light and a metal sheen.
 */
public class GPUImageIFHefeFilter extends GPUImageIFFilter {
    public GPUImageIFHefeFilter(Context context) {
        // The drawables bind in order to inputImageTexture2 through 6. edge_burn multiplies the
        // picture, and hefe_map curves it. hefe_gradient_map is read at the luma. hefe_soft_light
        // curves that gradient, which is mixed in at 30%, and hefe_metal is overlaid at 20%.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 c = src.rgb * texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
                "    c = curves(inputImageTexture3, c);\n" +
                "    vec3 grad = texture2D(inputImageTexture4, vec2(luma(c), 0.5)).rgb;\n" +
                "    c = mix(c, curves(inputImageTexture5, grad), 0.3);\n" +
                "    c = mix(c, overlay(c, texture2D(inputImageTexture6, textureCoordinate).rgb), 0.2);\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.edge_burn, R.drawable.hefe_map, R.drawable.hefe_gradient_map,
                R.drawable.hefe_soft_light, R.drawable.hefe_metal);
    }
}
