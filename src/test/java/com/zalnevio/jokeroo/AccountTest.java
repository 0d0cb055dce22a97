/*
 * Robolectric tests of the balance and profile screens, each starting from a reset StandInServer
 * and a cleared User and then signing in a seeded account. Tests drive screens as a user would,
 * through clicks, pulls and dialog buttons. They read results through text, dialogMessage and
 * started-activity intents, with waitFor polling until background requests land. failNext makes a
 * single request fail so error dialogs and recovery can be checked. Server state such as a
 * paid-out balance lasts for the rest of a test and is checked directly with get.
 */
package com.zalnevio.jokeroo;

import static com.zalnevio.jokeroo.AppTestSupport.get;
import static com.zalnevio.jokeroo.AppTestSupport.idle;
import static com.zalnevio.jokeroo.AppTestSupport.signIn;
import static com.zalnevio.jokeroo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/** J8 balance and cash out, J9 profile and profile editing, signed in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs before every test, so balances and profiles changed by an earlier test start again from
	 * the seed.
	 */
	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	static String text(Activity a, int... ids) {
		// Joins the views' texts with |, so texts 3, 1 and 2 give "3|1|2"; an empty text still
		// takes its slot, as in "a||b". Every id must be a TextView in a, or the cast throws.
		StringBuilder sb = new StringBuilder();
		for (int id : ids)
			sb.append(sb.length() > 0 ? "|" : "").append(((TextView) a.findViewById(id)).getText());
		return sb.toString();
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when no dialog was ever shown or the latest one is dismissed, so waitFor can
		// wait on it for the next dialog.
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	static void pressOk() {
		// Presses the latest dialog's neutral button, the one these tests close dialogs with; idle
		// then runs the dismissal so dialogMessage gives null afterwards.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
	}

	/** Drags the view down by most of the screen and lets go, as a finger pulling to refresh. */
	static void pull(View v) {
		// All events share down time t; moves go every 20 px from y 30 to y 990, each timed y ms
		// after t, and the up lands at y 1000.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 1000; y += 20)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, 1000, 0));
	}

	/** Starts the screen as the side menu does. */
	static <T extends Activity> ActivityController<T> open(Class<T> screen) {
		// setup runs create, start, resume and visible, so the activity is on screen and its first
		// requests have started when this returns.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
	}

	@Test
	public void headerBalanceThenStatsCashOutAndPullToRefresh() {
		signIn("jokester", "secret123");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class, launch).setup().get();
		// The header balance arrives from a background request, so waitFor polls instead of
		// asserting at once.
		waitFor("header balance", () -> text(home, R.id.amountText).equals("$72.50"));
		home.findViewById(R.id.balanceButtonLayout).performClick();
		// The click only records an intent; the balance screen is then built from that same intent
		// to follow the real navigation.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BalanceFragmentActivity.class.getName(), next.getComponent().getClassName());
		BalanceFragmentActivity balance = Robolectric.buildActivity(BalanceFragmentActivity.class, next).setup().get();
		// jokester owns 3 videos (1 approved) and 3 pictures (1 approved): 2 sales of 6
		waitFor("sale stats", () -> text(balance, R.id.statsBalance).equals("$72.50"));
		// The rate is sales over items taken, shown with one decimal: 2 / 6 gives 33.3%.
		assertEquals("3|1|3|1|2|33.3%", text(balance, R.id.videosTaken, R.id.videosSold, R.id.picturesTaken,
				R.id.picturesSold, R.id.sales, R.id.salesRate));

		balance.findViewById(R.id.cashOut).performClick();
		// The payout reply comes back asynchronously, so the test waits for any dialog before
		// checking its text.
		waitFor("payout message", () -> dialogMessage() != null);
		assertEquals("Your payout of $72.50 has been sent to joe.paypal@mail.example.", dialogMessage());
		// Reads the balance straight from the server to prove the cash-out changed server state
		// and not only the screen.
		assertEquals(0f, Float.parseFloat(get("http://api.example/rest.php?balance=1")), 0f);

		// Pulling the stats down reloads them: the paid-out balance now shows zero
		pull(balance.findViewById(R.id.pull_refresh_scrollview));
		// The reload goes over the network again, so the zero balance has to be awaited.
		waitFor("reloaded stats", () -> text(balance, R.id.statsBalance).equals("$0.00"));
	}

	@Test
	public void cashOutBelowFiftyIsRefusedWithoutAskingTheServer() {
		signIn("lowroller", "password1");
		BalanceFragmentActivity balance = open(BalanceFragmentActivity.class).get();
		// The seeded account holds 12.25, below the 50 minimum the cash-out check enforces.
		waitFor("sale stats", () -> text(balance, R.id.statsBalance).equals("$12.25"));
		balance.findViewById(R.id.cashOut).performClick();
		idle();
		// The dialog is already there after idle alone, which shows the refusal is decided on the
		// device without waiting for any request.
		assertEquals("Minimum amount to cash out is $50", dialogMessage());
		// The server balance is unchanged, so no cash-out request reached it.
		assertTrue(get("http://api.example/rest.php?balance=1").startsWith("12.25"));
	}

	@Test
	public void failedCashOutAndStatsRequestsAreShownAndAPullWorksAgain() {
		signIn("jokester", "secret123");
		BalanceFragmentActivity balance = open(BalanceFragmentActivity.class).get();
		waitFor("sale stats", () -> text(balance, R.id.statsBalance).equals("$72.50"));
		// the side menu's email request has come back, so the next failure is ours
		waitFor("menu email", () -> text(balance, R.id.menuUserEmail).equals("jokester@mail.example"));
		// The failure applies to the next request for that path only, answering 500 with an empty
		// body.
		AppTestSupport.failNext("api/User/Cashout", 500, "");
		balance.findViewById(R.id.cashOut).performClick();
		waitFor("cash-out error", () -> "An error occured. Please try again.".equals(dialogMessage()));
		pressOk();

		PullToRefreshBase<?> scroll = (PullToRefreshBase<?>) balance.findViewById(R.id.pull_refresh_scrollview);
		// Fails the stats reload that the pull below triggers.
		AppTestSupport.failNext("rest.php", 500, "");
		pull(scroll);
		waitFor("stats error", () -> "An error occured. Please try again.".equals(dialogMessage()));
		pressOk();
		// The failed reload must leave the refreshing state, or the next pull would not start a
		// new one.
		assertFalse(scroll.isRefreshing());
		// the next pull is taken and shows the balance paid out meanwhile
		get("http://api.example/api/User/Cashout");
		pull(scroll);
		waitFor("reloaded stats", () -> text(balance, R.id.statsBalance).equals("$0.00"));
	}

	@Test
	public void profileWithoutAnAddress2KeyShowsAndEditsAndAFailedSaveIsShown() {
		signIn("lowroller", "password1");
		// a known email: the side menu asks the server for nothing
		User.getInstance().setEmail("lowroller@mail.example");
		// Status 200 with this body serves a profile without an address2 key for the next rest.php
		// request; that missing key is the case under test.
		AppTestSupport.failNext("rest.php", 200, "{\"userid\":2,\"username\":\"lowroller\",\"name\":\"Lou Roller\",\"email\":"
				+ "\"lowroller@mail.example\",\"address1\":\"8 Side Road\",\"phone\":\"555-0102\",\"payinfo\":"
				+ "\"lou.paypal@mail.example\",\"apiKey\":\"key-lowroller\"}");
		ProfileFragmentActivity profile = open(ProfileFragmentActivity.class).get();
		// The empty third slot shows the missing address2 rendered as empty text rather than
		// breaking the screen.
		waitFor("profile", () -> text(profile, R.id.profileName, R.id.profileAddress1, R.id.profileAddress2, R.id.profilePhone)
				.equals("Lou Roller|8 Side Road||555-0102"));

		profile.findViewById(R.id.editProfile).performClick();
		ProfileEdittingActivity edit = Robolectric.buildActivity(ProfileEdittingActivity.class,
				shadowOf(profile).getNextStartedActivity()).setup().get();
		assertEquals("555-0102", ((EditText) edit.findViewById(R.id.phoneEditText)).getText().toString());
		AppTestSupport.failNext("account/rewards/address", 500, "");
		// performClick returns true when a click listener is attached, which proves the save
		// button is wired.
		assertTrue(edit.findViewById(R.id.saveEditingButton).performClick());
		waitFor("save error", () -> "Please check your information.".equals(dialogMessage()));
		// After the failed save the progress view is hidden again and the screen stays open for
		// another try.
		assertEquals(View.GONE, edit.findViewById(R.id.profileEdittingProgress).getVisibility());
		assertFalse(edit.isFinishing());
		// The second save reaches the server normally, since the forced failure covered only one
		// request.
		edit.findViewById(R.id.saveEditingButton).performClick();
		waitFor("saved profile", edit::isFinishing);
	}

	@Test
	public void profileShowsServerDataAndEditChecksThenSaves() {
		signIn("jokester", "secret123");
		ActivityController<ProfileFragmentActivity> controller = open(ProfileFragmentActivity.class);
		ProfileFragmentActivity profile = controller.get();
		int[] fields = { R.id.profileName, R.id.profileEmail, R.id.profileAddress1, R.id.profileAddress2,
				R.id.profilePhone, R.id.paymentAddress };
		waitFor("profile", () -> text(profile, fields).equals(
				"Joe Kester|jokester@mail.example|12 Main Street|Apt 4|555-0101|joe.paypal@mail.example"));

		profile.findViewById(R.id.editProfile).performClick();
		Intent next = shadowOf(profile).getNextStartedActivity();
		ProfileEdittingActivity edit = Robolectric.buildActivity(ProfileEdittingActivity.class, next).setup().get();
		EditText address1 = (EditText) edit.findViewById(R.id.address1EditText);
		assertEquals("12 Main Street", address1.getText().toString());
		EditText phone = (EditText) edit.findViewById(R.id.phoneEditText);
		// An empty phone is refused before any request, so idle alone brings up the dialog.
		phone.setText("");
		edit.findViewById(R.id.saveEditingButton).performClick();
		idle();
		assertEquals("Please provide your phone number.", dialogMessage());
		assertFalse(edit.isFinishing());

		phone.setText("555-0199");
		address1.setText("34 New Street");
		edit.findViewById(R.id.saveEditingButton).performClick();
		// The editing screen finishes itself only after a successful save.
		waitFor("saved profile", edit::isFinishing);

		// Back on the profile screen, which reloads the saved profile from the server on resume
		controller.pause().stop().restart().start().resume();
		waitFor("new profile", () -> text(profile, fields).equals(
				"Joe Kester|jokester@mail.example|34 New Street|Apt 4|555-0199|joe.paypal@mail.example"));
	}
}
