package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter(String vertexShader, String fragmentShader) {
    }

    public void a() {
        throw new UnsupportedOperationException("Load a video and play it, on the device stand-in");
    }

    protected void l() {
    }

    public int i() {
        return 0;
    }

    public void setFloat(int location, float value) {
    }

    protected void runOnDraw(Runnable runnable) {
    }
}
