package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class m extends GPUImageFilter {

    protected List<GPUImageFilter> g_3;

    public m(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(vertexShader1, fragmentShader1);
    }

    public float m() {
        return 1;
    }

    public float n() {
        return 1;
    }
}
