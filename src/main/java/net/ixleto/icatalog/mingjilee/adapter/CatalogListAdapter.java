/*
 * Backs a list whose rows come from one of four sources, chosen by whichever setter ran last:
 * catalog kinds, video kinds, favorite list names or history items. The mode field set by those
 * setters steers getCount, getItem and getView. A row click records that row as selected, hands
 * its data to the fragment through CatalogItemClickListener and redraws the list so the gray
 * highlight moves. Catalog rows are precomputed into the items maps, while video and favorite
 * counts are queried from the cache each time a row is drawn. The context must be a MainActivity
 * and the fragment must implement CatalogItemClickListener, since both are cast without a check.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.app.Fragment;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.Catalog;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.cache.HistoryItem;
import net.ixleto.icatalog.mingjilee.cache.Kind;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.cache.VideoKind;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.CircleImageView;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class CatalogListAdapter extends BaseAdapter{
	private Context context;
	private Fragment fragment;
	private Vector<Kind> catalogKinds;
	private Vector<VideoKind> videoKinds;
	private Vector<String> favoriteNames;
	private Vector<HistoryItem> histories;
	/**
	 * One map per visible catalog kind, with keys file, id, title and num. setCatalogs builds it
	 * and getView reads it in catalog mode, and its positions match catalogKinds.
	 */
	public ArrayList<HashMap<String,Object>> items = new ArrayList<HashMap<String,Object>>();
	private final String logTag = getClass().getSimpleName();
	/**
	 * Stays -1 until a setter runs; while it is -1, getCount returns 0 and getItem returns null.
	 */
	private int mode = -1;
	private static final int DATA_ICATALOG = 0;
	private static final int DATA_IVIDEO = 1;
	private static final int DATA_FAVORITE = 2;
	private static final int DATA_HISTORY = 4;
	/**
	 * Read once at construction, and used for every name lookup and video query afterwards.
	 */
	private Locale locale;
	/**
	 * The row at this position is drawn with the gray background; -1 matches no row.
	 */
	private int selectedPosition = -1;
	/**
	 * Holder of the row currently being bound, reassigned at the start of every getView call.
	 */
	private CatalogViewHolder holder;
	
	/**
	 * The fragment implements this callback, and each data mode calls the overload that matches
	 * its row type.
	 */
	public interface CatalogItemClickListener {
		public void onItemClick(int position, Kind category);
		public void onItemClick(int position, VideoKind category);
		public void onItemClick(int position, String name);
		public void onItemClick(int position, HistoryItem item);
		
	}
	
	private CatalogListAdapter(Context context, Fragment fragment){
		this.context = context;
		this.fragment = fragment;
		locale = AppPreferences.getInstance(this.context).getLanguage();
	}
	
	public static CatalogListAdapter create(Context context, Fragment fragment) {
		return new CatalogListAdapter(context, fragment);
	}
	
	/**
	 * Takes effect on the next getView pass; it does not call notifyDataSetChanged itself.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}
	
	/**
	 * Switches to catalog mode and rebuilds items from scratch, loading each kind's catalogs from
	 * the cache and counting those that pass the filter below. The passed Vector is edited in
	 * place, so the caller's list also loses the kinds that have nothing to show.
	 */
	public void setCatalogs(Vector<Kind> kinds) {
		mode = DATA_ICATALOG;
		this.catalogKinds = kinds;
		items = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < this.catalogKinds.size(); i++) {
			HashMap<String,Object> item = new HashMap<String, Object>();
			item.put("file", this.catalogKinds.get(i).getPictureFile());
			Vector<Catalog> visibleCatalogs = new Vector<Catalog>();
			Vector<Catalog> catalogDataList = Catalog.loadOnlineByKind((MainActivity)context, this.catalogKinds.get(i));
			// With debug enabled, a catalog counts only if its limit is "0" and its localized name
			// is not blank. Otherwise a limited catalog also counts when its limitOpen is "1". A
			// blank name never counts.
			if(AppPreferences.isDebugEnabled()) {
				for(Catalog data : catalogDataList) {
					if(data.getLimit().equals("0")) {
						if(!data.getName(locale).trim().equals("")) {
							visibleCatalogs.add(data);
						}
					}
				}
			} else {
				for(Catalog data : catalogDataList) {
					if(data.getLimit().equals("0") && !data.getName(locale).trim().equals("")) {
						Logger.logDebug(logTag, "非限制觀看");
						visibleCatalogs.add(data);
					} else {
						Logger.logDebug(logTag, "限制觀看");
						if(data.getLimitOpen().equals("1") && !data.getName(locale).trim().equals("")) {
							Logger.logDebug(logTag, "開放觀看");
							visibleCatalogs.add(data);
						} else {
							Logger.logDebug(logTag, "不開放觀看");
						}
					}
				}
			}
			
			// num is the number of catalogs that passed the filter, shown as the row's count
			// badge.
			item.put("id", this.catalogKinds.get(i).getKindId());
			item.put("title", this.catalogKinds.get(i).getLocalizedName(locale));
			item.put("num", visibleCatalogs.size());
			// Kinds with no visible catalog are dropped from items and from the given list alike, so
			// a row's position picks the same kind in both.
			if(visibleCatalogs.size() != 0) {
				items.add(item);
			} else {
				this.catalogKinds.remove(i);
				// Steps back so the loop revisits the index that now holds the next kind. With
				// kinds A, B, C and B empty, i goes from 1 to 0 and back to 1, which is now C.
				i--;
			}
		}
	}
	
	/**
	 * Unlike setCatalogs, these setters only store the reference: nothing is filtered, and counts
	 * are worked out later in getView.
	 */
	public void setVideos(Vector<VideoKind> categories) {
		mode = DATA_IVIDEO;
		videoKinds = categories;
	}
	
	public void setFavorites(Vector<String> names) {
		mode = DATA_FAVORITE;
		favoriteNames = names;
	}
	
	public void setHistories(Vector<HistoryItem> items) {
		mode = DATA_HISTORY;
		histories = items;
	}

	@Override
	public int getCount() {
		// Each mode counts its own source. In catalog mode that is items, which after setCatalogs
		// has the same length as catalogKinds.
		int count = 0;
		switch(mode) {
		case DATA_ICATALOG:
			count = items.size();
			break;
		case DATA_IVIDEO:
			count = videoKinds.size();
			break;
		case DATA_FAVORITE:
			count = favoriteNames.size();
			break;
		case DATA_HISTORY:
			count = histories.size();
			break;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object obj = null;
		switch(mode) {
		case DATA_ICATALOG:
			obj = catalogKinds.get(position);
			break;
		case DATA_IVIDEO:
			obj = videoKinds.get(position);
			break;
		case DATA_FAVORITE:
			obj = favoriteNames.get(position);
			break;
		case DATA_HISTORY:
			obj = histories.get(position);
			break;
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports 0 as its id.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A view is inflated only when the list has none to recycle; recycled views carry their
		// holder in the tag.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.frg_list_item, null);
			holder = new CatalogViewHolder();
			holder.background = (LinearLayout)convertView.findViewById(R.id.llBg);
    		holder.icon = (ImageView)convertView.findViewById(R.id.imgIcon);
    		holder.title = (TextView)convertView.findViewById(R.id.tvTitle);
    		holder.subtitle = (TextView)convertView.findViewById(R.id.tvSubTitle);
    		holder.photo = (CircleImageView)convertView.findViewById(R.id.imgPhoto);
    		holder.nextArrow = (ImageView)convertView.findViewById(R.id.imgNext);
    		holder.countView = (TextView)convertView.findViewById(R.id.tvNum);
    		holder.topLayout = (FrameLayout)convertView.findViewById(R.id.layout_top);
    		holder.bottomLayout = (LinearLayout)convertView.findViewById(R.id.layout_bottom);
    		convertView.setTag(holder);
		} else {
			holder = (CatalogViewHolder)convertView.getTag();
		}
		
		// 0 = small, 1 = normal, 2 = large font
		switch(((MainActivity)context).getTextSizeLevel()) {
		case 0:
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
			holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
			holder.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
			break;
		case 1:
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
			holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
			holder.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
			break;
		case 2:
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
			holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
			holder.countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
			break;
		}
		
		// Set on every bind, so a recycled view never keeps another row's highlight.
		if(position == selectedPosition) {
			holder.background.setBackgroundColor(context.getResources().getColor(R.color.bg_gray));
		} else {
			holder.background.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
		switch(mode) {
		case DATA_ICATALOG:
			Logger.logDebug(logTag, "getView DATA_ICATALOG, mLocale = "+locale);
			Logger.logDebug(logTag, "getView DATA_ICATALOG, mCatalogCategoryDataList.get(position).getName(mLocale) = "+catalogKinds.get(position).getLocalizedName(locale));
			// Title, picture file and count come from the precomputed map rather than from the
			// Kind.
			holder.title.setText((String)items.get(position).get("title"));
			File file = (File)items.get(position).get("file");
			Logger.logDebug(logTag, "getView DATA_ICATALOG, file = "+file);
			// An existing picture loads through Universal Image Loader as a file URI into the
			// round photo view; otherwise the static catalog icon is shown instead.
			if(file.exists()) {
				ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(), holder.photo);
				holder.icon.setVisibility(View.GONE);
				holder.photo.setVisibility(View.VISIBLE);
			} else {
				holder.photo.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icatalog));
			}
			
			holder.nextArrow.setVisibility(View.GONE);
			int num = (Integer)items.get(position).get("num");
			// setCatalogs only keeps maps whose num is above zero, so this branch is the usual
			// one.
			if(num != 0) {
				holder.countView.setText(String.valueOf(num));
				holder.countView.setVisibility(View.VISIBLE);
			}
			
			// position is final, so the listener reports the row it was bound for.
			// notifyDataSetChanged then redraws the visible rows so the highlight follows the
			// click.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition = position;
					((CatalogItemClickListener) fragment).onItemClick(position, catalogKinds.get(position));
					notifyDataSetChanged();
				}
			});
			break;
		case DATA_IVIDEO:
			holder.title.setText(videoKinds.get(position).getLocalizedName(locale));
			File videoFile = videoKinds.get(position).getPicFile();
			// The photo is used only when the file exists and the kind names a picture; otherwise
			// the video icon is shown.
			if(videoFile.exists() && videoKinds.get(position).getPicName().length() > 0) {
				Logger.logDebug(logTag, "videoFile.exists()");
				ImageLoader.getInstance().displayImage("file://" + videoFile.getAbsolutePath(), holder.photo);
				holder.icon.setVisibility(View.GONE);
				holder.photo.setVisibility(View.VISIBLE);
			} else {
				Logger.logDebug(logTag, "!videoFile.exists()");
				holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ivideo));
				holder.photo.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);
			}
			
			holder.nextArrow.setVisibility(View.GONE);
			
			// The count is loaded from the cache for the current locale on each bind, and the
			// badge is hidden when it is zero.
			int videoCount = VideoData.loadByCategory((MainActivity)context, videoKinds.get(position), locale).size();
			if(videoCount != 0) {
				holder.countView.setText(String.valueOf(videoCount));
				holder.countView.setVisibility(View.VISIBLE);
			} else {
				holder.countView.setVisibility(View.GONE);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition = position;
					((CatalogItemClickListener) fragment).onItemClick(position, videoKinds.get(position));
					notifyDataSetChanged();
				}
			});
			break;
		case DATA_FAVORITE:
			holder.title.setText(favoriteNames.get(position));
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite));
			holder.nextArrow.setVisibility(View.GONE);
			holder.photo.setVisibility(View.GONE);
			int favoriteCount = 0;
			// The row position decides which favorites are counted. Row 0 lists favorites of type
			// 0 and resolves them as catalogs, row 1 lists type 1 and resolves them as videos, and
			// any other row shows 0.
			switch(position) {
			case 0:
				Vector<Favorite> favoriteCatalogDataList = Favorite.listByType((MainActivity)context, 0);
				Logger.logDebug(logTag, "favoriteCatalogDataList.size()="+favoriteCatalogDataList.size());
				Vector<Catalog> catalogDataList = new Vector<Catalog>();
				for(Favorite favoriteCatalogData : favoriteCatalogDataList) {
					// Favorites whose catalog cannot be found are skipped. The rest pass the same
					// visibility filter that setCatalogs applies.
					Catalog catalogData = Catalog.findOnlineByIdFromActivity((MainActivity)context, favoriteCatalogData.getDataId());
					if(catalogData != null) {
						//非限制觀看，或者，限制觀看打開，才能play
						if(AppPreferences.isDebugEnabled()) {
							if(catalogData.getLimit().equals("0")) {
								if(!catalogData.getName(locale).trim().equals("")) {
									catalogDataList.add(catalogData);
								}
							}
						} else {
							if(catalogData.getLimit().equals("0") && !catalogData.getName(locale).trim().equals("")) {
								Logger.logDebug(logTag, "非限制觀看");
								catalogDataList.add(catalogData);
							} else {
								Logger.logDebug(logTag, "限制觀看");
								if(catalogData.getLimitOpen().equals("1") && !catalogData.getName(locale).trim().equals("")) {
									Logger.logDebug(logTag, "開放觀看");
									catalogDataList.add(catalogData);
								} else {
									Logger.logDebug(logTag, "不開放觀看");
								}
							}
						}
					}
				}
				favoriteCount = catalogDataList.size();
				
				Logger.logDebug(logTag, "num="+favoriteCount);
				break;
			case 1:
				Vector<Favorite> favoriteVideoDataList = Favorite.listByType((MainActivity)context, 1);
				for(Favorite favoriteVideoData : favoriteVideoDataList) {
					// A video counts only when a record for its id exists in the current locale.
					VideoData videoData = VideoData.findByIdAndLang((MainActivity)context, favoriteVideoData.getDataId(), locale, 1);
					if(videoData != null) {
						favoriteCount += 1;
					}
				}
				break;
			}
			// Unlike the other modes, this badge is shown even when the count is 0.
			holder.countView.setText(String.valueOf(favoriteCount));
			holder.countView.setVisibility(View.VISIBLE);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition = position;
					((CatalogItemClickListener) fragment).onItemClick(position, favoriteNames.get(position));
					notifyDataSetChanged();
				}
			});
			break;
		case DATA_HISTORY:
			// History rows show the raw text cut to one line with an ellipsis, with the date and
			// time as the subtitle.
			holder.title.setText(histories.get(position).getRaw());
			holder.title.setMaxLines(1);
			holder.title.setEllipsize(TextUtils.TruncateAt.END);
			holder.subtitle.setText(histories.get(position).getDateTime());
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_history_large));
			holder.photo.setVisibility(View.GONE);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedPosition = position;
					((CatalogItemClickListener) fragment).onItemClick(position, histories.get(position));
					notifyDataSetChanged();
				}
			});
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Caches a row's child views so findViewById runs once per inflated row.
	 */
	private class CatalogViewHolder {
		LinearLayout background;
		ImageView icon;
    	TextView title;
    	TextView subtitle;
    	CircleImageView photo;
    	ImageView nextArrow;
    	TextView countView;
    	FrameLayout topLayout;
    	LinearLayout bottomLayout;
    }

}
