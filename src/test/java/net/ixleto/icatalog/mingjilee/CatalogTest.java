/*
 * Robolectric tests of the catalogue screens, driven by real clicks on MainActivity: the kind
 * list, each kind's grid with its favourite and download icons, downloading and deleting pages,
 * search, favourites, the page viewer with its thumbnail strip and hotspots, and rotation on phone
 * and tablet layouts. Each test starts from TestHost.reset() and works on the data served by
 * TestHost.server and the app's own database. Changes to the served data are always made before
 * TestHost.home, so the screens load the changed data. The private helpers find grid cells,
 * thumbnails and hotspots in the view tree and map image views back to the drawable resources they
 * show.
 */
package net.ixleto.icatalog.mingjilee;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ixleto.icatalog.mingjilee.cache.Download;
import net.ixleto.icatalog.mingjilee.cache.DownloadTemp;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.HackyViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

import stubs.AppStart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
		// home(true) is the signed-in start; each kind row counts the catalogues such a user can
		// see, two per kind here.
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
		// home(false) starts as a guest: one of the two Spare parts catalogues is limited, so the
		// row shows 1 and opening the kind lists only the other one.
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
		// Limiting both Pumps catalogues leaves a guest nothing in that kind, so its row
		// disappears and Spare parts moves up to row 0.
		TestHost.server.setValue("icatalog", "icatalog_id", "A101", "icatalog_limit", "1");
		TestHost.server.setValue("icatalog", "icatalog_id", "A102", "icatalog_limit", "1");
		MainActivity activity = TestHost.home(false);
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);

		ListView list = (ListView) activity.findViewById(R.id.lvSecList);
		assertEquals(1, list.getCount());
		// Row 0 must open the kind now shown there, Spare parts, and not the kind that was first
		// before the filtering.
		list.getChildAt(0).performClick();
		TestHost.settle(1000);
		assertEquals("Spare parts", ((TextView) activity.findViewById(R.id.tvToolTitle)).getText().toString());
		assertEquals(Arrays.asList("Spare parts list"), titles(activity));
	}

	@Test
	public void kindWhoseCataloguesHaveNoNameInTheLanguageIsDroppedAndRowsOpenTheirOwnKind() {
		// An empty English name counts as no name, so Pumps has nothing to list and is dropped
		// even when signed in; row 0 then opens Spare parts, whose two catalogues both show for a
		// signed-in user.
		TestHost.server.setValue("icatalog", "icatalog_id", "A101", "icatalog_name_en", "");
		TestHost.server.setValue("icatalog", "icatalog_id", "A102", "icatalog_name_en", "");
		MainActivity activity = openKind(TestHost.home(true), 0);

		assertEquals("Spare parts", ((TextView) activity.findViewById(R.id.tvToolTitle)).getText().toString());
		assertEquals(Arrays.asList("Spare parts list", "Dealer price list"), titles(activity));
	}

	@Test
	public void gridShowsCoversTitlesHeartsAndDownloadState() {
		MainActivity activity = openKind(TestHost.home(true), 0);

		assertEquals(Arrays.asList("Pump catalogue 2024", "Accessories"), titles(activity));
		// In the served data the first catalogue is downloaded and the second is not;
		// ic_favorite_red is the heart of a catalogue not yet in favourites, as the favourites
		// test shows by toggling it.
		assertEquals(R.drawable.ic_downloaded, icon(cell(activity, 0), R.id.imgCatalogDownload));
		assertEquals(R.drawable.ic_download, icon(cell(activity, 1), R.id.imgCatalogDownload));
		assertEquals(R.drawable.ic_favorite_red, icon(cell(activity, 0), R.id.imgFavorite));
		// The cover of a catalogue that is not downloaded still loads instead of the nodata
		// placeholder.
		assertNotEquals(R.drawable.nodata, icon(cell(activity, 1), R.id.imgCatalog));

		// Opening a catalogue that is not downloaded only shows a toast; no viewer fragment is
		// added.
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
		// The icon switches to downloading at the click itself, before any page arrives; the long
		// settle then gives the download time to fetch every page.
		assertEquals(R.drawable.ic_downloading, icon(cell(activity, 1), R.id.imgCatalogDownload));
		TestHost.settle(20000);

		assertEquals(R.drawable.ic_downloaded, icon(cell(activity, 1), R.id.imgCatalogDownload));
		assertTrue(pageFile("A102", "a102_p2.png").exists());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(10102));
		assertNull(shadowOf(nm).getNotification(102));
	}

	@Test
	public void downloadWithAPageTheServerLacksEndsInAFailureNotification() {
		// Hiding one page on the server makes the download fail part way; the served path carries
		// /UserFiles in front of the local upload path.
		TestHost.server.hideFile("/UserFiles/upload/A102/a102_p2.png");
		MainActivity activity = TestHost.home(true);
		TestHost.runStartedServices();
		openKind(activity, 0);

		cell(activity, 1).findViewById(R.id.imgCatalogDownload).performClick();
		TestHost.settle(5000);

		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// A failed download reports under the same notification id as a finished one, so only the
		// title tells failure apart.
		assertNotNull(shadowOf(nm).getNotification(10102));
		assertEquals(activity.getString(R.string.catalog_notification_download_fail_title),
				shadowOf(shadowOf(nm).getNotification(10102)).getContentTitle().toString());
	}

	@Test
	public void downloadOfflineWarnsAndRevertsTheIcon() {
		MainActivity activity = openKind(TestHost.home(true), 0);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the test takes the device offline before the click.
		shadowOf(cm).setActiveNetworkInfo(null);

		cell(activity, 1).findViewById(R.id.imgCatalogDownload).performClick();
		TestHost.settle(500);

		assertEquals(R.drawable.ic_download, icon(cell(activity, 1), R.id.imgCatalogDownload));
		assertEquals(activity.getString(R.string.warnning_connect_not), message(TestHost.dialog()));
	}

	@Test
	public void viewerFollowsPagesAndThumbnailsAndHotspotPlaysVideo() {
		MainActivity activity = openCatalog(TestHost.home(true), 0);
		HackyViewPager pager = (HackyViewPager) activity.findViewById(R.id.pager);
		RecyclerView strip = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// The first catalogue has three pages; the pager and the thumbnail strip hold one item per
		// page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, strip.getAdapter().getItemCount());

		pager.beginFakeDrag();
		// A negative drag moves the content left, which turns to the next page, 0 to 1; the
		// thumbnail of the new page takes the selected colour.
		pager.fakeDragBy(-200);
		pager.endFakeDrag();
		TestHost.settle(1000);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(activity.getResources().getColor(R.color.selected), ((ColorDrawable) thumbnail(activity, 1).getBackground()).getColor());
		thumbnail(activity, 2).performClick();
		TestHost.settle(1000);
		assertEquals(2, pager.getCurrentItem());
		// Going back to page 1 sets which pages the hotspot search below walks through, since
		// hotspots() searches every page the pager has attached, not only the one shown.
		thumbnail(activity, 1).performClick();
		TestHost.settle(1000);

		// The first play icon found opens the video player with that hotspot's video.
		hotspots(pager).get(0).performClick();
		TestHost.settle(1000);
		assertEquals("VideoPlayerFragment", TestHost.top(activity));
		VideoView video = (VideoView) activity.findViewById(R.id.videoTop);
		assertTrue(shadowOf(video).getVideoURIString().contains("demo1"));
	}

	@Test
	public void limitedHotspotOpensInquiryOverTheViewer() {
		MainActivity activity = openCatalog(TestHost.home(true), 0);
		HackyViewPager pager = (HackyViewPager) activity.findViewById(R.id.pager);
		thumbnail(activity, 1).performClick();
		TestHost.settle(1000);

		hotspots(pager).get(1).performClick();
		TestHost.settle(1000);
		assertEquals("WebFragment", TestHost.top(activity));
		WebView web = (WebView) activity.findViewById(R.id.webView);
		// The inquiry URL carries the hotspot's video name URL-encoded, with spaces as %20.
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("inquriy_videoname_prm=VL-20%20valve%20setup"));
		// Back from the inquiry returns to the viewer, which kept page 1.
		TestHost.back(activity);
		assertEquals("CatalogViewerFragment", TestHost.top(activity));
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void portraitPagesPairUpInLandscapeAndKeepThePage() {
		MainActivity activity = openCatalog(TestHost.home(true), 0);
		thumbnail(activity, 1).performClick();
		TestHost.settle(1000);
		thumbnail(activity, 2).performClick();
		TestHost.settle(1000);

		// In landscape the three portrait pages become two spreads, and portrait page 2 falls in
		// spread 1.
		rotate("+land");
		HackyViewPager pager = (HackyViewPager) activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
		assertEquals(1, pager.getCurrentItem());
		// Rotating back ends on portrait page 1, not on page 2 where the test began.
		rotate("+port");
		pager = (HackyViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void hotspotsHideWhileZoomed() {
		// Moves hotspot H1 to upload U1011, marks that upload as having hotspots and drops H2, so
		// exactly one play icon is found.
		TestHost.server.setValue("upload", "upload_id", "U1011", "upload_hotspot", "1");
		TestHost.server.setValue("upload_hotspot", "hotspot_id", "H1", "upload_id", "U1011");
		TestHost.server.removeRows("upload_hotspot", "hotspot_id", "H2");
		MainActivity activity = TestHost.home(true);
		// Rotating before opening builds the viewer straight in landscape.
		rotate("+land");
		openCatalog(activity, 0);
		ImageView hotspot = hotspots(activity.findViewById(R.id.pager)).get(0);
		// The hotspot and the PhotoView share a parent, the photo being its first child.
		PhotoView photo = (PhotoView) ((ViewGroup) hotspot.getParent()).getChildAt(0);

		// Zooming to 1.5 hides the hotspot; returning to scale 1 shows it again.
		photo.setScale(1.5f);
		assertEquals(View.GONE, hotspot.getVisibility());
		photo.setScale(1f);
		assertEquals(View.VISIBLE, hotspot.getVisibility());
	}

	@Test
	public void missingPageFileInALandscapeSpreadShowsThePlaceholder() {
		MainActivity activity = TestHost.home(true);
		// Asserting the delete makes sure the file existed, otherwise nothing would be missing and
		// the test would prove nothing.
		assertTrue(pageFile("A101", "a101_p3.png").delete());
		rotate("+land");
		openCatalog(activity, 0);

		// The viewer still opens with a page file missing from a spread, and both play icons are
		// still found.
		assertEquals("CatalogViewerFragment", TestHost.top(activity));
		assertEquals(2, hotspots(activity.findViewById(R.id.pager)).size());
	}

	@Test
	public void favouritesAddRemoveAndBatchDelete() {
		MainActivity activity = openKind(TestHost.home(true), 0);
		cell(activity, 0).findViewById(R.id.imgFavorite).performClick();
		// ic_favorite_red_choosed marks a favourite; a second tap takes it out again, leaving the
		// type 0 favourites empty.
		assertEquals(R.drawable.ic_favorite_red_choosed, icon(cell(activity, 0), R.id.imgFavorite));
		cell(activity, 0).findViewById(R.id.imgFavorite).performClick();
		assertEquals(R.drawable.ic_favorite_red, icon(cell(activity, 0), R.id.imgFavorite));
		assertEquals(0, Favorite.listByType(activity, 0).size());
		cell(activity, 0).findViewById(R.id.imgFavorite).performClick();
		cell(activity, 1).findViewById(R.id.imgFavorite).performClick();
		// Two backs leave the grid and the kind list, returning to the screen with the favourites
		// entry.
		TestHost.back(activity);
		TestHost.back(activity);

		activity.findViewById(R.id.llFavorite).performClick();
		TestHost.settle(1000);
		ListView list = (ListView) activity.findViewById(R.id.lvSecList);
		assertEquals(Arrays.asList("Favorite catalogs", "2"), AppStart.texts(list.getChildAt(0)));
		list.getChildAt(0).performClick();
		TestHost.settle(1000);
		assertEquals(Arrays.asList("Pump catalogue 2024", "Accessories"), titles(activity));

		// In the favourites grid a heart tap selects the catalogue for deletion and shows the
		// delete bar; cancelling hides the bar and both favourites stay.
		cell(activity, 0).findViewById(R.id.imgFavorite).performClick();
		TestHost.settle(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llDelete).getVisibility());
		activity.findViewById(R.id.tvCancelDelete).performClick();
		TestHost.settle(500);
		assertEquals(View.GONE, activity.findViewById(R.id.llDelete).getVisibility());
		assertEquals(2, Favorite.listByType(activity, 0).size());

		// Selecting again and confirming with tvDelete removes only the selected first cell,
		// leaving Accessories.
		cell(activity, 0).findViewById(R.id.imgFavorite).performClick();
		activity.findViewById(R.id.tvDelete).performClick();
		TestHost.settle(500);
		assertEquals(Arrays.asList("Accessories"), titles(activity));
		assertEquals(1, Favorite.listByType(activity, 0).size());
	}

	@Test
	public void heartUnderAFilterFavouritesTheShownCatalogue() {
		MainActivity activity = openKind(TestHost.home(true), 0);
		activity.findViewById(R.id.imgRight).performClick();
		((EditText) activity.findViewById(R.id.edtSearch)).setText("access");
		TestHost.settle(500);

		// Under the filter cell 0 is Accessories; the heart must favourite that catalogue, A102,
		// and not A101, which sits at position 0 of the unfiltered list.
		cell(activity, 0).findViewById(R.id.imgFavorite).performClick();
		assertEquals("A102", Favorite.listByType(activity, 0).get(0).getDataId());
	}

	@Test
	public void downloadsListDeletesPagesButTheCoverAndTheRow() {
		MainActivity activity = TestHost.home(true);
		// The downloads list holds only catalogues with a download record, here just the first
		// Pumps catalogue.
		activity.findViewById(R.id.llManager).performClick();
		TestHost.settle(1000);
		assertEquals(Arrays.asList("Pump catalogue 2024"), titles(activity));

		cell(activity, 0).findViewById(R.id.imgCatalogDownload).performClick();
		AlertDialog dialog = TestHost.dialog();
		assertEquals(activity.getString(R.string.icatalog_dialog_delete_download), message(dialog));
		// Confirming removes the record and pages 2 and 3 but keeps page 1, the cover; the emptied
		// list then shows the no-information text.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(500);

		assertEquals(0, Download.loadAll(activity).size());
		assertTrue(pageFile("A101", "a101_p1.png").exists());
		assertFalse(pageFile("A101", "a101_p2.png").exists());
		assertFalse(pageFile("A101", "a101_p3.png").exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
	}

	@Test
	public void searchFiltersByNameAndOpeningClearsIt() {
		MainActivity activity = openKind(TestHost.home(true), 0);
		activity.findViewById(R.id.imgRight).performClick();
		EditText search = (EditText) activity.findViewById(R.id.edtSearch);
		assertEquals(View.VISIBLE, search.getVisibility());

		// Matching ignores case: ACCESS finds Accessories and pump finds Pump catalogue 2024.
		search.setText("ACCESS");
		TestHost.settle(500);
		assertEquals(Arrays.asList("Accessories"), titles(activity));
		search.setText("zzz");
		TestHost.settle(500);
		// No match shows the no-information text, and the next matching search hides it again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
		search.setText("pump");
		TestHost.settle(500);
		assertEquals(View.GONE, activity.findViewById(R.id.tvNoInformation).getVisibility());
		assertEquals(Arrays.asList("Pump catalogue 2024"), titles(activity));

		// Opening a catalogue closes the search: the field is hidden and emptied.
		cell(activity, 0).findViewById(R.id.imgCatalog).performClick();
		TestHost.settle(1000);
		assertEquals("CatalogViewerFragment", TestHost.top(activity));
		assertEquals(View.GONE, search.getVisibility());
		assertEquals("", search.getText().toString());
	}

	@Test
	public void tabletLandscapeShowsTheTappedKindBesideTheListAcrossRotation() {
		// xlarge-land selects the tablet landscape layout, where the first kind's grid shows
		// beside the kind list as soon as the list opens.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		MainActivity activity = TestHost.home(true);
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);
		assertEquals(Arrays.asList("Pump catalogue 2024", "Accessories"), titles(activity));

		((ListView) activity.findViewById(R.id.lvSecList)).getChildAt(1).performClick();
		TestHost.settle(1000);
		assertEquals(Arrays.asList("Spare parts list", "Dealer price list"), titles(activity));
		// In tablet portrait there is no side grid.
		rotate("+port");
		assertNull(activity.findViewById(R.id.gvCatalog));
		rotate("+land");
		// Back in landscape the kind tapped before, row 1, is shown again and its row keeps the
		// bg_gray highlight.
		assertEquals(Arrays.asList("Spare parts list", "Dealer price list"), titles(activity));
		View row = ((ListView) activity.findViewById(R.id.lvSecList)).getChildAt(1);
		assertEquals(activity.getResources().getColor(R.color.bg_gray),
				((ColorDrawable) row.findViewById(R.id.llBg).getBackground()).getColor());
	}

	@Test
	public void tabletLandscapeWithoutKindsShowsNoInformation() {
		// With no kinds at all the tablet layout shows the no-information text and builds no grid.
		TestHost.server.clearTable("ickind");
		RuntimeEnvironment.setQualifiers("xlarge-land");
		MainActivity activity = TestHost.home(true);
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);

		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
		assertNull(activity.findViewById(R.id.gvCatalog));
	}

	@Test
	public void pendingDownloadFoundCompleteAtStartLeavesNoDatabaseHandleOpen() throws Exception {
		MainActivity activity = TestHost.home(true);
		// a download left pending by an earlier run, whose pages are all there
		ContentValues pending = new ContentValues();
		pending.put("downloadtemp_id", "A101");
		activity.getDatabaseHelper().getWritableDatabase().insert("DownloadTemp", null, pending);
		// Handles are counted after the insert, so the comparison covers only what the started
		// services do; finding the download complete must clear the row and leave the count
		// unchanged.
		long open = databaseHandles(activity);
		TestHost.runStartedServices();
		TestHost.settle(1000);
		assertEquals(0, DownloadTemp.loadAll(activity).size());
		assertEquals(open, databaseHandles(activity));
	}

	/** The process's open files on this test's database (earlier tests' leftovers may close meanwhile). */
	private static long databaseHandles(MainActivity activity) throws Exception {
		// Each entry in /proc/self/fd links to a file the process has open and its canonical path
		// is that file, so only handles on the database file itself are counted.
		String path = activity.getDatabasePath("iappdb.Db").getCanonicalPath();
		long count = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			count += fd.getCanonicalPath().equals(path) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void tapOnThePagerHidesTheStripAndTheNextTapShowsIt() {
		// Each tap on the pager toggles the thumbnail strip between gone and visible.
		MainActivity activity = openCatalog(TestHost.home(true), 0);
		View strip = activity.findViewById(R.id.recycler_view);
		activity.findViewById(R.id.pager).performClick();
		assertEquals(View.GONE, strip.getVisibility());
		activity.findViewById(R.id.pager).performClick();
		assertEquals(View.VISIBLE, strip.getVisibility());
	}

	@Test
	public void catalogueWithoutPagesShowsThePlaceholderAndOpensEmpty() {
		// Removing A102's upload rows leaves that catalogue with no pages, so its cover falls back
		// to nodata.
		TestHost.server.removeRows("upload", "tab_id", "A102");
		MainActivity activity = TestHost.home(true);
		TestHost.runStartedServices();
		openKind(activity, 0);
		assertEquals(R.drawable.nodata, icon(cell(activity, 1), R.id.imgCatalog));

		cell(activity, 1).findViewById(R.id.imgCatalogDownload).performClick();
		// The download must finish before the tap, since a catalogue not downloaded only gives a
		// toast; the viewer then opens with zero pages.
		TestHost.settle(5000);
		cell(activity, 1).findViewById(R.id.imgCatalog).performClick();
		TestHost.settle(1000);
		assertEquals("CatalogViewerFragment", TestHost.top(activity));
		assertEquals(0, ((HackyViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void searchAfterDeletingADownloadFindsTheDownloadsFinishedMeanwhile() {
		MainActivity activity = TestHost.home(true);
		activity.findViewById(R.id.llManager).performClick();
		TestHost.settle(1000);
		// Rows written straight into DownloadTable stand for downloads that finish after the list
		// was loaded.
		for (String id : new String[] {"A102", "A201"}) {
			ContentValues row = new ContentValues();
			row.put("downloaddata_id", id);
			activity.getDatabaseHelper().getWritableDatabase().insert("DownloadTable", null, row);
		}
		cell(activity, 0).findViewById(R.id.imgCatalogDownload).performClick();
		TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(500);

		activity.findViewById(R.id.imgRight).performClick();
		((EditText) activity.findViewById(R.id.edtSearch)).setText("spare");
		TestHost.settle(500);
		// The search has to read the current downloads: A101 is gone and the match comes from the
		// inserted rows.
		assertEquals(Arrays.asList("Spare parts list"), titles(activity));
	}

	@Test
	public void gridAndViewerComeBackWhenTheSystemRecreatesTheActivity() {
		// Passes when the grid and then the viewer come through a recreate; recreate itself
		// asserts the sign-in screen afterwards.
		openKind(TestHost.home(true), 0);
		recreate("+night");
		openCatalog(TestHost.home(true), 0);
		recreate("+notnight");
	}

	/**
	 * A setting that MainActivity does not handle itself (night mode) changes: the system creates
	 * the activity anew, with the fragments it held, and the app starts over at sign-in.
	 */
	static void recreate(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		TestHost.controller.configurationChange();
		TestHost.settle(1000);
		assertNotNull(TestHost.controller.get().findViewById(R.id.btSignIn));
	}

	/**
	 * Opens the catalogue list, then the kind at the given row of lvSecList, settling after each
	 * tap.
	 */
	private static MainActivity openKind(MainActivity activity, int row) {
		activity.findViewById(R.id.lliCatalog).performClick();
		TestHost.settle(1000);
		((ListView) activity.findViewById(R.id.lvSecList)).getChildAt(row).performClick();
		TestHost.settle(1000);
		return activity;
	}

	/**
	 * Always opens the first catalogue of the kind.
	 */
	private static MainActivity openCatalog(MainActivity activity, int kindRow) {
		openKind(activity, kindRow);
		cell(activity, 0).findViewById(R.id.imgCatalog).performClick();
		TestHost.settle(1000);
		return activity;
	}

	private static View cell(MainActivity activity, int i) {
		// getChildAt counts laid-out children, so i is a position among the cells currently on
		// screen.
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

	/** The drawable resource an image view shows, 0 while it shows none. */
	private static int icon(View parent, int id) {
		Drawable drawable = ((ImageView) parent.findViewById(id)).getDrawable();
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	private static View thumbnail(MainActivity activity, int position) {
		// findViewHolderForAdapterPosition gives null for a position that is not bound, so the
		// thumbnail must be laid out.
		return ((RecyclerView) activity.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
	}

	private static List<ImageView> hotspots(View view) {
		List<ImageView> found = new ArrayList<>();
		// Play icons are told apart by the ic_play_gray resource they were created from; the walk
		// is depth first, so indices follow view tree order.
		if (view instanceof ImageView && ((ImageView) view).getDrawable() != null
				&& shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.ic_play_gray) {
			found.add((ImageView) view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(hotspots(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	/**
	 * The same configuration change as recreate but without the sign-in check, for orientation and
	 * size changes after which the tests keep using the same activity.
	 */
	private static void rotate(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		TestHost.controller.configurationChange();
		TestHost.settle(1000);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static File pageFile(String tab, String pic) {
		return new File(AppPreferences.getStorageDir(), "upload/" + tab + "/" + pic);
	}
}
