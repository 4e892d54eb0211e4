// Stand-in for the device's EGL: a window surface made on an encoder's input Surface feeds that
// encoder one frame a swap, the frame last shown on a SurfaceTexture. No GPU draws here.
package standin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicLong;

@Implements(EGL14.class)
public class DeviceEgl extends ShadowEGL14 {

    private static final AtomicLong handles = new AtomicLong(1000);

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attributes, int offset) {
        EGLSurface surface = ReflectionHelpers.callConstructor(EGLSurface.class,
                ReflectionHelpers.ClassParameter.from(long.class, handles.incrementAndGet()));
        Device.windows.put(surface, (Surface) window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        DeviceCodec encoder = Device.encoders.get(Device.windows.get(surface));
        Long timeNs = Device.presentationTimes.get(surface);
        if (encoder != null && Device.textureFrame != null) {
            encoder.queueFrame(Device.textureFrame, timeNs == null ? 0 : timeNs / 1000);
        }
        return true;
    }
}
