package com.rentevan.tubevideocutter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files in the output folder; tapping one opens it for playback.
 */
public class ConvertedAudioActivity extends AppCompatActivity {

    ListView convertedList;
    /**
     * Kept parallel to the adapter's name list, so a row position picks the file shown in that
     * row.
     */
    private List<File> convertedFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converted_audio);

        // Reads the folder from the file that SettingsActivity's preference screen writes to; if
        // nothing was saved, it falls back to the app's default output folder.
        String outputFolder = getSharedPreferences(SettingsActivity.PREFS_NAME, MODE_PRIVATE).getString
                ("com.rentevan.tubevideocutter.DEFAULT_MUSIC_FOLDER", FileChooserActivity.APP_DEFAULT_OUTPUT_FOLDER);
        List<String> names = new ArrayList<String>();
        // listFiles returns null when the folder is missing or is not a directory, and the list is
        // then simply empty.
        File[] files = new File(outputFolder).listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are skipped in both lists together, so the two lists never drift
                // apart.
                if (file.isFile()) {
                    convertedFiles.add(file);
                    names.add(file.getName());
                }
            }
        }

        convertedList = (ListView)findViewById(R.id.converted_audio_list);
        convertedList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        convertedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent videoIntent = new Intent(Intent.ACTION_VIEW);
                videoIntent.setDataAndType(Uri.fromFile(convertedFiles.get(position)), "video/*");
                startActivity(videoIntent);
            }
        });
    }
}
