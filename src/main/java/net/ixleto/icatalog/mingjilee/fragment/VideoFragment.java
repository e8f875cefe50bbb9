/*
 * Shows a grid of videos in one of three modes: a category's videos (0), the favorite videos (1)
 * or the downloaded videos (2). Taps play a video in a player fragment above the grid, open a
 * detail web page, start or remove a download, or toggle favorites. onCreateView wraps the layout
 * in a FrameLayout root. onConfigurationChanged swaps in a freshly inflated layout and reruns
 * initView, initData and initListeners. The fragment shares videoList, the adapter built from it,
 * deleteList and the visibility of the player frame (topFrame) across those steps. In category
 * mode a broadcast receiver refreshes the grid's play states when a download finishes.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.VideoGridAdapter;
import net.ixleto.icatalog.mingjilee.cache.DownloadVideoTemp;
import net.ixleto.icatalog.mingjilee.cache.DownloadVideo;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.cache.VideoKind;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AlertDialogs;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.DownloadUtils;
import net.ixleto.icatalog.mingjilee.util.Logger;

/**
 * Implements SensorEventListener to hand the activity's orientation back to the sensor after a
 * tilt, and OnBackListener so the player fragment can collapse the player frame.
 */
public class VideoFragment extends BaseFragment implements SensorEventListener, VideoPlayerFragment.OnBackListener {
	private final String tag = getClass().getSimpleName();
	private TextView emptyView;
	private VideoGridAdapter adapter;
	/**
	 * Both constants are initialised with constant expressions, so they can serve as case labels.
	 * Downloads mode has no constant and appears as the literal 2 throughout.
	 */
	public final int MODE_CATEGORY = 0;
	public final int MODE_FAVORITE = 1;
	/**
	 * savedState is -1 until the first configuration change. After that it is 0 if the player
	 * frame was hidden then and 1 if it was showing. numColumns stays -1 until setGridViewSquare
	 * sets it. columnMode is 0 for the "colum_large" preference and 1 for anything else.
	 */
	private int position, dataType, columnMode, savedState = -1, numColumns = -1, playPosition;
	/**
	 * When useSensor is false, the next initView leaves sensorManager null, so onResume registers
	 * no sensor, and resets the flag to true; the effect lasts one pass. wideLayout narrows the
	 * grid and player to three fifths of the screen width.
	 */
	private boolean useSensor = true, skipRefresh, wideLayout = false;
	private boolean rotationEnabled = true;
	private Handler handler;
	private GridView gridView;
	private SensorManager sensorManager;
	private VideoKind category;
	private FrameLayout topFrame, rootLayout;
	private LinearLayout deleteLayout, contentLayout;
	private TextView deleteButton, cancelDeleteButton;
	/**
	 * Null whenever the receiver is not registered. Every register path checks for null first and
	 * every unregister path sets it back to null, so it is never registered twice.
	 */
	private DownloadSuccessReceiver successReceiver = null;
	private DownloadManager downloadManager;
	private AppPreferences config;
	/**
	 * Replaced with a new Vector by initData and loadDownloadedVideos, so each reload is followed
	 * by building a new adapter from it.
	 */
	private Vector<VideoData> videoList;
	private Locale locale;
	private VideoData currentVideo;
	/**
	 * Told which category or favorite group was tapped before onItemClick opens a full-width copy
	 * of this list. Downloads mode never receives one.
	 */
	private CatalogListFragment listener;
	/**
	 * Favorites selected for deletion in favorites mode. Filled and emptied by setFavorite,
	 * cleared by the cancel button.
	 */
	private ArrayList<VideoData> deleteList;

	public VideoFragment() {
	}

	/**
	 * newInstance also keeps dataType, category and position in the arguments. An instance that
	 * the system re-creates through the public no-arg constructor takes them back in onCreate;
	 * its listener stays null.
	 */
	@SuppressLint("ValidFragment")
	private VideoFragment(int dataType) {
		// Downloads mode needs no category, listener or position, so the arguments carry a null
		// category and position 0.
		this.dataType = dataType;
	}

	@SuppressLint("ValidFragment")
	private VideoFragment(int dataType, CatalogListFragment listener) {
		this.listener = listener;
		this.dataType = dataType;
	}

	@SuppressLint("ValidFragment")
	private VideoFragment(VideoKind cat, int dataType, int position, CatalogListFragment listener) {
		Logger.logDebug(tag, "IVideoFragment start");
		this.listener = listener;
		category = cat;
		this.dataType = dataType;
		this.position = position;
	}

