package com.pelvevan.gpuimage;

/**
 * Filters a 2D texture (a photo, the logo).
 */
public class GPUImageTexture extends GPUTexture {
    @Override
    protected int inputTexture() {
        return mediaTexture;
    }
}
