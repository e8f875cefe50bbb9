/*
 * Robolectric tests of the QR code screen, run as a guest, where the test plays the camera itself
 * by drawing a QR code into a fake preview frame. Decoded text is then handled by kind: video
 * links ask and then play, links ask and then open in the web page, plain text shows in a dialog.
 * Every scan is kept in the history table as one row per raw text, its date_time refreshed on a
 * repeat. Helpers read and backdate that table through the activity's database helper, and the
 * torch and lifecycle tests check flash, release and leaving early.
 */
package net.ixleto.icatalog.mingjilee;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.ixleto.icatalog.mingjilee.fragment.QrCodeFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoCodeFragment;
import net.ixleto.icatalog.mingjilee.fragment.VideoPlayerFragment;
import net.ixleto.icatalog.mingjilee.fragment.WebFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QrTest {
	private static final String VIDEO_LINK = "http://video.mingjilee.example/index_i.php?ivideo_sid=MJ11&status=Y";
	private static final String VIDEO_LINK_2 = "http://video.mingjilee.example/index_i.php?ivideo_sid=MJ31&status=Y";
	private static final String TEXT = "Pump MP-100, 24 V";
	/**
	 * The preview's fake surface holder, set when the screen opens; tests fire its callbacks by
	 * hand.
	 */
	private ShadowSurfaceView.FakeSurfaceHolder holder;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		activity = TestHost.home(false);
	}

	@Test
	public void scannedVideoLinkIsStoredAndPlaysInVideoCodeScreen() throws Exception {
		openQr();
		scan(VIDEO_LINK);

		// A full link is stored unchanged.
		assertEquals(Arrays.asList(VIDEO_LINK), history());
		AlertDialog dialog = TestHost.dialog();
		assertEquals(activity.getString(R.string.qr_code_dialog_confirm_open_video), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(1000);

		assertTrue(activity.getCurrentFragment() instanceof VideoPlayerFragment);
		assertTrue(activity.findFragment("VideoCodeFragment") instanceof VideoCodeFragment);
		VideoView video = (VideoView) activity.findViewById(R.id.videoTop);
		// The test reports the video as prepared; playback starts from that callback.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
	}

	@Test
	public void scannedLinkAsksThenOpensInWebPageStoredWithScheme() throws Exception {
		openQr();
		scan("www.mingjilee.example/pumps");

		assertEquals(Arrays.asList("http://www.mingjilee.example/pumps"), history());
		AlertDialog dialog = TestHost.dialog();
		// For links the confirmation is the dialog title, while for videos it is the message.
		assertEquals(activity.getString(R.string.qr_code_dialog_confirm_open_link), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(1000);

		assertTrue(activity.getCurrentFragment() instanceof WebFragment);
		assertEquals("http://www.mingjilee.example/pumps", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void scannedPlainTextShowsInDialog() throws Exception {
		openQr();
		scan(TEXT);

		assertEquals(TEXT, shadowOf(TestHost.dialog()).getMessage().toString());
		assertEquals(Arrays.asList(TEXT), history());
	}

	@Test
	public void sameTextScannedAgainUpdatesItsRow() throws Exception {
		openQr();
		scan(TEXT);
		back(TestHost.dialog());
		// Backdating the row to an earlier day makes today's date the proof that the second scan
		// updated it instead of adding a row.
		setScannedAt(TEXT, "2024-01-01 10:00");
		scan(TEXT);

		assertEquals(TEXT, shadowOf(TestHost.dialog()).getMessage().toString());
		assertEquals(Arrays.asList(TEXT), history());
		// Only the yyyy-MM-dd part is compared, so the minute of the scan does not matter.
		assertEquals(now().substring(0, 10), scannedAt(TEXT).substring(0, 10));
	}

	@Test
	public void historyFromBothButtonsListsNewestFirstAndTapResolvesEntry() throws Exception {
		// The default zone is changed for this test and restored in finally, because now() formats
		// in it.
		TimeZone zone = TimeZone.getDefault();
		try {
			// Local time this afternoon, so that a morning scan sorts after it only with a 24-hour clock.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
			openQr();
			scan(VIDEO_LINK_2);
			// The negative button declines opening the video, leaving only its history row.
			click(DialogInterface.BUTTON_NEGATIVE);
			// With UTC at 09:xx the zone is GMT+5 and local time 14:xx; the video link is moved
			// back to 10:00 of the same day, so newest first puts the text on top.
			setScannedAt(VIDEO_LINK_2, now().substring(0, 11) + "10:00");
			scan(TEXT);
			back(TestHost.dialog());

			// Both imgHistory and imgRightSec open the same list, checked one after the other with
			// a back in between.
			activity.findViewById(R.id.imgHistory).performClick();
			TestHost.settle(1000);
			assertEquals(Arrays.asList(TEXT, VIDEO_LINK_2), historyList());
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			TestHost.settle(1000);
			activity.findViewById(R.id.imgRightSec).performClick();
			TestHost.settle(1000);
			assertEquals(Arrays.asList(TEXT, VIDEO_LINK_2), historyList());

			// Row 1 is the video link; tapping it plays it the same way a fresh scan does.
			listView().getChildAt(1).performClick();
			TestHost.settle(1000);
			assertTrue(activity.getCurrentFragment() instanceof VideoPlayerFragment);
			assertTrue(activity.findFragment("VideoCodeFragment") instanceof VideoCodeFragment);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void historyTapOpensLinkInWebPageAndShowsTextInDialog() throws Exception {
		openQr();
		scan("www.mingjilee.example/pumps");
		click(DialogInterface.BUTTON_NEGATIVE);
		scan(TEXT);
		back(TestHost.dialog());
		activity.findViewById(R.id.imgRightSec).performClick();
		TestHost.settle(1000);

		// Both scans can fall in the same minute, so rows are found by their text rather than by a
		// fixed position.
		listView().getChildAt(historyList().indexOf(TEXT)).performClick();
		TestHost.settle(100);
		assertEquals(TEXT, shadowOf(TestHost.dialog()).getMessage().toString());
		back(TestHost.dialog());
		listView().getChildAt(historyList().indexOf("http://www.mingjilee.example/pumps")).performClick();
		TestHost.settle(1000);
		assertEquals("http://www.mingjilee.example/pumps", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void torchButtonsSwitchFlashAndIconsAndLeavingTurnsItOff() {
		openQr();
		Camera camera = camera();
		// imgLight and imgRight both toggle the torch, and both icons follow the same state.
		activity.findViewById(R.id.imgLight).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_nonlight, icon(R.id.imgLight));
		assertEquals(R.drawable.ic_nonlight, icon(R.id.imgRight));
		activity.findViewById(R.id.imgRight).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.ic_light, icon(R.id.imgLight));
		assertEquals(R.drawable.ic_light, icon(R.id.imgRight));

		// The torch is left on before leaving, so turning it off and releasing the camera must
		// happen on the way out.
		activity.findViewById(R.id.imgRight).performClick();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestHost.settle(1000);
		// Iterating a copy keeps the loop valid if a callback removes itself from the holder.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void leavingWithinASecondOfOpeningDoesNotCrash() {
		// Unlike openQr, no surface size is sent and back comes before any settle, within the
		// first second the screen is open.
		TestHost.menu(activity, R.string.slide_title_qr_code);
		holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview)).getFakeSurfaceHolder();
		List<SurfaceHolder.Callback> callbacks = new ArrayList<>(holder.getCallbacks());
		for (SurfaceHolder.Callback callback : callbacks) {
			callback.surfaceCreated(holder);
		}
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (SurfaceHolder.Callback callback : callbacks) {
			callback.surfaceDestroyed(holder);
		}
		TestHost.settle(1500);
		assertEquals("HomeFragment", TestHost.top(activity));
	}

	@Test
	public void linkWithoutSchemeScannedAgainUpdatesItsRow() throws Exception {
		openQr();
		scan("www.mingjilee.example/pumps");
		click(DialogInterface.BUTTON_NEGATIVE);
		setScannedAt("http://www.mingjilee.example/pumps", "2024-01-01 10:00");
		scan("www.mingjilee.example/pumps");

		assertEquals(Arrays.asList("http://www.mingjilee.example/pumps"), history());
		assertEquals(now().substring(0, 10), scannedAt("http://www.mingjilee.example/pumps").substring(0, 10));
	}

	/** Opens the QR screen from the slide menu and plays the host's part: the preview surface is created and sized. */
	private void openQr() {
		TestHost.menu(activity, R.string.slide_title_qr_code);
		holder = shadowOf((SurfaceView) activity.findViewById(R.id.preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// A created surface is followed by a size change; 320x470 is the size the test reports.
		holder.emitSurfaceChanged(PixelFormat.OPAQUE, 320, 470);
		TestHost.settle(1000);
	}

	private Camera camera() {
		// Reads the fragment's private mCamera field, so renaming that field breaks these tests.
		return ReflectionHelpers.getField(activity.findFragment("QrCodeFragment"), "mCamera");
	}

	/** Plays the camera: the focus callback, then one NV21 preview frame of the app's preview size holding the QR code. */
	private void scan(String text) throws Exception {
		Camera camera = camera();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		// NV21 has a full-size luma plane followed by interleaved chroma at quarter resolution:
		// for a 320x240 preview, 76800 + 38400 = 115200 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma 255 makes the frame white and chroma 128 keeps it colourless.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// Dark modules go into the luma plane only, at the top-left corner; row y
					// starts at y * width, so the preview must be at least 200 pixels wide and
					// high.
					frame[y * size.width + x] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		TestHost.settle(1500);
	}

	private void click(int button) {
		TestHost.dialog().getButton(button).performClick();
		TestHost.settle(100);
	}

	private void back(AlertDialog dialog) {
		// A dialog acts on back at key up, so both halves of the key press are sent.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestHost.settle(100);
	}

	private int icon(int id) {
		// The image must show a drawable; there is no null check.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String now() {
		// Formats in the default time zone with a 24-hour clock, matching the date_time strings
		// the tests write.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/** Dates a history row as if it had been scanned at that time. */
	private void setScannedAt(String raw, String dateTime) {
		ContentValues values = new ContentValues();
		values.put("date_time", dateTime);
		// History rows are matched by raw text; the update touches every row with that text.
		activity.getDatabaseHelper().getWritableDatabase().update("history", values, "raw=?", new String[] { raw });
	}

	private String scannedAt(String raw) {
		Cursor cursor = activity.getDatabaseHelper().getReadableDatabase().query("history", null, "raw=?", new String[] { raw }, null, null, null);
		// Assumes the row exists; with none, reading the column fails.
		cursor.moveToFirst();
		String dateTime = cursor.getString(cursor.getColumnIndex("date_time"));
		cursor.close();
		return dateTime;
	}

	private ListView listView() {
		return (ListView) activity.findViewById(R.id.lvSecList);
	}

	/** The titles the QR history list shows, top down. */
	private List<String> historyList() {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < listView().getChildCount(); i++) {
			titles.add(((TextView) listView().getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
		}
		return titles;
	}

	/** The history rows' raw texts, newest first. */
	private List<String> history() {
		List<String> raws = new ArrayList<>();
		// date_time is sorted as text, which follows time order because the format runs from year
		// to minute on a 24-hour clock.
		Cursor cursor = activity.getDatabaseHelper().getReadableDatabase().query("history", null, null, null, null, null, "date_time DESC");
		while (cursor.moveToNext()) {
			raws.add(cursor.getString(cursor.getColumnIndex("raw")));
		}
		cursor.close();
		return raws;
	}
}
