/*
 * Draws a texture over the whole viewport with a one-texture GLES 2 program. blitEncoder compiles
 * and links the shaders on the calling thread's current context, and the constructor looks up the
 * attribute and sampler and fills a direct buffer with the quad. blit binds the texture to unit 0
 * and draws a strip, and release deletes the program, so all calls need that same context current.
 */
package com.pelmeria.natrender;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a 2D texture over the whole surface
 */
public class GLBlitEncoder {

    private static final String VERTEX_SHADER =
        "attribute vec2 position;\n" +
        "varying vec2 uv;\n" +
        "void main () {\n" +
        "    uv = 0.5 * position + 0.5;\n" +
        "    gl_Position = vec4(position, 0.0, 1.0);\n" +
        "}\n";
    private static final String FRAGMENT_SHADER =
        "precision mediump float;\n" +
        "uniform sampler2D mainTex;\n" +
        "varying vec2 uv;\n" +
        "void main () {\n" +
        "    gl_FragColor = texture2D(mainTex, uv);\n" +
        "}\n";
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right, i.e. two
     * triangles that cover the screen.
     */
    private static final float[] QUAD = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };

    private final int program, position, mainTex;
    private final FloatBuffer quad;

    private GLBlitEncoder (int program) {
        this.program = program;
        this.position = GLES20.glGetAttribLocation(program, "position");
        this.mainTex = GLES20.glGetUniformLocation(program, "mainTex");
        // Four bytes per float in a direct, native-order buffer, which glVertexAttribPointer reads
        // from its position, hence the rewind to 0.
        this.quad = ByteBuffer.allocateDirect(4 * QUAD.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
    }

    // Must be called on a thread with a current GLES 2 context
    public static GLBlitEncoder blitEncoder () {
        int program = GLES20.glCreateProgram();
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders deleted after linking stay alive while the program holds them.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return new GLBlitEncoder(program);
    }

    public void blit (int textureID) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID);
        // The sampler reads unit 0, where the texture was just bound.
        GLES20.glUniform1i(mainTex, 0);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        // Leaves no texture bound on unit 0 once the draw is done.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public void release () {
        GLES20.glDeleteProgram(program);
    }

    private static int compileShader (int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
