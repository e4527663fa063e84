/*
 * Robolectric tests for VideoClipperActivity. Each test starts from a screen opened on a video
 * from Device.video, with its path in the intent extra. The tests move the range bar's pins by
 * touch and press the screen's buttons. They then read back the TagsEditorActivity intent, the
 * drawn pin labels, the VideoView's playback state and the main looper's queue. The taps assume 91
 * ticks, one per second, so tick 10 is 10 s and tick 75 is 75 s.
 */
package com.rentevan.tubevideocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VideoClipperActivityTest {

    private File video;
    private Intent intent;
    private ActivityController<VideoClipperActivity> controller;
    private VideoClipperActivity activity;

    @Before
    public void openClipScreen() throws Exception {
        // Granted before the activity is built, because setup() runs create, start and resume in
        // one go, so the permission is already in place for those callbacks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        video = Device.video(90, true);
        intent = new Intent(RuntimeEnvironment.getApplication(), VideoClipperActivity.class)
                .putExtra(FileChooserActivity.EXTRA_FULL_VIDEO_PATH, video.getPath());
        controller = Robolectric.buildActivity(VideoClipperActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Taps the range bar on tick index {@code tick} of {@code ticks}, laid out between its paddings. */
    private void tapRangeBar(int tick, int ticks) {
        View bar = activity.findViewById(R.id.rangebar);
        // The float cast keeps the division from truncating, and the formula mirrors the stub
        // RangeBar's tickX. For tick 10 of 91 on a 900-pixel track with no padding, x is 900 * 10
        // / 90 = 100, which nearestTick rounds back to 10.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * tick / (float) (ticks - 1);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    private Bundle clickAndGetExtras(int buttonId) {
        activity.findViewById(buttonId).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagsEditorActivity.class.getName(), next.getComponent().getClassName());
        return next.getExtras();
    }

    @Test
    public void durationSetsTheTicksAndNextSendsStartAndLength() {
        // The shadow reports 90000 ms as the duration, and with the pins untouched the whole video
        // is sent as start 00:00:00 and length 00:01:30.
        shadowOf((VideoView) activity.findViewById(R.id.selectedVideoThumbNail)).setDuration(90000);
        Bundle whole = clickAndGetExtras(R.id.next_button);
        assertEquals("00:00:00", whole.getString(VideoClipperActivity.EXTRA_VIDEO_START_POINT));
        assertEquals("00:01:30", whole.getString(VideoClipperActivity.EXTRA_VIDEO_END_POINT));

        tapRangeBar(10, 91);
        // From tick 10 the left pin is 65 ticks away and the right pin at 90 only 15, so this tap
        // moves the right pin.
        tapRangeBar(75, 91);
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.rangebar).draw(canvas);
        // The left pin's label comes first because onDraw draws the two pins in that order.
        assertEquals("0 min, 10 sec", shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals("1 min, 15 sec", shadowOf(canvas).getDrawnTextEvent(1).text);
        Bundle clip = clickAndGetExtras(R.id.next_button);
        assertEquals(video.getPath(), clip.getString("video_path"));
        assertEquals("00:00:10", clip.getString(VideoClipperActivity.EXTRA_VIDEO_START_POINT));
        // The end extra holds the clip's length: 75 s minus 10 s is 65 s, sent as 00:01:05.
        assertEquals("00:01:05", clip.getString(VideoClipperActivity.EXTRA_VIDEO_END_POINT));
    }

    @Test
    public void skipSendsOnlyThePath() {
        Bundle extras = clickAndGetExtras(R.id.skip_button);
        assertEquals(video.getPath(), extras.getString("video_path"));
        assertEquals(1, extras.size());
    }

    @Test
    public void playPreviewsFromTheMovedLeftPinAndPauses() {
        VideoView videoView = (VideoView) activity.findViewById(R.id.selectedVideoThumbNail);
        tapRangeBar(10, 91);
        activity.findViewById(R.id.video_preview_button).performClick();
        assertTrue(videoView.isPlaying());
        // Tick 10 is 10 s, so the preview seeks to 10000 ms before playing.
        assertEquals(10000, videoView.getCurrentPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_pause_button).getVisibility());

        activity.findViewById(R.id.video_pause_button).performClick();
        assertFalse(videoView.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_preview_button).getVisibility());

        // The preview pauses itself two seconds after the left pin.
        activity.findViewById(R.id.video_preview_button).performClick();
        videoView.seekTo(12000);
        // Idling advances the paused main looper's clock by one second and runs whatever falls
        // due, so the pause comes from a check the activity posted, not from the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(videoView.isPlaying());

        // A preview up to the moved right pin starts two seconds before it and is not cut short.
        tapRangeBar(75, 91);
        activity.findViewById(R.id.video_preview_button).performClick();
        // 75 s minus the two-second lead gives 73000 ms.
        assertEquals(73000, videoView.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(videoView.isPlaying());

        // Once the screen is gone, no preview check is left on the main loop.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // getNextScheduledTaskTime gives Duration.ZERO only when nothing is queued, so no posted
        // check outlives destroy.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void anotherScreenPlaysNormallyUntilItsOwnPinMoves() {
        tapRangeBar(10, 91);
        activity = Robolectric.buildActivity(VideoClipperActivity.class, intent).setup().get();
        VideoView videoView = (VideoView) activity.findViewById(R.id.selectedVideoThumbNail);
        activity.findViewById(R.id.video_preview_button).performClick();
        videoView.seekTo(3000);
        // 3000 ms is past 0 + 2000, so a two-second cut-off from this screen's left pin would
        // pause it; playback continues because this screen's own pins were never moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void recreatedScreenKeepsItsPath() {
        activity = controller.recreate().get();
        assertEquals(video.getPath(), clickAndGetExtras(R.id.skip_button).getString("video_path"));
    }

    @Test
    public void upClosesAndBackLetsTheAdSdkSeeItFirst() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        activity = controller.recreate().get();
        // Drops the log lines from setup and the earlier steps, so get(0) is the first StartApp
        // line after the back press.
        ShadowLog.clear();
        activity.onBackPressed();
        assertEquals("onBackPressed", ShadowLog.getLogsForTag("StartApp").get(0).msg);
        assertTrue(activity.isFinishing());
    }
}
