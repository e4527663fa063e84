/*
 * Cuts a video with FFmpeg and saves the result in the output folder. onCreate must read the
 * launch extras before initData, because initData uses the path, the clip points and the title to
 * build the command and the output path; listenForConvertButtonClick and initUI then use the views
 * that initData found. A Run click splits the command string into arguments and runs them. The
 * response handler shows a progress dialog. On success it writes tags to the output with
 * jaudiotagger, asks the media scanner to index it, offers to open it in a snackbar and, unless
 * turned off in preferences, posts a notification.
 */
package com.rentevan.tubevideocutter;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.rentevan.tubevideocutter.helper.PermissionsManager;
import com.startapp.android.publish.adsCommon.StartAppAd;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class ProcessorActivity extends AppCompatActivity {

    private static final String TAG = ProcessorActivity.class.getSimpleName();
    FFmpeg ffmpeg;
    private ProgressDialog progressDialog;
    TextView outputTV;

    TextView selectedVideoPathTV;
    /**
     * Full path of the input video; used for the command, the size shown in initUI and the default
     * output name.
     */
    String selectedVideoPath;

    TextView videoDurationTV;
    /**
     * Start and length arrive as strings and go into the command unchanged; a null start leaves
     * out both -ss and -t, so the whole video is copied.
     */
    private String clipperStartPoint;
    private String clipperEndPoint;

    private PermissionsManager permissionsManager;

    TextView runningCommandTV;
    String runningCommand;

    private SharedPreferences prefs;
    /**
     * Output folder plus clip name; shared by the command, tagging, media scan and both "open"
     * intents.
     */
    private String clipPath;

    //Metadata
    private String trackTitle;
    /**
     * These default to "" and trackTitle to null when the launch extras carry no tags; a null
     * trackTitle makes the output keep the input video's file name.
     */
    private String albumTitle = "";
    private String artistName = "";
    private String trackNumber = "";
    private String trackGenre = "";
    private String albumYear = "";
    private String coverArtPath = "";

    private Button runButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_processor);

        //Toolbar stuff
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present for the
        // Up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Permission
        final String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        permissionsManager = new PermissionsManager(this, permissions);
        // The screen carries on whether or not the permission is held; the request result is
        // handled by PermissionsManager.
        if(!permissionsManager.checkPermission())
            ActivityCompat.requestPermissions(this, permissions, PermissionsManager.PERMISSION_REQUEST_CODE);

        //Preferences
        prefs = getSharedPreferences("com.rentevan.tubevideocutter", MODE_PRIVATE);

        ffmpeg = FFmpeg.getInstance(this);
        // On a fresh start every value comes from the launch extras; after recreation only the
        // video path is restored, so the command then has no clip points and the output takes the
        // video's name.
        if(savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            getDataFromExtras(extras);
        }
        else {
            // Reads back the String stored by onSaveInstanceState under the same key.
            selectedVideoPath = (String)savedInstanceState.getSerializable("video_path");
        }
        initData();
        loadFFmpegBinary();
        listenForConvertButtonClick();
        initUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("video_path", selectedVideoPath);
    }

    private void initData()
    {
        outputTV = (TextView)findViewById(R.id.ffmpeg_operation_output);
        selectedVideoPathTV = (TextView)findViewById(R.id.selected_video_path);
        runningCommandTV = (TextView)findViewById(R.id.running_command);
        videoDurationTV = (TextView)findViewById(R.id.selected_video_duration);
        runButton = (Button)findViewById(R.id.run_button);

        // Takes the text after the last '/', e.g. "/sdcard/DCIM/trip.mp4" gives "trip.mp4"; with
        // no '/', lastIndexOf returns -1 and the whole string is kept.
        String actualVideoName = selectedVideoPath.substring
                (selectedVideoPath.lastIndexOf("/") + 1);

        // A title "Song" gives "Song.mp4"; with no title the input name is reused, e.g.
        // "trip.mp4".
        String clip_name = trackTitle == null ? actualVideoName :
                trackTitle + ".mp4" ;
        String outputPath = getAudioOutputFolder();
        // The folder already ends in '/', e.g. ".../Music/" + "trip.mp4".
        clipPath = outputPath + clip_name;
        // Paths are wrapped in double quotes so that spaces survive the split in the click
        // handler. ffmpeg reads the value after -t as a duration from the -ss point; without clip
        // points (Skip) both are left out and the whole video is copied. -c copy copies the
        // streams without re-encoding.
        runningCommand = "-i " + "\"" + selectedVideoPath + "\" "
                + (clipperStartPoint == null ? "" : " -ss " + clipperStartPoint
                + " -t " + clipperEndPoint)
                + " -async 1"
                + " -c copy "
                + "\"" + clipPath + "\"";
    }

    /**
     * Called only after the tags are written, so the scan indexes the tagged file.
     */
    private void forceRescan()
    {
        //Inform MediaScanner (Android Files App) of the new clip
        File clipFile = new File(clipPath);
        Uri contentUri = Uri.fromFile(clipFile);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        permissionsManager.handlePermissionResult(requestCode, grantResults);
    }

    private String getAudioOutputFolder()
    {
        //Output folder saved in prefs, or the default one
        String audioOutputFolder = null;
        if(prefs != null)
        {
            // The saved folder wins; the public Music directory is used when none is stored.
            audioOutputFolder = prefs.getString
                    ("com.rentevan.tubevideocutter.DEFAULT_MUSIC_FOLDER", FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);
        }
        else
            audioOutputFolder = FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER;
        // The trailing '/' lets callers append a file name directly.
        return audioOutputFolder + "/";
    }

    private void listenForConvertButtonClick()
    {
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //Split the command into arguments, keeping quoted paths together
                List<String> command = new ArrayList<String>();
                // Each token is either a run that starts with a non-quote character and goes up to
                // the next whitespace, or a quoted run that ends at the nearest closing quote;
                // trailing whitespace is skipped. Quotes are then stripped, e.g. -i "/a b/v.mp4"
                // -c copy gives [-i, /a b/v.mp4, -c, copy].
                Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(runningCommand);
                while (m.find())
                    command.add(m.group(1).replace("\"", ""));
                // The array is sized to the list, so it contains exactly the split tokens.
                String[] commandArgs = command.toArray(new String [command.size()]);

                // Hidden while the command runs, so it cannot start twice; shown again when it
                // finishes, or at once when another command is still running.
                runButton.setVisibility(View.INVISIBLE);

                execFFmpegCommand(commandArgs);
            }
        });
    }

    private void getDataFromExtras(Bundle extras)
    {
        if(extras == null)
        {
            selectedVideoPath= null;
        }
        else
        {
            // These keys are written by the caller; when has_tags is false, the tag fields keep
            // their defaults.
            selectedVideoPath = extras.getString("video_path");
            clipperStartPoint = extras.getString("video_start");
            clipperEndPoint = extras.getString("video_end");
            boolean hasMetadata = extras.getBoolean("has_tags");
            if(hasMetadata)
            {
                trackTitle = extras.getString("track_title");
                albumTitle = extras.getString("album_title");
                artistName = extras.getString("artist_name");
                albumYear = extras.getString("album_year");
                trackNumber = extras.getString("track_number");
                trackGenre = extras.getString("genre");
                coverArtPath = extras.getString("cover_art_path");
            }
        }
    }

    private void initUI()
    {
        // File.length gives 0 for a file that cannot be found, which shows as "0 MB".
        File vid = new File(selectedVideoPath);
        long video_length = vid.length();
        DecimalFormat df = new DecimalFormat("#.##");
        // For example, 5,500,000 / 1,048,576 = 5.245..., so the text shows "5.25 MB".
        String video_length_in_mb = df.format(video_length / (1024.0 * 1024));
        selectedVideoPathTV.setText(selectedVideoPath);
        String human_readable_len = video_length_in_mb + " MB";
        videoDurationTV.setText(human_readable_len);

        // Not cancelable, so the user cannot dismiss it while FFmpeg runs; it is shown in onStart
        // and dismissed in onFinish.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Conversion in progress...");
        progressDialog.setCancelable(false);
    }

    /**
     * Failure is reported by a toast whether it comes through the callback or as an exception.
     */
    private void loadFFmpegBinary()
    {
        try
        {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    reportUnsupportedException();
                }
            });
        }
        catch (FFmpegNotSupportedException e) {
            reportUnsupportedException();
        }
    }

    private void execFFmpegCommand(final String[] command)
    {
        try {
            // The library calls onStart first, then onProgress for output lines, then onSuccess or
            // onFailure, and onFinish last.
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Snackbar.make(
                            findViewById(R.id.processor_activity_parent),
                            "Conversion Failed",
                            Snackbar.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onSuccess(String s) {
                    // Tags are written before the media scan so that the indexed file already
                    // carries them.
                    setMetaTags(clipPath);
                    forceRescan();

                    //Show the user a UI to playback the new clip
                    Snackbar snackbar = Snackbar.make(
                            findViewById(R.id.processor_activity_parent),
                            "Conversion complete",
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction("OPEN", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Open the new video clip for playback
                                    File file = new File(clipPath);
                                    Intent videoIntent = new Intent();
                                    videoIntent.setAction(Intent.ACTION_VIEW);
                                    videoIntent.setDataAndType(Uri.fromFile(file), "video/*");
                                    startActivityForResult(videoIntent, 10);
                                }
                            }).setActionTextColor(Color.CYAN);
                    snackbar.show();
                    // Notifications default to on when the show_noti preference has never been
                    // set.
                    boolean canNotify = true;
                    if(prefs != null)
                        canNotify = prefs.getBoolean("show_noti", true);
                    if (canNotify)
                        ProcessorActivity.this.notifyCompletion(null);
                }

                @Override
                public void onProgress(String s) {
                    // Each ffmpeg output line replaces the dialog message, so only the latest line
                    // is visible.
                    progressDialog.setMessage("Progress: " + s);
                }

                @Override
                public void onStart() {
                    progressDialog.setMessage("Processing...");
                    progressDialog.show();
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                    // Brings back the Run button that the click handler hid, after both success
                    // and failure.
                    runButton.setVisibility(View.VISIBLE);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // FFmpeg is already running: Run can be pressed again later
            runButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the finished clip, sets the text tags and the cover, then commits. Any exception, from
     * reading the file to the commit, is caught and ends tagging, leaving the clip as FFmpeg wrote
     * it.
     */
    private void setMetaTags(String fullClipPath)
    {
        try {
            AudioFile f = AudioFileIO.read(new File(fullClipPath));
            Tag tag = f.getTag();
            tag.setField(FieldKey.ARTIST, artistName);
            tag.setField(FieldKey.TITLE, trackTitle);
            tag.setField(FieldKey.TRACK, trackNumber);
            tag.setField(FieldKey.ALBUM, albumTitle);
            tag.setField(FieldKey.GENRE, trackGenre);
            tag.setField(FieldKey.YEAR, albumYear);
            setAlbumImage(tag);
            f.commit();

        }catch(Exception ex)
        {

        }
    }

    /**
     * Runs only when a cover path is set; an exception thrown here reaches setMetaTags before
     * commit, so none of the text tags are saved either.
     */
    private void setAlbumImage(Tag metaTag) throws Exception
    {
        if (this.coverArtPath != null) {
            Artwork artwork = ArtworkFactory.createArtworkFromFile(new File(this.coverArtPath));
            metaTag.addField(artwork);
            metaTag.setField(artwork);
        }
    }

    private void reportUnsupportedException()
    {
        // Uses the application context, so the toast does not hold a reference to this activity.
        Toast.makeText(getApplicationContext(), "Operation not supported", Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        boolean retVal = true;

        switch (id)
        {
            // The toolbar's Up arrow closes this screen and returns to the one below it.
            case android.R.id.home: //up navigation
                this.finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    //Notifications
    public void notifyCompletion(View view) {

        // This is the icon to use on the notification
        int notificationIcon = R.drawable.ic_notification;

        //Open the new video clip for playback
        File file = new File(clipPath);
        // Same viewer intent as the snackbar's OPEN action, fired from the notification body or
        // its Open button.
        Intent videoIntent = new Intent();
        videoIntent.setAction(Intent.ACTION_VIEW);
        videoIntent.setDataAndType(Uri.fromFile(file), "video/*");

        // Pending intent to start intent
        PendingIntent conversionFinishedIntent = PendingIntent.getActivity(
                this, // Launch this activity from...
                0, // ...with request code 0
                videoIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // A fixed id, so each new completion replaces the earlier notification; the Dismiss intent
        // carries the same id for NotificationActivity to cancel.
        int notificationID = 100;

        // Create pending intent to cancel the notification
        PendingIntent dismissIntent = NotificationActivity.getDismissIntent(notificationID, this);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle("Video Cutter")
                .setContentText("Conversion complete")
                .setContentIntent(conversionFinishedIntent)
                .setSmallIcon(notificationIcon)
                .addAction(R.drawable.ic_play_circle_filled_white_18dp, "Open", conversionFinishedIntent) //video clipper
                .addAction(R.drawable.ic_close_white_18dp, "Dismiss", dismissIntent)
                .setAutoCancel(true);

        // Get a NotificationManager
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_AUTO_CANCEL removes the notification when it is tapped; FLAG_INSISTENT keeps
        // repeating its sound until it is cancelled or the notification shade is opened.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        manager.notify(notificationID, notification);
    }
    /**
     * The ad SDK's back handling runs first, then the default back behaviour finishes the screen.
     */
    @Override
    public void onBackPressed() {
        // Show an Interstitial ad
        startAppAd.onBackPressed();
        super.onBackPressed();
    }

    /** StartAppAd object declaration */
    private StartAppAd startAppAd = new StartAppAd(this);
}
