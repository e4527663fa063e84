package com.rentevan.tubevideocutter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /** The app's start: the launcher activity, storage permission granted, two videos on the device. */
    static Activity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Device.waitFor(() -> activity.findViewById(R.id.video_list_empty_tv).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void startListsTheDeviceVideos() throws Exception {
        Device.addVideo("beach.mp4", 1048576L);
        Device.addVideo("zoo.mp4", 2097152L);
        Activity activity = startApp();

        ListView list = (ListView) activity.findViewById(R.id.video_list);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            String size = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
            System.out.println("Listed: " + name + " (" + size + ")");
            assertEquals(i == 0 ? "zoo.mp4" : "beach.mp4", name);
            assertEquals(i == 0 ? "2.10 MB" : "1.05 MB", size);
        }
    }
}
