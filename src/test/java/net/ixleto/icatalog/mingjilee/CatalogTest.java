package net.ixleto.icatalog.mingjilee;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixleto.icatalog.mingjilee.cache.Download;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.fragment.CatalogListFragment;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.HackyViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void kindsShowPictureAndVisibleCount() {
		MainActivity activity = TestHost.home(true);
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);

		ListView list = (ListView) activity.findViewById(R.id.lvSecList);
		assertEquals(Arrays.asList("Pumps", "2"), AppStart.texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("Spare parts", "2"), AppStart.texts(list.getChildAt(1)));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imgPhoto).getVisibility());
	}

	@Test
	public void guestCountsOnlyUnlimitedCatalogs() {
		MainActivity activity = TestHost.home(false);
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);

		ListView list = (ListView) activity.findViewById(R.id.lvSecList);
		assertEquals(Arrays.asList("Spare parts", "1"), AppStart.texts(list.getChildAt(1)));
		list.getChildAt(1).performClick();
		TestHost.settle(1000);
		assertEquals(Arrays.asList("Spare parts list"), titles(activity));
	}

	@Test
	public void kindWithoutVisibleCatalogIsDroppedAndRowsOpenTheirOwnKind() throws Exception {
		TestHost.server.setValue("icatalog", "icatalog_id", "A101", "icatalog_limit", "1");
		TestHost.server.setValue("icatalog", "icatalog_id", "A102", "icatalog_limit", "1");
		MainActivity activity = TestHost.home(false);
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);

		ListView list = (ListView) activity.findViewById(R.id.lvSecList);
		assertEquals(1, list.getCount());
		list.getChildAt(0).performClick();
		TestHost.settle(1000);
		assertEquals("Spare parts", ((TextView) activity.findViewById(R.id.tvToolTitle)).getText().toString());
		assertEquals(Arrays.asList("Spare parts list"), titles(activity));
	}

	@Test
	public void gridShowsCoversTitlesHeartsAndDownloadState() {
		MainActivity activity = openKind(TestHost.home(true), 0);

		assertEquals(Arrays.asList("Pump catalogue 2024", "Accessories"), titles(activity));
		assertEquals(R.drawable.ic_downloaded, icon(cell(activity, 0), R.id.imgCatalogDownload));
		assertEquals(R.drawable.ic_download, icon(cell(activity, 1), R.id.imgCatalogDownload));
		assertEquals(R.drawable.ic_favorite_red, icon(cell(activity, 0), R.id.imgFavorite));
		assertFalse(icon(cell(activity, 1), R.id.imgCatalog) == R.drawable.nodata);

		cell(activity, 1).findViewById(R.id.imgCatalog).performClick();
		TestHost.settle(500);
		assertEquals(activity.getString(R.string.icatalog_no_download), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findFragment("CatalogViewerFragment") == null);
	}

	@Test
	public void downloadFetchesEveryPageAndMarksTheCatalogDownloaded() {
		MainActivity activity = TestHost.home(true);
		TestHost.runStartedServices();
		openKind(activity, 0);

		cell(activity, 1).findViewById(R.id.imgCatalogDownload).performClick();
		assertEquals(R.drawable.ic_downloading, icon(cell(activity, 1), R.id.imgCatalogDownload));
		TestHost.settle(20000);

		assertEquals(R.drawable.ic_downloaded, icon(cell(activity, 1), R.id.imgCatalogDownload));
		assertTrue(pageFile("A102", "a102_p2.png").exists());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(10102));
		assertNull(shadowOf(nm).getNotification(102));
	}

	@Test
	public void downloadOfflineWarnsAndRevertsTheIcon() {
		MainActivity activity = openKind(TestHost.home(true), 0);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);

		cell(activity, 1).findViewById(R.id.imgCatalogDownload).performClick();
		TestHost.settle(500);

		assertEquals(R.drawable.ic_download, icon(cell(activity, 1), R.id.imgCatalogDownload));
		assertEquals(activity.getString(R.string.warnning_connect_not), message(TestHost.dialog()));
	}

	private static MainActivity openKind(MainActivity activity, int row) {
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);
		((ListView) activity.findViewById(R.id.lvSecList)).getChildAt(row).performClick();
		TestHost.settle(1000);
		return activity;
	}

	private static View cell(MainActivity activity, int i) {
		return ((GridView) activity.findViewById(R.id.gvCatalog)).getChildAt(i);
	}

	private static List<String> titles(MainActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.gvCatalog);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
		}
		return titles;
	}

	private static int icon(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static File pageFile(String tab, String pic) {
		return new File(AppPreferences.getStorageDir(), "upload/" + tab + "/" + pic);
	}
}
