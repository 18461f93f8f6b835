/*
 * Starts the YoutubeServer stub once on a free loopback port, serving a temp folder that holds
 * 300,000 seeded random bytes as v.mp4. Tests then drive Main, YtParser and Downloader against it
 * and compare what lands on disk with those bytes. A progress listener records every reported
 * total and hands the callback count to each test's hook, which can pause or cancel mid-download.
 */
package com.seltavel.downloader;

import com.seltavel.youtube.YtParser;
import com.seltavel.youtube.YtVideoFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import youtube.YoutubeServer;

import java.io.IOException;
import java.net.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiConsumer;

import static com.seltavel.downloader.Downloader.State.*;
import static org.junit.jupiter.api.Assertions.*;

class DownloaderTest {
    static final String VIDEO = "/videoplayback?file=v.mp4";
    /**
     * Static, so one folder is shared by all tests and by the server started in serve.
     */
    @TempDir
    static Path dir;
    /**
     * Seed 1 makes the content the same on every run.
     */
    static byte[] video = new byte[300_000];
    static String host;
    /**
     * An instance field, so with JUnit's default per-method instance it starts empty in each test.
     */
    List<Long> totals = new ArrayList<>();

    @BeforeAll
    static void serve() throws IOException {
        new Random(1).nextBytes(video);
        Files.write(dir.resolve("v.mp4"), video);
        host = "http://localhost:" + new YoutubeServer(dir.toFile(), 0).getPort();
    }

    Downloader start(String path, BiConsumer<Downloader, Integer> onUpdate) throws IOException {
        Downloader d = new Downloader(new URL(new URL(host), path), dir.toString(), "out");
        d.setUpdateListener(new UpdateListener() {
            public void onUpdateSpeed(int bytesPerSec) {}

            public void onUpdateProgress(long complete, long total) {
                totals.add(total);
                onUpdate.accept(d, totals.size());
            }
        });
        // The assertions after each call read the state at once, so they expect start to return
        // only after the download has stopped.
        d.start();
        return d;
    }

    @Test
    void mainDownloadsFirstFormat() throws IOException {
        Main.main(new String[]{host + "/watch?v=v"});
        // The watch page for id v lists only v.mp4, so the first format is that file.
        assertArrayEquals(video, Files.readAllBytes(Path.of("videoThumbnail.mp4")));
        Files.delete(Path.of("videoThumbnail.mp4"));
    }

    @Test
    void parserReadsFormatsInOrderAndRefusesMissingVideo() throws IOException {
        // Keys and values are unquoted, which org.json's tokener accepts. The middle entry has no
        // url, so b moves to index 1.
        Path page = Files.writeString(dir.resolve("page"),
                "ytInitialPlayerResponse = {streamingData:{formats:[{url:a},{signatureCipher:s},{url:b}]}}");
        YtVideoFormat[] formats = new YtParser(page.toUri().toString()).fetch().getFormats();
        assertEquals("a", formats[0].getUrl());
        assertEquals("b", formats[1].getUrl());
        // No file in the folder starts with none., so the stub answers without streamingData.
        assertThrows(IOException.class, () -> new YtParser(host + "/watch?v=none").fetch());
    }

    @Test
    void resumesAfterPauses() throws IOException {
        Downloader d = start(VIDEO, (x, n) -> {
            if (n == 5) x.pause();
        });
        assertEquals(Paused, d.getState());
        d.start();
        assertEquals(Finished, d.getState());
        assertArrayEquals(video, Files.readAllBytes(dir.resolve("out")));
        // Every reported total, including those after resuming, must be the full length rather
        // than the bytes left.
        totals.forEach(total -> assertEquals(video.length, total));
        assertEquals(video.length, d.getContentSize());

        // This server always answers 200 with Accept-Ranges, ignores any Range header and sends
        // the whole video. It sends no Content-Length under HTTP/1.0, so the body ends when the
        // socket closes. Resuming from it must still leave the file byte-for-byte equal to the
        // video.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            while (true) try (Socket client = server.accept()) {
                // Reads up to 999 bytes of the request once and discards them.
                client.getInputStream().read(new byte[999]);
                client.getOutputStream().write("HTTP/1.0 200 OK\r\nAccept-Ranges: bytes\r\n\r\n".getBytes());
                client.getOutputStream().write(video);
            } catch (IOException e) {
            }
        }).start();
        // Clearing makes the count passed to the hook start again at 1.
        totals.clear();
        start("http://localhost:" + server.getLocalPort(), (x, n) -> { if (n == 5) x.pause(); }).start();
        assertArrayEquals(video, Files.readAllBytes(dir.resolve("out")));
    }

    @Test
    void missingFileFails() throws IOException {
        // The stub answers 404 for a missing file.
        assertEquals(Failed, start("/videoplayback?file=none", (x, n) -> {}).getState());
        // Target folder none is relative to the working directory. The test expects start to throw
        // an unchecked exception and leave the state Failed.
        Downloader d = new Downloader(new URL(host + VIDEO), "none", "out");
        assertThrows(RuntimeException.class, d::start);
        assertEquals(Failed, d.getState());
    }

    @Test
    void cancelStopsForGood() throws IOException {
        // Cancels on the first update. The second start must not revive it.
        Downloader d = start(VIDEO, (x, n) -> x.cancel());
        d.start();
        assertEquals(Canceled, d.getState());
    }

    @Test
    void pauseIgnoredWithoutAcceptRanges() throws IOException {
        // Watch pages are sent without Accept-Ranges, so every pause request must be ignored and
        // the download still finish.
        Downloader d = start("/watch?v=v", (x, n) -> x.pause());
        assertFalse(d.isPauseSupported());
        assertEquals(Finished, d.getState());
    }

    @Test
    void speedMeterReportsStepsOfEachSecond() throws InterruptedException {
        SpeedMeter meter = new SpeedMeter();
        // Within the first second, update returns false; after 1.1 s it returns true, and the
        // speed sums both calls, 100 + 50 = 150.
        assertFalse(meter.update(100));
        Thread.sleep(1100);
        assertTrue(meter.update(50));
        assertEquals(150, meter.getSpeedValue());
    }
}
