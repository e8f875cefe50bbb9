/*
 * Feeds a grid of catalog cards, each showing a cover, a title, a favourite marker and a
 * download-state button, and narrows them by name through a text filter. The constructor keeps the
 * full catalog and storage lists and also shows them until a filter result swaps in matching
 * subsets. Cover size is computed once from the screen width and the fragment's column count.
 * getView reads the database for each card's download and favourite state and passes clicks back
 * to the CatalogFragment. The context must be a MainActivity, since it is cast to one throughout.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.Catalog;
import net.ixleto.icatalog.mingjilee.cache.DownloadTemp;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.cache.UploadItem;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.fragment.CatalogFragment;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

/**
 * List adapter for the catalog grid; it also supplies the name filter that replaces the shown
 * lists.
 */
public class CatalogAdapter extends BaseAdapter implements Filterable {
	private final String logTag = this.getClass().getSimpleName();

	private Context context;
	/**
	 * Full lists kept for filtering; catalogs and storages are matched by index, so entry i of
	 * each belongs together.
	 */
	private Vector<Catalog> originalData;
	private Vector<UploadItem> originalStorages;
	/**
	 * Lists currently shown; they start as the originals and are replaced by each published filter
	 * result.
	 */
	private Vector<Catalog> catalogList;
	private Vector<UploadItem> storageList;
	private Locale locale;
	/**
	 * Shared across getView calls and reassigned on each call from the recycled view's tag or a
	 * new holder.
	 */
	private ViewHolder holder;
	private Vector<Favorite> favoriteList;
	private DownloadManager downloadManager;
	/**
	 * Tallest measured card so far; it only grows, and every card's minimum height is set to it so
	 * rows line up.
	 */
	private int maxItemHeight =-1;
	private CatalogFragment listener;
	
	int availableWidth;
	int itemWidth;
	int itemHeight;
	private int columnCount=5;
	private long lastId =-1;
	private int displayMode = -1;
	private Filter filter;

	public static CatalogAdapter create(Context context,CatalogFragment listener,
			Vector<Catalog> originalData, Vector<UploadItem> originalStorages,
			DownloadManager downloadManager,int displayMode) {

		return new CatalogAdapter(context, listener, originalData,
				originalStorages, downloadManager, displayMode);
	}

	private CatalogAdapter(Context context,CatalogFragment listener,
			Vector<Catalog> originalData, Vector<UploadItem> originalStorages,
			DownloadManager downloadManager,int displayMode) {
		this.context = context;		
		this.listener = listener;
		this.originalData = originalData;
		this.originalStorages = originalStorages;		
		this.catalogList = originalData;
		this.storageList = originalStorages;
		this.displayMode=displayMode;
		locale = AppPreferences.getInstance(this.context).getLanguage();
		this.downloadManager = downloadManager;		
		setupLayout();
	}	
	
	/**
	 * Sets the cover size used by every card; it must run before any getView call.
	 */
	private void setupLayout() {		
		rebuildFavorites();	
		
		// A tablet kept in portrait by the fragment lays the grid over two thirds of the width,
		// e.g. 1920 px gives 1920/3*2 = 1280 px.
		if(((MainActivity)context).isTablet()) {
			if(listener.isForcePortrait()) {
				availableWidth = (context.getResources().getDisplayMetrics().widthPixels/3*2);
			} else {
				availableWidth = context.getResources().getDisplayMetrics().widthPixels;
			}
		} else {
			availableWidth = (context.getResources().getDisplayMetrics().widthPixels);
		}
		
		// Split the width left after the margins between and around the columns
		itemWidth =(int)((availableWidth- (listener.getColumnCount()+1)*context.getResources().getDimension(R.dimen.grid_item_margin)- 2*context.getResources().getDimension(R.dimen.grid_item_margin))/listener.getColumnCount());
		// Covers are 3:4; the division comes first, so a 200 px width gives 200/3 = 66, times 4 =
		// 264 px rather than 266.
		itemHeight = itemWidth / 3 * 4;	
		
	}
	
	/**
	 * Re-queries a favourite record for each shown catalog, in the same order, reusing the Vector
	 * when it already exists.
	 */
	private void rebuildFavorites() {
		if(favoriteList==null) {
			favoriteList = new Vector<Favorite>();			
		} else {
			favoriteList.clear();
		}
		for (int i = 0; i < catalogList.size(); i++) {
			Favorite favorite = Favorite.find(
					((MainActivity) context), 0, catalogList.get(i).getIckindId(),catalogList.get(i).getIcatalogId());
			favoriteList.add(favorite);
		}
	}

	public  Vector<Catalog> getCatalogList() {
		return catalogList;
	}

