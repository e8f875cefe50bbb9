/*
 * Supplies the rows of a menu list, one per ImageItem in the given Vector. Each row shows the
 * item's bitmap and name, plus a count badge when the item's getPosition value is zero or more.
 * The title uses the main text size and the count the sub text size, both chosen by the hosting
 * MainActivity's text size level. Instances come only from create.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.content.Context;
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

public class LeftMenuListAdapter extends BaseAdapter {

    private final String logTag = this.getClass().getSimpleName();

    private Context context;
    /**
     * Kept by reference, so the caller's later changes to this Vector reach getCount and getView
     * on the next redraw.
     */
    private Vector<ImageItem> mItems;

    private LeftMenuListAdapter(Context context, Vector<ImageItem> items) {
        this.context = context;
        this.mItems = items;
    }

    public static LeftMenuListAdapter create(Context context, Vector<ImageItem> items) {
        return new LeftMenuListAdapter(context, items);
    }

    public ImageItem getMenuItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row reports id 0, so rows are told apart only by position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater;
        View view;
        FrameLayout messageCountLayout;
        ImageView imgLeftMenuIcon;
        TextView tvLeftMenuTitle, tvLeftMenuMsgCount;
        inflater = LayoutInflater.from(context);
        // A new row is inflated on every call and convertView is never used, so no binding from an
        // earlier row can leak in. The badge starts with its layout visibility.
        view = inflater.inflate(R.layout.left_menu_list, null);
        messageCountLayout = (FrameLayout) view.findViewById(R.id.frlCount);
        imgLeftMenuIcon = (ImageView) view.findViewById(R.id.imgLeftMenuIcon);
        tvLeftMenuTitle = (TextView) view.findViewById(R.id.tvLeftMenuTitle);
        tvLeftMenuMsgCount = (TextView) view.findViewById(R.id.tvLeftMenuMsgCount);

        // Levels 0, 1 and 2 choose small, normal or large sizes, with a main size for the title
        // and a sub size for the count. Any other level keeps the layout's sizes.
        switch (((MainActivity) context).getTextSizeLevel()) {
            case 0:
                tvLeftMenuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
                tvLeftMenuMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
                break;

            case 1:
                tvLeftMenuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
                tvLeftMenuMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
                break;
            case 2:
                tvLeftMenuTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
                tvLeftMenuMsgCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
                break;
        }

        imgLeftMenuIcon.setImageBitmap(mItems.get(position).getBitmap());
        tvLeftMenuTitle.setText(mItems.get(position).getName());

        // The badge text is getPosition itself, for example 5 shows "5". A negative value leaves
        // the badge as the layout defines it.
        if (mItems.get(position).getPosition() >= 0) {

            messageCountLayout.setVisibility(View.VISIBLE);
            tvLeftMenuMsgCount.setText(String.valueOf(mItems.get(position).getPosition()));
        }

        return view;
    }

}
