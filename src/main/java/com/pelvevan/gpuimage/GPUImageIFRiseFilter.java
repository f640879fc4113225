/*
 * Rise shader body on the shared IF header, with three lookup images.
 */
package com.pelvevan.gpuimage;

import android.content.Context;

/**
 * Rise: soft glow from a blackboard texture in overlay, then its warm map.
 */
public class GPUImageIFRiseFilter extends GPUImageIFFilter {
    public GPUImageIFRiseFilter(Context context) {
        // blackboard_1024 (2) is overlaid on the picture, and overlay_map (3) curves the result.
        // Only 40% of it is mixed into the original before rise_map (4) curves everything.
        super(context,
                "void main() {\n" +
                "    vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    vec3 board = texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
                "    vec3 c = mix(src.rgb, curves(inputImageTexture3, overlay(src.rgb, board)), 0.4);\n" +
                "    c = curves(inputImageTexture4, c);\n" +
                "    gl_FragColor = vec4(c, src.a);\n" +
                "}",
                R.drawable.blackboard_1024, R.drawable.overlay_map, R.drawable.rise_map);
    }
}
