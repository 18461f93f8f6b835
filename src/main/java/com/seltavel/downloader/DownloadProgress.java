/*
 * Mutable holder for the latest speed and the whole-number percentage reported during a download,
 * shown through toString.
 */
package com.seltavel.downloader;

class DownloadProgress {
    /**
     * Bytes per second from the most recent speed callback.
     */
    int speedValue;
    int progress;

    public DownloadProgress() {}

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSpeedValue(int speedValue) {
        this.speedValue = speedValue;
    }

    @Override
    public String toString() {
        return "DownloadProgress{" +
                "speedValue=" + speedValue +
                ", progress=" + progress +
                '}';
    }
}
