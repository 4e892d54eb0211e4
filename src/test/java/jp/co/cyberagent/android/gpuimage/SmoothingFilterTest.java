/*
 * Checks the Q and texel-offset uniforms that SmoothingFilter sets on its two passes, read back
 * from what DeviceGles records for each program and uniform name after one draw at 640x360.
 */
package jp.co.cyberagent.android.gpuimage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import standin.Device;
import standin.DeviceGles;

@RunWith(RobolectricTestRunner.class)
public class SmoothingFilterTest {

    private static float uniform(GPUImageFilter pass, String name) {
        // Unboxing throws NullPointerException if the uniform was never set.
        return DeviceGles.uniforms.get(pass.getProgram() + "/" + name);
    }

    @Test
    public void setQScalesTheValueAndSetsItOnBothPassesAtTheNextDraw() {
        Device.setUp();
        SmoothingFilter filter = new SmoothingFilter();
        filter.init();
        filter.onOutputSizeChanged(640, 360);
        filter.setQ(50);
        // The 32 bytes hold a quad's four x,y pairs, and the same buffer serves as positions and
        // texture coordinates.
        FloatBuffer quad = ByteBuffer.allocateDirect(32).asFloatBuffer();
        filter.onDraw(1, quad, quad);

        // 50 * 9 / 650.25 is about 0.69204.
        float q = (float) (50 * 9.0 / 650.25);
        assertEquals(q, uniform(filter.mFilters.get(0), "Q"), 1e-7);
        assertEquals(q, uniform(filter.mFilters.get(1), "Q"), 1e-7);
        assertEquals(4, filter.getVerticalTexelOffsetRatio(), 0);
        assertEquals(4, filter.getHorizontalTexelOffsetRatio(), 0);
        // The first pass offsets horizontally, 4/640 = 0.00625, and the second vertically, 4/360 ≈
        // 0.0111.
        assertEquals(4f / 640, uniform(filter.mFilters.get(0), "texelWidthOffset"), 1e-7);
        assertEquals(4f / 360, uniform(filter.mFilters.get(1), "texelHeightOffset"), 1e-7);
    }

    @Test
    public void qIsScaledOnceWhetherSetBeforeOrAfterInit() {
        Device.setUp();
        SmoothingFilter filter = new SmoothingFilter();
        filter.init();
        filter.onOutputSizeChanged(640, 360);
        FloatBuffer quad = ByteBuffer.allocateDirect(32).asFloatBuffer();
        filter.onDraw(1, quad, quad);
        // The default Q of 0.3 scales to about 0.0041522.
        assertEquals((float) (0.3 * 9.0 / 650.25), uniform(filter.mFilters.get(0), "Q"), 1e-7);

        // Set before the filter is initialised again, as after a destroy.
        filter.setQ(50);
        filter.init();
        filter.onDraw(1, quad, quad);
        // A Q scaled twice would come to about 0.00958 instead.
        assertEquals((float) (50 * 9.0 / 650.25), uniform(filter.mFilters.get(1), "Q"), 1e-7);
    }
}