	public Catalog getCatalog(int id) {
		return catalogList.get(id);
	}

	@Override
	public int getCount() {
		Logger.logDebug(logTag, "getCount() mCatalogDataList = " + catalogList.size());		
			return catalogList.size();
		
	}

	@Override
	public Object getItem(int position) {
		return getCatalog(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Android runs performFiltering on a worker thread and publishResults on the UI thread, so the
	 * shown lists are only swapped on the UI thread.
	 */
	@Override
	public Filter getFilter() {
		Logger.logDebug(logTag, "getFilter start");		
		// One Filter serves every call, so a newer request replaces a pending one; the originals
		// are never touched.
		if (filter != null) {
			return filter;
		}
		filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				Vector<Object> resultValues = new Vector<Object>();
				Vector<Catalog> filteredCatalogs = new Vector<Catalog>();
				Vector<UploadItem> filteredStorages = new Vector<UploadItem>();
				Logger.logDebug(logTag, "performFiltering start");
				Logger.logDebug(logTag, "-mOriginalCatalogDataList.size()="
						+ originalData.size());
				Logger.logDebug(logTag, "-mCatalogDataList.size()="
						+ catalogList.size());
				FilterResults results = new Filter.FilterResults();
				for (int i = 0; i < originalData.size(); i++) {
					Logger.logDebug(logTag,
							"-mOriginalCatalogDataList.get(i).getName(mLocale)="
									+ originalData.get(i).getName(
											locale));
					Logger.logDebug(logTag, "-constraint=" + constraint);
					// Case-insensitive substring match on the name in the saved language; a
					// matching catalog takes its storage at the same index so the two results stay
					// paired.
					if (originalData
							.get(i).getName(locale)
							.toLowerCase()
							.contains(constraint.toString().toLowerCase())) {
						Logger.logDebug(logTag, "--mCatalogDataList.add");
						filteredCatalogs.add(originalData.get(i));
						filteredStorages.add(originalStorages.get(i));
					} else {
						Logger.logDebug(logTag, "--xxx");
					}
				}

				Logger.logDebug(logTag, "-mOriginalCatalogDataList.size()="
						+ originalData.size());
				Logger.logDebug(logTag,
						"-mCatalogDataList.size()" + filteredCatalogs.size());

				// The result packs both lists in one Vector: catalogs at index 0 and storages at
				// index 1, the order publishResults unpacks.
				resultValues.add(filteredCatalogs);
				resultValues.add(filteredStorages);
				results.values = resultValues;
				results.count = filteredCatalogs.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				 Logger.logDebug(logTag, "publishResults start");
				// With no match the shown lists become the empty Vectors of the result, so the count
				// drops to 0.
				Vector<Vector<?>> resultValues = (Vector<Vector<?>>) results.values;
				catalogList = (Vector<Catalog>) resultValues.get(0);
				storageList = (Vector<UploadItem>) resultValues.get(1);
				// A non-empty result redraws the grid; an empty one marks the data invalid
				// instead.
				if (results.count > 0) {
					 Logger.logDebug(logTag, "results.count>0");
					notifyDataSetChanged();
				} else {
					 Logger.logDebug(logTag, "results.count=0");
					notifyDataSetInvalidated();
				}
			}
		};
		return filter;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reuses the holder kept in a recycled view's tag, but the child views are looked up again
		// below on every call anyway.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.frg_catalog_item, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.cover= (ImageView) convertView.findViewById(R.id.imgCatalog);
		// Opening a catalog needs a row for it in DownloadTable; without one a toast says it is
		// not downloaded, otherwise the progress dialog is shown before the fragment opens the
		// detail.
		holder.cover.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				DatabaseHelper idbh = DatabaseHelper.create(context);
				Cursor c = idbh
						.getWritableDatabase()
						.query("DownloadTable",
								null,
								"downloaddata_id=?",
								new String[] { (catalogList.get(
										position).getIcatalogId())
										+ "" }, null, null, null);
				try {
					if (c.getCount() == 0) {
						Toast.makeText(
								context,
								context.getString(R.string.icatalog_no_download),
								Toast.LENGTH_SHORT).show();

					} else {
						((MainActivity)context).showProgressDialog();						
						listener.openDetail(position);
					}
				} finally {
					if (c != null && !c.isClosed()) {
						c.close();
					}
				}			
			}
		});
		holder.cover.setLayoutParams(new LinearLayout.LayoutParams( itemWidth,itemHeight));
		
		holder.title = (TextView) convertView.findViewById(R.id.tvTitle);		
		holder.favorite = (ImageView) convertView.findViewById(R.id.imgFavorite);
		holder.download = (ImageView) convertView.findViewById(R.id.imgCatalogDownload);
		holder.progress = (ProgressBar) convertView.findViewById(R.id.pbDownload);
		holder.downloadText = (TextView) convertView.findViewById(R.id.tvDownload);
		
		// Title size follows the activity's text size level 0, 1 or 2; any other level leaves the
		// size the recycled view last had.
		switch(((MainActivity)context).getTextSizeLevel()) {
		case 0:
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
			break;
		case 1:
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
			break;
		case 2:
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
			break;
		}
		
		// For data type 1 the catalog's own checked flag picks the icon, a checked one getting the
		// plain red icon; otherwise a stored favourite record picks the chosen icon.
		if(listener.getDataType()==1 && favoriteList !=null) {
			  if(catalogList.get(position).isChecked()) {
				  holder.favorite
					.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_favorite_red));  				 
			  } else {
				  holder.favorite
					.setImageDrawable(context.getResources()
							.getDrawable(
									R.drawable.ic_favorite_red_choosed));
			  }			
		} else {
			Favorite favorite=Favorite.find(((MainActivity)context) , 0, catalogList.get(position).getIckindId(),catalogList.get(position).getIcatalogId());
			if (favorite != null) {
				holder.favorite
						.setImageDrawable(context.getResources()
								.getDrawable(
										R.drawable.ic_favorite_red_choosed));
			} else {
				holder.favorite
						.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.ic_favorite_red));
			}
		}
		holder.title.setText(catalogList.get(position).getName(locale));
		
		// A catalog without pages has no first page and shows the placeholder.
		UploadItem firstPage = UploadItem.findFirstByTab(context, catalogList.get(position).getIcatalogId());
		File file = firstPage == null ? null : firstPage.getLocalFile();
		if (file != null && file.exists()) {
			ImageLoader.getInstance().displayImage("file://" + file.getAbsolutePath(),holder.cover);
		} else {
			holder.cover.setImageDrawable(context.getResources()
					.getDrawable(R.drawable.nodata));
		}
		
		
		// Picks the button state: no DownloadTable row and a pending download shows the busy icon;
		// no row and none pending offers download; a row in display mode 2 offers delete; any
		// other row shows downloaded.
		DatabaseHelper idbh = DatabaseHelper
				.create(context);
		Cursor c = idbh
				.getWritableDatabase()
				.query("DownloadTable",
						null,
						"downloaddata_id=?",
						new String[] { (catalogList.get(position)
								.getIcatalogId()) }, null, null, null);
		boolean downloading = DownloadTemp.exists(((MainActivity)context), catalogList.get(position));
		Logger.logDebug("TESTTEST2222",downloading+"");		
		try {
			if (c.getCount() == 0) {				
				if(downloading) {
					holder.download
							.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.ic_downloading));
					holder.download.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Toast.makeText(context, context.getString(R.string.update_dialog_loading_items),Toast.LENGTH_SHORT).show();
						}
					});
				} else {					
					holder.download
							.setImageDrawable(context.getResources()
									.getDrawable(R.drawable.ic_download));
					// Each branch sets its own listener so a recycled view never keeps the handler
					// of the card it showed before.
					holder.download.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {							
							listener.download(catalogList.get(position),v);
							Toast.makeText(context, context.getString(R.string.download_list),Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {				
				if(displayMode==2) {
					holder.download
						.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.ic_delete_catalog));
					holder.download.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								listener.confirmDelete(catalogList.get(position));
							}
					});
				} else {
					holder.download
					.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.ic_downloaded));
					// An empty handler still replaces the download or delete handler a recycled
					// view may carry.
					holder.download.setOnClickListener(new OnClickListener() {							
						@Override
						public void onClick(View v) {
							
						}
					});
				}
				
			}
		} finally {
			// The cursor and helper are closed even when setting the icon throws.
			if (c != null && !c.isClosed()) {
				c.close();
			}
			idbh.close();
		}		

		// After the fragment toggles the favourite, the favourite list is rebuilt from the
		// database so it matches the change.
		holder.favorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.toggleFavorite(view,position);
				rebuildFavorites();
			}
		});			

		
		// Measured height is read from the view as returned, so a newly inflated view adds nothing
		// until it has been laid out.
		if (convertView.getMeasuredHeight() > maxItemHeight) {
			maxItemHeight = convertView.getMeasuredHeight();
		}
		
		convertView.setMinimumHeight(maxItemHeight);

		return convertView;
	}
	
	/**
	 * Caches the child views of one card; it is stored as the view's tag.
	 */
	private class ViewHolder {		
		TextView title;
		ImageView cover;
		ImageView favorite;
		ImageView download;
		ProgressBar progress;
		TextView downloadText;
	}
}
