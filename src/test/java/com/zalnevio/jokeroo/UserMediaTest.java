/*
 * Tests the signed-in account's item grid: tabs, loading the next page at the end of the list,
 * selling and stopping a sale through dialogs, editing in MediaEdittingActivity, and dropping
 * answers for a tab left before they arrive. setUp installs a ProxySelector that records every
 * address the app connects to and can hold one request until the test releases it. This lets a
 * test time a tab tap against a request still in flight; tearDown restores the default selector.
 * Rows are described by title and by the resource names of their visible button backgrounds.
 * Server state is checked with get.
 */
package com.zalnevio.jokeroo;

import static com.zalnevio.jokeroo.AccountTest.dialogMessage;
import static com.zalnevio.jokeroo.AppTestSupport.failNext;
import static com.zalnevio.jokeroo.AppTestSupport.get;
import static com.zalnevio.jokeroo.AppTestSupport.idle;
import static com.zalnevio.jokeroo.AppTestSupport.signIn;
import static com.zalnevio.jokeroo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/** J10: the signed-in user's items by tab, selling, stop selling and editing an item. */
@RunWith(RobolectricTestRunner.class)
public class UserMediaTest {
	private ActivityController<UserMediaListActivity> screen;
	/**
	 * Reassigned after a recreate, so grid() and the helpers read the live instance.
	 */
	private UserMediaListActivity list;
	/** Every address the app opens a connection to */
	private final List<String> opened = new CopyOnWriteArrayList<>();
	/**
	 * Captured when the test instance is built, before setUp replaces the default. select
	 * delegates to it and tearDown puts it back.
	 */
	private final ProxySelector direct = ProxySelector.getDefault();
	/** A request for an address holding this text waits, before it connects, for the latch below */
	private volatile String held;
	/**
	 * asked is counted when a held request reaches the selector; released lets that request
	 * continue connecting.
	 */
	private final CountDownLatch asked = new CountDownLatch(1), released = new CountDownLatch(1);

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// Every address is recorded before any hold, so a held request is already listed
				// while it waits.
				opened.add(uri.toString());
				if (held != null && uri.toString().contains(held)) {
					asked.countDown();
					// Blocks only the thread making that request, for up to 20 seconds, and lets
					// the test act in between.
					await(released);
				}
				return direct.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		signIn("jokester", "secret123");
		screen = AccountTest.open(UserMediaListActivity.class);
		list = screen.get();
		// The first page holds six items; the tests start only after all six are in the grid.
		waitFor("jokester's items", () -> grid().getAdapter() != null && grid().getCount() == 6);
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(direct);
	}

	private GridView grid() {
		// The pull-to-refresh wrapper holds the real GridView, which the helpers read.
		return ((PullToRefreshGridView) list.findViewById(R.id.userMediaGridView)).getRefreshableView();
	}

	private String titles() {
		StringBuilder sb = new StringBuilder();
		// Titles are joined with a trailing '|', so two items give "A|B|", the form the tab checks
		// compare against.
		for (int i = 0; i < grid().getCount(); i++)
			sb.append(((Media) grid().getItemAtPosition(i)).getTitle()).append('|');
		return sb.toString();
	}

	private View row(String title) {
		// Looks up the title's position in the joined titles and asks the adapter for a fresh row
		// view. A title not in the grid gives position -1.
		return grid().getAdapter().getView(Arrays.asList(titles().split("\\|")).indexOf(title), null, grid());
	}

	/** The row's shown buttons by their pictures: "edit sell", "edit pending", "rejected", "sold" */
	private String buttons(String title) {
		View r = row(title);
		String s = r.findViewById(R.id.editImageButton).getVisibility() == View.VISIBLE ? "edit " : "";
		for (int id : new int[] { R.id.sellImageButton, R.id.soldImageButton }) {
			View b = r.findViewById(id);
			if (b.getVisibility() == View.VISIBLE)
				s += list.getResources().getResourceEntryName(shadowOf(b.getBackground()).getCreatedFromResId()).substring(9);
		}
		return s;
	}

	private static String pending() {
		return get("https://rumble.com/rest.php?forUser=1&limit=30&offset=1&filter=1");
	}

	@Test
	public void tabsListItemsByStateAndTheEndOfTheListAsksForTheNextPage() {
		assertEquals("edit pending", buttons("My Funny Parrot"));
		assertEquals("rejected", buttons("Cloud Shaped Like a Cat")); // site 6
		assertEquals("sold", buttons("Couch Co-op Chaos"));
		assertEquals("edit sell", buttons("Unboxing Gone Wrong")); // for sale, site 7

		// A settle at the top loads nothing; a later settle at the end asks for the next page
		View more = list.findViewById(R.id.smallUserMediaProgress);
		// The grid is still at its top, so a settle there does not show the next-page spinner.
		list.onScrollStateChanged(grid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.GONE, more.getVisibility());
		// Position 5 is the last of six. Layout runs later, so the test waits until it is really
		// the last visible row.
		grid().setSelection(5);
		waitFor("end of the list", () -> grid().getLastVisiblePosition() == 5);
		list.onScrollStateChanged(grid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, more.getVisibility());
		waitFor("page 2 answered", () -> more.getVisibility() == View.GONE);
		// Page 2 adds nothing here, so the count stays six.
		assertEquals(6, grid().getCount());

		list.findViewById(R.id.pendingMediaLayout).performClick();
		waitFor("pending tab", () -> titles().equals("My Funny Parrot|Skateboarding Squirrel|"));
		// The shorter list of the new tab asks for its next page at its own end too
		list.onScrollStateChanged(grid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, more.getVisibility());
		waitFor("pending page 2 answered", () -> more.getVisibility() == View.GONE);
		list.findViewById(R.id.approvedMediaLayout).performClick();
		waitFor("approved tab", () -> titles().equals("Burger Tower|Couch Co-op Chaos|"));
	}

	@Test
	public void sellWithServerPayoutsThenStopSelling() {
		// A picture for sale: the dialog shows the picture payouts and no profit option
		row("Burger Tower").findViewById(R.id.sellImageButton).performClick();
		idle();
		// The sell dialog lives in a support DialogFragment found by its tag.
		Dialog d = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("SellMediaDialogFragment")).getDialog();
		TextView exclusive = (TextView) d.findViewById(R.id.oneHundredDialogTextView);
		TextView nonExclusive = (TextView) d.findViewById(R.id.twentyDialogTextView);
		// The payouts come from the server, so the test waits until both texts are filled.
		waitFor("payouts", () -> (exclusive.getText() + " " + nonExclusive.getText()).equals("50.00 10.00"));
		assertEquals(View.GONE, d.findViewById(R.id.profitDialogLayout).getVisibility());
		d.findViewById(R.id.nonExclusiveDialogLayout).performClick();
		d.findViewById(R.id.sellDialogButton).performClick();
		assertFalse(d.isShowing());
		// Reads the activity's private priceType by reflection to confirm which price the dialog
		// sent.
		assertEquals(4, (int) ReflectionHelpers.getField(list, "priceType")); // a picture's non-exclusive price
		waitFor("pending row", () -> buttons("Burger Tower").equals("edit pending"));
		assertTrue(pending().contains("Burger Tower"));

		// Stop selling asks first, then takes it off sale
		row("Burger Tower").findViewById(R.id.sellImageButton).performClick();
		idle();
		assertEquals("Are you sure you want to stop selling it?", dialogMessage());
		// Stopping a sale happens only after the positive button of the confirmation is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("row for sale again", () -> buttons("Burger Tower").equals("edit sell"));
		assertFalse(pending().contains("Burger Tower"));
	}

	@Test
	public void editChecksTheTitleThenSavesIt() {
		row("Unboxing Gone Wrong").findViewById(R.id.editImageButton).performClick();
		ShadowActivity.IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
		// The edit screen is started for a result; the test builds it from that intent and later
		// hands its result back.
		MediaEdittingActivity edit = Robolectric.buildActivity(MediaEdittingActivity.class, next.intent).setup().get();
		EditText title = (EditText) edit.findViewById(R.id.editTitle);
		View save = edit.findViewById(R.id.saveEditingButton);
		title.setText("ab");
		save.performClick();
		idle();
		assertEquals("Title must contain at least 3 characters", dialogMessage());

		title.setText("Retro Phone Teardown"); // another technology item's title
		save.performClick();
		// The duplicate check is answered by the server, so the test waits for the dialog.
		waitFor("duplicate refused", () -> "Title is already associated with other media".equals(dialogMessage()));

		title.setText("Unboxing Done Right");
		save.performClick();
		waitFor("saved", edit::isFinishing);
		// The duplicate check must go over https with the item's channel, and no recorded address
		// may use plain http to the same host.
		assertTrue(opened.contains("https://rumble.com/api/Media/CheckDuplication?channel=technology"));
		assertFalse(String.join(" ", opened).contains("http://rumble.com"));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Delivering the edit screen's result intent to the list updates the row in place without
		// a reload.
		shadowOf(list).receiveResult(next.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		idle();
		assertEquals("Unboxing Done Right", ((TextView) row("Unboxing Done Right").findViewById(R.id.title)).getText().toString());
		assertTrue(get("https://rumble.com/rest.php?forUser=1&limit=30&offset=1&filter=0")
				.contains("<title>Unboxing Done Right</title>"));
	}

	@Test
	public void editSavesADescriptionAloneOverHttpsAndReportsAFailedSave() {
		row("Unboxing Gone Wrong").findViewById(R.id.editImageButton).performClick();
		MediaEdittingActivity edit = Robolectric.buildActivity(MediaEdittingActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		((EditText) edit.findViewById(R.id.editDescription)).setText("The box held a smaller box.");
		// Only the first save fails. The screen must hide its progress and stay open, so the
		// second click below can succeed.
		failNext("account/content", 500, "down");
		edit.findViewById(R.id.saveEditingButton).performClick();
		waitFor("failure shown", () -> "Something wrong. Please try again later.".equals(dialogMessage()));
		assertEquals(View.GONE, edit.findViewById(R.id.mediaEdittingProgress).getVisibility());
		assertFalse(edit.isFinishing());

		edit.findViewById(R.id.saveEditingButton).performClick();
		waitFor("saved", edit::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(get("https://rumble.com/rest.php?forUser=1&limit=30&offset=1&filter=0")
				.contains("<description>The box held a smaller box.</description>"));
		assertTrue(opened.stream().anyMatch(u -> u.startsWith("https://rumble.com/account/content?a=edit")));
		assertFalse(String.join(" ", opened).contains("http://rumble.com"));
	}

	@Test
	public void anAnswerForTheTabLeftBeforeItArrivedIsDropped() {
		CountDownLatch slowNetwork = new CountDownLatch(1);
		// Occupies SERIAL_EXECUTOR with a blocking task, so work queued on it afterwards waits
		// until slowNetwork is counted down and both tab taps land first.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				slowNetwork.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		list.findViewById(R.id.pendingMediaLayout).performClick();
		list.findViewById(R.id.approvedMediaLayout).performClick();
		slowNetwork.countDown();
		waitFor("approved tab", () -> titles().contains("Couch Co-op Chaos"));
		// Only the approved tab's two titles remain; the pending answer that finished after the
		// tap was dropped.
		assertEquals("Burger Tower|Couch Co-op Chaos|", titles());
	}

	private static void await(CountDownLatch latch) {
		try {
			// Fails the test when the latch is not counted within 20 seconds, instead of hanging.
			assertTrue(latch.await(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void answersForTheTabLeftWhileTheyArriveAreDropped() {
		// The Pending tab's answer is still being read when the All tab is tapped
		CountDownLatch reading = new CountDownLatch(1), tapped = new CountDownLatch(1);
		HTTPRequestListener app = list;
		// Swaps the activity's own listener for a wrapper that forwards to it. The answer is
		// prefixed by a stream whose first read signals reading, then blocks until tapped.
		// Returning -1 ends that prefix, so the real answer follows unchanged.
		ReflectionHelpers.setField(list, "mListener", new HTTPRequestListener() {
			public void onHTTPRequestComplete(InputStream answer, int connectionId) {
				app.onHTTPRequestComplete(new SequenceInputStream(new InputStream() {
					public int read() {
						reading.countDown();
						await(tapped);
						return -1;
					}
				}, answer), connectionId);
			}

			public void onHTTPRequestError(Exception e) {
				app.onHTTPRequestError(e);
			}
		});
		list.findViewById(R.id.pendingMediaLayout).performClick();
		await(reading);
		// The All tab is tapped while the pending answer is still being read.
		list.findViewById(R.id.allMediaLayout).performClick();
		tapped.countDown();
		waitFor("all tab", () -> grid().getAdapter() != null && grid().getCount() >= 6);
		assertEquals(6, grid().getCount());

		// A next page of the All tab fails after the Pending tab is tapped: the Pending list's
		// next page is still page 2
		held = "offset=2&filter=0";
		failNext("rest.php", 500, "down");
		grid().setSelection(5);
		waitFor("end of the list", () -> grid().getLastVisiblePosition() == 5);
		list.onScrollStateChanged(grid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The request has reached the selector. The tab switch happens before it is released, so
		// its failure arrives after Pending is current.
		await(asked);
		list.findViewById(R.id.pendingMediaLayout).performClick();
		released.countDown();
		waitFor("pending tab", () -> titles().equals("My Funny Parrot|Skateboarding Squirrel|"));
		View more = list.findViewById(R.id.smallUserMediaProgress);
		list.onScrollStateChanged(grid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, more.getVisibility());
		waitFor("pending page 2 answered", () -> more.getVisibility() == View.GONE);
		assertEquals("My Funny Parrot|Skateboarding Squirrel|", titles());
		// Pending's next page went out as offset=2 with filter=1, showing the failed All-tab page
		// left Pending's page count alone.
		assertTrue(opened.contains("https://rumble.com/rest.php?forUser=1&limit=30&offset=2&filter=1"));
	}

	private void refresh(PullToRefreshGridView pull) {
		// The pull must start a refresh at once; the test then waits for the refresh to end.
		AccountTest.pull(pull);
		assertTrue(pull.isRefreshing());
		waitFor("refresh ended", () -> !pull.isRefreshing());
	}

	@Test
	public void failedOrUnreadableLoadsEndTheirSpinners() {
		PullToRefreshGridView pull = (PullToRefreshGridView) list.findViewById(R.id.userMediaGridView);
		failNext("rest.php", 500, "down");
		refresh(pull);
		// A failed load ends the refresh and leaves the empty view shown.
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
		// An unreadable answer is asked for again once, the next one is not
		failNext("rest.php", 200, "not a list");
		refresh(pull);
		// The unreadable answer was retried, and the retry brought back all six items.
		assertEquals(6, grid().getCount());
		failNext("rest.php", 200, "not a list");
		refresh(pull);
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
		refresh(pull);
		assertEquals(6, grid().getCount());

		View more = list.findViewById(R.id.smallUserMediaProgress);
		failNext("rest.php", 500, "down");
		grid().setSelection(5);
		waitFor("end of the list", () -> grid().getLastVisiblePosition() == 5);
		list.onScrollStateChanged(grid(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The next-page spinner shows for the failed page and must still be hidden when that page
		// ends.
		assertEquals(View.VISIBLE, more.getVisibility());
		waitFor("failed page ended", () -> more.getVisibility() == View.GONE);
	}

	@Test
	public void theSellDialogKeepsItsItemWhenTheScreenIsRecreated() {
		row("Burger Tower").findViewById(R.id.sellImageButton).performClick();
		idle();
		// Recreating returns a new instance, which replaces list so the helpers read it.
		list = screen.recreate().get();
		waitFor("items again", () -> grid().getAdapter() != null && grid().getCount() == 6);
		Dialog d = ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("SellMediaDialogFragment")).getDialog();
		TextView nonExclusive = (TextView) d.findViewById(R.id.twentyDialogTextView);
		waitFor("payouts", () -> nonExclusive.getText().toString().endsWith("0.00"));
		assertEquals("10.00", nonExclusive.getText().toString()); // a picture's
		d.findViewById(R.id.nonExclusiveDialogLayout).performClick();
		d.findViewById(R.id.sellDialogButton).performClick();
		// The sale goes through the dialog restored after recreation, and the item lands in the
		// server's pending list.
		waitFor("Burger Tower pending", () -> pending().contains("Burger Tower"));
	}
}
