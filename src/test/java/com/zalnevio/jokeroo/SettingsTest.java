/*
 * Tests the push registration id, which the app stores in its shared preferences under
 * SettingsActivity.PROPERTY_REG_ID and the test server lists one per line. Starting the home
 * screen registers while at least one of the three notification switches is on. Turning all three
 * off, in either the newer or the older settings screen, drops the id locally and on the server.
 * Registration runs in the background, so each test waits on prefs or on the server state.
 */
package com.zalnevio.jokeroo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ListView;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12: the push registration made on start, and the notification switches that drop and hold it off. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		// Opens the same preferences file the app writes, so storedId sees the app's own writes.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
	}

	private String storedId() {
		// The empty default means no id is stored; the tests treat any non-empty value as
		// registered.
		return prefs.getString(SettingsActivity.PROPERTY_REG_ID, "");
	}

	private boolean serverHolds(String regId) {
		// The state answer is split into lines and matched whole, so an id counts only if some
		// line equals it exactly.
		return Arrays.asList(AppTestSupport.get("http://service.example/__state?what=gcm").split("\n")).contains(regId);
	}

	@Test
	public void startRegistersAndSwitchingAllNotificationsOffUnregisters() throws InterruptedException {
		AppTestSupport.signIn("jokester", "secret123");
		HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		AppTestSupport.waitFor("a stored registration id", () -> storedId().length() > 0);
		final String regId = storedId();
		assertTrue(serverHolds(regId));

		// Settings, as the side menu opens it
		home.getSupportActionBar().getCustomView().findViewById(R.id.menu_menu).performClick();
		home.findViewById(R.id.notificationItem).performClick();
		// The menu item only starts the settings screen. Robolectric does not launch it, so the
		// test builds it from the captured intent.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SettingsFragmentActivity.class.getName(), intent.getComponent().getClassName());
		SettingsFragmentActivity settings = Robolectric.buildActivity(SettingsFragmentActivity.class, intent).setup().get();
		// Lets the preference fragment finish building its list before the list view is looked up.
		AppTestSupport.idle();
		ListView list = (ListView) settings.getFragmentManager().findFragmentById(R.id.prefSettings).getView()
				.findViewById(android.R.id.list);
		// The list holds one row per notification switch, three in all; positions 0 to 2 are
		// clicked below.
		assertEquals(3, list.getAdapter().getCount());

		// One switch off: still registered
		list.performItemClick(null, 0, 0);
		AppTestSupport.idle();
		assertEquals(regId, storedId());

		// All three off: the id is dropped here and on the server
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 2, 2);
		// The server drop is awaited first; by then the local id must already be empty.
		AppTestSupport.waitFor("the server to drop the id", () -> !serverHolds(regId));
		assertEquals("", storedId());

		// A new start with all three off registers nothing; once the serial background queue has
		// drained, neither the app nor the server holds a new id
		String held = AppTestSupport.get("http://service.example/__state?what=gcm");
		Robolectric.buildActivity(HomeFragmentActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		CountDownLatch drained = new CountDownLatch(1);
		// Tasks on SERIAL_EXECUTOR run one after another, so this countdown fires only after
		// anything the new start queued has finished. The await fails after 20 seconds.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		assertTrue(drained.await(20, TimeUnit.SECONDS));
		assertEquals("", storedId());
		assertEquals(held, AppTestSupport.get("http://service.example/__state?what=gcm"));

		// One switch on again: the next start registers
		list.performItemClick(null, 0, 0);
		Robolectric.buildActivity(HomeFragmentActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AppTestSupport.waitFor("a new registration id", () -> storedId().length() > 0);
		assertTrue(serverHolds(storedId()));
	}

	@Test
	public void oldSettingsScreenAlsoDropsThePushRegistration() {
		AppTestSupport.signIn("jokester", "secret123");
		Robolectric.buildActivity(HomeFragmentActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AppTestSupport.waitFor("a stored registration id", () -> storedId().length() > 0);
		final String regId = storedId();

		// The settings screen the side menu opens below API 11: all three off
		ListView list = Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView();
		for (int i = 0; i < 3; i++)
			list.performItemClick(null, i, i);
		AppTestSupport.waitFor("the server to drop the id", () -> !serverHolds(regId));
		assertEquals("", storedId());

		// One switch on again: the push service dropped the old id too, so the next start gets a new one
		list.performItemClick(null, 0, 0);
		Robolectric.buildActivity(HomeFragmentActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AppTestSupport.waitFor("a new registration id", () -> storedId().length() > 0);
		// A different id proves a fresh registration rather than a reuse of the dropped one.
		assertNotEquals(regId, storedId());
	}
}
