/*
 * Builds and drives a sliding side menu. It inflates a menu layout inside its own FrameLayout and
 * fills a list or a grid with ImageItem entries taken from the slide_menu_title string array. Taps
 * on those entries or on the header buttons become MainActivity fragment changes. initView looks
 * up the views, buildMenuItems (run from initData) sizes the login frame and sets the adapter, and
 * initListeners wires clicks that read entries back from that adapter by position. refresh and
 * onConfigurationChanged both rebuild by emptying rootLayout, inflating the layout again and
 * calling initView, initData and initListeners in that order. Item clicks show a progress dialog,
 * close the menu, and after a short delay replace or pop fragments, mostly only when the current
 * one differs.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.LeftMenuGridAdapter;
import net.ixleto.icatalog.mingjilee.adapter.LeftMenuListAdapter;
import net.ixleto.icatalog.mingjilee.cache.ImageItem;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

/**
 * Side menu fragment with no arguments; every click path casts getActivity() to MainActivity, so
 * the host must be that activity.
 */
public class SlideMenuFragment extends BaseFragment {


    /**
     * Log tag taken from the runtime class's simple name, so a subclass would log under its own
     * name.
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Container created in onCreateView and handed to the framework; rebuilds swap its single
     * child while the container itself stays attached.
     */
    private FrameLayout rootLayout;
    private ImageView moreButton;
    private ImageView loginButton;
    private FrameLayout loginFrame;
    private ImageView logoutButton;
    private TextView loginStateText;
    private LinearLayout loginStateLayout;
    /**
     * After initView at most one of slideListView and slideGridView is non-null, and the listener
     * and adapter code skip the null one.
     */
    private ListView slideListView;
    private GridView slideGridView;
    /**
     * Entries behind the adapter; initData replaces it with a new empty Vector before each build,
     * so repeated rebuilds do not stack duplicate entries.
     */
    private Vector<ImageItem> menuItems;
    /**
     * Menu titles in resource order; that order sets the order of the entries, and a title is only
     * shown if buildMenuItems knows its string.
     */
    private List<String> titles;
    /**
     * Created in initData on the thread that runs it; handleSlideItemClick posts most of its
     * delayed fragment changes through it.
     */
    private Handler handler;
    /**
     * Adapter fields keep the last adapter built for each view type; the item click listeners read
     * the tapped ImageItem's name from them by position.
     */
    private LeftMenuListAdapter listAdapter;
    private LeftMenuGridAdapter gridAdapter;




    /**
     * Takes no arguments, so all state comes from resources, AppPreferences and the host activity.
     */
    public static Fragment newInstance() {
        return new SlideMenuFragment();
    }

    /**
     * Resets menu state and builds the entries; buildMenuItems dereferences loginFrame, so
     * initView must already have run on the current layout, which refresh and
     * onConfigurationChanged ensure.
     */
    @Override
    protected void initData() {
        Logger.logDebug(tag, "initData start");
        handler = new Handler();
        menuItems = new Vector<ImageItem>();
        // Arrays.asList gives a fixed-size list backed by the resource array; only reads are done
        // on it here.
        titles = Arrays.asList(getResources().getStringArray(R.array.slide_menu_title));

        buildMenuItems();
    }

    /**
     * Looks up the views of the layout now under rootView and sets the login state row; it must
     * run before initData and initListeners, which use these fields.
     */
    @Override
    protected void initView(View rootView) {
        int orientation = getResources().getConfiguration().orientation;

        // Both are cleared first so a view from an earlier layout never survives a rebuild; on a
        // small or normal screen whose orientation is neither portrait nor landscape, both stay
        // null.
        slideListView = null;
        slideGridView = null;
        AppPreferences cfg = AppPreferences.getInstance(getActivity());

        // Portrait and large screens use the list, other landscape layouts use the grid
        if (orientation == Configuration.ORIENTATION_PORTRAIT
                || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
                || ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
                ) {
            Logger.logDebug(tag, "initView, ORIENTATION_PORTRAIT");
            slideListView = (ListView) rootView.findViewById(R.id.lvSlide);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE
                ) {
            Logger.logDebug(tag, "initView, ORIENTATION_LANDSCAPE");
            slideGridView = (GridView) rootView.findViewById(R.id.gvSlide);
        }
        moreButton = (ImageView) rootView.findViewById(R.id.imgMore);
        loginButton = (ImageView) rootView.findViewById(R.id.imgIfigure);
        loginFrame = (FrameLayout) rootView.findViewById(R.id.frmIfigure);
        loginStateText = (TextView) rootView.findViewById(R.id.tvLoginState);
        logoutButton = (ImageView) rootView.findViewById(R.id.imgLogoutState);
        loginStateLayout = (LinearLayout) rootView.findViewById(R.id.llLoginState);

        // Not logged in with debug on hides the login row; debug off always shows it with the
        // member text whatever the login state; logged in with debug on shows it with the guest
        // text.
        if (!cfg.isLogin() && AppPreferences.isDebugEnabled()) {
            loginStateLayout.setVisibility(View.INVISIBLE);
        } else {
            if(!AppPreferences.isDebugEnabled()){
                loginStateLayout.setVisibility(View.VISIBLE);
                loginStateText.setText(getString(R.string.member));
            }else {
                loginStateLayout.setVisibility(View.VISIBLE);
                loginStateText.setText(getString(R.string.guest));
            }
        }
    }


