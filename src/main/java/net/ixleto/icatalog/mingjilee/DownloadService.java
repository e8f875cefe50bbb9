/*
 * Runs a video download from request to finish. A broadcast receiver, registered in
 * onStartCommand, either adopts an existing download manager entry for the requested URL or queues
 * a new one. The same receiver passes completion broadcasts to finishDownload. The downloads map
 * ties each download manager id to its VideoData and is the only link between enqueue and
 * completion, so a completion for an id not in it is ignored. On each start with a connected
 * network, every DownloadVideoTemp row for the current language is checked against the download
 * manager. Each such download is then tracked, finished or started again.
 */
package net.ixleto.icatalog.mingjilee;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.cache.DownloadVideoTemp;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.DownloadUtils;
import net.ixleto.icatalog.mingjilee.util.Logger;

/**
 * Video counterpart of DownloadCatalogService. A "getDataVideo" broadcast (extras "download", the
 * play URI string, and "data", the VideoData) queues the video's mp4 with the DownloadManager into
 * VideoData.getMp4File. While it runs, the video has a DownloadVideoTemp row; on success the row
 * moves to DownloadVideo, ivideo.isDownload becomes "1" and "download_success" is broadcast.
 */
public class DownloadService extends Service
{
	private final String tag = getClass().getSimpleName();

	/**
	 * Set to true on each onStartCommand and to false in onDestroy; because it is static, other
	 * classes can read it without a reference to the service.
	 */
	public static boolean isRunning = false;

	/**
	 * Assigned in onStartCommand; findDownload, queryStatus and startDownload all depend on that
	 * having run first.
	 */
	private DownloadManager downloadManager;
	/**
	 * Registered only on the first onStartCommand and unregistered in onDestroy; null means it is
	 * currently not registered.
	 */
	private VideoReceiver receiver;

	// download manager id -> video being downloaded
	private HashMap<Long, VideoData> downloads = new HashMap<Long, VideoData>();

