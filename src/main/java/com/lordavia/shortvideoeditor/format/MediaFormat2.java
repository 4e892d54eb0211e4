/*
 * Names the output container and the codec pair; each enum holds one choice.
 */
package com.lordavia.shortvideoeditor.format;

public class MediaFormat2 {

    public enum FormatType {
        MP4
    }

    public enum FormatOption {
        AVC_AAC
    }
}
