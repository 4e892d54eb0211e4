// Stand-in for the GPU image library's two-pass filter, which no registry serves in this form:
// pass 1 draws into a framebuffer, pass 2 draws that out; each pass samples along one axis.
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class m extends GPUImageFilter {

    protected List<GPUImageFilter> g_3 = new ArrayList<>();
    private final int[] frameBuffer = new int[1];
    private final int[] frameTexture = new int[1];

    public m(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(vertexShader1, fragmentShader1);
        g_3.add(new GPUImageFilter(vertexShader1, fragmentShader1));
        g_3.add(new GPUImageFilter(vertexShader2, fragmentShader2));
    }

    @Override
    public void a() {
        for (GPUImageFilter filter : g_3) {
            filter.a();
        }
        super.a();
    }

    /**
     * The sampling step of pass 1, in texels across.
     */
    public float m() {
        return 1;
    }

    /**
     * The sampling step of pass 2, in texels down.
     */
    public float n() {
        return 1;
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, frameTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                frameTexture[0], 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        for (int pass = 0; pass < g_3.size(); pass++) {
            GPUImageFilter filter = g_3.get(pass);
            filter.onOutputSizeChanged(width, height);
            filter.setFloat(GLES20.glGetUniformLocation(filter.i(), "texelWidthOffset"), pass == 0 ? m() / width : 0);
            filter.setFloat(GLES20.glGetUniformLocation(filter.i(), "texelHeightOffset"), pass == 0 ? 0 : n() / height);
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cube, FloatBuffer textureCoordinates) {
        // This filter's own queued tasks run first, so that what they queue reaches the passes.
        runPendingOnDrawTasks();
        int[] target = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, target, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        g_3.get(0).onDraw(textureId, cube, textureCoordinates);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target[0]);
        g_3.get(1).onDraw(frameTexture[0], cube, textureCoordinates);
    }
}
