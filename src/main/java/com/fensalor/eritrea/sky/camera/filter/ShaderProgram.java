/*
 * Compiles a vertex and fragment shader pair and draws a four-vertex triangle strip that samples
 * an external OES texture, the camera texture in CameraRenderer. initialize must run on the GL
 * thread before draw: it compiles, marks the program ready, then calls the onInitialized hook.
 * Each draw binds the program, drains queued tasks, sets attributes and the texture, lets onDraw
 * set extra uniforms, then draws.
 */
package com.fensalor.eritrea.sky.camera.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Shader program for GLES context.
 */
@SuppressWarnings("WeakerAccess")
public class ShaderProgram {

    protected int program;
    protected int textureUniform;

    private String vertexShader, fragmentShader;

    /**
     * Drained in order at the start of every draw, after the program is bound, so tasks can set
     * its uniforms.
     */
    private final LinkedList<Runnable> runOnDraw = new LinkedList<>();

    // Vertices
    protected int positionAttrib;
    protected int texCoordAttrib;

    protected int outputWidth, outputHeight;

    private boolean initialized;

    public ShaderProgram(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public void onInitialized() {}

    public final void initialize() {
        compile();
        initialized = true;
        onInitialized();
    }

    public void setOutputSize(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    public void draw(int oesTextureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(program);
        runPendingTasks();

        // Before initialization the program is still bound and queued tasks still run, but nothing
        // is drawn.
        if (!initialized) {
            // Filter not initialized
            return;
        }

        // Binding vertices

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);

        // Texture setting

        if (oesTextureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
            GLES20.glUniform1i(textureUniform, 0);
        }

        // Filter drawing procedure

        onDraw();

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    protected void onDraw() {}

    protected void runPendingTasks() {
        while (!runOnDraw.isEmpty()) {
            runOnDraw.removeFirst().run();
        }
    }

    /**
     * Looks up the fixed names position, inputTextureCoordinate and inputImageTexture, for which
     * GL returns -1 if the shaders lack them; calling compile alone marks the program ready but
     * skips onInitialized.
     */
    public void compile() {
        program = OpenGlUtils.loadProgram(vertexShader, fragmentShader);
        positionAttrib = GLES20.glGetAttribLocation(program, "position");
        textureUniform = GLES20.glGetUniformLocation(program, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        initialized = true;
    }
}
