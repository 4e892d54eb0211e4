package jp.co.cyberagent.android.gpuimage;

/**
 * The filter types the editor offers, and the factory that makes each one.
 */
public class FilterTools {

    public enum FilterType {
        NORMAL, b
    }

    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    private static final String FRAGMENT_SHADER = "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";

    public static GPUImageFilter create(FilterType type) {
        if (type == FilterType.b) {
            return new SmoothingFilter();
        }
        return new GPUImageFilter(VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