	/**
	 * Returns the id of the download manager's newest entry for this URL, or -1 when it has none.
	 */
	private long findDownload(String url) {
		// Starts at -1, so -1 is returned when no row matches or the download manager has no
		// entries at all.
		long id = -1;
		// An empty Query matches every entry the download manager knows, so the loop scans all of
		// them.
		Cursor c = downloadManager.query(new DownloadManager.Query());
		try {
			while (c.moveToNext()) {
				// The URL must equal COLUMN_URI exactly; when several entries share it, Math.max
				// keeps the highest id, for example 30 out of matches with ids 12 and 30.
				if (url.equals(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI))))
					id = Math.max(id, c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			}
		} finally {
			// Closed in finally, so the cursor is released even if a column lookup throws.
			c.close();
		}
		return id;
	}

	/**
	 * The download manager's status of one entry, or 0 when the entry is gone.
	 */
	private int queryStatus(long id) {
		// Element 2 of the array from DownloadUtils.queryDownloadStatus is read as the status and
		// narrowed to int for comparison with the DownloadManager status constants.
		return (int) DownloadUtils.queryDownloadStatus(downloadManager, id)[2];
	}

	/**
	 * Successful, failed and 0 for a missing entry all return false, so callers treat those
	 * entries as finished or needing a new download.
	 */
	private boolean isActive(int status) {
		return status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
				|| status == DownloadManager.STATUS_PAUSED;
	}

	/**
	 * Writes the DownloadVideoTemp row (VideoPlayerFragment does not), drops any partial file and
	 * queues the mp4.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startDownload(VideoData videoData, String url) {
		// A fresh helper and database are opened just for this insert and closed right after it.
		SQLiteDatabase db = DatabaseHelper.create(getApplicationContext()).getWritableDatabase();
		ContentValues temp = new ContentValues();
		temp.put("downloadtemp_id", videoData.getVideoId());
		temp.put("downloadtemp_lan", videoData.getLang());
		// With CONFLICT_IGNORE, an insert that conflicts with an existing row leaves that row in
		// place instead of failing.
		db.insertWithOnConflict("DownloadVideoTemp", null, temp, SQLiteDatabase.CONFLICT_IGNORE);
		db.close();

		// Any file already at the destination is deleted before enqueueing, because this service
		// and the player fragment both read the file's existence as a sign of a download.
		File file = videoData.getMp4File(this);
		if (file.exists())
			file.delete();

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		// Wi-Fi or mobile data is allowed, and the next line rules out roaming.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setTitle(videoData.getPlainName());
		request.setDestinationUri(Uri.fromFile(file));
		// The download manager's own notification is hidden; this service posts its own
		// notification below, keyed by the download id.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		long downloadId = downloadManager.enqueue(request);
		Logger.logDebug(tag, "enqueue " + downloadId + " " + url);
		// Registering the id here is what lets the completion broadcast for it reach
		// finishDownload.
		downloads.put(downloadId, videoData);

		Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setTicker(String.format(getString(R.string.video_notification_download_running_ticker),
				videoData.getPlainName()));
		notificationBuilder.setContentTitle(getString(R.string.video_notification_download_running_title_pic));
		notificationBuilder.setContentText(String.format(getString(R.string.video_notification_download_running_text),
				videoData.getPlainName()));
		// Ongoing, so the user cannot swipe it away; finishDownload cancels it by the same
		// download id cast to int.
		notificationBuilder.setOngoing(true);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify((int) downloadId,
				notificationBuilder.build());
	}

	/**
	 * Called when the download manager reports one of our downloads finished, successfully or not.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void finishDownload(long downloadId) {
		// The receiver only calls this for ids in the map, and onStartCommand puts the id in
		// first, so videoData is non-null on both paths.
		VideoData videoData = downloads.remove(downloadId);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the running notification posted by startDownload under the same int id.
		notificationManager.cancel((int) downloadId);
		Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setAutoCancel(true);

		SQLiteDatabase db = DatabaseHelper.create(getApplicationContext()).getWritableDatabase();
		String[] idArgs = new String[] { videoData.getVideoId() };
		// The status is read after completion; any result other than successful, including 0 for
		// an entry that is gone, takes the failure branch.
		if (queryStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
			Logger.logDebug(tag, "download success " + videoData.getVideoId());
			ContentValues data = new ContentValues();
			data.put("downloaddata_id", videoData.getVideoId());
			data.put("downloaddata_lan", videoData.getLang());
			// With CONFLICT_REPLACE, an earlier conflicting row for the video is overwritten, so a
			// repeated download does not fail.
			db.insertWithOnConflict("DownloadVideo", null, data, SQLiteDatabase.CONFLICT_REPLACE);
			db.delete("DownloadVideoTemp", "downloadtemp_id=?", idArgs);
			ContentValues value = new ContentValues();
			value.put("isDownload", "1");
			// Stored as text in yyyy-MM-dd HH:mm:ss form, using the device's current time in the
			// default time zone.
			value.put("downloadDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			db.update("ivideo", value, "ivideo_id=?", idArgs);
			db.close();

			// VideoPlayerFragment's DownloadReceiver listens for this action and reloads its item
			// to refresh the download icon.
			sendBroadcast(new Intent().setAction("download_success"));

			Intent open = new Intent(this, MainActivity.class);
			// The VideoData goes to MainActivity as the video_object extra, so tapping the
			// notification can open this video.
			open.putExtra("video_object", videoData);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Using the download id as the request code gives each finished video its own
			// PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another video's extras.
			notificationBuilder.setContentIntent(PendingIntent.getActivity(this, (int) downloadId, open,
					PendingIntent.FLAG_UPDATE_CURRENT));
			notificationBuilder.setTicker(String.format(getString(R.string.video_notification_download_success_ticker),
					videoData.getPlainName()));
			notificationBuilder.setContentTitle(getString(R.string.catalog_notification_download_succes_title));
			notificationBuilder.setContentText(String.format(getString(R.string.video_notification_download_success_text),
					videoData.getPlainName()));
		} else {
			// the partial file and the temp row go, so the video can be downloaded again
			Logger.logDebug(tag, "download fail " + videoData.getVideoId());
			videoData.getMp4File(this).delete();
			db.delete("DownloadVideoTemp", "downloadtemp_id=?", idArgs);
			db.close();

			notificationBuilder.setTicker(String.format(getString(R.string.video_notification_download_fail_ticker),
					videoData.getPlainName()));
			notificationBuilder.setContentTitle(getString(R.string.catalog_notification_download_fail_title));
			notificationBuilder.setContentText(String.format(getString(R.string.video_notification_download_success_text),
					videoData.getPlainName()));
		}
		// The result notification is offset by 10000 from the running one so it gets its own slot;
		// for download id 42 it is posted as 10042.
		notificationManager.notify((int) (10000 + downloadId), notificationBuilder.build());
	}

	private class VideoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two actions in the filter registered in onStartCommand reach this receiver.
			if (intent.getAction().equals("getDataVideo")) {
				VideoData videoData = (VideoData) intent.getSerializableExtra("data");
				String url = intent.getStringExtra("download");
				// A download already queued for the same URL, even by an earlier run of the
				// service, is reused so the same file is not fetched twice.
				long downloadId = findDownload(url);
				// already queued or running: it is only tracked
				if (downloadId != -1 && isActive(queryStatus(downloadId)))
					downloads.put(downloadId, videoData);
				else
					startDownload(videoData, url);

			} else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// A missing extra gives -1.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Completions for downloads this service neither started nor adopted, such as
				// other apps' downloads, are skipped.
				if (downloads.containsKey(downloadId))
					finishDownload(downloadId);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; returning null means clients can only start the service.
		Logger.logDebug(tag, "onBind start");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		// Unregistering here keeps the receiver from outliving the service, and resetting it to
		// null lets a later onStartCommand register it again.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;

		// VideoData finds its storage folder through AppPreferences, which needs a context.
		Locale locale = AppPreferences.getInstance(getApplicationContext()).getLanguage();

		// Fetched on every start, because the receiver and the check below both need it.
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		// onStartCommand can run many times; the null check keeps the receiver registered only
		// once.
		if (receiver == null) {
			receiver = new VideoReceiver();
			IntentFilter filter = new IntentFilter("getDataVideo");
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			registerReceiver(receiver, filter);
		}

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Downloads left unfinished are tracked again, finished or queued anew.
		if (netInfo != null && netInfo.isConnected()) {
			// Only rows whose language equals the current language code are checked; rows for
			// other languages stay in the table untouched.
			Vector<DownloadVideoTemp> temps = DownloadVideoTemp.listByLanguage(this, ApiUrls.langCode(locale));
			for (DownloadVideoTemp temp : temps) {
				// When findOnlineById returns null, the row is skipped and remains in the table.
				VideoData videoData = VideoData.findOnlineById(this, temp.getId());
				if (videoData == null)
					continue;
				String url = videoData.getPlayUri(this).toString();
				long downloadId = findDownload(url);
				// No matching entry gives -1, which equals no DownloadManager status, so such a
				// row reaches the final branch and starts a fresh download.
				int status = downloadId == -1 ? -1 : queryStatus(downloadId);
				if (isActive(status)) {
					downloads.put(downloadId, videoData);
				} else if (status == DownloadManager.STATUS_SUCCESSFUL && videoData.getMp4File(this).exists()) {
					// The id goes into the map first because finishDownload takes the VideoData
					// from it; the success branch then moves the row to DownloadVideo.
					downloads.put(downloadId, videoData);
					finishDownload(downloadId);
				} else {
					// Failed, missing, or successful but without the file: in each case the video
					// is downloaded again from scratch.
					startDownload(videoData, url);
				}
			}
		}

		// START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
		// is killed, which runs this check again.
		return START_REDELIVER_INTENT;
	}
}
