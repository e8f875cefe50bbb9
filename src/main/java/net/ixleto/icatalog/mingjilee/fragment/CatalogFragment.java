/*
 * Shows catalogs as a square grid in one of three modes chosen by dataType: 0 for the online
 * catalogs of one Kind, 1 for favorites, 2 for downloaded catalogs. Setup runs as initView,
 * initData, initListeners, the same order onConfigurationChanged reruns them: initView binds views
 * and sets the title, and initData loads and filters catalogItems, builds the index-aligned
 * catalogPages through loadFirstPages, and ends in setGridViewSquare, which creates a
 * CatalogAdapter that is handed this fragment. The public methods openDetail, toggleFavorite,
 * confirmDelete, download and filter act on that adapter's positions and rebuild catalogItems,
 * catalogPages and the adapter when the data changes. In mode 0 a receiver for "catalog_success"
 * refreshes the grid and is registered and unregistered across the lifecycle.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.CatalogAdapter;
import net.ixleto.icatalog.mingjilee.cache.Catalog;
import net.ixleto.icatalog.mingjilee.cache.Download;
import net.ixleto.icatalog.mingjilee.cache.DownloadTemp;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.cache.Kind;
import net.ixleto.icatalog.mingjilee.cache.UploadItem;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.util.AlertDialogs;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class CatalogFragment extends BaseFragment {

    /**
     * Built from the runtime class name, so a subclass would log under its own name.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * Obtained in initData and only passed on to each CatalogAdapter this fragment creates.
     */
    private DownloadManager downloadManager;

    /**
     * catalogItems and catalogPages are parallel: catalogPages index i holds the first page of
     * catalogItems index i, so both are rebuilt together after every reload.
     */
    private Vector<Catalog> catalogItems;
    private Vector<UploadItem> catalogPages;

    private CatalogAdapter adapter;
    private AppPreferences settings;

    private FrameLayout rootLayout;
    private LinearLayout contentLayout;

    /**
     * Reassigned by initView each time the layout is inflated, including after a configuration
     * change.
     */
    private GridView catalogGrid;
    private TextView noInformationText; // 「沒有資訊」文字
    private LinearLayout deleteLayout; // 刪除文字區塊
    private TextView deleteText, cancelDeleteText; // 刪除、取消刪除文字

    private Locale locale; // 語系

    /**
     * Stays -1 until setGridViewSquare picks 2, 3 or 5, and also stays unchanged when the
     * orientation is neither portrait nor landscape.
     */
    private int columnCount = -1; // GridView的欄數
    /**
     * Remains -1 only until the constructor or onCreate sets it; every mode switch below compares
     * against 0, 1 or 2.
     */
    private int dataType = -1; // 看是要遠端資料或本地端資料

    /**
     * Kept non-null only while registered, so the null checks in initView, onResume, onStop and
     * onDestroyView never register or unregister it twice.
     */
    private CatalogReceiver catalogReceiver = null; // 廣播接收器
    private boolean searchMode = false; // 是否為搜尋模式
    /**
     * When true, setGridViewSquare uses the portrait column counts even in landscape.
     */
    private boolean forcePortrait = false; // 是否強制為直式

    private Kind catalogSource; // 圖錄來源，dataType == 0 才會用到
    private int dataSubType; // 資料的子分類，dataType == 0 才會用到
    /**
     * Created in initData on the thread that runs it; setGridViewSquare uses it to defer grid
     * updates to a later pass of that thread's message loop.
     */
    private Handler handler;

    // 收藏清單中選取的圖錄，方便刪除
    private ArrayList<Catalog> selectedItems;

    /**
     * Told which category or favorite list is open before openDetail navigates; mode 2 instances
     * never get one.
     */
    private CatalogListFragment titleListener;

    /**
     * The public no-argument constructor lets the framework re-create the fragment; its fields are
     * then filled from the arguments in onCreate.
     */
    public CatalogFragment() {
    }

    /**
     * These constructors are private, so instances come from newInstance, which also keeps
     * dataType, catalogSource and dataSubType in the arguments. A fragment that the system
     * recreates through the no-argument constructor takes them back in onCreate; its
     * titleListener stays null.
     */
    @SuppressLint("ValidFragment")
    private CatalogFragment(int dataType, CatalogListFragment titleListener) {
        this.titleListener = titleListener;
        this.dataType = dataType;
    }

    /**
     * Only mode 0 uses catalogSource and dataSubType.
     */
    @SuppressLint("ValidFragment")
    private CatalogFragment(Kind catalogSource, int dataType, int dataSubType,
                            CatalogListFragment titleListener) {
        Logger.logDebug(logTag, "ICatalogFragment start DATA_TYPE_ICATALOG");
        this.titleListener = titleListener;

        this.catalogSource = catalogSource;
        this.dataType = dataType;
        this.dataSubType = dataSubType;
    }

    @SuppressLint("ValidFragment")
    private CatalogFragment(int dataType) {
        this.dataType = dataType;
    }

    /**
     * Maps dataType 0 to the online constructor, 1 to favorites and 2 to the download list; any
     * other value returns null and no arguments are set.
     */
    public static CatalogFragment newInstance(Kind catalogSource, int dataType,
                                              int dataSubType, CatalogListFragment titleListener) {
        CatalogFragment icatalogFragment = null;

        switch (dataType) {
            case 0:
                // 遠端資料
                icatalogFragment = new CatalogFragment(catalogSource, dataType,
                        dataSubType, titleListener);
                break;

            case 1:
                // 收藏
                icatalogFragment = new CatalogFragment(dataType, titleListener);
                break;

            case 2:
                // 下載清單
                icatalogFragment = new CatalogFragment(dataType);
                break;

            default:
                break;
        }

        // The arguments are written from the new instance's fields, so modes 1 and 2 store a null
        // catalogSource and a dataSubType of 0.
        if (icatalogFragment != null) {
            Bundle args = new Bundle();
            args.putInt("dataType", icatalogFragment.dataType);
            args.putSerializable("catalogSource", icatalogFragment.catalogSource);
            args.putInt("dataSubType", icatalogFragment.dataSubType);
            icatalogFragment.setArguments(args);
        }
        return icatalogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments were set by newInstance; onCreate overwrites the constructor values
        // with the same ones, which is what restores a re-created fragment.
        dataType = getArguments().getInt("dataType");
        catalogSource = (Kind) getArguments().getSerializable("catalogSource");
        dataSubType = getArguments().getInt("dataSubType");
    }

    @Override
    protected void initView(View rootView) {
        Logger.logDebug(logTag, "initView start");

        // Mode 2 sets its title later in initData; mode 1 leaves catalogSource unused.
        switch (dataType) {
            case 0:
                ((MainActivity) getActivity()).setTitleText(catalogSource.getLocalizedName(((MainActivity) getActivity()).getLocale()));

                // 註冊廣播接收器
                if (catalogReceiver == null) {
                    IntentFilter filter = new IntentFilter("catalog_success");
                    catalogReceiver = new CatalogReceiver();
                    getActivity().registerReceiver(catalogReceiver, filter);
                }
                break;

            case 1:
                ((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_favorite) + " - " + getString(R.string.slide_title_icatalog));

                break;

            default:
                break;
        }

        // 初始化元件
        contentLayout = (LinearLayout) rootView.findViewById(R.id.llContent);
        catalogGrid = (GridView) rootView.findViewById(R.id.gvCatalog);
        noInformationText = (TextView) rootView.findViewById(R.id.tvNoInformation);
        deleteLayout = (LinearLayout) rootView.findViewById(R.id.llDelete);
        deleteText = (TextView) rootView.findViewById(R.id.tvDelete);
        cancelDeleteText = (TextView) rootView.findViewById(R.id.tvCancelDelete);

        settings = AppPreferences.getInstance(getActivity());

        // Text size levels 0, 1 and 2 map to small, normal and large dimensions; any other level
        // leaves txSize at 0 pixels.
        int txSize = 0;
        switch (((MainActivity) getActivity()).getTextSizeLevel()) {
            case 0:
                txSize = getResources().getDimensionPixelSize(
                        R.dimen.tx_main_size_small);
                break;

            case 1:
                txSize = getResources().getDimensionPixelSize(
                        R.dimen.tx_main_size_nomal);
                break;

            case 2:
                txSize = getResources().getDimensionPixelSize(
                        R.dimen.tx_main_size_large);
                break;

            default:
                break;
        }

        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already converted the dimension to
        // pixels.
        noInformationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txSize);
        deleteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txSize);
        cancelDeleteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, txSize);
    }

    @Override
    protected void initData() {
        Logger.logDebug(logTag, "initVars start");

        // Fetched here, not in initView, so each rerun after a configuration change picks up a
        // fresh reference.
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        handler = new Handler();
        // initView must run before initData, because settings, contentLayout and noInformationText
        // are assigned there.
        locale = settings.getLanguage();
        // selectedItems is emptied on every initData, so a configuration change drops any pending
        // favorite selection.
        catalogPages = new Vector<UploadItem>();
        selectedItems = new ArrayList<Catalog>();

        // Each mode builds a fresh catalogItems vector, so a rerun never appends to the previous
        // list.
        if (dataType == 0) {
            // 獲取遠端資料
            catalogItems = new Vector<Catalog>();
            Vector<Catalog> temp = Catalog.loadOnlineByKind(
                    (MainActivity) getActivity(), catalogSource);
            // With debug enabled only catalogs whose limit is "0" and whose localized name is not
            // blank are kept; otherwise a catalog with another limit still passes when limitOpen
            // is "1" and its name is not blank, so a blank name excludes a catalog in every case.
            if (AppPreferences.isDebugEnabled()) {
                for (Catalog catalog : temp) {
                    if (catalog.getLimit().equals("0")
                            && !catalog.getName(locale).trim().equals("")) {
                        catalogItems.add(catalog);
                    }
                }
            } else {
                for (Catalog catalog : temp) {
                    if (catalog.getLimit().equals("0")
                            && !catalog.getName(locale).trim().equals("")) {
                        Logger.logDebug(logTag, "非限制觀看");
                        catalogItems.add(catalog);
                    } else {
                        Logger.logDebug(logTag, "限制觀看");
                        if (catalog.getLimitOpen().equals("1")
                                && !catalog.getName(locale).trim().equals("")) {
                            Logger.logDebug(logTag, "開放觀看");
                            catalogItems.add(catalog);
                        } else {
                            Logger.logDebug(logTag, "不開放觀看");
                        }
                    }
                }
            }
            // Only hides content when the list is empty; a later non-empty reload in this method
            // does not switch the content back to visible.
            if (catalogItems.size() <= 0) {
                contentLayout.setVisibility(View.GONE);
                noInformationText.setVisibility(View.VISIBLE);
            }
        } else if (dataType == 1) {
            // 獲取本地端收藏資料
            catalogItems = new Vector<Catalog>();
            // Type 0 selects catalog favorites; each favorite is resolved to its online catalog by
            // data id, and a favorite whose catalog is not found is skipped.
            Vector<Favorite> temp = Favorite.listByType(
                    (MainActivity) getActivity(), 0);
            if (temp.size() > 0) {
                for (Favorite favorite : temp) {
                    Catalog catalog = Catalog.findOnlineByIdFromActivity(
                            (MainActivity) getActivity(), favorite.getDataId());
                    if (catalog != null) {
                        if (AppPreferences.isDebugEnabled()) {
                            if (catalog.getLimit().equals("0")
                                    && !catalog.getName(locale).trim()
                                    .equals("")) {
                                catalogItems.add(catalog);
                            }
                        } else {
                            if (catalog.getLimit().equals("0")
                                    && !catalog.getName(locale).trim()
                                    .equals("")) {
                                catalogItems.add(catalog);
                            } else {
                                if (catalog.getLimitOpen().equals("1")
                                        && !catalog.getName(locale).trim()
                                        .equals("")) {
                                    catalogItems.add(catalog);
                                }
                            }
                        }
                    }
                }
            } else {
                contentLayout.setVisibility(View.GONE);
                noInformationText.setVisibility(View.VISIBLE);
            }
        } else if (dataType == 2) {
            ((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_download_manager));

            // 下載清單
            catalogItems = new Vector<Catalog>();
            // Every download record is mapped to its catalog, then the same limit and name filter
            // as mode 0 is applied.
            Vector<Download> mContentDataList = Download
                    .loadAll((MainActivity) getActivity());
            Vector<Catalog> temp = Catalog.loadByDownloads(
                    (MainActivity) getActivity(), mContentDataList);

            if (temp.size() > 0) {
                if (AppPreferences.isDebugEnabled()) {
                    for (Catalog catalog : temp) {
                        if (catalog.getLimit().equals("0")
                                && !catalog.getName(locale).trim().equals("")) {
                            Logger.logDebug(logTag, "非限制觀看");
                            catalogItems.add(catalog);
                        }
                    }
                } else {
                    for (Catalog catalog : temp) {
                        if (catalog.getLimit().equals("0")
                                && !catalog.getName(locale).trim().equals("")) {
                            Logger.logDebug(logTag, "非限制觀看");
                            catalogItems.add(catalog);
                        } else {
                            Logger.logDebug(logTag, "限制觀看");
                            if (catalog.getLimitOpen().equals("1")
                                    && !catalog.getName(locale).trim()
                                    .equals("")) {
                                Logger.logDebug(logTag, "開放觀看");
                                catalogItems.add(catalog);
                            } else {
                                Logger.logDebug(logTag, "不開放觀看");
                            }
                        }
                    }
                }
            }
            if (catalogItems.size() <= 0) {
                contentLayout.setVisibility(View.GONE);
                noInformationText.setVisibility(View.VISIBLE);
            }
        }

        // Must follow the catalog load, because loadFirstPages indexes catalogItems, and must
        // precede setGridViewSquare, which hands both vectors to the adapter.
        loadFirstPages();

        setGridViewSquare(); // 顯示方格
    }

    /**
     * Refills catalogPages so it stays index-aligned with catalogItems: entry i is the first
     * UploadItem of catalog i, or null for a catalog without pages.
     */
    private void loadFirstPages() {
        catalogPages.clear();
        for (int i = 0; i < catalogItems.size(); i++) {
            Logger.logDebug(logTag,
                    "mCatalogDataList.get(i) = " + catalogItems.get(i));

            Vector<UploadItem> list = UploadItem.listByTabFromActivity(
                    (MainActivity) getActivity(), catalogItems.get(i));
            // A null placeholder keeps positions aligned; for example three catalogs where only
            // the second has pages give [null, page, null].
            catalogPages.add(list.isEmpty() ? null : list.get(0));
        }
    }

    @Override
    protected void initListeners() {
        Logger.logDebug(logTag, "setListener start");

        /**
         * 取消
         */
        cancelDeleteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                selectedItems.clear();
                for (Catalog catalog : adapter.getCatalogList()) {
                    catalog.setChecked(false);
                }
                deleteLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }

        });

        /**
         * 刪除
         */
        deleteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (selectedItems != null && selectedItems.size() > 0) { // 有特定資料須刪除
                    // 刪除清單所有内容
                    for (Catalog catalog : selectedItems) {
                        // Looks the favorite up by type 0, kind id and catalog id, and deletes it
                        // only when a matching row exists.
                        Favorite temp = Favorite.find(
                                (MainActivity) getActivity(),
                                0, catalog.getIckindId(),
                                catalog.getIcatalogId());
                        if (temp != null) {
                            Favorite.delete((MainActivity) getActivity(),
                                    0, catalog.getIckindId(),
                                    catalog.getIcatalogId());
                        }
                    }

                    catalogItems = new Vector<Catalog>();
                    Vector<Favorite> results = Favorite.listByType(
                            (MainActivity) getActivity(),
                            0);

                    if (results.size() > 0) {
                        for (Favorite o : results) {
                            // Each remaining favorite is reloaded by kind and id in the current
                            // locale, and every catalog that call returns is added.
                            catalogItems.addAll(Catalog.loadByKindAndId(
                                    ((MainActivity) getActivity()), o.getCategoryId(),
                                    o.getDataId(), locale));
                        }
                    } else {
                        contentLayout.setVisibility(View.GONE);
                        noInformationText.setVisibility(View.VISIBLE);
                    }

                    loadFirstPages();

                    // The new adapter is set directly rather than through setGridViewSquare, so
                    // the column count stays as it was.
                    adapter = CatalogAdapter.create(getActivity(),
                            CatalogFragment.this, catalogItems, catalogPages,
                            downloadManager, dataType);
                    catalogGrid.setAdapter(adapter);

                }
                deleteLayout.setVisibility(View.GONE);
            }

        });
    }

    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    public void setForcePortrait(boolean forcePortrait) {
        this.forcePortrait = forcePortrait;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public boolean isForcePortrait() {
        return forcePortrait;
    }

    public int getDataType() {
        return dataType;
    }

    public int getDataSubType() {
        return dataSubType;
    }

    public Kind getCatalogSource() {
        return catalogSource;
    }

    /**
     * Records the open category or favorite list with titleListener before navigating; mode 2 goes
     * straight to the viewer.
     */
    public void openDetail(int position) {
        switch (dataType) {
            case 0:
                titleListener.setClickCatalogCategoryData(catalogSource);
                break;

            case 1:
                titleListener.setClickFavoriteData(getString(R.string.favorite_icatalog));
                break;

            default:
                break;
        }

        ((MainActivity) getActivity()).replaceFragment(CatalogViewerFragment
                .newInstance(adapter.getCatalog(position)), R.animator.push_right_in, R.animator.push_left_out);

        // 將搜尋列設定為不可見
        ((MainActivity) getActivity()).getSearchEdit().setVisibility(View.GONE);

        // 隱藏键盘以及清空目前搜尋欄位
        EditText searchEditText = ((MainActivity) getActivity()).getSearchEdit();
        // Hiding the keyboard uses the search field's window token, which works even though the
        // field was just hidden.
        InputMethodManager inputManager = (InputMethodManager) searchEditText
                .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(
                searchEditText.getWindowToken(), 0);

        // 搜尋框清空
        if (searchEditText.getText().length() > 0) {
            searchEditText.setText("");
            searchEditText.clearFocus();
        }
    }

    /**
     * In favorites mode a tap toggles the catalog's membership in selectedItems for deletion; in
     * the other modes it adds or removes the catalog's favorite row at once.
     */
    public void toggleFavorite(View view, int position) {
        Catalog catalog = adapter.getCatalog(position);

        if (dataType == 1) {
            Logger.logDebug(logTag, "setFavorite, DATA_TYPE_ICATALOG_FAVORITE");

            boolean isAdded = false;
            // The first selection opens the delete bar and detaches the grid's item-click
            // listener, so taps on items do not open the viewer while selecting.
            if (deleteLayout.getVisibility() == View.GONE) {
                deleteLayout.setVisibility(View.VISIBLE);
                catalogGrid.setOnItemClickListener(null);
            }

            for (int i = 0; i < selectedItems.size(); i++) {
                // Matching uses reference identity, so the selected object must be the same
                // instance the adapter returns.
                if (selectedItems.get(i) == catalog) {
                    Logger.logDebug(logTag,
                            "setFavorite, DATA_TYPE_ICATALOG_FAVORITE, remove");
                    selectedItems.remove(i);
                    catalog.setChecked(false);
                    isAdded = true;
                    ((ImageView) view).setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_favorite_red_choosed));
                }
            }

            // When the catalog was not already selected it is added and marked checked so the
            // adapter can draw it as selected.
            if (!isAdded) {
                Logger.logDebug(logTag,
                        "setFavorite, DATA_TYPE_ICATALOG_FAVORITE, !isAdded");
                ((ImageView) view).setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_favorite_red));
                selectedItems.add(catalog);
                adapter.getCatalog(position).setChecked(true);
            }

            Logger.logDebug(
                    logTag,
                    "setFavorite, DATA_TYPE_ICATALOG_FAVORITE, mCatalogDataFavoriteDeleteList.size()="
                            + selectedItems.size());
        } else {
            Logger.logDebug(logTag, "setFavorite, other");

            Favorite favoriteItem = Favorite.find((MainActivity) getActivity(),
                    0, catalog.getIckindId(),
                    catalog.getIcatalogId());

            // With no existing row a favorite is inserted with data_type 0, the kind id as
            // category_id and the catalog id as data_id, the same key Favorite.find and
            // Favorite.delete use.
            if (favoriteItem == null) {
                ContentValues cv = new ContentValues();
                cv.put("data_type", 0);
                cv.put("category_id", catalog.getIckindId());
                cv.put("data_id", catalog.getIcatalogId());

                SQLiteDatabase db = ((MainActivity) getActivity()).getDatabaseHelper()
                        .getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, and only a successful insert
                // updates the icon.
                long ret = db.insert("favorite", null, cv);

                if (ret != -1) {
                    Logger.logError(logTag, "insert Favorite succes!");
                    // deferNotifyDataSetChanged defers the refresh to the grid's next layout
                    // rather than redrawing at once.
                    catalogGrid.deferNotifyDataSetChanged();
                    ((ImageView) view).setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_favorite_red_choosed));
                } else {
                    Logger.logError(logTag, "insert Favorite fail!");
                }

            } else {
                // An existing favorite is removed and the icon switched back without checking the
                // deletion's result.
                Favorite.delete((MainActivity) getActivity(),
                        0, catalog.getIckindId(),
                        catalog.getIcatalogId());

                ((ImageView) view).setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_favorite_red));
            }
        }
    }

    /**
     * Filtering runs asynchronously, so the empty state is updated in the completion callback. It
     * switches both ways, unlike initData, which only hides content.
     */
    public void filter(String filterStr) {
        Logger.logDebug(logTag, "filter, filterStr=" + filterStr);
        // A fragment the system re-created under another screen has no grid to filter.
        if (adapter == null) return;

        adapter.getFilter().filter(filterStr, new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int count) {
                Logger.logDebug(logTag, "onFilterComplete, result count:"
                        + count);

                // The filtered count decides the empty state; for example a search that leaves 0
                // of 12 catalogs hides the grid and shows the no-information text.
                if (count <= 0) {
                    contentLayout.setVisibility(View.GONE);
                    noInformationText.setVisibility(View.VISIBLE);
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                    noInformationText.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Asks before deleting, and only the positive button does anything; cancel just closes the
     * dialog.
     */
    public void confirmDelete(final Catalog download) {
        new AlertDialog.Builder(getActivity())
                // 删除
                .setMessage(R.string.icatalog_dialog_delete_download)
                // 是
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                //刪除該類別資料
                                SQLiteDatabase database = ((MainActivity) getActivity()).getDatabaseHelper()
                                        .getWritableDatabase();
                                // Removes the download record keyed by the catalog id, so the
                                // catalog drops out of Download.loadAll below.
                                database.delete("DownloadTable", "downloaddata_id =?", new String[]{download.getIcatalogId()});  //資料庫刪除
                                //刪除實體檔案（第一頁以外）
                                int i = 0;
                                Vector<UploadItem> mUploadItems = UploadItem.listByTabFromActivity(((MainActivity) getActivity()), download);
                                for (UploadItem mUploadItem : mUploadItems) {
                                    Logger.logDebug("GETTEST", "in");

                                    // Index 0 is skipped, so the first page file stays on disk; a
                                    // catalog with three pages loses the files of its second and
                                    // third pages.
                                    if (i > 0) {
                                        Logger.logDebug("GETTEST", "Delete_in");
                                        File mfile = mUploadItem.getLocalFile();
                                        if (mfile.exists()) {
                                            mfile.delete();
                                            Logger.logDebug("GETTEST", mfile.getPath() + "");
                                        }
                                    }
                                    i++;
                                }
                                // Rebuilds catalogItems from the remaining downloads, then
                                // refreshes catalogPages and the grid through setGridViewSquare,
                                // which also dismisses the progress dialog.
                                catalogItems = new Vector<Catalog>();
                                Vector<Download> mContentDataList = Download.loadAll(((MainActivity) getActivity()));
                                Vector<Catalog> temp = Catalog.loadByDownloads(((MainActivity) getActivity()), mContentDataList);

                                if (temp.size() > 0) {
                                    for (Catalog catalog : temp) {
                                        catalogItems.add(catalog);
                                    }
                                } else {
                                    contentLayout.setVisibility(View.GONE);
                                    noInformationText.setVisibility(View.VISIBLE);
                                }
                                loadFirstPages();
                                setGridViewSquare();
                            }

                        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Marks the item as downloading, and when a network is connected records the catalog in
     * DownloadTemp and broadcasts a "getDataCatalog" intent carrying it; offline, the icon is
     * restored and a warning shown.
     */
    public void download(Catalog catalog, View view) {
        ConnectivityManager mConnectivityManager;
        mConnectivityManager = (ConnectivityManager) getActivity().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        Vector<DownloadTemp> downloadata = DownloadTemp.loadAll(getActivity());
        // The reminder appears once five or more DownloadTemp rows exist; it does not stop the
        // request, which continues below.
        if (downloadata.size() > 4) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.remind))
                    .setMessage(getString(R.string.remind_download))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
        // Opens a database through DatabaseHelper.create rather than the activity's helper and
        // closes it once the insert path is done.
        SQLiteDatabase db = DatabaseHelper.create(getActivity()).getWritableDatabase();

        ((ImageView) view).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_downloading));
        if (info != null && info.isConnected()) { // 網路有開啟
            ContentValues values = new ContentValues();
            values.put("downloadtemp_id", catalog.getIcatalogId());
            db.insert("DownloadTemp", null, values);
            Logger.logDebug("TESTTEST", "service send1");
            Intent intent = new Intent().setAction("getDataCatalog");
            intent.putExtra("data", catalog);
            Logger.logDebug("TESTTEST", "service send2");
            getActivity().sendBroadcast(intent);
            Logger.logDebug("TESTTEST", "service send3");
        } else {
            ((ImageView) view).setImageDrawable(getActivity().getResources().getDrawable(R.drawable.ic_download));
            AlertDialogs.showAlertDialog(getActivity(),
                    null,
                    getString(R.string.warnning_connect_not));
        }
        db.close();

        // Redraws the grid so item states from the adapter replace the icon set here.
        adapter.notifyDataSetChanged();
    }


    // 廣播接收器
    public class CatalogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only mode 0 reacts; an instance is only registered when dataType is 0.
            if (intent.getAction().equals("catalog_success")
                    && (dataType == 0)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 使GridView元件為方格狀
     */
    public void setGridViewSquare() {
        Logger.logDebug(logTag, "setGridViewSquare start");

        // The stored column setting chooses between larger and smaller squares; "colum_big" gives
        // fewer columns.
        String squareType = settings.getIcatalogColum();
        Logger.logDebug(logTag, "squareType=" + squareType);

        // Portrait or forcePortrait gives 2 columns for "colum_big" and 3 otherwise; landscape
        // gives 3 or 5. For example a setting of anything other than "colum_big" in landscape
        // without forcePortrait yields 5.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                || forcePortrait) {
            Logger.logDebug(logTag, "ORIENTATION_PORTRAIT");

            columnCount = squareType
                    .equals("colum_big") ? 2 : 3;
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Logger.logDebug(logTag, "ORIENTATION_LANDSCAPE");

                columnCount = squareType
                        .equals("colum_big") ? 3
                        : 5;
            }
        }

        Logger.logDebug(logTag, "setGridViewSquare, mCatalogDataList="
                + catalogItems);

        // A new adapter is created on every call from the current catalogItems and catalogPages,
        // replacing any filter applied to the old one.
        adapter = CatalogAdapter.create(getActivity(), this, catalogItems,
                catalogPages, downloadManager, dataType);
        ((MainActivity) getActivity()).dismissProgressDialog();

        // Column count and adapter are applied in a posted Runnable, so they reach the grid after
        // the current callback returns.
        handler.post(new Runnable() {

            @Override
            public void run() {
                catalogGrid.setNumColumns(columnCount);
                catalogGrid.setAdapter(adapter);
            }
        });
    }

    /**
     * Rebuilds the inner layout and reruns the whole setup against the new views. The loading
     * dialog shown here is dismissed by setGridViewSquare at the end of initData. catalogReceiver
     * is already non-null at this point, so it is not registered twice.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        ((MainActivity) getActivity()).showProgressDialog();
        super.onConfigurationChanged(newConfig);
        // Only the wrapper's children are replaced, so the fragment keeps the root view it
        // returned from onCreateView.
        rootLayout.removeAllViews();
        View rootView = LayoutInflater.from(getActivity()).inflate(
                R.layout.frg_catalog, null);
        rootLayout.addView(rootView);

        // The three setup steps are called in the order initData depends on: views and settings
        // first, then data, then listeners on the new views.
        initView(rootLayout);
        initData();
        initListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logDebug(logTag, "onCreateView start");
        ((MainActivity) getActivity()).showProgressDialog();
        // The FrameLayout wrapper lets onConfigurationChanged swap the inflated layout in place
        // without replacing the fragment's root view.
        rootLayout = new FrameLayout(getActivity());
        // Inflated with no parent, so the layout's root parameters are not applied and addView
        // uses the wrapper's defaults.
        View rootView = inflater.inflate(R.layout.frg_catalog, null);
        rootLayout.addView(rootView);

        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        ((MainActivity) getActivity()).showTitleOnly();

        // 解除註冊廣播接收器
        if (catalogReceiver != null) {
            // Unregistering a receiver that is not registered throws, so the reference is cleared
            // after each unregister and checked before it.
            getActivity().unregisterReceiver(catalogReceiver);
            catalogReceiver = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).setRightImage(R.drawable.ic_search);

        // The second header button shows the other layout choice: square_nine while "colum_big" is
        // set, square_four otherwise.
        if (settings.getIcatalogColum().equals(
                "colum_big")) {
            ((MainActivity) getActivity()).setRightSecImage(R.drawable.square_nine);
        } else {
            ((MainActivity) getActivity()).setRightSecImage(R.drawable.square_four);
        }

        // 註冊廣播接收器
        if ((dataType == 0) && (catalogReceiver == null)) {
            IntentFilter filter = new IntentFilter("catalog_success");
            catalogReceiver = new CatalogReceiver();
            getActivity().registerReceiver(catalogReceiver, filter);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // 解除註冊廣播接收器
        if (catalogReceiver != null) {
            getActivity().unregisterReceiver(catalogReceiver);
            catalogReceiver = null;
        }
    }

}
