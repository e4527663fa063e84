/*
 * Test helpers that stand in for the device. addVideo inserts rows into the media index that the
 * app's list queries, and video makes a real .mp4 with ffmpeg and registers its duration with the
 * shadow metadata retriever. seconds measures output files with ffprobe, and waitFor drives the
 * main looper while background work finishes. ffmpeg and ffprobe must be on the PATH of the
 * machine that runs the tests.
 */
package com.rentevan.tubevideocutter;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the device supplies to the app in the tests: its media index, its videos and its main loop. */
class Device {

    /** Adds a video to the device's media index, which gives it its path (DATA). */
    static void addVideo(String name, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, size);
        // Inserting goes through the app's content resolver, so the app's own query sees the row.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * A real .mp4 of the given length made by ffmpeg, whose duration the media framework reports: a
     * video with sound, or sound alone (jaudiotagger tags only .mp4 files without a video track).
     */
    static File video(int seconds, boolean picture) throws Exception {
        // Each call gets a fresh temp directory, so the fixed file name, which contains a space,
        // never collides.
        File video = new File(Files.createTempDirectory("videos").toFile(), "clip source.mp4");
        // The sound track is an 8000 Hz sine tone encoded as AAC, lasting the requested seconds.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "sine=sample_rate=8000:duration=" + seconds, "-c:a", "aac"));
        if (picture)
            command.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=64x48:rate=2:duration=" + seconds, "-c:v", "mpeg4", "-g", "1"));
        command.add(video.getPath());
        // inheritIO sends ffmpeg's error output to the test log; a non-zero exit stops the test.
        Process ffmpeg = new ProcessBuilder(command).inheritIO().start();
        if (ffmpeg.waitFor() != 0)
            throw new IllegalStateException("ffmpeg could not make " + video);
        // The shadow retriever does not read files, so the duration is registered by hand in
        // milliseconds; for example, 90 seconds becomes "90000".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(video)), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return video;
    }

    /** The length in seconds of a media file, as ffprobe reads it. */
    static double seconds(File media) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", media.getPath()).start();
        // "csv=p=0" makes ffprobe print only the duration number, which is trimmed and parsed.
        return Double.parseDouble(new String(ffprobe.getInputStream().readAllBytes()).trim());
    }

    /** Runs the main loop until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of 20 ms, about 10 seconds, and returns without failing, so a
        // later assertion reports the timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs the tasks posted to the main thread, such as results delivered from background
            // work.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
