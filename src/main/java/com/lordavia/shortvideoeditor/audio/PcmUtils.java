/*
 * Packs and unpacks one 16-bit sample in either byte order.
 */
package com.lordavia.shortvideoeditor.audio;

/**
 * 16-bit PCM samples to and from their two bytes.
 */
public class PcmUtils {

    public static short readSample(byte first, byte second, boolean bigEndian) {
        if (bigEndian) {
            // The low byte is masked so its sign bit does not spread: bytes 0x01 and 0xFF give
            // 0x01FF, which is 511.
            return (short) ((first << 8) | (second & 0xff));
        }
        return (short) ((second << 8) | (first & 0xff));
    }

    public static byte[] writeSample(short sample, boolean bigEndian) {
        byte high = (byte) (sample >> 8);
        byte low = (byte) sample;
        return bigEndian ? new byte[]{high, low} : new byte[]{low, high};
    }
}
