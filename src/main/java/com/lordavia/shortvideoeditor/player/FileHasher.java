/*
 * Computes a file's SHA-1 by streaming it through a MessageDigest and returns the digest as
 * lowercase hex.
 */
package com.lordavia.shortvideoeditor.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHasher {

    /**
     * The hex SHA-1 of the file's bytes.
     */
    public static String hash(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm becomes an IOException, so callers handle one exception type.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two hex digits, so the 20-byte digest gives 40 characters.
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
