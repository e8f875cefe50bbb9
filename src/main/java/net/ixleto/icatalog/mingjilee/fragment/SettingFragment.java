/*
 * Builds the settings screen as an expandable list and acts on what the user picks in it. initData
 * turns each recognised title from the list_setting array into a ListItem with an icon, and gives
 * the language and text-size items child labels. It then hands the items to a SettingListAdapter
 * bound to the list view found in initView. initListeners handles two events: expanding a group
 * opens another screen or the update dialog, and clicking a child matches its label against string
 * resources to change language, sync frequency or text size. The adapter reports boolean setting
 * changes back through onSettingChanged.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import cn.jpush.android.api.JPushInterface;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.SettingListAdapter;
import net.ixleto.icatalog.mingjilee.cache.ListItem;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class SettingFragment extends BaseFragment implements SettingListAdapter.OnSettingChangedListener
{

    /**
     * Assigned in initView; initData and initListeners both dereference it.
     */
    private ExpandableListView expandList;
    private AppPreferences settings;
    private SettingListAdapter settingAdapter;
    /**
     * Groups in the order their titles appear in list_setting; both listeners look items up by the
     * adapter's group position, so this order must stay the same as the adapter's groups.
     */
    private Vector<ListItem> settingItems;
    private final String tag = this.getClass().getSimpleName();

    /**
     * Asks for confirmation before switching. On Yes the locale is stored, a new MainActivity is
     * started and the current one finished, so every screen is built again. Cancel stores nothing.
     */
    private void changeLanguage(Locale locale)
    {
        new AlertDialog.Builder(getActivity())
            .setMessage(R.string.setting_lang_change_now)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Saved before the restart, so the choice is already in AppPreferences when
                    // the new activity starts.
                    settings.setLanguage(locale);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            })
            .setNegativeButton(R.string.cancel, null) 
            .show();
    }

    public static Fragment newInstance()
    {
        return new SettingFragment();
    }
    
    /**
     * Non-cancelable, so Back or a tap outside cannot dismiss it; only Cancel or Yes closes it.
     */
    private void showUpdateDialog()
    {
        new AlertDialog.Builder(getActivity())
        .setMessage(R.string.update_now_message)
        .setCancelable(false)
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // Yes opens UpdateFragment with no transition animations (0, 0). It then sets the
                // sliding menu's above-content touch mode to none, so the menu can no longer be
                // swiped open from the content.
                dialog.dismiss();
                ((MainActivity) getActivity()).replaceFragment(UpdateFragment.newInstance(), 0 ,0);
                ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            }
        })
        .show();
    }

    @Override
    protected void initData()
    {
        settings = AppPreferences.getInstance(getActivity());
        settingItems = new Vector<ListItem>();
        // Each title is compared with the known setting titles below. A title matching none of
        // them gets no item, so the list keeps the array's order minus unmatched entries, and a
        // title listed twice gives two items.
        final List<String> items = Arrays.asList(getResources().getStringArray(R.array.list_setting));
        
        for (int i = 0; i < items.size(); i++) {
            if (items.toArray()[i].equals(
                    getResources().getString(R.string.setting_language))) {
                // The language names become child labels; the child-click handler compares these
                // same labels with the setting_language_* strings to pick a Locale.
                final ListItem languageItem = ListItem.create(
                    (String) items.toArray()[i]);
                
                languageItem.setLabels(
                        Arrays.asList(getResources()
                                .getStringArray(
                                        R.array.setting_language)));
                
                languageItem.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_language));
                settingItems.add(languageItem);
            }
            else if (items.toArray()[i].equals
                    (getResources().getString(
                            R.string.setting_update_now)))
            {
                // No labels are set; the expand listener acts on this group directly by showing
                // the update dialog.
                final ListItem updateItem = ListItem
                        .create(
                            (String) items.toArray()[i]);
                
                updateItem.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_update));
                settingItems.add(updateItem);
            }
            else if (items.toArray()[i].equals
                    (getResources().getString(
                            R.string.setting_tx_size)))
            {
                final ListItem txsizeItem = ListItem
                        .create(
                            (String) items.toArray()[i]);
                // A click on one of these labels is matched against setting_tx_small,
                // setting_tx_nomal and setting_tx_large to choose level 0, 1 or 2.
                txsizeItem.setLabels(Arrays
                        .asList(getResources()
                                .getStringArray(
                                        R.array.setting_tx_size)));
                txsizeItem.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_tx_size));
                settingItems.add(txsizeItem);
            }
            else if (items.toArray()[i].equals(
                    getResources().getString(
                            R.string.setting_help)))
            {
                // No labels; expanding this group opens HelpFragment.
                final ListItem helpItem = ListItem
                        .create(
                            (String) items.toArray()[i]);
                
                helpItem.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_gray));
                settingItems.add(helpItem);
            }
            else if (items.toArray()[i].equals(
                    getResources().getString(
                            R.string.setting_copyright)))
            {
                final ListItem copyrightItem = ListItem
                        .create(
                            (String) items.toArray()[i]);
                copyrightItem.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_copyright));
                
                // The subtitle is the version string, a space, then the installed versionName. If
                // the package lookup fails, the stack trace is printed and the item is still
                // added, just without a subtitle.
                try {
                    copyrightItem.setSubtitle(getString(R.string.version)
                            + " "
                            + getActivity().getPackageManager()
                                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                settingItems.add(copyrightItem);
            }
        }
        
        // Needs initView to have run first, because expandList is only assigned there.
        settingAdapter = SettingListAdapter.newInstance(getActivity(),
                this,
                settingItems);
        // The adapter was given this fragment as its OnSettingChangedListener, so its value
        // changes arrive in onSettingChanged.
        expandList.setAdapter(settingAdapter);
    }

    @Override
    protected void initView(View v)
    {
        ((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_setting));

        // initListeners also registers on this view, so it too relies on initView having run.
        expandList = (ExpandableListView) v.findViewById(R.id.explv);

    }

    @Override
    public void onSettingChanged(String title, boolean value)
    {
        // Only the notification title is acted on; any other title is ignored. The push service is
        // resumed or stopped first, and only then is the new value stored in AppPreferences.
        if (title.equals(getString(R.string.setting_notification))) {
            Logger.logDebug(tag, "isChecked=" + value);
            if (value) {
                // Resume push notifications.
                Logger.logDebug(tag,
                        " JPushInterface.resumePush(getActivity());");
                JPushInterface.resumePush(getActivity());
            }
            else {
                // Stop push notifications.
                Logger.logDebug(tag,
                        "  JPushInterface.stopPush(getActivity());");
                JPushInterface.stopPush(getActivity());
            }
            
            AppPreferences.getInstance(getActivity()).setNotification(value);
        }

    }

    @Override
    protected void initListeners()
    {

        expandList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
        {

            @Override
            public void onGroupExpand(int groupPosition)
            {
                // The condition checks the group just expanded, so it holds here and every group
                // other than groupPosition is collapsed, leaving one group open.
                for (int i = 0; i < settingItems.size(); i++) {
                    if (i != groupPosition) {
                        if (expandList.isGroupExpanded(groupPosition)) {
                            expandList.collapseGroup(i);
                        }
                    }
                }
                // Titles are matched against string resources. A group whose title matches none of
                // these branches simply stays open with no further action.
                if (settingItems.get(groupPosition).getTitle()
                        .equals(getResources().getString(R.string.setting_help)))
                {
                   ((MainActivity) getActivity()).replaceFragment(HelpFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                   
                }
                else if (settingItems.get(groupPosition).getTitle()
                        .equals(getResources().getString(R.string.setting_copyright)))
                {
                   ((MainActivity) getActivity()).closeMenu();
                   if (!(((MainActivity) getActivity()).getCurrentFragment() instanceof CopyrightFragment)) {
                       ((MainActivity) getActivity()).replaceFragment(CopyrightFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
                   }
                 
                }
                else if (settingItems.get(groupPosition).getTitle()
                        .equals(getResources().getString(R.string.setting_logout)))
                {
                    ((MainActivity) getActivity()).popBackByTag(SlideMenuFragment.class.getSimpleName());
                }
                else if (settingItems.get(groupPosition).getTitle()
                        .equals(getResources().getString(R.string.setting_update_now)))
                {
                    // Expanding the update group asks for confirmation instead of starting the
                    // update directly.
                    showUpdateDialog();
                }
            }
            
        });
        
        expandList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
         {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id)
            {
                Logger.logDebug(tag, "**setOnChildClickListener**");
                Logger.logDebug(tag, "settingItems.get(groupPosition).getLabels().get(childPosition)="+ settingItems.get(
                        groupPosition).getLabels().get(childPosition));
                
                // Each branch compares the clicked label with a string resource, so labels must
                // equal those resources in the current language. A label matching none of them
                // does nothing.
                if (settingItems
                        .get(groupPosition)
                        .getLabels()
                        .get(childPosition)
                        .equals(
                                getResources()
                                        .getString(
                                                R.string.setting_language_english)))
                {
                    changeLanguage(Locale.ENGLISH);
                }

                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_language_chinese_zh)))
                {
                    // Locale.TAIWAN is zh_TW and Locale.CHINA is zh_CN, one for each of the two
                    // Chinese labels.
                    changeLanguage(Locale.TAIWAN);
                }
                
                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_language_chinese_cn)))
                {
                    changeLanguage(Locale.CHINA);
                }
                else if (settingItems
                        .get(groupPosition)
                        .getLabels()
                        .get(childPosition)
                        .equals(
                                getResources()
                                        .getString(
                                                R.string.setting_update_now)))
                {
                    ((MainActivity) getActivity()).replaceFragment(UpdateFragment.newInstance(), 0 ,0);
                    ((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
                }
                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_update_num_one)))
                {
                    // Stored values follow the labels: one gives 1, seven gives 7, thirty gives
                    // 30, and the manual choice stores 0. notifyDataSetChanged redraws the list
                    // after the preference changes.
                    settings.setSyncFrequency(1);
                    settingAdapter.notifyDataSetChanged();

                }
                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_update_num_seven)))
                {
                    settings.setSyncFrequency(7);
                    settingAdapter.notifyDataSetChanged();

                }
                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_update_num_thirty)))
                {
                    settings.setSyncFrequency(30);
                    settingAdapter.notifyDataSetChanged();

                }
                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_update_manually)))
                {
                    // 0 is kept for the manual choice, separate from every periodic value above.
                    settings.setSyncFrequency(0);
                    settingAdapter.notifyDataSetChanged();
                }
                else if (settingItems.get(groupPosition).getLabels()
                            .get(childPosition)
                            .equals(getResources().getString(
                                    R.string.setting_tx_large)))
                {
                    // Levels are 2 large, 1 normal and 0 small, the same levels
                    // VideoCodeFragment's initView maps to its large, normal and small dimensions.
                    // The level is read back from settings and passed to MainActivity, and the
                    // title is set again. Then the slide menu's adapters and this list's adapter
                    // are notified, so those views are redrawn at the new size.
                    settings.setTextSize(2);
                    ((MainActivity) getActivity()).setTextSizeLevel(settings.getTextSize());
                    ((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_setting));
                    ((SlideMenuFragment) ((MainActivity) getActivity()).findFragment(SlideMenuFragment.class.getSimpleName())).notifyAdapters();
                    settingAdapter.notifyDataSetChanged();
                }
                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_tx_nomal)))
                {
                    settings.setTextSize(1);
                    ((MainActivity) getActivity()).setTextSizeLevel(settings.getTextSize());
                    ((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_setting));
                    ((SlideMenuFragment) ((MainActivity) getActivity()).findFragment(SlideMenuFragment.class.getSimpleName())).notifyAdapters();
                    settingAdapter.notifyDataSetChanged();
                }
                else if (settingItems.get(groupPosition).getLabels()
                        .get(childPosition)
                        .equals(getResources().getString(
                                R.string.setting_tx_small)))
                {
                    // Same sequence as the large and normal branches, with level 0.
                    settings.setTextSize(0);
                    ((MainActivity) getActivity()).setTextSizeLevel(settings.getTextSize());
                    ((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_setting));
                    ((SlideMenuFragment) ((MainActivity) getActivity()).findFragment(SlideMenuFragment.class.getSimpleName())).notifyAdapters();
                    settingAdapter.notifyDataSetChanged();
                }                
                // Returning false reports the click as not consumed, leaving the list's default
                // child-click handling in place.
                return false;
            }
            
         });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.frg_expand_list, container, false);

    }

}
