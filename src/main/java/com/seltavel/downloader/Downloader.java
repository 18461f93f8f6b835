/*
 * Downloads a URL to a file over HTTP, writing it in 10240-byte chunks and reporting progress and
 * speed to an optional listener. start runs the whole transfer on the calling thread, so pause and
 * cancel must come from another thread; they only change the volatile state, which the read loop
 * checks after each chunk. A paused download can be restarted with start, which appends to the
 * file and requests the remaining bytes with a Range header, but only after an earlier response
 * advertised Accept-Ranges. Streams are closed by release after every attempt.
 */
package com.seltavel.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class Downloader {
    public enum State {
        Idle,
        Downloading,
        Paused,
        Finished,
        Failed,
        Canceled
    }

    private URL url;
    private String dir;
    private String filename;
    private int bufferSize = 10;
    private SpeedMeter meter;
    /**
     * Total expected bytes, set from the response as downloaded plus the body length; zero until
     * start has received a response.
     */
    private long contentSize;
    /**
     * Bytes written so far, also used as the resume offset and to decide whether the next start
     * appends.
     */
    private long downloaded;
    private volatile State state;
    private FileOutputStream ofStream;
    /**
     * False until a response advertises Accept-Ranges with a value other than none, so the first
     * start never sends a Range header.
     */
    private volatile boolean isPauseSupported;
    private InputStream iStream;
    private UpdateListener updateListener;

    public Downloader(URL url, String dir, String filename) {
        this.url = url;
        this.dir = dir;
        this.filename = filename;
        this.state = State.Idle;
    }

    /**
     * Opens a separate connection only to read the length, which is -1 when the server sends none;
     * start does not use this value.
     */
    public long getContentSize() throws IOException {
        final URLConnection uc = url.openConnection();
        final long contentLength = uc.getContentLengthLong();
        if (uc instanceof HttpURLConnection) {
            ((HttpURLConnection) uc).disconnect();
        }
        return contentLength;
    }

    public void setUpdateListener(UpdateListener upl) {
        updateListener = upl;
    }

    public void start() {
        // Only an idle or paused downloader may start; calls while downloading, finished, failed
        // or canceled do nothing.
        if (state != State.Idle && state != State.Paused)
            return;

        state = State.Downloading;
        try {
            // append when resuming, so already downloaded bytes are kept
            ofStream = new FileOutputStream(new File(dir, filename), downloaded > 0);

            HttpURLConnection uc = (HttpURLConnection) url.openConnection();
            if(isPauseSupported) {
                uc.setRequestProperty("Range", "bytes=" + downloaded + "-" + contentSize);
            }
            uc.connect();

            if (uc.getResponseCode() == HttpURLConnection.HTTP_OK || uc.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                Map<String, List<String>> headers = uc.getHeaderFields();
                List<String> acceptRangesValues = headers.get("Accept-Ranges");
                String acceptRanges = acceptRangesValues != null ? acceptRangesValues.get(0) : "none";
                if (acceptRanges.equals("none")) {
                    isPauseSupported = false;
                } else {
                    isPauseSupported = true;
                }
                // A 200 reply means the whole file was sent despite any Range request, so the
                // appended part is discarded and counting restarts at zero.
                if (uc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    downloaded = 0;
                    ofStream.getChannel().truncate(0);
                }
                // For example, resuming at 4000 bytes with a 206 reply of 6000 bytes gives a total
                // of 10000.
                contentSize = downloaded + uc.getContentLengthLong();
                iStream = uc.getInputStream();
                download();
            } else {
                state = State.Failed;
            }

            // close the streams
            release();
            uc.disconnect();
        } catch (IOException e) {
            // Failures are recorded as Failed and rethrown unchecked, so callers of start see a
            // RuntimeException.
            state = State.Failed;
            release();
            throw new RuntimeException(e);
        }
    }

    private void release() {
        if (iStream != null) {
            try {
                iStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (ofStream != null) {
            try {
                ofStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        meter = null;
    }

    private void download() throws IOException {
        meter = new SpeedMeter();
        byte[] bytes = new byte[bufferSize * 1024];
        // Reads one chunk ahead: each loop pass writes the previous chunk, then reads and counts
        // the next before notifying the listener.
        int len = iStream.read(bytes);
        if (len > 0) downloaded += len;
        while (len > 0 && state == State.Downloading) {
            ofStream.write(bytes, 0, len);

            len = iStream.read(bytes);
            if (len > 0) downloaded += len;

            if(updateListener != null) {
                updateListener.onUpdateProgress(downloaded, contentSize);
                // Passes the bytes of this read, or zero at end of stream, and reports speed only
                // when the meter has completed a one-second window.
                if(meter.update(Math.max(len, 0))) {
                    updateListener.onUpdateSpeed(meter.getSpeedValue());
                }
            }
        }
        // the chunk read before a pause or cancel stopped the loop
        if (len > 0) ofStream.write(bytes, 0, len);

        // Reaching end of stream while still downloading is the only way to finish; a pause or
        // cancel keeps its own state.
        if (len == -1 && state == State.Downloading) {
            state = State.Finished;
        }
    }

    public void cancel() {
        state = State.Canceled;
    }

    public void pause() {
        // Without range support the request is ignored and the transfer continues.
        if(isPauseSupported) {
            state = State.Paused;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isPauseSupported() {
        return isPauseSupported;
    }
}
