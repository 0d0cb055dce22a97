/*
 * Opens the media pager the way a tap on the home grid does, then checks the picture and video
 * pages, the share intent, restoring a swiped-to page, a playback error reported to the server,
 * the comment, reaction and related tabs, the YouTube hand-off and a reaction tap while signed
 * out. Server-side effects are read back with get() on the server's own URLs. One test changes the
 * JVM's default time zone, so it is saved per instance and restored after every test.
 */
package com.zalnevio.jokeroo;

import static com.zalnevio.jokeroo.AppTestSupport.get;
import static com.zalnevio.jokeroo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

@RunWith(RobolectricTestRunner.class)
public class MediaScreenTest {

	/**
	 * JUnit makes a new instance for each test, so this captures the zone before that test can
	 * change it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Taps the home grid's item at the position (latest feed) and opens the screen it starts. */
	private static MediaFragmentActivity openFromGrid(int position) {
		// Built without an intent; the grid is found from the activity and waited on until it
		// holds more items than the position.
		HomeFragmentActivity home = Robolectric.buildActivity(HomeFragmentActivity.class).setup().get();
		AdapterView<?> grid = ((PullToRefreshGridView) home.findViewById(R.id.mediaGridView)).getRefreshableView();
		waitFor("home grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
		// Passes the position as the row id too; the tap must start MediaFragmentActivity, whose
		// intent is then used to build it.
		grid.performItemClick(null, position, position);
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(MediaFragmentActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MediaFragmentActivity.class, intent).setup().get();
	}

	/** The pager page showing the item with that title. */
	private static View page(MediaFragmentActivity media, String title) {
		// A one-element array lets the polling lambda hand back the page it finds.
		View[] found = new View[1];
		waitFor("page " + title, () -> {
			// Scans the live fragments on every poll, since pager pages are created as they come
			// near the current one.
			for (Fragment f : media.getActiveFragments())
				if (f instanceof MediaFragment && title.equals(((TextView) f.getView().findViewById(R.id.title)).getText().toString()))
					found[0] = f.getView();
			return found[0] != null;
		});
		return found[0];
	}

	/** The share action's intent, kept by ShareActionProvider's data model. */
	private static Intent shareIntent(Context context) throws Exception {
		// Reaches ActionBarSherlock's chooser model by reflection: the static get with the context
		// and a null second argument returns the model, and getIntent its share intent.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		java.lang.reflect.Method get = model.getMethod("get", Context.class, String.class), intent = model.getMethod("getIntent");
		// setAccessible lets both calls through even where the class or methods are not public.
		get.setAccessible(true);
		intent.setAccessible(true);
		return (Intent) intent.invoke(get.invoke(null, context, null));
	}

	private static AdapterView<?> openTab(View page, int header, int list) {
		page.findViewById(header).performClick();
		AdapterView<?> view = (AdapterView<?>) page.findViewById(list);
		// A tab counts as loaded once its list has an adapter with at least one row.
		waitFor("tab content", () -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
		return view;
	}

	@Test
	public void gridTapShowsPictureThenSwipeSharesAndPlaysTheVideo() throws Exception {
		MediaFragmentActivity media = openFromGrid(1);
		// The pager opens on the tapped position, 1.
		assertEquals(1, media.getViewPager().getCurrentItem());
		View picture = page(media, "Dog in Sunglasses");
		assertEquals("Cool dog on the beach.", ((TextView) picture.findViewById(R.id.description)).getText().toString());
		ImageView zoom = (ImageView) picture.findViewById(R.id.imageItem);
		waitFor("picture", () -> zoom.getDrawable() != null);
		assertEquals(View.GONE, picture.findViewById(R.id.imageProgress).getVisibility());
		assertEquals("Dog in Sunglasses", shareIntent(media).getStringExtra(Intent.EXTRA_SUBJECT));

		// Restored on the page swiped to, the screen shares that page's item
		media.getViewPager().setCurrentItem(0);
		Bundle state = new Bundle();
		// Saves the state with page 0 current and builds a second activity from the same intent
		// plus that state; it must open on 0, not the intent's 1.
		media.onSaveInstanceState(state);
		MediaFragmentActivity restored = Robolectric.buildActivity(MediaFragmentActivity.class, media.getIntent()).setup(state).get();
		assertEquals(0, restored.getViewPager().getCurrentItem());
		assertEquals("Cat vs Cucumber", shareIntent(restored).getStringExtra(Intent.EXTRA_SUBJECT));
		// Putting the original back on page 1 makes the next step a real page change.
		media.getViewPager().setCurrentItem(1);

		// Swiping to the video shares it; play, then a playback error is reported
		media.getViewPager().setCurrentItem(0);
		Intent share = shareIntent(media);
		assertEquals("Cat vs Cucumber", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://rumble.com/v101-cat-vs-cucumber.html", share.getStringExtra(Intent.EXTRA_TEXT));
		View video = page(media, "Cat vs Cucumber");
		ImageView thumbnail = (ImageView) video.findViewById(R.id.videoThumbnail);
		waitFor("video thumbnail", () -> thumbnail.getDrawable() != null);
		video.findViewById(R.id.playIcon).performClick();
		assertEquals(View.GONE, video.findViewById(R.id.playIcon).getVisibility());
		VideoView player = (VideoView) video.findViewById(R.id.videoItem);
		// Tapping play hides the icon and starts playback of the item's video address.
		assertTrue(player.isPlaying());
		assertEquals("http://media.example/video/101.mp4", shadowOf(player).getVideoURIString());
		// Fires an error with what=1 and extra=0; the server's error log is then polled for an
		// entry starting with 1|| and the video address.
		shadowOf(player).getOnErrorListener().onError(null, 1, 0);
		waitFor("error report", () -> get("http://videohub.example/__state?what=errors")
				.contains("1||http://media.example/video/101.mp4"));
	}

	@Test
	public void tabsShowCommentsReactionsAndRelatedAndToggleAReaction() {
		AppTestSupport.signIn("lowroller", "password1");
		// GMT-04:00 makes the comment's 10:00 UTC display as 6:00AM, since 10 minus 4 is 6.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-04:00"));
		View page = page(openFromGrid(0), "Cat vs Cucumber");

		AdapterView<?> comments = openTab(page, R.id.commentHeaderLayout, R.id.facebookCommentList);
		assertEquals(2, comments.getAdapter().getCount());
		FacebookComment first = (FacebookComment) comments.getAdapter().getItem(0);
		assertEquals("Joe Kester", first.getUsername());
		assertEquals("That jump!", first.getMessage());
		assertEquals("10:00 UTC shown in local time", "May 21, 2013 at 6:00AM", first.getCreatedDate());
		waitFor("commenter picture", () -> first.getUserPicture() != null);

		AdapterView<?> reactions = openTab(page, R.id.reactionHeaderLayout, R.id.reactionGridView);
		assertEquals(5, reactions.getAdapter().getCount());
		// Position 2 is the signed-in user's own reaction, with three votes.
		Reaction wow = (Reaction) reactions.getAdapter().getItem(2);
		assertEquals("Wow", wow.getName());
		assertEquals(3, wow.getCount());
		assertTrue("own reaction", wow.isUserAction());
		reactions.performItemClick(null, 2, 2);
		// Tapping an own reaction takes it back at once, 3 to 2, before the server is asked.
		assertEquals(2, wow.getCount());
		waitFor("reaction unset on the server", () -> get("http://videohub.example/rest.php?reaction=1&id=101&site=1")
				.contains("<name>Wow</name><count>2</count><userAction>NO</userAction>"));
		// Position 0 goes from 13 votes, the count the signed-out test sees, to 14 on the server.
		reactions.performItemClick(null, 0, 0);
		waitFor("reaction set on the server", () -> get("http://videohub.example/rest.php?reaction=1&id=101&site=1")
				.contains("<name>LOL</name><count>14</count><userAction>YES</userAction>"));

		AdapterView<?> related = openTab(page, R.id.moreHeaderLayout, R.id.suggestedGridView);
		assertEquals(8, related.getAdapter().getCount());
		assertEquals("Dog in Sunglasses", ((Media) related.getAdapter().getItem(0)).getTitle());
		// Opening the related tab hides the title area.
		assertEquals(View.GONE, page.findViewById(R.id.titleLayout).getVisibility());
	}

	@Test
	public void relatedItemWithYouTubeIdOpensTheYouTubeScreen() {
		// The item at position 11 has a related item that carries a YouTube id.
		MediaFragmentActivity media = openFromGrid(11);
		AdapterView<?> related = openTab(page(media, "Couch Co-op Chaos"), R.id.moreHeaderLayout, R.id.suggestedGridView);
		related.performItemClick(null, 0, 0);
		Intent intent = shadowOf(media).getNextStartedActivity();
		assertEquals(YouTubeFragmentActivity.class.getName(), intent.getComponent().getClassName());
		YouTubeFragmentActivity youTube = Robolectric.buildActivity(YouTubeFragmentActivity.class, intent).setup().get();
		assertEquals("Speedrun Fail Compilation", ((TextView) youTube.findViewById(R.id.title)).getText().toString());
		assertEquals("https://www.youtube.com/embed/M7lc1UVf-VE",
				shadowOf((WebView) youTube.findViewById(R.id.youtubeWebView)).getLastLoadedUrl());
	}

	@Test
	public void reactionTapSignedOutOpensTheLoginSplash() {
		MediaFragmentActivity media = openFromGrid(0);
		AdapterView<?> reactions = openTab(page(media, "Cat vs Cucumber"), R.id.reactionHeaderLayout, R.id.reactionGridView);
		reactions.performItemClick(null, 0, 0);
		// Signed out, a reaction tap starts the login splash instead of voting.
		assertEquals(LoginSplashActivity.class.getName(), shadowOf(media).getNextStartedActivity().getComponent().getClassName());
		// The tapped reaction's count stays at 13.
		assertEquals(13, ((Reaction) reactions.getAdapter().getItem(0)).getCount());
	}
}
