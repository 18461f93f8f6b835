/*
 * Command-line demo that downloads the URL of the first format returned for a video link, using a
 * fixed link when no argument is given, into videoThumbnail.mp4 in the working directory. start
 * blocks until the transfer ends, so the progress printed last reflects the final callbacks.
 */
package com.seltavel.downloader;

import com.seltavel.youtube.YtParser;
import com.seltavel.youtube.YtVideo;
import com.seltavel.youtube.YtVideoFormat;

import java.io.IOException;
import java.net.URL;

public class Main {
    public static void main(String[] args) throws IOException {
        String link = "https://www.youtube.com/watch?v=jylLm4Fl5FU";
        if (args.length > 0) link = args[0];

        YtParser ytParser = new YtParser(link);
        YtVideo ytVideo = ytParser.fetch();
        YtVideoFormat[] formats = ytVideo.getFormats();

        String url = formats[0].getUrl();
        URL videoUrl = new URL(url);

        Downloader downloader = new Downloader(videoUrl, ".", "videoThumbnail.mp4");
        DownloadProgress progress = new DownloadProgress();
        downloader.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdateSpeed(int bytesPerSec) {
                System.out.println("bytes per seconds: " + bytesPerSec);
                progress.setSpeedValue(bytesPerSec);
            }

            @Override
            public void onUpdateProgress(long complete, long total) {
                // Integer percentage, e.g. 2500 of 10000 bytes gives 25.
                progress.setProgress((int) (complete * 100 / total));
            }
        });

        downloader.start();
        System.out.println(progress);
    }
}
