package jp.co.cyberagent.android.gpuimage;

/**
 * The filter types the editor offers, and the factory that makes each one.
 */
public class FilterTools {

    public enum FilterType {
        NORMAL, b
    }

    public static GPUImageFilter create(FilterType type) {
        if (type == FilterType.b) {
            return new SmoothingFilter();
        }
        return new GPUImageFilter();
    }
}
