/*
 * Runs ProcessorActivity end to end on real ffmpeg output: a tagged cut, a failed run, screen
 * recreation and a whole-video copy. run takes the intent that TagsEditorActivityTest produced,
 * presses Run, and waits first for the progress dialog to close and then for the snackbar. Results
 * are read back with jaudiotagger, ffprobe, the shadow notification manager and recorded
 * broadcasts.
 */
package com.rentevan.tubevideocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Robolectric runs the activities on the JVM with shadowed platform classes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProcessorActivityTest {

    private File outputFolder;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No folder is set in settings here, so the processor writes to the app's default folder.
        outputFolder = new File(FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);
        // Created up front so that outputs can be deleted and checked by path.
        outputFolder.mkdirs();
        notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the processor with what the tags editor handed on, presses Run and waits for ffmpeg. */
    static ProcessorActivity run(Intent fromTagsEditor) throws Exception {
        ProcessorActivity processor = Robolectric.buildActivity(ProcessorActivity.class, fromTagsEditor).setup().get();
        processor.findViewById(R.id.run_button).performClick();
        // The dialog is shown while ffmpeg runs; the snackbar only appears after it closes.
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Device.waitFor(() -> processor.findViewById(android.support.design.R.id.snackbar_text) != null);
        return processor;
    }

    static String snackbarText(ProcessorActivity processor) {
        return ((TextView) processor.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Cuts 00:00:10 to 00:01:15 out of a music .mp4, with every tag typed. */
    private ProcessorActivity runTaggedClip(String title) throws Exception {
        // Deletes any earlier output of the same title, so the checks read this run's file.
        new File(outputFolder, title + ".mp4").delete();
        // The launcher icon serves as a real image for the cover.
        String cover = new File("src/main/res/mipmap/ic_launcher.png").getAbsolutePath();
        // Starts at 10 seconds and takes 65 seconds of a 90-second sound-only file; a video track
        // would keep jaudiotagger from tagging it.
        return run(TagsEditorActivityTest.tagsEditor(TagsEditorActivityTest.clip(Device.video(90, false).getPath(), "00:00:10", "00:01:05"),
                R.id.next_button, title, "Summer", "The Band", "2019", "3", "Pop", cover));
    }

    @Test
    public void runCutsTheClipTagsItScansItAndNotifies() throws Exception {
        ProcessorActivity processor = runTaggedClip("Sunset");

        File clip = new File(outputFolder, "Sunset.mp4");
        AudioFile audioFile = AudioFileIO.read(clip);
        // 65 seconds long, so the third clip value is a length and not an end time.
        assertEquals(65, audioFile.getAudioHeader().getTrackLength());
        Tag tag = audioFile.getTag();
        assertEquals("Sunset", tag.getFirst(FieldKey.TITLE));
        assertEquals("Summer", tag.getFirst(FieldKey.ALBUM));
        assertEquals("The Band", tag.getFirst(FieldKey.ARTIST));
        assertEquals("2019", tag.getFirst(FieldKey.YEAR));
        assertEquals("3", tag.getFirst(FieldKey.TRACK));
        assertEquals("Pop", tag.getFirst(FieldKey.GENRE));
        // Exactly one picture, from the cover path.
        assertEquals(1, tag.getArtworkList().size());

        // The first broadcast asks the media scanner to index the new file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(clip), scan.getData());
        // Notification id 100 carries two actions; the second one is dismiss, as the next test
        // shows.
        assertEquals(2, shadowOf(notificationManager).getNotification(100).actions.length);

        assertEquals("Conversion complete", snackbarText(processor));
        // The snackbar's action opens the clip the same way ConvertedAudioActivity does.
        processor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent open = shadowOf(processor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals(Uri.fromFile(clip), open.getData());
    }

    @Test
    public void dismissActionCancelsTheNotification() throws Exception {
        runTaggedClip("Dismissed");
        Notification notification = shadowOf(notificationManager).getNotification(100);
        // The dismiss action's PendingIntent is replayed by building the activity it targets.
        Intent dismiss = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, dismiss).setup().get();
        // Handling it removes notification 100, and the activity finishes at once.
        assertNull(shadowOf(notificationManager).getNotification(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusedRunShowsConversionFailed() throws Exception {
        // A path with no file makes ffmpeg fail, and Skip means no tags are involved.
        ProcessorActivity processor = run(TagsEditorActivityTest.tagsEditor(
                TagsEditorActivityTest.clip("/no/such/video.mp4", "00:00:10", "00:01:05"), R.id.skip_button));
        assertEquals("Conversion Failed", snackbarText(processor));
        // No notification is posted for a failed run.
        assertNull(shadowOf(notificationManager).getNotification(100));
    }

    @Test
    public void recreatedScreenKeepsItsPath() {
        Intent intent = TagsEditorActivityTest.tagsEditor(
                TagsEditorActivityTest.clip("/no/such/video.mp4", "00:00:10", "00:01:05"), R.id.skip_button);
        // recreate destroys and rebuilds the activity, as a rotation would, and the path shown
        // must come back.
        ProcessorActivity processor = Robolectric.buildActivity(ProcessorActivity.class, intent).setup().recreate().get();
        assertEquals("/no/such/video.mp4", ((TextView) processor.findViewById(R.id.selected_video_path)).getText().toString());
    }

    @Test
    public void runWithoutClipPointsCopiesTheWholeVideo() throws Exception {
        File video = Device.video(90, true);
        new File(outputFolder, video.getName()).delete();
        // Without start and length the whole file is copied under its own name; the check allows
        // half a second of difference.
        run(TagsEditorActivityTest.tagsEditor(TagsEditorActivityTest.clip(video.getPath(), null, null), R.id.skip_button));
        assertEquals(90, Device.seconds(new File(outputFolder, video.getName())), 0.5);
    }
}
