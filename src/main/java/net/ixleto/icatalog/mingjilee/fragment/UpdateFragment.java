/*
 * Runs the catalog update screen as a chain of worker threads. The chain replaces the local
 * database with an SQL list from the server, unpacks bundled image archives on a first start,
 * resets download flags, queues missing pictures and finally returns to the home screen. Each
 * thread ends by sending a numbered message to the shared handler, which starts the next thread on
 * its looper: 1 after the list load, 3 after unpacking, 2 after the database pass, then 4, 5 and 6
 * after the catalog, video and figure picture checks. All threads share the progress and
 * secondProgress counters and report through sendProgressMessage, which the handler turns into
 * text and bar updates. Each Thread object is created once per initData and a Java thread can be
 * started only once, so each stage runs at most once per pass.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.Catalog;
import net.ixleto.icatalog.mingjilee.cache.Download;
import net.ixleto.icatalog.mingjilee.cache.Ifigure;
import net.ixleto.icatalog.mingjilee.cache.UploadItem;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.DownloadUtils;
import net.ixleto.icatalog.mingjilee.util.Logger;
import net.ixleto.icatalog.mingjilee.util.ObbExtractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends BaseFragment {

	private final String TAG = getClass().getSimpleName();
	private AppPreferences settings;
	private ApiUrls api;

	/**
	 * The database pass runs STEP_COUNT * 2 + 1 = 9 steps, each adding 4 to progress, so the whole
	 * pass contributes 36 points to the primary bar.
	 */
	private final int STEP_COUNT = 4;
	private Map<String, JSONArray> jsonCache = new HashMap<String, JSONArray>();

	private ProgressBar progressBar;
	private TextView loadingText;
	private DownloadManager downloadManager;
	/**
	 * One object per stage, recreated in initData; the handler starts them in order and relies on
	 * catalogChecking to avoid a second start of the catalog check.
	 */
	private Thread downloadListThread, insertDatabaseThread, installImageDataThread, checkCatalogPicThread, checkVideoPicThread, checkFigurePicThread;
	/**
	 * Set by loadSqlAndInsert to the helper's writable database; the database pass keeps its own
	 * local references instead.
	 */
	private SQLiteDatabase database;
	private Locale locale;
	/**
	 * progress is advanced by the database pass; secondProgress is advanced by the picture checks
	 * toward 60, then 90, then 100. Several worker threads and the handler read and write both
	 * counters.
	 */
	private int progress = 0 , secondProgress = 0;
	/**
	 * maxProgress is sent as the primary value during the picture checks, and a primary value of
	 * 100 makes the handler print the secondary percentage in the text.
	 */
	private int maxProgress = 100 , maxSecondProgress = 100;
	/**
	 * CheckCatalogPicThread skips its work while this is set; downloadFile clears it in its
	 * finally block.
	 */
	private boolean updating = false;
	/**
	 * The handler sets this before starting the catalog check and the check thread clears it when
	 * done, so a repeated message 2 cannot start the same Thread twice.
	 */
	private boolean catalogChecking = false;
	/**
	 * Keeps showErrorDialog to one dialog at a time; it is cleared when the user presses OK.
	 */
	private boolean errorShowing = false;
	/**
	 * Volatile, so the polling thread sees the clear written by the extracting thread's finally
	 * block.
	 */
	private volatile boolean extracting = false;

	public UpdateFragment() {
		super();
	}

	@Override
	protected void initData() {
		settings = AppPreferences.getInstance(getActivity());
		api = ApiUrls.getInstance(getActivity());
		// DownloadManager is used by the database pass to queue missing pictures, and by the
		// checks to see whether a URI is already being handled.
		downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		locale = settings.getLanguage();

		// Fresh thread objects on each initData, since a finished Thread cannot be started again.
		downloadListThread = new DownloadListThread();
		insertDatabaseThread = new InsertDatabaseThread();
		installImageDataThread = new InstallImageDataThread();
		checkCatalogPicThread = new CheckCatalogPicThread();
		checkVideoPicThread = new CheckVideoPicThread();
		checkFigurePicThread = new CheckFigurePicThread();

		jsonCache.clear();

		// Only a connected active network starts the chain, because the first stage fetches the
		// list from the server; otherwise a dialog the user cannot cancel sends them back to the
		// home screen.
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			downloadListThread.start();
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.warnning_title))
					.setMessage(getString(R.string.warnning_connect_not))
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog can outlive the fragment's attachment, so the activity is
							// checked before navigating.
							if (getActivity() != null) {
								((MainActivity) getActivity()).replaceFragment(HomeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
							}
						}
					}).setCancelable(false).show();
		}
	}

	@Override
	protected void initView(View v) {
		progressBar = (ProgressBar) v.findViewById(R.id.pb_update);
		// Any text size level other than 0, 1 or 2 keeps the size set by the layout.
		loadingText = (TextView) v.findViewById(R.id.tvLoad);

		// 0: small, 1: normal, 2: large
		switch(((MainActivity) getActivity()).getTextSizeLevel()) {
			case 0:
				loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				break;

			case 1:
				loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				break;

			case 2:
				loadingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				break;
		}
	}

	@Override
	protected void initListeners() {

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 	{
		super.onActivityCreated(savedInstanceState);

		// Disables the menu 500 ms later, and only if the fragment is still attached then;
		// onDestroyView turns it back on.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					((MainActivity) getActivity()).setMenuEnabled(false);
				}
			}
		}, 500);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the root's layout parameters are not resolved against
		// a container.
		return inflater.inflate(R.layout.frg_update, null);
	}

	@Override
	public void onDestroyView() {
		// Re-enables the menu that onActivityCreated disabled.
		super.onDestroyView();

		((MainActivity) getActivity()).setMenuEnabled(true);
	}

	/**
	 * First stage: loads the server SQL list into the database, then sends message 1 so the
	 * handler chooses between unpacking and the database pass.
	 */
	private class DownloadListThread extends Thread {
		/**
		 * Never changed, so run always takes case 0.
		 */
		int step = 0;


		@Override
		public void run() {
			super.run();

			try
			{
				switch (step) {
				case 0:
					// Shows 36 on the primary bar once the list is in, with 0 secondary; the
					// progress field itself is not changed here.
					loadSqlAndInsert(api.uploadSqlUri(), getString(R.string.download_list), 36, 0);
					Message message = new Message();
					message.what = 1;
					// Sent even when the load failed or returned a status other than 200 or 201,
					// so the chain goes on with whatever the database holds.
					handler.sendMessage(message);
					break;

				default:
					break;
				}
			}
			catch(IllegalStateException e)
			{
				// getString throws IllegalStateException once the fragment is detached; message 1
				// is then never sent and no later stage starts.
				Logger.logError(TAG, "IllegalStateException e="+e.toString());
			}
		}
	}

	/**
	 * Database pass: steps 2, 3, 4 and 6 do real work and the other steps only advance progress.
	 * Step 8 clears the first-download flag and hands over to the catalog check with message 2.
	 */
	private class InsertDatabaseThread extends Thread {

		@Override
		public void run() {
			super.run();

			int step = 0;
			// The loop runs while step < 9. Every case increments step first, so each case runs
			// exactly once and in order.
			while (step < STEP_COUNT * 2 + 1) {
			switch (step) {
				case 0:
					step++;
					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;
				case 1:
					step++;
					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;

				case 2:
					step++;
					if (getActivity() != null) {
						// On the first download, seeds DownloadTable with one row per catalog,
						// keyed by its icatalog id. This happens only while the table is empty, so
						// a rerun adds no duplicates.
						if (settings.isDownloadFirst()) {
							Vector<Download> vDownload = Download.loadAll((MainActivity) getActivity());
							Vector<Catalog> vCatalog = Catalog.loadAll((MainActivity) getActivity());
							SQLiteDatabase database = ((MainActivity) getActivity()).getDatabaseHelper()
									.getWritableDatabase();
							if(vDownload.size() == 0)
							{
							    for(int i=0; i<vCatalog.size();i++)
							    {
							        ContentValues values = new ContentValues();
                                    values.put("downloaddata_id", vCatalog.get(i).getIcatalogId());
                                    database.insert("DownloadTable" , null , values);
							    }
							}
						}
					}

					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;
				case 3:
					step++;
					if (getActivity() != null) {
						// Marks every video as not downloaded, then copies ivideo_size from the
						// online record found by cid. Videos with an empty cid keep their stored
						// size.
						Vector<VideoData> vVideoData = VideoData.loadAll((MainActivity) getActivity());
						SQLiteDatabase database = ((MainActivity) getActivity()).getDatabaseHelper().getWritableDatabase();
						for (int i = 0; i < vVideoData.size(); i++) {

							Random rand = new Random();
							// A random value from 1 to 99 stays below 100, so the handler prints
							// this number rather than the secondary one; the bar jumps about while
							// videos are processed.
							int n = rand.nextInt(99) + 1;

							ContentValues update = new ContentValues();
							update.put("isDownload", "0");
							database.update("ivideo", update, "ivideo_id= ?" , new String[] { vVideoData.get(i).getVideoId() });

							if (vVideoData.get(i).getCid().length() > 0) {
								VideoData videoData = VideoData.findOnlineByIdFromActivity((MainActivity) getActivity(), vVideoData.get(i).getCid());

								if (videoData != null) {
									update = new ContentValues();
									update.put("ivideo_size", videoData.getSize());
									database.update("ivideo", update, "ivideo_id= ?", new String[] { vVideoData.get(i).getVideoId()});
								}
							}
							if (isAdded()) {
								sendProgressMessage(getString(R.string.compare_img_data) + " " + i + "/" + vVideoData.size(), n, secondProgress);
							}
						}
						// Closes the writable database; the later branch fetches it again from the
						// helper before each update.
						if (database.isOpen()) {
							database.close();
						}
						// After the first download, checks each local MP4 and preview picture
						// against the Content-Length the server reports.
						if (!settings.isDownloadFirst()) {
							Vector<VideoData> vNotVideoData = VideoData.loadAll((MainActivity) getActivity());
							for (int i = 0; i < vNotVideoData.size(); i++) {

								Random rand = new Random();
								int n = rand.nextInt(99) + 1;

								VideoData videoData = VideoData.findOnlineByIdFromActivity((MainActivity) getActivity(), vNotVideoData.get(i).getVideoId());
								// Offline videos are not found online and have nothing to compare.
								if (videoData == null) {
									continue;
								}
								File externalMp4File = videoData.getMp4File(getActivity());
								Uri externalMp4Uri = videoData.getPlayUri(getActivity());
								// Only existing MP4 files are compared; a missing file keeps the
								// isDownload value 0 written above.
								if (externalMp4File.exists()) {
									int filesize = 0;
									try {
										URL url = new URL(String.valueOf(externalMp4Uri));
										URLConnection urlConnection = url.openConnection();
										urlConnection.connect();
										filesize = urlConnection.getContentLength();
									} catch (IOException e) {
										Logger.logError(TAG, "IOException e=" + e.toString());
									}
									// A known length that differs from the local one means the
									// file is replaced: for a server size of 5000 and a local size
									// of 3000, the file is deleted, marked 0 and its DownloadVideo
									// row removed. A length of 0 or -1 from a failed or unknown
									// request falls to the else branch and marks the video 1.
									if (filesize > 0 && filesize != externalMp4File.length()) {
										externalMp4File.delete();

										ContentValues update = new ContentValues();
										update.put("isDownload", "0");
										database = ((MainActivity) getActivity()).getDatabaseHelper().getWritableDatabase();
										database.update("ivideo", update, "ivideo_id= ?", new String[] { videoData.getVideoId() });

										database.delete("DownloadVideo", "downloaddata_id=?" , new String[] { videoData.getVideoId() });
									}
									else {
										ContentValues update = new ContentValues();
										update.put("isDownload", "1");
										database = ((MainActivity) getActivity()).getDatabaseHelper().getWritableDatabase();
										database.update("ivideo", update, "ivideo_id= ?", new String[] { videoData.getVideoId() });
									}
								}
								Logger.logError(TAG, "videoData=" + videoData);
								File picFile = videoData.getPicFile();
								Uri picUri = videoData.getPicUrl(getActivity());
								int fileSize = 0;
								try {
									URL url = new URL(String.valueOf(picUri));
									URLConnection urlConnection = url.openConnection();
									urlConnection.connect();
									fileSize = urlConnection.getContentLength();
								} catch (IOException e) {
										Logger.logError(TAG, "IOException e=" + e.toString());
								}
								// The same length check applies to the preview picture. When the
								// server length is unknown, the local file is kept.
								if (fileSize > 0 && fileSize != picFile.length()) {
									picFile.delete();
								}
								if (!settings.isDownloadFirst() && !picFile.exists()) {
									// The picture is queued only when findDownloadId returns 0,
									// the value the check threads also treat as no matching
									// download, so repeated passes do not queue the same URI
									// again.
									if (DownloadUtils.findDownloadId(downloadManager, String.valueOf(picUri)) == 0) {
										Log.d(TAG, "檔案下載...");
										try {
											Request request = new Request(picUri);
											// 允許使用的網路連線類型
											request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
											// 漫遊時是否允許下載
											request.setAllowedOverRoaming(false);

											request.setTitle(videoData.getPlainName());
											request.setDescription(videoData.getPicName());
											request.setDestinationUri(Uri.fromFile(picFile));
											// No notification is shown; the file is written
											// straight to the picture's local path.
											request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
											downloadManager.enqueue(request);
										} catch (SecurityException e) {
											// A SecurityException from building or enqueuing the
											// request is only logged, and the loop moves on to the
											// next video.
											Log.d(TAG, "SecurityException e=" + e.toString());
										}
									}
								}

								if (isAdded()) {
									sendProgressMessage(getString(R.string.compare_img_data) + " " + i + "/" + vNotVideoData.size(), n, secondProgress);
								}
							}
						}
					}

					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;

				case 4:
					step++;
					if (getActivity() != null) {
						if (!settings.isDownloadFirst()) {
							// For each upload item that has a Download row for its tab, the local
							// length is compared with the stored picSize, without a network
							// request. A mismatched or missing file is queued for download.
							Vector<UploadItem> vPicData = UploadItem.listAll((MainActivity) getActivity());

							for (int i = 0; i < vPicData.size(); i++)
							{
								UploadItem picData= UploadItem.findById((MainActivity) getActivity(), vPicData.get(i).getUploadId());
								Download download = Download.findById((MainActivity) getActivity(), picData.getTabId());

								Logger.logDebug(TAG , "picData="+picData);
								File picFile = picData.getLocalFile();
								Uri picUri = picData.buildPicUri(getActivity());
								if(download != null) {
                                    // For example, a stored size of 20480 with a missing file
                                    // gives length 0, a mismatch. The delete then does nothing and
                                    // the file is queued below.
                                    if (picFile.length() != picData.getPicSize()) {
                                        picFile.delete();
                                    }
                                    if (!picFile.exists()) {
                                        if (DownloadUtils.findDownloadId(downloadManager, String.valueOf(picUri)) == 0) {
                                            Log.d(TAG, "檔案下載...");
                                            try {
                                                Request request = new Request(picUri);
                                                // 允許使用的網路連線類型
                                                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
                                                // 漫遊時是否允許下載
                                                request.setAllowedOverRoaming(false);

                                                request.setTitle(picData.getName(locale));
                                                request.setDescription(picData.getPic());
                                                request.setDestinationUri(Uri.fromFile(picFile));
                                                request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
                                                downloadManager.enqueue(request);
                                            } catch (SecurityException e) {
                                                Log.d(TAG, "SecurityException e=" + e.toString());
                                            }
                                        }
                                    }
                                }
							}
						}
					}

					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;

				case 5:
					step++;
					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;

				case 6:
					step++;
					if (getActivity() != null) {
						if (!settings.isDownloadFirst()) {
							// Figures get the same server Content-Length check as the video
							// pictures, followed by queuing when the file is missing.
							Vector<Ifigure> vIfigure = Ifigure.listAll((MainActivity) getActivity());

							for (int i = 0; i < vIfigure.size(); i++)
							{
								Ifigure picData = Ifigure.findById((MainActivity) getActivity(), vIfigure.get(i).getId());

								File picFile = picData.getPicFile();
								Uri picUri = picData.getPicUri();
								int fileSize = 0;
								try {
									URL url = new URL(String.valueOf(picUri));
									URLConnection urlConnection = url.openConnection();
									urlConnection.connect();
									fileSize = urlConnection.getContentLength();
								} catch (IOException e) {
									Logger.logError(TAG, "IOException e=" + e.toString());
								}
								if (fileSize > 0 && fileSize != picFile.length()) {
									picFile.delete();
								}
								if(!picFile.exists()){
									if (DownloadUtils.findDownloadId(downloadManager, String.valueOf(picUri)) == 0) {
										Log.d(TAG, "檔案下載...");
										try {
											Request request = new Request(picUri);
											// 允許使用的網路連線類型
											request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
											// 漫遊時是否允許下載
											request.setAllowedOverRoaming(false);

											request.setTitle(picData.getName(locale));
											request.setDescription(picData.getPic());
											request.setDestinationUri(Uri.fromFile(picFile));
											request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);
											downloadManager.enqueue(request);
										}
										catch (SecurityException e)
										{
											Log.d(TAG, "SecurityException e="+e.toString());
										}
									}
								}
							}
						}
					}

					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;

				case 7:
					step++;
					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					break;

				case 8:
					step++;
					progress = progress + 4;
					if (isAdded()) {
						sendProgressMessage(getString(R.string.insert_database), progress, secondProgress);
					}
					// Cleared before handing over, so later passes skip the seeding in step 2 and
					// run the checks in steps 3, 4 and 6.
					settings.setDownloadFirst(false);
					Message message = new Message();
					message.what = 2;
					handler.sendMessage(message);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Unpacks bundled image data into the storage directory, then sends message 3 to start the
	 * database pass. The OBB folder is used when it holds files; otherwise the img_data assets are
	 * used. The handler starts this only while settings.isFirst holds.
	 */
	private class InstallImageDataThread extends Thread {

		@Override
		public void run() {

			super.run();

			Logger.logDebug(TAG, "InstallImageDataThread start");

			String dir = settings.getStorageDir().getAbsolutePath();
			Logger.logDebug(TAG, "dir=" + dir);

			// versionCode stays 0 if the package lookup fails; the value is passed on to
			// ObbExtractor.
			int version = 0;
			String packageName = getActivity().getPackageName();
			try {
				PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName, 0);
				version = info.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (hasObbFiles())
			{
				Logger.logDebug(TAG, "DuplicateObbFiles from obb");

				File expPath = new File(Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + packageName);
				Logger.logDebug(TAG, "expPath=" + expPath);

				Logger.logDebug(TAG, "DuplicateDirectory, version=" + version);

				ObbExtractor.extractObbFiles(expPath.toString(), dir, packageName, version);
			} else {
				Logger.logDebug(TAG, "DuplicateObbFiles from assets");

				try {
					// Each asset under img_data is copied to a file of the same name in the
					// storage directory and then unzipped there.
					String[] imgData = getResources().getAssets().list("img_data");
					Logger.logDebug(TAG, "imgData=" + imgData + ", imgData.length=" + imgData.length);

					for (String obbDataPath : imgData) {
						Logger.logDebug(TAG, "obbDataPath=" + obbDataPath);

						InputStream is = getResources().getAssets().open("img_data/" + obbDataPath);
						File zipFile = new File(dir, obbDataPath);
						// FileOutputStream truncates an existing file, so an older copy with the
						// same name is overwritten.
						zipFile.createNewFile();
						OutputStream os = new FileOutputStream(zipFile);

						byte[] buffer = new byte[1024];
						int length = 0;
						// read returns -1 at the end of the stream; testing > 0 also stops on a
						// zero-byte read.
						while ((length = is.read(buffer)) > 0) {
							os.write(buffer, 0, length);
						}
						os.close();
						is.close();

						if (zipFile.isFile()) {

							Logger.logDebug(TAG, "file.exists()");
							try {
								ZipFile zFile = new ZipFile(zipFile.getPath());

								// This ZipFile's monitor is polled by the helper thread while
								// extractAll runs on this thread.
								final ProgressMonitor progressMonitor = zFile.getProgressMonitor();

								// Reports extraction progress to the handler until extractAll has returned
								extracting = true;
								new Thread() {
									@Override
									public void run() {

										super.run();

										// Polls every 10 ms. The loop stops when percentDone
										// reaches 100 or when the finally block below clears
										// extracting, whichever comes first.
										while (extracting) {
											try {
												Thread.sleep(10);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}

											int percentDone = progressMonitor.getPercentDone();
											Logger.logDebug(TAG, "percentDone = " + percentDone);
											if (percentDone >= 100) {
												Logger.logDebug(TAG, "zipFileThread, percentDone >= 100");

												break;
											} else {
												Message message = new Message();
												// In message 98 the handler adds a fifth of this
												// percentage to progress; for example, 50% adds 10
												// points.
												message.what = 98;
												message.arg1 = percentDone;
												handler.sendMessage(message);
											}

										}
									}

								}.start();

								// Blocks this thread until the entries are written to dir, which
								// keeps the copy and extraction of the next asset in order.
								zFile.extractAll(dir);

								Logger.logDebug(TAG, "extractAll");

							} catch (ZipException e) {
								Logger.logError(TAG, "InstallImageDataThread, net.lingala.zip4j.exception.ZipException e = " + e.toString());
							} finally {
								// Cleared on ZipException as well, so the polling thread always
								// ends.
								extracting = false;
							}
						} else

						{
							Logger.logDebug(TAG, "!file.exists");
						}
					}
				} catch (IOException ex) {
					// An IOException stops the loop for the remaining assets, but message 3 below
					// is still sent.
					ex.printStackTrace();
				}
			}

			Logger.logDebug(TAG, "InstallImageDataThread end");

			Message message = new Message();
			message.what = 3;
			handler.sendMessage(message);
		}
	}

	/**
	 * Checks catalog pictures and downloads missing ones one at a time on this thread. It moves
	 * the secondary bar to 60, then sends message 4.
	 */
	private class CheckCatalogPicThread extends Thread {

		// 檢查圖檔
		private Vector<UploadItem> vCheckCatalogPic;

		@Override
		public void run() {
			super.run();

			// While updating is set, the per-item work is skipped. The thread still sets 60%,
			// clears the flags and sends message 4.
			if (getActivity() != null && !updating) {
				Logger.logDebug(TAG, "CheckCatalogPicThread Start.");
				// Views may only change on the handler's looper, so the text update is posted
				// there.
				handler.post(new Runnable() {

					@Override
					public void run() {
						Logger.logDebug(TAG, "loadingText.setText," + getString(R.string.install_img_data));

						loadingText.setText(getString(R.string.install_img_data) + " " + secondProgress + "%");
					}
				});
				// A first start checks the packaged items and later starts check the downloadable
				// ones; both branches apply the same per-item test.
				if (settings.isFirst()) {
					vCheckCatalogPic = UploadItem.listPackaged((MainActivity) getActivity());
					Logger.logDebug(TAG, "picList.size=" + vCheckCatalogPic.size());
					for (int i = 0; i < vCheckCatalogPic.size(); i++) {
						// An item is fetched only when its file is absent and findDownloadId
						// returns 0. downloadFile then writes it synchronously into
						// uploadDir/tabId under the pic name.
						long downloadId = DownloadUtils.findDownloadId(downloadManager, String.valueOf(vCheckCatalogPic.get(i).buildPicUri(getActivity())));
						File pic = new File(vCheckCatalogPic.get(i).getLocalFile().getAbsolutePath());
						if (pic.exists() && downloadId == 0)
						{
						    Logger.logDebug(TAG,downloadId+"CheckPic Pic 檔案存在"+pic.getPath());
						}
                        else if (!pic.exists() && downloadId == 0 && getActivity() != null)
                        {
                            Logger.logDebug(TAG,downloadId+"CheckPic Pic 檔案不存在");
                            Logger.logDebug(TAG, "CheckCatalogPicThread 檔案不存在 : "+vCheckCatalogPic.get(i).getUploadDir().toString() + "/" + vCheckCatalogPic.get(i).getTabId());
                            downloadFile(vCheckCatalogPic.get(i).buildPicUri(getActivity()), vCheckCatalogPic.get(i).getUploadDir().toString() + "/" + vCheckCatalogPic.get(i).getTabId(), vCheckCatalogPic.get(i).getPic());
                            updating = true;
                        }

						try {
							// The step is size / 60 rounded down: 150 items give 2, added at every
							// even index while the total stays below 60. With fewer than 60 items
							// the step is 0, so the modulo throws ArithmeticException and the
							// catch adds 1 per item, still below 60.
							if (i % ((vCheckCatalogPic.size() - vCheckCatalogPic.size() % 60) / 60) == 0 && secondProgress + ((vCheckCatalogPic.size() - vCheckCatalogPic.size() % 60) / 60) < 60) {
								secondProgress = secondProgress + ((vCheckCatalogPic.size() - vCheckCatalogPic.size() % 60) / 60);
							}
						} catch (ArithmeticException e) {
							Logger.logError(TAG, "ArithmeticException e = " + e.toString());
							if (secondProgress + 1 < 60) {
								secondProgress = secondProgress + 1;
							}
						}
						Logger.logDebug(TAG, "CheckCatalogPicThread secondProgress=" + secondProgress);

						if (isAdded()) {
							Logger.logDebug(TAG, "CheckCatalogPicThread setProgress," + maxProgress + "," + secondProgress);
							// A primary value of maxProgress keeps the bar full and makes the
							// handler print secondProgress.
							sendProgressMessage(getString(R.string.check_img_data), maxProgress, secondProgress);
						}
					}
				} else {
					vCheckCatalogPic = UploadItem.listDownloadable((MainActivity) getActivity());
					Logger.logDebug("TESTTEST", "picList.size=" + vCheckCatalogPic.size());
					for (int i = 0; i < vCheckCatalogPic.size(); i++) {
						long downloadId = DownloadUtils.findDownloadId(downloadManager, String.valueOf(vCheckCatalogPic.get(i).buildPicUri(getActivity())));
						File pic = new File(vCheckCatalogPic.get(i).getLocalFile().getAbsolutePath());
						if (pic.exists() && downloadId == 0)
						{
						    Logger.logDebug(TAG,downloadId+"CheckPic Pic 檔案存在"+pic.getPath());
						}
                        else if (!pic.exists() && downloadId == 0 && getActivity() != null)
                        {
                            Logger.logDebug(TAG, "CheckCatalogPicThread 檔案不存在 : "+vCheckCatalogPic.get(i).getUploadDir().toString() + "/" + vCheckCatalogPic.get(i).getTabId());
                            downloadFile(vCheckCatalogPic.get(i).buildPicUri(getActivity()), vCheckCatalogPic.get(i).getUploadDir().toString() + "/" + vCheckCatalogPic.get(i).getTabId(), vCheckCatalogPic.get(i).getPic());
                            updating = true;
                        }

						try {
							if (i % ((vCheckCatalogPic.size() - vCheckCatalogPic.size() % 60) / 60) == 0 && secondProgress + ((vCheckCatalogPic.size() - vCheckCatalogPic.size() % 60) / 60) < 60) {
								secondProgress = secondProgress + ((vCheckCatalogPic.size() - vCheckCatalogPic.size() % 60) / 60);
							}
						} catch (ArithmeticException e) {
							Logger.logError(TAG, "ArithmeticException e = " + e.toString());
							if (secondProgress + 1 < 60) {
								secondProgress = secondProgress + 1;
							}
						}
						Logger.logDebug(TAG, "CheckCatalogPicThread secondProgress=" + secondProgress);

						if (isAdded()) {
							Logger.logDebug(TAG, "CheckCatalogPicThread setProgress," + maxProgress + "," + secondProgress);
							sendProgressMessage(getString(R.string.check_img_data), maxProgress, secondProgress);
						}
					}
				}
			}
			// Sets the secondary bar to 60, whatever value the loop reached.
			if (isAdded()) {
				secondProgress = 60;
				sendProgressMessage(getString(R.string.check_img_data), maxProgress, secondProgress);
			}
			catalogChecking = false;
			// Cleared so the next update checks the downloadable items and the handler sends
			// message 1 to the database pass instead of to unpacking.
			settings.setFirst(false);
			Message message = new Message();
			message.what = 4;
			handler.sendMessage(message);
		}
	}

	/**
	 * Checks video pictures and downloads each missing one into picDir/videoId under its pic name.
	 * It moves the secondary bar toward 90, then sends message 5.
	 */
	private class CheckVideoPicThread extends Thread {

		// 檢查圖檔
		private Vector<VideoData> vCheckVideoPic;

		@Override
		public void run() {
			super.run();

			if (getActivity() != null) {
				Logger.logDebug(TAG, "CheckVideoPicThread Start.");
				vCheckVideoPic = VideoData.loadAll((MainActivity) getActivity());
				Logger.logDebug(TAG, "picList.size=" + vCheckVideoPic.size());
				for (int i = 0; i < vCheckVideoPic.size(); i++) {
					long downloadId = DownloadUtils.findDownloadId(downloadManager, String.valueOf(vCheckVideoPic.get(i).getPicUrl(getActivity())));
					File pic = new File(vCheckVideoPic.get(i).getPicFile().getAbsolutePath());
					if (pic.exists() && downloadId == 0) {
						Logger.logDebug(TAG, "檔案存在 : "+vCheckVideoPic.get(i).getPicDir().toString() + "/" + vCheckVideoPic.get(i).getVideoId());
					} else if (downloadId != 0) {
						Logger.logDebug(TAG, "檔案下載中");
					} else if (!pic.exists() && downloadId == 0) {
						Logger.logDebug(TAG, "檔案不存在 : "+vCheckVideoPic.get(i).getPicDir().toString() + "/" + vCheckVideoPic.get(i).getVideoId());
						if (getActivity() != null) {
							downloadFile(vCheckVideoPic.get(i).getPicUrl(getActivity()), vCheckVideoPic.get(i).getPicDir().toString() + "/" + vCheckVideoPic.get(i).getVideoId(), vCheckVideoPic.get(i).getPicName());
						}
					}
					try {
						// With 100 items the expression is 100 % 30 = 10, 100 / 90 = 1 and 1 / 30
						// = 0, so i % 0 throws and the catch adds 1 per item while below 90. With
						// fewer than 30 items the inner divisor is already 0.
						if (i % (vCheckVideoPic.size() / (vCheckVideoPic.size() - vCheckVideoPic.size() % 30) / 30) == 0 && secondProgress + (vCheckVideoPic.size() / (vCheckVideoPic.size() - vCheckVideoPic.size() % 30) / 30) < 90) {
							secondProgress = secondProgress + (vCheckVideoPic.size() / (vCheckVideoPic.size() - vCheckVideoPic.size() % 30) / 30);
						}
					} catch (ArithmeticException e) {
						Logger.logError(TAG, "ArithmeticException e = " + e.toString());
						if (secondProgress + 1 < 90) {
							secondProgress = secondProgress + 1;
						}
					}
					if (isAdded()) {
						sendProgressMessage(getString(R.string.check_img_data), maxProgress, secondProgress);
					}
				}
			}
			if (isAdded()) {
				// Sets the secondary bar to 90 before handing over.
				secondProgress = 90;
				sendProgressMessage(getString(R.string.check_img_data), maxProgress, secondProgress);
			}
			Message message = new Message();
			message.what = 5;
			handler.sendMessage(message);
		}
	}

	/**
	 * Checks figure pictures and downloads missing ones into Ifigure's shared directory under each
	 * picture name. Message 6 then ends the chain.
	 */
	private class CheckFigurePicThread extends Thread {

		// 檢查圖檔
		private Vector<Ifigure> vCheckFigurePic;

		@Override
		public void run() {
			super.run();

			if (getActivity() != null) {
				Logger.logDebug(TAG, "CheckFigurePicThread Start.");
				vCheckFigurePic = Ifigure.listAll((MainActivity) getActivity());
				Logger.logDebug(TAG, "picList.size=" + vCheckFigurePic.size());
				for (int i = 0; i < vCheckFigurePic.size(); i++) {
					long downloadId = DownloadUtils.findDownloadId(downloadManager, String.valueOf(vCheckFigurePic.get(i).getPicUri()));
					File pic = new File(vCheckFigurePic.get(i).getPicFile().getAbsolutePath());
					if (pic.exists() && downloadId == 0) {
						Logger.logDebug(TAG, "檔案存在 : "+Ifigure.getDirectory().toString());
					} else if (downloadId != 0) {
						Logger.logDebug(TAG, "檔案下載中");
					} else if (!pic.exists() && downloadId == 0) {
						if (getActivity() != null) {
							Logger.logDebug(TAG, "檔案不存在 : "+Ifigure.getDirectory().toString());
							downloadFile(vCheckFigurePic.get(i).getPicUri(), Ifigure.getDirectory().toString(), vCheckFigurePic.get(i).getPic());
						}
					}
					try {
						// The same arithmetic with 10: for 25 items, 25 / 20 / 10 is 0, so the
						// catch path adds 1 per item while below maxProgress.
						if (i % (vCheckFigurePic.size() / (vCheckFigurePic.size() - vCheckFigurePic.size() % 10) / 10) == 0 && secondProgress + (vCheckFigurePic.size() / (vCheckFigurePic.size() - vCheckFigurePic.size() % 10) / 10) < maxProgress) {
							secondProgress = secondProgress + (vCheckFigurePic.size() / (vCheckFigurePic.size() - vCheckFigurePic.size() % 10) / 10);
						}
					} catch (ArithmeticException e) {
						Logger.logError(TAG, "ArithmeticException e = " + e.toString());
						if (secondProgress + 1 < maxProgress) {
							secondProgress = secondProgress + 1;
						}
					}
					if (isAdded()) {
						sendProgressMessage(getString(R.string.check_img_data), maxProgress, secondProgress);
					}
				}
			}
			if (isAdded()) {
				// Reports maxSecondProgress (100) for display without changing the secondProgress
				// field.
				sendProgressMessage(getString(R.string.check_img_data), maxProgress, maxSecondProgress);
			}
			Message message = new Message();
			message.what = 6;
			handler.sendMessage(message);
		}
	}

	/**
	 * Fetches the server's SQL list and replaces nine local tables inside one transaction. step
	 * and secProg are only the progress values reported on success.
	 */
	private void loadSqlAndInsert(Uri uri, String msg, int step, int secProg) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(uri.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.connect();
			int status = connection.getResponseCode();
			Logger.logDebug(TAG, "status=" + status);
			// Any other status leaves the database untouched and shows no error dialog.
			if (status == 200 || status == 201) {
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				String data = sb.toString();
				br.close();
				// The body is read before the activity check, so a detached fragment still
				// downloads the body but changes no table.
				if (getActivity() == null) {
					return;
				}
				database = ((MainActivity) getActivity()).getDatabaseHelper().getWritableDatabase();
				// The deletes take effect only once the new list has been read and inserted.
				database.beginTransaction();
				database.execSQL("DELETE FROM ickind");
				database.execSQL("DELETE FROM ivkind");
				database.execSQL("DELETE FROM icatalog");
				database.execSQL("DELETE FROM ivideo");
				database.execSQL("DELETE FROM upload");
				database.execSQL("DELETE FROM i_company");
				database.execSQL("DELETE FROM ifigure");
				database.execSQL("DELETE FROM NotificationHistory");
				database.execSQL("DELETE FROM upload_hotspot");
				// An empty body never marks the transaction successful, so endTransaction rolls
				// back the deletes.
				if (data != null && data.length() > 0) {
					try {
						JSONArray jArray = new JSONArray(data);
						// Only the first object's upload_sql is used. It is split at each INSERT
						// INTO and piece 0, the text before the first insert, is dropped; for
						// example "X INSERT INTO a ... INSERT INTO b ..." runs two statements,
						// each with INSERT INTO restored.
						JSONObject json_data = jArray.getJSONObject(0);
						String sql = json_data.getString("upload_sql");
						String[] allSql = sql.split("INSERT INTO");
						for (int i = 1; i < allSql.length; i++) {
							database.execSQL("INSERT INTO" + allSql[i]);
						}
						database.setTransactionSuccessful();
						if (isAdded()) {
							sendProgressMessage(msg, step, secProg);
						}
					} catch (JSONException e) {
						// Malformed JSON leaves the transaction unmarked, so the deletes roll back
						// and the previous catalog stays.
						showErrorDialog();
					}

				}
				database.endTransaction();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			showErrorDialog();
		} catch (IOException e) {
			e.printStackTrace();
			showErrorDialog();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			showErrorDialog();
		} finally {
			connection.disconnect();
		}
	}


	/**
	 * Fetches uri into path/fileName on the calling thread, using the same connection settings as
	 * the list load. Because it is synchronized, only one check thread at a time can transfer
	 * through it.
	 */
	private synchronized void downloadFile(Uri uri, String path, String fileName) {
		Logger.logDebug(TAG, "downloadFile, uri = " + uri + ", path = " + path + ", fileName = "+fileName);
		HttpURLConnection connection = null;
		try {
			URL url = new URL(uri.toString());
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("Content-length", "0");
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.connect();
			int status = connection.getResponseCode();
			Logger.logDebug(TAG, "status=" + status);
			switch (status) {
				case 200:
				case 201:
					// The target directory must already exist; otherwise FileOutputStream throws
					// FileNotFoundException.
					File dir = new File(path , fileName);
					FileOutputStream os = new FileOutputStream (dir);
					InputStream is=connection.getInputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) > 0){
						os.write(buffer, 0, len);
					}
					os.close();
					break;
			}
		}
		catch (FileNotFoundException e) {
			// This catch must come before IOException, its superclass. A missing target path is
			// only logged, without a dialog.
			Logger.logError(TAG, "downloadFile, FileNotFoundException e = " + e.toString());
		}
		catch (MalformedURLException e) {
			Logger.logError(TAG, "downloadFile, path = " + path + ", MalformedURLException e = " + e.toString());
			showErrorDialog();
		} catch (IOException e) {
			Logger.logError(TAG, "downloadFile, path = " + path + ", IOException e = " + e.toString());
			showErrorDialog();
		} finally {
			connection.disconnect();
			// Clears updating even when the transfer failed.
			updating = false;
		}
	}

	/**
	 * Packs the text and both bar values into message 99, so worker threads never touch views; the
	 * handler applies them on its looper.
	 */
	private synchronized void sendProgressMessage(String text, int current, int second_current) {
		Message message = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("text", text);
		bundle.putInt("current", current);
		bundle.putInt("second_current", second_current);
		message.setData(bundle);
		message.what = 99;
		handler.sendMessage(message);
	}

	public static UpdateFragment newInstance() {
		return new UpdateFragment();
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment. Every stage change and view update passes through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// On a first start the image data is unpacked first, and its message 3 then
					// starts the database pass; otherwise the pass starts directly.
					if (isAdded() && settings.isFirst()) {
						installImageDataThread.start();
					}
					else if (isAdded())
					{
						insertDatabaseThread.start();
					}
					break;
				case 2:
					if (isAdded() && catalogChecking == false) {
						catalogChecking = true;
						checkCatalogPicThread.start();
					}
					break;

				case 3:
					if (isAdded()) {
						insertDatabaseThread.start();
					}
					break;

				case 4:
					// Messages 4 and 5 start the next check without an isAdded test; the threads
					// test isAdded themselves before reporting progress.
					checkVideoPicThread.start();
					break;

				case 5:
					checkFigurePicThread.start();
					break;

				case 6:
					if (isAdded()) {
						Date sysDate = new Date(System.currentTimeMillis());
						// Stores the finish time in milliseconds, then returns to the home screen.
						settings.setUpdateTime(sysDate.getTime());

						if (getActivity() != null) {
							((MainActivity) getActivity()).replaceFragment(HomeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
						}
					}
					break;

				case 98:
					if (isAdded()) {
						// Scales the extraction percentage to at most 20 points on top of
						// progress; for example, 75% adds 15.
						int progressVideo = (int) (msg.arg1 * 0.2);
						sendProgressMessage(getString(R.string.install_img_data), progress + progressVideo, secondProgress);
					}
					break;

				case 99:
					Bundle bundle = msg.getData();
					// Below 100 the text shows the primary value. At 100, as sent by the picture
					// checks, it shows the secondary value instead.
					if (bundle.getInt("current") < 100) {
						loadingText.setText(bundle.getString("text") + " " + bundle.getInt("current") + "%");
					} else {
						loadingText.setText(bundle.getString("text") + " " + bundle.getInt("second_current") + "%");
					}
					if (isAdded()) {
						progressBar.setProgress(bundle.getInt("current"));
						progressBar.setSecondaryProgress(bundle.getInt("second_current"));
					}
					break;
			}
		}
	};

	/**
	 * Called from worker threads, so the dialog is built on the UI thread. errorShowing stops
	 * repeated failures from stacking dialogs until OK is pressed.
	 */
	private void showErrorDialog () {
		Logger.logDebug(TAG, "showErrorDialog start");
		if (!errorShowing && getActivity() != null) {
			errorShowing = true;

			((MainActivity) getActivity()).runOnUiThread (new Runnable () {
				@Override
				public void run() {
					new AlertDialog.Builder(getActivity())
							.setMessage(R.string.update_dialog_loading_error)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									errorShowing = false;
								}
							})
							.show();
				}
			});
		}
	}

    /**
     * Returns true when the package's folder under Android/obb on external storage lists at least
     * one entry; a missing folder makes list() return null, which gives false.
     */
    private boolean hasObbFiles() {
        Logger.logDebug(TAG , " Environment.getExternalStorageDirectory() + /Android/obb  + getPackageName() ="+Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + getActivity().getPackageName());
        String obbPath = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + getActivity().getPackageName();
        String[] files = new File(obbPath).list();
        if (files != null && files.length > 0) {
            return true;
        }
        return false;
    }


}