	/**
	 * Picks a constructor by mode. For example, newInstance(null, 1, 5, l) keeps the listener but
	 * stores position 0, because the favorites constructor ignores position. Any mode other than
	 * 0, 1 or 2 returns null, and no arguments are set.
	 */
	public static VideoFragment newInstance(VideoKind cat, int dataType, int position, CatalogListFragment listener) {
		VideoFragment fragment;
		switch (dataType) {
		case 0:
			fragment = new VideoFragment(cat, dataType, position, listener);
			break;
		case 1:
			fragment = new VideoFragment(dataType, listener);
			break;
		case 2:
			fragment = new VideoFragment(dataType);
			break;
		default:
			fragment = null;
			break;
		}
		if (fragment != null) {
			Bundle args = new Bundle();
			args.putInt("dataType", fragment.dataType);
			// putSerializable accepts the null category of modes 1 and 2; onCreate then reads back
			// null.
			args.putSerializable("category", fragment.category);
			args.putInt("position", fragment.position);
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dataType = getArguments().getInt("dataType");
		category = (VideoKind) getArguments().getSerializable("category");
		position = getArguments().getInt("position");
	}

	@Override
	protected void initData() {
		Logger.logDebug(tag, "initVars start");
		handler = new Handler();
		downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		locale = config.getLanguage();
		deleteList = new ArrayList<VideoData>();
		Logger.logDebug(tag, "initVars, mConfig.getLanguage()=" + config.getLanguage());
		switch (dataType) {
		// videos of a category
		case MODE_CATEGORY:
			videoList = VideoData.loadByCategory((MainActivity) getActivity(), category, locale);
			if (videoList.size() <= 0) {
				contentLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			break;
		// favorite videos
		case MODE_FAVORITE:
			videoList = new Vector<VideoData>();
			// Favorites of data type 1 are the ones setFavorite inserts. Each favorite expands to
			// the VideoData rows for its category id and data id in the current language, so a
			// single favorite can add zero, one or several entries.
			Vector<Favorite> favoriteDataList = Favorite.listByType((MainActivity) getActivity(), 1);
			Logger.logDebug(tag, "favoriteDataList.size()=" + favoriteDataList.size());
			if (favoriteDataList.size() > 0) {
				for (Favorite favorite : favoriteDataList)
					videoList.addAll(VideoData.loadOnlineByKindAndId((MainActivity) getActivity(),
							favorite.getCategoryId(), favorite.getDataId(), locale));

			}
			if (videoList.size() <= 0) {
				contentLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			break;
		// downloaded videos
		case 2:
			loadDownloadedVideos();
			if (videoList.size() <= 0) {
				contentLayout.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Fills videoList with the downloaded videos of the current language; a video taken offline
	 * since its download is not listed.
	 */
	private void loadDownloadedVideos() {
		// A new Vector each call. The adapter built earlier still refers to the previous one until
		// a new adapter is set, which is why every caller rebuilds the adapter afterwards.
		videoList = new Vector<VideoData>();
		Vector<DownloadVideo> downloadVideos = DownloadVideo.loadByLanguage((MainActivity) getActivity(),
				ApiUrls.langCode(locale));
		Logger.logVerbose(tag, "mdownloadvideodata" + downloadVideos.size());
		for (int i = 0; i < downloadVideos.size(); i++) {
			String videoId = downloadVideos.get(i).getId();
			Logger.logVerbose(tag, "mdownloadvideodata " + videoId);
			VideoData downloadedVideo = VideoData.findOnlineByIdFromActivity((MainActivity) getActivity(),
					videoId);
			if (downloadedVideo != null)
				videoList.add(downloadedVideo);
		}
	}

	@Override
	protected void initView(final View view) {
		Logger.logDebug(tag, "initView start");
		if (useSensor)
			sensorManager = ((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE));
		else {
			sensorManager = null;
			useSensor = true;
		}

		emptyView = (TextView) view.findViewById(R.id.tvNoInformation);
		gridView = (GridView) view.findViewById(R.id.gvVideo);
		topFrame = (FrameLayout) view.findViewById(R.id.frmTop);
		deleteLayout = (LinearLayout) view.findViewById(R.id.llDelete);
		deleteButton = (TextView) view.findViewById(R.id.tvDelete);
		cancelDeleteButton = (TextView) view.findViewById(R.id.tvCancelDelete);
		contentLayout = (LinearLayout) view.findViewById(R.id.llContent);

		int size = 0;
		// Text size levels 0, 1 and 2 map to the small, normal and large dimensions. Any other
		// level leaves size at 0 pixels.
		switch (((MainActivity) getActivity()).getTextSizeLevel()) {
		case 0:
			size = getResources().getDimensionPixelSize(R.dimen.tx_main_size_small);
			break;
		case 1:
			size = getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal);
			break;
		case 2:
			size = getResources().getDimensionPixelSize(R.dimen.tx_main_size_large);
			break;
		}
		emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		cancelDeleteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		switch (dataType) {
		case MODE_CATEGORY:
			((MainActivity) getActivity()).setTitleText(
					category.getLocalizedName(((MainActivity) getActivity()).getLocale()));
			// The receiver is registered only in category mode, and only when it is not already
			// registered, because onResume registers it too.
			if (successReceiver == null) {
				IntentFilter successFilter = new IntentFilter("download_success");
				successReceiver = new DownloadSuccessReceiver();
				getActivity().registerReceiver(successReceiver, successFilter);
			}
			break;
		case MODE_FAVORITE:
			((MainActivity) getActivity()).setTitleText(
					getString(R.string.slide_title_favorite) + " - " + getString(R.string.slide_title_ivideo));
			break;
		case 2:
			((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_download_manager));
			break;
		}

		Logger.logDebug(tag, "sfv_view=" + savedState);
		// If the frame was showing before a configuration change (savedState 1), it stays open.
		// The action bar is shown in portrait and hidden in landscape so that the landscape player
		// gets the whole height.
		if (savedState < 0 || savedState == 0) {
			topFrame.setVisibility(View.GONE);
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				((MainActivity) getActivity()).showActionBar();
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				((MainActivity) getActivity()).hideActionBar();

			topFrame.setVisibility(View.VISIBLE);
		}

		Logger.logDebug(tag, "initView, frm.getLayoutParams().width=" + rootLayout.getLayoutParams().width);
		Logger.logDebug(tag, "initView, mGvVideo.getLayoutParams().width=" + gridView.getLayoutParams().width);

		int sc_width;
		// Example: on a 1080 px wide screen with wideLayout set, 1080 / 5 * 3 = 648 px; without it
		// the full 1080 px is used. The grid then loses one item margin on each side.
		if (wideLayout)
			sc_width = (getResources().getDisplayMetrics().widthPixels / 5) * 3;
		else
			sc_width = getResources().getDisplayMetrics().widthPixels;
		gridView.getLayoutParams().width = (int) (sc_width - 2 * getResources().getDimension(R.dimen.grid_item_margin));
		topFrame.getLayoutParams().width = sc_width;
		// The integer division runs first, giving a 16:9 frame rounded down. For example, 648 / 16
		// = 40 and 40 * 9 = 360, where an exact 16:9 height would be 364.5.
		topFrame.getLayoutParams().height = sc_width / 16 * 9;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			((MainActivity) getActivity()).showActionBar();

		// initData and initListeners both read config, so neither can run before this assignment.
		config = AppPreferences.getInstance(getActivity());
	}

	@Override
	protected void initListeners() {
		Logger.logDebug(tag, "setListener start");
		cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears the selection. The checked flag is reset on every video because
				// setFavorite uses that flag to mark selected favorites.
				deleteList.clear();
				for (VideoData vd : adapter.getVideos())
					vd.setChecked(false);
				deleteLayout.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Removes each selected favorite that is still stored, then rebuilds videoList
				// from the remaining favorites exactly as initData does and sets a new adapter.
				// With nothing selected, it only hides the delete bar.
				if (deleteList != null && deleteList.size() > 0) {
					for (VideoData vd : deleteList)
						if (Favorite.find((MainActivity) getActivity(), 1, vd.getKindId(), vd.getVideoId()) != null)
							Favorite.delete((MainActivity) getActivity(), 1, vd.getKindId(), vd.getVideoId());
					videoList.clear();
					Vector<Favorite> favoriteDataList = Favorite.listByType((MainActivity) getActivity(), 1);
					if (favoriteDataList.size() > 0) {
						for (Favorite favorite : favoriteDataList)
							videoList.addAll(VideoData.loadOnlineByKindAndId((MainActivity) getActivity(),
									favorite.getCategoryId(), favorite.getDataId(), locale));

					}
					if (videoList.size() <= 0) {
						contentLayout.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					adapter = VideoGridAdapter.create(getActivity(), VideoFragment.this, videoList,
							config.getIvideoColum(), downloadManager, dataType);
					gridView.setAdapter(adapter);
				}
				deleteLayout.setVisibility(View.GONE);
			}
		});
		switch (dataType) {
		case 2:

			// A long press in downloads mode asks for confirmation. Returning true consumes the
			// press, so no item click follows it.
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> adapterview, View view, final int position, long id) {
					new AlertDialog.Builder(getActivity()).setMessage(R.string.video_dialog_delete_download)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The pressed position is looked up on the adapter only when
									// Yes is pressed. The MP4 file is deleted first, then the
									// DownloadVideo row, and the list is reloaded from the
									// remaining rows.
									File file = adapter.getVideo(position).getMp4File(getActivity());
									if (file.exists())
										file.delete();
									DatabaseHelper dbHelper = ((MainActivity) getActivity()).getDatabaseHelper();
									SQLiteDatabase db = dbHelper.getWritableDatabase();
									db.delete("DownloadVideo", "downloaddata_id=?",
											new String[] { adapter.getVideo(position).getVideoId() });
									loadDownloadedVideos();

									if (videoList.size() <= 0) {
										contentLayout.setVisibility(View.GONE);
										emptyView.setVisibility(View.VISIBLE);
									} else {
										adapter = VideoGridAdapter.create(getActivity(), VideoFragment.this, videoList,
												config.getIvideoColum(), downloadManager, dataType);
										gridView.setAdapter(adapter);
									}
								}
							}).setNegativeButton(R.string.cancel, null).show();
					return true;
				}
			});
			break;
		}

		// The stored preference "colum_large" selects mode 0; any other value selects mode 1.
		columnMode = config.getIvideoColum().equals("colum_large") ? 0 : 1;
		setGridViewSquare(columnMode);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void setGridViewSquare(int columnMode) {
		Logger.logDebug(tag, "setGridViewSquare start");
		this.columnMode = columnMode;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Logger.logDebug(tag, "ORIENTATION_PORTRAIT");
			switch (columnMode) {
			case 0:
				if (((MainActivity) getActivity()).isPhoneLayout()) {
					numColumns = 1;
				} else {
					if (((MainActivity) getActivity()).isTablet()) {
						numColumns = 2;
					} else {
						numColumns = 1;
					}
				}
				break;
			case 1:
				numColumns = 1;
				break;
			}
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logger.logDebug(tag, "ORIENTATION_LANDSCAPE");
			switch (columnMode) {
			case 0:
				if (((MainActivity) getActivity()).isTablet() && wideLayout) {
					numColumns = 1;
				} else {
					if (((MainActivity) getActivity()).isTablet()) {
						numColumns = 3;
					} else {
						numColumns = 2;
					}
				}
				break;
			case 1:
				if (((MainActivity) getActivity()).isTablet() && wideLayout) {
					numColumns = 1;
				} else
					numColumns = 2;
				break;
			}
		}

		// A new adapter is built from the current videoList on every call. Then the progress
		// dialog opened by onCreateView or onConfigurationChanged is closed.
		adapter = VideoGridAdapter.create(getActivity(), this, videoList, config.getIvideoColum(), downloadManager, dataType);
		((MainActivity) getActivity()).dismissProgressDialog();
		// Column count and adapter are applied together in one later main-thread message, so the
		// grid never shows the new adapter with the old column count.
		handler.post(new Runnable() {
			@Override
			public void run() {
				gridView.setNumColumns(numColumns);
				gridView.setAdapter(adapter);
			}
		});
	}

	/**
	 * Registers for the first orientation-type sensor at normal rate. If the device lists none, no
	 * sensor events arrive.
	 */
	protected void registerSensor() {
		Logger.logDebug(tag, "setSensor start");
		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if (sensors.size() > 0) {
			sensorManager.registerListener(this, sensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Has three branches. A video with a DownloadVideoTemp row is still downloading, so it only
	 * shows the downloading icon. A video with a DownloadVideo row is finished, and in downloads
	 * mode deletion is offered. Any other video starts a new download.
	 */
	private void startDownload(final int nowDeviceOrientation, final VideoData videoData, final View v,
			ConnectivityManager connManager) {
		long downloadId = DownloadUtils.findDownloadId(downloadManager, videoData.getPlayUri(getActivity()).getPath());
		Logger.logDebug(tag, "downloadId=" + downloadId);

		// number of downloads currently pending or running
		int infcount = DownloadUtils.countRunningDownloads(downloadManager);
		final File file = videoData.getMp4File(getActivity());
		if (DownloadVideoTemp.existsById((MainActivity) getActivity(), videoData)) {
			Logger.logError(tag, "檔案正在下載");

			((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_downloading));
			Toast.makeText(getActivity(), getString(R.string.update_dialog_loading_items), Toast.LENGTH_SHORT).show();
			adapter.loadPlayStates();
		} else if (DownloadVideo.exists((MainActivity) getActivity(), videoData.getVideoId())) {
			Logger.logError(tag, "檔案已經存在");
			if (dataType == 2) {
				new AlertDialog.Builder(getActivity()).setMessage(R.string.video_dialog_delete_download)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Yes resets the ivideo row matched by short name to isDownload
								// "0" with the current time as downloadDate. It then drops the
								// DownloadVideo row and the file, restores the download icon and
								// reloads the play states.
								SQLiteDatabase db = ((MainActivity) getActivity()).getDatabaseHelper()
										.getWritableDatabase();
								String strWhere = "ivideo_short=?";
								String[] whereArgs = new String[] { videoData.getShortName() };
								ContentValues value = new ContentValues();
								value.put("isDownload", "0");
								Date currentTime = new Date();
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String dateString = simpleDateFormat.format(currentTime);
								value.put("downloadDate", dateString);
								db.update("ivideo", value, strWhere, whereArgs);
								db.delete("DownloadVideo", "downloaddata_id=?", new String[] { videoData.getVideoId() });
								file.delete();
								((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_download));
								adapter.loadPlayStates();
								if (dataType == 2) {
									db.delete("DownloadVideo", "downloaddata_id=?",
											new String[] { videoData.getVideoId() });
									// The list is reloaded and the adapter rebuilt so that the
									// deleted video leaves the downloads grid.
									loadDownloadedVideos();
									if (videoList.size() > 0) {
										contentLayout.setVisibility(View.VISIBLE);
										emptyView.setVisibility(View.GONE);
										adapter = VideoGridAdapter.create(getActivity(), VideoFragment.this, videoList,
												config.getIvideoColum(), downloadManager, dataType);
										gridView.setAdapter(adapter);
									} else {
										contentLayout.setVisibility(View.GONE);
										emptyView.setVisibility(View.VISIBLE);
									}
								}
							}
						}).setNegativeButton(R.string.cancel, null).show();

			}
		} else {
			if (infcount > 4) {
				new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.remind))
						.setMessage(getString(R.string.remind_download))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(false).show();
			}
			Logger.logError(tag, "檔案開始下載");
			Toast.makeText(getActivity(), getString(R.string.video_dialog_start_download), Toast.LENGTH_SHORT).show();
			// Orientation 0 gets the dark downloading icon and 1 the white one. Any other value
			// leaves the icon unchanged.
			switch (nowDeviceOrientation) {
			case 0:
				((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_downloading));
				break;
			case 1:
				((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_downloading_white));
				break;
			}
			String url = videoData.getPlayUri(getActivity()).toString();
			DatabaseHelper dbh = DatabaseHelper.create(getActivity());
			SQLiteDatabase sdb = dbh.getWritableDatabase();
			ContentValues insertDownloadVideo = new ContentValues();
			// The temporary row marks the video as in progress, so another tap on it takes the
			// first branch instead of starting a second download.
			insertDownloadVideo.put("downloadtemp_id", videoData.getVideoId());
			insertDownloadVideo.put("downloadtemp_lan", videoData.getLang());
			sdb.insert("DownloadVideoTemp", null, insertDownloadVideo);
			sdb.close();
			// The transfer is requested by a broadcast with action getDataVideo, carrying the URL
			// under "download" and the VideoData under "data".
			Intent bintent = new Intent().setAction("getDataVideo");
			bintent.putExtra("download", url);
			Logger.logError("TESTTEST", "下載1" + url);
			bintent.putExtra("data", videoData);
			getActivity().sendBroadcast(bintent);
			// Play states are reloaded 300 ms later, after the temporary row has been written.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Logger.logError("TESTTEST", "下載");
					adapter.loadPlayStates();
				}
			}, 300);

		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void playVideo(VideoData v) {
		if (topFrame.getVisibility() == View.GONE) {
			Logger.logDebug(tag, "playVideo, frm.getLayoutParams().width=" + rootLayout.getLayoutParams().width);
			Logger.logDebug(tag, "playVideo, mGvVideo.getLayoutParams().width=" + gridView.getLayoutParams().width);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				((MainActivity) getActivity()).showActionBar();
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				((MainActivity) getActivity()).hideActionBar();
			topFrame.setVisibility(View.VISIBLE);
		}
		playPosition = 0;
		setVideo(v);
		((MainActivity) getActivity()).getTitleText().setVisibility(View.VISIBLE);
		((MainActivity) getActivity()).setRightImage(R.drawable.ic_search);
		EditText etTitle = ((MainActivity) getActivity()).getSearchEdit();
		InputMethodManager im = (InputMethodManager) etTitle.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		im.hideSoftInputFromWindow(etTitle.getWindowToken(), 0);
		if (etTitle.getText().length() > 0) {
			etTitle.setText("");
			etTitle.clearFocus();
		}
		etTitle.setVisibility(View.GONE);
	}

	private void showDetail(VideoData videoData) {
		// Opens the inquiry page for the video's plain name in the current language instead of
		// playing the video.
		String url = ApiUrls.buildInquiryUri(videoData.getPlainName(), locale).toString();
		((MainActivity) getActivity()).replaceFragment(WebFragment.newInstance(url, videoData.getPlainName()),
				R.animator.push_right_in, R.animator.push_left_out);
	}

	/**
	 * Keeps a single player on top: a player fragment already showing is popped before the new one
	 * is added.
	 */
	private void setVideo(VideoData v) {
		Logger.logDebug(tag, "setVideo");
		currentVideo = v;
		if (((MainActivity) getActivity()).getCurrentFragment() instanceof VideoPlayerFragment) {
			getFragmentManager().popBackStack();
		}
		((MainActivity) getActivity()).addFragment(VideoPlayerFragment.newInstance(v, this), 0, 0);
	}

	public int getNumColumns() {
		return numColumns;
	}

	public void filter(String key) {
		Logger.logDebug(tag, "filter, filterStr=" + key);
		// A fragment the system re-created under another screen has no grid to filter.
		if (adapter == null)
			return;
		// Filtering reports its result through the listener. A count of 0 shows the empty-list
		// text, and any positive count shows the grid again.
		adapter.getFilter().filter(key, new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				Logger.logDebug(tag, "onFilterComplete, result count:" + count);
				if (count <= 0) {
					contentLayout.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					contentLayout.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Called by the download receiver. It does nothing before setGridViewSquare has created an
	 * adapter.
	 */
	public void refreshList() {
		if (adapter != null) {
			adapter.loadPlayStates();
			adapter.notifyDataSetChanged();
		}
	}

	public void setSkipRefresh(boolean skipRefresh) {
		this.skipRefresh = skipRefresh;
	}

	public boolean isWideLayout() {
		return wideLayout;
	}

	public void setWideLayout(boolean wideLayout) {
		this.wideLayout = wideLayout;
	}

	public int getDataType() {
		return dataType;
	}

	public VideoKind getCategory() {
		return category;
	}

	public int getPosition() {
		return position;
	}

	public void onItemClick(int position) {
		// In the narrow right pane of a tablet in landscape (isPhoneLayout) the tapped video is
		// parked in the activity and a full-width fragment for the same list is opened. Its
		// onResume plays the video and clears it. In downloads mode the video plays in place.
		// Taps are ignored while the favorites delete bar is showing.
		if (deleteLayout.getVisibility() == View.VISIBLE)
			return;
		final VideoData v = adapter.getVideo(position);
		if (((MainActivity) getActivity()).isPhoneLayout()) {
			((MainActivity) getActivity()).setVideoData(v);
			switch (dataType) {
			case MODE_CATEGORY:
				listener.setClickVideoCategoryData(category);
				((MainActivity) getActivity()).replaceFragment(VideoFragment.newInstance(category, MODE_CATEGORY,
						VideoFragment.this.position, listener), R.animator.push_right_in, R.animator.push_left_out);
				((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
				break;
			case MODE_FAVORITE:
				Logger.logDebug(tag, "getString(R.string.favorite_ivideo)=" + getString(R.string.favorite_ivideo));
				listener.setClickFavoriteData(getString(R.string.favorite_ivideo));
				((MainActivity) getActivity()).replaceFragment(
						VideoFragment.newInstance(null, MODE_FAVORITE, VideoFragment.this.position, listener),
						R.animator.push_right_in, R.animator.push_left_out);
				((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
				break;
			case 2:
				((MainActivity) getActivity()).setVideoData(null);
				playVideo(v);
				break;
			}
		} else {

			// In debug builds, a video whose limit is "1" always opens the detail page. Otherwise
			// the detail page opens only when limit is "1" and limitOpen is "0"; every other
			// combination plays the video.
			if (AppPreferences.isDebugEnabled()) {
				if (v.getLimit().equals("1")) {
					showDetail(v);
				} else {
					playVideo(v);
				}
			} else {
				if (v.getLimit().equals("1") && v.getLimitOpen().equals("0")) {
					showDetail(v);
				} else {
					playVideo(v);
				}
			}

		}
	}

	/**
	 * Ignored while the favorites delete bar is showing. Without an active connected network it
	 * only shows an alert. Otherwise the same limit rule as onItemClick decides between a refusal
	 * toast and startDownload.
	 */
	public void actionDownload(final int nowDeviceOrientation, final View v, final VideoData videoData) {
		Logger.logError(tag, "actionDownload start");
		{
			if (deleteLayout.getVisibility() == View.VISIBLE)
				return;
			ConnectivityManager connManager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo actNetInfo = connManager.getActiveNetworkInfo();

			if (actNetInfo == null || !actNetInfo.isConnected()) {
				AlertDialogs.showAlertDialog(getActivity(), null, getString(R.string.warnning_connect_not));
			} else if (AppPreferences.isDebugEnabled()) {
				if (videoData.getLimit().equals("1")) {
					Toast.makeText(getActivity(), getString(R.string.video_ban_download), Toast.LENGTH_SHORT).show();
				} else {
					startDownload(nowDeviceOrientation, videoData, v, connManager);
				}
			} else {
				if (videoData.getLimit().equals("1") && videoData.getLimitOpen().equals("0")) {
					Toast.makeText(getActivity(), getString(R.string.video_ban_download), Toast.LENGTH_SHORT).show();
				} else {
					startDownload(nowDeviceOrientation, videoData, v, connManager);
				}
			}
		}
	}

	/**
	 * Resolves the tapped video into the rows it stands for: all rows sharing its short name, or,
	 * when the short name is empty, the one row found by id and language. Each row is toggled in
	 * turn. In favorites mode that means selection for deletion; elsewhere it means the stored
	 * favorite. The icon ends in the state of the last row.
	 */
	public void setFavorite(View v, int position) {
		final VideoData videoData = adapter.getVideo(position);
		Vector<VideoData> videoDataList = new Vector<VideoData>();
		Favorite favoriteData;
		if (videoData.getShortName().length() == 0) { // 無簡稱時用id找出videoData資料
			videoDataList
					.add(VideoData.findByIdAndLang((MainActivity) getActivity(), videoData.getVideoId(), locale, 1)); // 當id沒有簡稱時簡稱為空取得影片的data
		} else { // 有簡稱時用簡稱找出videoData資料
			videoDataList = VideoData.loadByShortName((MainActivity) getActivity(), videoData.getShortName());
		}
		for (VideoData data : videoDataList) {
			Logger.logDebug(tag, "setFavorite, videoData.getIvideo_id()=" + data.getVideoId());
			// in the favorites list a tap toggles the video's selection for deletion
			if (dataType == MODE_FAVORITE) {
				Logger.logDebug(tag, "setFavorite, DATA_TYPE_IVIDEO_FAVORITE");
				// The first selection shows the delete bar and removes the grid's item click
				// listener. onItemClick and actionDownload also return early while the bar is
				// visible.
				if (deleteLayout.getVisibility() == View.GONE) {
					deleteLayout.setVisibility(View.VISIBLE);
					gridView.setOnItemClickListener(null);
				}

				boolean isAdded = false;
				// An entry counts as already selected when a video with the same id is in the list.
				for (int i = 0; i < deleteList.size(); i++) {
					if (deleteList.get(i).getVideoId().equals(data.getVideoId())) {
						Logger.logDebug(tag, "setFavorite, DATA_TYPE_IVIDEO_FAVORITE, remove");
						deleteList.remove(i);
						isAdded = true;
						// The checked flag is kept on the tapped adapter item so the cancel button
						// can reset it.
						adapter.getVideo(position).setChecked(false);
						((ImageView) v).setImageDrawable(
								getResources().getDrawable(R.drawable.ic_favorite_red_choosed));
					}
				}
				if (!isAdded) {
					Logger.logDebug(tag, "setFavorite, DATA_TYPE_IVIDEO_FAVORITE, !isAdded");
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_red));
					deleteList.add(data);
					adapter.getVideo(position).setChecked(true);
				}
				Logger.logDebug(tag,
						"setFavorite, DATA_TYPE_ICATALOG_FAVORITE, mVideoDataFavoriteDeleteList.size()="
								+ deleteList.size());
			} else {
				Logger.logDebug(tag, "setFavorite, else");
				// A favorite is identified by data type 1, the kind id and the video id. A missing
				// one is inserted, and an existing one is deleted.
				favoriteData = Favorite.find((MainActivity) getActivity(), 1, data.getKindId(), data.getVideoId());
				if (favoriteData == null) {
					Logger.logDebug(tag, "setFavorite, favoriteData = null");
					// insert to database
					ContentValues values = new ContentValues();
					values.put("data_type", 1);
					values.put("category_id", data.getKindId());
					values.put("data_id", data.getVideoId());

					SQLiteDatabase db = ((MainActivity) getActivity()).getDatabaseHelper().getWritableDatabase();
					long id = db.insert("favorite", null, values);
					// SQLiteDatabase.insert returns -1 on failure; the icon then keeps its
					// previous state.
					if (id != -1) {
						Logger.logError(tag, "insert Favorite succes!");
						gridView.deferNotifyDataSetChanged();
						((ImageView) v).setImageDrawable(
								getResources().getDrawable(R.drawable.ic_favorite_red_choosed));
					} else
						Logger.logError(tag, "insert Favorite fail!");
				} else { // deleteToDatabase
					Logger.logDebug(tag, "setFavorite, favoriteData = null");
					Favorite.delete((MainActivity) getActivity(), 1, data.getKindId(), data.getVideoId());
					((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite_red));
				}

			}
		}
	}

	@Override
	public void onBack() {
		((MainActivity) getActivity()).showActionBar();
		topFrame.setVisibility(View.GONE);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		((MainActivity) getActivity()).showProgressDialog();
		super.onConfigurationChanged(newConfig);
		Logger.logDebug(tag, "onConfigurationChanged start");
		if (topFrame.getVisibility() == View.GONE) {
			savedState = 0;
		} else {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				((MainActivity) getActivity()).showActionBar();
			else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				((MainActivity) getActivity()).hideActionBar();
			savedState = 1;
		}

		// The old layout is removed first, so the view lookups in initView can find only the views
		// of the new one.
		rootLayout.removeAllViews();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.frg_video, null);
		rootLayout.addView(view);
		// initView must run before initData and initListeners. It rebinds every view and assigns
		// config, and initData reads config for the language and then toggles contentLayout and
		// emptyView.
		initView(rootLayout);
		initData();
		// initListeners has to come last because setGridViewSquare uses the handler, videoList and
		// download manager that initData has just created.
		initListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug(tag, "onCreateView start");
		((MainActivity) getActivity()).showProgressDialog();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		rootLayout = new FrameLayout(getActivity());
		View view = inflater.inflate(R.layout.frg_video, null);
		rootLayout.addView(view);
		return rootLayout;
	}

	@Override
	public void onDestroyView() {
		Logger.logDebug(tag, "onDestroyView start");
		((MainActivity) getActivity()).showTitleOnly();
		// The IllegalArgumentException that unregisterReceiver throws for a receiver that is not
		// registered is logged and ignored.
		if (dataType == MODE_CATEGORY) {
			try {
				if (successReceiver != null) {
					getActivity().unregisterReceiver(successReceiver);
					successReceiver = null;
				}
			} catch (IllegalArgumentException e) {
				Logger.logError(tag, "IllegalArgumentException e=" + e.toString());
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebug(tag, "onPause start");
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(tag, "onResume start");
		if (sensorManager != null) {
			registerSensor();
		}
		((MainActivity) getActivity()).setRightImage(R.drawable.ic_search);
		if (config.getIvideoColum().equals("colum_large")) {
			((MainActivity) getActivity()).setRightSecImage(R.drawable.square_list);
		} else {
			((MainActivity) getActivity()).setRightSecImage(R.drawable.square_one);
		}
		if (((MainActivity) getActivity()).getVideoData() != null) {
			if (topFrame.getVisibility() == View.GONE) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					((MainActivity) getActivity()).showActionBar();
				else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					((MainActivity) getActivity()).hideActionBar();
				topFrame.setVisibility(View.VISIBLE);
			}
			playPosition = 0;
			currentVideo = ((MainActivity) getActivity()).getVideoData();
			setVideo(currentVideo);
			((MainActivity) getActivity()).setVideoData(null);
		}
		if (dataType == MODE_CATEGORY) {
			if (successReceiver == null) {
				IntentFilter successFilter = new IntentFilter("download_success");
				successReceiver = new DownloadSuccessReceiver();
				getActivity().registerReceiver(successReceiver, successFilter);
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = event.values;
		float y = values[1];
		float z = values[2];
		if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && (Math.abs(z) >= 20)
				|| (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						&& Math.abs(y) >= 20)) {
			Logger.logDebug(tag, "isTurnDevise");
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		if (successReceiver != null) {
			getActivity().unregisterReceiver(successReceiver);
			successReceiver = null;
		}
	}

	/**
	 * Listens for "download_success" while registered and, in category mode, reloads the grid's
	 * play states.
	 */
	public class DownloadSuccessReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("download_success")) {
				Logger.logError("TAG", "onReceive SUCCESS_BROADCAST");
				if (dataType == MODE_CATEGORY)
					refreshList();
			}
		}
	}
}
