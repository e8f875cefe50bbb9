/*
 * Shows a catalog's pictures in a swipeable pager with a horizontal thumbnail strip, and opens a
 * video or an inquiry page for a hot spot. initData loads the picture list from the activity, and
 * setupPages decides from the first picture's shape whether each page holds one picture or a pair,
 * then gives both adapters the same lists. The page listener keeps the strip's selection and
 * scroll position in step with the pager, and a tap on the pager toggles the strip and the action
 * bar. On a configuration change the fragment swaps the layout inside rootLayout, runs initView,
 * initData and initListeners again, and moves the old page index onto the new layout.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.CatalogPagerAdapter;
import net.ixleto.icatalog.mingjilee.adapter.ImageRowAdapter;
import net.ixleto.icatalog.mingjilee.cache.Catalog;
import net.ixleto.icatalog.mingjilee.cache.HotSpot;
import net.ixleto.icatalog.mingjilee.cache.UploadItem;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.HackyViewPager;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class CatalogViewerFragment extends BaseFragment {

    private final String tag = getClass().getName();
    /**
     * The catalog being shown: set by newInstance, read back from the arguments in onCreate, and
     * used both to load the pictures and for the title.
     */
    private Catalog catalogItem;
    private HackyViewPager viewPager;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Pictures grouped into double pages. It stays null unless setupPages finds a portrait or
     * unreadable first picture, and no shown code sets it back to null, so later rebuilds keep
     * treating the catalog as paired.
     */
    private Vector<Vector<UploadItem>> coupleList;
    private Vector<UploadItem> picList;
    private ImageRowAdapter thumbAdapter;
    private CatalogPagerAdapter pagerAdapter;
    private FrameLayout rootLayout;
    private AppPreferences settings;
    /**
     * Holds the strip's state for isBarVisible instead of querying the view; the strip starts
     * visible, so this starts true.
     */
    private boolean visible = true;
    /**
     * Language read from AppPreferences in initView; openItem needs it to build the inquiry
     * address, so initView must have run first.
     */
    private Locale locale;
	
	/**
	 * The framework recreates fragments through this constructor; onCreate then takes catalogItem
	 * back from the arguments that newInstance set.
	 */
	public CatalogViewerFragment() {
	}

	@SuppressLint("ValidFragment")
	private CatalogViewerFragment(Catalog catalogItem) {
		this.catalogItem = catalogItem;
    }

	/**
	 * Puts the catalog in the field and in the arguments, so a fragment recreated through the
	 * public constructor can read it back in onCreate.
	 */
	public static CatalogViewerFragment newInstance(Catalog catalogItem) {
		CatalogViewerFragment f = new CatalogViewerFragment(catalogItem);
		Bundle args = new Bundle();
		args.putSerializable("catalogItem", catalogItem);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the arguments covers both the newInstance path and a recreation by the
		// framework.
		catalogItem = (Catalog) getArguments().getSerializable("catalogItem");
	}
	
	@Override
	protected void initData() {
		// The pictures are loaded again on each call, so a rebuild after rotation regroups a fresh
		// list.
		picList = UploadItem.listByTabFromActivity((MainActivity)this.getActivity(), this.catalogItem);
        setupPages();
	}	
	
	/**
	 * Jumps the pager straight to a page; the strip is updated by the page listener rather than
	 * here.
	 */
	public void setPage(int position) {
        viewPager.setCurrentItem(position);
	}
	
	@Override   
	protected void initListeners() {
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	    	@Override
	        public void onPageSelected(final int position) {
	    		Logger.logDebug(tag, "onPageSelected start");
	            // Compared with the old selection before it is overwritten; going from page 2 to
	            // page 3 gives forward true.
	            final boolean forward = position > thumbAdapter.selectedPosition;
	            thumbAdapter.selectedPosition = position;
	            // The scroll is posted so it runs after the current pass. For a middle page it
	            // aims one thumbnail past the new page in the direction of travel, so the next
	            // neighbour is in view too; page 3 reached going forward scrolls to 4. The first
	            // and last pages have no neighbour on that side, so they are scrolled to exactly.
	            recyclerView.post(new Runnable() {
	    			@Override
	    			public void run() {
	    	            if(position == 0){
	    	            	recyclerView.smoothScrollToPosition(position);
	    	            }else if(position == (thumbAdapter.getItemCount()-1)){
	    	            	recyclerView.smoothScrollToPosition(position);
	    	            }else{
	    	            	if(forward){
	    	            		recyclerView.smoothScrollToPosition(position+1);
	    	            	}else{
	    	            		recyclerView.smoothScrollToPosition(position-1);
	    	            	}
	    	            }
	                	// Redraws every thumbnail so that both the old and the new selection marks
	                	// change.
	                	thumbAdapter.notifyDataSetChanged();
	    			}
	            });
	        }
	    	
	    	@Override 
	        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	    		Logger.logDebug(tag, "onPageScrolled start");
	        }

 	    	@Override 
 	    	public void onPageScrollStateChanged(int state) {
 	    		Logger.logDebug(tag, "onPageScrollStateChanged start");
 	    	}

		});
		((MainActivity) getActivity()).dismissProgressDialog();
        // A tap flips both the strip and the action bar, based on the visible flag.
        viewPager.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if(isBarVisible()) {
        			hideBar();
        		}else {
        			showBar();
        		}
        	}
        });
	}

	@Override
	protected void initView(View baseView) {
		((MainActivity) getActivity()).showTitleOnly();
        viewPager = (HackyViewPager) baseView.findViewById(R.id.pager);
        recyclerView = (RecyclerView) baseView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        if(((MainActivity) getActivity()).isTablet()) {
        // On tablets the strip is one quarter of the screen height.
        recyclerView.getLayoutParams().height = MainActivity.metrics.heightPixels/4;
        }
        settings = AppPreferences.getInstance(getActivity());
        locale = settings.getLanguage();
        //Now get the current display orientation
        
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	((MainActivity)getActivity()).showActionBar();
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	((MainActivity)getActivity()).hideActionBar();
        }
	}

	private void setupPages(){
        Logger.logDebug(tag, "mPicDataList=" + picList);
        // These defaults stay when the first file is missing or decoding runs out of memory.
        // Because 10 is greater than 0, such a catalog still counts as portrait and is paired.
        int bmpHeight=10,bmpWidth=0;
        // Only the first picture decides the layout; a catalog without pictures gets no pages.
        final File fileFirst = picList.isEmpty() ? null : picList.get(0).getLocalFile();
        if(fileFirst != null && fileFirst.exists()){
            try{
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inJustDecodeBounds = true; //only decode dimensions
	
	            // Only the header is read, so no pixels are allocated; outHeight and outWidth
	            // carry the size.
	            BitmapFactory.decodeFile(fileFirst.getPath(), options);
	            bmpHeight = options.outHeight;
	            bmpWidth = options.outWidth;
            }catch(OutOfMemoryError e){
                Logger.logError(tag, "setData, OutOfMemoryError, getView(), BitmapUtil.decodeSampleFromSD, e=" + e.toString());
            }
        }
        Logger.logDebug(tag, "setData, bmpFirst.getHeight() = " + bmpHeight);
        Logger.logDebug(tag, "setData, bmpFirst.getWidth() = " + bmpWidth);
        
        // Portrait pages: pair them up, the first page stands alone
        if(bmpHeight > bmpWidth && !picList.isEmpty()){
            Logger.logDebug(tag, "setData, bmpFirst.getHeight() > bmpFirst.getWidth()");
            coupleList = new Vector<Vector<UploadItem>>();
            // Page 0 holds picture 0 alone, and each later page holds pictures i-1 and i. Five
            // pictures give [0], [1,2], [3,4], and the count is odd, so nothing more is added.
            for(int i = 0; i < picList.size(); i+=2){
                Vector<UploadItem> couple = new Vector<UploadItem>();
                if(i==0){
                    couple.add(picList.get(i));
                }else{
                Logger.logDebug(tag, "setData, add couple pic");
                Logger.logDebug(tag, "setData, mPicDataList.get(i - 1)=" + picList.get(i-1));
                Logger.logDebug(tag, "setData, mPicDataList.get(i)=" + picList.get(i));
                couple.add(picList.get(i-1));
                couple.add(picList.get(i));
                }
                coupleList.add(couple);
            }
            // An even count leaves the last page alone
            if(picList.size()%2==0){
                Vector<UploadItem> couple = new Vector<UploadItem>();
                // Four pictures: the loop makes [0] and [1,2] and stops at i=4, then this adds
                // [3].
                couple.add(picList.get(picList.size()-1));
                coupleList.add(couple);
            }
            Logger.logDebug(tag, "setData, mPicCoupleList.size() = " + coupleList.size());
        }
		// Both adapters get the same picList and coupleList, and coupleList is still null here for
		// a landscape-shaped catalog.
		pagerAdapter = CatalogPagerAdapter.create(getActivity(), this, picList, coupleList);
		viewPager.setAdapter(pagerAdapter);
		thumbAdapter = new ImageRowAdapter(getActivity(), this, picList, coupleList);
		recyclerView.setAdapter(thumbAdapter);
	}
	public void openCatalogEntry(HotSpot hotSpot){
		// Finds the video the hot spot points to by its video id.
		VideoData video = VideoData.findOnlineByIdFromActivity((MainActivity)getActivity(), hotSpot.getIvideoId());
		// In debug mode a limited video ("1") always opens the inquiry page. Otherwise limitOpen
		// must also be "0". Every other video opens in VideoPlayerFragment.
		if(AppPreferences.isDebugEnabled()){
			if(video.getLimit().equals("1")) {
				openItem(video);
			}else {
				((MainActivity)getActivity()).addFragment(VideoPlayerFragment.newInstance(video, this), 0, 0);
			}
		}else{
			if(video.getLimit().equals("1") && video.getLimitOpen().equals("0")){
				openItem(video);
			}else{
				((MainActivity)getActivity()).addFragment(VideoPlayerFragment.newInstance(video, this), 0, 0);
			}
		}
	}
	private void openItem(VideoData video) {
		// Builds the inquiry address from the video's plain name and the saved language, then
		// opens it in a WebFragment titled with that name. The slide animations are given here,
		// while the video player is added with 0, 0.
		String data = ApiUrls.buildInquiryUri(video.getPlainName(), locale).toString();
        ((MainActivity)getActivity()).addFragment(WebFragment.newInstance(data, video.getPlainName()), R.animator.push_right_in, R.animator.push_left_out);
    }
	public void toggleBar(){
		// showBar and hideBar update visible as well.
		if(recyclerView.getVisibility() == View.VISIBLE){
			hideBar();
			visible = false;
		}else{
			showBar();
			visible = true;
		}
	}
	
	public void showBar(){
        // In portrait the action bar comes back with the strip; in landscape the strip shows but
        // the action bar stays hidden.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        	((MainActivity)getActivity()).showActionBar();
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	((MainActivity)getActivity()).hideActionBar();
        }
		recyclerView.setVisibility(View.VISIBLE);
		visible = true;
	}
	
	public boolean isBarVisible(){
		return visible;
	}
	
	/**
	 * Unlike showBar, this hides the action bar in any orientation.
	 */
	public void hideBar(){
		((MainActivity)getActivity()).hideActionBar();
		recyclerView.setVisibility(View.GONE);
		visible = false;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		boolean barVisible ;
		// Checks the orientation of the screen
        super.onConfigurationChanged(newConfig);
        // Read before the old views are removed, since the old strip is gone after that.
        if(recyclerView.isShown()) {
        	barVisible = true;
        }else {
        	barVisible = false;
        }
        // Saved for the same reason, because the newly inflated pager starts at its first page.
        final int currentPage = viewPager.getCurrentItem();
        // Only the inner layout is replaced; rootLayout stays the fragment's root view.
        rootLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.frg_catalog_imgviewer, null);
        rootLayout.addView(v);
		
		// Runs setup in the order view, data, listeners, so the fields and adapters point at the
		// new views.
		initView(rootLayout);
		initData();
		initListeners();
		
		Handler handler = new Handler();
		// A null coupleList means single pages both before and after the change, so the index
		// carries over unchanged.
		if(coupleList==null){
            // The page is applied 100 ms later rather than at once, and the strip scroll is posted
            // again after that.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            final int viewPagerPosition = currentPage ;
                            viewPager.setCurrentItem(viewPagerPosition, false);
                            thumbAdapter.selectedPosition = viewPagerPosition;
                            thumbAdapter.notifyDataSetChanged();
                            recyclerView.post(new Runnable() {
                    			@Override
                    			public void run() {
                    				recyclerView.scrollToPosition(viewPagerPosition);
                    			}
                            });
                        }
                    }, 100L);
            // The rebuilt strip starts out shown, so a hidden strip is hidden again.
            if(barVisible == false) hideBar();
		}else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            handler.postDelayed(
	                    new Runnable() {
	                        @Override
	                        public void run() {
	                            // A single page p lies on double page (p+1)/2, so 0 stays 0, 1 and
	                            // 2 go to 1, and 3 and 4 go to 2.
	                            final int viewPagerPosition = (currentPage+1)/2;
	                            viewPager.setCurrentItem(viewPagerPosition, false);
	                            thumbAdapter.selectedPosition = viewPagerPosition;
	                            thumbAdapter.notifyDataSetChanged();
	                            recyclerView.post(new Runnable() {
	                    			@Override
	                    			public void run() {
	                    				recyclerView.scrollToPosition(viewPagerPosition);
	                    			}
	                            });
	                        }
	                    }, 100L);
	            // In landscape the strip keeps its earlier state, while the action bar is always
	            // hidden, as in showBar.
	            if(barVisible == false) recyclerView.setVisibility(View.GONE);
	            else recyclerView.setVisibility(View.VISIBLE);
	            ((MainActivity)getActivity()).hideActionBar();
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Double page d goes back to its first single page, 2d-1, so 1 gives 1 and 2 gives
				// 3, and the clamp keeps 0 at 0.
				handler.postDelayed(
	                    new Runnable() {
	                        @Override
	                        public void run() {
	                            // The first double page holds only the first picture
	                            final int viewPagerPosition = Math.max(0, currentPage*2-1);
	                            viewPager.setCurrentItem(viewPagerPosition, false);
	                            thumbAdapter.selectedPosition = viewPagerPosition;
	                            thumbAdapter.notifyDataSetChanged();
	                            recyclerView.post(new Runnable() {
	                    			@Override
	                    			public void run() {
	                    				recyclerView.scrollToPosition(viewPagerPosition);
	                    			}
	                            });
	                        }
	                    }, 100L);
	            // In portrait the action bar and the strip are restored together from the saved
	            // state.
	            if(barVisible == true) {
	            	((MainActivity)getActivity()).showActionBar();
	            	recyclerView.setVisibility(View.VISIBLE);
				}
	            else {
	            	((MainActivity)getActivity()).hideActionBar();
	            	recyclerView.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is wrapped in a FrameLayout kept as rootLayout, so onConfigurationChanged can
		// swap the content without replacing the fragment's root view.
		View v = inflater.inflate(R.layout.frg_catalog_imgviewer, null);
		rootLayout = new FrameLayout(getActivity());
		rootLayout.addView(v);
		return rootLayout;
	}
	@Override
	public void onDestroyView() {
		// The viewer can leave the action bar hidden, so it is shown again when the view goes
		// away.
		super.onDestroyView();
		((MainActivity)getActivity()).showActionBar();
	}
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
		((MainActivity)getActivity()).setTitleText(catalogItem.getName(((MainActivity)getActivity()).getLocale()));
		// The toast appears each time the view is created.
		Toast.makeText(getActivity(), getString(R.string.icatalog_hide_toast), Toast.LENGTH_LONG).show();
	}
}
