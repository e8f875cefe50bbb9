/*
 * Shows notification records in an expandable list. Each record is a group row with its subject
 * and update time, and expanding it reveals one child row holding its memo. Group and child rows
 * both read straight from the shared Vector by group position, so getGroup and getChild return
 * null and every id is 0. The context must be a MainActivity, whose text size level sets the
 * fonts.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.NotificationRecord;

public class NotificationListAdapter extends BaseExpandableListAdapter{
	
	private final String logTag = getClass().getSimpleName();
	private Context context;
	private Fragment fragment;
	private Vector<NotificationRecord> groups;
	private NotificationViewHolder groupHolder;
	
	private NotificationListAdapter(Context context, Fragment fragment, Vector<NotificationRecord> groups) {
		this.context = context;
		this.fragment = fragment;
		this.groups = groups;
	}

	public static NotificationListAdapter create(Context context, Fragment fragment, Vector<NotificationRecord> groups) {
		return new NotificationListAdapter(context, fragment, groups);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// A fresh child view is inflated on each call instead of reusing convertView.
		convertView = LayoutInflater.from(this.context).inflate(R.layout.notification_list_item_child, null);
		
		TextView child = (TextView)convertView.findViewById(R.id.tvChild);
		// 0 = small, 1 = normal, 2 = large font
		switch(((MainActivity)context).getTextSizeLevel()) {
		case 0:
			child.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
			break;
		case 1:
			child.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
			break;
		case 2:
			child.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
			break;
		}
		// Light gray background with mid gray text sets the memo apart from its group row.
		child.setBackgroundColor(Color.rgb(238, 238, 238));
		child.setTextColor(Color.rgb(125, 125, 125));
		// The child shows the memo of its group's record, so childPosition is not used.
		child.setText(groups.get(groupPosition).getMemo());
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Every record has exactly one child, its memo, which means getGroupView always shows the
		// expand icon.
		return 1;
	}

	/**
	 * Combined ids are all 0, in line with hasStableIds returning false.
	 */
	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		// Group rows are recycled with their holder in the tag, but the child views are looked up
		// again on every bind.
		if(convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.notification_list_item_only, null);
			groupHolder = new NotificationViewHolder();
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (NotificationViewHolder)convertView.getTag();
		}
		
		//取得View元件
		groupHolder.expandIcon = (ImageView)convertView.findViewById(R.id.imgExpand_notificaton_only);
		groupHolder.titleView = (TextView)convertView.findViewById(R.id.tvTitle_notificaton_only);
		groupHolder.subtitleView = (TextView)convertView.findViewById(R.id.tvSubTitle_notificaton_only);
		//根據使用者設定的字型大小來做改變
		switch(((MainActivity)context).getTextSizeLevel()) {
		case 0:
			groupHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
			// The subtitle uses notification_time_size at every level; only the title scales with
			// the setting.
			groupHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.notification_time_size));
			break;
		case 1:
			groupHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
			groupHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.notification_time_size));
			break;
		case 2:
			groupHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
			groupHolder.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.notification_time_size));
			break;
		}
		
		groupHolder.titleView.setText(groups.get(groupPosition).getSubject());
		groupHolder.subtitleView.setText(groups.get(groupPosition).getUpdateTime());
		groupHolder.subtitleView.setVisibility(View.VISIBLE);
		
		// getChildrenCount returns 1, so this branch always runs. The icon shows the close
		// drawable when the group is expanded and the open drawable when it is collapsed.
		if(getChildrenCount(groupPosition) > 0) {
			groupHolder.expandIcon.setVisibility(View.VISIBLE);
			if(isExpanded) {
				groupHolder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.expander_close));
			} else {
				groupHolder.expandIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.expander_open));
			}
		} else {
			groupHolder.expandIcon.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Every id is 0, so ids are reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Child rows accept selection and clicks.
		return true;
	}
	
	/**
	 * Holds the group row's expand icon and two text views; a new one is created for each inflated
	 * row and stored in its tag.
	 */
	class NotificationViewHolder {
		ImageView expandIcon;
		TextView titleView;
		TextView subtitleView;
	}
}
