/*
 * Owns two frame buffers with colour textures sized to the media, and pushes the input texture
 * through each pass of the current filter, alternating between the two. The caller gets back a
 * texture id holding the result. Subclasses supply the 2D input through inputTexture() and may
 * draw into the same buffers through drawInto and frameTexture. Callers set the media texture and
 * its size, optionally a filter, then call applyFilter on the GL thread each frame, and releaseGL
 * frees everything. A new size or filter makes the next applyFilter resend the output size to
 * every pass, and a new size also makes the buffers be reallocated.
 */
package com.pelvevan.gpuimage;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

/**
 * Runs a GPUImage filter over a media texture into textures of its own, on the GL thread. A filter
 * group runs pass by pass through two frame buffers. Without a filter the (2D) input is returned.
 */
public abstract class GPUTexture {
    /**
     * A full-viewport quad in triangle-strip order: bottom-left, bottom-right, top-left,
     * top-right, with two floats per vertex.
     */
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    // same orientation in as out: frame buffer to frame buffer needs no flip
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /**
     * Direct buffers built once per instance and passed to every pass's onDraw.
     */
    protected final FloatBuffer cubeBuffer = toBuffer(CUBE);
    protected final FloatBuffer textureBuffer = toBuffer(TEXTURE);
    /**
     * -1 means no media texture yet, and applyFilter then returns -1 unchanged.
     */
    protected int mediaTexture = -1;
    protected int width;
    protected int height;

    private GPUImageFilter filter;
    /**
     * Starts true so the first applyFilter sends the output size to the passes. It is set again by
     * a real size change or a new filter.
     */
    private boolean sizeChanged = true;
    /**
     * The two frame buffers and their colour textures, paired by index. They are null until the
     * first draw and again after deletion.
     */
    private int[] frameBuffers;
    private int[] frameTextures;

    public void setMediaTexture(int textureId) {
        mediaTexture = textureId;
    }

    public void setMediaTextureSize(int w, int h) {
        // Only a real change marks the size dirty, so calling this every frame with the same size
        // triggers no onOutputSizeChanged calls.
        if (w != width || h != height) {
            width = w;
            height = h;
            sizeChanged = true;
        }
    }

    public void setFilter(GPUImageFilter newFilter) {
        if (filter != null) {
            // The old filter's GL objects are freed here, so a replacement must happen on the
            // thread that owns the GL context.
            filter.destroy();
        }
        filter = newFilter;
        sizeChanged = true;
    }

    /**
     * Draws the media texture through the filter and returns the texture holding the result.
     */
    public int applyFilter() {
        // With no media texture yet, or a zero or negative size, the media texture is returned as
        // it is and no frame buffer is created.
        if (mediaTexture == -1 || width <= 0 || height <= 0) {
            return mediaTexture;
        }
        int input = inputTexture();
        if (filter == null) {
            return input;
        }
        // This initialises the filter on first use. A group supplies its merged filters as the
        // passes, and a plain filter is a single pass.
        filter.ifNeedInit();
        List<GPUImageFilter> passes = filter instanceof GPUImageFilterGroup
                ? ((GPUImageFilterGroup) filter).getMergedFilters() : Collections.singletonList(filter);
        if (sizeChanged) {
            for (GPUImageFilter pass : passes) {
                pass.onOutputSizeChanged(width, height);
            }
            sizeChanged = false;
        }
        int texture = input;
        // Pass i writes buffer i % 2, and the next pass reads that buffer's texture, so no pass
        // reads what it writes. For example, with three passes the input goes to buffer 0, buffer
        // 0 to buffer 1, and buffer 1 to buffer 0, and frameTextures[0] is returned.
        for (int i = 0; i < passes.size(); i++) {
            int fb = i % 2;
            drawInto(fb, passes.get(i), texture);
            // frameTextures is only read after drawInto, whose ensureFrameBuffers call has created
            // it.
            texture = frameTextures[fb];
        }
        return texture;
    }

    public void releaseGL() {
        if (filter != null) {
            filter.destroy();
            filter = null;
        }
        // The filter goes first, then the shared buffers, then whatever the subclass holds,
        // through releaseInput.
        deleteFrameBuffers();
        releaseInput();
    }

    /** The 2D texture that the filter reads. */
    protected abstract int inputTexture();

    /**
     * A hook for subclasses that create GL objects for their input; it does nothing by default.
     */
    protected void releaseInput() {
    }

    /** Draws the texture through the filter into frame buffer index (0 or 1). */
    protected void drawInto(int index, GPUImageFilter pass, int texture) {
        // Buffers are created or resized here, so a size change takes effect before the bind.
        ensureFrameBuffers();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[index]);
        // The viewport matches the buffer size so the quad covers the whole texture.
        GLES20.glViewport(0, 0, width, height);
        // Cleared to transparent black so pixels the pass leaves alone hold nothing from an
        // earlier frame.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        pass.onDraw(texture, cubeBuffer, textureBuffer);
        // The default frame buffer is rebound so that later GL drawing does not land in this
        // offscreen buffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Gives subclasses a buffer's texture id, creating the buffers first when the size has changed
     * or none exist.
     */
    protected int frameTexture(int index) {
        ensureFrameBuffers();
        return frameTextures[index];
    }

    private int fbWidth;
    private int fbHeight;

    private void ensureFrameBuffers() {
        // Reused as long as the size they were made with still matches.
        if (frameBuffers != null && fbWidth == width && fbHeight == height) {
            return;
        }
        deleteFrameBuffers();
        frameBuffers = new int[2];
        frameTextures = new int[2];
        GLES20.glGenFramebuffers(2, frameBuffers, 0);
        GLES20.glGenTextures(2, frameTextures, 0);
        for (int i = 0; i < 2; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextures[i]);
            // Allocates empty RGBA byte storage at the current width and height for the pass to
            // render into.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamp-to-edge wrapping and non-mipmapped minification are what OpenGL ES 2.0
            // requires for textures whose sizes are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, frameTextures[i], 0);
        }
        // Unbinds the texture and frame buffer so the setup leaves no GL state behind.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Records the allocated size for the reuse check above.
        fbWidth = width;
        fbHeight = height;
    }

    private void deleteFrameBuffers() {
        if (frameBuffers != null) {
            // Deletes both buffers and both textures. Nulling the arrays makes the next draw
            // recreate them and makes a second call do nothing.
            GLES20.glDeleteFramebuffers(2, frameBuffers, 0);
            GLES20.glDeleteTextures(2, frameTextures, 0);
            frameBuffers = null;
            frameTextures = null;
        }
    }

    private static FloatBuffer toBuffer(float[] values) {
        // Allocates 4 bytes per float, direct and in native byte order as GL vertex arrays expect.
        // The position is reset to 0 after the put so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
