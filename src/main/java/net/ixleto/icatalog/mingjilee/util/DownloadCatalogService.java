/*
 * Downloads a catalog's page images in the background and records which catalogs are complete.
 * Catalogs enter pendingItems from a "getDataCatalog" broadcast or from onStartCommand's check of
 * unfinished DownloadTemp rows, and each arrival posts message 1 to the handler. The handler works
 * only on the head of the queue and ignores messages while the downloading flag is set, so
 * catalogs are processed one at a time. A worker thread fetches missing images, then
 * CatalogSyncThread verifies sizes and updates the tables. It removes the head through
 * notifySuccess or notifyFailure and posts message 1 again while items remain.
 */
package net.ixleto.icatalog.mingjilee.util;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.Catalog;
import net.ixleto.icatalog.mingjilee.cache.DownloadTemp;
import net.ixleto.icatalog.mingjilee.cache.UploadItem;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;

public class DownloadCatalogService extends Service
{
	private final String tag = getClass().getSimpleName();

	public static boolean isRunning = false;

	private DownloadManager downloadManager;
	private CatalogReceiver receiver;
	private Locale locale;

	/**
	 * Queue of catalogs to download; index 0 is always the one in progress, which notifySuccess
	 * and notifyFailure remove. Vector synchronizes each call, which matters because the main
	 * thread, the receiver and the worker threads all touch this queue.
	 */
	private Vector<Catalog> pendingItems = new Vector<Catalog>();

