/*
 * Holds the parser's format array and returns that same array, not a copy.
 */
package com.seltavel.youtube;

public class YtVideo {
    private final YtVideoFormat[] formats;

    public YtVideo(YtVideoFormat[] formats) {
        this.formats = formats;
    }

    public YtVideoFormat[] getFormats() {
        return formats;
    }
}
