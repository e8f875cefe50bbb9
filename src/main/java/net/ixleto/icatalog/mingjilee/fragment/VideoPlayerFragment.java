/*
 * Plays one video from either a finished local mp4 or the stream. A download is requested by
 * broadcasting getDataVideo, and a download_success broadcast refreshes the icon. BaseFragment's
 * hooks do the setup in order. initView finds the views, registers the receiver and sizes the
 * player; initData creates the MediaController and calls setupVideo; initListeners wires the
 * buttons. The orientation sensor is registered in onResume and released in onPause. Closing
 * happens through cancel, a frame tap or a playback error; each pops the back stack and notifies a
 * parent that implements OnBackListener.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.List;
import java.util.Locale;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.util.AlertDialogs;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.DownloadUtils;
import net.ixleto.icatalog.mingjilee.util.Logger;
import net.ixleto.icatalog.mingjilee.util.QrCodeDialog;

/**
 * Plays one VideoData item in a VideoView, offers download, share and QR code buttons, and follows
 * device tilt to switch rotation back to the sensor.
 */
public class VideoPlayerFragment extends BaseFragment implements SensorEventListener {
	
	private final String tag = getClass().getSimpleName();
	
	/**
	 * Set by the private constructor and again from the arguments in onCreate; DownloadReceiver
	 * replaces it after a finished download.
	 */
	private VideoData videoData;
	private Locale locale;
	private FrameLayout topFrame,bottomFrame;
	private VideoView videoView;
	/**
	 * Created in initData as a subclass whose show and hide also toggle moreLayout.
	 */
	private MediaController mediaController;
	private ProgressBar progressBar;
	private LinearLayout backgroundLayout, moreLayout;
	private ImageView cancelButton, qrCodeButton,shareButton;
	private ImageView downloadButton;
	private DownloadReceiver receiver;
	private DownloadManager downloadManager;
	private SensorManager sensorManager;
	private AppPreferences appConfig;
	
	/**
	 * Only the private constructor sets this, so it is null after the system re-creates the
	 * fragment; initView then uses the standalone layout, and closing notifies no parent.
	 */
	private Fragment parentFragment;
	private int seekPosition = 0;
	private boolean playWhenReady = true;
	/**
	 * Read once per initView to decide whether a SensorManager is fetched; a null manager makes
	 * onResume and onPause skip all sensor work.
	 */
	private boolean sensorEnabled = true;
	
	/**
	 * Android re-creates fragments through this no-arg constructor; onCreate then takes videoData
	 * back from the arguments that newInstance set, and parentFragment stays null.
	 */
	public VideoPlayerFragment(){}
	
	/**
	 * Only newInstance calls this; newInstance also stores videoData in the arguments so the
	 * no-arg path can restore it.
	 */
	private VideoPlayerFragment(VideoData videoData, Fragment parentFragment){
		this.parentFragment = parentFragment;
		this.videoData = videoData;
	}
	
