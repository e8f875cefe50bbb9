/*
 * Drives the settings screen's expandable list from a Vector of ListItem groups, whose labels
 * become the child rows. Group rows show a title, an optional subtitle and icon, an expand arrow
 * when there are children, and a notification switch when the group is checked. Child rows are
 * tagged with a number chosen by their label text and show a tick when that number matches the
 * stored sync frequency, language or text size from AppPreferences. Switch changes are passed to
 * the fragment through OnSettingChangedListener. Text sizes in both kinds of row follow
 * MainActivity's text size level.
 */
package net.ixleto.icatalog.mingjilee.adapter;

import android.app.Fragment;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.cache.ListItem;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;

public class SettingListAdapter extends BaseExpandableListAdapter
{
	private final String logTag = this.getClass().getSimpleName();
	private Context context;
	private Fragment fragment;
	/**
	 * Group positions index this Vector directly, and each group's labels give its child rows.
	 */
	private Vector<ListItem> groups;
	/**
	 * Holds only the holder of the most recent getGroupView call; it is reassigned on every call.
	 */
	private SettingListAdapter.GroupViewHolder groupHolder;

	/**
	 * The fragment given to newInstance must implement this, because the switch handler casts it;
	 * the tag passed is the group's title.
	 */
	public static interface OnSettingChangedListener
	{
		public void onSettingChanged(String tag, boolean value);
	}

	class GroupViewHolder
	{
		ImageView icon, expandArrow;
		TextView title, subtitle;
		Switch notifySwitch;
	}

	/**
	 * Private, so instances come only from newInstance.
	 */
	private SettingListAdapter(Context context, Fragment fragment, Vector<ListItem> groups)
	{
		this.context = context;
		this.fragment = fragment;
		this.groups = groups;
	}

