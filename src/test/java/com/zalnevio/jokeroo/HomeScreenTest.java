/*
 * Drives the home screen under Robolectric against the server AppTestSupport starts before each
 * test, covering the first feed page, thumbnail loading and caching, paging on scroll, a channel
 * switch, failed page loads, pull-to-refresh, the no-connection state and the rate prompt. Each
 * test launches HomeFragmentActivity and reaches the GalleryGridFragment and its inner GridView
 * through small helpers that look them up again on every call. Feed pages and images arrive
 * asynchronously, so the tests poll with waitFor instead of asserting at once.
 */
package com.zalnevio.jokeroo;

import static com.zalnevio.jokeroo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void setUp() {
		// Runs before every test, so each launch below finds the server already started.
		AppTestSupport.startServer();
	}

	/**
	 * Uses the MAIN/LAUNCHER intent a home-screen tap sends; setup() takes the activity through
	 * create, start and resume before returning it.
	 */
	private HomeFragmentActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(HomeFragmentActivity.class, intent).setup().get();
	}

	private static GalleryGridFragment grid(HomeFragmentActivity home) {
		// Looks the fragment up by its container id; getView() on the result is null until the
		// fragment's view exists, which is why the channel-switch wait checks it.
		return (GalleryGridFragment) home.getSupportFragmentManager().findFragmentById(R.id.medialGrid);
	}

	private static GridView gridView(HomeFragmentActivity home) {
		// Unwraps the pull-to-refresh wrapper to the GridView that actually holds the adapter and
		// child rows; callers re-fetch it after a channel switch because the fragment's view is
		// rebuilt.
		return ((PullToRefreshGridView) grid(home).getView().findViewById(R.id.mediaGridView))
				.getRefreshableView();
	}

	private static Media item(HomeFragmentActivity home, int i) {
		// Reads straight from the adapter, so i must be below its count.
		return (Media) gridView(home).getAdapter().getItem(i);
	}

	@Test
	public void launcherShowsLatestItemsWithThumbnailsThenChannelAndNextPage() {
		HomeFragmentActivity home = launch();
		// 30 is the page size the feed URL below asks for with limit=30.
		waitFor("latest feed", () -> gridView(home).getCount() == 30);
		// Fetches the same first page directly from the server so the grid's first title can be
		// checked against it.
		String feed = AppTestSupport.get("https://rumble.com/rest.php?limit=30&offset=1");
		assertTrue(feed.contains("<title>" + item(home, 0).getTitle() + "</title>"));
		// Nothing was stored in the rate preferences, so no prompt may appear.
		assertNull("no rate prompt on a first launch", ShadowAlertDialog.getLatestAlertDialog());

		// The first row's thumbnail replaces the loading image and lands in the disk cache
		GridView grid = gridView(home);
		waitFor("first row", () -> grid.getChildCount() > 0);
		ImageView thumb = (ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail);
		Bitmap loading = BitmapFactory.decodeResource(home.getResources(), R.drawable.placeholder);
		// The placeholder is decoded only for its size: the wait ends once the shown bitmap's
		// width or height differs from it.
		waitFor("thumbnail", () -> {
			Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
			return shown.getWidth() != loading.getWidth() || shown.getHeight() != loading.getHeight();
		});
		waitFor("disk cache", () -> {
			// list() gives null while the thumbs directory does not exist yet, hence the null
			// check.
			String[] files = new File(home.getCacheDir(), "thumbs").list();
			return files != null && files.length > 0;
		});

		// Scrolling to the end loads page 2 into the same grid, whose adapter is told
		boolean[] told = {false};
		// Registered before the next page is requested, so the adapter's change notification for
		// that page sets the flag.
		grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told[0] = true;
			}
		});
		// Selecting the last of the 30 items scrolls it into view; the idle scroll state is then
		// handed to the fragment as if a fling had stopped at the end.
		grid.setSelection(29);
		waitFor("last row laid out", () -> grid.getLastVisiblePosition() == 29);
		grid(home).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("next page", () -> gridView(home).getCount() > 30);
		assertTrue(told[0]);
		// GridView keeps its own count, refreshed only when the adapter notifies it, so equal
		// counts show the grid was told of the new items.
		assertEquals(gridView(home).getAdapter().getCount(), gridView(home).getCount());

		// The MMA header (position 2) asks for site 3
		home.findViewById(R.id.mmaHeaderLayout).performClick();
		// The wait also needs the fragment view to exist, because the header click rebuilds the
		// grid.
		waitFor("MMA channel", () -> grid(home).getShownPosition() == 2 && grid(home).getView() != null
				&& gridView(home).getCount() > 0);
		ListAdapter mma = gridView(home).getAdapter();
		for (int i = 0; i < mma.getCount(); i++)
			assertEquals(3, ((Media) mma.getItem(i)).getSiteId());
	}

	/** Scrolls the grid to its last item and lets the fragment see the scroll stop. */
	private static void scrollToEnd(HomeFragmentActivity home) {
		GridView grid = gridView(home);
		// Index of the final item, e.g. 29 for a 30-item grid.
		int last = grid.getCount() - 1;
		grid.setSelection(last);
		waitFor("last row laid out", () -> grid.getLastVisiblePosition() == last);
		grid(home).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void failedPageLoadsEndTheSpinnerAndTheNextScrollLoadsThatPage() {
		// A junk first answer uses the one retry
		AppTestSupport.failNext("rest.php", 200, "junk");
		HomeFragmentActivity home = launch();
		waitFor("latest feed", () -> gridView(home).getCount() == 30);
		View spinner = grid(home).getView().findViewById(R.id.smallGridProgress);

		// Primes the page-2 request with a junk answer, so this scroll fails and must still hide
		// the small spinner.
		AppTestSupport.failNext("rest.php", 200, "junk");
		scrollToEnd(home);
		waitFor("junk page ends", () -> spinner.getVisibility() == View.GONE);
		// The second failure is an HTTP 500 with an empty body instead of junk.
		AppTestSupport.failNext("rest.php", 500, "");
		scrollToEnd(home);
		waitFor("failed page ends", () -> spinner.getVisibility() == View.GONE);

		// Nothing is primed now, so this scroll loads page 2 and gives 48 items: 30 on page 1 plus
		// 18 on page 2.
		scrollToEnd(home);
		waitFor("page 2", () -> gridView(home).getCount() == 48);
		// Offset 2 is the second page, and item 30 is its first entry in the grid.
		String page2 = AppTestSupport.get("https://rumble.com/rest.php?limit=30&offset=2");
		assertTrue(page2.contains("<title>" + item(home, 30).getTitle() + "</title>"));
	}

	@Test
	public void pullToRefreshTellsTheGridAtOnceThenShowsTheFirstPage() {
		HomeFragmentActivity home = launch();
		waitFor("latest feed", () -> gridView(home).getCount() == 30);
		View pull = grid(home).getView().findViewById(R.id.mediaGridView);
		// One timestamp serves all events; the touches press at y=10, move down in 10-pixel steps
		// to y=800 and lift there, a 790-pixel pull.
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 10; y <= 800; y += 10)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
		// Checked right after the lift with no idling, so the refresh must empty the grid
		// synchronously.
		assertEquals("emptied list told to the grid", 0, gridView(home).getCount());
		waitFor("first page again", () -> gridView(home).getCount() == 30);
	}

	@Test
	public void noConnectionShowsNoInternet() {
		ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection at launch.
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeFragmentActivity home = launch();
		// Lets posted main-thread work run so the empty text and progress views reach their final
		// state.
		AppTestSupport.idle();
		TextView empty = (TextView) grid(home).getView().findViewById(R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(home.getString(R.string.no_internet), empty.getText().toString());
		assertEquals(View.GONE, grid(home).getView().findViewById(R.id.galleryProgress).getVisibility());
	}

	@Test
	public void ratePromptAfterLaunchesAndDaysOpensStoreThenStopsAsking() {
		// Seeds six earlier launches and a first launch four days back: 4 * 24 * 3600 * 1000L =
		// 345,600,000 ms before now.
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
				.putLong("launch_count", 6)
				.putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		HomeFragmentActivity home = launch();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// The positive button is expected to start the store's details page for this package.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.idle();
		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.zalnevio.jokeroo", store.getDataString());

		// A second launch after accepting must build no new dialog, so the latest dialog is still
		// the same object.
		launch();
		assertSame("asked no more", prompt, ShadowAlertDialog.getLatestAlertDialog());
	}
}