	/**
	 * Picks the play source and sets the download icon to match. With getDown() "1", a local MP4
	 * with no listed download (id 0) plays from file, and a missing file streams. When the file
	 * exists and a download is still listed, it streams too. Any other getDown() value hides the
	 * button and streams.
	 */
	private Uri getVideoUri(ConnectivityManager connect){
		
		long downloadId = DownloadUtils.findDownloadId(downloadManager, videoData.getPlayUri(getActivity())
				.toString());
		
		
		Uri uri = null;
		
		if (videoData.getDown().equals("1")) {
			if (videoData.getMp4File(getActivity()).exists() && downloadId == 0) {
				downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_downloaded_white));
				uri = Uri.fromFile(videoData.getMp4File(getActivity()));

			} else if (videoData.getMp4File(getActivity()).exists()
					&& downloadId != 0) {
				downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_downloading_white));
				uri = videoData.getPlayUri(getActivity());
			} else {
				downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_white));
				uri = videoData.getPlayUri(getActivity());
			}
		} else {
			// GONE also removes the button's space from the layout, and nothing in this class
			// makes it visible again for the life of this view.
			downloadButton.setVisibility(View.GONE);
			uri = videoData.getPlayUri(getActivity());
		}

		return uri;
	}
	
	/**
	 * The video goes into both the field and the Bundle; only the Bundle copy survives
	 * re-creation, while parentFragment lives only in the field.
	 */
	public static VideoPlayerFragment newInstance(VideoData videoData, Fragment parentFragment){
		VideoPlayerFragment fragment = new VideoPlayerFragment(videoData, parentFragment);
		Bundle args = new Bundle();
		args.putSerializable("videoData", videoData);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires arguments to be set, so the fragment must come from newInstance or be
		// re-created from its saved arguments.
		videoData = (VideoData) getArguments().getSerializable("videoData");
	}

	private void showQrCodeDialog(VideoData videoData){
		Logger.logDebug(tag, "showQrCodeDialog start");
		// The QR code encodes the index URI, the same link the share text carries.
		String urlPath = videoData.getIndexUri(getActivity()).toString();
		Logger.logDebug(tag, "urlPath=" + urlPath);
		// The cast requires the host activity to be a MainActivity.
		QrCodeDialog.showQrCodeDialog((MainActivity) getActivity(), urlPath, true);
	}

	/**
	 * A file with getIsDownload() "0" is still downloading, so only a toast shows. With "1" it is
	 * finished and nothing happens. Otherwise a "getDataVideo" broadcast carries the play URI
	 * string and the VideoData to whatever starts the download.
	 */
	private void download(VideoData videoData,View v,ConnectivityManager connect){
		
		long downloadId = DownloadUtils.findDownloadId(downloadManager, videoData.getPlayUri(getActivity()).getPath());
		Logger.logDebug(tag, "downloadId=" + downloadId);
		
		// The local mp4 path, together with getIsDownload(), decides the branch; a missing file
		// always leads to a new request.
		final File videoFile = videoData.getMp4File(getActivity());
		if (videoFile.exists() && videoData.getIsDownload().equals("0") ) {
			
			Logger.logError(tag, "檔案正在下載");
			Toast.makeText(getActivity(),getString(R.string.update_dialog_loading_items), Toast.LENGTH_SHORT).show();
		
		} else if (videoFile.exists() && videoData.getIsDownload().equals("1")) {
			Logger.logError(tag, "檔案已經存在");

		} else {
									
			Logger.logError(tag, "檔案開始下載");
			Toast.makeText(getActivity(), getString(R.string.video_dialog_start_download),Toast.LENGTH_SHORT).show();
			((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.ic_downloading_white));
			
			// DownloadService matches this play URI string against the download manager's
			// COLUMN_URI, so an entry already queued for it is adopted instead of being
			// duplicated.
			String down = videoData.getPlayUri(getActivity()).toString();
			Intent intent = new Intent().setAction("getDataVideo");
			intent.putExtra("download", down);
			Logger.logError("TESTTEST", "下載1"+down);
			intent.putExtra("data", videoData);
			// Sent as an app-wide broadcast; it only has an effect while DownloadService is
			// running with its receiver registered.
			getActivity().sendBroadcast(intent);
		}
	}
	
	private void setupVideo(){
		Logger.logDebug(tag, "setVideo");
		Logger.logDebug(tag, "mVideoTop=" + videoView);
		
		// Stops any current playback before the source is replaced.
		if (videoView.isPlaying()) {
			
			videoView.stopPlayback();
			
		}
		
		ConnectivityManager connect = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		Uri uri = null;

		// Debug mode bans on getLimit() "1" alone. Otherwise getLimitOpen() "0" is also needed.
		// actionDownload applies the same two rules, so keep them in step.
		if (AppPreferences.isDebugEnabled()) {
			
			if (videoData.getLimit().equals("1")) {

				downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ban_white));
				// When download is banned, the button shows the ban icon and the source comes from
				// getMp4Uri, so getVideoUri's file-versus-stream icon logic is skipped.
				uri = videoData.getMp4Uri(getActivity(),connect);

			} else {
				// In both modes, an item that is not banned goes to getVideoUri, which picks the
				// source and also sets the matching download icon.
				uri = getVideoUri(connect);
			}

		} else {
			
			if (videoData.getLimit().equals("1") && videoData.getLimitOpen().equals("0")) {

				downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ban_white));
				uri = videoData.getMp4Uri(getActivity(),connect);

			} else {
				uri = getVideoUri(connect);
			}

		}

		Logger.logDebug(tag, "uri=" + uri);
		videoView.setVideoURI(uri);
		// The MediaController built in initData also toggles moreLayout, so the extra buttons show
		// and hide together with the playback controls.
		videoView.setMediaController(mediaController);
		videoView.requestFocus();
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {// 用来监听视频文件是否加载完毕。

			@Override
			public void onPrepared(MediaPlayer player) {
				//添加影片讀取完畢後再移除進度圈圈
				progressBar.setVisibility(View.GONE);
				// Position and autoplay are applied only once the source is prepared. A
				// seekPosition of 0 starts from the beginning.
				if (seekPosition > 0) {
					videoView.seekTo(seekPosition);
				}
				if (playWhenReady) {
					videoView.start();
				}
				
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer player, int arg1, int arg2) {
				// The dialog belongs to the activity, so it stays on screen after the fragment is
				// popped by the click below.
				AlertDialogs.showAlertDialog(getActivity(), getString(R.string.warnning_title), getString(R.string.video_dialog_cannot_play));
				// Closes the player the same way as the cancel button. Returning true marks the
				// error as handled, so no completion callback follows.
				cancelButton.performClick();
				return true;
			}
		});

	}
	
	@Override
	protected void initData() {
		// Fetched here, before setupVideo runs, because getVideoUri queries it.
		downloadManager = (DownloadManager) getActivity().getSystemService(
				Context.DOWNLOAD_SERVICE);
		//選擇的語系
		appConfig = AppPreferences.getInstance(getActivity());
		// Kept for DownloadReceiver, which passes it when reloading the item after a finished
		// download.
		locale = appConfig.getLanguage();
		//初始化影片原件
		
		mediaController = new MediaController(getActivity()) {

			@Override
			public void hide() {
				super.hide();
				// moreLayout is found in initView, which runs before initData, so it is already
				// set when the controller shows or hides.
				moreLayout.setVisibility(View.GONE);
			}

			@Override
			public void show() {
				super.show();
				moreLayout.setVisibility(View.VISIBLE);
			}
		};
		
		// Runs last because it needs both downloadManager and mediaController.
		setupVideo();
		
	}

	@Override
	protected void initView(View root) {
		Logger.logDebug(tag, "initView start");
		//廣播
		IntentFilter filter = new IntentFilter("download_success");
		receiver = new DownloadReceiver();
		// Unregistered in onDestroyView.
		getActivity().registerReceiver(receiver, filter);
		//是否支援重力感應器
		if(sensorEnabled){
			sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);	
		}else{
			// With no manager, onResume and onPause skip the sensor entirely.
			sensorManager = null;
			// A disabled sensor lasts for one initView only, because the flag is set back to true
			// here.
			sensorEnabled =true;
		}
		
		backgroundLayout = (LinearLayout) root.findViewById(R.id.llBg);
		topFrame = (FrameLayout) root.findViewById(R.id.frmTop);
		bottomFrame = (FrameLayout) root.findViewById(R.id.frmBottom);
		// When embedded in these parents, the player wraps its height at the top and the
		// surrounding frames are hidden.
		if( (parentFragment instanceof VideoFragment) || (parentFragment instanceof VideoCodeFragment) ){
			
			// A WRAP_CONTENT height lets backgroundLayout shrink to the video's size, and TOP
			// gravity keeps it at the top of the parent's area.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);		
			backgroundLayout.setLayoutParams(lp);
			backgroundLayout.setGravity(Gravity.TOP);
			//隱藏影片背景
			topFrame.setVisibility(View.GONE);
			bottomFrame.setVisibility(View.GONE);
			
		}else{
			//影片背景顏色
			topFrame.setBackgroundColor(getResources().getColor(R.color.catalog_video_bg));
			bottomFrame.setBackgroundColor(getResources().getColor(R.color.catalog_video_bg));
		}
		//videoView佈局
		videoView = (VideoView) root.findViewById(R.id.videoTop);
		// Shown at the end of initView and hidden in onPrepared, so it covers the time the source
		// takes to load.
		progressBar = (ProgressBar) root.findViewById(R.id.pbVdo);
		
		moreLayout = (LinearLayout) root.findViewById(R.id.llBtMore);
		cancelButton = (ImageView) root.findViewById(R.id.imgCancle);
		qrCodeButton = (ImageView) root.findViewById(R.id.imgIhdv);
		shareButton = (ImageView) root.findViewById(R.id.imgShare);
		// Its icon is set later by setupVideo, once the play source is chosen.
		downloadButton = (ImageView) root.findViewById(R.id.imgDownload);

		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		// The width fills the screen as measured when the view is set up.
		videoView.getLayoutParams().width = widthPixels;
		// Sets a 16:9 height, with the division done first. For example, 1080 / 16 = 67, and 67 *
		// 9 = 603, not 607.
		videoView.getLayoutParams().height = widthPixels/16 * 9;
		//顯示影片讀取圈圈
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initListeners() {
		Logger.logDebug(tag, "setListener start");
		// Both frames and cancel share clickListener, which closes the player; the QR and share
		// buttons use it too but branch by view id.
		topFrame.setOnClickListener(clickListener);
		bottomFrame.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		qrCodeButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					
				// Taps do nothing unless the item is downloadable.
				if (videoData.getDown().equals("1")){
					// actionDownload checks the network and the ban rules before download() is
					// reached.
					actionDownload(v, videoData);
				}	
			}
		});
	}
	
	/**
	 * The view must be an ImageView, because download() casts it to change the icon.
	 */
	public void actionDownload(View v, VideoData videoData) {

		Logger.logError(tag, "actionDownload start");
		ConnectivityManager connect = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all; that case and a network that is not
		// connected show the same alert.
		NetworkInfo info = connect.getActiveNetworkInfo();

		// 判斷是否有網路
		if (info == null || !info.isConnected()) {

			AlertDialogs.showAlertDialog(getActivity(), null, getString(R.string.warnning_connect_not));

		} else {

			// debug模式
			if (AppPreferences.isDebugEnabled()) {
				// 如果有權限判斷
				if (videoData.getLimit().equals("1")) {

					Toast.makeText(getActivity(),
							getString(R.string.video_ban_download),Toast.LENGTH_SHORT).show();

				} else {
					download(videoData, v, connect);
				}

			} else { 
				//非debug模式
				if (videoData.getLimit().equals("1") && videoData.getLimitOpen().equals("0")) {

					Toast.makeText(getActivity(), getString(R.string.video_ban_download),
							Toast.LENGTH_SHORT).show();

				} else {
					download(videoData, v, connect);
				}

			}

		}

	}
	
	/**
	 * 登記重力感應
	 */
	protected void registerSensor(){
		// Callers must check sensorManager for null first, as onResume does.
		Logger.logDebug(tag, "setSensor start");
		// Registers only the first orientation sensor. If the device has none, nothing is
		// registered.
		List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		if(list.size() > 0){
			// Events arrive at SENSOR_DELAY_NORMAL in onSensorChanged until onPause unregisters
			// this listener.
			sensorManager.registerListener(this, list.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Returns null until initData has run.
	 */
	public MediaController getMediaController() {
		return mediaController;
	}

	/**
	 * Null after the system re-creates the fragment, since only newInstance sets the parent.
	 */
	public Fragment getHostFragment() {
		return parentFragment;
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancel and taps on either frame all close the player. They pop the back stack, then
			// tell the parent if it implements OnBackListener.
			if(v.getId() != R.id.imgCancle && v.getId() != R.id.frmTop && v.getId() != R.id.frmBottom){
				
				// Any other id that reaches this listener matches neither check and does nothing.
				if(v.getId() == R.id.imgIhdv){
					
					showQrCodeDialog(videoData);

				}else if(v.getId() == R.id.imgShare){
					
					Logger.logDebug(tag, "mVideoData=" + videoData);
					Logger.logDebug(tag, "mVideoData.getVideoUrl(getActivity())=" + videoData.getIndexUri(getActivity()));

					Intent share = new Intent(Intent.ACTION_SEND);
					share.putExtra(Intent.EXTRA_SUBJECT, videoData.getPlainName()); // 设置分享主题
					share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The text reads as app name, video name and index URI, separated by " - ".
					String shareString = getString(R.string.app_name) + " - ";
					shareString += videoData.getPlainName() + " - ";
					shareString += videoData.getIndexUri(getActivity()).toString();
					share.putExtra(Intent.EXTRA_TEXT, shareString); // 设置分享的文本
					// getPicFile decides whether a picture is attached as EXTRA_STREAM with an
					// sms_body copy of the text; a null value leaves a text-only share.
					if (videoData.getPicFile() != null) {

						//测试分享图片
						share.setType("image/*");
						
						share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(videoData.getPicFile())); // 添加分享内容
						share.putExtra("sms_body", shareString);

					} else {

						share.setType("text/plain");

					}
					// This overrides the type set above, so the chooser always sees text/plain.
					share.setType("text/plain");
					// createChooser makes the user pick a target app each time instead of using a
					// default.
					startActivity(Intent.createChooser(share, getString(R.string.share))); // 分享的标题
				}
			}else{
				
				// popBackStack is asynchronous, so the parent's onBack runs before this fragment
				// is actually removed.
				getFragmentManager().popBackStack();
				
				if(parentFragment instanceof OnBackListener){
					
					((OnBackListener)parentFragment).onBack();
				}
			}

		}
	};
	
	/**
	 * Registered in initView for download_success only, so it hears about every finished video,
	 * not just this one; it reloads this fragment's item and changes the icon only if that item is
	 * downloaded.
	 */
	public class DownloadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("download_success")){
				Logger.logError("TAG", "onReceive SUCCESS_BROADCAST");
				// The id is read before videoData is replaced, because the reload is keyed by it.
				String id = videoData.getVideoId();
				// Reloads the item from the cache by id, in any language, so that getIsDownload()
				// shows the finished download.
				videoData = VideoData.findByIdAndLang((MainActivity) getActivity(), id, locale, 1);
				// Only the value "1" changes the icon; any other value leaves the icon set earlier
				// by getVideoUri or download().
				if(videoData.getIsDownload().equals("1")){
					downloadButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_downloaded_white));
				}
			}
		}

	}
	
	/**
	 * Implemented by a parent fragment that wants to know when the player closed, whether by
	 * cancel, a frame tap or a playback error.
	 */
	public interface OnBackListener{
		
		public void onBack();
		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are only logged; the tilt check does not use accuracy.
		Logger.logDebug(tag, "onAccuracyChanged, sensor=" + sensor + ", accuracy=" + accuracy);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// After a configuration change, the video fills the whole screen instead of keeping 16:9.
		// The top frame shows only in portrait.
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		int heightPixels =getResources().getDisplayMetrics().heightPixels;	
		videoView.getLayoutParams().width = widthPixels;
		videoView.getLayoutParams().height = heightPixels;
		
		// Other orientations, such as undefined, leave the top frame as it was.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			topFrame.setVisibility(View.VISIBLE);

		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			topFrame.setVisibility(View.GONE);

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		
		// If the setting is missing, value stays 0 and rotation counts as locked.
		int value = 0;
		try {
			value = Settings.System.getInt(getActivity().getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Settings.SettingNotFoundException e) {

			Logger.logDebug(tag, "onSensorChanged, SettingNotFoundException e=" + e.toString());
		}
		// A value of 1 means auto-rotate is on; the activity then follows the sensor while the
		// player is shown, until onDestroyView requests USER.
		if (value == 1) {

			Logger.logDebug(tag, " rotation is Unlocked");
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		} else {

			Logger.logDebug(tag, " rotation is Locked");
		}
		// With a null root, the layout's top-level layout_ attributes are not resolved against a
		// parent, and the fragment manager attaches the returned view.
		return inflater.inflate(R.layout.frg_video_only, null);
	}
	
	@Override
	public void onDestroyView() {
		// 停止撥放影片
		videoView.stopPlayback();
		// Gives orientation control back to the user's setting on leaving.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		try {
			// Caught in case the receiver is not registered.
			getActivity().unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Logger.logError(tag, "IllegalArgumentException e=" + e.toString());
			
		}
		// The super call comes last, after playback and the receiver have been released.
		super.onDestroyView();
	}
	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebug(tag, "onPause start");
		// Unregistered on every pause so the sensor does not keep sending events while the
		// fragment is not in front.
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Pairs with onPause: each resume registers the listener again, on the first orientation
		// sensor found.
		if (sensorManager != null)
			registerSensor();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {//sensor sensitive
		// For the orientation sensor, values[1] is pitch and values[2] is roll, in degrees. A tilt
		// of 20 degrees or more counts as a turn.
		float y = event.values[1];
		float z = event.values[2];
		// The threshold in degrees is compared with the absolute pitch or roll, so a tilt either
		// way counts; a roll of -25 gives 25 and counts, while -15 does not.
		float minValue = 20;
		// Stays 0 if the setting is missing, which is treated the same as auto-rotate being off.
		int value = 0;

		boolean isTurnDevise = false;

		// isAdded keeps getActivity from being called while the fragment is not attached.
		if (isAdded()) {

			// A turn counts only while the activity holds a fixed landscape or portrait request.
			// Once SENSOR is requested, neither branch matches.
			if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && Math.abs(z) >= minValue) {
				isTurnDevise = true;
			} else if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
					&& Math.abs(y) >= minValue) {
				isTurnDevise = true;
			}

			

			if (isTurnDevise) {
				
				Logger.logDebug(tag, "isTurnDevise");
				try {
					// Read on each turn rather than once, so a change to the system setting while
					// the player is open is honoured.
					value = Settings.System.getInt(getActivity().getContentResolver(),
							Settings.System.ACCELEROMETER_ROTATION);
				} catch (Settings.SettingNotFoundException e) {
					Logger.logDebug(tag, "onSensorChanged, SettingNotFoundException e=" + e.toString());

				}

				// Rotation goes back to the sensor only when the system auto-rotate setting is on.
				if (value == 1) {

					Logger.logDebug(tag, " rotation is Unlocked");
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				} else {

					Logger.logDebug(tag, " rotation is Locked");
				}

			}
		}

	}


}
