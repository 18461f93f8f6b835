/*
 * Callbacks the downloader invokes after each chunk read and each speed measurement.
 */
package com.seltavel.downloader;

public interface UpdateListener {
    void onUpdateSpeed(int bytesPerSec);
    void onUpdateProgress(long complete, long total);
}
