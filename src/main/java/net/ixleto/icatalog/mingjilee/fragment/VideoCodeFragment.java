/*
 * Drives a screen with two frames of the same size. topFrame is shown once a video has been
 * started, and nonFrame is a placeholder shown in portrait when none is active. The layout sits
 * inside a FrameLayout wrapper, so onConfigurationChanged can record which frame was showing in
 * screenState, inflate the layout again, and rerun initView, initData and initListeners against
 * the new views. initListeners wires the submit button and also plays any VideoData the activity
 * is holding. The orientation sensor is registered in onResume and released in onPause.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.util.Logger;

/**
 * Looks up a video by the code the user enters and plays it in VideoPlayerFragment, which reports back
 * through onBack. It also listens to the orientation sensor to release a locked screen orientation
 * once the device is tilted.
 */
public class VideoCodeFragment extends BaseFragment implements SensorEventListener, VideoPlayerFragment.OnBackListener
{
    /**
     * Root returned from onCreateView; only its child is swapped on configuration changes, so the
     * fragment's root view stays the same object.
     */
    private FrameLayout rootLayout;
    private EditText codeInput;
    private FrameLayout topFrame;
    private FrameLayout nonFrame;
    private Button submitButton;
    private TextView pointView;
    private final String tag = getClass().getSimpleName();
    public final int MODE_IDLE = 0;
    public final int MODE_ACTIVE = 1;
    /**
     * Null means no registration; onResume checks this before registering.
     */
    private SensorManager sensorManager;
    private boolean isFirstLoad = true;
    private boolean sensorEnabled = true;
    private VideoData video;
    private int codeIndex;
    /**
     * -1 until the first configuration change. After that it is 0 if the video frame was hidden
     * and 1 if it was shown, so initView can restore that state on the re-inflated layout.
     */
    private int screenState = -1;
    private boolean fullscreen = false;
    
    /**
     * Pops a VideoPlayerFragment already on top before adding the new one, so only one player is
     * stacked. This fragment is passed in as its back listener.
     */
    private void playVideo(VideoData video)
    {
        Logger.logDebug(tag, "playVideo");
        this.video = video;
        if (((MainActivity) getActivity()).getCurrentFragment() instanceof VideoPlayerFragment) {
            getFragmentManager().popBackStack();
        }
        ((MainActivity) getActivity()).addFragment(VideoPlayerFragment.newInstance(video, this), 0, 0);
    }

    public static VideoCodeFragment newInstance()
    {
        return new VideoCodeFragment();
    }

    @Override
    protected void initData()
    {
        ((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_video_code));
    }

