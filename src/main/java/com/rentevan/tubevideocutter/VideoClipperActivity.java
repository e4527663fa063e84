/*
 * Lets the user choose a clip from a local video by dragging two pins on a range bar whose ticks
 * are whole seconds, preview around the pin they last moved, and then open TagsEditorActivity. The
 * range-bar listener records the pin indices and which pin moved. The play handlers read these to
 * seek, and a repeating handler check pauses playback. When the user continues with timing, the
 * chosen start and the clip length go forward as hh:mm:ss strings along with the video path.
 */
package com.rentevan.tubevideocutter;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.appyvet.rangebar.IRangeBarFormatter;
import com.appyvet.rangebar.RangeBar;
import com.rentevan.tubevideocutter.helper.PermissionsManager;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class VideoClipperActivity extends AppCompatActivity {

    public static final String TAG = "MyActivity";

    public static final String EXTRA_VIDEO_START_POINT = "video_start";
    public static final String EXTRA_VIDEO_END_POINT = "video_end";
    /**
     * Values for mostRecentlyChanged, which playVideo compares against to choose how to preview.
     */
    private static String RANGE_START = "start", RANGE_END = "end", RANGE_BOTH = "both";
    /**
     * Held by each screen. It starts empty, so playVideo plays normally until one of this
     * screen's pins moves.
     */
    private String mostRecentlyChanged = "";

    ImageButton playButton;
    ImageButton pauseButton;
    Button nextButton;
    Button skipButton;
    RangeBar rangeBar;
    VideoView videoView;

    String selectedVideoPath;
    /**
     * The pin indices from the previous listener call, kept boxed so each new call can compare
     * against them with equals and find which pin moved.
     */
    private Integer currentLeftPinIndex;
    private Integer currentRightPinIndex;

    /**
     * These stay null until the range-bar listener first fires, so launchNextActivityWithTiming
     * treats null as meaning the pins were never touched.
     */
    private String rangeBarLeftPinValue;
    private String rangeBarRightPinValue;

    /**
     * Pin positions in whole seconds; the bar starts at 0 and steps by 1, so an index equals its
     * second.
     */
    private int rangeBarLeftPinIndex;
    private int rangeBarRightPinIndex;

    private StartAppAd startAppAd = new StartAppAd(this);
    // Runs the preview checks; a new play press or the screen's end removes the earlier ones.
    private final Handler handler = new Handler();
    PermissionsManager permissionsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_clipper);

        // start app
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);

        // check permissions for external storage
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        permissionsManager = new PermissionsManager(this, permissions);
        if (!permissionsManager.checkPermission()) {
            // The request code comes back through onRequestPermissionsResult and is handed to the
            // permissions manager.
            ActivityCompat.requestPermissions(this, permissions, PermissionsManager.PERMISSION_REQUEST_CODE);
        }

        // allow back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get the video path from the last activity
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            if (extras == null) {
                selectedVideoPath = null;
            } else {
                // grab the path from the intent
                selectedVideoPath = extras.getString("video_path");
            }
        } else {
            // On recreation the path comes from the bundle written in onSaveInstanceState rather
            // than from the intent.
            selectedVideoPath = (String) savedInstanceState.getSerializable("video_path");
        }

        // instantiate UI objects
        videoView = (VideoView)this.findViewById(R.id.selectedVideoThumbNail);
        playButton = (ImageButton)this.findViewById(R.id.video_preview_button);
        playButton.setVisibility(View.VISIBLE);
        pauseButton = (ImageButton)this.findViewById(R.id.video_pause_button);
        pauseButton.setVisibility(View.INVISIBLE);
        nextButton= (Button)this.findViewById(R.id.next_button);
        skipButton = (Button)this.findViewById(R.id.skip_button);
        rangeBar = (RangeBar)findViewById(R.id.rangebar);

        // load video from path
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", selectedVideoPath);
    }

    private void initUI() {
        // load video from path
        videoView.setVideoPath(selectedVideoPath);
        videoView.setZOrderOnTop(true);

        // video as thumbnail
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(selectedVideoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        videoView.setBackground(bitmapDrawable);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The path is read as a local file to find the duration, which sizes the range bar.
        retriever.setDataSource(this, Uri.fromFile(new File(selectedVideoPath)));
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

        // The division happens on the long before widening to float, so the bar drops partial
        // seconds. For example, 65432 ms gives 65, and the right pin can reach 65.
        float videoDuration = Long.parseLong(duration)/1000;
        float rangeBarStart = 0;
        currentLeftPinIndex = 0;
        currentRightPinIndex = (int)videoDuration;
        rangeBarRightPinIndex = (int)videoDuration;
        rangeBarLeftPinIndex = 0;

        // init the range bar
        rangeBar.setTickStart(rangeBarStart);
        rangeBar.setTickEnd(videoDuration);
        rangeBar.setTickInterval(1);

        formatRangeBarString();
        listenForRangeBarChange();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        permissionsManager.handlePermissionResult(requestCode, grantResults);
    }

    private void formatRangeBarString() {
        rangeBar.setFormatter(new IRangeBarFormatter() {
            @Override
            public String format(String value) {
                // The pin label arrives as a whole-second string; it is turned into milliseconds
                // so TimeUnit can split it. For example, "125" becomes 125000 ms, which shows as
                // "2 min, 5 sec".
                Long seconds = Long.parseLong(value)*1000;
                String timeStr = String.format(Locale.UK, "%d min, %d sec",
                        TimeUnit.MILLISECONDS.toMinutes(seconds),
                        TimeUnit.MILLISECONDS.toSeconds(seconds) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(seconds))
                );

                return timeStr;
            }
        });
    }

    private void listenForRangeBarChange() {
        rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                // Compares the new indices with the previous ones to find which pin moved. For
                // example, going from 0/65 to 10/65 sets RANGE_START. A call where both changed,
                // or neither did, counts as RANGE_BOTH, and a later play press then plays
                // normally.
                if(currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_BOTH;
                } else if(!currentLeftPinIndex.equals(leftPinIndex) && currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_START;
                } else if(currentLeftPinIndex.equals(leftPinIndex) && !currentRightPinIndex.equals(rightPinIndex)) {
                    mostRecentlyChanged = RANGE_END;
                } else {
                    mostRecentlyChanged = RANGE_BOTH;
                }
                rangeBarLeftPinValue = leftPinValue;
                rangeBarRightPinValue = rightPinValue;

                rangeBarLeftPinIndex = leftPinIndex;
                rangeBarRightPinIndex = rightPinIndex;

                // Stored after the comparison so the next call compares against this position.
                currentLeftPinIndex = rangeBarLeftPinIndex;
                currentRightPinIndex = rangeBarRightPinIndex;
            }
        });
    }

    // Pass the start end points on to the next activity
    public void launchNextActivityWithTiming(View view) {
        long startAt;
        long endAt;
        // If the pins were never touched, the whole video is used, with its length in seconds
        // taken from the VideoView.
        if(rangeBarLeftPinValue == null || rangeBarRightPinValue == null) {
            startAt = 0;
            endAt = videoView.getDuration() / 1000;
        } else {
            startAt = rangeBarLeftPinIndex;
            endAt = rangeBarRightPinIndex;
            // From here on endAt is the clip length, not the right pin's time. For example, pins
            // at 70 and 200 send a start of "00:01:10" and an end of "00:02:10".
            endAt -= startAt;
        }

        // format into their corresponding hours, minutes and seconds
        int enHours = (int) endAt / 3600;
        int enMinutes = (int) (endAt % 3600) / 60;
        int enSeconds = (int) (endAt % 60);
        int stHours = (int) startAt / 3600;
        int stMinutes = (int) (startAt % 3600) / 60;
        int stSeconds = (int) (startAt % 60);

        String ss = String.format(Locale.UK, "%02d:%02d:%02d", stHours, stMinutes, stSeconds);
        String t = String.format(Locale.UK, "%02d:%02d:%02d", enHours, enMinutes, enSeconds);
        Intent intent = new Intent(this, TagsEditorActivity.class);
        intent.putExtra(EXTRA_VIDEO_START_POINT, ss);
        intent.putExtra(EXTRA_VIDEO_END_POINT, t);
        intent.putExtra("video_path", selectedVideoPath);
        startActivity(intent);

        startAppAd.showAd();
    }

    public void launchNextActivityWithoutTiming(View view) {
        Intent intent = new Intent(this, TagsEditorActivity.class);
        intent.putExtra("video_path", selectedVideoPath);
        startActivity(intent);
    }

    public void playVideo(View view) {
        long playDuration = 2000;
        // Drops any check loop left from an earlier press so only one loop pauses the video.
        handler.removeCallbacksAndMessages(null);
        if(mostRecentlyChanged.equals(RANGE_START)) {
            playVideoFromStart(playDuration);
        } else if(mostRecentlyChanged.equals(RANGE_END)) {
            playVideoToEnd(playDuration);
        } else {
            videoView.start();
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        }
    }

    public void pauseVideo(View view) {
        videoView.pause();
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }

    public void playVideoFromStart(final long playDuration) {
        // Pin times are seconds while seekTo takes milliseconds. At index 0 the seek is skipped,
        // so playback continues from its current spot.
        if(rangeBarLeftPinIndex != 0)
            videoView.seekTo(rangeBarLeftPinIndex*1000);
        videoView.start();
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);

        // Checks once a second and pauses once playback has run playDuration past the left pin.
        // For example, with the pin at 10 it pauses at or after 12000 ms, which can overshoot by
        // up to a second. The check keeps re-posting itself after pausing until playVideo or
        // onDestroy removes it.
        handler.post(new Runnable(){
            public void run(){
                int currentPosition = videoView.getCurrentPosition();
                long timeElapsed = currentPosition-rangeBarLeftPinIndex*1000;
                if(videoView.isPlaying() && timeElapsed >= playDuration) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                }
                handler.postDelayed(this, 1000);
            }
        });
    }

    public void playVideoToEnd(final long playDuration) {
        // The 1000L multiplier keeps the millisecond value a long. Playback starts playDuration
        // before the right pin; with the pin at 65 it seeks to 63000 and pauses at or after 65000.
        final long endPt = rangeBarRightPinIndex*1000L;
        videoView.seekTo((int)(endPt-playDuration));
        videoView.start();
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);

        handler.post(new Runnable(){
            public void run(){
                int currentPosition = videoView.getCurrentPosition();
                if(videoView.isPlaying() && currentPosition >= (int)endPt) {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                }
                handler.postDelayed(this, 1000);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen instead of navigating to a
            // parent.
            case android.R.id.home:
                finish();
                return true;
        }

        return (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onDestroy() {
        // Removes the self-reposting preview checks, which would otherwise keep calling into the
        // VideoView after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Lets the ad SDK handle the back press before the default back behaviour runs.
        startAppAd.onBackPressed();
        super.onBackPressed();
    }
}
