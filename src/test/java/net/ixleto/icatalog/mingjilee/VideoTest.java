/*
 * Drives the iVideo screens of MainActivity under Robolectric against ApiServer data that
 * TestHost.reset renews for every test. Tests that change server rows do so before the activity
 * starts, so that the app's first data update reads the changed rows. Each test reaches its screen
 * through the helpers at the bottom: videos goes Home, opens iVideo from the slide menu and taps
 * the first kind; play taps a grid thumbnail; player and video find the VideoPlayerFragment and
 * its VideoView. Downloads go through ShadowDownloadManagerStandIn and need runStartedServices
 * first. await polls the looper wherever a fixed settle might end too early.
 */
package net.ixleto.icatalog.mingjilee;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import net.ixleto.icatalog.mingjilee.cache.DownloadVideo;
import net.ixleto.icatalog.mingjilee.cache.Favorite;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.fragment.CatalogListFragment;
import net.ixleto.icatalog.mingjilee.fragment.UpdateFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoCodeFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoPlayerFragment;
import net.ixleto.icatalog.mingjilee.fragment.WebFragment;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.AppStart;
import stubs.ShadowDownloadManagerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video jobs from MainActivity, on the server stand-in's data; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * The stream URL the player gets for the first grid item (V101) while that video is not
	 * downloaded.
	 */
	static final String STREAM_V101 = "http://files.example/UserFiles/mp4/mingjilee/en/demo1_500.mp4";
	/**
	 * The link that both the share text and the QR dialog are expected to carry for the first grid
	 * item.
	 */
	static final String INDEX_MJ11 = "http://video.mingjilee.example/index_i.php?ivideo_sid=MJ11&status=Y";

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void kindsOpenTheirVideos() {
		// V301 is removed so that the kinds list holds exactly the texts asserted below.
		TestHost.server.removeRows("ivideo", "ivideo_id", "V301");
		MainActivity activity = TestHost.home(true);
		menu(activity, R.string.slide_title_ivideo);
		ListView kinds = (ListView) activity.findViewById(R.id.lvSecList);
		// AppStart.texts collects the texts under the view in on-screen order, so the assertion
		// checks both content and order.
		assertEquals(Arrays.asList("Product videos", "2"), AppStart.texts(kinds));

		kinds.getChildAt(0).performClick();
		TestHost.settle(1500);
		assertEquals("Product videos", ((TextView) activity.findViewById(R.id.tvToolTitle)).getText().toString());
		// A row shows title, model, then duration and size: three spaces between duration and
		// size, two spaces after the size.
		assertEquals(Arrays.asList("MP-100 pump demo", "MP-100", "00:42   2KB  "), AppStart.texts(item(activity, 0)));
		assertEquals(Arrays.asList("VL-20 valve setup", "VL-20", "01:05   2KB  "), AppStart.texts(item(activity, 1)));
		// The first video shows the download icon. The second, limited video shows the ban icon
		// instead.
		assertEquals(R.drawable.ic_download, icon(item(activity, 0).findViewById(R.id.imgDownload)));
		assertEquals(R.drawable.ban, icon(item(activity, 1).findViewById(R.id.imgDownload)));
		assertEquals(R.drawable.ic_favorite_red, icon(item(activity, 0).findViewById(R.id.imgFavorite)));
		// The thumbnail must be a loaded bitmap, not the nodata placeholder resource.
		assertTrue(((ImageView) item(activity, 0).findViewById(R.id.imgVideo)).getDrawable() instanceof BitmapDrawable);
		assertNotEquals(R.drawable.nodata, icon(item(activity, 0).findViewById(R.id.imgVideo)));
		assertEquals(View.GONE, activity.findViewById(R.id.tvNoInformation).getVisibility());
	}

	@Test
	public void rowsShowSizesOfTwoGigabytesAndLeaveOutAnEmptySize() {
		// 3221225472 bytes is 3 × 1024³ and is shown as 3GB. The value is above Integer.MAX_VALUE
		// (2147483647), so the test covers sizes outside the int range.
		TestHost.server.setValue("ivideo", "ivideo_id", "V101", "ivideo_size", "3221225472");
		// With an empty size the row ends at the duration, with no separator spaces after it.
		TestHost.server.setValue("ivideo", "ivideo_id", "V201", "ivideo_size", "");
		MainActivity activity = videos(true);
		assertEquals(Arrays.asList("MP-100 pump demo", "MP-100", "00:42   3GB  "), AppStart.texts(item(activity, 0)));
		assertEquals(Arrays.asList("VL-20 valve setup", "VL-20", "01:05"), AppStart.texts(item(activity, 1)));
	}

	@Test
	public void columnButtonSwitchesGridAndListAndKeepsIt() {
		MainActivity activity = videos(true);
		// The default column setting shows items as vertical cells.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) item(activity, 0)).getOrientation());
		// Each tap switches the layout and stores the choice in AppPreferences ("colum_list" or
		// "colum_large"), so the choice survives beyond this screen.
		activity.findViewById(R.id.imgRightSec).performClick();
		TestHost.settle(500);
		assertEquals("colum_list", TestHost.prefs().getIvideoColum());
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) item(activity, 0)).getOrientation());
		assertEquals(R.drawable.square_one, icon(activity.findViewById(R.id.imgRightSec)));
		activity.findViewById(R.id.imgRightSec).performClick();
		TestHost.settle(500);
		assertEquals("colum_large", TestHost.prefs().getIvideoColum());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) item(activity, 0)).getOrientation());
	}

	@Test
	public void searchFiltersByName() {
		MainActivity activity = videos(true);
		activity.findViewById(R.id.imgRight).performClick();
		EditText search = (EditText) activity.findViewById(R.id.edtSearch);
		assertEquals(View.VISIBLE, search.getVisibility());
		// The upper-case query still matches "valve", so filtering ignores case.
		search.setText("VALVE");
		TestHost.settle(500);
		assertEquals(1, grid(activity).getCount());
		assertEquals("VL-20 valve setup", ((TextView) item(activity, 0).findViewById(R.id.tvTitle)).getText().toString());
		search.setText("drill");
		TestHost.settle(500);
		// When nothing matches, the content is hidden and the no-information text is shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.llContent).getVisibility());

		search.setText("pump");
		TestHost.settle(500);
		// Playing from a filtered list closes the search box and brings the toolbar title back.
		play(activity, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvToolTitle).getVisibility());
		assertEquals(View.GONE, search.getVisibility());
	}

	@Test
	public void aRowReusedForADownloadableVideoShowsItsDownloadIcon() {
		// With limit 0, V201 stops being limited, so after the filter is cleared the reused row
		// has to come back as a downloadable row.
		TestHost.server.setValue("ivideo", "ivideo_id", "V201", "ivideo_limit", "0");
		MainActivity activity = videos(true);
		activity.findViewById(R.id.imgRight).performClick();
		EditText search = (EditText) activity.findViewById(R.id.edtSearch);
		search.setText("valve");
		TestHost.settle(500);
		// With the filter on, row 0 is V201 and its download button is hidden.
		assertEquals(View.GONE, item(activity, 0).findViewById(R.id.imgDownload).getVisibility());
		search.setText("");
		TestHost.settle(500);
		// Clearing the filter puts V101 into the same row view. This checks that visibility and
		// icon are set again, not kept from V201.
		assertEquals(View.VISIBLE, item(activity, 0).findViewById(R.id.imgDownload).getVisibility());
		assertEquals(R.drawable.ic_download, icon(item(activity, 0).findViewById(R.id.imgDownload)));
	}

	@Test
	public void favouritesAddRemoveListAndDelete() {
		MainActivity activity = videos(true);
		View heart = item(activity, 0).findViewById(R.id.imgFavorite);
		heart.performClick();
		assertEquals(R.drawable.ic_favorite_red_choosed, icon(heart));
		// One tap leaves three type-1 favorites and the next tap leaves none, so the heart adds
		// and removes the same set of records.
		assertEquals(3, Favorite.listByType(activity, 1).size());
		heart.performClick();
		assertEquals(R.drawable.ic_favorite_red, icon(heart));
		assertEquals(0, Favorite.listByType(activity, 1).size());
		// A third tap adds them back, so the favorites list below has content.
		heart.performClick();

		menu(activity, R.string.slide_title_favorite);
		((ListView) activity.findViewById(R.id.lvSecList)).getChildAt(1).performClick();
		// The second entry of the favorites menu is the iVideo list.
		TestHost.settle(1500);
		assertEquals("Favorites - iVideo", ((TextView) activity.findViewById(R.id.tvToolTitle)).getText().toString());
		assertTrue(AppStart.texts(grid(activity)).contains("MP-100 pump demo"));
		// In the favorites list the heart marks the row for deletion and shows the delete bar; it
		// does not remove the favorite at once.
		item(activity, 0).findViewById(R.id.imgFavorite).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llDelete).getVisibility());
		activity.findViewById(R.id.tvDelete).performClick();
		TestHost.settle(500);
		// Confirming deletion removes the records, empties the list and hides the delete bar
		// again.
		assertEquals(0, Favorite.listByType(activity, 1).size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.llDelete).getVisibility());
	}

	@Test
	public void tapPlaysOverTheListAndBackOrCloseReturn() {
		MainActivity activity = play(videos(true), 0);
		assertTrue(activity.getCurrentFragment() instanceof VideoPlayerFragment);
		// frmTop is the area that shows the player over the list. It is visible only while a video
		// is open.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frmTop).getVisibility());
		assertEquals(STREAM_V101, shadowOf(video(activity)).getVideoURIString());
		// The shadow VideoView never prepares by itself, so onPrepared is fired by hand. That
		// starts playback and hides the progress bar.
		shadowOf(video(activity)).getOnPreparedListener().onPrepared(null);
		assertTrue(video(activity).isPlaying());
		assertEquals(View.GONE, player(activity).getView().findViewById(R.id.pbVdo).getVisibility());

		// Back pops the player and hides frmTop, leaving the video list current.
		TestHost.back(activity);
		assertTrue(activity.getCurrentFragment() instanceof VideoFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.frmTop).getVisibility());

		play(activity, 0);
		// The close button returns to the list the same way back does.
		player(activity).getView().findViewById(R.id.imgCancle).performClick();
		TestHost.settle(500);
		assertTrue(activity.getCurrentFragment() instanceof VideoFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.frmTop).getVisibility());

		play(activity, 0);
		// A playback error closes the player and shows the cannot-play dialog.
		shadowOf(video(activity)).getOnErrorListener().onError(null, 1, 0);
		TestHost.settle(500);
		assertEquals(activity.getString(R.string.video_dialog_cannot_play), shadowOf(TestHost.dialog()).getMessage().toString());
		assertTrue(activity.getCurrentFragment() instanceof VideoFragment);
		assertEquals(View.GONE, activity.findViewById(R.id.frmTop).getVisibility());
	}

	@Test
	public void shareSendsNameAndIndexLink() {
		MainActivity activity = play(videos(true), 0);
		player(activity).getView().findViewById(R.id.imgShare).performClick();
		// The share is a chooser wrapping an ACTION_SEND intent. Its text is "iCatalog - ", the
		// name, " - ", then the index link.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("MP-100 pump demo", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("iCatalog - MP-100 pump demo - " + INDEX_MJ11, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void qrDialogShowsTheIndexLinkAsQrCode() throws Exception {
		MainActivity activity = play(videos(true), 0);
		player(activity).getView().findViewById(R.id.imgIhdv).performClick();
		View dialog = shadowOf(TestHost.dialog()).getView();
		assertEquals(INDEX_MJ11, ((TextView) dialog.findViewById(R.id.tvUrl)).getText().toString());
		Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image)).getDrawable()).getBitmap();
		// Reads every pixel of the QR bitmap so ZXing can decode it.
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// Pixels of value 0 are fully transparent. They become white so the decoder sees dark
			// modules on a light ground.
			pixels[i] = pixels[i] == 0 ? Color.WHITE : pixels[i];
		}
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		// The decoded text has to equal the index link shown in the dialog.
		assertEquals(INDEX_MJ11, new MultiFormatReader().decode(image).getText());
	}

	@Test
	public void downloadFromGridNotifiesAndTheNotificationPlaysIt() throws Exception {
		MainActivity activity = videos(true);
		// Runs the services the app asked to start. The download flow does not complete without
		// them.
		TestHost.runStartedServices();
		View download = item(activity, 0).findViewById(R.id.imgDownload);
		download.performClick();
		assertEquals(R.drawable.ic_downloading, icon(download));
		assertEquals(activity.getString(R.string.video_dialog_start_download), ShadowToast.getTextOfLatestToast());
		// Waits up to 5 seconds for queued downloads to end. awaitIdle returns false on a timeout,
		// which fails the test here.
		assertTrue(ShadowDownloadManagerStandIn.awaitIdle(5000));
		TestHost.settle(500);
		assertTrue(DownloadVideo.exists(activity, "V101"));
		VideoData v101 = VideoData.findByIdAndLang(activity, "V101", Locale.ENGLISH, 0);
		assertEquals("1", v101.getIsDownload());
		// 2337 is the byte length of the file the server serves, so the whole file was written.
		assertEquals(2337, v101.getMp4File(activity).length());
		assertEquals(R.drawable.ic_downloaded, icon(item(activity, 0).findViewById(R.id.imgDownload)));

		play(activity, 0);
		// Once downloaded, the video plays from its local file URI instead of the stream.
		assertEquals("file://" + v101.getMp4File(activity).getPath(), shadowOf(video(activity)).getVideoURIString());
		assertEquals(R.drawable.ic_downloaded_white, icon(player(activity).getView().findViewById(R.id.imgDownload)));

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification done = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Download complete", shadowOf(done).getContentTitle().toString());
		assertEquals("MP-100 pump demo", shadowOf(done).getContentText().toString());
		// Destroying the first activity makes the notification's intent open a fresh one, as a tap
		// does after the app was closed.
		TestHost.controller.pause().stop().destroy();
		// getSavedIntent takes out the Intent held by the notification's PendingIntent.
		MainActivity opened = Robolectric.buildActivity(MainActivity.class, shadowOf(done.contentIntent).getSavedIntent()).setup().get();
		TestHost.settle(1000);
		// The new activity starts at login again, so the member has to sign in before the player
		// appears.
		signIn(opened);
		await(() -> player(opened) != null);
		// Back-stack entries 2 to 4 show the notification leading through Home and the video list
		// to the player. The first two entries are not checked.
		assertEquals(Arrays.asList("HomeFragment", "VideoFragment", "VideoPlayerFragment"), TestHost.backStack(opened).subList(2, 5));
		assertEquals(activity.getString(R.string.slide_title_download_manager), ((TextView) opened.findViewById(R.id.tvToolTitle)).getText().toString());
		assertEquals("file://" + v101.getMp4File(activity).getPath(), shadowOf(video(opened)).getVideoURIString());
	}

	@Test
	public void downloadFromPlayer() throws Exception {
		MainActivity activity = play(videos(true), 0);
		TestHost.runStartedServices();
		View download = player(activity).getView().findViewById(R.id.imgDownload);
		assertEquals(R.drawable.ic_download_white, icon(download));
		download.performClick();
		assertEquals(R.drawable.ic_downloading_white, icon(download));
		assertTrue(ShadowDownloadManagerStandIn.awaitIdle(5000));
		TestHost.settle(500);
		assertTrue(DownloadVideo.exists(activity, "V101"));
		assertEquals(R.drawable.ic_downloaded_white, icon(download));
	}

	@Test
	public void downloadRemindsOverFourRunningAndWarnsOffline() throws Exception {
		MainActivity activity = videos(true);
		TestHost.runStartedServices();
		// A 5000 ms server delay keeps the five downloads below running, so more than four are
		// active when the tap comes.
		TestHost.server.setDelayMillis(5000);
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		for (int i = 0; i < 5; i++) {
			// These downloads are queued straight through DownloadManager, not through the app.
			manager.enqueue(new DownloadManager.Request(Uri.parse("http://files.example/other" + i)));
		}
		TestHost.settle(200);
		item(activity, 0).findViewById(R.id.imgDownload).performClick();
		assertEquals(activity.getString(R.string.remind_download), shadowOf(TestHost.dialog()).getMessage().toString());
		TestHost.settle(200);
		// 5 + 1 = 6: the reminder dialog does not stop the app from queueing its own download.
		assertEquals(6, ShadowDownloadManagerStandIn.enqueuedUris().size());

		TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		item(activity, 0).findViewById(R.id.imgDownload).performClick();
		assertEquals(activity.getString(R.string.warnning_connect_not), shadowOf(TestHost.dialog()).getMessage().toString());
	}

	@Test
	public void failedDownloadCanStartAgain() throws Exception {
		MainActivity activity = videos(true);
		TestHost.runStartedServices();
		// Makes the server fail this file, so the download ends in failure.
		TestHost.server.hideFile("/UserFiles/mp4/mingjilee/en/demo1_500.mp4");
		item(activity, 0).findViewById(R.id.imgDownload).performClick();
		assertTrue(ShadowDownloadManagerStandIn.awaitIdle(5000));
		TestHost.settle(500);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Download failed", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
		assertFalse(DownloadVideo.exists(activity, "V101"));
		// A failed download leaves no record, so a new tap starts the download again and shows the
		// same toast.
		item(activity, 0).findViewById(R.id.imgDownload).performClick();
		assertEquals(activity.getString(R.string.video_dialog_start_download), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsListPlaysAndDeletesTheLanguagesVideos() throws Exception {
		MainActivity activity = videos(true);
		TestHost.runStartedServices();
		item(activity, 0).findViewById(R.id.imgDownload).performClick();
		// Two backs return to Home, where the video code screen opens V102 via code MJ12, and V102
		// is downloaded from its player.
		TestHost.back(activity);
		TestHost.back(activity);
		videoCode(activity, "MJ12");
		player(activity).getView().findViewById(R.id.imgDownload).performClick();
		assertTrue(ShadowDownloadManagerStandIn.awaitIdle(5000));
		TestHost.settle(500);
		assertTrue(DownloadVideo.exists(activity, "V102"));

		menu(activity, R.string.slide_title_download_manager);
		activity.findViewById(R.id.tvIVideoDown).performClick();
		TestHost.settle(1500);
		// Both V101 and V102 are downloaded, yet the downloads list holds exactly one item, and
		// row 0 plays V101's file.
		assertEquals(1, grid(activity).getCount());
		// In the downloads list the download button becomes a delete button.
		assertEquals(R.drawable.ic_delete_gray, icon(item(activity, 0).findViewById(R.id.imgDownload)));
		play(activity, 0);
		File mp4 = VideoData.findByIdAndLang(activity, "V101", Locale.ENGLISH, 0).getMp4File(activity);
		assertEquals("file://" + mp4.getPath(), shadowOf(video(activity)).getVideoURIString());
		player(activity).getView().findViewById(R.id.imgCancle).performClick();
		TestHost.settle(500);

		item(activity, 0).findViewById(R.id.imgDownload).performClick();
		assertEquals(activity.getString(R.string.video_dialog_delete_download), shadowOf(TestHost.dialog()).getMessage().toString());
		// Confirming the delete removes both the file and the record, leaving an empty list.
		TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(500);
		assertFalse(mp4.exists());
		assertFalse(DownloadVideo.exists(activity, "V101"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
	}

	@Test
	public void videoCodeHintsFindsAndPlays() {
		MainActivity activity = TestHost.home(true);
		// An empty code shows the hint dialog. An unknown code shows the no-data dialog. A known
		// code opens the player directly.
		videoCode(activity, "");
		assertEquals(activity.getString(R.string.video_code_hint), shadowOf(TestHost.dialog()).getMessage().toString());
		TestHost.dialog().dismiss();
		videoCode(activity, "XX99");
		assertEquals(activity.getString(R.string.video_code_nodate), shadowOf(TestHost.dialog()).getMessage().toString());
		TestHost.dialog().dismiss();
		videoCode(activity, "MJ31");
		assertEquals("http://files.example/UserFiles/mp4/mingjilee/en/tour_500.mp4", shadowOf(video(activity)).getVideoURIString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.frmTop).getVisibility());
		assertTrue(activity.getSupportActionBar().isShowing());

		// The "+land" qualifier turns the device to landscape. configurationChange passes it to
		// the activity, which hides the action bar while the video is playing.
		RuntimeEnvironment.setQualifiers("+land");
		TestHost.controller.configurationChange(activity.getResources().getConfiguration());
		TestHost.settle(500);
		assertFalse(activity.getSupportActionBar().isShowing());
	}

	@Test
	public void limitedVideoOpensTheInquiryPage() {
		MainActivity activity = videos(true);
		// V201 is limited, so tapping its thumbnail opens the inquiry web page instead of the
		// player.
		item(activity, 1).findViewById(R.id.imgVideo).performClick();
		TestHost.settle(1000);
		assertTrue(activity.getCurrentFragment() instanceof WebFragment);
		WebView web = (WebView) activity.findViewById(R.id.webView);
		// The video name is URL-encoded into the query, spaces as %20. The message argument prints
		// the loaded URL if the check fails.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("&inquriy_videoname_prm=VL-20%20valve%20setup"));
	}

	@Test
	public void guestGetsTheInquiryPageForAnOpenedLimit() {
		// With ivideo_limit_open set to 1, a guest still gets the inquiry page for this video.
		TestHost.server.setValue("ivideo", "ivideo_id", "V201", "ivideo_limit_open", "1");
		MainActivity activity = videos(false);
		item(activity, 1).findViewById(R.id.imgVideo).performClick();
		TestHost.settle(1000);
		assertTrue(activity.getCurrentFragment() instanceof WebFragment);
	}

	@Test
	public void downloadTakenOfflineLeavesTheDownloadsList() throws Exception {
		MainActivity activity = videos(true);
		TestHost.runStartedServices();
		item(activity, 0).findViewById(R.id.imgDownload).performClick();
		assertTrue(ShadowDownloadManagerStandIn.awaitIdle(5000));
		TestHost.settle(500);
		// All three videos are marked offline on the server after V101 is already downloaded.
		for (String id : new String[] {"V101", "V102", "V103"}) {
			TestHost.server.setValue("ivideo", "ivideo_id", id, "ivideo_online", "0");
		}
		menu(activity, R.string.slide_title_setting);
		ExpandableListView settings = (ExpandableListView) activity.findViewById(R.id.explv);
		// Taps the second settings row and confirms its dialog. The later check depends on the app
		// then taking in the offline flags.
		settings.performItemClick(settings.getChildAt(1), 1, 1);
		TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(1000);

		menu(activity, R.string.slide_title_download_manager);
		activity.findViewById(R.id.tvIVideoDown).performClick();
		TestHost.settle(1500);
		assertTrue(activity.getCurrentFragment() instanceof VideoFragment);
		// The downloaded V101 no longer appears in the downloads list once it is offline.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void onATabletInLandscapeATapInTheRightPanePlaysFullWidth() {
		MainActivity activity = TestHost.home(true);
		menu(activity, R.string.slide_title_ivideo);
		assertTrue(AppStart.texts(activity.findViewById(R.id.frmRight)).contains("MP-100 pump demo"));
		play(activity, 0);
		// Entries 4 to 6 show the player on top of the catalog list and the video list.
		assertEquals(Arrays.asList("CatalogListFragment", "VideoFragment", "VideoPlayerFragment"), TestHost.backStack(activity).subList(4, 7));
		// A tap from the right pane opens the player at full width, not in the wide two-pane
		// layout.
		assertFalse(((VideoFragment) activity.findFragment("VideoFragment")).isWideLayout());
		assertEquals(STREAM_V101, shadowOf(video(activity)).getVideoURIString());
		TestHost.back(activity);
		TestHost.back(activity);
		// Two backs return to the catalog list, and the right pane still shows the videos.
		assertTrue(activity.getCurrentFragment() instanceof CatalogListFragment);
		assertTrue(AppStart.texts(activity.findViewById(R.id.frmRight)).contains("MP-100 pump demo"));
	}

	@Test
	public void favouriteRulesUnderFilterAndInTheDeleteSelection() {
		MainActivity activity = videos(true);
		activity.findViewById(R.id.imgRight).performClick();
		((EditText) activity.findViewById(R.id.edtSearch)).setText("valve");
		TestHost.settle(500);
		// With the "valve" filter, row 0 is V201, so only V201 becomes a favorite under kind VK1.
		item(activity, 0).findViewById(R.id.imgFavorite).performClick();
		assertNotNull(Favorite.find(activity, 1, "VK1", "V201"));
		assertNull(Favorite.find(activity, 1, "VK1", "V101"));
		// A second tap on the search button closes the search box.
		activity.findViewById(R.id.imgRight).performClick();

		menu(activity, R.string.slide_title_favorite);
		((ListView) activity.findViewById(R.id.lvSecList)).getChildAt(1).performClick();
		TestHost.settle(1500);
		View heart = item(activity, 0).findViewById(R.id.imgFavorite);
		// In the favorites list a heart tap switches the row between chosen and not chosen for
		// deletion.
		heart.performClick();
		assertEquals(R.drawable.ic_favorite_red, icon(heart));
		play(activity, 0);
		// A thumbnail tap opens no player here.
		assertNull(player(activity));
		heart.performClick();
		assertEquals(R.drawable.ic_favorite_red_choosed, icon(heart));
		activity.findViewById(R.id.tvDelete).performClick();
		TestHost.settle(500);
		// Three type-1 favorites are still there after the delete.
		assertEquals(3, Favorite.listByType(activity, 1).size());
	}

	@Test
	public void playerAndInquiryPageComeBackWhenTheSystemRecreatesTheActivity() {
		// No assertions of its own: the test passes as long as recreating with the player open,
		// and later with the inquiry page open, throws nothing.
		play(videos(true), 0);
		CatalogTest.recreate("+night");
		MainActivity activity = videos(true);
		item(activity, 1).findViewById(R.id.imgVideo).performClick();
		TestHost.settle(1000);
		CatalogTest.recreate("+notnight");
	}

	/** Taps the thumbnail of a grid item: the player opens. */
	static MainActivity play(MainActivity activity, int i) {
		item(activity, i).findViewById(R.id.imgVideo).performClick();
		TestHost.settle(500);
		return activity;
	}

	static VideoView video(MainActivity activity) {
		// Throws NullPointerException when no player fragment is open.
		return (VideoView) player(activity).getView().findViewById(R.id.videoTop);
	}

	/** Signs in as the server's member account on the login screen. */
	static void signIn(MainActivity activity) {
		TestHost.signIn(activity, TestHost.PASSWORD);
		// Login first shows a ProgressDialog. This waits for the dialog that follows it and then
		// confirms that dialog.
		await(() -> TestHost.dialog() != null && !(TestHost.dialog() instanceof ProgressDialog));
		TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(1000);
	}

	/** Home's video code, then the code entered and submitted. */
	static void videoCode(MainActivity activity, String code) {
		// UpdateFragment covers Home while a data update runs, so the video code entry cannot be
		// tapped until it is gone.
		await(() -> !(activity.getCurrentFragment() instanceof UpdateFragment));
		// The code screen is opened only when it is not current already, so repeated calls reuse
		// it.
		if (!(activity.getCurrentFragment() instanceof VideoCodeFragment)) {
			activity.findViewById(R.id.llVideoCode).performClick();
			TestHost.settle(1000);
		}
		((EditText) activity.findViewById(R.id.edtEnterCode)).setText(code);
		activity.findViewById(R.id.btSubmit).performClick();
		TestHost.settle(500);
	}

	/** Taps a slide-menu item. */
	static void menu(MainActivity activity, int title) {
		await(() -> !(activity.getCurrentFragment() instanceof UpdateFragment));
		TestHost.menu(activity, title);
	}

	/** Home, then iVideo in the menu, then the first kind. */
	static MainActivity videos(boolean member) {
		MainActivity activity = TestHost.home(member);
		menu(activity, R.string.slide_title_ivideo);
		// The kinds list fills after the menu tap, so it is polled before row 0 is tapped.
		await(() -> ((ListView) activity.findViewById(R.id.lvSecList)).getChildCount() > 0);
		((ListView) activity.findViewById(R.id.lvSecList)).getChildAt(0).performClick();
		await(() -> grid(activity) != null && grid(activity).getChildCount() > 0);
		return activity;
	}

	/** Lets the app run until the condition holds (a busy machine may need more than a settle). */
	static void await(BooleanSupplier condition) {
		// Up to 100 × 200 ms, 20 seconds of app time. If the condition never holds, the assertion
		// after the loop fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			TestHost.settle(200);
		}
		assertTrue(condition.getAsBoolean());
	}

	static GridView grid(MainActivity activity) {
		return (GridView) activity.findViewById(R.id.gvVideo);
	}

	static View item(MainActivity activity, int i) {
		// getChildAt counts only the rows on screen, so i is a position among the visible rows.
		return grid(activity).getChildAt(i);
	}

	static VideoPlayerFragment player(MainActivity activity) {
		return (VideoPlayerFragment) activity.findFragment(VideoPlayerFragment.class.getSimpleName());
	}

	static int icon(View image) {
		// Gives the resource id the drawable was created from, so tests can compare it with
		// R.drawable values.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}
}
