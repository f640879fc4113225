/*
 * Checks the buffer sizes of the renderer's sphere mesh, and that short indices limit how finely
 * the sphere can be sliced.
 */
package com.pelvevan.vpailib.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ShortBuffer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SphereMeshTest {

    @Test
    public void vertexAndIndexCountsOfTheRendererSphere() {
        SphereMesh mesh = new SphereMesh(180, 0, 0, 0, 500, 7, 1.0f);
        // 180 slices give 181 × 181 = 32761 vertices, with 5 values each.
        assertEquals(181 * 181 * 5, mesh.getVertexBuffer().capacity());
        // 180 × 180 × 6 = 194400 indices, split over seven buffers: six of 27768 and a last one of
        // 27792.
        assertArrayEquals(new int[] {27768, 27768, 27768, 27768, 27768, 27768, 27792}, mesh.getIndexCounts());
        int max = 0;
        for (ShortBuffer b : mesh.getIndexBuffers()) {
            for (int i = 0; i < b.capacity(); i++) {
                max = Math.max(max, b.get(i));
            }
        }
        // The largest index is 32760, which still fits in a short.
        assertEquals(181 * 181 - 1, max);
    }

    @Test(expected = RuntimeException.class)
    public void tooManySlicesForShortIndices() {
        // 181 slices would need 182 × 182 = 33124 vertices, more than a short can index (32767),
        // so the constructor must throw.
        new SphereMesh(181, 0, 0, 0, 500, 1, 1.0f);
    }
}
