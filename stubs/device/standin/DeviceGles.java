// Stand-in for the device's GPU: gives each (program, uniform name) its own location and keeps
// the last glUniform1f value of each. No GPU draws here.
package standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(GLES20.class)
public class DeviceGles extends ShadowGLES20 {

    private static final Map<String, Integer> locations = new HashMap<>();
    private static final Map<Integer, String> uniformNames = new HashMap<>();
    /** The last value set for each uniform, by "program/name". */
    public static final Map<String, Float> uniforms = Collections.synchronizedMap(new HashMap<>());

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        String key = program + "/" + name;
        Integer location = locations.get(key);
        if (location == null) {
            location = locations.size() + 1;
            locations.put(key, location);
            uniformNames.put(location, key);
        }
        return location;
    }

    @Implementation
    protected static synchronized void glUniform1f(int location, float value) {
        String key = uniformNames.get(location);
        if (key != null) {
            uniforms.put(key, value);
        }
    }

    static synchronized void reset() {
        locations.clear();
        uniformNames.clear();
        uniforms.clear();
    }
}
