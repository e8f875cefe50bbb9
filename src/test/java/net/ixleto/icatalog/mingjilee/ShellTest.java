package net.ixleto.icatalog.mingjilee;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.ixleto.icatalog.mingjilee.cache.ImageItem;
import net.ixleto.icatalog.mingjilee.fragment.CatalogListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProgressDialog;

import stubs.AppStart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home, the sliding menu, back and exit, the toolbar, settings, help, copyright, company info, notifications, web page. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Before
	public void setUp() throws Exception {
		// Every test starts from this reset; the server rows and preferences read later in the
		// tests are assumed to begin from the state it sets up.
		TestHost.reset();
	}

	private static void tap(MainActivity activity, int id) {
		// The id must exist in the current layout; a null from findViewById would make
		// performClick throw. The 1500 ms settle covers the fragment change that most taps start.
		activity.findViewById(id).performClick();
		TestHost.settle(1500);
	}

	private static void yes() {
		// A dialog must be showing when this is called, since TestHost.dialog() supplies the
		// button; the 500 ms settle lets the action behind Yes run.
		TestHost.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.settle(500);
	}

	private static boolean loading() {
		// True only when Robolectric has recorded a ProgressDialog and the latest one is still on
		// screen, so assertFalse(loading()) proves an action left no spinner up.
		return ShadowProgressDialog.getLatestDialog() != null && ShadowProgressDialog.getLatestDialog().isShowing();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The toolbar's navigation (menu) button. */
	private static void openMenu(MainActivity activity) {
		// The navigation button is found by type, not by id: every ImageButton child of the
		// toolbar is clicked, so the toolbar is expected to hold just that one. The short settle
		// lets the menu open.
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		TestHost.settle(100);
	}

	private static List<String> items(AbsListView list) {
		// Uses getCount, so off-screen rows count too; every adapter item must be an ImageItem, or
		// the cast throws ClassCastException.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((ImageItem) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	private static void tapItem(AbsListView list, String name) {
		// The name must be among the items. getChildAt counts only laid-out children, so the view
		// matches position i only while the list is scrolled to the top, which holds for the short
		// menus tapped here.
		int i = items(list).indexOf(name);
		list.performItemClick(list.getChildAt(i), i, 0);
		TestHost.settle(1500);
	}

	/** The top screen's class, with the list type for CatalogListFragment. */
	private static String screen(MainActivity activity) {
		Fragment f = activity.getCurrentFragment();
		// For example a CatalogListFragment whose getType() is 0 gives "CatalogListFragment0", and
		// a HomeFragment gives just "HomeFragment".
		return f.getClass().getSimpleName() + (f instanceof CatalogListFragment ? ((CatalogListFragment) f).getType() : "");
	}

	@Test
	public void homeBannerAdvancesAndTilesOpenTheirScreens() throws Exception {
		MainActivity activity = TestHost.home(true);
		ViewPager banner = (ViewPager) activity.findViewById(R.id.vpBanner);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.lldot);
		// Only VISIBLE dots are counted, so it is the dots shown, not the child count, that must
		// equal the number of ifigure rows.
		int visible = 0;
		for (int i = 0; i < dots.getChildCount(); i++) {
			visible += dots.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(TestHost.server.rows("ifigure").size(), visible);
		int page = banner.getCurrentItem();
		// Six seconds of real time pass before settling, after which the page must have moved and
		// the single chosen dot must match the new page.
		Thread.sleep(6000);
		TestHost.settle(500);
		assertNotEquals(page, banner.getCurrentItem());
		assertEquals(banner.getCurrentItem(), chosenDot(dots));
		page = banner.getCurrentItem();
		// An ACTION_DOWN with no ACTION_UP leaves a touch held; after another 6 s the page must
		// not have moved, so a held touch stops the automatic paging.
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(6000);
		TestHost.settle(100);
		assertEquals(page, banner.getCurrentItem());

		// The two arrays are paired by index: R.id.lliCatalog expects list type 0
		// ("CatalogListFragment0") and R.id.llFavorite list type 2.
		int[] tiles = { R.id.llCompany, R.id.lliCatalog, R.id.llVideoCode, R.id.llFavorite, R.id.llManager, R.id.llSetting };
		String[] screens = { "CompanyInfoFragment", "CatalogListFragment0", "VideoCodeFragment", "CatalogListFragment2", "CatalogFragment",
				"SettingFragment" };
		for (int i = 0; i < tiles.length; i++) {
			tap(activity, tiles[i]);
			assertEquals(screens[i], screen(activity));
			// llDownloadChange must be visible exactly when the manager tile's CatalogFragment is
			// open and hidden behind every other tile.
			assertEquals(tiles[i] == R.id.llManager, activity.findViewById(R.id.llDownloadChange).getVisibility() == View.VISIBLE);
			TestHost.back(activity);
			assertEquals("HomeFragment", screen(activity));
		}
		// On Home the toolbar's right image opens Help rather than a search field.
		tap(activity, R.id.imgRight);
		assertEquals("HelpFragment", screen(activity));
	}

	@Test
	public void slidingMenuOpensEachScreenAndLogsOut() {
		MainActivity activity = TestHost.home(true);
		// home(true) shows the member label; Back on Home then opens the sliding menu instead of
		// asking to exit.
		assertEquals(activity.getString(R.string.member), text(activity, R.id.tvLoginState));
		TestHost.back(activity);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		List<String> titles = Arrays.asList(activity.getResources().getStringArray(R.array.slide_menu_title));
		assertEquals(titles, items((AbsListView) activity.findViewById(R.id.lvSlide)));
		String[] screens = { "HomeFragment", "CompanyInfoFragment", "CatalogListFragment0", "CatalogListFragment1", "CatalogListFragment2",
				"CatalogFragment", "VideoCodeFragment", "QrCodeFragment", "NotificationFragment", "SettingFragment", "HomeFragment" };
		// The loop starts at 1 because screens[0] is the Home that is already shown. titles.get(i
		// % titles.size()) wraps the last index back to an earlier title, and the last expected
		// screen is HomeFragment again.
		for (int i = 1; i < screens.length; i++) {
			// At i == 1 the menu is still open from the back press; every later step reopens it
			// through the toolbar.
			if (i > 1) {
				openMenu(activity);
				assertTrue(activity.getSlidingMenu().isMenuShowing());
			}
			tapItem((AbsListView) activity.findViewById(R.id.lvSlide), titles.get(i % titles.size()));
			assertFalse(activity.getSlidingMenu().isMenuShowing());
			assertEquals(screens[i], screen(activity));
			// Index 5 is CatalogFragment, the only screen in the list that shows llDownloadChange.
			assertEquals(i == 5, activity.findViewById(R.id.llDownloadChange).getVisibility() == View.VISIBLE);
		}

		openMenu(activity);
		// imgMore in the menu header opens Settings and closes the menu; tapping the Settings
		// entry while Settings is already on top must leave it there without a progress dialog.
		tap(activity, R.id.imgMore);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals("SettingFragment", screen(activity));
		openMenu(activity);
		tapItem((AbsListView) activity.findViewById(R.id.lvSlide), activity.getString(R.string.slide_title_setting));
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals("SettingFragment", screen(activity));
		assertFalse(loading());

		openMenu(activity);
		// After the logout is confirmed, the back stack holds only the login and menu fragments,
		// and the login screen is visible.
		tap(activity, R.id.imgLogoutState);
		yes();
		assertEquals(Arrays.asList("LoginFragment", "SlideMenuFragment"), TestHost.backStack(activity));
		assertTrue(activity.findFragment("LoginFragment").isVisible());
	}

	@Test
	public void slidingMenuInPhoneLandscapeIsAGridForGuests() {
		MainActivity activity = TestHost.home(false);
		assertEquals(activity.getString(R.string.guest), text(activity, R.id.tvLoginState));
		// "+land" adds landscape to the current qualifiers; configurationChange then passes the
		// new configuration through TestHost.controller, and the same activity reference is
		// queried afterwards.
		RuntimeEnvironment.setQualifiers("+land");
		TestHost.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		TestHost.settle(500);
		openMenu(activity);
		AbsListView grid = (AbsListView) activity.findViewById(R.id.gvSlide);
		// Here, for a guest in phone landscape, the grid must hold every menu title except
		// Settings, in array order.
		List<String> titles = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.slide_menu_title)));
		titles.remove(activity.getString(R.string.slide_title_setting));
		assertEquals(titles, items(grid));
		tapItem(grid, activity.getString(R.string.slide_title_company));
		assertEquals("CompanyInfoFragment", screen(activity));
	}

	@Test
	public void slidingMenuOnATabletInLandscapeIsAListWithSettings() {
		// The qualifiers are set before the activity is created, so it starts as a landscape
		// tablet; there the menu stays a list and keeps the Settings entry.
		RuntimeEnvironment.setQualifiers("xlarge-land");
		MainActivity activity = TestHost.home(true);
		openMenu(activity);
		AbsListView list = (AbsListView) activity.findViewById(R.id.lvSlide);
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.slide_menu_title)), items(list));
		tapItem(list, activity.getString(R.string.slide_title_setting));
		assertEquals("SettingFragment", screen(activity));
		openMenu(activity);
		tapItem(list, activity.getString(R.string.slide_title_icatalog));
		assertEquals("CatalogListFragment0", screen(activity));
	}

	@Test
	public void backKeyClosesTheMenuPopsScreensAndAsksToExitOnHome() {
		MainActivity activity = TestHost.home(false);
		// The manager tile opens CatalogFragment; tvIVideoDown on it switches to VideoFragment.
		tap(activity, R.id.llManager);
		tap(activity, R.id.tvIVideoDown);
		assertEquals("VideoFragment", screen(activity));
		openMenu(activity);
		// With the menu open, Back only closes the menu and leaves the screen in place.
		TestHost.back(activity);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals("VideoFragment", screen(activity));
		TestHost.back(activity);
		assertEquals("CatalogFragment", screen(activity));
		// Going back to CatalogFragment restores its switch bar with the catalogue tab selected.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llDownloadChange).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llcatalogSelect).getVisibility());
		TestHost.back(activity);
		assertEquals("HomeFragment", screen(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.llDownloadChange).getVisibility());
		// The first Back on Home opens the menu with no dialog; the second asks to exit, and Yes
		// finishes the activity.
		TestHost.back(activity);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertNull(TestHost.dialog());
		TestHost.back(activity);
		yes();
		assertTrue(activity.isFinishing());
	}

	private static int icon(MainActivity activity, int id) {
		// Reads the resource id Robolectric recorded for the drawable, so icons are compared by
		// resource id instead of by pixels.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void toolbarSearchAndColumnButtons() {
		MainActivity activity = TestHost.home(true);
		tap(activity, R.id.llManager);
		// On the manager screen the right image toggles search: the title hides, the search field
		// shows and the icon becomes ic_cancel; a second tap reverses all three.
		tap(activity, R.id.imgRight);
		assertEquals(View.GONE, activity.findViewById(R.id.tvToolTitle).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.edtSearch).getVisibility());
		assertEquals(R.drawable.ic_cancel, icon(activity, R.id.imgRight));
		tap(activity, R.id.imgRight);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvToolTitle).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.edtSearch).getVisibility());
		assertEquals(R.drawable.ic_search, icon(activity, R.id.imgRight));

		GridView grid = (GridView) activity.findViewById(R.id.gvCatalog);
		// The column count is taken before the first tap, so the second tap must restore it
		// exactly: the catalogue layout switches between two states, colum_big and colum_small.
		int columns = grid.getNumColumns();
		tap(activity, R.id.imgRightSec);
		assertEquals("colum_big", TestHost.prefs().getIcatalogColum());
		assertEquals(R.drawable.square_nine, icon(activity, R.id.imgRightSec));
		assertNotEquals(columns, grid.getNumColumns());
		tap(activity, R.id.imgRightSec);
		assertEquals("colum_small", TestHost.prefs().getIcatalogColum());
		assertEquals(R.drawable.square_four, icon(activity, R.id.imgRightSec));
		assertEquals(columns, grid.getNumColumns());

		tap(activity, R.id.tvIVideoDown);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llvideoSelect).getVisibility());
		// The video list has its own stored layout, cycling colum_list then colum_large with their
		// own icons.
		tap(activity, R.id.imgRightSec);
		assertEquals("colum_list", TestHost.prefs().getIvideoColum());
		assertEquals(R.drawable.square_one, icon(activity, R.id.imgRightSec));
		tap(activity, R.id.imgRightSec);
		assertEquals("colum_large", TestHost.prefs().getIvideoColum());
		assertEquals(R.drawable.square_list, icon(activity, R.id.imgRightSec));
		assertFalse(loading());
		// Switching back to catalogues shows llcatalogSelect and makes llvideoSelect INVISIBLE,
		// not GONE.
		tap(activity, R.id.tvICatalogDown);
		assertEquals("CatalogFragment", screen(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llcatalogSelect).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.llvideoSelect).getVisibility());
	}

	private static void tapRow(MainActivity activity, int group, int child) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.explv);
		// A negative child means the group header. The flat position counts expanded children:
		// with groups 0 and 1 collapsed and group 2 expanded, group 2's child 2 sits at flat
		// position 2 + 1 + 2 = 5.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group) : ExpandableListView.getPackedPositionForChild(group, child);
		int position = list.getFlatListPosition(packed);
		// getChildAt(position) matches only while the list is scrolled to the top, as it is on the
		// settings screen here.
		list.performItemClick(list.getChildAt(position), position, 0);
		TestHost.settle(1000);
	}

	private static float size(View root, int id) {
		// Returns the text size in pixels, so sizes can be compared before and after a change.
		return ((TextView) root.findViewById(id)).getTextSize();
	}

	@Test
	public void settingsTextSizeHelpCopyrightUpdateAndLanguage() {
		MainActivity activity = TestHost.home(true);
		tap(activity, R.id.llSetting);
		ListView menu = (ListView) activity.findViewById(R.id.lvSlide);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.explv);
		// The toolbar title, first menu row and first settings row sizes are recorded before the
		// change, so each can be compared with its size afterwards.
		float title = size(activity.findViewById(R.id.toolbar), R.id.tvToolTitle), item = size(menu.getChildAt(0), R.id.tvLeftMenuTitle),
				row = size(list.getChildAt(0), R.id.tvTitle);
		// Group 2 is the text size setting; expanding it and picking child 2 stores 2 in the
		// preferences and must enlarge all three texts.
		tapRow(activity, 2, -1);
		tapRow(activity, 2, 2);
		assertEquals(2, TestHost.prefs().getTextSize());
		assertTrue(size(activity.findViewById(R.id.toolbar), R.id.tvToolTitle) > title);
		assertTrue(size(menu.getChildAt(0), R.id.tvLeftMenuTitle) > item);
		assertTrue(size(list.getChildAt(0), R.id.tvTitle) > row);

		tapRow(activity, 3, -1);
		assertEquals("HelpFragment", screen(activity));
		TestHost.back(activity);
		tapRow(activity, 4, -1);
		assertEquals("CopyrightFragment", screen(activity));
		TestHost.back(activity);

		// Group 1 asks to update now. The request log is cleared before Yes, so the later
		// upload_sql check sees only requests made by the update.
		tapRow(activity, 1, -1);
		TestHost.server.clearRequests();
		assertEquals(activity.getString(R.string.update_now_message), shadowOf(TestHost.dialog()).getMessage().toString());
		yes();
		// Eight seconds of settling let the whole update run and return to Home.
		TestHost.settle(8000);
		assertTrue(TestHost.server.requests().toString().contains("upload_sql"));
		List<String> stack = TestHost.backStack(activity);
		// Only the last three back-stack entries are checked; more may lie below them.
		assertEquals(Arrays.asList("SettingFragment", "UpdateFragment", "HomeFragment"), stack.subList(stack.size() - 3, stack.size()));

		tap(activity, R.id.llSetting);
		// Group 0 is the language; child 1 stores Locale.TAIWAN after Yes, finishes the activity
		// and leaves a restart intent for MainActivity.
		tapRow(activity, 0, -1);
		tapRow(activity, 0, 1);
		yes();
		assertEquals(Locale.TAIWAN, TestHost.prefs().getLanguage());
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// A fresh activity is built from that intent, the way the system would start it, and must
		// come up in the stored locale.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(Locale.TAIWAN, restarted.getResources().getConfiguration().locale);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void textSizesAreTheDimensInPixelsOnADenseScreen() {
		MainActivity activity = TestHost.home(true);
		// With xhdpi set for this test, every checked TextView must report exactly the pixel size
		// tx_main_size_nomal resolves to at this density (delta 0), on the toolbar, Home, the
		// menu, settings and the catalogue list.
		float main = activity.getResources().getDimensionPixelSize(R.dimen.tx_main_size_nomal);
		View root = activity.findViewById(android.R.id.content);
		assertEquals(main, size(root, R.id.tvToolTitle), 0);
		assertEquals(main, size(root, R.id.tvCompany), 0);
		assertEquals(main, size(((ListView) activity.findViewById(R.id.lvSlide)).getChildAt(0), R.id.tvLeftMenuTitle), 0);
		tap(activity, R.id.llSetting);
		assertEquals(main, size(((ViewGroup) activity.findViewById(R.id.explv)).getChildAt(0), R.id.tvTitle), 0);
		TestHost.back(activity);
		tap(activity, R.id.lliCatalog);
		assertEquals(main, size(((ViewGroup) activity.findViewById(R.id.lvSecList)).getChildAt(0), R.id.tvTitle), 0);
	}

	/** The index of the one dot showing dot_choosed, or -1. */
	private static int chosenDot(LinearLayout dots) {
		// The assert inside the loop fails as soon as a second dot shows dot_choosed, so at most
		// one dot may be chosen; -1 means none is.
		int chosen = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.dot_choosed) {
				assertEquals(-1, chosen);
				chosen = i;
			}
		}
		return chosen;
	}

	private static void assertHelpPage(MainActivity activity, int titles, int page) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vpHelp);
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.llDot);
		String[] captions = activity.getResources().getStringArray(titles);
		// The page count and the dot count must both equal the number of captions in the array,
		// and the current page and chosen dot must both equal page.
		assertEquals(captions.length, pager.getAdapter().getCount());
		assertEquals(captions.length, dots.getChildCount());
		assertEquals(page, pager.getCurrentItem());
		assertEquals(page, chosenDot(dots));
		// The page's caption must be among the texts AppStart.texts returns for the pager.
		assertTrue(AppStart.texts(pager).contains(captions[page]));
	}

	@Test
	public void helpTabsPagesDotsAndRotation() {
		MainActivity activity = TestHost.home(false);
		tap(activity, R.id.imgRight);
		assertHelpPage(activity, R.array.help_title_icatalog, 0);
		((ViewPager) activity.findViewById(R.id.vpHelp)).setCurrentItem(2);
		TestHost.settle(500);
		assertHelpPage(activity, R.array.help_title_icatalog, 2);
		// Switching to the iVideo tab loads its own captions and starts again at page 0.
		tap(activity, R.id.llTabiVideo);
		assertHelpPage(activity, R.array.help_title_ivideo, 0);
		((ViewPager) activity.findViewById(R.id.vpHelp)).setCurrentItem(3);
		// After rotating, the help screen must still be on page 3 with dot 3 chosen.
		RuntimeEnvironment.setQualifiers("+land");
		TestHost.controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		TestHost.settle(500);
		assertHelpPage(activity, R.array.help_title_ivideo, 3);
	}

	@Test
	public void copyrightShowsVersionAndTextInTheChosenLanguage() throws Exception {
		MainActivity activity = TestHost.home(true);
		TestHost.prefs().setLanguage(Locale.TAIWAN);
		tap(activity, R.id.llSetting);
		tapRow(activity, 4, -1);
		assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, text(activity, R.id.tvVersion));
		WebView web = (WebView) activity.findViewById(R.id.wvCopyright);
		assertEquals(TestHost.server.rows("i_company").get(0).get("com_copyright_tw"), shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void companyInfoShowsTheDataDialsMailsAndShowsQrCodes() throws Exception {
		// Overrides the telephone column with two numbers separated by a comma; the screen splits
		// them and drops the spaces, giving "021234" and "025678". The fax likewise loses its
		// spaces.
		TestHost.server.setValue("i_company", "com_id", "C0001", "com_tel", "02 1234, 02 5678");
		MainActivity activity = TestHost.home(true);
		tap(activity, R.id.llCompany);
		Map<String, String> company = TestHost.server.rows("i_company").get(0);
		assertEquals(company.get("com_name_en"), text(activity, R.id.tvInfoCompanyName));
		assertEquals(company.get("com_website"), text(activity, R.id.tvInfoWebsite));
		assertEquals(company.get("com_desc_en"), text(activity, R.id.tvInfoDesc));
		assertEquals(company.get("com_item_en"), text(activity, R.id.tvInfoProducts));
		assertEquals(Arrays.asList(company.get("com_contact_en").split(",")), AppStart.texts(activity.findViewById(R.id.llInfoContact)));
		assertEquals(Arrays.asList("021234", "025678"), AppStart.texts(activity.findViewById(R.id.llInfoTel)));
		assertEquals(company.get("com_fax").replace(" ", ""), text(activity, R.id.tvInfoFax));
		assertEquals(company.get("com_email"), text(activity, R.id.tvInfoMail));
		// The "Website" label must appear exactly once in the info scroll view.
		assertEquals(1, Collections.frequency(AppStart.texts(activity.findViewById(R.id.scvInfo)), "Website"));

		((ViewGroup) activity.findViewById(R.id.llInfoTel)).getChildAt(1).performClick();
		// Clicking the second number asks for confirmation; Yes starts ACTION_DIAL with
		// tel:025678. The mail address likewise starts ACTION_SENDTO with a mailto: URI.
		TestHost.settle(100);
		yes();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:025678", dial.getDataString());
		tap(activity, R.id.tvInfoMail);
		yes();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:" + company.get("com_email"), mail.getDataString());

		tap(activity, R.id.imgQRAndroid);
		// The Android QR dialog's image is read back pixel by pixel.
		ImageView qr = (ImageView) TestHost.dialog().findViewById(R.id.image);
		Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		for (int i = 0; i < pixels.length; i++) {
			// A transparent pixel (0) becomes 0xff000000 + 0xffffff = 0xffffffff, opaque white;
			// any other pixel only gets full alpha, so the code is read as it looks over the
			// dialog.
			pixels[i] |= 0xff000000 + (pixels[i] == 0 ? 0xffffff : 0); // shown over the dialog's white
		}
		// RGBLuminanceSource turns the ARGB pixels into luminance and HybridBinarizer into black
		// and white; MultiFormatReader must decode the com_android value.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
		assertEquals(company.get("com_android"), new MultiFormatReader().decode(image).getText());
	}

	@Test
	public void companyLinkTooLongForAQrCodeShowsTheLinkWithoutTheCode() throws Exception {
		// The link is over 3000 characters, beyond the 2953 bytes the largest QR code holds in
		// byte mode, so the dialog must show the link text in tvUrl instead.
		String link = "http://play.example/apps/" + String.join("", Collections.nCopies(3000, "a"));
		TestHost.server.setValue("i_company", "com_id", "C0001", "com_android", link);
		MainActivity activity = TestHost.home(true);
		tap(activity, R.id.llCompany);
		tap(activity, R.id.imgQRAndroid);
		assertEquals(link, ((TextView) TestHost.dialog().findViewById(R.id.tvUrl)).getText().toString());
	}

	@Test
	public void webPageLoadsItsUrlAndCloseAndBackLeaveIt() {
		MainActivity activity = TestHost.home(true);
		tap(activity, R.id.llCompany);
		tap(activity, R.id.tvInfoWebsite);
		assertEquals("WebFragment", screen(activity));
		WebView web = (WebView) activity.findViewById(R.id.webView);
		assertEquals("http://" + TestHost.server.rows("i_company").get(0).get("com_website"), shadowOf(web).getLastLoadedUrl());
		tap(activity, R.id.imgRight);
		assertEquals("CompanyInfoFragment", screen(activity));

		tap(activity, R.id.tvInfoWebsite);
		web = (WebView) activity.findViewById(R.id.webView);
		// Two pushed history entries give the web view somewhere to go back to: the first Back
		// calls goBack once and stays on WebFragment, the second leaves for CompanyInfoFragment.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl() + "/products");
		TestHost.back(activity);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertEquals("WebFragment", screen(activity));
		TestHost.back(activity);
		assertEquals("CompanyInfoFragment", screen(activity));
	}

	@Test
	public void notificationsNewestFirstOneOpenAtATime() {
		MainActivity activity = TestHost.home(true);
		openMenu(activity);
		tapItem((AbsListView) activity.findViewById(R.id.lvSlide), activity.getString(R.string.slide_title_notification_list));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.explv);
		List<Map<String, String>> rows = TestHost.server.rows("NotificationHistory");
		assertEquals(rows.size(), list.getExpandableListAdapter().getGroupCount());
		// The rows are shown newest first: row 1's subject and time come before row 0's.
		assertEquals(Arrays.asList(rows.get(1).get("ipush_subject"), rows.get(1).get("ipush_updtime"), rows.get(0).get("ipush_subject"),
				rows.get(0).get("ipush_updtime")), AppStart.texts(list));
		// Expanding group 0 shows row 1's memo; expanding group 1 then collapses group 0, so only
		// one notification is open at a time.
		tapRow(activity, 0, -1);
		assertTrue(AppStart.texts(list).contains(rows.get(1).get("ipush_memo")));
		tapRow(activity, 1, -1);
		assertTrue(list.isGroupExpanded(1));
		assertFalse(list.isGroupExpanded(0));
		assertTrue(AppStart.texts(list).contains(rows.get(0).get("ipush_memo")));
	}

	@Test
	public void withoutCompanyOrNotificationsTheScreensSaySo() {
		TestHost.server.clearTable("i_company");
		TestHost.server.clearTable("NotificationHistory");
		MainActivity activity = TestHost.home(false);
		tap(activity, R.id.llCompany);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNodata).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.scvInfo).getVisibility());
		openMenu(activity);
		tapItem((AbsListView) activity.findViewById(R.id.lvSlide), activity.getString(R.string.slide_title_notification_list));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoInformation).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.explv).getVisibility());
		openMenu(activity);
		tapItem((AbsListView) activity.findViewById(R.id.lvSlide), activity.getString(R.string.slide_title_setting));
		tapRow(activity, 4, -1);
		assertEquals("CopyrightFragment", screen(activity));
		assertNull(shadowOf((WebView) activity.findViewById(R.id.wvCopyright)).getLastLoadDataWithBaseURL());
	}
}