	/**
	 * Set by the handler on the main thread and cleared by notifySuccess or notifyFailure on
	 * CatalogSyncThread, hence volatile. While it is true, message 1 is ignored, and a newly
	 * queued catalog waits for the message posted after the current one finishes.
	 */
	private volatile boolean downloading = false;
	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that constructs
	 * the service, the main thread. handleMessage therefore runs there and moves the network work
	 * onto a new thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void handleMessage(Message msg)
		{

			switch (msg.what) {
			case 1:

				if (!downloading) 
				{

					Logger.logDebug("TESTTEST", "service get1");
					downloading = true;
					
					final Vector<UploadItem> uploadItems = new Vector<UploadItem>();

						SQLiteDatabase db = DatabaseHelper.create(getApplicationContext()).getWritableDatabase();
					
						Logger.logDebug("TESTTEST", "service get333333");
						// Selects the upload rows of the catalog at the head of the queue. The
						// query and cursor reading run on the main thread before the worker
						// starts.
						String[] args = { pendingItems.get(0).getIcatalogId() };
						Logger.logDebug("TESTTEST", "service get7");
						Cursor dc = db.query("upload", null,
								"tab_id=?", args, null, null, null);
						Logger.logDebug("TESTTEST", "service get6");
						try {
							while (dc.moveToNext()) {
								uploadItems.add(new UploadItem( dc
										.getString(dc.getColumnIndex("upload_id")),
										dc.getString(dc.getColumnIndex("upload_sno")), 
										dc.getString(dc.getColumnIndex("tab_id")), 
										dc.getString(dc.getColumnIndex("tab_name")), 
										dc.getString(dc.getColumnIndex("upload_kind")), 
										dc.getString(dc.getColumnIndex("upload_name_en")), 
										dc.getString(dc.getColumnIndex("upload_name_tw")), 
										dc.getString(dc.getColumnIndex("upload_name_es")), 
										dc.getString(dc.getColumnIndex("upload_name_ar")), 
										dc.getString(dc.getColumnIndex("upload_name_jp")), 
										dc.getString(dc.getColumnIndex("upload_name_fr")), 
										dc.getString(dc.getColumnIndex("upload_name_de")), 
										dc.getString(dc.getColumnIndex("upload_name_ru")), 
										dc.getString(dc.getColumnIndex("upload_name_br")), 
										dc.getString(dc.getColumnIndex("upload_name_cn")), 
										dc.getString(dc.getColumnIndex("upload_spic")), 
										dc.getString(dc.getColumnIndex("upload_pic")), 
										dc.getString(dc.getColumnIndex("upload_hotspot")), 
										dc.getString(dc.getColumnIndex("upload_updtime")),
										dc.getString(dc.getColumnIndex("upload_pic_size"))));

							}
						} finally {
							// Closing in finally releases the cursor even if a column lookup
							// throws.
							if (dc != null && !dc.isClosed()) {
								dc.close();
							}
						}
						db.close();

						Logger.logDebug("TESTTEST", "service get5");
						// Downloads run on their own thread so network I/O does not block the main
						// looper. The thread reads the uploadItems list built above, which must be
						// final to be captured here.
						new Thread(new Runnable() 
						{
							@Override
							public void run() {
								NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								Notification.Builder notificationBuilder = new Notification.Builder(
										getApplicationContext());
								notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
								notificationBuilder
										.setTicker(String
												.format(getString(R.string.video_notification_download_running_ticker),
														pendingItems.get(0).getName(locale)));
								notificationBuilder
										.setContentTitle(String
												.format(getString(R.string.video_notification_download_running_title_pic)));
								notificationBuilder
										.setContentText(String
												.format(getString(R.string.video_notification_download_running_text),
														pendingItems.get(0).getName(locale)));

						Logger.logDebug("TESTTEST", "service get2");

						ArrayList<Long> fileList = new ArrayList<Long>();
						// notification id derived from the catalog id
						long notificationId = 0;
						// Derives the progress notification id from the catalog id. With more than
						// 10 characters, the last 10 are parsed; otherwise the first character is
						// dropped, e.g. "A0123" gives 123. Success and failure notifications later
						// use 10000 plus this id, here 10123.
						String catalogId = pendingItems.get(0).getIcatalogId();
						int digits = catalogId.length();
						if (digits > 10)
							notificationId = Integer.parseInt(pendingItems.get(0)
									.getIcatalogId().substring(digits - 10));
						else
							notificationId = Integer.parseInt(pendingItems.get(0)
									.getIcatalogId().substring(1));

						for (int x = 0; x < uploadItems.size(); x++) {
							File pic = new File(uploadItems.get(x)
									.getLocalFile().getAbsolutePath());
							// A file whose length differs from the expected picture size is
							// deleted, so it is fetched again. A file of the right size is kept
							// and skipped.
							if (pic.exists()
										&& pic.length() != uploadItems.get( x ).getPicSize() )
								pic.delete();
							if (!pic.exists()) 
							{
							// The target is uploadDir/tabId/picName with the name taken from the
							// database row. The canonical-path check below skips any row whose
							// target resolves outside the upload directory.
							File target = new File(UploadItem
									.getUploadDir().toString()
									+ "/"
									+ uploadItems.get(x)
											.getTabId(),
									uploadItems.get(x).getPic());
							if (!isWithinDir(UploadItem.getUploadDir(), target)) {
								Logger.logError(tag, "dowmloadFile, path outside upload dir = " + target.getPath());
								continue;
							}
							// try up to 3 times to get the file with the expected size; a page still
							// missing after that makes CatalogSyncThread report the failure
							for (int tries = 0; tries < 3; tries++) {
								URL url;
								HttpURLConnection con = null;
								try {
									// The URL is rebuilt on each try from the item's buildPicUri.
									url = new URL(uploadItems.get(x).buildPicUri(DownloadCatalogService.this).toString());

									con = (HttpURLConnection) url.openConnection();
									con.setRequestMethod("GET");

									con.setRequestProperty("Content-length", "0");
									con.setUseCaches(false);
									con.setAllowUserInteraction(false);
									// Each try waits at most 30 s to connect and 30 s between
									// reads. An expiry surfaces as an IOException and counts as a
									// failed try.
									con.setConnectTimeout(30000);
									con.setReadTimeout(30000);
									con.connect();
									int status = con.getResponseCode();

									Logger.logDebug(tag, "status=" + status);

									// Only 200 and 201 write the body to the target. Any other
									// status writes nothing and falls through to the size check,
									// so another try follows.
									switch (status) {
									case HttpURLConnection.HTTP_OK:
									case HttpURLConnection.HTTP_CREATED:
										FileOutputStream fOutput = new FileOutputStream(
												target);
										try {
											InputStream urlStream = con
													.getInputStream();

											byte[] bytes = new byte[1024];
											int read;
											while (true) {
												// read returns -1 at end of stream; 0 is also taken
												// as the end.
												read = urlStream.read(bytes);
												if (read <= 0)
													break;
												fOutput.write(bytes, 0, read);
											}
										} finally {
											fOutput.close();
										}
										break;
									}
									
									// A try counts as done only when the local file has exactly
									// the expected size; then the progress notification is updated
									// and the retry loop ends. The shown count is the zero-based
									// index, so the first file shows 0/N with an indeterminate
									// bar.
									if(pic.length() == uploadItems.get( x ).getPicSize()) 
									{
										notificationBuilder.setProgress(uploadItems.size(), x, true);
										notificationBuilder.setContentInfo(x + "/"
												+ uploadItems.size());
										notificationManager.notify((int) notificationId,
												notificationBuilder.build());
										break;
									}
								
								} catch (FileNotFoundException e) {
									Logger.logError(tag, "dowmloadFile, FileNotFoundException e = " + e.toString());
								} catch (MalformedURLException e) {
									Logger.logError(tag, "dowmloadFile, path = " + UploadItem.getUploadDir().toString()+"/"+ uploadItems.get(x).getTabId() + ", MalformedURLException e = " + e.toString());
								} catch (IOException e) {
									Logger.logError(tag,"dowmloadFile, path = " + UploadItem.getUploadDir().toString()+"/"+ uploadItems.get(x).getTabId() + ", IOException e = " + e.toString());
									
								} finally {
									// Runs after every try, successful or not: the connection is
									// dropped and the thread sleeps 150 ms.
									if (con != null)
										con.disconnect();

									try {
										Thread.sleep( 150 );
										Logger.logVerbose( tag, "continue" );
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

								}

							}
							}

						}

					Logger.logDebug("TESTTEST", "DownloadID" + notificationId);
					// Started after every item has been tried, whatever the outcomes.
					// CatalogSyncThread re-checks the files itself to decide success or failure.
					new CatalogSyncThread(
							pendingItems.get(0), fileList, notificationId).start();

					Logger.logDebug("TESTTEST", "service get4");
						 }

				}).start();

		}
		break;

	 }
	}

	}; 




	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. A separator is
	 * appended to the base so that a sibling such as uploadX does not pass for upload. E.g.
	 * upload/5/../../x.jpg resolves outside and yields false. An IOException while resolving
	 * either path also yields false, so that item is skipped.
	 */
	private static boolean isWithinDir(File dir, File file) {
		try {
			String base = new File(dir.toString()).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void notifySuccess(Catalog catalog, long notificationId) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notificationBuilder = new Notification.Builder(
				getApplicationContext());
		Logger.logDebug("TESTTEST", "service get444444444");
		// The head is removed and the flag cleared here, before CatalogSyncThread posts the next
		// message. This lets the next handleMessage start on the new head instead of being
		// ignored.
		pendingItems.remove(0);
		downloading = false;
		Logger.logDebug("TESTTEST", "service get555555555");
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setTicker(String.format(
				getString(R.string.video_notification_download_success_ticker),
				catalog.getName(locale)));
		notificationBuilder
				.setContentTitle(String
						.format(getString(R.string.catalog_notification_download_succes_title)));
		notificationBuilder.setContentText(String.format(
				getString(R.string.video_notification_download_success_text),
				catalog.getName(locale)));
		notificationBuilder.setAutoCancel(true);

		// The broadcast carries no extras, so receivers learn only that some catalog finished.
		sendBroadcast(new Intent().setAction("catalog_success"));

		// Offsetting by 10000 keeps this notification apart from the progress one with the raw id,
		// which the caller cancels first.
		notificationManager
				.notify((int) (10000 + notificationId), notificationBuilder.build());

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void notifyFailure(Catalog catalog, long notificationId) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder notificationBuilder = new Notification.Builder(
				getApplicationContext());
		// Same queue and flag update as on success; the caller re-adds the catalog at the tail
		// afterwards.
		pendingItems.remove(0);
		downloading = false;

		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
		notificationBuilder.setTicker(String.format(
				getString(R.string.video_notification_download_fail_ticker),
				catalog.getName(locale)));
		notificationBuilder
				.setContentTitle(String
						.format(getString(R.string.catalog_notification_download_fail_title)));
		notificationBuilder.setContentText(String.format(
				getString(R.string.video_notification_download_success_text),
				catalog.getName(locale)));
		notificationBuilder.setAutoCancel(true);

		notificationManager
				.notify((int) (10000 + notificationId), notificationBuilder.build());
	}

	/**
	 * Verifies a catalog's images after the download thread and records the result. It reloads the
	 * catalog with findOnlineById and its upload rows with listByTab instead of reusing the
	 * handler's list. A catalog counts as complete only if every row's local file exists with
	 * exactly its picSize.
	 */
	private class CatalogSyncThread extends Thread {
		final Catalog item;
		final ArrayList<Long> fileList;
		final long notificationId;

		public CatalogSyncThread(Catalog item, ArrayList<Long> fileList,
				long notificationId) {
			this.item = item;
			this.fileList = fileList;
			this.notificationId = notificationId;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void run() {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder notificationBuilder = new Notification.Builder(
					getApplicationContext());
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
			notificationBuilder
					.setTicker(String
							.format(getString(R.string.video_notification_download_running_ticker),
									item.getName(locale)));
			notificationBuilder
					.setContentTitle(String
							.format(getString(R.string.video_notification_download_running_title_pic)));
			notificationBuilder
					.setContentText(String
							.format(getString(R.string.video_notification_download_running_text),
									item.getName(locale)));

			Catalog updateItem = null;

				updateItem = Catalog.findOnlineById( DownloadCatalogService.this, item.getIcatalogId() );
				Vector<UploadItem> uploadItems = UploadItem.listByTab( DownloadCatalogService.this, updateItem );

				boolean allDownloadSuccess = true;
				for ( int x = 0;  x < uploadItems.size(); x++ )
				{
					File pic = new File(uploadItems.get(x).getLocalFile()
							.getAbsolutePath());
					
					if (pic.exists()) {
						if (pic.length() != uploadItems.get(x).getPicSize()) {
							Logger.logVerbose(
									"xxxx",
									"pic.length()= "
											+ pic.length()
											+ " mPicData.get(x).getpic_size()= "
											+ uploadItems.get(x).getPicSize());
							
							allDownloadSuccess = false;
						} else {

							Logger.logVerbose(
									"yyyy",
									"pic.length()= "
											+ pic.length()
											+ " mPicData.get(x).getpic_size()= "
											+ uploadItems.get(x).getPicSize());
						}
					}

					else {
						allDownloadSuccess = false;
					}

				}

				// Moving the id from DownloadTemp to DownloadTable marks the catalog finished, so
				// onStartCommand's scan of DownloadTemp no longer sees it.
				if (allDownloadSuccess == true) {

					// download success, update database and display success
					// notification
					notificationManager.cancel((int) notificationId);

					SQLiteDatabase db = DatabaseHelper.create(getApplicationContext()).getWritableDatabase();
						String where = "downloadtemp_id=?";
						db.delete("DownloadTemp",where,new String[]{item.getIcatalogId()});
						ContentValues data = new ContentValues();
						data.put("downloaddata_id", item.getIcatalogId());
						db.insert("DownloadTable", null, data);
						db.close();

					// the row is written before catalog_success is sent, so the grid sees it
					notifySuccess(item, notificationId);

				} else {
					// download failure, re-add it into the pending list and
					// display failure notification
					Logger.logVerbose("xxxx", item.getName(locale)
							+ "download fail");
					// The progress notification is cancelled before the failure one, which uses an
					// id 10000 higher.
					notificationManager.cancel((int) notificationId);

					notifyFailure(item, notificationId);

					// The reloaded catalog goes to the tail, so other queued catalogs run first.
					// This one is retried each time it reaches the head again.
					pendingItems.add(updateItem);
				}

				// fetch next update request
				if (pendingItems.size() > 0) {
					// Posting message 1 while items remain keeps the chain going. notifySuccess or
					// notifyFailure has already cleared the flag, so the handler takes the new
					// head.
					Message nextDownload = new Message();
					nextDownload.what = 1;
					handler.sendMessage(nextDownload);
				}
			}
		}

	/**
	 * Registered with a filter for "getDataCatalog" only. It appends the Catalog from the
	 * serializable "data" extra and posts message 1. If a download is running, the message is
	 * ignored, but the catalog stays queued for the chain.
	 */
	private class CatalogReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// did we receive new update data? postpone or start update routine
			if (intent.getAction().equals("getDataCatalog")) {
				Catalog item = (Catalog) intent.getSerializableExtra("data");
				pendingItems.add(item);
				Message getItem = new Message();
				getItem.what = 1;
				handler.sendMessage(getItem);

			} else if (intent.getAction().equals("offDataCatalog")) {
				onDestroy();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.logDebug(tag, "onBind start");
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		// Unregisters the receiver from onStartCommand. unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so this relies on a
		// preceding start.
		unregisterReceiver(receiver);
		stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		isRunning = true;

		// The locale chooses the catalog names shown in notifications for this run.
		locale = getResources().getConfiguration().locale;

		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		receiver = new CatalogReceiver();
		IntentFilter filter = new IntentFilter("getDataCatalog");

		registerReceiver(receiver, filter);

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		// Without an active connection, DownloadTemp rows are left for a later start.
		if (netInfo != null && netInfo.isConnected()) {

			// Each DownloadTemp row names a catalog whose download is not recorded as finished.
			// The same size check as in CatalogSyncThread decides whether its files are complete
			// after all.
			Vector<DownloadTemp> dv = DownloadTemp.loadAll(DownloadCatalogService.this);

			if (dv.size() > 0) {
				for (int x = 0; x < dv.size(); x++) {

					final String tab_id = dv.get(x).getId();
					Catalog item = Catalog.findOnlineById(
							DownloadCatalogService.this, tab_id);
					Vector<UploadItem> uploadItems = UploadItem.listByTab(
							DownloadCatalogService.this, item);

					boolean allDownloadSuccess = true;
					for (int y = 0; y < uploadItems.size(); y++) {


						File pic = new File(uploadItems.get(y).getLocalFile()
								.getAbsolutePath());
						
						if (pic.exists()) {
							if (pic.length() != uploadItems.get(y).getPicSize()) {
								Logger.logVerbose(
										"xxxx",
										"pic.length()= "
												+ pic.length()
												+ " mPicData.get(x).getpic_size()= "
												+ uploadItems.get(y)
														.getPicSize());
								
								allDownloadSuccess = false;
							}
						}

						else {
							allDownloadSuccess = false;
						}

					}

					// Complete catalogs are moved to DownloadTable quietly, with no notification
					// or broadcast.
					if ( allDownloadSuccess == true ) {

						// download success, update database

							SQLiteDatabase db = DatabaseHelper.create(
									getApplicationContext()).getWritableDatabase();
								db.delete("DownloadTemp", "downloadtemp_id=?",
										new String[] { tab_id });
								ContentValues data = new ContentValues();
								data.put("downloaddata_id", tab_id);
								db.insert("DownloadTable", null, data);
								db.close();

					} else {
						// Each incomplete catalog is queued and posts message 1. The first message
						// starts the chain, and later ones are ignored while downloading is set,
						// leaving those catalogs for the chain to reach.
						pendingItems.add(item);

						Message getItem = new Message();
						getItem.what = 1;
						handler.sendMessage(getItem);
					}
				}
			}

		}

		// START_REDELIVER_INTENT asks the system to restart the service and redeliver the last
		// intent if the process is killed.
		return START_REDELIVER_INTENT;
	}
}
