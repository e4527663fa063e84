/*
 * Collects the music tags for a clip from seven text fields and starts ProcessorActivity. Both
 * buttons build the intent through processorIntent, which copies every extra this screen was
 * started with and sets a has-tags flag. Next also adds the tag extras, and Skip adds none. The
 * extra keys below are the contract that ProcessorActivity reads.
 */
package com.rentevan.tubevideocutter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Takes the music tags for the clip. Next hands them to ProcessorActivity with the clip extras
 * from VideoClipperActivity; Skip hands on the clip extras alone.
 */
public class TagsEditorActivity extends AppCompatActivity {

    /**
     * Read by ProcessorActivity to decide whether to look for the tag extras at all; it is true
     * only for Next.
     */
    public static final String EXTRA_HAS_TAGS = "has_tags";
    public static final String EXTRA_TRACK_TITLE = "track_title";
    public static final String EXTRA_ALBUM_TITLE = "album_title";
    public static final String EXTRA_ARTIST_NAME = "artist_name";
    public static final String EXTRA_ALBUM_YEAR = "album_year";
    public static final String EXTRA_TRACK_NUMBER = "track_number";
    public static final String EXTRA_GENRE = "genre";
    public static final String EXTRA_COVER_ART_PATH = "cover_art_path";

    EditText trackTitleET;
    EditText albumTitleET;
    EditText artistNameET;
    EditText albumYearET;
    EditText trackNumberET;
    EditText genreET;
    EditText coverArtPathET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_editor);

        trackTitleET = (EditText)findViewById(R.id.track_title_et);
        albumTitleET = (EditText)findViewById(R.id.album_title_et);
        artistNameET = (EditText)findViewById(R.id.artist_name_et);
        albumYearET = (EditText)findViewById(R.id.album_year_et);
        trackNumberET = (EditText)findViewById(R.id.track_number_et);
        genreET = (EditText)findViewById(R.id.genre_et);
        coverArtPathET = (EditText)findViewById(R.id.cover_art_path_et);
    }

    public void launchProcessorWithTags(View view) {
        String trackTitle = trackTitleET.getText().toString();
        // The title names the output file, so an empty one would give ".mp4".
        if (trackTitle.trim().isEmpty()) {
            trackTitleET.setError(getString(R.string.track_title_required));
            return;
        }
        // The clip extras are copied first and the tags added after, so a tag key already in the
        // incoming intent is overwritten by the typed value.
        Intent intent = processorIntent(true);
        intent.putExtra(EXTRA_TRACK_TITLE, trackTitle);
        // The optional fields are passed even when empty, as "" rather than left out.
        intent.putExtra(EXTRA_ALBUM_TITLE, albumTitleET.getText().toString());
        intent.putExtra(EXTRA_ARTIST_NAME, artistNameET.getText().toString());
        intent.putExtra(EXTRA_ALBUM_YEAR, albumYearET.getText().toString());
        intent.putExtra(EXTRA_TRACK_NUMBER, trackNumberET.getText().toString());
        intent.putExtra(EXTRA_GENRE, genreET.getText().toString());
        // ProcessorActivity adds a cover only when the path is present.
        String coverArtPath = coverArtPathET.getText().toString();
        if (!coverArtPath.isEmpty())
            intent.putExtra(EXTRA_COVER_ART_PATH, coverArtPath);
        startActivity(intent);
    }

    /**
     * Does no title check and adds no tag extras, so the output keeps the video's own file name.
     */
    public void launchProcessorWithoutTags(View view) {
        startActivity(processorIntent(false));
    }

    private Intent processorIntent(boolean hasTags) {
        Intent intent = new Intent(this, ProcessorActivity.class);
        // Passes on "video_path", "video_start" and "video_end" as they came.
        intent.putExtras(getIntent());
        // Set after the copy, so it always replaces any "has_tags" that was in the incoming
        // intent.
        intent.putExtra(EXTRA_HAS_TAGS, hasTags);
        return intent;
    }
}
