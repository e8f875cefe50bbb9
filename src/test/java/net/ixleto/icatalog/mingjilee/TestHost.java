/*
 * Gives each Robolectric test a known starting point and a small set of user actions on
 * MainActivity. reset() clears static singletons and flags by reflection and starts a new
 * ApiServer, so it has to run before start() or home(), which read prefs() and server. Each action
 * (signIn, menu, back) works on real views and then calls settle, so that work posted to the main
 * looper, and background work, has caught up before the test checks anything. top and backStack
 * read the names of the fragment back-stack entries, and home uses them to tell when Home has been
 * reached.
 */
package net.ixleto.icatalog.mingjilee;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ixleto.icatalog.mingjilee.cache.ImageItem;
import net.ixleto.icatalog.mingjilee.util.ApiUrls;
import net.ixleto.icatalog.mingjilee.util.AppPreferences;
import net.ixleto.icatalog.mingjilee.util.DownloadCatalogService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.ApiServer;
import stubs.AppStart;
import stubs.ShadowDownloadManagerStandIn;


/** Test helper: a fresh app state, the server stand-in, and the host's part (looper, services). */
public final class TestHost {
	/**
	 * Replaced on every reset(). Tests change its rows, files or delay before the activity starts.
	 */
	public static ApiServer server;
	public static final String ACCOUNT = "member01";
	public static final String PASSWORD = "mjl2024!";
	/**
	 * Set by start(), so tests can later drive the lifecycle of that same activity, for example
	 * destroying it or sending it a configuration change.
	 */
	public static ActivityController<MainActivity> controller;

	/** Clears the app's static state from an earlier test and starts a fresh server. */
	public static void reset() throws Exception {
		set(AppPreferences.class, "instance", null);
		set(AppPreferences.class, "debugEnabled", false);
		set(ApiUrls.class, "instance", null);
		MainActivity.activity = null;
		DownloadCatalogService.isRunning = false;
		DownloadService.isRunning = false;
		// The storage state is set on every reset, so a test does not inherit the state that an
		// earlier test left behind.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowDownloadManagerStandIn.reset();
		server = ApiServer.start();
	}

	/**
	 * Writes a static field, private ones included. getDeclaredField throws NoSuchFieldException
	 * when the name is not declared on that exact class, so a renamed field makes reset() fail at
	 * once instead of leaking state.
	 */
	private static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * setup() takes the activity through create, start and resume. The settle after it lets the
	 * startup work the activity posted run before the activity is returned.
	 */
	public static MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle(1000);
		return controller.get();
	}

	/**
	 * Starts the app past its first run in English and goes in as a member (the server's account)
	 * or as a guest, through the first data update, to Home.
	 */
	public static MainActivity home(boolean member) {
		// Set before start(), so the activity already finds them when it is created.
		prefs().setFirstLogin(false);
		prefs().setLanguage(Locale.ENGLISH);
		server.setAppFun(member ? "push,login" : "push,guest");
		MainActivity activity = start();
		if (member) {
			signIn(activity, PASSWORD);
			// Assumes that member sign-in ends in a showing dialog. If none is showing, dialog()
			// returns null and this line throws.
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			activity.findViewById(R.id.llGuest).performClick();
		}
		// Polls up to 40 times at 500 ms, about 20 seconds of app time, until HomeFragment is the
		// top back-stack entry. If Home never appears the method still returns, and the caller's
		// own assertions fail.
		for (int i = 0; i < 40 && !"HomeFragment".equals(top(activity)); i++) {
			settle(500);
		}
		return activity;
	}

	/** Fills the login form with the server's account and this password and taps Sign in. */
	public static void signIn(MainActivity activity, String password) {
		((EditText) activity.findViewById(R.id.edtAccount)).setText(ACCOUNT);
		((EditText) activity.findViewById(R.id.edtPassword)).setText(password);
		activity.findViewById(R.id.btSignIn).performClick();
		settle(1000);
	}

	/** Opens the sliding menu and taps the item with this title. */
	public static void menu(MainActivity activity, int title) {
		ListView list = (ListView) activity.findViewById(R.id.lvSlide);
		activity.getSlidingMenu().showMenu();
		// Compares each row's shown name with the localized title string. Every row that matches
		// is clicked, not only the first.
		for (int i = 0; i < list.getCount(); i++) {
			if (((ImageItem) list.getItemAtPosition(i)).getName().equals(activity.getString(title))) {
				// getChildAt takes an index among the rows on screen, so the first visible
				// position is subtracted from the adapter position.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
			}
		}
		settle(1500);
	}

	public static void back(MainActivity activity) {
		// Calls onKeyDown directly, so the activity's own back handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(1000);
	}

	public static void settle(long millis) {
		AppStart.settle(millis);
	}

	public static AppPreferences prefs() {
		return AppPreferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The showing alert dialog, or null. */
	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ShadowAlertDialog keeps the last dialog even after it is dismissed. The isShowing check
		// makes a dismissed dialog count as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String top(MainActivity activity) {
		List<String> names = backStack(activity);
		// The last entry is the most recently added fragment. Returns null when the back stack is
		// empty.
		return names.isEmpty() ? null : names.get(names.size() - 1);
	}

	public static List<String> backStack(MainActivity activity) {
		FragmentManager manager = activity.getFragmentManager();
		List<String> names = new ArrayList<>();
		// Index 0 is the bottom of the stack, so the list runs from the oldest entry to the
		// newest.
		for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
			names.add(manager.getBackStackEntryAt(i).getName());
		}
		return names;
	}

	/** Runs the services that the app asked to start, as the device does. */
	public static void runStartedServices() {
		AppStart.runStartedServices();
	}
}