    /**
     * Shared by moreButton and loginButton, telling them apart by view id; any other id does
     * nothing.
     */
    View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu is toggled at once, but the SettingFragment check runs at tap time, so the
            // 300 ms delayed replacement is skipped only if SettingFragment was current when
            // tapped.
            if (v.getId() == R.id.imgMore) {
                ((MainActivity) getActivity()).toggleMenu();
                if (!(((MainActivity) getActivity()).getCurrentFragment() instanceof SettingFragment)) {
                    // new Handler() binds to the looper of the thread delivering the click.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) getActivity()).replaceFragment(SettingFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                        }
                    }, 300);
                }
            } else if (v.getId() == R.id.imgIfigure) {
                // Confirms first; yes closes the menu, returns to the back-stack entry named after
                // this class and sets touch mode none. Cancel only dismisses the dialog.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.logout))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) getActivity()).toggleMenu();
                                        ((MainActivity) getActivity()).popBackByTag(SlideMenuFragment.class.getSimpleName());
                                        ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    // An empty handler is enough because AlertDialog buttons
                                    // dismiss the dialog themselves.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            }
        }
    };

    /**
     * Must run after initView, since moreButton, loginButton and logoutButton are used here
     * without null checks.
     */
    @Override
    protected void initListeners() {
        Logger.logDebug(tag, "**initListeners()**");
        moreButton.setOnClickListener(headerClickListener);
        loginButton.setOnClickListener(headerClickListener);
        Logger.logDebug(tag, "slideListView=" + slideListView);
        Logger.logDebug(tag, "slideGridView=" + slideGridView);
        // Shows the same confirm dialog with the same yes actions as the imgIfigure branch of
        // headerClickListener.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.logout))
                        .setPositiveButton(getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((MainActivity) getActivity()).toggleMenu();
                                        ((MainActivity) getActivity()).popBackByTag(SlideMenuFragment.class.getSimpleName());
                                        ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                                    }
                                })
                        .setNegativeButton(getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).show();
            }
        });
        // initView sets at most one of the two views, so at most one item listener is attached,
        // and the position it gets indexes the adapter built for that same view.
        if (slideListView != null) {
            Logger.logDebug(tag, "slideListView.setOnItemClickListener");
            slideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Dispatch goes by the entry's name, so which branch handleSlideItemClick
                    // takes depends on the title text, not on the position.
                    handleSlideItemClick(listAdapter.getMenuItem(position).getName());
                }
            });
        }
        if (slideGridView != null) {
            Logger.logDebug(tag, "slideGridView.setOnItemClickListener");
            slideGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    handleSlideItemClick(gridAdapter.getMenuItem(position).getName());
                }
            });
        }
    }

    /**
     * Rebuilds the whole menu in place so the login row, the push-dependent entries and the list
     * or grid choice are read again; rootLayout is dereferenced, so onCreateView must have run
     * first.
     */
    public void refresh() {
        Logger.logDebug(tag, "refresh start");
        rootLayout.removeAllViews();
        // Inflated with a null parent, so the XML layout params of the root are dropped and
        // addView gives it FrameLayout defaults.
        final View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_menu_contain, null);
        rootLayout.addView(rootView);
        // initView must run before initData, because buildMenuItems reads loginFrame and
        // slideListView or slideGridView, which initView has just looked up in the new tree.
        // Passing rootLayout works because findViewById searches its descendants.
        initView(rootLayout);
        initData();
        initListeners();
    }


    /**
     * 建立MenuItem集合
     */
    protected void buildMenuItems() {
        // Sizes the login frame by screen class; with appbar_height resolving to 56 px, a large or
        // xlarge screen gets 168 px in any orientation, a normal portrait screen 112 px and a
        // normal landscape one 56 px; the int cast happens before the multiply.
        float mainAppBarHeight = (int) getResources().getDimension(R.dimen.appbar_height);
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            loginFrame.getLayoutParams().height = (int) mainAppBarHeight * 3;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            loginFrame.getLayoutParams().height = (int) mainAppBarHeight * 2;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            loginFrame.getLayoutParams().height = (int) mainAppBarHeight * 1;
        }
        // Each title is compared with the known title strings; a title that matches none adds no
        // entry, and each entry is created with -1 as its third ImageItem.create argument.
        final int size = titles.size();
        for (int i = 0; i < size; i++) {
            if (titles.get(i).equals(getString(R.string.slide_title_home))) {
                // decodeResource decodes a new bitmap for the icon on every build.
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_home), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_company))) {
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_company), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_icatalog))) {
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_icatalog), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_ivideo))) {
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_ivideo), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_favorite))) {
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_favorite), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_download_manager))) {
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_manager), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_video_code))) {
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_ivsearch), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_qr_code))) {
                ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_qr_code), titles.get(i), -1);
                menuItems.add(imgItem);

            } else if (titles.get(i).equals(getString(R.string.slide_title_notification_list))) {
                Logger.logDebug(tag, "AppPreferences.getInstance(getActivity()).isPush()=" + AppPreferences.getInstance(getActivity()).isPush());
                // The push flag is read at build time, so a change only shows in the menu after
                // the next initData.
                if (AppPreferences.getInstance(getActivity()).isPush()) {
                    ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_list), titles.get(i), -1);
                    menuItems.add(imgItem);
                }

            } else if (titles.get(i).equals(getString(R.string.slide_title_setting))) {
                // Setting is left out only when the orientation is not portrait,
                // isTableLand() is false and push is on. In that case imgMore in the header
                // still opens SettingFragment.
                if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ||
                        ((MainActivity) getActivity()).isTableLand() || !AppPreferences.getInstance(getActivity()).isPush()
                        )
                {
                    ImageItem imgItem = ImageItem.create(BitmapFactory.decodeResource(getResources(), R.drawable.ic_setting), titles.get(i), -1);
                    menuItems.add(imgItem);
                }

            }

            // Runs after each title inside the loop; each adapter wraps the same menuItems vector,
            // so the one set after the final pass shows every entry. The screen test mirrors
            // initView, so the adapter goes to whichever view it left non-null.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT
                    || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                    || (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE
                    ) {
                if (slideListView != null) {
                    Logger.logDebug(tag, "slideListView != null");
                    listAdapter = LeftMenuListAdapter.create(getActivity(), menuItems);
                    slideListView.setAdapter(listAdapter);
                }
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE
                    ) {
                if (slideGridView != null) {
                    Logger.logDebug(tag, "slideGridView != null");
                    gridAdapter = LeftMenuGridAdapter.create(getActivity(), menuItems);
                    slideGridView.setAdapter(gridAdapter);
                }
            }
        }
    }


    /**
     * Asks whichever adapters exist to redraw from their data; it rebuilds no entries, so changes
     * in titles, login or push state need refresh instead. A field is null until a layout of its
     * type has been built.
     */
    public void notifyAdapters() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Reapplies the saved language to the resources before rebuilding, so the title array and the
     * getString comparisons in initData and handleSlideItemClick use the same locale; the rebuild
     * then picks list or grid for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logDebug(tag, "onConfigurationChanged start");
        Configuration config = getResources().getConfiguration();
        config.locale = AppPreferences.getInstance(getActivity()).getLanguage();
        // Passing null metrics keeps the current display metrics and changes only the
        // configuration.
        getResources().updateConfiguration(config, null);

        rootLayout.removeAllViews();
        final View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.sliding_menu_contain, null);
        rootLayout.addView(rootView);
        initView(rootLayout);
        initData();
        initListeners();
    }

    /**
     * Wraps the inflated menu in a FrameLayout made here so later rebuilds can swap its child
     * while the view given to the framework stays the same; the container argument is not used as
     * parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = new FrameLayout(getActivity());
        final View view = inflater.inflate(R.layout.sliding_menu_contain, null);
        rootLayout.addView(view);
        return rootLayout;
    }


    /**
     * Shows the progress dialog, closes the menu and, 350 ms later, changes the screen for the
     * tapped title; most branches decide inside the delayed runnable by looking at the fragment
     * current at that moment and skip the change when it already shows the requested content. A
     * title that matches no branch only shows the dialog until the shared 1000 ms dismiss.
     */
    private void handleSlideItemClick(String title) {
        Logger.logDebug(tag, "handleSlideItemClick start, title = " + title);
        Logger.logDebug(tag, "handleSlideItemClick start, getResources().getString(R.string.slide_title_home) = " + getResources().getString(R.string.slide_title_home));
        ((MainActivity) getActivity()).showProgressDialog();
        // A VideoPlayerFragment on screen gets onDestroyView at click time, before the delay and before
        // any replacement. This happens for every menu item, including ones that end up replacing
        // nothing.
        if (((MainActivity) getActivity()).getCurrentFragment() instanceof VideoPlayerFragment) {
            ((MainActivity) getActivity()).getCurrentFragment().onDestroyView();
        }

        // Home pops back to the back-stack entry named after HomeFragment instead of creating a
        // new fragment, and only when HomeFragment is not already current.
        if (title.equals(getString(R.string.slide_title_home))) {

            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(((MainActivity) getActivity()).getCurrentFragment() instanceof HomeFragment)) {
                        ((MainActivity) getActivity()).popBackByTag(HomeFragment.class.getSimpleName());
                        ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);

                    }
                }
            }, 350);

        } else if (title.equals(getString(R.string.slide_title_company))) {
            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(((MainActivity) getActivity()).getCurrentFragment() instanceof CompanyInfoFragment)) {

                        ((MainActivity) getActivity()).replaceFragment(CompanyInfoFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                        ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);

                    }
                }
            }, 350);

        } else if (title.equals(getString(R.string.slide_title_icatalog))) {

            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment current = ((MainActivity) getActivity()).getCurrentFragment();
                    // On isTableLand the change is skipped when the current fragment is a
                    // CatalogFragment with data type 0, otherwise when it is a CatalogListFragment
                    // of type 0; any other case installs CatalogListFragment.newInstance(0), so a
                    // CatalogListFragment of type 1 gets replaced.
                    if (((MainActivity) getActivity()).isTableLand()) {
                        if (!(current instanceof CatalogFragment) ||
                                ((CatalogFragment) current).getDataType() != 0) {
                            ((MainActivity) getActivity()).replaceFragment(CatalogListFragment.newInstance(0), R.animator.push_right_in, R.animator.push_left_out);
                            ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                        }
                    } else {
                        if (!(current instanceof CatalogListFragment) ||
                                ((CatalogListFragment) current).getType() != 0) {
                            ((MainActivity) getActivity()).replaceFragment(CatalogListFragment.newInstance(0), R.animator.push_right_in, R.animator.push_left_out);
                            ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                        }
                    }
                }
            }, 350);

        } else if (title.equals(getString(R.string.slide_title_ivideo))) {

            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment current = ((MainActivity) getActivity()).getCurrentFragment();
                    // Same pattern with value 1: on isTableLand only a VideoFragment with data
                    // type 0 blocks the change; elsewhere only a CatalogListFragment of type 1
                    // does, and the new fragment is CatalogListFragment.newInstance(1).
                    if (((MainActivity) getActivity()).isTableLand()) {
                        if (!(current instanceof VideoFragment) ||
                                ((VideoFragment) current).getDataType() != 0) {

                            ((MainActivity) getActivity()).replaceFragment(CatalogListFragment.newInstance(1), R.animator.push_right_in, R.animator.push_left_out);
                            ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                        }
                    } else {
                        if (!(current instanceof CatalogListFragment) ||
                                ((CatalogListFragment) current).getType() != 1) {
                            ((MainActivity) getActivity()).replaceFragment(CatalogListFragment.newInstance(1), R.animator.push_right_in, R.animator.push_left_out);
                            ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                        }
                    }
                }
            }, 350);

        } else if (title.equals(getString(R.string.slide_title_favorite))) {
            Logger.logDebug(tag, "handleSlideItemClick, " + getString(R.string.slide_title_favorite));
            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.logDebug(tag, "handleSlideItemClick, handler.postDelayed");
                    Fragment current = ((MainActivity) getActivity()).getCurrentFragment();
                    // On isTableLand both nested tests must pass to replace: a current
                    // VideoFragment with data type 1 or a CatalogFragment with data type 1 leaves
                    // the screen as it is; anything else gets CatalogListFragment.newInstance(2).
                    if (((MainActivity) getActivity()).isTableLand()) {
                        Logger.logDebug(tag, "handleSlideItemClick, isTableLand");
                        if (!(current instanceof VideoFragment) ||
                                ((VideoFragment) current).getDataType() != 1) {

                            if (!(current instanceof CatalogFragment) ||
                                    ((CatalogFragment) current).getDataType() != 1) {

                                ((MainActivity) getActivity()).replaceFragment(CatalogListFragment.newInstance(2), R.animator.push_right_in, R.animator.push_left_out);
                                ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                            }


                        }
                    } else {
                        Logger.logDebug(tag, "handleSlideItemClick, is not TableLand");
                        // Elsewhere only a current CatalogListFragment of type 2 is left in place,
                        // with nothing but a log line.
                        if (current instanceof CatalogListFragment &&
                                ((CatalogListFragment) current).getType() == 2) {
                            Logger.logDebug(tag, "handleSlideItemClick, instanceof CatalogListFragment && DATA_FAVORITE");
                        } else {
                            Logger.logDebug(tag, "handleSlideItemClick, goto replaceFragment");
                            ((MainActivity) getActivity()).replaceFragment(CatalogListFragment.newInstance(2), R.animator.push_right_in, R.animator.push_left_out);
                            ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                        }

                    }
                }
            }, 350);

        } else if (title.equals(getString(R.string.slide_title_download_manager))) {

            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Fragment current = ((MainActivity) getActivity()).getCurrentFragment();
                    // Skipped when the current fragment is a CatalogFragment or a VideoFragment
                    // with data type 2; otherwise the download change layout is made VISIBLE, the
                    // one branch that shows it, before CatalogFragment.newInstance(null, 2, 0,
                    // null) goes in.
                    if (!(current instanceof CatalogFragment) ||
                            ((CatalogFragment) current).getDataType() != 2) {
                        if (!(current instanceof VideoFragment) ||
                                ((VideoFragment) current).getDataType() != 2) {
                    ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.VISIBLE);
                    ((MainActivity) getActivity()).replaceFragment(CatalogFragment.newInstance(null, 2, 0, null), R.animator.push_right_in, R.animator.push_left_out);
                        }
                    }
                }
            }, 350);

        } else if (title.equals(getString(R.string.slide_title_video_code))) {
            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(((MainActivity) getActivity()).getCurrentFragment() instanceof VideoCodeFragment)) {
                        ((MainActivity) getActivity()).replaceFragment(VideoCodeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                        ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                    }
                }
            }, 350);
        } else if (title.equals(getString(R.string.slide_title_qr_code))) {
            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(((MainActivity) getActivity()).getCurrentFragment() instanceof QrCodeFragment)) {
                        ((MainActivity) getActivity()).replaceFragment(QrCodeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                        ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                    }
                }
            }, 350);
        } else if (title.equals(getString(R.string.slide_title_notification_list))) {
            ((MainActivity) getActivity()).toggleMenu();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!(((MainActivity) getActivity()).getCurrentFragment() instanceof NotificationFragment)) {
                        ((MainActivity) getActivity()).replaceFragment(NotificationFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                        ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                    }
                }
            }, 350);
        } else if (title.equals(getString(R.string.slide_title_setting))) {
            ((MainActivity) getActivity()).toggleMenu();

            // Unlike the other branches the SettingFragment check runs at tap time; when it is
            // already current, the dialog is dismissed here and the return skips the 1000 ms
            // dismiss below, though the menu has already been toggled.
            if (((MainActivity) getActivity()).getCurrentFragment() instanceof SettingFragment) {
                ((MainActivity) getActivity()).dismissProgressDialog();
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).replaceFragment(SettingFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                    ((MainActivity) getActivity()).getDownloadChangeLayout().setVisibility(View.GONE);
                }
            }, 350);
        }

        // Posted once per click after the branch above has run, 1000 ms after the click;
        // it does not wait for the 350 ms replacement to finish first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ((MainActivity) getActivity()).dismissProgressDialog();

            }
        }, 1000);



    }
}
