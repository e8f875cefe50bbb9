/*
 * Supplies a ViewPager with one page per Ifigure in the given Vector, each page inflated from
 * main_vp_item and showing that entry's picture file. instantiateItem builds a page, adds it to
 * the container and returns the view itself as the page key. isViewFromObject matches that key by
 * identity, and destroyItem removes it. The Vector is held by reference, so getCount follows its
 * current size.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.Ifigure;
import net.ixleto.icatalog.mingjilee.util.BitmapDecoder;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class BannerPagerAdapter extends PagerAdapter{
	private Context context;
	private final String logTag = getClass().getSimpleName();
	private Vector<Ifigure> banners;
	
	private BannerPagerAdapter(Context context, Vector<Ifigure> banners){
		this.context = context;
		this.banners = banners;
	}

	public static BannerPagerAdapter create(Context context, Vector<Ifigure> banners) {
		return new BannerPagerAdapter(context, banners);
	}
	
	@Override
	public int getCount() {
		return this.banners.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.main_vp_item, null);
		ImageView imgBanner = (ImageView)view.findViewById(R.id.imgBanner);
		
		Logger.logDebug(logTag, "mIfigureDataList.get(position).getPicFile().getPath()="+this.banners.get(position).getPicFile().getPath());
		
		File picFile = this.banners.get(position).getPicFile();
		// A missing file leaves the ImageView as the layout defines it, and the page is still
		// added.
		if(picFile.exists()) {

			DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
			try {
				// Landscape pages take half the screen width and portrait pages the full width.
				// For example, 1080 px in portrait gives 1080, and 1920 px in landscape gives 960.
				int bannerWidth = -1;
				if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					bannerWidth = dm.widthPixels/2;
				} else if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					bannerWidth = dm.widthPixels;
				}
				
				// The division runs first: 1080 / 3 * 2 = 720, while 1000 gives 333 * 2 = 666.
				int bannerHeight = bannerWidth / 3 * 2;
				
				//修改大小
				Bitmap bitmap = BitmapDecoder.decodeSampleFromSd(picFile.toString(), bannerWidth, bannerHeight);
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				Matrix matrix = new Matrix();	
				// Both axes use the width ratio, so the bitmap comes out exactly bannerWidth wide
				// with its aspect ratio kept, and bannerHeight only steers the sampled decode. A
				// 540 px decode for a 1080 px banner is scaled by 2.0.
				matrix.postScale((float)bannerWidth / w, (float)bannerWidth / w);
				Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
				imgBanner.setImageBitmap(scaledBitmap);
				
			} catch(NullPointerException npe) {
				// If the decoder yields null, getWidth throws and the page shows no picture.
				npe.printStackTrace();
			}
		}
		
		container.addView(view);
		return view;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
