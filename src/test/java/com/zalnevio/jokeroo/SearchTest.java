/*
 * Drives SearchListActivity with the intents a submitted search sends, checking the result grid,
 * the channel icons on some cells, the saved recent suggestions, a tap opening the media pager, a
 * new query replacing the list, paging on scroll, a failed page and the empty state. Scroll stops
 * are delivered by calling the activity's listScrolled listener directly. showsItsItems checks
 * that every laid-out cell shows its own item's title, so waits catch stale cells.
 */
package com.zalnevio.jokeroo;

import static com.zalnevio.jokeroo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	/** The intent the SearchView sends for a submitted query. */
	private static Intent search(String query) {
		// ACTION_SEARCH with the query extra, addressed to the search screen by class.
		Intent intent = new Intent(Intent.ACTION_SEARCH);
		intent.setClass(RuntimeEnvironment.getApplication(), SearchListActivity.class);
		intent.putExtra(SearchManager.QUERY, query);
		return intent;
	}

	private static GridView grid(SearchListActivity activity) {
		return (GridView) activity.findViewById(R.id.searchGridView);
	}

	private static List<String> suggestions(String typed) {
		// Queries the app's recent-suggestions provider with its query path and the typed text as
		// the selection argument, collecting the first text column.
		Uri uri = Uri.parse("content://com.zalnevio.jokeroo.JMGSearchRecentSuggestionsProvider/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY);
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] {typed}, null);
		List<String> list = new ArrayList<String>();
		while (c.moveToNext())
			list.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c.close();
		return list;
	}

	/** Every cell on screen shows the title of the item at its position. */
	private static boolean showsItsItems(GridView grid) {
		// Cell i shows the item at the first visible position plus i.
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.title);
			Media m = (Media) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
			if (!title.getText().toString().equals(m.getTitle()))
				return false;
		}
		// An empty grid counts as not showing its items, so waits on this also wait for layout.
		return grid.getChildCount() > 0;
	}

	@Test
	public void queryListsMatchesWithChannelIconsSavesItAndTapOpensTheItem() {
		SearchListActivity activity = Robolectric.buildActivity(SearchListActivity.class, search("funny")).setup().get();
		GridView grid = grid(activity);
		waitFor("results", () -> grid.getCount() == 10);
		// Science (site 6) and technology (site 7) items show their channel icons
		int[] icons = {R.drawable.ig_icon_science_active, R.drawable.ig_icon_technology_active};
		// Items 8 and 9 are on sites 6 and 7, i - 2, and their icons sit at i - 8 in the array.
		for (int i = 8; i <= 9; i++) {
			assertEquals(i - 2, ((Media) grid.getItemAtPosition(i)).getSiteId());
			// getView with no view to recycle builds a fresh cell for the item.
			View cell = grid.getAdapter().getView(i, null, grid);
			ImageView icon = (ImageView) cell.findViewById(R.id.searchChannelIcon);
			assertEquals(icons[i - 8], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// With "fun" typed, the saved "funny" must come back as a suggestion.
		waitFor("recent suggestion", () -> suggestions("fun").contains("funny"));

		grid.performItemClick(null, 2, 2);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaFragmentActivity.class.getName(), open.getComponent().getClassName());
		// The tap passes the tapped position and the whole list of 10 items to the media screen.
		assertEquals(2, open.getIntExtra("position", -1));
		assertEquals(10, open.getParcelableArrayListExtra("MEDIA_LIST").size());
	}

	@Test
	public void newQueryReplacesTheListThenScrollToEndAppendsTheNextPage() {
		ActivityController<SearchListActivity> controller =
				Robolectric.buildActivity(SearchListActivity.class, search("cooking")).setup();
		GridView grid = grid(controller.get());
		waitFor("results", () -> grid.getCount() == 3 && showsItsItems(grid));

		// Delivers a second search to the same activity, which must replace the 3 results with 10.
		controller.newIntent(search("funny"));
		waitFor("new results shown", () -> grid.getCount() == 10 && showsItsItems(grid));
		assertEquals("Cat vs Cucumber", ((Media) grid.getItemAtPosition(0)).getTitle());
		waitFor("both queries saved", () -> suggestions("").containsAll(Arrays.asList("funny", "cooking")));

		grid.setSelection(9);
		waitFor("last row laid out", () -> grid.getLastVisiblePosition() == 9);
		// From the last of 10 items, the stop loads the next page: 10 + 2 = 12.
		controller.get().listScrolled.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("next page", () -> grid.getCount() == 12);
		grid.setSelection(11);
		waitFor("next page shown", () -> grid.getLastVisiblePosition() == 11 && showsItsItems(grid));
		assertEquals("Backyard Sparring", ((Media) grid.getItemAtPosition(11)).getTitle());
	}

	@Test
	public void failedNextPageEndsTheSpinnerThenTheNextScrollAppendsThatPageOnTheUiThread() throws Exception {
		ActivityController<SearchListActivity> controller =
				Robolectric.buildActivity(SearchListActivity.class, search("funny")).setup();
		GridView grid = grid(controller.get());
		waitFor("results", () -> grid.getCount() == 10);
		grid.setSelection(9);
		waitFor("last row laid out", () -> grid.getLastVisiblePosition() == 9);
		View spinner = controller.get().findViewById(R.id.smallSearchProgress);
		// The next page request is primed with a 500 and an empty body.
		AppTestSupport.failNext("rest.php", 500, "");
		controller.get().listScrolled.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("failed page ends", () -> spinner.getVisibility() == View.GONE);

		// With nothing primed, this scroll asks for the page again.
		controller.get().listScrolled.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The answer's items join the list only when the UI thread runs
		long deadline = System.currentTimeMillis() + 2000;
		// Sleeps up to 2 s in 50 ms steps without idling the main looper; the adapter must still
		// hold 10, so the answer's items are not added off the UI thread.
		while (grid.getAdapter().getCount() == 10 && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertEquals(10, grid.getAdapter().getCount());
		// Only this wait sees the page appended, 12 items.
		waitFor("page 2", () -> grid.getCount() == 12);
	}

	@Test
	public void queryWithoutMatchShowsEmpty() {
		SearchListActivity activity = Robolectric.buildActivity(SearchListActivity.class, search("zebra")).setup().get();
		waitFor("empty text", () -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.searchProgress).getVisibility());
		// With no match the adapter is never set.
		assertEquals(null, grid(activity).getAdapter());
	}
}
