/*
 * Shows the home screen: a banner pager of figures read from the local "ifigure" table, a row of
 * indicator dots, and six menu tiles that each replace this fragment with another screen. initView
 * finds the views and creates an empty figure list, and initData sizes the banner and starts two
 * worker threads. DataLoadThread fills the list and posts message 0, and the handler then builds
 * the banner on the handler's thread. TimeThread posts message 1 every intervalMs, and each one
 * advances the banner while autoPlay is true. populateBanner adds a copy of each end figure to the
 * other end, and the page listener jumps from a copy to its real page so the banner loops.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.FragmentManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.BannerPagerAdapter;
import net.ixleto.icatalog.mingjilee.cache.Ifigure;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment{
    private final String tag = this.getClass().getSimpleName();

    private ViewPager bannerPager;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Shared between the loader thread, which appends to it, and the handler thread, which adds
     * the end copies and hands it to the adapter.
     */
    private Vector<Ifigure> figures;
    /**
     * Replaced on every initData call, so a configuration change starts a fresh load into the
     * newly created list.
     */
    private DataLoadThread dataLoadThread;

    private LinearLayout dotLayout, companyLayout, catalogLayout, settingLayout, managerLayout, favoriteLayout, videoCodeLayout;
    private AppPreferences appPreferences;
    private TextView companyText, catalogText, settingText, managerText, favoriteText, videoCodeText;

    private final String firstRunKey = "is_first";
    /**
     * The timer thread sleeps intervalMs between ticks. startIndex + 1 is the first real figure
     * once the wraparound copies are in place.
     */
    private final int intervalMs = 5000, startIndex = 0, unitValue = 1;

    /**
     * The touch listener clears this on ACTION_DOWN and sets it on ACTION_UP, so a page tick that
     * arrives during a drag is ignored.
     */
    private boolean autoPlay;
    /**
     * Kept across initData calls so only one timer runs; onDestroyView interrupts it and resets
     * this to null.
     */
    private TimeThread timeThread;
    /**
     * Wraps the inflated layout so onConfigurationChanged can swap in a new layout without
     * recreating the fragment.
     */
    private FrameLayout rootLayout;

    public static HomeFragment newInstance()
    {
        return new HomeFragment();
    }

    /**
     * Sizes the banner, starts the figure load and starts the auto-play timer. It uses
     * bannerPager, so initView must run first.
     */
    @Override
    protected void initData() {
        // -1 equals MATCH_PARENT, so for an undefined orientation the pager fills its parent.
        int viewHeight = -1, viewWidth = -1;
        int nowOrientation = getResources().getConfiguration().orientation;
        if( nowOrientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Logger.logDebug(tag, "ORIENTATION_PORTRAIT");
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            viewWidth = screenWidth;
            // The height is two thirds of the width, dividing first: width 1080 gives 720, width
            // 1000 gives 333 * 2 = 666.
            viewHeight = screenWidth / 3 * 2;
        }
        else if(nowOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            Logger.logDebug(tag, "ORIENTATION_LANDSCAPE");
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // In landscape the banner takes half the screen width: width 1920 gives 960 by 640.
            screenWidth = screenWidth / 2;
            viewWidth = screenWidth;
            viewHeight = screenWidth / 3 * 2;
        }
        // The size is set on the existing layout params in place.
        bannerPager.getLayoutParams().height = viewHeight;
        bannerPager.getLayoutParams().width = viewWidth;

        // A running loader is interrupted and dropped before the new one is started.
        if(dataLoadThread != null)
        {
            dataLoadThread.interrupt();
            dataLoadThread = null;
        }
        dataLoadThread = new DataLoadThread();
        dataLoadThread.start();

        // The timer starts only when none is running, so calling initData again from
        // onConfigurationChanged does not add a second ticker.
        if(timeThread == null)
        {
            timeThread = new TimeThread();
            autoPlay = true;
            timeThread.start();
        }
    }

    @Override
    protected void initView(View view) {
        Logger.logDebug(tag, "initView start");

        // A fresh, empty figure list is created further down. The loader started in initData
        // appends to it.
        appPreferences = AppPreferences.getInstance(getActivity());
        ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);

        ((MainActivity)getActivity()).showActionBar();
        ((MainActivity)getActivity()).setTitleText(getString(R.string.company_title));
        ((MainActivity)getActivity()).setMenuEnabled(true);

        bannerPager = (ViewPager)view.findViewById(R.id.vpBanner);
        dotLayout = (LinearLayout)view.findViewById(R.id.lldot);
        companyLayout = (LinearLayout)view.findViewById(R.id.llCompany);
        catalogLayout = (LinearLayout)view.findViewById(R.id.lliCatalog);
        videoCodeLayout = (LinearLayout)view.findViewById(R.id.llVideoCode);
        favoriteLayout = (LinearLayout)view.findViewById(R.id.llFavorite);
        managerLayout = (LinearLayout)view.findViewById(R.id.llManager);
        settingLayout = (LinearLayout)view.findViewById(R.id.llSetting);

        companyText = (TextView)view.findViewById(R.id.tvCompany);
        catalogText = (TextView)view.findViewById(R.id.tvCatalog);
        videoCodeText = (TextView)view.findViewById(R.id.tvVideoCode);
        favoriteText = (TextView)view.findViewById(R.id.tvFavorite);
        managerText = (TextView)view.findViewById(R.id.tvManager);
        settingText = (TextView)view.findViewById(R.id.tvSetting);

        // Levels 0, 1 and 2 choose the small, normal and large dimension; any other level leaves
        // the layout's sizes.
        switch (((MainActivity)getActivity()).getTextSizeLevel())
        {
            case 0:
                companyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                catalogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                settingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                videoCodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                favoriteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                managerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                break;
            case 1:
                companyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                catalogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                settingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                videoCodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                favoriteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                managerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                break;
            case 2:
                companyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                catalogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                settingText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                videoCodeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                favoriteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                managerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                break;
        }

        companyLayout.setOnClickListener(menuClickListener);
        catalogLayout.setOnClickListener(menuClickListener);
        settingLayout.setOnClickListener(menuClickListener);
        videoCodeLayout.setOnClickListener(menuClickListener);
        favoriteLayout.setOnClickListener(menuClickListener);
        managerLayout.setOnClickListener(menuClickListener);

        figures = new Vector<>();

        FragmentManager fm = getFragmentManager();
        boolean hasFragment = false;
        // The check does not depend on i, so it amounts to: if the back stack holds at least two
        // entries and the current fragment is a HomeFragment, pop back to the entry tagged with
        // this class name.
        for( int i = 0; i < fm.getBackStackEntryCount() - 1; i++)
        {
            if( ((MainActivity) getActivity()).getCurrentFragment() instanceof HomeFragment) {
                hasFragment = true;
                break;
            }
        }
        if(hasFragment)
        {
            ((MainActivity) getActivity()).popBackByTag(HomeFragment.class.getSimpleName());
            ((MainActivity) getActivity()).showActionBar();
        }
    }

    @Override
    protected void initListeners() {
        // Dot and page indices match because populateBanner makes one dot per page, including the
        // end copies.
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                Logger.logDebug(tag, "onPageSelected, position=" + position);
                for (int i = 0; i < dotLayout.getChildCount(); i++)
                {
                    if (i == position)
                        ((ImageView) dotLayout.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
                    else
                        ((ImageView) dotLayout.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.dot_non));

                    // On a copy page the dot of its real page is lit instead: page 0 lights dot
                    // count-2, and the last page lights dot 1.
                    if (position == 0)
                        ((ImageView) dotLayout.getChildAt(dotLayout.getChildCount() - 2)).setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
                    else if (position == dotLayout.getChildCount() - 1)
                        ((ImageView) dotLayout.getChildAt(1)).setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
                }
                // After 300 ms, so the slide animation can finish, a copy page is swapped without
                // animation for its real page. With five pages C,A,B,C,A, page 0 jumps to 3 and
                // page 4 jumps to 1.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (position == 0)
                            bannerPager.setCurrentItem(figures.size() - 2, false);
                        else if (position == figures.size() - 1)
                            bannerPager.setCurrentItem(1, false);
                    }
                }, 300);
            }

            @Override
            public void onPageScrolled(
                    int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        bannerPager.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    autoPlay = false;
                else if (event.getAction() == MotionEvent.ACTION_UP)
                    autoPlay = true;
                // Returning false leaves the event to the pager, so swiping still works.
                return false;
            }
        });
    }

    /**
     * Maps each tile's view id to the fragment that replaces this one, all using the same push-in
     * and push-out animators.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.llCompany:
                    ((MainActivity)getActivity()).replaceFragment(CompanyInfoFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                    break;
                case R.id.lliCatalog:
                    ((MainActivity)getActivity()).replaceFragment(CatalogListFragment.newInstance(0) , R.animator.push_right_in, R.animator.push_left_out);
                    break;
                case R.id.llVideoCode:
                    ((MainActivity)getActivity()).replaceFragment(VideoCodeFragment.newInstance() , R.animator.push_right_in, R.animator.push_left_out);
                    break;
                case R.id.llFavorite:
                    ((MainActivity)getActivity()).replaceFragment(CatalogListFragment.newInstance(2) , R.animator.push_right_in, R.animator.push_left_out);
                    break;
                // The manager tile also makes the activity's download layout visible before
                // opening the catalog screen.
                case R.id.llManager:
                    ((MainActivity)getActivity()).getDownloadChangeLayout().setVisibility(View.VISIBLE);
                    ((MainActivity)getActivity()).replaceFragment(CatalogFragment.newInstance(null, 2, 0, null), R.animator.push_right_in, R.animator.push_left_out);
                    break;
                case R.id.llSetting:
                    ((MainActivity)getActivity()).replaceFragment(SettingFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                    break;
            }
        }
    };

    /**
     * Reads every row of the "ifigure" table into figures, then posts message 0 so the banner is
     * built on the handler's thread.
     */
    private class DataLoadThread extends Thread
    {
        @Override
        public void run() {
            SQLiteDatabase db = ((MainActivity)getActivity()).getDatabaseHelper().getWritableDatabase();
            // All null arguments: every column and every row, in the table's default order.
            Cursor cursor = db.query("ifigure", null, null, null, null, null, null, null);
            try {
                while(cursor.moveToNext()) {
                    Ifigure figure = new Ifigure(
                            cursor.getString(cursor.getColumnIndex("ifigure_id")),
                            cursor.getString(cursor.getColumnIndex("com_id")),
                            cursor.getString(cursor.getColumnIndex("ifigure_name_en")),
                            cursor.getString(cursor.getColumnIndex("ifigure_name_tw")),
                            cursor.getString(cursor.getColumnIndex("ifigure_name_cn")),
                            cursor.getString(cursor.getColumnIndex("ifigure_memo_en")),
                            cursor.getString(cursor.getColumnIndex("ifigure_memo_tw")),
                            cursor.getString(cursor.getColumnIndex("ifigure_memo_cn")),
                            cursor.getString(cursor.getColumnIndex("ifigure_pic")),
                            cursor.getString(cursor.getColumnIndex("ifigure_updtime"))
                    );
                    figures.add(figure);
                }
            } finally {
                // The cursor is closed even if building a figure throws; in that case no message
                // is posted.
                if( cursor != null && !cursor.isClosed())
                    cursor.close();
            }
            // Message 0 tells the handler the load is done; it is sent even when the table is
            // empty.
            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * Created while the fragment is constructed, so it handles messages on that thread's looper,
     * where the view work is done. Message 0 builds the banner and message 1 advances it by one
     * page.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                case 0:
                    populateBanner();
                    break;
                case 1:
                    if(autoPlay == true)
                        bannerPager.setCurrentItem(bannerPager.getCurrentItem() + 1);
                    break;
            }
        }
    };

    /**
     * Runs once per completed load. Rebuilds the dots, adds the wraparound copies, attaches a new
     * adapter and shows the first real figure.
     */
    private void populateBanner()
    {
        Logger.logDebug(tag, "populateBanner() start");

        // Clears the dots from an earlier load so the dot count matches the page count again.
        dotLayout.removeAllViews();

        //进行拷贝
        if( figures.size() > 1) {
            // For [A, B, C], adding A gives [A, B, C, A], and inserting index size-2 (C) at the
            // front gives [C, A, B, C, A]. A single figure gets no copies.
            figures.add(figures.get(0));
            figures.add(0, figures.get(figures.size() - 2));
        }

        for (int index = 0; index < figures.size(); index++)
        {
            ImageView imgv = new ImageView(getActivity());
            imgv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imgv.setPadding(5, 5, 5, 5);
            imgv.setImageDrawable(getResources().getDrawable(R.drawable.dot_non));
            dotLayout.addView(imgv);
            // Dots for the two copy pages are hidden, so only one dot shows for each real figure.
            if (figures.size() > 1 && (index == 0 || index == (figures.size() - 1))) 
                imgv.setVisibility(View.GONE);
        }

        bannerAdapter = BannerPagerAdapter.create(getActivity(), figures);
        bannerPager.setAdapter(bannerAdapter);
        // Page startIndex + 1 is the first real figure after the front copy.
        bannerPager.setCurrentItem( startIndex + 1 );

        // If the activity is holding video data, the video screen is opened as soon as the banner
        // is ready.
        if(((MainActivity)getActivity()).getVideoData() != null)
        {
            ((MainActivity)getActivity()).replaceFragment(VideoFragment.newInstance(null, 2, -1, null), R.animator.push_right_in, R.animator.push_left_out);
        }
    }

    /**
     * Sleeps intervalMs, then posts message 1, looping until interrupted.
     */
    private class TimeThread extends Thread
    {
        @Override
        public void run() {
            super.run();
            Logger.logDebug(tag, "TimeThread start");
            while(true)
            {
                try {
                    sleep(intervalMs);
                    Logger.logDebug(tag, "TimeThread COUNT_TIME");
                } catch (InterruptedException e)
                {
                    // Interrupting the thread wakes it from sleep with this exception, which ends
                    // the loop and the thread.
                    Logger.logDebug(tag, "TimeThread InterruptedException e=" +e.toString());
                    break;
                }
                Message m = new Message();
                m.what = 1;
                handler.sendMessage(m);
            }
        }
    }

    /**
     * Reapplies the saved language, then rebuilds the whole screen in place and runs the same
     * set-up steps again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //支援新的多國語言轉換
        Configuration c = getResources().getConfiguration();
        // The stored language is put into the resources' configuration before the re-inflate, so
        // the new layout and its strings use that language and not the system one.
        c.locale = AppPreferences.getInstance(getActivity()).getLanguage();
        getResources().updateConfiguration(c, getResources().getDisplayMetrics());

        super.onConfigurationChanged(newConfig);
        // The old view tree is dropped and frg_main is inflated again. initView then searches it
        // from rootLayout, and initData sizes it for the new orientation.
        rootLayout.removeAllViews();
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.frg_main, null);
        rootLayout.addView(rootView);
        initView(rootLayout);
        initData();
        initListeners();
        this.onResume();
    }

    /**
     * Only inflates the layout and wraps it in rootLayout. Views are found and filled in initView
     * and initData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.logDebug(tag, "onCreateView start");
        rootLayout = new FrameLayout(getActivity());
        View rootView = inflater.inflate(R.layout.frg_main, null);
        rootLayout.addView(rootView);
        return rootLayout;
    }

    /**
     * The autoPlay flag is cleared and the timer interrupted. The field is reset to null, so the
     * next initData starts a new timer.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.logDebug(tag, "onDestroyView start");
        ((MainActivity)getActivity()).showTitleOnly();
        //關閉輪播
        autoPlay = false;
        //停止輪播
        if(timeThread != null)
        {
            timeThread.interrupt();
            timeThread = null;
        }
    }

    /**
     * Also called directly from onConfigurationChanged, to reapply the help icon after the
     * rebuild.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.logDebug(tag, "onResume start");
        ((MainActivity)getActivity()).setRightImage(R.drawable.ic_help);
    }
}
