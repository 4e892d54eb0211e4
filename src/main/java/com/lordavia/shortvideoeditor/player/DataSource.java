package com.lordavia.shortvideoeditor.player;

/**
 * Receives the progress of a long edit, 0 to 100.
 */
public interface DataSource {
    void onProgress(int progress);
}
