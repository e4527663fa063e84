/*
 * Sets the output folder and notification switch on the real settings screen, then checks that the
 * processor writes into that folder without notifying. It also checks that ConvertedAudioActivity
 * lists the folder and opens a file. chooseOnSettingsScreen writes through the preferences, so the
 * other screens see the values only because they read the same preferences file.
 */
package com.rentevan.tubevideocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Sets the output folder and the notification switch on the settings screen. */
    static File chooseOnSettingsScreen(boolean showNotification) throws Exception {
        // A fresh temp folder, so only files made by this test are listed.
        File folder = Files.createTempDirectory("output").toFile();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsActivity puts its fragment in the content view, so it is found by that id.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) fragment.findPreference("com.rentevan.tubevideocutter.DEFAULT_MUSIC_FOLDER")).setText(folder.getPath());
        ((SwitchPreference) fragment.findPreference("show_noti")).setChecked(showNotification);
        return folder;
    }

    @Test
    public void processorUsesTheOutputFolderAndNotificationSwitch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The switch is off, so a finished run must post no notification.
        File folder = chooseOnSettingsScreen(false);
        File video = Device.video(5, true);
        ProcessorActivityTest.run(TagsEditorActivityTest.tagsEditor(TagsEditorActivityTest.clip(video.getPath(), null, null), R.id.skip_button));
        assertTrue(new File(folder, video.getName()).isFile());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Size 0 means nothing at all was posted.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void convertedAudioListsTheOutputFolderAndOpensAClip() throws Exception {
        File clip = new File(chooseOnSettingsScreen(true), "Sunset.mp4");
        // An empty file is enough, since the list shows names and does not read contents.
        assertTrue(clip.createNewFile());
        ConvertedAudioActivity converted = Robolectric.buildActivity(ConvertedAudioActivity.class).setup().get();
        ListView list = (ListView) converted.findViewById(R.id.converted_audio_list);
        assertEquals(1, list.getAdapter().getCount());
        // The row root is the TextView itself, because the list uses the platform's one-line item.
        assertEquals("Sunset.mp4", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        // A null view is fine because the listener uses only the position.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(converted).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/*", open.getType());
        assertEquals(Uri.fromFile(clip), open.getData());
    }
}
