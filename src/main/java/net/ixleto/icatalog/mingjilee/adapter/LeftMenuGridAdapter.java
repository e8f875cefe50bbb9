/*
 * Supplies the cells of a menu grid, one per ImageItem in the given Vector. Each cell shows the
 * item's bitmap and name, plus a count badge when the item's getPosition value is zero or more.
 * Label sizes follow the text size level read from the hosting MainActivity, so the context must
 * be one. Instances are built only through create, because the constructor is private.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.ImageItem;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class LeftMenuGridAdapter extends BaseAdapter {

	private final String logTag = this.getClass().getSimpleName();

	private Context context;
	/**
	 * Held by reference, so changes a caller makes to this Vector show up in getCount and getView
	 * once the grid redraws.
	 */
	private Vector<ImageItem> items;

	private LeftMenuGridAdapter(Context context, Vector<ImageItem> items) {
		this.context = context;
		this.items = items;
	}

	public static LeftMenuGridAdapter create(Context context, Vector<ImageItem> items) {
		return new LeftMenuGridAdapter(context, items);
	}

	public ImageItem getMenuItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getMenuItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0, so only the position tells cells apart.
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Only a missing resource is caught. The cell is then returned as far as it was bound. If
		// inflation itself failed, the passed-in view is returned, and it may be null.
		try {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// A fresh cell is inflated on every call and the recycled view is overwritten, so
			// nothing carries over between cells.
			view = inflater.inflate(R.layout.left_menu_grid, null);
			FrameLayout messageCountLayout = (FrameLayout) view.findViewById(R.id.frlCount);
			ImageView imgLeftMenuIcon = (ImageView) view.findViewById(R.id.imgLeftMenuIcon);
			TextView tvLeftMenuTitle = (TextView) view.findViewById(R.id.tvLeftMenuTitle);
			TextView tvLeftMenuMsgCount = (TextView) view.findViewById(R.id.tvLeftMenuMsgCount);

			// Levels 0, 1 and 2 pick the small, normal and large sub-size for both labels, and any
			// other level keeps the layout's sizes. The cast throws ClassCastException if the
			// context is not a MainActivity.
			switch (((MainActivity) context).getTextSizeLevel()) {
				case 0:
					tvLeftMenuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
					tvLeftMenuMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
					break;

				case 1:
					tvLeftMenuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
					tvLeftMenuMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
					break;

				case 2:
					tvLeftMenuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
					tvLeftMenuMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
					break;
			}

			imgLeftMenuIcon.setImageBitmap(items.get(position).getBitmap());
			tvLeftMenuTitle.setText(items.get(position).getName());

			// The badge shows getPosition itself: 3 shows "3" and 0 shows "0". A value of -1 skips
			// this block, so the badge keeps its layout visibility.
			if (items.get(position).getPosition() >= 0) {
				messageCountLayout.setVisibility(View.VISIBLE);
				tvLeftMenuMsgCount.setText(String.valueOf(items.get(position).getPosition()));
			}

		} catch (Resources.NotFoundException e) {
			Logger.logDebug(logTag, "getView, NotFoundException, e=" + e.toString());
		}

		return view;
	}
}
