/*
 * Builds a UV sphere, or a cap of one around the +Y pole, as an interleaved vertex buffer plus one
 * or more 16-bit index buffers. Vertices form an (nSlices+1) by (nSlices+1) grid over polar angle
 * theta and azimuth phi, each holding x, y, z, u and v. Each grid quad becomes two triangles,
 * whose indices are spread over nBuffer direct buffers. All buffers are rewound before the
 * constructor returns, so readers start at the first element.
 */
package com.pelvevan.vpailib.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SphereMesh {
    private FloatBuffer vertexBuffer;
    private int indexCount;
    private ShortBuffer[] indexBuffers;
    private int[] indexCounts;

    // fovV is the vertical coverage as a fraction of PI
    public  SphereMesh(int nSlices, float centerX, float centerY, float centerZ, float radius, int nBuffer, float fovV) {
        int nSlices1 = nSlices + 1;
        int nWidth = nSlices1;
        int nHeight = nSlices1;
        int nVertices = nWidth * nHeight;
        // Indices are stored as signed shorts, so the vertex count must not exceed 0x7FFF. With
        // nSlices 180, 181*181 = 32761 passes; with 181, 182*182 = 33124 throws.
        if (nVertices > 0x7FFF) {
            throw new RuntimeException("nSlices " + nSlices + " too big for vertex");
        }

        int p=0;
        float[] VertexData;
        indexCount = nSlices * nSlices * 6;

        float theta, phi;
        // theta runs from 0 at the +Y pole to PI*|fovV|, so fovV 1 spans pole to pole and 0.1
        // covers only an 18 degree cap. phi always covers a full turn.
        float J = (float) Math.PI * Math.abs(fovV) / nSlices;
        float I = (float) (2 * Math.PI) / nSlices;

        ByteBuffer bVertices = ByteBuffer.allocateDirect(nVertices * 5 * 4);
        bVertices.order(ByteOrder.nativeOrder());
        vertexBuffer = bVertices.asFloatBuffer();

        indexBuffers = new ShortBuffer[nBuffer];
        indexCounts = new int[nBuffer];
        // split the indices into nBuffer groups, each a multiple of 6; the last one takes the rest
        int group = indexCount / nBuffer;
        // Example: nSlices 10 and nBuffer 4 give 600 indices and group 150, rounded down to 144.
        // That makes three buffers of 144 and a last of 168. Every count is a multiple of 6, so
        // each quad lands whole in one buffer. nBuffer must be at least 1.
        int group_items = group/ 6 * 6;

        for (int i = 0; i < nBuffer-1; i += 1) {
            indexCounts[i] = group_items;
        }

        indexCounts[nBuffer - 1] = indexCount - group_items * (nBuffer - 1);

        for (int i = 0; i < nBuffer; i += 1) {
            indexBuffers[i] = ByteBuffer.allocateDirect(indexCounts[i] * 2).order(ByteOrder.nativeOrder()).asShortBuffer();

        }

        VertexData = new float[nWidth * 5];
        for (int j = 0; j < nHeight; j += 1) {
            for (int i = 0; i < nWidth; i += 1) {
                p = i * 5;
                theta = J * j;
                phi = I * i;
                float sin_theta = (float)Math.sin((double) theta);
                float sin_phi = (float)Math.sin((double) phi);
                float cos_theta = (float)Math.cos((double) theta);
                float cos_phi = (float)Math.cos((double) phi);
                VertexData[p + 0] = centerX - sin_phi * (radius * sin_theta);
                VertexData[p + 1] = cos_theta * radius + centerY;
                VertexData[p + 2] = sin_theta * radius * cos_phi + centerZ;
                // Column i = nSlices repeats the position of i = 0 but with u 1 instead of 0, so
                // texture coordinates run from 0 to 1 across the wrap.
                VertexData[p + 3] = (float) i / nSlices;
                VertexData[p + 4] = (float) j / nSlices;
            }
            vertexBuffer.put(VertexData, 0, VertexData.length);
        }

        short[] indices = new short[findMax(indexCounts)];
        int index = 0;
        int i00, i01, i10, i11;
        int counter = 0;
        for (int j = 0; j < nSlices; j += 1) {
            for (int i = 0; i < nSlices; i += 1) {
                i00 = j * nWidth + i;
                i01 = j * nWidth + i + 1;
                i10 = (j + 1) * nWidth + i;
                i11 = (j + 1) * nWidth + i + 1;

                // This is checked before each quad. When the current group is full it is copied
                // out, and the scratch array is refilled from index 0 for the next buffer.
                if (index >= indexCounts[counter]) {
                    indexBuffers[counter].put(indices, 0, indexCounts[counter]);
                    counter += 1;
                    index = 0;
                }
                indices[index++] = (short) i00;
                indices[index++] = (short) i10;
                indices[index++] = (short) i11;
                indices[index++] = (short) i00;
                indices[index++] = (short) i11;
                indices[index++] = (short) i01;
            }
        }
        // The last group is never flushed inside the loop, so it is copied here.
        indexBuffers[counter].put(indices, 0, indexCounts[counter]);

        vertexBuffer.position(0);
        for (int i = 0; i < nBuffer; i += 1) {
            indexBuffers[i].position(0);
        }

    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public int getStride() {
        return 5 * 4;
    }

    public ShortBuffer[] getIndexBuffers() {
        return indexBuffers;
    }

    public int[] getIndexCounts() {
        return indexCounts;
    }

    private int findMax(int[] indexCounts1) {
        int max = indexCounts1[0];
        for (int i = 1; i < indexCounts1.length; i += 1) {
            if (indexCounts1[i] > max) {
                max = indexCounts1[i];
            }
        }
        return max;
    }
}
