package jp.co.cyberagent.android.gpuimage.a;

/**
 * The filter types the editor offers, and the factory that makes each one.
 */
public class a {

    public enum a_2 {
        NORMAL, b
    }
}
