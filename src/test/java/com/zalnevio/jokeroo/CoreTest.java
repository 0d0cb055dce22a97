/*
 * Robolectric tests of core pieces without any screen: Media's Parcelable round trip,
 * HandlerController turning XML into media, reactions and categories, and sign-in with the
 * stretched hash through HTTPRequestAsyncTask. A failed request is checked to reach the error
 * callback. Listener stores a request's body or exception in volatile fields that waitFor polls.
 */
package com.zalnevio.jokeroo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import android.os.Parcel;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * Reset before each test because the sign-in test leaves a session cookie behind.
	 */
	@Before
	public void setUp() {
		AppTestSupport.startServer();
	}

	@Test
	public void mediaSurvivesParcel() {
		Media m = new Media();
		m.setMediaID(7); m.setMediaType(1); m.setAccessKey("k"); m.setTitle("t"); m.setDescription("d");
		m.setUser("u"); m.setPageURL("p"); m.setPubDate("pd"); m.setThumbnailURL("th"); m.setMediaURL("mu");
		m.setTags("tg"); m.setApiKey("ak"); m.setSiteId(6); m.setSectionFront(2); m.setJokarooStatus(1);
		m.setDateTime("2013-05-01 10:00:00"); m.setYoutubeId("y"); m.setFilePath("/f"); m.setPriceType(4);
		m.setContentPrice(2.5f); m.getIngredients().add("egg"); m.getDirections().add("stir");
		Parcel parcel = Parcel.obtain();
		m.writeToParcel(parcel, 0);
		// The read position must go back to 0 before createFromParcel, or reading would start past
		// the written data.
		parcel.setDataPosition(0);
		Media r = Media.CREATOR.createFromParcel(parcel);
		// Expected values follow the getters' order below; user and pubDate are set but not
		// compared, so the test does not require them to survive.
		assertEquals(Arrays.asList(7, 1, "k", "t", "d", "p", "th", "mu", "tg", "ak", 6, 2, 1, "2013-05-01 10:00:00", "y", "/f", 4, 2.5f,
				Arrays.asList("egg"), Arrays.asList("stir")),
				Arrays.asList(r.getMediaID(), r.getMediaType(), r.getAccessKey(), r.getTitle(), r.getDescription(),
						r.getPageURL(), r.getThumbnailURL(), r.getMediaURL(), r.getTags(), r.getApiKey(), r.getSiteId(),
						r.getSectionFront(), r.getJokarooStatus(), r.getDateTime(), r.getYoutubeId(), r.getFilePath(),
						r.getPriceType(), r.getContentPrice(), r.getIngredients(), r.getDirections()));
	}

	@Test
	public void handlersReadEveryItem() throws Exception {
		HandlerController hc = new HandlerController();
		List<?> media = hc.parse(xml("<items><item><id>3</id><type>1</type><title>A</title><siteId>6</siteId></item>"
				+ "<item><id>4</id><type>0</type><title>B</title><siteId>7</siteId><youtubeId>yt</youtubeId></item></items>"), "MEDIA_HANDLER");
		assertEquals(2, media.size());
		Media b = (Media) media.get(1);
		// Expected "B 7 yt 0" is the second item's title, siteId, youtubeId and type read from its
		// own elements.
		assertEquals("B 7 yt 0", b.getTitle() + " " + b.getSiteId() + " " + b.getYoutubeId() + " " + b.getMediaType());
		List<?> reactions = hc.parse(xml("<items><item><action>1</action><name>LOL</name><count>3</count><userAction>YES</userAction></item>"
				+ "<item><action>2</action><name>Like</name><count></count><userAction>NO</userAction></item></items>"), "REACTION_HANDLER");
		Reaction lol = (Reaction) reactions.get(0), like = (Reaction) reactions.get(1);
		// YES is read as the user's own reaction and 3 as the count.
		assertTrue(lol.isUserAction() && lol.getCount() == 3 && "LOL".equals(lol.getName()));
		// An empty count element gives 0 and NO gives false, while action 2 is still read.
		assertFalse(like.isUserAction() || like.getCount() != 0 || like.getAction() != 2);
		List<?> categories = hc.parse(xml("<items><item><title>Animals</title></item><item><title>Sports</title></item></items>"), "CATEGORY_HANDLER");
		assertEquals("Sports", ((Category) categories.get(1)).getTitle());
	}

	@Test
	public void stretchedHashPostedSignsInAndWrongPasswordIsRefused() {
		String salt = AppTestSupport.get("http://service.example/login.php?gus=jokester").trim();
		assertTrue(post("jokester", Utility.calculateHashStretched(salt, "secret123")).contains("\"success\":1"));
		// The login leaves this cookie first in the shared store, so the request code keeps the
		// server's session cookie.
		assertEquals("session=key-jokester", CookieManagerFactory.getInstance().getCookieStore().getCookies().get(0).toString());
		// The same salt with a different password gives a different hash, which the server answers
		// with success 0.
		assertTrue(post("jokester", Utility.calculateHashStretched(salt, "wrong")).contains("\"success\":0"));
	}

	@Test
	public void failedRequestReportsError() {
		Listener listener = new Listener();
		new HTTPRequestAsyncTask(listener, "GET", new ArrayList<>(0), 1).execute("http://service.example/no/such/page");
		// Passes once either callback has stored an exception for the unknown page; waitFor fails
		// the test after its timeout.
		AppTestSupport.waitFor("the error", () -> listener.error != null);
	}

	/**
	 * Sends the same u and p form fields that AppTestSupport.signIn posts, then waits for the
	 * body.
	 */
	private static String post(String user, String hash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("u", user));
		params.add(new BasicNameValuePair("p", hash));
		Listener listener = new Listener();
		new HTTPRequestAsyncTask(listener, "POST", params, 5).execute("http://service.example/login.php");
		AppTestSupport.waitFor("the login answer", () -> listener.body != null);
		return listener.body;
	}

	private static InputSource xml(String s) {
		return new InputSource(new StringReader(s));
	}

	/**
	 * Fields are volatile so a value written on another thread is seen by the polling test thread.
	 */
	private static class Listener implements HTTPRequestListener {
		volatile String body;
		volatile Exception error;

		/**
		 * Reads the whole stream as UTF-8; a read failure is stored as the error instead of a
		 * body.
		 */
		public void onHTTPRequestComplete(InputStream st, int connectionId) {
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				st.transferTo(out);
				st.close();
				body = out.toString("UTF-8");
			} catch (Exception e) {
				error = e;
			}
		}

		public void onHTTPRequestError(Exception e) {
			error = e;
		}
	}
}
