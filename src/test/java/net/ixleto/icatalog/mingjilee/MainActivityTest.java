/*
 * Starts the app from scratch and checks its first screen: the language dialog with three entries,
 * English first, shown over the visible login fragment with the sliding menu already built.
 */
package net.ixleto.icatalog.mingjilee;

import android.app.AlertDialog;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
	}

	@Test
	public void firstStartShowsLanguageDialogOverLoginWithMenuBuilt() {
		MainActivity activity = TestHost.start();

		AlertDialog dialog = TestHost.dialog();
		assertNotNull(dialog);
		ListView languages = dialog.getListView();
		assertEquals(3, languages.getCount());
		assertEquals(activity.getString(R.string.setting_language_english), languages.getItemAtPosition(0));
		assertNotNull(activity.getSlidingMenu());
		// Login and the slide menu are both on the back stack, in that order, before any language
		// is picked.
		assertEquals(Arrays.asList("LoginFragment", "SlideMenuFragment"), TestHost.backStack(activity));
		assertTrue(activity.findFragment("LoginFragment").isVisible());
	}
}
