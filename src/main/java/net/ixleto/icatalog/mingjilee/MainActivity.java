/*
 * Hosts the app's screens as fragments in one container and serves as their shared controller:
 * fragments call back into it to push or pop screens, set the toolbar title and its two right-hand
 * images, show dialogs and reach the database helper. Every screen is pushed with its simple class
 * name as both tag and back-stack name, and getCurrentFragment and getCurrentBackFragment read the
 * top two back-stack entries by that name. The back-key handler, the toolbar image handler and the
 * search watcher all branch on those two fragments. onCreate builds the views, then the shared
 * state, pushes LoginFragment, and then wires the listeners. setupSlideMenu must run before the
 * menu is shown, toggled or saved.
 */
package net.ixleto.icatalog.mingjilee;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.cache.Kind;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.cache.VideoKind;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.fragment.CatalogFragment;
import net.ixleto.icatalog.mingjilee.fragment.CatalogListFragment;
import net.ixleto.icatalog.mingjilee.fragment.CatalogViewerFragment;
import net.ixleto.icatalog.mingjilee.fragment.HelpFragment;
import net.ixleto.icatalog.mingjilee.fragment.HomeFragment;
import net.ixleto.icatalog.mingjilee.fragment.LoginFragment;
import net.ixleto.icatalog.mingjilee.fragment.QrCodeFragment;
import net.ixleto.icatalog.mingjilee.fragment.SlideMenuFragment;
import net.ixleto.icatalog.mingjilee.fragment.UpdateFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoCodeFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoPlayerFragment;
import net.ixleto.icatalog.mingjilee.fragment.WebFragment;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.DownloadCatalogService;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class MainActivity extends AppCompatActivity {
    private final String tag = getClass().getSimpleName();
    /**
     * Static copy of the display metrics, captured in initViews after the locale update;
     * setupSlideMenu reads it to size the menu, so it is only valid once onCreate has run.
     */
    public static DisplayMetrics metrics;
    private SlidingMenu mSlidingMenu;
    /**
     * Bundle key under which onSaveInstanceState records whether the slide menu was open;
     * onRestoreInstanceState reads the same key back.
     */
    private final String mMenuStateKey = "slide_menu_state";
    private FragmentManager frgMgr;
    private Toolbar toolbar;
    private TextView tvTitle;
    private ImageView imgRight;
    private ImageView imgRightSec;
    private EditText etSearchKey;
    /**
     * Text size level from preferences: 0, 1 and 2 select the small, normal and large dimensions,
     * and any other value leaves the sizes the layout gave.
     */
    private int textSizeLevel;
    private AppPreferences appPreferences;
    private Locale locale;
    private LinearLayout llDownloadChange;
    private TextView tvCatalogDown;
    private TextView tvVideoDown;
    private LinearLayout llcatalogSelect;
    private LinearLayout llvideoSelect;
    /**
     * The fragment most recently passed to addFragment or replaceFragment.
     */
    private Fragment lastFrg;
    private DatabaseHelper dbHelper;
    private DownloadManager downloadManager;
    private Context appContext;
    private InputMethodManager inputMethodManager;
    /**
     * Set in onResume and cleared in onPause, so it is non-null only while a MainActivity is in
     * the foreground; showMessage relies on that.
     */
    public static Activity activity = null;
    /**
     * Video taken from the launching intent's "video_object" extra or set later through
     * setVideoData; it stays null when neither happens.
     */
    private VideoData videoData;
    /**
     * One loading dialog that is reused while it exists; every dismissal in this class also nulls
     * it, so the next showProgressDialog builds a fresh one.
     */
    private ProgressDialog mProgressDialog;

    public VideoData getVideoData() {
	return this.videoData;
    }

    public SlidingMenu getSlidingMenu() {
	return this.mSlidingMenu;
    }

    public LinearLayout getDownloadChangeLayout() {
	return this.llDownloadChange;
    }

    /**
     * Runs last in onCreate because getSupportActionBar only returns the toolbar after initViews
     * has installed it with setSupportActionBar.
     */
    private void setupActionBar() {
	this.getSupportActionBar().setDisplayShowHomeEnabled(true);
	this.setTitleText(this.getString(R.string.company_title));
    }

    private void initViews() {
	this.appPreferences = AppPreferences.getInstance(this);
	// Applies the saved language to the resources first, so every getString and dimension lookup
	// below, and the metrics read next, follow the configured locale.
	Configuration conf = getResources().getConfiguration();
	conf.locale = this.appPreferences.getLanguage();
	this.getResources().updateConfiguration(conf, null);
	metrics = this.getResources().getDisplayMetrics();
	this.textSizeLevel = this.appPreferences.getTextSize();
	this.frgMgr = this.getFragmentManager();
	this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
	// The toolbar height is forced from the appbar_height dimension instead of whatever the layout
	// declared.
	this.toolbar.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.appbar_height);
	this.setSupportActionBar(this.toolbar);
	this.tvTitle = (TextView) this.findViewById(R.id.tvToolTitle);
	this.imgRight = (ImageView) this.findViewById(R.id.imgRight);
	this.imgRightSec = (ImageView) this.findViewById(R.id.imgRightSec);
	this.etSearchKey = (EditText) this.findViewById(R.id.edtSearch);
	this.llDownloadChange = (LinearLayout) this.findViewById(R.id.llDownloadChange);
	this.tvCatalogDown = (TextView) this.findViewById(R.id.tvICatalogDown);
	this.tvVideoDown = (TextView) this.findViewById(R.id.tvIVideoDown);
	this.llcatalogSelect = (LinearLayout) this.findViewById(R.id.llcatalogSelect);
	this.llvideoSelect = (LinearLayout) this.findViewById(R.id.llvideoSelect);
	// The video tab marker starts hidden; INVISIBLE rather than GONE keeps its space in the
	// layout.
	this.llvideoSelect.setVisibility(View.INVISIBLE);
	// getDimensionPixelSize has already converted the dimension to pixels, so COMPLEX_UNIT_PX
	// stops it being scaled again. Example: level 1 gives the title, the search field and both tab
	// labels the tx_main_size_nomal size.
	switch (this.textSizeLevel) {
	case 0:
	    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
	    this.etSearchKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
	    this.tvCatalogDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
	    this.tvVideoDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
	    break;
	case 1:
	    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
	    this.etSearchKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
	    this.tvCatalogDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
	    this.tvVideoDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
	    break;
	case 2:
	    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
	    this.etSearchKey.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
	    this.tvCatalogDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
	    this.tvVideoDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
	    break;
	}
	// The tab labels are set in code because the layout was inflated in onCreate before the
	// language was applied; setting them here picks up the configured locale.
	this.tvCatalogDown.setText(this.getString(R.string.slide_title_icatalog));
	this.tvVideoDown.setText(this.getString(R.string.slide_title_ivideo));
    }

    /**
     * Depends on initViews for appPreferences and etSearchKey. LoginFragment is pushed without
     * animation as the first back-stack entry, which gives getCurrentFragment an entry to read
     * from then on.
     */
    private void initVars() {
	Logger.logDebug(this.tag, "**initVars()**");
	this.locale = this.appPreferences.getLanguage();
	this.dbHelper = DatabaseHelper.create(this);
	this.downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
	this.replaceFragment(LoginFragment.newInstance(), 0, 0);
	// The input method manager is used to show and hide the keyboard for the toolbar search field.
	this.inputMethodManager = (InputMethodManager) etSearchKey.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void setListeners() {
	this.imgRight.setOnClickListener(this.rightClickListener);
	this.imgRightSec.setOnClickListener(this.rightClickListener);
	this.etSearchKey.addTextChangedListener(new TextWatcher() {

	    // Runs on every edit and passes the field's whole current text to the list that can filter
	    // it. The CatalogFragment tag is checked first, so when both list types can be found by
	    // tag the catalog list takes precedence.
	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		Logger.logDebug(tag, "onTextChanged");
		Logger.logDebug(tag, "getCurrentFragment()=" + (MainActivity.this.getCurrentFragment()));
		if (MainActivity.this.findFragment(CatalogFragment.class.getSimpleName()) != null) {
		    Logger.logDebug(tag, "findFragment(CatalogFragment.class.getSimpleName()) != null");
		    ((CatalogFragment) MainActivity.this.findFragment(CatalogFragment.class.getSimpleName())).filter(s.toString());
		} else if (MainActivity.this.findFragment(VideoFragment.class.getSimpleName()) != null) {
		    Logger.logDebug(tag, "findFragment(VideoFragment.class.getSimpleName()) != null");
		    ((VideoFragment) MainActivity.this.findFragment(VideoFragment.class.getSimpleName())).filter(s.toString());
		} else {
		    Logger.logDebug(tag, "not get");
		}
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    @Override
	    public void afterTextChanged(Editable s) {

	    }
	});
	// Catalog tab: three cases decide whether to stay, go back or push, so that switching between
	// the two tabs does not keep stacking new lists.
	this.tvCatalogDown.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		Logger.logVerbose(MainActivity.this.tag, "zzz icatalog download click");
		Fragment f = MainActivity.this.getCurrentFragment();
		// A data type 2 CatalogFragment is already on top, so the tap does nothing.
		if (f instanceof CatalogFragment && ((CatalogFragment) f).getDataType() == 2) {
		} else if (f instanceof VideoFragment && ((VideoFragment) f).getDataType() == 2) {
		    // A data type 2 VideoFragment is on top, so it is popped to return to what lies
		    // beneath instead of pushing another catalog. The markers are swapped so the catalog
		    // tab shows as selected.
		    MainActivity.this.getFragmentManager().popBackStack();
		    MainActivity.this.llcatalogSelect.setVisibility(View.VISIBLE);
		    MainActivity.this.llvideoSelect.setVisibility(View.INVISIBLE);
		} else {
		    // Any other screen gets a new data type 2 CatalogFragment that slides in from the
		    // right, and the catalog tab is marked.
		    MainActivity.this.replaceFragment(CatalogFragment.newInstance(null, 2, 0, null), R.animator.push_right_in, R.animator.push_left_out);
		    MainActivity.this.llcatalogSelect.setVisibility(View.VISIBLE);
		    MainActivity.this.llvideoSelect.setVisibility(View.INVISIBLE);
		}
	    }
	});

	// Video tab: nothing happens when a data type 2 VideoFragment is already on top. Otherwise a
	// new one is pushed and the video marker replaces the catalog marker.
	this.tvVideoDown.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		Fragment f = MainActivity.this.getCurrentFragment();
		if (f instanceof VideoFragment && ((VideoFragment) f).getDataType() == 2) {
		} else {
		    MainActivity.this.replaceFragment(VideoFragment.newInstance(null, 2, -1, null), R.animator.push_right_in, R.animator.push_left_out);
		    MainActivity.this.llcatalogSelect.setVisibility(View.INVISIBLE);
		    MainActivity.this.llvideoSelect.setVisibility(View.VISIBLE);
		}
	    }
	});
    }

    /**
     * Looks up by tag in the activity's fragment manager. Because addFragment and replaceFragment
     * tag each fragment with its simple class name, callers pass a class's simple name; the result
     * is null when no such fragment is found.
     */
    public Fragment findFragment(String name) {
	Logger.logDebug(this.tag, "findFragment, name=" + name);
	return this.frgMgr.findFragmentByTag(name);
    }

    /**
     * Static so code without a reference to the activity can raise an alert. When no MainActivity
     * is resumed the message is dropped silently, and the OK button only closes the dialog.
     */
    public static void showMessage(String err) {
	if (activity == null) {
	} else {
	    new AlertDialog.Builder(activity).setMessage(err)
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		    }).create().show();
	}
    }

    /**
     * Pushes f over the current screen, which stays in the container underneath. Both the tag and
     * the back-stack name are f's simple class name, which getCurrentFragment,
     * getCurrentBackFragment and findFragment all rely on. The pop animations are 0, so going back
     * is not animated.
     */
    public void addFragment(Fragment f, int inAnima, int outAnima) {
	Logger.logDebug(this.tag, "**addFragment()**");
	this.lastFrg = f;
	String fgTag = this.lastFrg.getClass().getSimpleName();
	Logger.logDebug(this.tag, "fgTag=" + fgTag);
	this.frgMgr.beginTransaction().setCustomAnimations(inAnima, outAnima, 0, 0).add(R.id.frg_containt, this.lastFrg, fgTag)
		.addToBackStack(fgTag).commit();
    }

    /**
     * Same as addFragment, but the fragments already in the container are replaced. Because the
     * transaction is on the back stack, popping it brings them back.
     */
    public void replaceFragment(Fragment f, int inAnima, int outAnima) {
	Logger.logDebug(this.tag, "**replaceFragment()**");
	this.lastFrg = f;
	String fgTag = this.lastFrg.getClass().getSimpleName();
	Logger.logDebug(this.tag, "fgTag=" + fgTag);
	this.frgMgr.beginTransaction().setCustomAnimations(inAnima, outAnima, 0, 0).replace(R.id.frg_containt, this.lastFrg, fgTag)
		.addToBackStack(fgTag).commit();
    }

    /**
     * The size is reapplied on every call, so a level stored through setTextSizeLevel takes effect
     * the next time a title is set.
     */
    public void setTitleText(String title) {
	this.tvTitle.setText(title);
	switch (this.getTextSizeLevel()) {
	case 0:
	    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
	    break;
	case 1:
	    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
	    break;
	case 2:
	    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
	    break;
	}
    }

    /**
     * Passing false only turns the home button and up indicator off; the navigation icon set by an
     * earlier true call is left as it is.
     */
    public void setMenuEnabled(boolean menuEnabled) {
	this.getSupportActionBar().setHomeButtonEnabled(menuEnabled);
	this.getSupportActionBar().setDisplayHomeAsUpEnabled(menuEnabled);
	if (menuEnabled) {
	    // setDisplayOptions with a single flag replaces all display options, so only home-as-up
	    // stays on, and the up indicator is swapped for the headline icon.
	    this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP);
	    toolbar.setNavigationIcon(R.drawable.ic_view_headline);
	}
    }

    /**
     * Only stores the level. Views that are already sized keep their size until setTitleText or
     * the next initViews applies it.
     */
    public void setTextSizeLevel(int level) {
	this.textSizeLevel = level;
    }

    /**
     * Also makes the image visible; showTitleOnly is what hides it again.
     */
    public void setRightImage(int resId) {
	this.imgRight.setImageDrawable(this.getResources().getDrawable(resId));
	this.imgRight.setVisibility(View.VISIBLE);
    }

    public void setRightSecImage(int resId) {
	this.imgRightSec.setImageDrawable(this.getResources().getDrawable(resId));
	this.imgRightSec.setVisibility(View.VISIBLE);
    }

    /**
     * With flag 0, every entry above the named one is popped and the named entry's fragment is
     * left on top; a name that is not on the stack pops nothing. The pop is queued rather than run
     * at once. An IllegalStateException from the fragment manager is logged instead of being
     * thrown.
     */
    public void popBackByTag(String name) {
	Logger.logDebug(this.tag, "popBackByTag, name=" + name);
	try {
	    this.frgMgr.popBackStack(name, 0);
	} catch (IllegalStateException e) {
	    Logger.logError(this.tag, "popBackByTag, IllegalStateException e=" + e.toString());
	}
    }

    /**
     * Detaches and re-attaches the fragment registered under the tag, so its view is built again.
     * Nothing happens when no fragment has that tag.
     */
    public void reloadFragment(String tag) {
	Fragment f = this.frgMgr.findFragmentByTag(tag);
	if (f != null) {
	    this.frgMgr.beginTransaction().detach(f).attach(f).commit();
	}
    }

    public void showActionBar() {
	this.getSupportActionBar().show();
    }

    public void hideActionBar() {
	this.getSupportActionBar().hide();
    }

    /**
     * The first right image becomes INVISIBLE so it keeps its space, while the search field and
     * the second image are removed from the layout.
     */
    public void showTitleOnly() {
	this.imgRight.setVisibility(View.INVISIBLE);
	this.etSearchKey.setVisibility(View.GONE);
	this.imgRightSec.setVisibility(View.GONE);
	this.tvTitle.setVisibility(View.VISIBLE);
    }

    public DatabaseHelper getDatabaseHelper() {
	return this.dbHelper;
    }

    public int getTextSizeLevel() {
	return this.textSizeLevel;
    }

    public Locale getLocale() {
	return this.locale;
    }

    public EditText getSearchEdit() {
	return this.etSearchKey;
    }

    public TextView getTitleText() {
	return this.tvTitle;
    }

    public void setVideoData(VideoData videoData) {
	this.videoData = videoData;
    }

    /**
     * Builds the left slide menu, sizes it from the orientation and the screen size class, puts
     * SlideMenuFragment in it, and attaches it to this window. onConfigurationChanged repeats the
     * same sizing when the orientation changes.
     */
    public void setupSlideMenu() {
	Logger.logDebug(this.tag, "**setupSlideMenu**");
	// configure the SlidingMenu
	mSlidingMenu = new SlidingMenu(this);
	int mainLayoutWidth;
	// Stays -1 when the orientation is neither portrait nor landscape, because neither branch
	// below assigns it.
	int mainViewWidth = -1;
	Logger.logDebug(this.tag, "metrics=" + metrics);

	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
		    || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		Logger.logDebug(this.tag, "平板");
		mainLayoutWidth = metrics.widthPixels;
		// Tablet in portrait: half the width stays visible, for example 1536 px gives 768.
		mainViewWidth = mainLayoutWidth / 2;
	    } else {
		Logger.logDebug(this.tag, "手機");
		mainLayoutWidth = metrics.widthPixels;
		// Phone in portrait: a quarter of the width stays visible, for example 1080 / 4 * 1 = 270
		// px, so the menu covers the other 810 px.
		mainViewWidth = mainLayoutWidth / 4 * 1;
	    }
	} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    Logger.logDebug(this.tag, "橫向");
	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
		    || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		Logger.logDebug(this.tag, "平板");
		mainLayoutWidth = metrics.widthPixels;
		// Tablet in landscape: the integer division happens before the multiplication, so 2048 / 3
		// * 2 = 682 * 2 = 1364, and 1000 px gives 666.
		mainViewWidth = mainLayoutWidth / 3 * 2;
	    } else {
		Logger.logDebug(this.tag, "手機");
		mainLayoutWidth = metrics.widthPixels;
		mainViewWidth = mainLayoutWidth / 2;
	    }
	}
	Logger.logDebug(this.tag, "mainViewWidth=" + mainViewWidth);
	// In SlidingMenu the behind offset is how much of the content stays visible next to the open
	// menu, so a larger value gives a narrower menu.
	mSlidingMenu.setBehindOffset(mainViewWidth);
	mSlidingMenu.setShadowWidth(50);
	mSlidingMenu.setMode(SlidingMenu.LEFT);
	// The menu layout provides the R.id.menu_left container that the transaction below fills.
	mSlidingMenu.setMenu(R.layout.slider_menu_layout);// navigation drawer layout
	final Fragment f = SlideMenuFragment.newInstance();
	String fgTag = f.getClass().getSimpleName();
	Logger.logDebug(this.tag, "fgTag=" + fgTag);
	// The menu fragment is added to the back stack under its own class name, so right after this
	// call it is the top entry. onKeyDown handles the case of SlideMenuFragment on top with
	// LoginFragment beneath it.
	this.frgMgr.beginTransaction().replace(R.id.menu_left, f, fgTag).addToBackStack(fgTag).commit();

	// Swiping on the content never opens the menu; it only opens through showMenu or toggle.
	mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	// Calls onResume on the menu fragment directly each time the menu opens, so it refreshes its
	// contents on every opening and not only on lifecycle changes.
	mSlidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

	    @Override
	    public void onOpen() {
		f.onResume();
	    }
	});

	// SLIDING_WINDOW slides the whole window, including the toolbar, when the menu opens.
	mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	this.setContentView(R.layout.activity_main);
	this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
	// The extra is only read when the intent has extras; getSerializableExtra gives null if the
	// "video_object" key is absent.
	if (this.getIntent().getExtras() != null) {
	    this.videoData = (VideoData) this.getIntent().getSerializableExtra("video_object");
	}
	appContext = this;
	NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// Opening the activity clears every notification this app has posted.
	nMgr.cancelAll();

	// Each background service is started only when its static isRunning flag says it is not
	// already running.
	if (!DownloadCatalogService.isRunning) {
	    Intent intent = new Intent(this, DownloadCatalogService.class);
	    this.startService(intent);
	}

	if (!DownloadService.isRunning) {
	    Intent intent = new Intent(this, DownloadService.class);
	    this.startService(intent);
	}

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    // Lays the content out behind the status and navigation bars.
	    // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets the two bar colours set below take
	    // effect.
	    this.getWindow().getDecorView().setSystemUiVisibility(
		    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
	    // 設定狀態列顏色
	    this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.main_color));
	    // 設定navigation bar顏色
	    this.getWindow().setNavigationBarColor(this.getResources().getColor(R.color.main_color));
	}

	// Every screen displays its pictures through Universal Image Loader, which is set up here once.
	if (!ImageLoader.getInstance().isInited()) {
	    ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this.getApplicationContext()));
	}

	// The order matters: initViews creates appPreferences and the views that initVars and
	// setListeners use, and setupActionBar needs the toolbar installed by initViews.
	this.initViews();
	this.initVars();
	this.setListeners();
	this.setupActionBar();
    }

    /**
     * Closes the database helper and dismisses any loading dialog so it is not left attached to a
     * destroyed window.
     */
    @Override
    protected void onDestroy() {
	super.onDestroy();
	this.dbHelper.close();
	if (this.mProgressDialog != null) {
	    this.mProgressDialog.dismiss();
	    this.mProgressDialog = null;
	}
    }

    /**
     * True only for a screen of size class large or xlarge that is in landscape orientation.
     */
    public boolean isTableLand() {
	if (((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
		|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
		&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * True when a video list sits in the narrow right pane of a tablet in landscape (see
     * isTableLand): a tapped video then opens a full-width VideoFragment that plays it.
     */
    public boolean isPhoneLayout() {
	return this.isTableLand();
    }

    /**
     * True for size class large or xlarge in either orientation.
     */
    public boolean isTablet() {
	if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
		|| (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * The locale is reapplied because the incoming configuration carries the device language. The
     * menu offset is recomputed from fresh metrics with the same formulas as setupSlideMenu,
     * except that the phone portrait case divides by 4 directly, which gives the same result.
     * Nothing is resized before setupSlideMenu has built the menu.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	Configuration conf = this.getResources().getConfiguration();
	conf.locale = AppPreferences.getInstance(this).getLanguage();
	this.getResources().updateConfiguration(conf, null);
	DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
	int mainLayoutWidth;
	int mainViewWidth = -1;
	if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
		    || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		Logger.logDebug(this.tag, "平板");
		mainLayoutWidth = displayMetrics.widthPixels;
		mainViewWidth = mainLayoutWidth / 2;
	    } else {
		mainLayoutWidth = displayMetrics.widthPixels;
		mainViewWidth = mainLayoutWidth / 4;
	    }
	} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
		    || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
		mainLayoutWidth = displayMetrics.widthPixels;
		mainViewWidth = mainLayoutWidth / 3 * 2;

	    } else {
		mainLayoutWidth = displayMetrics.widthPixels;
		mainViewWidth = mainLayoutWidth / 2;
	    }
	}
	Logger.logDebug(this.tag, "mainViewWidth=" + mainViewWidth);
	// mSlidingMenu is null until setupSlideMenu runs, so an early configuration change only
	// updates the locale.
	if (mSlidingMenu != null) {
	    mSlidingMenu.setBehindOffset(mainViewWidth);
	}
    }

    /**
     * The home button opens the slide menu; every other item is handed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    // A showing video media controller is hidden first so it does not stay over the menu, and
	    // the search keyboard is closed too.
	    if (this.getCurrentFragment() instanceof VideoPlayerFragment) {
		MediaController mc = ((VideoPlayerFragment) this.getCurrentFragment()).getMediaController();
		if (mc.isShowing()) {
		    mc.hide();
		}
	    }
	    this.mSlidingMenu.showMenu();
	    this.inputMethodManager.hideSoftInputFromWindow(etSearchKey.getWindowToken(), 0);
	    return true;
	default:
	    return super.onOptionsItemSelected(item);
	}
    }

    /**
     * Back is always consumed (handled is true), so the activity never closes through the default
     * back behaviour; it ends only through showExitDialog. The first branch that matches wins, so
     * the order of the checks decides the outcome. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	boolean handled = false;
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    Logger.logDebug(this.tag, "KEYCODE_BACK, getFragmentManager().getBackStackEntryCount()=" + this.getFragmentManager().getBackStackEntryCount());
	    Logger.logDebug(this.tag, "getCurrentFragment() =" + this.getCurrentFragment().toString());
	    // Root screens are never popped. On LoginFragment or UpdateFragment alone, back does
	    // nothing.
	    if (this.getCurrentFragment() instanceof HomeFragment || this.getCurrentFragment() instanceof LoginFragment
		    || this.getCurrentFragment() instanceof UpdateFragment || this.getCurrentFragment() instanceof SlideMenuFragment) {
		Logger.logDebug(this.tag, "1");
		// On the home screen the first back press opens the menu, and a second press while the
		// menu is open asks whether to exit.
		if (this.getCurrentFragment() instanceof HomeFragment) {
		    if (mSlidingMenu.isMenuShowing()) {
			this.showExitDialog();
		    } else {
			this.mSlidingMenu.showMenu();
		    }
		}
		// This is the state right after setupSlideMenu, with the menu fragment on top of the login
		// screen. Outside sign-in mode back asks to exit; in sign-in mode it calls
		// showSignInLayout on the login fragment.
		if (this.getCurrentFragment() instanceof SlideMenuFragment && this.getCurrentBackFragment() instanceof LoginFragment) {
		    if (!((LoginFragment) this.getCurrentBackFragment()).isSignInMode()) {
			this.showExitDialog();
		    } else {
			((LoginFragment) this.getCurrentBackFragment()).showSignInLayout();
		    }
		}
	    } else {
		// From here on getCurrentBackFragment is read, so the back stack must hold at least two
		// entries.
		Logger.logDebug(this.tag, "onKeyDown, getCurrentFragment().getTag() = " + this.getCurrentFragment().getTag());
		Logger.logDebug(this.tag, "onKeyDown, getCurrentBackFragment().getTag() = " + this.getCurrentBackFragment().getTag());
		// An open menu is closed before anything is popped.
		if (this.mSlidingMenu.isMenuShowing()) {
		    Logger.logDebug(this.tag, "onKeyDown, test10");
		    this.toggleMenu();
		} else if (this.getCurrentFragment() instanceof CatalogFragment && ((CatalogFragment) this.getCurrentFragment()).getDataType() == 2) {
		    // Leaving a data type 2 catalog: the download bar and the tab markers are set for the
		    // screen that comes back, then the catalog is popped. With HomeFragment beneath the
		    // bar is hidden; with a data type 2 video list beneath it stays, with the video tab
		    // marked.
		    Logger.logDebug(this.tag, "onKeyDown, test9");
		    if (this.getCurrentBackFragment() instanceof HomeFragment) {
			this.llDownloadChange.setVisibility(View.GONE);
			this.llcatalogSelect.setVisibility(View.VISIBLE);
			this.llvideoSelect.setVisibility(View.INVISIBLE);
		    } else if (this.getCurrentBackFragment() instanceof VideoFragment && ((VideoFragment) this.getCurrentBackFragment()).getDataType() == 2) {
			this.llDownloadChange.setVisibility(View.VISIBLE);
			this.llcatalogSelect.setVisibility(View.INVISIBLE);
			this.llvideoSelect.setVisibility(View.VISIBLE);
		    } else {
			this.llDownloadChange.setVisibility(View.GONE);
		    }
		    this.frgMgr.popBackStack();
		} else if (this.getCurrentFragment() instanceof VideoFragment && ((VideoFragment) this.getCurrentFragment()).getDataType() == 2) {
		    // Leaving a data type 2 video list: only when a data type 2 catalog is beneath are the
		    // bar and the catalog marker restored; otherwise the markers stay as they are.
		    Logger.logDebug(this.tag, "onKeyDown, test8");
		    if (this.getCurrentBackFragment() instanceof CatalogFragment && ((CatalogFragment) this.getCurrentBackFragment()).getDataType() == 2) {
			this.llDownloadChange.setVisibility(View.VISIBLE);
			this.llcatalogSelect.setVisibility(View.VISIBLE);
			this.llvideoSelect.setVisibility(View.INVISIBLE);
		    }
		    this.frgMgr.popBackStack();
		} else if (this.getCurrentBackFragment() instanceof HomeFragment) {
		    // Any screen directly above HomeFragment: pop it, hide the download bar and reset the
		    // markers to the catalog tab.
		    Logger.logDebug(this.tag, "onKeyDown, test7");
		    Logger.logDebug(this.tag, "onKeyDown, test7 frgMgr.conut = " + this.frgMgr.getBackStackEntryCount());
		    this.frgMgr.popBackStack();
		    Logger.logDebug(this.tag, "onKeyDown, test7 frgMgr.conut = " + this.frgMgr.getBackStackEntryCount());
		    this.llDownloadChange.setVisibility(View.GONE);
		    this.llcatalogSelect.setVisibility(View.VISIBLE);
		    this.llvideoSelect.setVisibility(View.INVISIBLE);
		} else if (this.getCurrentFragment() instanceof VideoPlayerFragment) {
		    Logger.logDebug(this.tag, "onKeyDown, test6");
		    // The source fragment is told about the back press before VideoPlayerFragment is popped.
		    // Only VideoFragment and VideoCodeFragment sources get the callback.
		    Fragment parent = ((VideoPlayerFragment) this.getCurrentFragment()).getHostFragment();
		    if (parent instanceof VideoFragment || parent instanceof VideoCodeFragment) {
			((VideoPlayerFragment.OnBackListener) parent).onBack();
		    }
		    this.frgMgr.popBackStack();
		} else if (this.getCurrentFragment() instanceof WebFragment && this.getCurrentBackFragment().getTag().equals(CatalogListFragment.class.getSimpleName())
			&& this.isTableLand()) {
		    // In tablet landscape, a web page opened above CatalogListFragment is handed to
		    // WebFragment's goBackOrPop instead of being popped here.
		    Logger.logDebug(this.tag, "onKeyDown, test6");
		    ((WebFragment) this.getCurrentFragment()).goBackOrPop();
		} else if (this.getCurrentFragment() instanceof CatalogFragment && ((CatalogFragment) this.getCurrentFragment()).isForcePortrait()
			&& this.isTableLand() && this.getCurrentBackFragment().getTag().equals(CatalogListFragment.class.getSimpleName())) {
		    // A forced-portrait catalog above CatalogListFragment on a landscape tablet: the top
		    // two entries are popped and the list's selection is cleared with -1.
		    Logger.logDebug(this.tag,
			    "onKeyDown, (getCurrentFragment() instanceof CatalogFragment && (getCurrentBackFragment()).getTag().equals(CatalogListFragment.class.getSimpleName()) && isTableLand()");
		    this.frgMgr.popBackStack();
		    // Both pops are queued, so together they remove the top two back-stack entries.
		    this.frgMgr.popBackStack();
		    // 設定顯示項目
		    ((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).setNowSelected(-1);
		} else if (this.getCurrentFragment() instanceof CatalogFragment && ((CatalogFragment) this.getCurrentFragment()).isForcePortrait()
			&& this.isTableLand()) {
		    // popBackStack only queues the pop, so getCurrentFragment below still returns the
		    // CatalogFragment being left. Its kind and sub type pick the list item to reselect.
		    Logger.logDebug(this.tag, "onKeyDown, ((CatalogFragment)getCurrentFragment()).isForcePortrait()");
		    this.frgMgr.popBackStack();
		    Kind catalogKind = ((CatalogFragment) this.getCurrentFragment()).getCatalogSource();
		    Vector<Kind> catalogCategoryDataList = ((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).getCatalogCategoryDataList();
		    if (catalogCategoryDataList != null) {
			// The first category whose kind id matches wins and the loop stops there. Example:
			// with categories A, B and C and a leaving fragment of kind B and sub type 3,
			// setOldObjData(null) and setNowSelected(3) run. If nothing matches, the selection is
			// left unchanged.
			for (int i = 0; i < catalogCategoryDataList.size(); i++) {
			    if (catalogCategoryDataList.get(i).getKindId().equals(catalogKind.getKindId())) {
				Logger.logDebug(this.tag, "onKeyDown, catalogCategoryDataList=catalogCategoryData");
				int pos = ((CatalogFragment) this.getCurrentFragment()).getDataSubType();
				Logger.logDebug(this.tag, "onKeyDown, pos=" + pos);
				((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).setOldObjData(null);
				((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).setNowSelected(pos);
				break;
			    } else {
				Logger.logDebug(this.tag, "onKeyDown, catalogCategoryDataList!=catalogCategoryData");
			    }
			}
		    } else {
			Logger.logDebug(this.tag, "onKeyDown, catalogCategoryDataList=null");
		    }
		} else if (this.getCurrentFragment() instanceof VideoFragment && ((VideoFragment) this.getCurrentFragment()).isWideLayout()
			&& this.isTableLand() && this.getCurrentBackFragment().getTag().equals(CatalogListFragment.class.getSimpleName())) {
		    // A wide-layout video list above CatalogListFragment on a landscape tablet: the action
		    // bar is hidden, two entries are popped and the list selection is cleared.
		    Logger.logDebug(this.tag, "onKeyDown, test5");
		    this.hideActionBar();
		    this.frgMgr.popBackStack();
		    this.frgMgr.popBackStack();
		    ((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).setNowSelected(-1);
		} else if (this.getCurrentFragment() instanceof VideoFragment && ((VideoFragment) this.getCurrentFragment()).isWideLayout() && this.isTableLand()) {
		    Logger.logDebug(this.tag, "onKeyDown, ((VideoFragment)getCurrentFragment()).isWideLayout()");
		    // As in the catalog case, the queued pop still leaves the VideoFragment readable, and
		    // its category and getPosition choose the list item to reselect. The first category
		    // with a matching kind id wins.
		    this.frgMgr.popBackStack();
		    VideoKind videoKind = ((VideoFragment) this.getCurrentFragment()).getCategory();
		    Vector<VideoKind> videoCategoryDataList = ((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).getVideoCategoryDataList();
		    if (videoCategoryDataList != null) {
			for (int i = 0; i < videoCategoryDataList.size(); i++) {
			    if (videoCategoryDataList.get(i).getKindId().equals(videoKind.getKindId())) {
				Logger.logDebug(this.tag, "onKeyDown, videoCategoryDataList=videoCategoryData");
				int pos = ((VideoFragment) this.getCurrentFragment()).getPosition();
				Logger.logDebug(this.tag, "onKeyDown, pos=" + pos);
				((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).setOldObjData(null);
				((CatalogListFragment) this.findFragment(CatalogListFragment.class.getSimpleName())).setNowSelected(pos);
				break;
			    } else {
				Logger.logDebug(this.tag, "onKeyDown, videoCategoryDataList!=videoCategoryData");
			    }
			}
		    } else {
			Logger.logDebug(this.tag, "onKeyDown, videoCategoryDataList=null");
		    }
		} else if (this.getCurrentFragment() instanceof VideoFragment) {
		    // Any other video list: the action bar is hidden before the pop.
		    Logger.logDebug(this.tag, "onKeyDown, test4");
		    this.hideActionBar();
		    this.frgMgr.popBackStack();
		} else if (this.getCurrentFragment() instanceof WebFragment) {
		    // Any other web page: goBackOrPop in WebFragment decides whether to step back in the
		    // page or pop it.
		    Logger.logDebug(this.tag, "onKeyDown, test3");
		    ((WebFragment) this.getCurrentFragment()).goBackOrPop();
		} else if (this.getCurrentFragment() instanceof CatalogViewerFragment) {
		    // Leaving the viewer shows the download bar again when a data type 2 catalog or video
		    // list is beneath it.
		    Logger.logDebug(this.tag, "onKeyDown, test2");
		    if (((this.getCurrentBackFragment() instanceof CatalogFragment && ((CatalogFragment) this.getCurrentBackFragment()).getDataType() == 2)
			    || (this.getCurrentBackFragment() instanceof VideoFragment && ((VideoFragment) this.getCurrentBackFragment()).getDataType() == 2))) {
			this.llDownloadChange.setVisibility(View.VISIBLE);
			this.frgMgr.popBackStack();
		    } else {
			this.frgMgr.popBackStack();
		    }
		} else if ((this.getCurrentBackFragment() instanceof CatalogFragment && ((CatalogFragment) this.getCurrentBackFragment()).getDataType() == 2)
			|| (this.getCurrentBackFragment() instanceof VideoFragment && ((VideoFragment) this.getCurrentBackFragment()).getDataType() == 2)) {
		    // Any other screen above a data type 2 list brings the download bar back as it is
		    // popped.
		    Logger.logDebug(this.tag, "onKeyDown, test1");
		    this.llDownloadChange.setVisibility(View.VISIBLE);
		    this.frgMgr.popBackStack();
		} else {
		    // Fallback: hide the download bar and pop one entry.
		    Logger.logDebug(this.tag, "onKeyDown, nothing");
		    this.llDownloadChange.setVisibility(View.GONE);
		    this.frgMgr.popBackStack();
		}
	    }
	    handled = true;
	    break;
	default:
	    handled = super.onKeyDown(keyCode, event);
	    break;
	}
	return handled;
    }

    @Override
    protected void onPause() {
	Logger.logDebug(this.tag, "onPause start");
	super.onPause();
	// Clearing the static reference stops showMessage from raising dialogs while the activity is
	// not in the foreground.
	activity = null;
    }

    /**
     * The state is restored into mSlidingMenu, so setupSlideMenu must already have run by now.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
	super.onRestoreInstanceState(state);
	Logger.logDebug(this.tag, "**onRestoreInstanceState()**");
	if (state.getBoolean(this.mMenuStateKey)) {
	    this.mSlidingMenu.showMenu();
	}
    }

    @Override
    protected void onResume() {
	super.onResume();
	activity = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	Logger.logDebug(this.tag, "**onSaveInstanceState()**");
	// Records whether the menu was open, under mMenuStateKey; this needs the menu built by
	// setupSlideMenu.
	outState.putBoolean(this.mMenuStateKey, this.mSlidingMenu.isMenuShowing());
    }

    public void toggleMenu() {
	this.mSlidingMenu.toggle();
    }

    /**
     * Closes the menu only when it is open; toggleMenu would open a closed one.
     */
    public void closeMenu() {
	if (this.mSlidingMenu != null && this.mSlidingMenu.isMenuShowing()) {
	    this.mSlidingMenu.showContent();
	}
    }

    /**
     * Reuses the existing dialog if there is one. It cannot be cancelled, so back does not close
     * it; only dismissProgressDialog, showTimeoutDialog or onDestroy do.
     */
    public void showProgressDialog() {
	Logger.logDebug(this.tag, "showProgressDialog start");
	if (this.mProgressDialog == null) {
	    Logger.logDebug(this.tag, "mProgressDialog == null");
	    this.mProgressDialog = new ProgressDialog(this);
	    this.mProgressDialog.setMessage(this.getString(R.string.loading));
	    this.mProgressDialog.setCancelable(false);
	    this.mProgressDialog.show();
	} else {
	    Logger.logDebug(this.tag, "mProgressDialog != null");
	    this.mProgressDialog.show();
	}

    }

    public void dismissProgressDialog() {
	Logger.logDebug(this.tag, "dismissProgressDialog start");
	if (this.mProgressDialog != null) {
	    this.mProgressDialog.dismiss();
	    this.mProgressDialog = null;
	}
    }

    /**
     * Yes finishes this activity; Cancel only closes the dialog.
     */
    public void showExitDialog() {
	new AlertDialog.Builder(this).setMessage(this.getString(R.string.check_exit))
		.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			MainActivity.this.finish();
		    }
		}).setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		}).show();
    }

    /**
     * Closes any loading dialog first so it does not sit under the alert. The alert cannot be
     * cancelled, and its OK button hides the action bar and pushes HomeFragment sliding in from
     * the left.
     */
    public void showTimeoutDialog() {
	if (this.mProgressDialog != null) {
	    this.mProgressDialog.dismiss();
	    this.mProgressDialog = null;
	}
	new AlertDialog.Builder(this).setMessage(this.getString(R.string.api_timeout)).setPositiveButton(this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		MainActivity.this.hideActionBar();
		MainActivity.this.replaceFragment(HomeFragment.newInstance(), R.animator.push_left_in, R.animator.push_left_out);
	    }
	}).setCancelable(false).show();
    }

    /**
     * Shared by both right-hand toolbar images. It branches on which image was tapped and on the
     * current fragment, and the first matching branch wins.
     */
    View.OnClickListener rightClickListener = new View.OnClickListener() {

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onClick(View v) {
	    final int i = v.getId();

	    // Every tap on the second image shows the loading dialog before the branch is chosen.
	    if (i == R.id.imgRightSec) {
		MainActivity.this.showProgressDialog();
	    }

	    Logger.logDebug(MainActivity.this.tag, "getCurrentFragment=" + MainActivity.this.getCurrentFragment());

	    Logger.logDebug(MainActivity.this.tag, "i=" + i);
	    Logger.logDebug(MainActivity.this.tag, "R.id.imgRight=" + R.id.imgRight);
	    Logger.logDebug(MainActivity.this.tag, "R.id.imgRightSec=" + R.id.imgRightSec);

	    // && binds tighter than ||, so this reads: second image with a CatalogFragment on top, or
	    // second image with CatalogListFragment on top in tablet landscape whose child manager
	    // holds a CatalogFragment.
	    if (i == R.id.imgRightSec && MainActivity.this.getCurrentFragment() instanceof CatalogFragment
		    || (i == R.id.imgRightSec && MainActivity.this.getCurrentFragment() instanceof CatalogListFragment && MainActivity.this.isTableLand()
			    && MainActivity.this.getCurrentFragment().getChildFragmentManager().findFragmentByTag(CatalogFragment.class.getSimpleName()) != null)) {
		Logger.logDebug(MainActivity.this.tag, "imgRightSec, i == R.id.imgRightSec && getCurrentFragment() instanceof CatalogFragment or CatalogListFragment");
		// The Handler is created during the click, on the main thread, so the icon updates posted
		// from the worker thread run there.
		final Handler handler = new Handler();
		new Thread() {
		    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		    @Override
		    public void run() {
			super.run();
			// The catalog column preference flips between "colum_small" and "colum_big". Any value
			// other than "colum_small" becomes "colum_small", and the icon is switched to match.
			if (MainActivity.this.appPreferences.getIcatalogColum().equals("colum_small")) {
			    MainActivity.this.appPreferences.setIcatalogColum("colum_big");
			    handler.post(new Runnable() {
				@Override
				public void run() {
				    MainActivity.this.setRightSecImage(R.drawable.square_nine);
				}
			    });
			} else {
			    MainActivity.this.appPreferences.setIcatalogColum("colum_small");
			    handler.post(new Runnable() {
				@Override
				public void run() {
				    MainActivity.this.setRightSecImage(R.drawable.square_four);
				}
			    });
			}
			// The grid is reshaped in the catalog on top or, in tablet landscape, in the catalog
			// nested in CatalogListFragment's child manager.
			if (MainActivity.this.getCurrentFragment() instanceof CatalogFragment) {
			    ((CatalogFragment) MainActivity.this.getCurrentFragment()).setGridViewSquare();
			} else if (MainActivity.this.getCurrentFragment() instanceof CatalogListFragment && MainActivity.this.isTableLand()) {
			    ((CatalogFragment) MainActivity.this.getCurrentFragment().getChildFragmentManager().findFragmentByTag(CatalogFragment.class.getSimpleName()))
				    .setGridViewSquare();
			}

		    }
		}.start();
	    } else if ((i == R.id.imgRightSec && MainActivity.this.getCurrentFragment() instanceof VideoFragment)
		    || (i == R.id.imgRightSec && MainActivity.this.getCurrentFragment() instanceof VideoPlayerFragment)
		    || (i == R.id.imgRightSec && MainActivity.this.getCurrentFragment() instanceof CatalogListFragment && MainActivity.this.isTableLand()
			    && MainActivity.this.getCurrentFragment().getChildFragmentManager().findFragmentByTag(VideoFragment.class.getSimpleName()) != null)) {

		Logger.logDebug(MainActivity.this.tag,
			"imgRightSec, i == R.id.imgRightSec && getCurrentFragment() instanceof VideoFragment or VideoPlayerFragment or CatalogListFragment");
		Logger.logDebug(MainActivity.this.tag, "imgRightSec, getCurrentFragment()=" + VideoFragment.class.getSimpleName());
		Logger.logDebug(MainActivity.this.tag, "imgRightSec, getCurrentFragment()=" + VideoPlayerFragment.class.getSimpleName());
		Logger.logDebug(MainActivity.this.tag, "imgRightSec, getCurrentFragment()=" + CatalogListFragment.class.getSimpleName());
		Logger.logDebug(MainActivity.this.tag, "imgRightSec, isTableLand()=" + MainActivity.this.isTableLand());

		// Same pattern for video lists: the preference flips on a worker thread and the icon is
		// updated through the Handler.
		final Handler handler = new Handler();
		new Thread() {
		    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		    @Override
		    public void run() {
			super.run();
			// Example: "colum_large" becomes "colum_list", the list gets setGridViewSquare(1) and
			// the icon becomes square_one. Any other value becomes "colum_large", with
			// setGridViewSquare(0) and square_list.
			if (MainActivity.this.appPreferences.getIvideoColum().equals("colum_large")) {
			    MainActivity.this.appPreferences.setIvideoColum("colum_list");

			    if (MainActivity.this.getCurrentFragment() instanceof VideoFragment || MainActivity.this.getCurrentFragment() instanceof VideoPlayerFragment) {
				Logger.logDebug(MainActivity.this.tag, "imgRightSec, getCurrentFragment() instanceof VideoFragment");
				// A player opened from the video code screen has no video list under it.
				VideoFragment videoList = (VideoFragment) MainActivity.this.findFragment(VideoFragment.class.getSimpleName());
				// With no video list found, the loading dialog shown at the start of the tap is
				// closed here.
				if (videoList != null) {
				    videoList.setGridViewSquare(1);
				} else {
				    MainActivity.this.dismissProgressDialog();
				}
			    } else if (MainActivity.this.getCurrentFragment() instanceof CatalogListFragment && MainActivity.this.isTableLand()) {
				Logger.logDebug(MainActivity.this.tag, "imgRightSec, getCurrentFragment() instanceof CatalogListFragment && isTableLand()");
				// The video list is taken from CatalogListFragment's child fragment manager, not
				// the activity's.
				FragmentManager fm = MainActivity.this.getCurrentFragment().getChildFragmentManager();
				Logger.logDebug(MainActivity.this.tag, "imgRightSec, fm != null");
				((VideoFragment) fm.findFragmentByTag(VideoFragment.class.getSimpleName())).setGridViewSquare(1);
			    }
			    handler.post(new Runnable() {
				@Override
				public void run() {
				    MainActivity.this.setRightSecImage(R.drawable.square_one);
				}
			    });
			} else {
			    MainActivity.this.appPreferences.setIvideoColum("colum_large");
			    if (MainActivity.this.getCurrentFragment() instanceof VideoFragment || MainActivity.this.getCurrentFragment() instanceof VideoPlayerFragment) {
				Logger.logDebug(MainActivity.this.tag, "imgRightSec, getCurrentFragment() instanceof VideoFragment");
				VideoFragment videoList = (VideoFragment) MainActivity.this.findFragment(VideoFragment.class.getSimpleName());
				if (videoList != null) {
				    videoList.setGridViewSquare(0);
				} else {
				    MainActivity.this.dismissProgressDialog();
				}
			    } else if (MainActivity.this.getCurrentFragment() instanceof CatalogListFragment && MainActivity.this.isTableLand()) {
				Logger.logDebug(MainActivity.this.tag, "imgRightSec, getCurrentFragment() instanceof CatalogListFragment && isTableLand()");
				FragmentManager childFm = MainActivity.this.getCurrentFragment().getChildFragmentManager();

				// The reshape only happens when the child manager actually holds a VideoFragment.
				if (childFm.findFragmentByTag(VideoFragment.class.getSimpleName()) != null) {
				    Logger.logDebug(MainActivity.this.tag, "imgRightSec, childFm != null");
				    ((VideoFragment) childFm.findFragmentByTag(VideoFragment.class.getSimpleName())).setGridViewSquare(0);
				}

			    }
			    handler.post(new Runnable() {
				@Override
				public void run() {
				    MainActivity.this.setRightSecImage(R.drawable.square_list);
				}
			    });
			}
		    }
		}.start();
	    } else if (i == R.id.imgRightSec && MainActivity.this.getCurrentFragment() instanceof QrCodeFragment) {
		// On the QR screen the second image opens CatalogListFragment with argument 4, and the
		// first image toggles the flashlight.
		MainActivity.this.replaceFragment(CatalogListFragment.newInstance(4), R.animator.push_right_in, R.animator.push_left_out);
	    } else if (i == R.id.imgRight && MainActivity.this.getCurrentFragment() instanceof QrCodeFragment) {
		((QrCodeFragment) MainActivity.this.getCurrentFragment()).toggleFlashLight();
	    } else if (i == R.id.imgRight && MainActivity.this.getCurrentFragment() instanceof HomeFragment) {
		// On the home screen the first image opens the help screen.
		MainActivity.this.replaceFragment(HelpFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
	    } else if (i == R.id.imgRight && MainActivity.this.getCurrentFragment() instanceof WebFragment) {
		// On a web page the first image closes it by popping one entry.
		MainActivity.this.getFragmentManager().popBackStack();
	    } else {
		// Any tap not matched above, on either image, toggles the search field in place of the
		// title.
		Logger.logDebug(MainActivity.this.tag, "imgRightSec, else");
		// Opening search hides the title, turns the first image into a cancel icon, focuses the
		// field and brings up the keyboard.
		if (MainActivity.this.etSearchKey.getVisibility() == View.GONE) {
		    MainActivity.this.tvTitle.setVisibility(View.GONE);
		    MainActivity.this.imgRight.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ic_cancel));
		    MainActivity.this.etSearchKey.setVisibility(View.VISIBLE);
		    MainActivity.this.etSearchKey.requestFocus();
		    MainActivity.this.inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
		    // Closing search restores the title and the search icon, drops focus and hides the
		    // keyboard; the text already typed stays in the field.
		    MainActivity.this.tvTitle.setVisibility(View.VISIBLE);
		    MainActivity.this.imgRight.setImageDrawable(MainActivity.this.getResources().getDrawable(R.drawable.ic_search));
		    MainActivity.this.etSearchKey.setVisibility(View.GONE);
		    MainActivity.this.etSearchKey.clearFocus();
		    MainActivity.this.inputMethodManager.hideSoftInputFromWindow(MainActivity.this.etSearchKey.getWindowToken(), 0);
		}
	    }
	}
    };

    /**
     * Reads the top back-stack entry's name and looks it up as a tag, relying on the name and the
     * tag both being the simple class name. The back stack must not be empty.
     */
    public Fragment getCurrentFragment() {
	String fragmentName = this.frgMgr.getBackStackEntryAt(this.getFragmentManager().getBackStackEntryCount() - 1).getName();
	return this.frgMgr.findFragmentByTag(fragmentName);
    }

    /**
     * Same lookup for the entry just below the top, so at least two entries must be on the back
     * stack.
     */
    public Fragment getCurrentBackFragment() {
	String fragmentName = this.frgMgr.getBackStackEntryAt(this.getFragmentManager().getBackStackEntryCount() - 2).getName();
	return this.frgMgr.findFragmentByTag(fragmentName);
    }
}
