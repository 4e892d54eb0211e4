/*
 * Owns a SurfaceTexture on an external OES texture and gives out a Surface for a decoder to render
 * into. For each frame a caller waits in awaitNewImage until onFrameAvailable, which fires on
 * another thread, signals through frameSync; it then latches the image, and drawImage renders it
 * in two passes. The constructor, awaitNewImage, drawImage and release all make GL calls, so each
 * needs the same EGL context current on the calling thread.
 */
package com.lordavia.shortvideoeditor.gles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.text.TextUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.FilterTools;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The Surface a decoder renders into. Each new frame is copied from the external texture into a
 * framebuffer, then drawn through the chosen filter into the current EGL surface, with the
 * sticker, if any, over its centre at a quarter of its width, as the editor's preview shows it.
 */
public class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    private static final long FRAME_TIMEOUT_MS = 2500;

    /**
     * Applies the SurfaceTexture's transform matrix to the texture coordinates, so the frame is
     * sampled the right way up and cropped as its producer set it.
     */
    private static final String OES_VERTEX_SHADER = "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (uSTMatrix * inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * External textures need the OES extension and samplerExternalOES; this pass only copies the
     * frame.
     */
    private static final String OES_FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, textureCoordinate);\n" +
            "}";

    private final int width;
    private final int height;
    private final GPUImageFilter filter;
    /**
     * A quad that fills the viewport, drawn as a four-vertex triangle strip, with matching 0 to 1
     * texture coordinates; every draw pass reuses both.
     */
    private final FloatBuffer cube = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private final FloatBuffer textureCoordinates = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);
    private final float[] transform = new float[16];
    /**
     * Index 0 is the external texture the decoder feeds, and index 1 is the RGBA texture behind
     * frameBuffer that the filter reads.
     */
    private final int[] textures = new int[2];
    private final int[] frameBuffer = new int[1];
    private final int oesProgram;
    /**
     * Stays 0 when no sticker is loaded; pasterFilter and pasterCube then stay null, which
     * drawImage checks.
     */
    private final int[] pasterTexture = new int[1];
    private GPUImageFilter pasterFilter;
    private FloatBuffer pasterCube;
    /**
     * Guards frameAvailable, which the SurfaceTexture callback thread sets and awaitNewImage
     * clears.
     */
    private final Object frameSync = new Object();
    private boolean frameAvailable;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public OutputSurface(Context context, FilterTools.FilterType filterType, int width, int height, String paster) {
        this.width = width;
        this.height = height;
        GLES20.glGenTextures(2, textures, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        // The null pixel pointer only allocates width × height RGBA storage for the framebuffer to
        // render into.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                textures[1], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        oesProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(oesProgram, shader(GLES20.GL_VERTEX_SHADER, OES_VERTEX_SHADER));
        GLES20.glAttachShader(oesProgram, shader(GLES20.GL_FRAGMENT_SHADER, OES_FRAGMENT_SHADER));
        GLES20.glLinkProgram(oesProgram);

        filter = FilterTools.create(filterType);
        filter.init();
        filter.onOutputSizeChanged(width, height);

        if (!TextUtils.isEmpty(paster)) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    context.getResources().getIdentifier(paster, "drawable", context.getPackageName()));
            GLES20.glGenTextures(1, pasterTexture, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pasterTexture[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            float halfWidth = 0.25f;
            // Scales the quad's height so the sticker keeps its own aspect on a frame of any
            // shape: a 720 × 1280 frame and a 200 × 100 bitmap give 0.0703, a quad of 180 by 90
            // pixels, still 2:1.
            float halfHeight = halfWidth * width / height * bitmap.getHeight() / bitmap.getWidth();
            bitmap.recycle();
            // Bitmap rows run top down, so the quad's bottom takes the bitmap's last row.
            pasterCube = floats(-halfWidth, halfHeight, halfWidth, halfHeight, -halfWidth, -halfHeight, halfWidth, -halfHeight);
            pasterFilter = FilterTools.create(FilterTools.FilterType.NORMAL);
            pasterFilter.init();
        }

        surfaceTexture = new SurfaceTexture(textures[0]);
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static FloatBuffer floats(float... values) {
        // GL reads vertex data from direct, native-order buffers, and the position is reset so
        // reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public Surface getSurface() {
        return surface;
    }

    /**
     * Waits for the decoder's next frame and latches it into the texture.
     */
    public void awaitNewImage() {
        synchronized (frameSync) {
            // The deadline is set once, so repeated or spurious wake-ups cannot stretch the whole
            // wait past FRAME_TIMEOUT_MS.
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new RuntimeException("frame wait timed out");
                }
                try {
                    frameSync.wait(wait);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            frameAvailable = false;
        }
        // Needs the GL context current on this thread; the transform is read after the latch
        // because it belongs to the image just latched.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(transform);
    }

    /**
     * Draws the latched frame through the filter into the current EGL surface.
     */
    public void drawImage() {
        // First pass: the OES program copies the external texture into textures[1], because the
        // filter takes an ordinary 2D texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(oesProgram);
        int position = GLES20.glGetAttribLocation(oesProgram, "position");
        int coordinate = GLES20.glGetAttribLocation(oesProgram, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, cube);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoordinates);
        GLES20.glEnableVertexAttribArray(coordinate);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(oesProgram, "uSTMatrix"), 1, false, transform, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // Second pass: it draws to framebuffer 0, the current EGL surface, and the viewport is
        // still width × height from above.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        filter.onDraw(textures[1], cube, textureCoordinates);
        if (pasterFilter != null) {
            // Blending is on only for the sticker, so its clear pixels leave the filtered frame
            // showing; it is turned off again so the next frame's copy pass is not blended.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            pasterFilter.onDraw(pasterTexture[0], pasterCube, textureCoordinates);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (frameSync) {
            frameAvailable = true;
            frameSync.notifyAll();
        }
    }

    public void release() {
        surface.release();
        surfaceTexture.release();
        GLES20.glDeleteProgram(oesProgram);
        GLES20.glDeleteTextures(2, textures, 0);
        GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
        // With no sticker the texture name is 0, which GL ignores on delete.
        GLES20.glDeleteTextures(1, pasterTexture, 0);
        surface = null;
        surfaceTexture = null;
    }
}
