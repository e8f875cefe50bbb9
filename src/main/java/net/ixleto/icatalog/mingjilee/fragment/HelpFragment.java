/*
 * Shows two sets of help pictures, one for catalogs and one for videos, in a pager with a row of
 * dots that marks the current page; two tab buttons pick the set. currentTab selects the set, and
 * initData rebuilds the image and title lists, the dots and the adapter from it, then restores
 * savedPage. A tab click changes currentTab and resets savedPage before calling initData, and the
 * page listener moves the highlighted dot. On a configuration change the layout inside frameLayout
 * is inflated again, and initView, initListeners and initData run again with the same tab and
 * page.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.HelpPagerAdapter;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class HelpFragment extends BaseFragment {
	
	private final String tag = getClass().getSimpleName();
	private LinearLayout catalogTab;
	private LinearLayout videoTab;
	private LinearLayout dotLayout;
	private ViewPager pager;
	private TextView catalogText;
	private TextView videoText;
	/**
	 * The root kept from onCreateView, so onConfigurationChanged can replace the inflated layout
	 * inside it.
	 */
	private FrameLayout frameLayout;
	/**
	 * The values currentTab takes; initData's switch and the tab listener compare against them.
	 */
	private final int TAB_CATALOG = 0;
	private final int TAB_VIDEO = 1;
	
	/**
	 * Stays -1 until onCreateView picks the catalog tab. With -1, initData matches no case, so it
	 * builds empty lists, no dots and an empty pager.
	 */
	private int currentTab = -1;
	/**
	 * Page that initData restores. Only values above 0 are used; anything else shows page 0.
	 */
	private int savedPage = -1;
	
    private HelpPagerAdapter adapter;
    private Vector<Integer> imageResIds;
	private Vector<String> titles;
	
	@Override
	protected void initData() {
		Logger.logDebug(tag, "initData start");
		
		// New lists on each call, so switching tabs replaces the pictures instead of adding to
		// them.
		imageResIds = new Vector<Integer>();
		titles = new Vector<String>();
		// 根據目錄變數來產生
		switch(currentTab) {
		case TAB_CATALOG:
			videoTab.setBackgroundResource(R.drawable.tab_bg);
			catalogTab.setBackgroundResource(R.drawable.tab_bg_selected);
			imageResIds.add(R.drawable.help_catalog_1);
			imageResIds.add(R.drawable.help_catalog_2);
			imageResIds.add(R.drawable.help_catalog_3);
			imageResIds.add(R.drawable.help_catalog_4);
			imageResIds.add(R.drawable.help_catalog_5);
			// 要取得字串陣列
			for (String item : getResources().getStringArray(R.array.help_title_icatalog)) {
				titles.add(item);
			}
			break;
		case TAB_VIDEO:
			videoTab.setBackgroundResource(R.drawable.tab_bg_selected);
			catalogTab.setBackgroundResource(R.drawable.tab_bg);
			imageResIds.add(R.drawable.help_video_1);
			imageResIds.add(R.drawable.help_video_2);
			imageResIds.add(R.drawable.help_video_3);
			imageResIds.add(R.drawable.help_video_4);
			// 要取得字串陣列
			for (String item : getResources().getStringArray(R.array.help_title_ivideo)) {
				titles.add(item);
			}
			break;
		}
           
		// Cleared first because initData runs on every tab click and rotation; without this the
		// dots would pile up.
		dotLayout.removeAllViews();
		
		// One dot per title, not per image, so the length of the string array sets the dot count;
		// the first dot starts selected.
		for(int i=0; i<titles.size(); i++) {
			ImageView child = new ImageView(getActivity());
			child.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
			child.setPadding(5, 5, 5, 5);
			if(i == 0) {
				child.setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
			}else {
				child.setImageDrawable(getResources().getDrawable(R.drawable.dot_non));
			} 
			dotLayout.addView(child);
		}
		
		// A new adapter on each call, holding only the current tab's pictures and titles.
		adapter = HelpPagerAdapter.newInstance(getActivity(), imageResIds, titles);
		pager.setAdapter(adapter);
		
		Logger.logDebug(tag, "nowPos=" + savedPage);
		
		// savedPage is 0 after a tab switch, and after a rotation it is the page that was showing.
		if(savedPage > 0)
		pager.setCurrentItem(savedPage);
		else
		pager.setCurrentItem(0);
		
	}

	@Override
	protected void initView(View baseView) {
		Logger.logDebug(tag, "initView start");
		( (MainActivity) getActivity()).setTitleText(getString(R.string.setting_help));
		catalogTab = (LinearLayout) baseView.findViewById(R.id.llTabiCatalog);
		videoTab = (LinearLayout) baseView.findViewById(R.id.llTabiVideo);
		dotLayout = (LinearLayout) baseView.findViewById(R.id.llDot);
		pager = (ViewPager) baseView.findViewById(R.id.vpHelp);
		catalogText = (TextView) baseView.findViewById(R.id.tvCatalog);
		videoText = (TextView) baseView.findViewById(R.id.tvVideo);
		
		// Level 0, 1 or 2 picks small, normal or large for both tab labels; any other level leaves
		// the size from the layout.
		switch( ( (MainActivity) getActivity()).getTextSizeLevel()) {
		case 0:
			catalogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.tx_main_size_small) );
			videoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.tx_main_size_small) );
			break;
		case 1:
			catalogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.tx_main_size_nomal) );
			videoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.tx_main_size_nomal) );
			break;
		case 2:
			catalogText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.tx_main_size_large) );
			videoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize( R.dimen.tx_main_size_large) );
			break;
		}
	}

	@Override
	protected void initListeners() {
		catalogTab.setOnClickListener(tabClickListener);
		videoTab.setOnClickListener(tabClickListener);
		// Marks the dot whose index equals the selected page and clears all others.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Logger.logDebug(tag, "onPageSelected start, position=" + position);
		        for (int i = 0; i < dotLayout.getChildCount(); i++) {
		        	
		        	if(i == position) {
		        		Logger.logDebug(tag, "onPageSelected start, position=i");
		        		((ImageView) dotLayout.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.dot_choosed));
		        		
		        	}else {
		        		((ImageView) dotLayout.getChildAt(i)).setImageDrawable(getResources().getDrawable(R.drawable.dot_non));
		        		
		        	}
		        }
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
		});
	}
	
    /**
     * Clicking the tab that is already selected skips the reset but still calls initData, so the
     * pager is rebuilt at the stored savedPage. Clicking the other tab switches currentTab and
     * goes back to page 0.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {  // 點了之後再去讀取分頁資訊並取代圖片

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.llTabiCatalog) {
                if (currentTab != TAB_CATALOG) {
                    currentTab = TAB_CATALOG;
                    videoTab.setBackgroundResource(R.drawable.tab_bg);
                    catalogTab.setBackgroundResource(R.drawable.tab_bg_selected);
                    savedPage = 0;
                }
            }
            else if (v.getId() == R.id.llTabiVideo) {
                if (currentTab != TAB_VIDEO) {
                    currentTab = TAB_VIDEO;
                    catalogTab.setBackgroundResource(R.drawable.tab_bg);
                    videoTab.setBackgroundResource(R.drawable.tab_bg_selected);
                    savedPage = 0;
                }
            }
            
            initData();
        }

    };
	
	/**
	 * Takes no arguments; the starting tab is set later, in onCreateView.
	 */
	public static HelpFragment newInstance() {
		return new HelpFragment();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.logDebug(tag, "onConfigurationChanged start");
		
		// 記錄目前 ViewPager 的頁面
		super.onConfigurationChanged(newConfig);
		// Read before removeAllViews, while the old pager still exists.
		savedPage = pager.getCurrentItem();
		frameLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.frg_help, null);
        frameLayout.addView(v);
		//重設 View 組件ID並重新取得資料
        initView(frameLayout);
        // The listeners are attached before initData here, so the new pager already has its page
        // listener when savedPage is applied.
        initListeners();
        initData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Created here so that onConfigurationChanged has a container to fill again.
		frameLayout = new FrameLayout(getActivity());
        View v = inflater.inflate(R.layout.frg_help, null);
        frameLayout.addView(v);
		// initData depends on a tab being set, and the catalog tab is the default.
		currentTab = TAB_CATALOG;
		return frameLayout;
	}
}
