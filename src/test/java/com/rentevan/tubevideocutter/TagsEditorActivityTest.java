/*
 * Covers the tags editor's hand-over to ProcessorActivity. clip builds the intent that the clip
 * screen would send, and tagsEditor types into the fields, presses a button and returns the
 * started intent. ProcessorActivityTest and SettingsActivityTest reuse both helpers to produce
 * their processor intents.
 */
package com.rentevan.tubevideocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TagsEditorActivityTest {

    /**
     * Same order as the tags in TagsEditorActivity, so typed values fill title, album, artist,
     * year, track, genre and cover in turn.
     */
    static final int[] FIELDS = {R.id.track_title_et, R.id.album_title_et, R.id.artist_name_et,
            R.id.album_year_et, R.id.track_number_et, R.id.genre_et, R.id.cover_art_path_et};

    /** The clip screen's hand-over: the path and, unless skipped, the clip's start and length. */
    static Intent clip(String path, String start, String length) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagsEditorActivity.class).putExtra("video_path", path);
        // A null start leaves out both start and end, meaning the whole video; the length is
        // stored under "video_end".
        return start == null ? intent : intent.putExtra("video_start", start).putExtra("video_end", length);
    }

    /** Opens the tags editor with the clip, types into its fields in order, presses the button; returns what it starts. */
    static Intent tagsEditor(Intent clip, int buttonId, String... typed) {
        TagsEditorActivity editor = Robolectric.buildActivity(TagsEditorActivity.class, clip).setup().get();
        // Fewer values than fields leave the rest empty; more than seven would go past the end of
        // FIELDS.
        for (int i = 0; i < typed.length; i++)
            ((EditText) editor.findViewById(FIELDS[i])).setText(typed[i]);
        editor.findViewById(buttonId).performClick();
        // Null if the button started nothing, for example when the title is empty.
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void nextHandsOnTheTagsAndTheClip() {
        String[] typed = {"Sunset", "Summer", "The Band", "2019", "3", "Pop", "/sdcard/cover.png"};
        Intent next = tagsEditor(clip("/sdcard/a.mp4", "00:00:10", "00:01:05"), R.id.next_button, typed);
        assertEquals(ProcessorActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("has_tags", false));
        assertEquals("/sdcard/a.mp4", next.getStringExtra("video_path"));
        assertEquals("00:00:10", next.getStringExtra("video_start"));
        assertEquals("00:01:05", next.getStringExtra("video_end"));
        // The keys are the literal values of the EXTRA_ constants, so a renamed constant value
        // fails here.
        String[] keys = {"track_title", "album_title", "artist_name", "album_year", "track_number", "genre", "cover_art_path"};
        for (int i = 0; i < keys.length; i++)
            assertEquals(typed[i], next.getStringExtra(keys[i]));
    }

    @Test
    public void emptyTitleIsRefusedOnTheField() {
        // Only the album is typed, so the title field is empty.
        TagsEditorActivity editor = Robolectric.buildActivity(TagsEditorActivity.class, clip("/sdcard/a.mp4", null, null)).setup().get();
        ((EditText) editor.findViewById(R.id.album_title_et)).setText("Summer");
        editor.findViewById(R.id.next_button).performClick();
        // Nothing is started and the error sits on the title field.
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertNotNull(((EditText) editor.findViewById(R.id.track_title_et)).getError());
    }

    @Test
    public void skipHandsOnTheClipWithoutTags() {
        // "Sunset" is typed but Skip ignores it, so no title extra is sent.
        Intent next = tagsEditor(clip("/sdcard/a.mp4", "00:00:10", "00:01:05"), R.id.skip_button, "Sunset");
        assertFalse(next.getBooleanExtra("has_tags", true));
        assertEquals("00:00:10", next.getStringExtra("video_start"));
        assertNull(next.getStringExtra("track_title"));
    }
}
