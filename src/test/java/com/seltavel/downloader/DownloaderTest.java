package com.seltavel.downloader;

import com.seltavel.youtube.YtParser;
import com.seltavel.youtube.YtVideoFormat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import youtube.YoutubeServer;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BiConsumer;

import static com.seltavel.downloader.Downloader.State.*;
import static org.junit.jupiter.api.Assertions.*;

class DownloaderTest {
    static final String VIDEO = "/videoplayback?file=v.mp4";
    @TempDir
    static Path dir;
    static byte[] video = new byte[300_000];
    static String host;
    List<Long> totals = new ArrayList<>();
    long done;

    @BeforeAll
    static void serve() throws IOException {
        new Random(1).nextBytes(video);
        Files.write(dir.resolve("v.mp4"), video);
        Files.write(dir.resolve("two.1"), new byte[]{1});
        Files.write(dir.resolve("two.2"), new byte[]{2, 2});
        host = "http://localhost:" + new YoutubeServer(dir.toFile(), 0).getPort();
    }

    Downloader start(String path, BiConsumer<Downloader, Integer> onUpdate) throws IOException {
        Downloader d = new Downloader(new URL(host + path), dir.toString(), "out");
        d.setUpdateListener(new UpdateListener() {
            public void onUpdateSpeed(int bytesPerSec) {}

            public void onUpdateProgress(long complete, long total) {
                done = complete;
                totals.add(total);
                onUpdate.accept(d, totals.size());
            }
        });
        d.start();
        return d;
    }

    @Test
    void mainDownloadsFirstFormat() throws IOException {
        Main.main(new String[]{host + "/watch?v=v"});
        assertArrayEquals(video, Files.readAllBytes(Path.of("videoThumbnail.mp4")));
        Files.delete(Path.of("videoThumbnail.mp4"));
    }

    @Test
    void parserReadsFormatsInOrderAndRefusesMissingVideo() throws IOException {
        YtVideoFormat[] formats = new YtParser(host + "/watch?v=two").fetch().getFormats();
        assertEquals(2, formats.length);
        for (int i = 0; i < 2; i++) {
            assertEquals(i + 1, new URL(formats[i].getUrl()).openStream().readAllBytes().length);
        }
        assertThrows(IOException.class, () -> new YtParser(host + "/watch?v=none").fetch());
    }

    @Test
    void downloadsWholeFile() throws IOException {
        Downloader d = start(VIDEO, (x, n) -> {});
        assertEquals(Finished, d.getState());
        assertArrayEquals(video, Files.readAllBytes(dir.resolve("out")));
        assertEquals(video.length, done);
        assertEquals(video.length, totals.get(totals.size() - 1));
        assertEquals(video.length, d.getContentSize());
    }

    @Test
    void resumesAfterPauses() throws IOException {
        Downloader d = start(VIDEO, (x, n) -> {
            if (n == 5 || n == 15) x.pause();
        });
        assertTrue(d.isPauseSupported());
        assertEquals(Paused, d.getState());
        d.start();
        assertEquals(Paused, d.getState());
        d.start();
        assertEquals(Finished, d.getState());
        assertArrayEquals(video, Files.readAllBytes(dir.resolve("out")));
        totals.forEach(total -> assertEquals(video.length, total));
    }

    @Test
    void missingFileFails() throws IOException {
        assertEquals(Failed, start("/videoplayback?file=none", (x, n) -> {}).getState());
    }

    @Test
    void cancelStopsForGood() throws IOException {
        Downloader d = start(VIDEO, (x, n) -> { if (n == 1) x.cancel(); });
        d.start();
        assertEquals(Canceled, d.getState());
    }

    @Test
    void pauseIgnoredWithoutAcceptRanges() throws IOException {
        Downloader d = start("/watch?v=v", (x, n) -> x.pause());
        assertFalse(d.isPauseSupported());
        assertEquals(Finished, d.getState());
    }

    @Test
    void speedMeterReportsStepsOfEachSecond() throws InterruptedException {
        SpeedMeter meter = new SpeedMeter();
        assertFalse(meter.update(100));
        Thread.sleep(1100);
        assertTrue(meter.update(50));
        assertEquals(150, meter.getSpeedValue());
    }
}
