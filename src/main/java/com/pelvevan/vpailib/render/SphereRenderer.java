/*
 * Draws a textured sphere around the origin and, optionally, an alpha-blended overlay on a small
 * polar cap of a second sphere. The constructor compiles two shader programs, picks one by texture
 * type, reads attribute and uniform locations, sets culling state and builds both meshes. Its GL
 * calls act on the context current on the calling thread. Each frame, draw() computes the MVP
 * matrix and draws the full sphere, then drawOverlay() reuses that matrix with the plain 2D
 * program. release() frees both programs.
 */
package com.pelvevan.vpailib.render;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

public class SphereRenderer {
    private ShaderProgram oesProgram;
    private int oesPositionHandle;
    private int oesTexCoordHandle;
    private int oesMvpMatrixHandle;
    private int oesTexMatrixHandle;

    private ShaderProgram program;
    private int positionHandle;
    private int texCoordHandle;
    private int mvpMatrixHandle;
    private int texMatrixHandle;

    private ShaderProgram currentProgram;
    private int textureType;
    private int textureTarget;

    private float[] projectViewMatrix = new float[16];
    private float[] mvpMatrix = new float[16];
    private SphereMesh sphere;
    private SphereMesh innerSphere;

    /**
     * The component-wise multiply by (1,-1,1,1) negates clip-space y after the MVP transform. This
     * flips the image vertically and reverses the on-screen winding of every triangle.
     */
    private String oesVertexShader =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTextureMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);\n" +
                    "    vTextureCoord = (uTextureMatrix * aTextureCoord).xy;\n" +
                    "}";

    /**
     * Needs the external-image extension and is selected only when type is 0.
     */
    private String oesFragmentShader =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                    "    gl_FragColor = color;\n" +
                    "}";

    private String vertexShader =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uTextureMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition * vec4(1, -1, 1, 1);\n" +
                    "    vTextureCoord = (uTextureMatrix * aTextureCoord).xy;\n" +
                    "}\n";

    private String fragmentShader =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D sTexture;\n" +
                    "\n" +
                    "void main() {\n" +
                    "    vec4 color = texture2D(sTexture, vTextureCoord);\n" +
                    "    gl_FragColor = color;\n" +
                    "}\n";

    public SphereRenderer(Context context, int type) {
        this.textureType = type;

        oesProgram = new ShaderProgram(oesVertexShader, oesFragmentShader);
        program = new ShaderProgram(vertexShader, fragmentShader);
        // type 0 uses the external OES texture program
        if (this.textureType == 0) {
            currentProgram = oesProgram;
            textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        } else {
            currentProgram = program;
            textureTarget = GLES20.GL_TEXTURE_2D;
        }
        // Despite their prefix, these four handles are read from currentProgram. For any type
        // other than 0 they equal the plain program's handles, and draw() always uses them.
        oesPositionHandle = currentProgram.getAttribLocation("aPosition");
        oesMvpMatrixHandle = currentProgram.getUniformLocation("uMVPMatrix");
        oesTexMatrixHandle = currentProgram.getUniformLocation("uTextureMatrix");
        oesTexCoordHandle = currentProgram.getAttribLocation("aTextureCoord");

        // These are handles of the plain program, used only by drawOverlay.
        positionHandle = program.getAttribLocation("aPosition");
        mvpMatrixHandle = program.getUniformLocation("uMVPMatrix");
        texMatrixHandle = program.getUniformLocation("uTextureMatrix");
        texCoordHandle = program.getAttribLocation("aTextureCoord");

        int boundary_segments = 180;

        // Depth testing stays off, so visibility comes from culling and draw order rather than
        // depth, with clockwise triangles counted as front faces.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CW);
        // Both meshes sit at the origin with radius 500 and 180 slices, the largest count that
        // still fits 16-bit indices. The inner one covers only the polar cap given by fovV 0.1.
        sphere = new SphereMesh(boundary_segments, 0, 0, 0, 500, 1, 1.0f);
        innerSphere = new SphereMesh(boundary_segments, 0, 0, 0, 500, 1, 0.1f);

        GLES20.glUseProgram(currentProgram.getProgram());
    }

    public void draw(int texture_id, float[] stMatrix, float[] modelMatrix, float[] viewMatrix, float[] projectMatrix) {
        GLES20.glClearColor(0.09411765f, 0.09411765f, 0.09411765f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Each glGetError call returns and clears one pending error flag. The results are
        // discarded, so earlier errors do not surface in the GLChecker checks that follow.
        GLES20.glGetError();

        // Matrix.multiplyMM computes lhs*rhs, so the result is (project*view)*model in this order.
        // drawOverlay() reuses mvpMatrix, so draw() must run first each frame.
        Matrix.multiplyMM(projectViewMatrix, 0, projectMatrix, 0, viewMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectViewMatrix, 0, modelMatrix, 0);

        GLES20.glGetError();
        GLES20.glUseProgram(currentProgram.getProgram());
        GLES20.glGetError();

        GLES20.glFrontFace(GLES20.GL_CW);

        GLES20.glGetError();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);

        GLES20.glGetError();

        GLES20.glEnableVertexAttribArray(oesPositionHandle);
        GLChecker.checkGlError("glEnableVertexAttribArray");
        // Position takes 3 floats from offset 0 of each 20-byte vertex. The texture coordinate
        // pointer below starts at float 3 of a duplicate, so the mesh's own buffer position stays
        // at 0 for the next frame.
        GLES20.glVertexAttribPointer(oesPositionHandle, 3, GLES20.GL_FLOAT,
                false, sphere.getStride(), sphere.getVertexBuffer());

        GLChecker.checkGlError("glVertexAttribPointer");

        GLES20.glEnableVertexAttribArray(oesTexCoordHandle);
        GLES20.glVertexAttribPointer(oesTexCoordHandle, 2, GLES20.GL_FLOAT,
                false, sphere.getStride(), sphere.getVertexBuffer().duplicate().position(3));
        GLChecker.checkGlError("glVertexAttribPointer");

        GLES20.glUniformMatrix4fv(oesTexMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glUniformMatrix4fv(oesMvpMatrixHandle, 1, false, mvpMatrix, 0);
        // Issues one draw call per index buffer. With nBuffer 1 this is a single call of 180*180*6
        // = 194400 indices.
        for (int i = 0; i < sphere.getIndexCounts().length; i++) {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                    sphere.getIndexCounts()[i], GLES20.GL_UNSIGNED_SHORT, sphere.getIndexBuffers()[i]);
        }

        GLES20.glDisableVertexAttribArray(oesPositionHandle);
        GLES20.glDisableVertexAttribArray(oesTexCoordHandle);
        // Front face returns to counter-clockwise, the GL default, after each draw.
        GLES20.glFrontFace(GLES20.GL_CCW);
    }

    /**
     * Draws nothing unless set_overlay is true. It uses the mvpMatrix left by the last draw() and
     * blends the overlay texture by its own alpha: a source alpha of 0.25 keeps 75 percent of the
     * sphere color already drawn.
     */
    public void drawOverlay(boolean set_overlay, int texture_id,  float[] stMatrix) {

        if (set_overlay==false) {
            return;
        }

        // This leaves the plain program in use after returning; draw() reselects currentProgram
        // each frame.
        GLES20.glUseProgram(program.getProgram());
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_id);
        GLES20.glUniformMatrix4fv(texMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);


        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (set_overlay) {
            GLES20.glFrontFace(GLES20.GL_CW);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT,
                    false, innerSphere.getStride(), innerSphere.getVertexBuffer());
            GLChecker.checkGlError("glVertexAttribPointer");

            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT,
                    false, innerSphere.getStride(), innerSphere.getVertexBuffer().duplicate().position(3));
            GLChecker.checkGlError("glVertexAttribPointer");

            if (set_overlay) {
                for (int i = 0; i < innerSphere.getIndexCounts().length; i++) {
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                            innerSphere.getIndexCounts()[i], GLES20.GL_UNSIGNED_SHORT, innerSphere.getIndexBuffers()[i]);
                }
            }
        }
        // Restores counter-clockwise front faces and turns blending off, so later drawing
        // overwrites rather than blends.
        GLES20.glFrontFace(GLES20.GL_CCW);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Frees the two shader programs; the meshes hold only client-side buffers and no GL objects.
     */
    public void release() {
        oesProgram.release();
        program.release();
    }
}