    @Override
    protected void initView(View v)
    {
        if (sensorEnabled) {
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        }
        else {
            sensorManager = null;
            sensorEnabled = true;
        }
        
        codeInput = (EditText) v.findViewById(R.id.edtEnterCode);
        topFrame = (FrameLayout) v.findViewById(R.id.frmTop);
        nonFrame = (FrameLayout) v.findViewById(R.id.frmNon);
        submitButton = (Button) v.findViewById(R.id.btSubmit);
        pointView = (TextView) v.findViewById(R.id.tvPoint);
        
        // Levels 0, 1 and 2 are the small, normal and large settings saved by SettingFragment; any
        // other level keeps the sizes from the layout XML. COMPLEX_UNIT_PX is needed because
        // getDimensionPixelSize already returns pixels, and the default sp unit would scale the
        // value a second time.
        switch (((MainActivity) getActivity()).getTextSizeLevel())
        {
        case 0:
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
            submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
            pointView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
            break;

        case 1:
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
            submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
            pointView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
            break;

        case 2:
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
            submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
            pointView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
            break;
        default:
            break;
        }
        
        Logger.logDebug(tag, "screenState=" + screenState);
        
        // Before any configuration change (-1) and after one with the player frame hidden (0), the
        // handling is the same: the player frame is hidden and the placeholder shown only in
        // portrait. In landscape, nonFrame keeps whatever visibility the freshly inflated layout
        // gives it.
        if (screenState < 0) {
            topFrame.setVisibility(View.GONE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                nonFrame.setVisibility(View.VISIBLE);
            }
        }
        else if (screenState == 0) {
            topFrame.setVisibility(View.GONE);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                nonFrame.setVisibility(View.VISIBLE);
            }
        }
        else {
            // State 1 restores the player frame on the new layout. The action bar is hidden in
            // landscape and shown in portrait, and the placeholder is hidden.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((MainActivity) getActivity()).hideActionBar();
            }
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ((MainActivity) getActivity()).showActionBar();   
            }
            topFrame.setVisibility(View.VISIBLE);
            nonFrame.setVisibility(View.GONE);
        }
      
        
        int width = getResources().getDisplayMetrics().widthPixels;

        // In portrait the action bar is shown whatever the state, matching what the branches above
        // already do for that orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((MainActivity) getActivity()).showActionBar();
        }

        // Keep both video frames at a 16:9 ratio of the screen width.
        topFrame.getLayoutParams().width = width;
        // The width is divided before multiplying, so integer division truncates first. A
        // 1080-pixel width gives 1080 / 16 = 67, then 67 × 9 = 603 pixels, slightly under the
        // exact 607.5.
        topFrame.getLayoutParams().height = ((width / 16) * 9);
        
        nonFrame.getLayoutParams().width = width;
        nonFrame.getLayoutParams().height = ((width / 16) * 9);
    }

    public void setFullscreen(boolean fullscreen){
        this.fullscreen = fullscreen;
        
    }

    @Override
    protected void initListeners()
    {
        submitButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                VideoData videoData;
                // An empty field shows the hint dialog. A code with no match from
                // VideoData.findBySid shows the no-data dialog and keeps the typed text.
                if (codeInput.getText().length() > 0) {
                    videoData = VideoData.findBySid((MainActivity) getActivity(),
                            codeInput.getText().toString());
                    Logger.logDebug(tag, "submitButton click ,videoData="
                            + videoData);
                    if (videoData != null) {
                        // The player frame is switched on only when it is hidden. The action bar
                        // follows the same rule as in initView: hidden in landscape, shown in
                        // portrait.
                        if (topFrame.getVisibility() == View.GONE) {
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                ((MainActivity) getActivity()).hideActionBar();
                            }
                            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                ((MainActivity) getActivity()).showActionBar();
                            }
                            topFrame.setVisibility(View.VISIBLE);
                            nonFrame.setVisibility(View.GONE);
                        }
                        
                        // The input is cleared and the soft keyboard hidden, using the field's
                        // window token, before playback starts.
                        codeInput.setText("");
                    
                        
                        InputMethodManager imm = (InputMethodManager) codeInput.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(
                                codeInput.getWindowToken(), 0);
                        
                        codeIndex = 0;
                        playVideo(videoData);
                    }
                    else {
                        new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.video_code_nodate))
                            .show();
                    }
                }
                else {
                    new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.video_code_hint))
                        .show();
                }
            }
        });
        
        // Play a video handed over by the activity, then clear it.
        if (((MainActivity) getActivity()).getVideoData() != null) {

            // Shows the player frame the same way the submit button does; when the frame is
            // already visible, only the placeholder needs hiding.
            if (topFrame.getVisibility() == View.GONE) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((MainActivity) getActivity()).hideActionBar();
                }
                else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ((MainActivity) getActivity()).showActionBar();
                }
                nonFrame.setVisibility(View.GONE);
                topFrame.setVisibility(View.VISIBLE);
                
            }
            else if (topFrame.getVisibility() == View.VISIBLE) {
                nonFrame.setVisibility(View.GONE);
            }
            codeIndex = 0;
            video = ((MainActivity) getActivity()).getVideoData();
            // Clearing the activity's copy afterwards matters because onConfigurationChanged runs
            // initListeners again, and a value left there would start the same video a second
            // time.
            playVideo(video);
            ((MainActivity) getActivity()).setVideoData(null);
        }
    }
    
    /**
     * Registers for the first orientation sensor listed, at the normal delay. On a device with
     * none, nothing is registered and onSensorChanged is never called.
     */
    protected void registerSensor()
    {
        Logger.logDebug(tag, "registerSensor start");
        List<Sensor> orientationSensors = sensorManager.getSensorList(
                Sensor.TYPE_ORIENTATION);

        if (orientationSensors.size() > 0) {
            sensorManager.registerListener(this,
                    orientationSensors.get(0),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    
    /**
     * Called by VideoPlayerFragment when its player is left. The action bar comes back, the player
     * frame is hidden, and the placeholder is shown again only in portrait, as in initView's idle
     * layout.
     */
    @Override
    public void onBack()
    {
        ((MainActivity) getActivity()).showActionBar();
        topFrame.setVisibility(View.GONE);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            nonFrame.setVisibility(View.VISIBLE);
            
        }
        
    }
    
    /**
     * Accuracy changes need no handling; only the readings in onSensorChanged are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        
    }
    
    /**
     * screenState is recorded from the old views before they are replaced, because initView reads
     * it when laying out the new ones. The layout is then inflated again for the new
     * configuration, and fields, title and listeners are rebound to it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Logger.logDebug(tag, "onConfigurationChanged start");
        // Only the player frame's visibility decides the saved state. In state 1 the action bar is
        // also set now: hidden in landscape, shown in portrait.
        if (topFrame.getVisibility() == View.GONE) {
            screenState = 0;
        }
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ((MainActivity) getActivity()).hideActionBar();
            }
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                ((MainActivity) getActivity()).showActionBar();
            }
            screenState = 1;
        }
        
        // The old layout is removed first, so rootLayout holds one copy. The new one is inflated
        // without a parent, so its root's layout_ attributes are not applied and addView gives it
        // FrameLayout defaults.
        rootLayout.removeAllViews();    
        View v =  LayoutInflater.from(getActivity()).inflate(
                R.layout.frg_video_code, null);
        
        rootLayout.addView(v);
        // initView receives rootLayout, whose findViewById searches its descendants, so the fields
        // are rebound to the new views. It must run before initListeners, which uses those fields.
        initView(rootLayout);
        initData();
        initListeners();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // The fragment returns this wrapper, so later inflations can be placed inside it without
        // replacing the root.
        rootLayout = new FrameLayout(getActivity());
        View v =  inflater.inflate(R.layout.frg_video_code, null);
        rootLayout.addView(v);
        return rootLayout;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Stops sensor updates while the fragment is not resumed; onResume registers again.
        sensorManager.unregisterListener(this);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Registration is skipped when initView left sensorManager null.
        if (sensorManager != null) {
            registerSensor();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // For TYPE_ORIENTATION readings, values[1] is pitch and values[2] is roll, in degrees.
        // Only a locked orientation is released: a landscape lock when roll reaches 20 in either
        // direction, a portrait lock when pitch does. For example, locked landscape with roll
        // −23.5 gives 23.5 ≥ 20 and switches to SCREEN_ORIENTATION_SENSOR, while roll 15 keeps the
        // lock. Once SENSOR is set, neither branch matches, so later readings do nothing until
        // something locks the orientation again.
        float[] orientations = event.values;

        // Release the locked orientation once the device is turned far enough.
        if ((getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                && Math.abs(orientations[2]) >= 20.0f) {
            Logger.logDebug(tag, "isTurnDevise");
            getActivity()
                    .setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }
        else if ((getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                && Math.abs(orientations[1]) >= 20.0f) {
            Logger.logDebug(tag, "isTurnDevise");
            getActivity()
                    .setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
    
}
