package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

/**
 * Two-pass filter where both passes run the same edge-preserving smoothing shader. Flat areas get
 * the 9-tap mean and high-contrast areas keep the centre colour.
 */
public class SmoothingFilter extends GPUImageTwoPassTextureSamplingFilter {
    private int uniformLocation1;
    private int uniformLocation2;
    /**
     * Returned unchanged by both getVerticalTexelOffsetRatio() and getHorizontalTexelOffsetRatio().
     */
    private float texelOffsetRatio = 4.0f;
    /**
     * The shader-ready Q, as setQ stores it; the default is 0.3 passed through scaleValue.
     */
    private float q = (float) scaleValue(0.3f);

    public SmoothingFilter(String vertexShader1, String fragmentShader1, String vertexShader2, String fragmentShader2) {
        super(vertexShader1, fragmentShader1, vertexShader2, fragmentShader2);
    }

    public SmoothingFilter() {
        // Both passes get identical shader text, so their texelWidthOffset/texelHeightOffset
        // values alone decide the sampling direction. The vertex shader spaces the 9 taps at
        // multipliers -4..4 of that offset, so tap 4 is the centre pixel. In the fragment shader,
        // k = sumSqaur / (sumSqaur + Q) per channel, the divisor kept above 0. For example, with Q ≈
        // 0.00415 and sumSqaur = 0.01, k ≈ 0.71, so 71% of the centre colour is kept. A larger Q
        // pulls k towards 0 and smooths more.
        this(

                "attribute vec4 position;\n" +
                        "\n" +
                        " attribute vec4 inputTextureCoordinate;\n" +
                        " const int KGLS_SAMPLES = 9;\n" +
                        " uniform float texelWidthOffset;\n" +
                        " uniform float texelHeightOffset;\n" +
                        "\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " varying vec2 blurCoordinates[KGLS_SAMPLES];\n" +
                        "\n" +
                        " int multiplier = 0;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     gl_Position = position;\n" +
                        "     textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "\n" +
                        "     vec2 blurStep;\n" +
                        "     vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
                        "\n" +
                        "     for (int i = 0; i < KGLS_SAMPLES; i++)\n" +
                        "     {\n" +
                        "         multiplier = (i - ((KGLS_SAMPLES - 1) / 2));\n" +
                        "         blurStep = float(multiplier) * singleStepOffset;\n" +
                        "         blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;\n" +
                        "     }\n" +
                        "\n" +
                        " }",
                "precision highp float;\n" +
                        " const int KGLS_SAMPLES = 9;\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " varying vec2 blurCoordinates[KGLS_SAMPLES];\n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform float Q;\n" +
                        " vec3 centralColor;\n" +
                        " vec3 sampleColor;\n" +
                        "\n" +
                        " vec3 sum      = vec3(0.0);\n" +
                        " vec3 sumSqaur = vec3(0.0);\n" +
                        "\n" +
                        " vec3 kValue;\n" +
                        " vec3 final;\n" +
                        "\n" +
                        " void main()\n" +
                        " {\n" +
                        "     centralColor = texture2D(inputImageTexture, blurCoordinates[(KGLS_SAMPLES-1)/2]).xyz;\n" +
                        "     for(int i = 0; i < KGLS_SAMPLES ;i++){\n" +
                        "         sampleColor =  texture2D(inputImageTexture, blurCoordinates[i]).xyz;\n" +
                        "         sum         += sampleColor;\n" +
                        "         sumSqaur    += (sampleColor - centralColor) * (sampleColor - centralColor);\n" +
                        "     }\n" +
                        "\n" +
                        "     kValue   = sumSqaur / max(sumSqaur + Q, 0.00001);\n" +
                        "     final  = mix(sum / float(KGLS_SAMPLES),centralColor,kValue);\n" +
                        "     gl_FragColor  = vec4(final.xyz,1.0);\n" +
                        "\n" +
                        " }",

                "attribute vec4 position;\n" +
                        "\n" +
                        " attribute vec4 inputTextureCoordinate;\n" +
                        " const int KGLS_SAMPLES = 9;\n" +
                        " uniform float texelWidthOffset;\n" +
                        " uniform float texelHeightOffset;\n" +
                        "\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " varying vec2 blurCoordinates[KGLS_SAMPLES];\n" +
                        "\n" +
                        " int multiplier = 0;\n" +
                        " void main()\n" +
                        " {\n" +
                        "     gl_Position = position;\n" +
                        "     textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "\n" +
                        "     vec2 blurStep;\n" +
                        "     vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
                        "\n" +
                        "     for (int i = 0; i < KGLS_SAMPLES; i++)\n" +
                        "     {\n" +
                        "         multiplier = (i - ((KGLS_SAMPLES - 1) / 2));\n" +
                        "         blurStep = float(multiplier) * singleStepOffset;\n" +
                        "         blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;\n" +
                        "     }\n" +
                        "\n" +
                        " }",
                "precision highp float;\n" +
                        " const int KGLS_SAMPLES = 9;\n" +
                        " varying vec2 textureCoordinate;\n" +
                        " varying vec2 blurCoordinates[KGLS_SAMPLES];\n" +
                        " uniform sampler2D inputImageTexture;\n" +
                        " uniform float Q;\n" +
                        " vec3 centralColor;\n" +
                        " vec3 sampleColor;\n" +
                        "\n" +
                        " vec3 sum      = vec3(0.0);\n" +
                        " vec3 sumSqaur = vec3(0.0);\n" +
                        "\n" +
                        " vec3 kValue;\n" +
                        " vec3 final;\n" +
                        "\n" +
                        " void main()\n" +
                        " {\n" +
                        "     centralColor = texture2D(inputImageTexture, blurCoordinates[(KGLS_SAMPLES-1)/2]).xyz;\n" +
                        "     for(int i = 0; i < KGLS_SAMPLES ;i++){\n" +
                        "         sampleColor =  texture2D(inputImageTexture, blurCoordinates[i]).xyz;\n" +
                        "         sum         += sampleColor;\n" +
                        "         sumSqaur    += (sampleColor - centralColor) * (sampleColor - centralColor);\n" +
                        "     }\n" +
                        "\n" +
                        "     kValue   = sumSqaur / max(sumSqaur + Q, 0.00001);\n" +
                        "     final  = mix(sum / float(KGLS_SAMPLES),centralColor,kValue);\n" +
                        "     gl_FragColor  = vec4(final.xyz,1.0);\n" +
                        "\n" +
                        " }"

        );
    }