	public static SettingListAdapter newInstance(Context context, Fragment fragment, Vector<ListItem> groups)
	{
		return new SettingListAdapter(context, fragment, groups);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition)
	{
		// Children are read from the group's labels inside getChildView, not through getChild or
		// getGroup.
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition)
	{
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		AppPreferences pref = AppPreferences.getInstance(this.context);

		// Every call inflates a fresh row, so the tag and tick visibility set below never carry
		// over from an earlier child.
		convertView = LayoutInflater.from(this.context).inflate(R.layout.setting_list_item_child, null);

		TextView tvChild = (TextView) convertView.findViewById(R.id.tvChild);
		String child = this.groups.get(groupPosition).getLabels().get(childPosition);
		tvChild.setText(child);

		// The context must be a MainActivity; level 0, 1 or 2 picks a size, and any other value
		// keeps the layout's size.
		int fontType = ((MainActivity) this.context).getTextSizeLevel();
		switch(fontType)
		{
			// small
			case 0:
				tvChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				break;
			// nomal
			case 1:
				tvChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				break;
			// large
			case 2:
				tvChild.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				break;
			default:


		}
		ImageView imgChild = (ImageView) convertView.findViewById(R.id.imgChild);

		// The update-now row gets no tag and so never shows a tick.
		if(!child.equals(this.context.getString(R.string.setting_update_now)))
		{
			// Sync rows are tagged 86400, 604800, 2592000 or 0; language and text size rows reuse
			// 1 to 3, so the group title tells them apart later.
			if(child.equals(this.context.getString(R.string.setting_update_num_one)))
				tvChild.setTag(86400);
			else if(child.equals(this.context.getString(R.string.setting_update_num_seven)))
				tvChild.setTag(86400 * 7);
			else if(child.equals(this.context.getString(R.string.setting_update_num_thirty)))
				tvChild.setTag(86400 * 30);
			else if(child.equals(this.context.getString(R.string.setting_update_manually)))
				tvChild.setTag(0);
			else if(child.equals(this.context.getString(R.string.setting_language_english)))
			{
				tvChild.setTag(1);
			}
			else if(child.equals(this.context.getString(R.string.setting_language_chinese_zh)))
			{
				tvChild.setTag(2);
			}
			else if(child.equals(this.context.getString(R.string.setting_language_chinese_cn)))
			{
				tvChild.setTag(3);
			}
			else if(child.equals(this.context.getString(R.string.setting_tx_small)))
			{
				tvChild.setTag(1);
			}
			else if(child.equals(this.context.getString(R.string.setting_tx_nomal)))
			{
				tvChild.setTag(2);
			}
			else if(child.equals(this.context.getString(R.string.setting_tx_large)))
			{
				tvChild.setTag(3);
			}
		}

		// Maps the stored locale to the language tags; for any other locale it stays -1 and no
		// language row is ticked.
		int languageNum = -1;
		if(pref.getLanguage().equals(Locale.ENGLISH))
			languageNum = 1;
		else if(pref.getLanguage().equals(Locale.TAIWAN))
			languageNum = 2;
		else if(pref.getLanguage().equals(Locale.CHINA))
			languageNum = 3;

		// Stored text sizes 0 to 2 are shifted to tags 1 to 3; for example a stored 1 gives 2 and
		// ticks the normal size row.
		int textSizeNum = -1;
		if(pref.getTextSize() == 0)
			textSizeNum = 1;
		else if(pref.getTextSize() == 1)
			textSizeNum = 2;
		else if(pref.getTextSize() == 2)
			textSizeNum = 3;

		// Any tagged row is compared with the sync frequency first, whatever its group.
		if((tvChild.getTag() != null) && ((int) tvChild.getTag() == pref.getSyncFrequency()))
		{
			imgChild.setVisibility(View.VISIBLE);
		}
		else
		{
			// check tick in setting_language label
			if(tvChild.getTag() != null)
			{
				// Only the language and text size groups are checked here; rows in other groups
				// get no tick from this branch.
				if(this.groups.get(groupPosition).getTitle().equals(this.context.getString(R.string.setting_language)))
				{
					if((int) tvChild.getTag() == languageNum)
					{
						imgChild.setVisibility(View.VISIBLE);
					}
				}
				else if(this.groups.get(groupPosition).getTitle().equals(this.context.getString(R.string.setting_tx_size)))
				{
					if((int) tvChild.getTag() == textSizeNum)
					{
						imgChild.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// A null label list counts as no children, which also hides the expand arrow.
		return this.groups.get(groupPosition).getLabels() != null ? this.groups.get(groupPosition).getLabels().size() : 0;

	}

	@Override
	public long getCombinedChildId(long groupId, long childId)
	{
		// All ids are 0, matching hasStableIds returning false.
		return 0;
	}

	@Override
	public long getCombinedGroupId(long groupId)
	{
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition)
	{
		return null;
	}

	@Override
	public int getGroupCount()
	{
		return this.groups.size();
	}

	@Override
	public long getGroupId(int groupPosition)
	{
		return 0;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View groupView, ViewGroup parent)
	{
		// A new row gets a holder stored as its tag; a reused row supplies its own.
		if(groupView == null)
		{
			groupView = LayoutInflater.from(this.context).inflate(R.layout.setting_list_item_group, null);
			this.groupHolder = new SettingListAdapter.GroupViewHolder();
			groupView.setTag(this.groupHolder);
		}
		else
			this.groupHolder = (SettingListAdapter.GroupViewHolder) groupView.getTag();

		// The views are looked up on every call, even when the holder is reused.
		this.groupHolder.icon = (ImageView) groupView.findViewById(R.id.imgIcon);
		this.groupHolder.expandArrow = (ImageView) groupView.findViewById(R.id.imgExpand);

		this.groupHolder.title = (TextView) groupView.findViewById(R.id.tvTitle);
		this.groupHolder.subtitle = (TextView) groupView.findViewById(R.id.tvSubTitle);
		this.groupHolder.notifySwitch = (Switch) groupView.findViewById(R.id.switchNotify);

		int fontType = ((MainActivity) this.context).getTextSizeLevel();
		switch(fontType)
		{
			// small
			case 0:
				this.groupHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_small));
				this.groupHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_small));
				break;
			// nomal
			case 1:
				this.groupHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal));
				this.groupHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_nomal));
				break;
			// large
			case 2:
				this.groupHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_main_size_large));
				this.groupHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.context.getResources().getDimensionPixelSize(R.dimen.tx_sub_size_large));
				break;
			default:
		}

		this.groupHolder.title.setText(this.groups.get(groupPosition).getTitle());
		this.groupHolder.subtitle.setText(this.groups.get(groupPosition).getSubtitle());

		// Without a bitmap the icon is hidden so it takes no space.
		if(this.groups.get(groupPosition).getBitmap() != null)
		{
			this.groupHolder.icon.setVisibility(View.VISIBLE);
			this.groupHolder.icon.setImageBitmap(this.groups.get(groupPosition).getBitmap());
		}
		else
			this.groupHolder.icon.setVisibility(View.GONE);

		// getSubtitle must not return null; an empty subtitle is hidden.
		if(this.groups.get(groupPosition).getSubtitle().length() > 0)
			this.groupHolder.subtitle.setVisibility(View.VISIBLE);
		else
			this.groupHolder.subtitle.setVisibility(View.GONE);

		// for notification
		if(this.groups.get(groupPosition).isChecked())
		{
			// isChecked marks a group that has a notification switch, not the switch's state,
			// which comes from AppPreferences.
			this.groupHolder.notifySwitch.setVisibility(View.VISIBLE);
			// The previous binding's listener is dropped first, so setChecked reports no change.
			this.groupHolder.notifySwitch.setOnCheckedChangeListener(null);
			this.groupHolder.notifySwitch.setChecked(AppPreferences.getInstance(this.context).isNotification());
			// The listener captures this call's groupPosition and sends the group title with the
			// new state.
			this.groupHolder.notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					((SettingListAdapter.OnSettingChangedListener) fragment).onSettingChanged(groups.get(groupPosition).getTitle(), isChecked);
				}
			});
		}
		else
		{
			this.groupHolder.notifySwitch.setVisibility(View.GONE);
		}

		// for expanded action arrow
		if(this.getChildrenCount(groupPosition) > 0)
		{
			this.groupHolder.expandArrow.setVisibility(View.VISIBLE);
			// An expanded group shows the close arrow, a collapsed one the open arrow.
			if(isExpanded)
				this.groupHolder.expandArrow.setImageDrawable(this.context.getResources().getDrawable(R.drawable.expander_close));
			else
				this.groupHolder.expandArrow.setImageDrawable(this.context.getResources().getDrawable(R.drawable.expander_open));
		}
		else
		{
			this.groupHolder.expandArrow.setVisibility(View.GONE);
		}

		return groupView;
	}

	@Override
	public boolean hasStableIds()
	{
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Child rows accept clicks, so the list can report them.
		return true;
	}
}
