/*
 * Covers the side menu opened from the home screen's action-bar button: the signed-in user's
 * header, opening a channel and the balance screen, logging out, and Profile once signed out. The
 * test signs in and seeds the preferences with a balance and stored credentials so that logout can
 * be shown to reset them. After every tap it idles the main looper so menu animations and started
 * activities settle.
 */
package com.zalnevio.jokeroo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J7: the side menu, opened with the home screen's action-bar menu button. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private HomeFragmentActivity home;
	private SlidingMenu slidingMenu;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	private void launchHome() {
		home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The SlidingMenu is taken as the first child of the window's decor view.
		slidingMenu = (SlidingMenu) ((ViewGroup) home.getWindow().getDecorView()).getChildAt(0);
	}

	private void openMenu() {
		// The menu button sits in the action bar's custom view, not in the activity's own layout.
		home.getSupportActionBar().getCustomView().findViewById(R.id.menu_menu).performClick();
		AppTestSupport.idle();
		// Both the menu state and a visible menu entry are checked, so an open menu that was never
		// shown fails.
		assertTrue(slidingMenu.isMenuShowing());
		assertTrue(home.findViewById(R.id.scienceChannel).isShown());
	}

	private void tap(int id) {
		home.findViewById(id).performClick();
		AppTestSupport.idle();
	}

	private Intent nextStarted() {
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void menuShowsUserOpensScreensAndLogsOut() {
		AppTestSupport.signIn("jokester", "secret123");
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
		// The balance and stored credentials are seeded only to check that logout resets them.
		prefs.edit().putFloat("user_balance", 12.5f).putString("goodioUsername", "jokester")
				.putString("goodioPassword", "stored").commit();
		launchHome();
		openMenu();

		// The header: the username (no full name known), the email fetched from the server
		assertEquals("jokester", ((TextView) home.findViewById(R.id.menuUserName)).getText().toString());
		final TextView email = (TextView) home.findViewById(R.id.menuUserEmail);
		// The email is not in the preferences; it arrives after a server request, hence the wait.
		AppTestSupport.waitFor("the fetched email", () -> "jokester@mail.example".equals(email.getText().toString()));

		tap(R.id.scienceChannel);
		Intent channel = nextStarted();
		assertEquals(HomeFragmentActivity.class.getName(), channel.getComponent().getClassName());
		// The science entry reopens home at channel position 6 and closes the menu.
		assertEquals(6, channel.getIntExtra("position", -1));
		assertFalse(slidingMenu.isMenuShowing());

		openMenu();
		tap(R.id.balanceItem);
		assertEquals(BalanceFragmentActivity.class.getName(), nextStarted().getComponent().getClassName());

		openMenu();
		tap(R.id.logoutItem);
		// The logout tap shows a confirmation; its positive button performs the logout.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		assertFalse(User.getInstance().isLoggedIn());
		// A zero delta demands exactly 0, not just a small balance.
		assertEquals(0f, prefs.getFloat("user_balance", -1), 0);
		// Logout leaves empty strings, not removed keys, since the null default would show
		// otherwise.
		assertEquals("", prefs.getString("goodioUsername", null));
		assertEquals("", prefs.getString("goodioPassword", null));
		assertEquals(LoginSplashActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Signed out, Profile opens the login splash instead
		openMenu();
		tap(R.id.profileItem);
		assertEquals(LoginSplashActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
