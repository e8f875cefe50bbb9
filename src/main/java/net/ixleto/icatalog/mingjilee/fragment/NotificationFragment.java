/*
 * Lists the stored notification records in an expandable list, one group per record, or shows a
 * "no information" text when there are none. initView finds the views and sizes the text. initData
 * loads the records and attaches the adapter. initListeners collapses every other group when one
 * is expanded, so at most one is open at a time.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.NotificationListAdapter;
import net.ixleto.icatalog.mingjilee.cache.NotificationRecord;

public class NotificationFragment extends BaseFragment
{
    private final String tag = this.getClass().getSimpleName();

    private ExpandableListView notificationList;
    private NotificationListAdapter adapter;
    /**
     * Loaded in initData; the expand listener uses its size as the group count.
     */
    private Vector<NotificationRecord> notifications;
    
	private TextView noInfoText;

    public static Fragment newInstance()
    {
        return new NotificationFragment();
    }

    @Override
    protected void initData() {
        //顯示標題
        ((MainActivity)getActivity()).setTitleText(getString(R.string.slide_title_notification_list));

        // Records are read through the activity, so this must run while the fragment is attached.
        notifications = NotificationRecord.listAll((MainActivity) getActivity());
        // With no records no adapter is attached, the list is hidden and the empty-state text is
        // shown.
        if(notifications.size() > 0)
        {
            adapter = NotificationListAdapter.create(getActivity(), this, notifications);
            notificationList.setAdapter(adapter);
        }
        else
        {
            notificationList.setVisibility(View.GONE);
            noInfoText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initView(View view) {
        notificationList = (ExpandableListView)view.findViewById(R.id.explv);
        noInfoText = (TextView) view.findViewById(R.id.tvNoInformation);

        // Levels 0, 1 and 2 choose small, normal or large text; any other level keeps the layout
        // size.
        switch (((MainActivity)getActivity()).getTextSizeLevel())
        {
            case 0:
                noInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tx_main_size_small));
                break;
            case 1:
                noInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tx_main_size_nomal));
                break;
            case 2:
                noInfoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.tx_main_size_large));
                break;
        }
    }

    @Override
    protected void initListeners() {

        notificationList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // This loop relies on initData having filled notifications, with one group per
                // record.
                for(int i = 0; i < notifications.size(); i++)
                {
                    if (i == groupPosition)
                        continue;
                    // Collapses each other group only while the group just expanded is still open.
                    if (notificationList.isGroupExpanded(groupPosition))
                        notificationList.collapseGroup(i);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment's container adds the returned view itself.
        return inflater.inflate(R.layout.frg_expand_list, container, false);
    }
}
