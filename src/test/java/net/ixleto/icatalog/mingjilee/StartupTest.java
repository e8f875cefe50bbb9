/*
 * Drives the app's startup under Robolectric: the first-run language choice, the server's feature
 * string choosing between the sign-in form, the member and guest buttons, or going straight to the
 * update, the update prompt, the data update with its progress texts, stored rows and files, and
 * failing, slow or abandoned server calls. startWith prepares the preferences and the server's
 * feature string and starts through TestHost.start; untilHome then settles in steps until
 * HomeFragment is on top. Several tests run a second scenario after calling TestHost.reset()
 * again. Server delays pass in real time, so timing tests mix Thread.sleep with settle.
 */
package net.ixleto.icatalog.mingjilee;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.ixleto.icatalog.mingjilee.cache.Catalog;
import net.ixleto.icatalog.mingjilee.cache.Kind;
import net.ixleto.icatalog.mingjilee.cache.VideoData;
import net.ixleto.icatalog.mingjilee.cache.VideoKind;
import net.ixleto.icatalog.mingjilee.database.DatabaseHelper;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppStart;
import stubs.ShadowDownloadManagerStandIn;

import static net.ixleto.icatalog.mingjilee.TestHost.dialog;
import static net.ixleto.icatalog.mingjilee.TestHost.prefs;
import static net.ixleto.icatalog.mingjilee.TestHost.server;
import static net.ixleto.icatalog.mingjilee.TestHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, the feature switch, sign-in, guest entry, the data update and the server timeout. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	/** Starts past the language choice, in English, with this feature string from the server. */
	private static MainActivity startWith(String features) {
		// Marking the first login done skips the language dialog, and English makes the expected
		// strings come from the English resources.
		prefs().setFirstLogin(false);
		prefs().setLanguage(Locale.ENGLISH);
		server.setAppFun(features);
		return TestHost.start();
	}

	/** Lets the app run until Home is on top (a data update takes a few seconds of real time). */
	private static void untilHome(MainActivity activity) {
		// Polls at most 80 times, 250 ms each, about 20 s of settled time; the extra settle lets
		// work after Home's arrival finish, and the assert names the screen reached if Home never
		// came.
		for (int i = 0; i < 80 && !TestHost.top(activity).equals("HomeFragment"); i++) {
			settle(250);
		}
		settle(250);
		assertEquals("HomeFragment", TestHost.top(activity));
	}

	private static boolean shown(MainActivity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String message() {
		// String.valueOf turns the dialog's CharSequence message into a String for equality
		// asserts.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		// settle(0) runs what is already due without moving the clock forward.
		settle(0);
	}

	private static int shownDots(MainActivity activity) {
		ViewGroup dots = (ViewGroup) activity.findViewById(R.id.lldot);
		int shown = 0;
		// Counts only VISIBLE dots, the same rule as on the home banner, so hidden children are
		// ignored.
		for (int i = 0; i < dots.getChildCount(); i++) {
			shown += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void firstStartStoresTheChosenLanguageAndRestartsInIt() {
		MainActivity first = TestHost.start();
		// Item 1 of the language list and OK store Locale.TAIWAN, clear the first-login flag and
		// finish the activity with a restart intent.
		shadowOf(dialog()).clickOnItem(1);
		press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Locale.TAIWAN, prefs().getLanguage());
		assertFalse(prefs().isFirstLogin());
		assertTrue(first.isFinishing());
		Intent restart = shadowOf(first).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

		// An empty feature string before the restart means no sign-in or guest screen stands
		// between the restarted activity and Home.
		server.setAppFun("");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		untilHome(activity);
		Locale locale = activity.getLocale();
		assertEquals(Locale.TAIWAN, activity.getResources().getConfiguration().locale);
		// Names read back with the activity's locale must be the Taiwan-language values from the
		// stored rows, for kinds, catalogues, video kinds and videos.
		assertEquals("幫浦", Kind.loadOnline(activity).get(0).getLocalizedName(locale));
		assertEquals("2024幫浦型錄", Catalog.loadAll(activity).get(0).getName(locale));
		VideoKind kind = VideoKind.loadVideoKinds(activity, locale).get(0);
		assertEquals("產品影片", kind.getLocalizedName(locale));
		assertEquals("MP-100幫浦示範", VideoData.loadByCategory(activity, kind, locale).get(0).getPlainName());
	}

	@Test
	public void featureSwitchLoginOpensTheSignInForm() {
		// "push,login" shows the sign-in form without the two buttons, sets the login flag and
		// leaves only the login and menu fragments on the back stack.
		MainActivity activity = startWith("push,login");
		assertTrue(shown(activity, R.id.llSignIn));
		assertFalse(shown(activity, R.id.llButtons));
		assertTrue(prefs().isLogin());
		assertEquals(Arrays.asList("LoginFragment", "SlideMenuFragment"), TestHost.backStack(activity));
	}

	@Test
	public void featureSwitchGuestShowsMemberAndGuestButtonsAndNeitherGoesStraightOn() throws Exception {
		// "guest" shows both the member and guest buttons but not the form, and sets the guest
		// flag.
		MainActivity activity = startWith("guest");
		assertTrue(shown(activity, R.id.llVIP) && shown(activity, R.id.llGuest));
		assertFalse(shown(activity, R.id.llSignIn));
		assertTrue(prefs().isGuestOpen());

		TestHost.reset();
		// "push" alone goes straight to UpdateFragment and then Home, with
		// AppPreferences.isDebugEnabled() true.
		activity = startWith("push");
		assertTrue(TestHost.backStack(activity).contains("UpdateFragment"));
		assertTrue(AppPreferences.isDebugEnabled());
		untilHome(activity);
	}

	@Test
	public void newerServerUpdateTimeAsksFirstCancelGoesHomeYesUpdates() {
		// With setFirst(false) the server's update time counts as newer, so startup asks first; No
		// goes to Home without updating.
		prefs().setFirst(false);
		MainActivity activity = startWith("");
		assertEquals(activity.getString(R.string.update_alert_message), message());
		press(DialogInterface.BUTTON_NEGATIVE);
		settle(500);
		assertEquals("HomeFragment", TestHost.top(activity));

		// The same question comes again on the next start, because No recorded nothing; Yes opens
		// UpdateFragment, which ends on Home.
		activity = TestHost.start();
		press(DialogInterface.BUTTON_POSITIVE);
		settle(200);
		assertEquals("UpdateFragment", TestHost.top(activity));
		untilHome(activity);

		// the update stored its time, so the same server time asks no more
		activity = TestHost.start();
		assertNull(dialog());
		assertEquals("HomeFragment", TestHost.top(activity));
	}

	@Test
	public void memberSignsInIsRememberedAndGoesOn() {
		MainActivity activity = startWith("push,login");
		// The remember switch is turned on before signing in, so after the confirmation the
		// account and password are stored and the debug flag is off.
		activity.findViewById(R.id.swtRemember).performClick();
		TestHost.signIn(activity, TestHost.PASSWORD);

		assertEquals(activity.getString(R.string.sign_in_alert_message), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(AppPreferences.isDebugEnabled());
		assertEquals(TestHost.ACCOUNT, prefs().getUsername());
		assertEquals(TestHost.PASSWORD, prefs().getPassword());
		untilHome(activity);
	}

	@Test
	public void wrongPasswordFailsAndOfflineTheRememberedAccountSignsInWithoutTheServer() throws Exception {
		MainActivity activity = startWith("push,login");
		// A wrong password shows the failure message, keeps the menu on top and stores no user
		// name.
		TestHost.signIn(activity, "wrong");
		assertEquals(activity.getString(R.string.sign_in_failed_alert_message), message());
		assertEquals("SlideMenuFragment", TestHost.top(activity));
		assertNull(prefs().getUsername());

		TestHost.reset();
		prefs().setUsername(TestHost.ACCOUNT);
		prefs().setPassword(TestHost.PASSWORD);
		prefs().setLogin(true);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection: the remembered account still
		// signs in after the not-connected warning, and no request reaches the server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity = startWith("push,login");
		assertEquals(activity.getString(R.string.sign_in_alert_message), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.warnning_connect_not), message());
		press(DialogInterface.BUTTON_POSITIVE);
		untilHome(activity);
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void guestEntryGoesOnInGuestModeWithLimitedCataloguesHidden() {
		MainActivity activity = startWith("push,guest");
		// The guest button goes on to Home with the debug flag on; the catalogue list then counts
		// only catalogues open to guests.
		activity.findViewById(R.id.llGuest).performClick();
		untilHome(activity);
		assertTrue(AppPreferences.isDebugEnabled());

		activity.findViewById(R.id.lliCatalog).performClick();
		settle(1000);
		// kind K2 holds two catalogues; the limited one (open to members) is not counted for a guest
		assertEquals(Arrays.asList("iCatalog", "Pumps", "2", "Spare parts", "1"), AppStart.texts(activity.findViewById(android.R.id.content)));
	}

	@Test
	public void firstDataUpdateFillsTheDatabaseInstallsAndDownloadsPicturesAndEndsOnHome() throws Exception {
		prefs().setFirstLogin(false);
		prefs().setLanguage(Locale.ENGLISH);
		server.setAppFun("");
		// The 500 ms delay keeps the data list from arriving before the progress text is watched;
		// the loop waits at most 200 steps of 10 ms for tvLoad, then the delay is lifted.
		server.setDelayMillis(500); // holds the data list back until the update screen is watched
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (int i = 0; i < 200 && activity.findViewById(R.id.tvLoad) == null; i++) {
			settle(10);
		}
		server.setDelayMillis(0);
		TextView loading = (TextView) activity.findViewById(R.id.tvLoad);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.pb_update);
		List<String> texts = new ArrayList<>();
		// The current text is recorded first, since the watcher only sees later changes.
		texts.add(loading.getText().toString());
		loading.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		untilHome(activity);

		// The texts must start with the loading message and then the list download at 36%; the
		// last text must be the picture check at 100%, with both bars full.
		assertEquals(Arrays.asList(activity.getString(R.string.loading), activity.getString(R.string.download_list) + " 36%"), texts.subList(0, 2));
		assertTrue(texts.stream().anyMatch(text -> text.startsWith(activity.getString(R.string.install_img_data))));
		assertTrue(texts.contains(activity.getString(R.string.insert_database) + " 36%"));
		assertEquals(activity.getString(R.string.check_img_data) + " 100%", texts.get(texts.size() - 1));
		assertEquals(100, bar.getProgress());
		assertEquals(100, bar.getSecondaryProgress());

		SQLiteDatabase db = activity.getDatabaseHelper().getReadableDatabase();
		// Each table's row count in the app's database must equal the server's row count for that
		// table.
		for (String table : Arrays.asList("i_company", "ifigure", "NotificationHistory", "ickind", "icatalog", "upload", "upload_hotspot", "ivkind", "ivideo")) {
			assertEquals(table, server.rows(table).size(), DatabaseUtils.queryNumEntries(db, table));
		}
		// the packaged catalogue's pages come from assets/img_data, the first page of the others from the server
		File storage = AppPreferences.getStorageDir();
		for (Map<String, String> page : server.rows("upload")) {
			String path = "upload/" + page.get("tab_id") + "/" + page.get("upload_pic");
			boolean packaged = page.get("tab_id").equals("A101");
			boolean first = page.get("upload_sno").equals("1");
			// File.length() is 0 for a missing file: a page of tab A101, or the first page of any
			// tab, must be stored at its full upload_pic_size, and every other page must be
			// absent.
			assertEquals(path, packaged || first ? Long.parseLong(page.get("upload_pic_size")) : 0, new File(storage, path).length());
			// Only first pages of tabs other than A101 may be fetched from the file server.
			assertEquals(path, !packaged && first, server.requests().contains("files.example/UserFiles/" + path));
		}
		for (Map<String, String> video : server.rows("ivideo")) {
			// Every video row must have its picture stored under ivideo/<id>/.
			assertTrue(new File(storage, "ivideo/" + video.get("ivideo_id") + "/" + video.get("ivideo_pic")).isFile());
		}
		assertEquals(server.rows("ifigure").size(), shownDots(activity));
		ViewPager banner = (ViewPager) activity.findViewById(R.id.vpBanner);
		assertNotNull(((ImageView) banner.getChildAt(0).findViewById(R.id.imgBanner)).getDrawable());
	}

	@Test
	public void updateNowFromSettingsDownloadsANewFigureThroughDownloadManager() throws Exception {
		MainActivity activity = TestHost.home(true);
		untilHome(activity);
		// The copy keeps the first figure's columns in order while its id and picture change, and
		// the server serves banner1's bytes as banner4.png.
		Map<String, String> figure = new LinkedHashMap<>(server.rows("ifigure").get(0));
		figure.put("ifigure_id", "F04");
		figure.put("ifigure_pic", "banner4.png");
		server.addRow("ifigure", figure);
		byte[] picture = server.file("/UserFiles/ifigure/banner1.png");
		server.putFile("/UserFiles/ifigure/banner4.png", picture);
		server.clearRequests();

		updateNow(activity);
		settle(200);
		assertEquals("UpdateFragment", TestHost.top(activity));
		untilHome(activity);
		// awaitIdle waits up to 5 s for the queued downloads; only banner4.png may have been
		// enqueued, its file must match the served bytes, and the new figure adds a fourth dot.
		assertTrue(ShadowDownloadManagerStandIn.awaitIdle(5000));

		assertEquals(Arrays.asList("http://files.example/UserFiles/ifigure/banner4.png"), ShadowDownloadManagerStandIn.enqueuedUris());
		assertEquals(picture.length, new File(AppPreferences.getStorageDir(), "ifigure/banner4.png").length());
		assertEquals(4, shownDots(activity));
		// the pictures already there, those of the first-run zip among them, are kept
		for (String request : server.requests()) {
			assertFalse(request, request.contains("/upload/"));
		}
	}

	/** Home's Settings tile, the Update now row and Yes. */
	private static void updateNow(MainActivity activity) {
		// Settings opens from Home; flat position 1 of the collapsed list is the update-now row,
		// and Yes starts the update.
		activity.findViewById(R.id.llSetting).performClick();
		settle(1000);
		ExpandableListView settings = (ExpandableListView) activity.findViewById(R.id.explv);
		settings.performItemClick(settings.getChildAt(1), 1, settings.getItemIdAtPosition(1));
		assertEquals(activity.getString(R.string.update_now_message), message());
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void updateWithAnUnreadableListKeepsTheDataAndSaysSo() {
		MainActivity activity = TestHost.home(true);
		untilHome(activity);
		// An empty JSON array as the list answer must end on Home with the loading-error message
		// and every listed table keeping its row count.
		server.answer("upload_sql", "[]");
		updateNow(activity);
		assertEquals("UpdateFragment", TestHost.top(activity));
		untilHome(activity);
		assertEquals(activity.getString(R.string.update_dialog_loading_error), message());
		SQLiteDatabase db = activity.getDatabaseHelper().getReadableDatabase();
		for (String table : Arrays.asList("ickind", "icatalog", "ivideo", "ifigure")) {
			assertEquals(table, server.rows(table).size(), DatabaseUtils.queryNumEntries(db, table));
		}
	}

	@Test
	public void featureOrSignInRequestFailingStillGoesOn() throws Exception {
		// A null answer for the feature request still leads to Home with the debug flag on; a null
		// answer for the sign-in request gives the failure message.
		server.answer("function", null);
		MainActivity activity = startWith("push,login");
		untilHome(activity);
		assertTrue(AppPreferences.isDebugEnabled());

		TestHost.reset();
		server.answer("ilogin", null);
		activity = startWith("push,login");
		TestHost.signIn(activity, TestHost.PASSWORD);
		assertEquals(activity.getString(R.string.sign_in_failed_alert_message), message());
	}

	@Test
	public void leavingBeforeTheServerAnswersOrTimesOutDoesNotCrash() throws Exception {
		// 2500 ms answers within the wait and 8000 ms outlasts it. After Back and the positive
		// button, the activity is destroyed; the sleep of min(delay, 6000) + 1000, 3500 ms or 7000
		// ms, passes the answer or the timeout, after which no dialog may appear.
		for (long delay : new long[] { 2500, 8000 }) { // the app waits 6 s
			TestHost.reset();
			server.setDelayMillis(delay);
			MainActivity activity = startWith("push");
			TestHost.back(activity);
			press(DialogInterface.BUTTON_POSITIVE);
			TestHost.controller.pause().stop().destroy();
			Thread.sleep(Math.min(delay, 6000) + 1000);
			settle(500);
			assertNull(dialog());
		}
	}

	@Test
	public void leavingTheUpdateScreenWhileTheListLoadsDoesNotCrash() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread are collected instead of ending the run, and the
		// previous handler is put back in finally so other tests are unaffected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			// The 1500 ms delay keeps the list loading while the loop waits, up to 100 steps of 50
			// ms, for UpdateFragment; the activity is then destroyed and 2.5 s later no crash may
			// have been recorded.
			server.setDelayMillis(1500);
			MainActivity activity = startWith("");
			for (int i = 0; i < 100 && !"UpdateFragment".equals(TestHost.top(activity)); i++) {
				Thread.sleep(50);
				settle(0);
			}
			TestHost.controller.pause().stop().destroy();
			Thread.sleep(2500);
			settle(1000);
			assertEquals(Collections.emptyList(), crashes);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void figureDownloadIsTitledWithTheFiguresNameInTheChosenLanguage() {
		prefs().setDownloadFirst(false); // not the first update, so missing figures go to DownloadManager
		prefs().setLanguage(Locale.TAIWAN);
		prefs().setFirstLogin(false);
		server.setAppFun("push");
		untilHome(TestHost.start());
		// Every queued download's title is collected; one must be the figure's name in the chosen
		// language.
		DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		List<String> titles = new ArrayList<>();
		Cursor c = manager.query(new DownloadManager.Query());
		while (c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
		}
		assertTrue(titles.toString(), titles.contains("2024春季展"));
	}

	@Test
	public void databaseFromAVersion9AppIsUpgradedAndTheVideosOpen() {
		// A database from the current helper is taken back to version 9 by dropping the two
		// download tables and setting the version, so the next open runs the upgrade.
		SQLiteDatabase old = DatabaseHelper.create(RuntimeEnvironment.getApplication()).getWritableDatabase();
		old.execSQL("DROP TABLE DownloadVideo");
		old.execSQL("DROP TABLE DownloadVideoTemp");
		old.setVersion(9);
		old.close();
		MainActivity activity = VideoTest.videos(true);
		// After the upgrade the first video's download button must show ic_download, so the
		// recreated tables can be used.
		assertEquals(R.drawable.ic_download, VideoTest.icon(VideoTest.item(activity, 0).findViewById(R.id.imgDownload)));
	}

	@Test
	public void serverNotAnsweringInTimeShowsTheTimeoutDialogAndOkGoesHome() throws Exception {
		server.setDelayMillis(8000); // the app waits 6 s
		MainActivity activity = startWith("push,login");
		// Polls at most 100 times, 100 ms of real time each, until a dialog appears; it must be
		// the timeout message, and OK goes to Home.
		for (int i = 0; i < 100 && dialog() == null; i++) {
			Thread.sleep(100);
			settle(0);
		}
		assertEquals(activity.getString(R.string.api_timeout), message());
		press(DialogInterface.BUTTON_POSITIVE);
		settle(500);
		assertEquals("HomeFragment", TestHost.top(activity));
	}
}
