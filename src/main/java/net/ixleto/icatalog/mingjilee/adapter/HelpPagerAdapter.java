/*
 * Pages a ViewPager through help screens, each pairing an image resource with a title from two
 * index-matched lists. The square image size is computed once at construction from the current
 * orientation, screen size class, app bar and status bar. instantiateItem inflates a fresh page
 * for each position, sizes it and adds it to the container, returning the view itself as the page
 * key. destroyItem removes that view and isViewFromObject compares by identity. The context must
 * be a MainActivity for the window and text size lookups.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class HelpPagerAdapter extends PagerAdapter {
	private final String logTag = this.getClass().getSimpleName();

	private Context context;
	/**
	 * Page count comes from images only, so titles needs at least as many entries.
	 */
	private Vector<Integer> images;
	private Vector<String> titles;
	private int imageSize;
	
	private HelpPagerAdapter(Context context, Vector<Integer> images, Vector<String> titles) {
		Logger.logDebug(logTag, "HelpVpAdapager start");
		this.context = context;
		this.images = images;
		this.titles = titles;		
		
		// The top of the visible window frame gives the status bar height subtracted from the
		// landscape image size.
		Rect rectgle= new Rect();
		Window window= ((MainActivity)this.context).getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);		    
		int statusBarHeight= rectgle.top;
		
		
		// Landscape sizes from height: e.g. 1200 px high, a 112 px app bar, density 2 and a 50 px
		// status bar give 1200 - 112 - 300 - 50 = 738 px on large screens; smaller screens
		// subtract 45 dp instead of 150 dp.
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (((this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
					|| ((this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
				imageSize=(int) (this.context.getResources().getDisplayMetrics().heightPixels - this.context.getResources().getDimension(R.dimen.appbar_height)- 150*this.context.getResources().getDisplayMetrics().density - statusBarHeight);
			} else {
				imageSize=(int) (this.context.getResources().getDisplayMetrics().heightPixels - this.context.getResources().getDimension(R.dimen.appbar_height)- 45*this.context.getResources().getDisplayMetrics().density - statusBarHeight);
			}
		} else if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait sizes from width less 100 dp, e.g. 720 px at density 1.5 gives 720 - 150 =
			// 570 px; any other orientation leaves the size at 0.
			imageSize=(int) (this.context.getResources().getDisplayMetrics().widthPixels - 100*this.context.getResources().getDisplayMetrics().density );
		}
		Logger.logDebug(logTag, "imgWidth="+imageSize);
	}

	public static HelpPagerAdapter newInstance(Context context, Vector<Integer>  images, Vector<String> titles) {		
		return new HelpPagerAdapter(context, images, titles);
	}

	@Override
	public int getCount() {		
	
		return images.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {		
		View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_vp_item,null);
		TextView tvHelp = (TextView) view.findViewById(R.id.tvHelp);
		FrameLayout frmHelp = (FrameLayout) view.findViewById(R.id.frmHelp);
		final ImageView imgHelp = (ImageView) view.findViewById(R.id.imgHelp);			
		// Width and height both take imageSize, so each help image is shown as a square.
		imgHelp.getLayoutParams().width= imageSize;
		imgHelp.getLayoutParams().height= imageSize;
		tvHelp.setText(titles.get(position));
		imgHelp.setImageResource(images.get(position));
		
		switch(((MainActivity)context).getTextSizeLevel()) {
		case 0:
			tvHelp.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
			break;
		case 1:
			tvHelp.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
			break;
		case 2:
			tvHelp.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
			break;
		}
		
		// Large and extra-large screens pad the page by 50 dp and others by 10 dp, e.g. 10 dp at
		// density 2 is 20 px on every side.
		int padding;
		if (((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
				         || ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			padding = (int) (50*context.getResources().getDisplayMetrics().density);
		} else {
			padding = (int) (10*context.getResources().getDisplayMetrics().density);
		}
		frmHelp.setPadding(padding, padding, padding,padding);
		// The page must be added to the container here; the returned view is the key later passed
		// to destroyItem and isViewFromObject.
		container.addView(view);	
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {		
		container.removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {		
		return view==object;
	}
}
