/*
 * Shows one tab's list and, where MainActivity's isTableLand() is true, a detail page beside it.
 * The tab is the integer given to newInstance: 0 catalog kinds, 1 video kinds, 2 favorites, 4 QR
 * history. initData creates an empty list for the tab and calls setData, which loads and binds the
 * rows and then picks the detail fragment for the right pane. Item clicks either fill that pane
 * through replaceFrmRight and doReplace, or ask MainActivity to replace the whole page.
 * mOldObjData and the click* fields keep the shown selection so onConfigurationChanged can rebuild
 * the layout and reopen the same detail.
 */
package net.ixleto.icatalog.mingjilee.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import net.ixleto.icatalog.mingjilee.MainActivity;
import net.ixleto.icatalog.mingjilee.R;
import net.ixleto.icatalog.mingjilee.adapter.CatalogListAdapter;
import net.ixleto.icatalog.mingjilee.cache.HistoryItem;
import net.ixleto.icatalog.mingjilee.cache.Kind;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.cache.VideoKind;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.Logger;

public class CatalogListFragment extends BaseFragment implements
		CatalogListAdapter.CatalogItemClickListener {

	/**
	 * Log tag, the runtime class's simple name.
	 */
	private final String tag = getClass().getSimpleName();

	/**
	 * Filled in initData from AppPreferences; only the video tab uses it, passing it to
	 * VideoKind.loadVideoKinds.
	 */
	private Locale locale;

	/**
	 * Outer container created in onCreateView; onConfigurationChanged empties it and inflates
	 * frg_list again, so the layout changes while the fragment's root view stays the same.
	 */
	private FrameLayout flBaseView;
	/**
	 * Right pane found in initView; when the inflated layout has no frmRight it is null and
	 * doReplace does nothing.
	 */
	private FrameLayout mFrmRight;
	private ListView listView;
	private CatalogListAdapter listAdapter;
	/**
	 * Selection to restore, one field per tab kind, set through the setters or copied from
	 * mOldObjData in onConfigurationChanged. setData reads them in the tablet landscape phase, and
	 * while any is non-null replaceFrmRight never skips a replace; only the setters clear them.
	 */
	private Kind clickCatalogCategoryData;
	private VideoKind clickVideoCategoryData;
	private HistoryItem clickQrHistoryData;
	private String clickFavoriteData;
	private Vector<Kind> catalogCategoryDataList;
	private Vector<VideoKind> videoCategoryDataList;
	private Vector<HistoryItem> qrHistoryItemList;
	private Vector<String> favoriteDataList;
	/**
	 * Object last shown in the right pane; replaceFrmRight compares against it to skip reopening
	 * the same item, and setNowSelected(-1) clears it.
	 */
	private Object mOldObjData;
	private TextView tvNoInformation;
	/**
	 * Only 0, 1, 2 and 4 have branches; any other value falls to the defaults, leaving every list
	 * null and the title unchanged.
	 */
	private int tabType;
	/**
	 * Index of the highlighted row, -1 for none; it is also passed to the detail fragments as
	 * their position.
	 */
	private int nowPos = -1;

	/**
	 * Leaves tabType at 0, so an instance made this way shows the catalog tab.
	 */
	public CatalogListFragment() {

	}

	/**
	 * The type is kept only in this field, not in the fragment's arguments Bundle.
	 */
	private CatalogListFragment(int type) {
		this.tabType = type;
	}

	public static CatalogListFragment newInstance(int type) {
		return new CatalogListFragment(type);
	}

	/**
	 * Replaces frmRight's content through the child fragment manager and adds the step to the back
	 * stack, both tagged with the new fragment's simple class name. The pop animations are 0, so
	 * only entering and leaving the pane are animated.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void doReplace(Fragment fragment, int inAnim, int outAnim) {
		Logger.logDebug(tag, "doReplace start");
		if (mFrmRight != null) {
			Logger.logDebug(tag, "mFrmRight != null");
			Logger.logDebug(tag,
					" ((MainActivity)getActivity()).getCurrentFragment()="
							+ ((MainActivity) getActivity()).getCurrentFragment());
			String name = fragment.getClass().getSimpleName();
			FragmentTransaction ft = getChildFragmentManager()
					.beginTransaction();
			ft.setCustomAnimations(inAnim, outAnim, 0, 0);
			ft.replace(R.id.frmRight, fragment, name).addToBackStack(name)
					.commit();

		}
	}

	/**
	 * With no click* field set, an objData equal to mOldObjData means that detail is already
	 * showing, so no transaction is made; for example, tapping the same Kind twice in a row
	 * replaces the pane only once. When objData is null it never equals, so the pane is always
	 * replaced.
	 */
	private void replaceFrmRight(Fragment fragment, Object objData,
			int inAnim, int outAnim) {
		Logger.logDebug(tag, "replaceFrmRight start");
		if (clickCatalogCategoryData == null && clickVideoCategoryData == null
				&& clickQrHistoryData == null && clickFavoriteData == null) {
			if (mOldObjData != null && mOldObjData.equals(objData)) {
				Logger.logDebug(tag,
						"判斷當前頁面不動作, mOldObjData=objData");
				Logger.logDebug(tag, "mOldObjData=" + mOldObjData);
				Logger.logDebug(tag, "objData=" + objData);

			} else {
				Logger.logDebug(tag, "儲存資料, mOldObjData!=objData");
				Logger.logDebug(tag, "mOldObjData=" + mOldObjData);
				Logger.logDebug(tag, "objData=" + objData);
				mOldObjData = objData;
				doReplace(fragment, inAnim, outAnim);
			}
		} else {
			// mOldObjData is updated even when doReplace does nothing because the layout has no
			// right pane.
			mOldObjData = objData;
			doReplace(fragment, inAnim, outAnim);
		}

	}

	/**
	 * 顯示警告的坦窗
	 */
	private void showMessage(String msg) {
		// Dialog with only the message text; callers pass a history entry's raw text when it is
		// neither a known video nor an http link.
		new AlertDialog.Builder(getActivity()).setMessage(msg).show();
	}

	/**
	 * Runs in two phases: load and bind the tab's rows, then, on a tablet in landscape, choose
	 * what the right pane shows; otherwise the selection is cleared.
	 */
	protected void setData() {
		switch (tabType) {
		case 0: // catalog
			catalogCategoryDataList = Kind
					.loadOnline((MainActivity) getActivity());
			// An empty list shows tvNoInformation and hides the list; listAdapter then keeps its
			// earlier value, null on first load, so setNowSelected only logs.
			if (catalogCategoryDataList.size() > 0) {
				listAdapter = CatalogListAdapter.create(getActivity(), this);
				listAdapter.setCatalogs(catalogCategoryDataList);
				listView.setAdapter(listAdapter);
			} else {
				tvNoInformation.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			break;
		case 1: // video
			videoCategoryDataList = VideoKind.loadVideoKinds((MainActivity) getActivity(), locale);
			if (videoCategoryDataList.size() > 0) {
				listAdapter = CatalogListAdapter.create(getActivity(), this);
				listAdapter.setVideos(videoCategoryDataList);
				listView.setAdapter(listAdapter);
			} else {
				tvNoInformation.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			break;
		case 2: // favorite
			// Favorites come from a string array resource and are appended to favoriteDataList;
			// initData builds a new empty Vector before each call, so a rebuild does not double
			// the rows.
			for (String str : Arrays.asList(getResources().getStringArray(
					R.array.favorite_list))) {
				favoriteDataList.add(str);
			}
			listAdapter = CatalogListAdapter.create(getActivity(), this);
			listAdapter.setFavorites(favoriteDataList);
			listView.setAdapter(listAdapter);
			Logger.logDebug(tag, "mListAdt.getCount()=" + listAdapter.getCount());
			Logger.logDebug(tag, "mLvSecList.getVisibility()="
					+ listView.getVisibility());
			Logger.logDebug(tag,
					"mFavoriteDataList=" + favoriteDataList);
			break;
		case 4: // QR code history
			qrHistoryItemList = HistoryItem.listHistory((MainActivity) getActivity());
			if (qrHistoryItemList.size() > 0) {
				listAdapter = CatalogListAdapter.create(getActivity(), this);
				listAdapter.setHistories(qrHistoryItemList);
				listView.setAdapter(listAdapter);
			} else {
				tvNoInformation.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
			((MainActivity) getActivity()).dismissProgressDialog();
			break;

		default:
			break;
		}

		// 平板橫向特殊處理
		if (((MainActivity) getActivity()).isTableLand()) {
			Logger.logDebug(
					tag,
					"(((MainActivity) getActivity()).getCurrentFragment() ="
							+ ((MainActivity) getActivity()).getCurrentFragment());
			Fragment fm = ((MainActivity) getActivity())
					.getCurrentFragment();
			// The tablet landscape phase; fm is the activity's current fragment, not the child in
			// the right pane.
			switch (tabType) {
			case 0:
				Logger.logDebug(tag, "setData, DATA_ICATALOG, mClickCatalogCategoryData="
						+ clickCatalogCategoryData);
				// Restores a clicked kind: the row whose kindId matches is selected, then a
				// CatalogFragment for the clicked kind is opened. If no row matches, nowPos keeps
				// its earlier value.
				if (clickCatalogCategoryData != null) {
					for (int i = 0; i < catalogCategoryDataList.size(); i++) {
						if (catalogCategoryDataList.get(i).getKindId()
								.equals(clickCatalogCategoryData.getKindId())) {
							Logger.logDebug(tag, "setData, DATA_ICATALOG, mNowPos="
									+ nowPos);
							nowPos = i;
							setNowSelected(nowPos);
							break;
						}
					}
					CatalogFragment nFragment = CatalogFragment.newInstance(clickCatalogCategoryData, 0, nowPos, this);
					nFragment.setSearchMode(true);
					nFragment.setForcePortrait(true);

					replaceFrmRight(nFragment, clickCatalogCategoryData, 0, 0);

				} else {
					// With no click, the first kind is opened at index 0 unless the current
					// fragment is already a CatalogFragment of data type 0.
					if (fm instanceof CatalogFragment
							&& ((CatalogFragment) fm).getDataType() == 0) {
						// the catalog page is already shown
					} else if (catalogCategoryDataList.size() > 0) {
						nowPos = 0;
						CatalogFragment nFragment = CatalogFragment.newInstance(catalogCategoryDataList.get(nowPos), 0, nowPos, this);
						nFragment.setSearchMode(true);
						nFragment.setForcePortrait(true);
						replaceFrmRight(nFragment, catalogCategoryDataList.get(0), 0, 0);
					}
				}
				break;
			case 1:
				// 平版特殊處理
				if (clickVideoCategoryData != null) {
					Logger.logDebug(
							tag,
							"平板橫向特殊處理, DATA_IVIDEO, mClickVideoCategoryData != null");

					Logger.logDebug(
							tag,
							"平板橫向特殊處理, DATA_IVIDEO, mVideoCategoryDataList.size()="
									+ videoCategoryDataList.size());

					// Unlike the catalog loop this one has no break, so when several rows share
					// the kindId the last one stays selected.
					for (int i = 0; i < videoCategoryDataList.size(); i++) {
						if (videoCategoryDataList.get(i).getKindId()
								.equals(clickVideoCategoryData.getKindId())) {
							Logger.logDebug(tag,
									"平板橫向特殊處理, DATA_IVIDEO, pos = " + i);
							Logger.logDebug(tag, "setData, DATA_IVIDEO, mNowPos="
									+ nowPos);
							nowPos = i;
							setNowSelected(nowPos);
						}
					}
					// The clicked VideoKind itself is passed, not the matching row from the
					// reloaded list.
					VideoFragment cFragment = VideoFragment.newInstance(clickVideoCategoryData, 0, nowPos, this);
					cFragment.setSkipRefresh(true);
					cFragment.setWideLayout(true);

					replaceFrmRight(cFragment, clickVideoCategoryData, 0, 0);
				} else {
					if (fm instanceof VideoFragment
							&& ((VideoFragment) fm).getDataType() == 0) {
						// the video page is already shown
					} else if (videoCategoryDataList.size() > 0) {
						nowPos = 0;
						VideoFragment nFragment = VideoFragment.newInstance(videoCategoryDataList.get(nowPos), 0, nowPos, this);
						nFragment.setSkipRefresh(true);
						nFragment.setWideLayout(true);
						replaceFrmRight(nFragment, videoCategoryDataList.get(0), 0, 0);
					}
				}
				break;
			case 2:
				// 平板處理
				Logger.logDebug(
						tag,
						"setData, isTableLand(), DATA_FAVORITE, mFavoriteDataList.get(0)="
								+ favoriteDataList.get(0));

				Logger.logDebug(
						tag,
						"mClickFavoriteData = "
								+ clickFavoriteData);
				if (clickFavoriteData != null) {
					Logger.logDebug(
							tag,
							"mClickFavoriteData = "
									+ clickFavoriteData);
					BaseFragment cFragment;
					// The favorite_icatalog string opens a CatalogFragment with data type 1; any
					// other favorite opens a VideoFragment with data type 1. nowPos is kept, not
					// looked up.
					if (clickFavoriteData.equals(getString(R.string.favorite_icatalog))) {
						Logger.logDebug(
								tag,
								"DATA_FAVORITE-mClickFavoriteData=icatalog");

						setNowSelected(nowPos);
						cFragment = CatalogFragment.newInstance(null, 1, nowPos, this);
						((CatalogFragment)cFragment).setSearchMode(true);
						((CatalogFragment)cFragment).setForcePortrait(true);

					} else {
						Logger.logDebug(
								tag,
								"DATA_FAVORITE-mClickFavoriteData!=icatalog");

						setNowSelected(nowPos);
						cFragment = VideoFragment.newInstance(null, 1, nowPos, this);
						((VideoFragment)cFragment).setSkipRefresh(true);
						((VideoFragment)cFragment).setWideLayout(true);
					}
					replaceFrmRight(cFragment, clickFavoriteData, 0, 0);
				} else {
					// With no favorite clicked, a data type 1 CatalogFragment is opened unless one
					// is already current; passing null as objData means replaceFrmRight never
					// skips it.
					if (fm instanceof CatalogFragment
							&& ((CatalogFragment) fm).getDataType() == 1) {
						Logger.logDebug(tag, "DATA_FAVORITE instanceof ICatalogFragment");
					} else {
						Logger.logDebug(tag, "DATA_FAVORITE ! instanceof ICatalogFragment");
						nowPos = 0;
						CatalogFragment nFragment = CatalogFragment.newInstance(null, 1, nowPos, this);
						nFragment.setSearchMode(true);
						nFragment.setForcePortrait(true);

						replaceFrmRight(nFragment, null, 0, 0);
					}
				}
				break;
			case 4:
				// Only the first history item is used; the sid is the text after its last '/', for
				// example "a/b/123" gives "123".
				if (qrHistoryItemList.size() != 0) {
					Uri uri = Uri
							.parse(qrHistoryItemList.get(0).getRaw());

					String qrURLTemp = uri
							.toString();
					String qrSid = qrURLTemp.substring(qrURLTemp
							.lastIndexOf("/") + 1);
					VideoData vdData = VideoData.findBySid(
							(MainActivity) getActivity(), qrSid);

					// A known sid opens VideoCodeFragment and hands the video to MainActivity;
					// otherwise an http link opens WebFragment and a plain text shows a dialog.
					if (vdData != null) {
						VideoCodeFragment vcmFragment = VideoCodeFragment.newInstance();
						vcmFragment.setFullscreen(true);
						if (((MainActivity) getActivity()).getCurrentFragment() instanceof VideoCodeFragment) {
							// the video page is already shown
						} else {
							replaceFrmRight(vcmFragment, qrHistoryItemList.get(0), R.animator.push_right_in, R.animator.push_left_out);
							((MainActivity) getActivity()).setVideoData(vdData);
						}
					} else {
						if (uri.toString().contains("http")) {
							WebFragment cFragment = WebFragment.newInstance(qrHistoryItemList.get(0).getRaw(), getString(R.string.app_name));
							cFragment.setKeepOnBack(true);
							if (((MainActivity) getActivity()).getCurrentFragment() instanceof WebFragment) {
								// the web page is already shown
							} else {
								replaceFrmRight(cFragment, qrHistoryItemList.get(0), R.animator.push_right_in, R.animator.push_left_out);
								setClickQrHistoryData(qrHistoryItemList.get(0));
							}
						} else {
							// 顯示警告
							showMessage(qrHistoryItemList
									.get(0).getRaw());
						}
					}
				}
				break;
			default:
				break;
			}
		} else {
			// Outside tablet landscape nothing is highlighted, and mOldObjData is cleared as well.
			setNowSelected(-1);
		}

	}

	/**
	 * Runs again from onConfigurationChanged, so each rebuild reloads the tab's list from scratch
	 * before setData.
	 */
	@Override
	protected void initData() {

		locale = AppPreferences.getInstance(getActivity()).getLanguage();
		switch (tabType) {
		case 0:
			catalogCategoryDataList = new Vector<Kind>();
			break;
		case 1:
			videoCategoryDataList = new Vector<VideoKind>();
			break;
		case 2:
			favoriteDataList = new Vector<String>();
			break;
		case 4:
			qrHistoryItemList = new Vector<HistoryItem>();
			break;

		default:
			break;
		}

		setData();
	}

	/**
	 * On tablet landscape the favorite opens in the right pane with position 0 for catalog or 1
	 * for video; elsewhere MainActivity replaces the page, passing the current nowPos. Strings
	 * matching neither resource are ignored.
	 */
	@Override
	public void onItemClick(int index, String clickFavoriteData) {
		if (clickFavoriteData.equals(getString(R.string.favorite_icatalog))) {
			if (((MainActivity) getActivity()).isTableLand()) {
				nowPos = 0;
				CatalogFragment cFragment = CatalogFragment.newInstance(null, 1, nowPos, this);
				cFragment.setForcePortrait(true);
				replaceFrmRight(cFragment, clickFavoriteData, R.animator.push_right_in, R.animator.push_left_out);
			} else {
				((MainActivity) getActivity()).replaceFragment(CatalogFragment.newInstance(null, 1, nowPos, this), R.animator.push_right_in, R.animator.push_left_out);
			}
		} else if (clickFavoriteData.equals(getString(R.string.favorite_ivideo))) {
			if (((MainActivity) getActivity()).isTableLand()) {
				nowPos = 1;
				VideoFragment cFragment = VideoFragment.newInstance(null, 1, nowPos, this);
				cFragment.setWideLayout(true);
				replaceFrmRight(cFragment, clickFavoriteData, R.animator.push_right_in, R.animator.push_left_out);
			} else {
				((MainActivity) getActivity()).replaceFragment(VideoFragment.newInstance(null, 1, nowPos, this), R.animator.push_right_in, R.animator.push_left_out);
			}
		}
	}

	/**
	 * On tablet landscape the new CatalogFragment gets the nowPos from before this click, and
	 * index is stored only after the replace; the other branch passes index directly.
	 */
	@Override
	public void onItemClick(int index, Kind catalogCategoryData) {
		if (((MainActivity) getActivity()).isTableLand()) {
			CatalogFragment cFragment = CatalogFragment.newInstance(catalogCategoryData, 0, nowPos, this);
			cFragment.setForcePortrait(true);
			replaceFrmRight(cFragment, catalogCategoryData, R.animator.push_right_in, R.animator.push_left_out);

			nowPos = index;

		} else {
			((MainActivity) getActivity()).replaceFragment(CatalogFragment.newInstance(catalogCategoryData, 0, index, this), R.animator.push_right_in, R.animator.push_left_out);
		}

	}

	/**
	 * Finds the video sid in the raw text. When it holds both "ivideo_sid=" and "&status=Y", those
	 * pieces and "index_i.php?ivideo_sid=" are removed first, so
	 * "x/index_i.php?ivideo_sid=42&status=Y" becomes "x/42" and the sid is "42".
	 */
	@Override
	public void onItemClick(int index, HistoryItem historyItem) {
		Uri uri = Uri.parse(historyItem.getRaw());
		String qrURLTemp = uri.toString();
		if (uri.toString().contains("ivideo_sid=")) {
			if (uri.toString().contains("&status=Y")) {
				qrURLTemp = qrURLTemp.replace("&status=Y", "").replace("index_i.php?ivideo_sid=", "");
			}
		}
		String qrSid = qrURLTemp.substring(qrURLTemp.lastIndexOf("/") + 1);

		VideoData data = VideoData.findBySid((MainActivity) getActivity(), qrSid);

		// On tablet landscape a found video replaces the whole page rather than the right pane;
		// every branch records the item as the QR selection.
		if (((MainActivity) getActivity()).isTableLand()) {
			if (data != null) {
				((MainActivity) getActivity()).replaceFragment(VideoCodeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
				setClickQrHistoryData(historyItem);
				((MainActivity) getActivity()).setVideoData(data);
			} else {
				if (uri.toString().contains("http")) {
					BaseFragment cFragment = WebFragment.newInstance(historyItem.getRaw(), getString(R.string.app_name));
					replaceFrmRight(cFragment, historyItem, R.animator.push_right_in, R.animator.push_left_out);
					setClickQrHistoryData(historyItem);
				} else {
					// 顯示警告
					showMessage(historyItem.getRaw())  ;
					setClickQrHistoryData(historyItem);
				}
			}
		} else {

			// Any NullPointerException in this branch falls back to opening the raw text in a
			// WebFragment.
			try {
				if (data != null) {
					
					((MainActivity) getActivity()).replaceFragment(VideoCodeFragment.newInstance(), R.animator.push_right_in, R.animator.push_left_out);
					((MainActivity) getActivity()).setVideoData(data);

				} else {
					if (uri.toString().contains("http")) {
						((MainActivity) getActivity()).replaceFragment(WebFragment.newInstance(historyItem.getRaw(), getString(R.string.app_name)), R.animator.push_right_in, R.animator.push_left_out);
					} else {

						// 顯示警告
						showMessage(historyItem.getRaw());
					}
				}
			} catch (NullPointerException e) {
				Logger.logError(tag, "NullPointerException e = " + e.toString());

				((MainActivity) getActivity()).replaceFragment(WebFragment.newInstance(historyItem.getRaw(), getString(R.string.app_name)), R.animator.push_right_in, R.animator.push_left_out);

			}

		}
	}

	@Override
	public void onItemClick(int index, VideoKind videoCategoryData) {
		if (((MainActivity) getActivity()).isTableLand()) {
			VideoFragment cFragment = VideoFragment.newInstance(videoCategoryData, 0, nowPos, this);
			cFragment.setWideLayout(true);
			replaceFrmRight(cFragment, videoCategoryData, R.animator.push_right_in, R.animator.push_left_out);

			nowPos = index;
		} else {
			((MainActivity) getActivity()).replaceFragment(VideoFragment.newInstance(videoCategoryData, 0, index, this), R.animator.push_right_in, R.animator.push_left_out);
		}

	}

	@Override
	protected void initView(View view) {
		Logger.logDebug(tag, "initView start");

		((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_setting));
		((MainActivity) getActivity()).showActionBar();

		listView = (ListView) view.findViewById(R.id.lvSecList);
		tvNoInformation = (TextView) view.findViewById(R.id.tvNoInformation);

		
		Logger.logDebug(tag, "((MainActivity) getActivity()).getCurrentFragment()="
						+ ((MainActivity) getActivity()).getCurrentFragment());
		
		// Null in layouts that have no right pane; doReplace checks for that.
		mFrmRight = (FrameLayout) view.findViewById(R.id.frmRight);
		switch (((MainActivity) getActivity()).getTextSizeLevel()) {
		case 0: // small
			tvNoInformation.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
					R.dimen.tx_main_size_small));
			break;
		case 1: // normal
			tvNoInformation.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
					R.dimen.tx_main_size_nomal));
			break;
		case 2: // large
			tvNoInformation.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
					R.dimen.tx_main_size_large));
			break;
		default:
			break;
		}

		switch (tabType) {
		case 0:
			((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_icatalog));

			break;
		case 1:
			((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_ivideo));
			break;
		case 2:
			((MainActivity) getActivity()).setTitleText(getString(R.string.slide_title_favorite));
			break;
		case 4:
			((MainActivity) getActivity()).setTitleText(getString(R.string.title_qrcode_history));
			break;

		default:
			break;
		}
	}

	/**
	 * Lets callers set or clear the object replaceFrmRight compares against.
	 */
	public void setOldObjData(Object objData) {
		mOldObjData = objData;
	}

	public void setClickFavoriteData(String objData) {
		Logger.logDebug(tag, "setClickFavoriteData clickFavoriteData=" + objData);
		clickFavoriteData = objData;
	}

	public void setClickCatalogCategoryData(Kind objData) {
		clickCatalogCategoryData = objData;
	}

	public void setClickQrHistoryData(HistoryItem objData) {
		Logger.logDebug(tag, "setClickQrHistoryData clickQrHistoryData=" + objData);
		clickQrHistoryData = objData;
	}

	public void setClickVideoCategoryData(VideoKind objData) {
		clickVideoCategoryData = objData;
	}

	@Override
	protected void initListeners() {
	}

	/**
	 * Stores pos and pushes it to the adapter, refreshing the rows when one exists. Passing -1
	 * also clears mOldObjData, so the next replaceFrmRight call is never skipped as a repeat.
	 */
	public void setNowSelected(int pos) {
		Logger.logDebug(tag, "setNowSelected start, pos = " + pos);
		nowPos = pos;
		if (pos == -1) {
			mOldObjData = null;
		}
		if (listAdapter != null) {
			Logger.logDebug(tag, "mListAdt != null");
			listAdapter.setSelectedPosition(pos);
			listAdapter.notifyDataSetChanged();
		} else {
			Logger.logDebug(tag, "mListAdt == null");
		}

	}

	public int getType() {
		return tabType;
	}

	public Vector<VideoKind> getVideoCategoryDataList() {
		return videoCategoryDataList;
	}

	public Vector<Kind> getCatalogCategoryDataList() {
		return catalogCategoryDataList;
	}

	/**
	 * Copies mOldObjData into the click* field matching its runtime type, then rebuilds the view
	 * and data so setData reopens that detail in the new layout. In portrait, when the right
	 * pane's width reads 0, MainActivity pops back by this class's simple name.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		((MainActivity) getActivity()).showTitleOnly();
		if(mOldObjData instanceof Kind){
			Logger.logDebug(tag, "onConfigurationChanged, mOldObjData instanceof CatalogCategoryData");
			clickCatalogCategoryData = (Kind)mOldObjData;
		}else if(mOldObjData instanceof VideoKind){
			Logger.logDebug(tag, "onConfigurationChanged, mOldObjData instanceof VideoCategoryData");
			clickVideoCategoryData = (VideoKind)mOldObjData;
		}else if(mOldObjData instanceof HistoryItem){
			Logger.logDebug(tag, "onConfigurationChanged, mOldObjData instanceof QrHistoryData");
			clickQrHistoryData = (HistoryItem)mOldObjData;
		}else if(mOldObjData instanceof String){
			Logger.logDebug(tag, "onConfigurationChanged, mOldObjData instanceof String");
			clickFavoriteData = (String)mOldObjData;
		}
		
		// The fresh frg_list goes into the same container, and initView is given the container so
		// findViewById searches the new content.
		flBaseView.removeAllViews();
		// 使用當前的flBaseView代替
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.frg_list, null);
		flBaseView.addView(view);

		// 初始化布局元素
		initView(flBaseView);
		// 初始化数据
		initData();
		initListeners();
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				&& mFrmRight.getWidth() == 0) {

			((MainActivity) getActivity()).popBackByTag(CatalogListFragment.class.getSimpleName());

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Wrapping frg_list in a plain FrameLayout gives onConfigurationChanged a fixed root whose
		// children it can swap.
		flBaseView = new FrameLayout(getActivity());

		View view = inflater.inflate(R.layout.frg_list, null);
		flBaseView.addView(view);

		return flBaseView;
	}

	@Override
	public void onDestroyView() {
		((MainActivity) getActivity()).showTitleOnly();
		super.onDestroyView();
	}

}
