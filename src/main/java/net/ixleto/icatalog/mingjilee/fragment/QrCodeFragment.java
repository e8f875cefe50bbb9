/*
 * Scans QR codes from a live camera preview and acts on the decoded text. setData registers the
 * fragment as the surface callback, and surfaceCreated then opens the camera in initCamera, which
 * picks a preview size and schedules the first autofocus one second later. Each autofocus
 * completion asks for a single preview frame and re-arms focus 1.5 s later, so onPreviewFrame sees
 * roughly one frame per focus cycle. A successful decode sets mScanPaused and goes to
 * handleScanResult, which stores the text in the "history" table and opens a video, link or text
 * dialog whose buttons clear mScanPaused. surfaceDestroyed turns off the torch, releases the
 * camera and resets the flags, so the next surface starts from scratch.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.HistoryItem;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class QrCodeFragment extends BaseFragment implements
		Camera.PreviewCallback, SurfaceHolder.Callback {

	private final String tag = getClass().getSimpleName();
	private SurfaceView previewView;
	private View centerView;
	private Camera mCamera;
	/**
	 * True between surfaceCreated and a surfaceDestroyed that found a camera; setData uses it to
	 * start the camera at once instead of waiting for the callback.
	 */
	private Boolean mHasSurface;
	/**
	 * Guards the one-time preview size calculation per opened camera; surfaceDestroyed resets it
	 * so a reopened camera recomputes mPreviewSize.
	 */
	private Boolean mInitialized;
	private SurfaceHolder mSurfaceHolder;
	private ImageView lightButton;
	private ImageView historyButton;
	private Point mScreenSize;
	/**
	 * Preview dimensions chosen by findBestPreviewSize; onPreviewFrame reads the frame buffer with
	 * exactly these sizes, so it must be set before any frame arrives.
	 */
	private Point mPreviewSize;
	/**
	 * While true, decoded frames are ignored; it is set on a successful decode and cleared by the
	 * dialogs or by surfaceChanged.
	 */
	private boolean mScanPaused;
	private boolean mCameraOpened;
	private FrameLayout rootLayout;
	private String mUrlPattern;

	public QrCodeFragment() {
		mHasSurface = false;
		mInitialized = false;
		// Whole-string test for text made only of URL characters that ends in a letter, digit or
		// one of -+&@#/%=~_|, so "example.com/a" matches but "hello world" does not, because of
		// the space.
		mUrlPattern = "[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
	}

	/**
	 * Picks the supported size whose aspect ratio is closest to the screen's by comparing cross
	 * products instead of dividing, which keeps the math in integers.
	 */
	private Point findBestPreviewSize(final Camera.Parameters parameters,
			final Point screenSize, final boolean isPortrait) {
		Logger.logDebug(tag, "findBestPreviewSize start");
		Point previewPoint = null;
		int bestDistance = Integer.MAX_VALUE;

		for (Camera.Size supportPreviewSize : parameters
				.getSupportedPreviewSizes()) {
			int width = isPortrait ? supportPreviewSize.height
					: supportPreviewSize.width;
			int height = isPortrait ? supportPreviewSize.width
					: supportPreviewSize.height;

			// Example: for a 1920x1080 screen, 1280x720 gives 1920*720 - 1080*1280 = 0, an exact
			// ratio match, while 800x600 gives 1152000 - 864000 = 288000; the difference grows
			// with size, so among equally off ratios the smaller size wins.
			int distance = Math.abs(screenSize.x * height - screenSize.y
					* width);

			if (distance == 0) {
				previewPoint = new Point(width, height);
				break;
			} else if (distance < bestDistance) {
				previewPoint = new Point(width, height);
				bestDistance = distance;
			}
		}

		// Only reached when the camera reports no supported sizes; the camera's current preview
		// size is used instead.
		if (previewPoint == null) {
			Camera.Size defaultPreviewSize = parameters.getPreviewSize();
			previewPoint = new Point(defaultPreviewSize.width,
					defaultPreviewSize.height);
		}

		return previewPoint;
	}

	private void initFromCameraParameters(Camera camera) {
		Logger.logDebug(tag, "initFromCameraParameters start");

		// get system parameters
		Camera.Parameters params = camera.getParameters();
		params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

		// get device width and height
		WindowManager manager = (WindowManager) getActivity().getSystemService(
				Activity.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// sort with size
		if (width < height) {
			int temp = width;
			width = height;
			height = temp;
		}

		mScreenSize = new Point(width, height);
		mPreviewSize = findBestPreviewSize(params, mScreenSize, false);
	}

	private void initCamera(SurfaceHolder holder) {
		Logger.logDebug(tag, "initCamera start");
		Logger.logDebug(tag, "holder = "+holder);
		try {
			if (mCamera == null) {
				mCamera = Camera.open();
				mCameraOpened = true;
				Logger.logDebug(tag, "mCamera=" + mCamera);
				// Camera.open returns null when there is no back-facing camera; throwing here
				// sends control to the outer catch, which only logs it.
				if (mCamera == null) {
					throw new IOException();
				}
			}

			// The preview itself is not started here; surfaceChanged calls startPreview after
			// setting the display orientation.
			mCamera.setPreviewDisplay(holder);

			if (!mInitialized) {
				Logger.logDebug(tag, "mInitialized=false");
				mInitialized = true;

				initFromCameraParameters(mCamera);
			}

			// get best param set
			Camera.Parameters params = mCamera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			params.setPreviewSize(mPreviewSize.x, mPreviewSize.y);
			mCamera.setParameters(params);
			try {
				if (mCamera != null) { // Camera is avaiable
		            // The first autoFocus is delayed 1000 ms; from then on autoFocusCallback keeps
		            // the focus and decode loop going on its own.
		            new Handler().postDelayed(new Runnable() {
		                @Override
		                public void run() {
		                    // Checked again when the delay ends, because surfaceDestroyed may have
		                    // released and cleared the camera in the meantime.
		                    if (mCamera != null) {
		                        mCamera.autoFocus(autoFocusCallback);
		                    }
		                }
		            }, 1000);
		        }
			}catch (RuntimeException e) {
				Logger.logError(tag, "initCamera, autoFocus failed, RuntimeException e="+e.toString());
			}
		} catch (Exception e) {
			Logger.logWarning(tag, e.toString());
		}
	}

	private void handleScanResult(Result result) {
		Logger.logDebug(tag, "handleScanResult start");

		// Minute precision, so scanning the same code twice within a minute stores the same date.
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm");
		String dateStr = simpleDateFormat.format(new Date());
		Logger.logDebug(tag, "dateStr=" + dateStr);

		String raw = result.getText();
		
		if(!raw.contains("http")){
			if (matchesPattern(raw, this.mUrlPattern)) {
				raw = "http://" + raw;
			} 
		}
		
		// The lookup uses the possibly prefixed text, so the history row and this lookup key
		// always agree.
		HistoryItem historyItem = HistoryItem.findHistory(
				(MainActivity) getActivity(), raw);

		ContentValues values = new ContentValues();
		values.put("raw", raw);
		values.put("date_time", dateStr);

		// update the existing history row, or insert a new one

		SQLiteDatabase db = ((MainActivity) getActivity()).getDatabaseHelper()
				.getWritableDatabase();

		// A row already found for the stored text gets the new date instead of a second
		// row.
		if (historyItem != null) {
			db.update("history", values, "raw=?",
					new String[] { raw });
		} else {
			if (db.insert("history", null, values) != -1) {
				Logger.logError(tag, "insert history succes!");
			} else {
				Logger.logError(tag, "insert history fail!");
			}
		}

		Logger.logDebug(tag, "result=" + result);

		// From here on the unmodified scan text is used, not the prefixed history value.
		Uri uri = Uri.parse(result.getText());
		String sid = uri.toString();
		Logger.logDebug(tag, "uri=" + uri);
		try {
			if(uri.toString().contains("ivideo_sid=") && uri.toString().contains("&status=Y")){
				sid = sid.replace("&status=Y", "");
				sid = sid.replace("index_i.php?ivideo_sid=", "");
			}
			// With no "/" in the text, lastIndexOf returns -1 and the whole string is kept as the
			// sid.
			sid = sid.substring(sid.lastIndexOf("/") + 1);

			VideoData video = VideoData.findBySid(
					(MainActivity) getActivity(), sid);
			if (video != null) {
				showVideoConfirm(video);
			} else {
				// Order of choice: a known video first, then anything containing "http", then a
				// sid that looks like an address, and plain text last.
				if (uri.toString().contains("http")) {
					showLinkConfirm(result);
				} else {
					if (matchesPattern(sid, this.mUrlPattern)) {
						showLinkConfirm(result);
					} else {
						showResultText(result);
					}
				}
			}
		} catch (NullPointerException e) {
			Logger.logError(tag, "NullPointerException e = " + e.toString());
			// A NullPointerException in the sid lookup falls back to offering the text as a link.
			showLinkConfirm(result);
		}

	}

	private void showVideoConfirm(final VideoData video) {
		// Not cancelable, so one of the two buttons must be pressed, and each of them re-enables
		// scanning.
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.qr_code_dialog_confirm_open_video)
		.setCancelable(false).setTitle(video.getPlainName())
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				((MainActivity)getActivity()).replaceFragment(VideoCodeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
				((MainActivity)getActivity()).setVideoData(video);
				mScanPaused = false;

			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mScanPaused = false;

			}
		})
		.show();
	}

	/**
	 * Uses matches, so the entire text must fit the pattern; an invalid pattern is caught and
	 * reported as no match. The pattern is compiled again on every call.
	 */
	private static boolean matchesPattern(String text, String pattern) {
        boolean isSuccess = false;
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher matcher = p.matcher(text);
            isSuccess = matcher.matches();
        } catch (RuntimeException re) {
        }
        return isSuccess;
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	private void showLinkConfirm(Result result) {
		final String link = result.getText();
		// The dialog shows and opens the raw scanned text, not the http-prefixed value stored in
		// history.
		new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.qr_code_dialog_confirm_open_link))
				.setCancelable(false)
				// 设置对话框的提示信息
				.setMessage(link)
				// 设置对话框的确定按钮
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								mScanPaused = false;
								((MainActivity) getActivity())
										.replaceFragment(WebFragment.newInstance(link, getString(R.string.app_name)),
										R.animator.push_right_in,
												R.animator.push_left_out);

							}
						})
				// 设置对话框的取消按钮
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mScanPaused = false;

							}
						}).show(); // 显示对话框

	}

	public static QrCodeFragment newInstance() {
		return new QrCodeFragment();
	}

	private void showResultText(Result result) {
		// This dialog has no buttons; only a cancel, such as the back key, clears mScanPaused and
		// lets scanning resume.
		new AlertDialog.Builder(getActivity()).setMessage(result.getText())
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mScanPaused = false;
					}
				}).show();
	}

	@Override
	protected void initData() {
		Logger.logDebug(tag, "initData start");

		mScanPaused = false;

	}

	@Override
	protected void initView(View view) {
		Logger.logDebug(tag, "initView start");

		((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_qr_code));
		previewView = (SurfaceView) view.findViewById(R.id.preview);
		centerView = view.findViewById(R.id.centerView);
		lightButton = (ImageView) view.findViewById(R.id.imgLight);
		historyButton = (ImageView) view.findViewById(R.id.imgHistory);
	}

	@Override
	protected void initListeners() {
		Logger.logDebug(tag, "initListeners start");

		lightButton.setOnClickListener(clickListener);
		historyButton.setOnClickListener(clickListener);
		// Listener setup also wires the surface and may start the camera, so this must run after
		// initView has found previewView.
		setData();
	}

	protected void setData() {
		Logger.logDebug(tag, "setData start");

		// After a configuration change mSurfaceHolder still refers to the previous view's holder,
		// while the holder of the newly inflated preview view is registered on the next line.
		if (mSurfaceHolder != null) {
			mSurfaceHolder.addCallback(this);
		} else {
			mSurfaceHolder = previewView.getHolder();
		}
		previewView.getHolder().addCallback(this);

		// If the surface already exists, no surfaceCreated will follow, so the camera is started
		// directly with the stored holder.
		if (mHasSurface) {
			Logger.logDebug(tag, "mHasSurface=true");
			initCamera(mSurfaceHolder);
		} else {
			Logger.logDebug(tag, "mHasSurface=false");
			mSurfaceHolder.addCallback(this);
		}

	}

	public void toggleFlashLight() {
		Logger.logDebug(tag, "toggleFlashLight start");

		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			Logger.logDebug(tag,
					"parameters.getFlashMode()=" + params.getFlashMode());
			// A null flash mode means the camera has no flash, and nothing changes.
			if (params.getFlashMode() != null) {
				// Flips between torch and off; the icon shows the action the next tap will take,
				// ic_light while the torch is off and ic_nonlight while it is on.
				if (params.getFlashMode().equals(
						Camera.Parameters.FLASH_MODE_TORCH)) {
					Logger.logDebug(tag,
							"parameters.getFlashMode() == Camera.Parameters.FLASH_MODE_TORCH");

					((MainActivity) getActivity())
							.setRightImage(R.drawable.ic_light);
					lightButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_light));
					
					params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					mCamera.setParameters(params);
					mCamera.startPreview();
				} else {
					Logger.logDebug(tag,
							"parameters.getFlashMode() != Camera.Parameters.FLASH_MODE_TORCH");

					((MainActivity) getActivity()).setRightImage(R.drawable.ic_nonlight);
					lightButton.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_nonlight));
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(params);
					mCamera.startPreview();
				}
			}
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both buttons share this listener and are told apart by view id.
			if (v.getId() == R.id.imgLight) {
				toggleFlashLight();
			} else if (v.getId() == R.id.imgHistory) {
				
				((MainActivity)getActivity()).replaceFragment(CatalogListFragment.newInstance(4), R.animator.push_right_in, R.animator.push_left_out);
			}

		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// The layout is inflated again into the same FrameLayout, and the init steps run in the
		// same order as the first time, so the new views get their listeners and the surface
		// again.
		rootLayout.removeAllViews();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.frg_qrcode, null);
		rootLayout.addView(view);
		initView(rootLayout);
		initData();
		initListeners();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Forces portrait while scanning; onStop releases the lock.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The wrapper lets onConfigurationChanged swap the inflated layout without replacing the
		// fragment's root view.
		rootLayout = new FrameLayout(getActivity());

		View view = inflater.inflate(R.layout.frg_qrcode, null);
		rootLayout.addView(view);

		return rootLayout;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		((MainActivity) getActivity()).showTitleOnly();
		((MainActivity) getActivity()).showActionBar();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// Only the luminance plane of the frame buffer is read, over the full preview size with no
		// crop and mirrored horizontally.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				mPreviewSize.x, mPreviewSize.y, 0, 0, mPreviewSize.x,
				mPreviewSize.y, true);
		
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		MultiFormatReader reader = new MultiFormatReader();

		try {
			if(!mScanPaused){
				// When no code is found, decode throws; the catch below swallows it, and the next
				// focus cycle supplies a new frame.
				Result result = reader.decode(bitmap);
				// Set before handling so later frames are ignored while a dialog is open; closing
				// the dialog clears it again.
				mScanPaused = true;
				handleScanResult(result); // 处理扫描结果
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Logger.logDebug(tag, "onResume start");

		((MainActivity) getActivity()).setRightImage(R.drawable.ic_light);
		((MainActivity) getActivity()).setRightSecImage(R.drawable.ic_history);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Lets later screens rotate again after the portrait lock set in onCreateView and
		// onResume.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Logger.logDebug(tag, "surfaceChanged start");

		try {
			Logger.logDebug(tag, "mCamera="+mCamera);
			// No camera when it could not be opened; there is no preview to start.
			if (mCamera == null) {
				return;
			}
			// set cameraDisplayOrientation
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				((MainActivity) getActivity()).showActionBar();
				mCamera.setDisplayOrientation(90);
				
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((MainActivity) getActivity()).hideActionBar();
				mCamera.setDisplayOrientation(0);
			}

			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			// Starting a fresh preview re-enables decoding, even if a dialog had paused it.
			mScanPaused = false;
		} catch (IOException ioe) {
			// If the display cannot be attached, the camera is released and cleared so later
			// callbacks and the focus loop stop using it.
			mCamera.release();
			mCamera = null;
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		// Only the first surfaceCreated since the last teardown opens the camera.
		if (!mHasSurface) {
			mHasSurface = true;
			Logger.logDebug(tag, "mHasSurface=true");
			initCamera(holder);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.logError(tag, "surfaceDestroyed");
		mCameraOpened = false;
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			// The torch is switched off before release, so it does not stay lit after the scanner
			// closes.
			if (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(params);
				mCamera.startPreview();
			}
			// cancel the auto focus
			mCamera.cancelAutoFocus();
			// clear the preview callback
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mHasSurface = false;
			mInitialized = false;
		}
	}
	
	/**
	 * Drives scanning: each focus result, successful or not, requests exactly one preview frame
	 * and schedules the next focus 1500 ms later, switching back to auto focus mode. The loop ends
	 * only when mCamera becomes null.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        	camera.setOneShotPreviewCallback(QrCodeFragment.this);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mCamera!=null){
                    	mCamera.cancelAutoFocus();
                    	Camera.Parameters params = mCamera.getParameters();
            			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            			mCamera.setParameters(params);
                    	mCamera.autoFocus(autoFocusCallback);
                    }
                }
            }, 1500);

        }
    };

}
