/*
 * Read-only holder of one format's direct media url string.
 */
package com.seltavel.youtube;

public class YtVideoFormat {
    private final String url;

    public YtVideoFormat(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
