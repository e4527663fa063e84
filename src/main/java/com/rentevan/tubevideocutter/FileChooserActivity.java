/*
 * Lists the device's videos from the media store in a pull-to-refresh list and opens the clipper
 * screen with the chosen video's file path. onCreate starts the ad SDK and its splash, sets up the
 * toolbar, then checks storage write permission: when it is already held the list is built at
 * once, otherwise the permission is requested and the result is handed to PermissionsManager. The
 * list is filled by VideoFetcherTask, which queries in the background and stores the result in
 * videosCursor. The click handler reads that cursor by position, and onDestroy closes it. The
 * options menu opens other screens, the policy page, the store listing or a mail app.
 */
package com.rentevan.tubevideocutter;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevan.tubevideocutter.helper.PermissionsManager;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.ads.splash.SplashConfig;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class FileChooserActivity extends AppCompatActivity {

	/**
	 * Full path of the public Music directory, read once when the class loads; ProcessorActivity
	 * falls back to it when no output folder is saved in its preferences.
	 */
	public static final String APP_DEFAULT_OUTPUT_FOLDER = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).toString();

	//Key to pass through intent
	public static final String EXTRA_FULL_VIDEO_PATH = "video_path";

	private SwipeRefreshLayout refresher;

	TextView emptyVideoList;

	ListView videoList;

	private VideoAdapter videoAdapter;

	/**
	 * Cursor delivered by the last finished VideoFetcherTask; list positions map one to one onto
	 * its rows, so the click handler reads the video path from it.
	 */
	private Cursor videosCursor;

	private VideoFetcherTask fetcherTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
		/** create the Splash providing theme, appName, logo and orientation */
		StartAppAd.showSplash(this, savedInstanceState,
				new SplashConfig()
						.setTheme(SplashConfig.Theme.ASHEN_SKY)
						.setAppName("Tube Video Cutter")
						.setLogo(R.mipmap.ic_launcher)
						.setOrientation(SplashConfig.Orientation.PORTRAIT)
		);

		setContentView(R.layout.activity_file_chooser);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//Permission
		final String[] permissions = {
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		permissionsManager = new PermissionsManager(this, permissions);
		// The list is built here only when the permission is already granted; otherwise the
		// request result goes through onRequestPermissionsResult to PermissionsManager.
		if(!permissionsManager.checkPermission())
			ActivityCompat.requestPermissions(this, permissions, PermissionsManager.PERMISSION_REQUEST_CODE);
		else
			initVideoListUI();
	}

	private void initVideoListUI()
	{
		emptyVideoList = (TextView)findViewById(R.id.video_list_empty_tv);
		videoList = (ListView) findViewById(R.id.video_list);

		// The adapter starts with no cursor, so the list is empty until the fetch task delivers
		// one in onPostExecute.
		videoAdapter = new VideoAdapter(this, null);
		videoList.setAdapter(videoAdapter);
		videoList.setOnItemClickListener(onMediaItemClick());

		//Pulldown refresher
		refresher = (SwipeRefreshLayout) findViewById(R.id.swipe_to_refresh_videos);
		// The layout lookup can return null, in which case the list works without pull-to-refresh.
		if(refresher != null) {
			refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshVideoList();
				}
			});
			refresher.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorHyperLink, R.color.colorAccent);
		}

		fetcherTask = new VideoFetcherTask();
		// The two integers reach doInBackground, which does not read them; the task is started
		// once per call to initVideoListUI.
		fetcherTask.execute(1, 0);
	}

	/**
	 * Only clears the refresh spinner: it does not start a new VideoFetcherTask, so the list keeps
	 * the cursor it already has.
	 */
	private void refreshVideoList()
	{
		// The Handler is bound to the main thread's looper, so the Runnable runs after the current
		// callback returns.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				if(refresher != null)
					refresher.setRefreshing(false);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		permissionsManager.handlePermissionResult(requestCode, grantResults);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_file_chooser, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Every item handled in the switch reports true; unknown items fall to the superclass.
		boolean retVal = true;
		switch (id) {
			case R.id.action_settings:
				Intent i = new Intent(this, SettingsActivity.class);
				startActivity(i);
				break;
			case R.id.action_converterd_audio:
				Intent intent = new Intent(this, ConvertedAudioActivity.class);
				startActivity(intent);
				break;
			case R.id.action_refresh:
				refreshVideoList();
				break;
			case R.id.action_policy:
				String url = "https://apps.example/privacy-policy";
				Intent intentUsePolicy = new Intent(Intent.ACTION_VIEW);
				intentUsePolicy.setData(Uri.parse(url));
				startActivity(intentUsePolicy);
				break;
			// The market: scheme is handled by an installed store app; if none can take it,
			// ActivityNotFoundException is caught and the same listing is opened as a web page.
			case R.id.action_rateus:
				final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}
				break;
			case R.id.action_email:
				// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email,
				// with subject and body filled in.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto","contact@apps.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TubeVideo Cutter");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "Body");
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}


	/**
	 * Runs the media store video query off the main thread and hands the cursor to the list on the
	 * main thread.
	 */
	public class VideoFetcherTask extends AsyncTask<Integer, Integer, Cursor>
	{
		private CursorLoader videoLoader;
		/**
		 * The DATA column holds the file path that the click handler passes on; the other columns
		 * are for the list rows.
		 */
		String[] projections = {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.DISPLAY_NAME,
				MediaStore.Video.Media.SIZE
		};

		@Override
		protected void onPreExecute()
		{
			// Built in onPreExecute, on the main thread, with no selection, so every video in
			// external storage is returned, sorted by display name from Z to A, e.g. "b.mp4"
			// before "a.mp4".
			videoLoader = new CursorLoader
					(
							FileChooserActivity.this,
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							projections,
							null,
							null, // Selection args (none).
							"_display_name DESC" // Sort order. DESC is for descending
					);
		}

		@Override
		public Cursor doInBackground(Integer... params)
		{
			// Runs the query directly, without a LoaderManager; the result can be null.
			return videoLoader.loadInBackground();
		}

		@Override
		protected void onPostExecute(Cursor cursor)
		{
			super.onPostExecute(cursor);
			videosCursor = cursor;
			if(emptyVideoList !=  null)
				emptyVideoList.setVisibility(cursor != null && cursor.getCount() > 0 ? View.GONE : View.VISIBLE);
			videoAdapter.changeCursor(cursor);
			videoAdapter.notifyDataSetChanged();
		}
	}

	private AdapterView.OnItemClickListener onMediaItemClick()
	{
		return new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,
									View view, int position, long id)
			{
				// Moves the shared cursor to the tapped row; getColumnIndexOrThrow finds DATA
				// because it is in the task's projection.
				videosCursor.moveToPosition(position);
				int column_index = videosCursor.getColumnIndexOrThrow
						(MediaStore.Video.Media.DATA);
				String path = videosCursor.getString(column_index);
				Intent iVideoClipper = new Intent(FileChooserActivity.this, VideoClipperActivity.class);
				iVideoClipper.putExtra(EXTRA_FULL_VIDEO_PATH, path);
				startActivity(iVideoClipper);
				/** show the Ad after activity launched */
				startAppAd.showAd();
			}
		};
	}
	PermissionsManager permissionsManager;
	private StartAppNativeAd startAppNativeAd = new StartAppNativeAd(this);
	private NativeAdDetails nativeAd = null;
	private ImageView imgFreeApp = null;
	private TextView txtFreeApp = null;

	@Override
	protected void onDestroy() {
		// The adapter shows this cursor; it is closed with the screen.
		if(videosCursor != null)
			videosCursor.close();
		super.onDestroy();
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
