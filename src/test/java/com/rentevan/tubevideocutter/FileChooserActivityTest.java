/*
 * Drives the launcher screen through its start, permission refusal, item tap, pull and menu
 * refresh, its menu entries and back press. startApp launches the app the way the launcher would,
 * with permission granted and two videos indexed, and waits until the list has loaded. The ad SDK
 * calls are checked through the order of its log entries.
 */
package com.rentevan.tubevideocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Robolectric runs the activities on the JVM with shadowed platform classes.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /** The app's start: the launcher activity, storage permission granted, two videos on the device. */
    static FileChooserActivity startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before launch, so the activity goes straight to loading instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Device.addVideo("beach.mp4", 1048576L);
        Device.addVideo("zoo.mp4", 2097152L);
        // Starting from the package's launch intent also checks that the manifest's launcher is
        // FileChooserActivity, because the cast below would fail otherwise.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The empty-list text is hidden once the background load has delivered rows.
        Device.waitFor(() -> activity.findViewById(R.id.video_list_empty_tv).getVisibility() == View.GONE);
        return (FileChooserActivity) activity;
    }

    @Test
    public void startListsTheDeviceVideos() throws Exception {
        FileChooserActivity activity = startApp();
        // The first two log entries under the ad SDK's tag show its init and splash calls in that
        // order.
        assertEquals("init YOUR_STARTAPP_APP_ID", ShadowLog.getLogsForTag("StartApp").get(0).msg);
        assertEquals("showSplash", ShadowLog.getLogsForTag("StartApp").get(1).msg);
        assertNotNull(activity.getSupportActionBar());

        ListView list = (ListView) activity.findViewById(R.id.video_list);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            String size = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
            System.out.println("Listed: " + name + " (" + size + ")");
            // zoo.mp4 was added last yet comes first, so the order comes from the query's sort and
            // not from the names.
            assertEquals(i == 0 ? "zoo.mp4" : "beach.mp4", name);
            // Sizes use decimal megabytes: 2097152 bytes is 2.097 MB, shown as "2.10 MB", and
            // 1048576 shows as "1.05 MB".
            assertEquals(i == 0 ? "2.10 MB" : "1.05 MB", size);
        }
    }

    @Test
    public void refusedStoragePermissionIsToldAndNoListIsBuilt() {
        // No permission is granted here, so setup makes the activity request it.
        FileChooserActivity activity = Robolectric.buildActivity(FileChooserActivity.class).setup().get();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Replies to that request with a refusal, as the system would.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_refused), ShadowToast.getTextOfLatestToast());
        // No adapter means the refused path never queried the media index.
        assertNull(((ListView) activity.findViewById(R.id.video_list)).getAdapter());
    }

    @Test
    public void tapOpensTheClipScreenWithThePathAndAsksForAnAd() throws Exception {
        FileChooserActivity activity = startApp();
        ListView list = (ListView) activity.findViewById(R.id.video_list);
        // Position 1 is beach.mp4, given the order checked above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
        Intent clipper = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoClipperActivity.class.getName(), clipper.getComponent().getClassName());
        assertTrue(clipper.getStringExtra("video_path").contains("/beach"));
        // The third log entry shows that the tap also asked for an ad.
        assertEquals("showAd", ShadowLog.getLogsForTag("StartApp").get(2).msg);
    }

    @Test
    public void refreshFromTheMenuAndByPullingStopsTheSpinner() throws Exception {
        FileChooserActivity activity = startApp();
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_to_refresh_videos);
        // A drag from y 10 down to 400 in steps of 20 is far enough for the layout to start
        // refreshing.
        refresher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20)
            refresher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        refresher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(refresher.isRefreshing());
        // The spinner's animation, which the host does not run, hands the pull to the listener when it ends.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        // Runs the work the listener posted, which turns the spinner off.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresher.isRefreshing());

        // The spinner is turned on by hand, so only the menu's refresh can turn it off again.
        refresher.setRefreshing(true);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresher.isRefreshing());
    }

    /**
     * Clicks a menu item and returns the intent it started, or null if none was started.
     */
    private static Intent menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuOpensSettingsConvertedAudioPolicyRateUsAndEmail() throws Exception {
        FileChooserActivity activity = startApp();
        assertEquals(SettingsActivity.class.getName(), menu(activity, R.id.action_settings).getComponent().getClassName());
        assertEquals(ConvertedAudioActivity.class.getName(), menu(activity, R.id.action_converterd_audio).getComponent().getClassName());
        assertEquals(Uri.parse("https://apps.example/privacy-policy"), menu(activity, R.id.action_policy).getData());

        Uri market = Uri.parse("market://details?id=com.rentevan.tubevideocutter");
        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.rentevan.tubevideocutter");
        // With activity checking on, startActivity throws when nothing resolves the intent, which
        // lets rate-us choose between the store link and the web link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        // While only the web link resolves, rate-us opens the web page.
        assertEquals(web, menu(activity, R.id.action_rateus).getData());
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), browser);
        // Once the store link also resolves, it is preferred.
        assertEquals(market, menu(activity, R.id.action_rateus).getData());
        // Turned off again so the email chooser below is not blocked.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Intent chooser = menu(activity, R.id.action_email);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real mail intent, which is checked next.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("contact@apps.example", email.getData().getSchemeSpecificPart());
        assertEquals("TubeVideo Cutter", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backLetsTheAdSdkSeeItThenCloses() throws Exception {
        FileChooserActivity activity = startApp();
        // The back press must first reach the ad SDK, which logs it, and then finish the activity.
        activity.onBackPressed();
        assertEquals("onBackPressed", ShadowLog.getLogsForTag("StartApp").get(2).msg);
        assertTrue(activity.isFinishing());
    }
}