    @Override
    public void onInitialized() {
        // Runs the parent step first, then reads each pass's own program via getProgram().
        super.onInitialized();

        GPUImageFilter filter = mFilters.get(0);

        // Uniform locations are looked up per program because each pass has its own program. A
        // program without "Q" yields -1.
        uniformLocation1 = GLES20.glGetUniformLocation(filter.getProgram(),
                "Q");
        filter.setFloat(uniformLocation1, q);

        // The second pass gets the same q, so both directions smooth equally.
        GPUImageFilter filter1 = mFilters.get(1);
        uniformLocation2 = GLES20.glGetUniformLocation(filter1.getProgram(),
                "Q");
        filter1.setFloat(uniformLocation2, q);

    }

    @Override
    public float getVerticalTexelOffsetRatio() {
        return texelOffsetRatio;
    }

    @Override
    public float getHorizontalTexelOffsetRatio() {
        return texelOffsetRatio;
    }

    /**
     * The value is scaled before it is stored, so q always holds the shader-side value, not the
     * caller's input.
     */
    public void setQ(float value) {

        this.q = (float) scaleValue(value);

        // The uniform update is deferred through runOnDraw so the GL calls in onInitialized() run during
        // drawing rather than on the caller's thread. It also repeats the whole onInitialized() step,
        // including super.onInitialized().
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                onInitialized();
            }
        });
    }


    // Maps the given value into the range used by the shader's Q uniform.
    private double scaleValue(double progress) {

        // Linear scale. For example, 0.3 becomes 0.3 * 9 / 650.25 ≈ 0.00415, and 100 becomes ≈
        // 1.384. An input of 0 makes Q zero, so k is 1 wherever the samples differ from the
        // centre, and 0 in flat areas, where the mean is the centre colour.
        return progress * 9.0 / 650.25;
    }
}
