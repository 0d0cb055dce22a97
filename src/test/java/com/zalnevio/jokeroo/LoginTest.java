/*
 * Exercises the login splash: password login after a server failure and a wrong password,
 * registration through the app's form checks and the server's rejections, Facebook login with a
 * ready-made token, and skipping. A JVM-wide ResponseCache installed before each test records
 * every URL the JDK's HTTP stack opens, so tests can assert which endpoint a flow reached;
 * tearDown removes it again. The Facebook SDK's Request runs instrumented with a shadow that
 * builds its connections differently. Each test starts from a new LoginSplashActivity with any
 * active Facebook session cleared.
 */
package com.zalnevio.jokeroo;

import static com.zalnevio.jokeroo.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Session;
import com.tapjoy.TapjoyConnect;

/** J6: the login splash, password login, registration, Facebook login, skip. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook", shadows = LoginTest.ShadowFacebookRequest.class)
public class LoginTest {
	/**
	 * The SDK asks every connection for chunked streaming, which Android's HTTP stack ignores on a
	 * GET but the JDK's turns into a body write that fails: here its connections are made without.
	 */
	@Implements(value = Request.class, isInAndroidSdk = false)
	public static class ShadowFacebookRequest {
		/**
		 * Replaces the SDK's own connection factory: the connection only gets a user agent and a
		 * language header, and nothing else is set on it before it is returned.
		 */
		@Implementation
		protected static HttpURLConnection createConnection(URL url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestProperty("User-Agent", "FBAndroidSDK.3.23.1");
			// Locale.toString gives the form like en_US.
			connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
			return connection;
		}
	}

	/**
	 * Rebuilt in setUp, so every test gets a fresh splash screen.
	 */
	private LoginSplashActivity activity;
	/** Every URL opened, as each connection asks the JVM's response cache for it. */
	private final List<String> opened = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		AppTestSupport.startServer();
		// The JDK's HttpURLConnection asks the default cache before fetching; get records the URI
		// and returns null, a cache miss, so the request still goes to the network.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				opened.add(uri.toString());
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				// Returning null stores nothing, so no answer is ever served from this cache.
				return null;
			}
		});
		// no Facebook token cached by an earlier test
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		// as the screens start it, for a result
		activity = Robolectric.buildActivity(LoginSplashActivity.class,
				new Intent().setClassName("com.zalnevio.jokeroo", LoginSplashActivity.class.getName())).setup().get();
	}

	@After
	public void tearDown() {
		// The default cache is static for the whole JVM, so it is cleared to keep recording out of
		// later test classes.
		ResponseCache.setDefault(null);
	}

	private void assertOpened(String urlStart) {
		// A prefix match lets the query string vary; the failure message lists every URL seen.
		assertTrue(urlStart + " in " + opened, opened.stream().anyMatch(u -> u.startsWith(urlStart)));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	private void click(int id) {
		// performClick returns true only when a click listener ran, so this also checks the button
		// is wired.
		assertTrue(view(id).performClick());
	}

	/** Waits for the dialog with that message and presses its OK. */
	private void expectDialog(String message) {
		// Matches the exact message text of the latest shown dialog, polling since the answer
		// comes back asynchronously.
		waitFor("dialog " + message, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
		});
		// The dialog's OK is its neutral button; idling afterwards lets its dismissal run before
		// the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppTestSupport.idle();
	}

	private void expectSignedIn(String username) {
		// Both the screen finishing and the user being logged in are required before the result
		// code and username are checked.
		waitFor("signed in as " + username, () -> activity.isFinishing() && User.getInstance().isLoggedIn());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(username, User.getInstance().getUsername());
	}

	/** Facebook's sign-in dialog cannot run: the session opens with the user's token instead. */
	private void openFacebookSession(String token) {
		// Builds a token with no expiry or refresh date, marked as a test user's, granting the
		// email permission, and opens the session with no callback.
		Session.getActiveSession().open(AccessToken.createFromExistingAccessToken(token, null, null,
				AccessTokenSource.TEST_USER, Arrays.asList("email")), null);
	}

	@Test
	public void logInWithPasswordAfterAWrongOne() {
		click(R.id.loginWithGoodio);
		assertEquals(View.VISIBLE, view(R.id.loginGoodioLayout).getVisibility());
		type(R.id.goodioUsername, "jokester");
		type(R.id.goodioPassword, "secret124");
		// Primes the first login request to fail with a 500, which the screen reports as no
		// connection.
		AppTestSupport.failNext("login.php", 500, "");
		click(R.id.loginGoodioButton);
		expectDialog("No internet connection");
		// The progress indicator must be hidden again after the failure.
		assertEquals(View.GONE, view(R.id.loginGoodioProgress).getVisibility());
		// The retry reaches the server with the wrong password typed above.
		click(R.id.loginGoodioButton);
		expectDialog("The username or password you entered is incorrect.");
		assertFalse(User.getInstance().isLoggedIn());

		type(R.id.goodioPassword, "secret123");
		click(R.id.loginGoodioButton);
		expectSignedIn("jokester");
		assertOpened("https://service.example/login.php");
		// The stored password must be present yet must not hold the typed password as plain text.
		String stored = activity.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE).getString("goodioPassword", "");
		assertFalse(stored, stored.isEmpty() || stored.contains("secret123"));
	}

	@Test
	public void registerChecksTheFormThenSignsIn() {
		click(R.id.registerNormalButton);
		assertEquals(View.VISIBLE, view(R.id.registerNormalLayout).getVisibility());
		// A two-character username fails the three-character minimum before any request.
		type(R.id.regGoodioUsername, "fr");
		type(R.id.regGoodioPassword, "fresh-pass");
		type(R.id.regGoodioEmail, "fresh@mail.example");
		((CheckBox) view(R.id.regGoodioAgreeCheckBox)).setChecked(true);
		click(R.id.regGoodioButton);
		expectDialog("Username must be at least 3 characters");

		// This username is one another test signs in with, so the server calls it taken.
		type(R.id.regGoodioUsername, "lowroller");
		click(R.id.regGoodioButton);
		expectDialog("Username is not available, please choose another one");

		type(R.id.regGoodioUsername, "freshface");
		type(R.id.regGoodioEmail, "newbie@mail.example");
		click(R.id.regGoodioButton);
		expectDialog("Email is already in use");

		// Counts Tapjoy actions first, so a successful registration can be shown to add exactly
		// one.
		int actions = TapjoyConnect.getTapjoyConnectInstance().getCompletedActions().size();
		type(R.id.regGoodioEmail, "fresh@mail.example");
		click(R.id.regGoodioButton);
		expectSignedIn("freshface");
		assertEquals(actions + 1, TapjoyConnect.getTapjoyConnectInstance().getCompletedActions().size());
		assertOpened("https://service.example/register.php?a=newuser");
	}

	@Test
	public void facebookButtonHandsOffToFacebookAndCancelLeaves() {
		click(R.id.loginWithFacebook);
		// The Facebook button is disabled while the hand-off runs.
		assertFalse(view(R.id.loginWithFacebook).isEnabled());
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

		// A cancelled result from Facebook's screen finishes the splash without anyone logged in.
		shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
		assertFalse(User.getInstance().isLoggedIn());
	}

	@Test
	public void facebookUserWithoutAccountRegisters() {
		openFacebookSession("fbtoken-fay");
		waitFor("register form", () -> view(R.id.registerLayout).getVisibility() == View.VISIBLE);
		// The email box is filled from the Facebook profile the server returns for this token.
		assertEquals("fay@mail.example", ((EditText) view(R.id.email)).getText().toString());
		type(R.id.username, "faynew");
		((CheckBox) view(R.id.regAgreeCheckBox)).setChecked(true);
		click(R.id.finishButton);
		expectSignedIn("faynew");
		assertEquals("100002", User.getInstance().getFacebookId());
		assertOpened("https://service.example/register.php?a=facebook");
	}

	@Test
	public void facebookUserWhoKeepsTheEmailBackGetsTheRegisterForm() {
		// Answers the profile request with no email field, so the register form's email box stays
		// empty.
		AppTestSupport.failNext("me", 200, "{\"id\":\"100002\",\"name\":\"Fay Newman\",\"first_name\":\"Fay\",\"last_name\":\"Newman\"}");
		openFacebookSession("fbtoken-fay");
		waitFor("register form", () -> view(R.id.registerLayout).getVisibility() == View.VISIBLE);
		assertEquals("", ((EditText) view(R.id.email)).getText().toString());
	}

	@Test
	public void facebookUserWithAccountSignsInAtOnce() {
		// This token belongs to a user who already has an account, so no form appears.
		openFacebookSession("fbtoken-joe");
		expectSignedIn("jokester");
		assertEquals("100001", User.getInstance().getFacebookId());
		assertOpened("https://service.example/api/User/LoginFacebook?");
	}

	@Test
	public void splashPagesAnimateAndSkipLeaves() {
		// The first splash page animates as soon as the screen is set up.
		assertFalse(shadowOf(view(R.id.sc2Circle1)).getAnimations().isEmpty());
		((ViewPager) view(R.id.splashPager)).setCurrentItem(2);
		AppTestSupport.idle();
		// the third page's chain runs through to the arrows, and starts again 4 s later
		assertFalse(shadowOf(view(R.id.rightArrow)).getAnimations().isEmpty());
		assertEquals(View.VISIBLE, view(R.id.rightArrow).getVisibility());
		int cycles = shadowOf(view(R.id.videoApprovedLayout)).getAnimations().size();
		// Advances the main looper's clock by four seconds so the delayed restart runs and adds
		// one more animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(cycles + 1, shadowOf(view(R.id.videoApprovedLayout)).getAnimations().size());

		click(R.id.skipButton);
		assertTrue(activity.isFinishing());
		// Skip finishes the screen with a cancelled result, unlike a sign-in's OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
