/*
 * Test steps shared by the Robolectric tests. Tests call startServer first, then signIn, and use
 * waitFor so requests made on background threads can deliver results through the main looper,
 * which idle drains. get, request and failNext reach the server over plain HttpURLConnection,
 * apart from the app's own request code.
 */
package com.zalnevio.jokeroo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import standin.StandInServer;

/** Shared test steps: the stand-in server, waiting for background work, signing in. */
public final class AppTestSupport {
	private AppTestSupport() {
	}

	/** Starts the stand-in server once and resets its state to the seed. */
	public static void startServer() {
		// start is called every time; the reset after it restores the seed data, and clearing User
		// and the cookie manager drops any sign-in left by an earlier test.
		StandInServer.start();
		StandInServer.reset();
		User.getInstance().clearInfo();
		CookieManagerFactory.resetCookieManager();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Polls the condition for up to 20 s, running the main looper between short sleeps. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// idle runs before each check, so a condition that becomes true once posted work runs
			// returns without sleeping; the deadline is checked only after the condition, so a
			// last true result still passes.
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("Timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Signs the account in on the stand-in server and in User, as the login screen does. */
	public static void signIn(String username, String password) {
		// The salt is fetched first and trimmed of surrounding whitespace; the password then
		// leaves only as the stretched hash.
		String salt = get("http://service.example/login.php?gus=" + username).trim();
		String answer = request("http://service.example/login.php", "u=" + encode(username) + "&p="
				+ encode(Utility.calculateHashStretched(salt, password)));
		// The answer is matched as text on "success":1 rather than parsed as JSON.
		if (!answer.contains("\"success\":1"))
			fail("Sign-in refused for " + username + ": " + answer);
		User user = User.getInstance();
		// Only loggedIn and username are set; other details stay as clearInfo left them until
		// screens load them.
		user.setLoggedIn(true);
		user.setUsername(username);
	}

	/** Makes the stand-in server answer the next request for path (e.g. "rest.php") with this status and body. */
	public static void failNext(String path, int code, String body) {
		get("http://127.0.0.1/__fail?path=" + encode(path) + "&code=" + code + "&body=" + encode(body));
	}

	public static String get(String url) {
		return request(url, null);
	}

	/** GET, or POST of the given form body; returns the answer's text. */
	public static String request(String url, String formBody) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Turning on output makes HttpURLConnection send a POST; without a body the request
			// stays a GET.
			if (formBody != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(formBody.getBytes("UTF-8"));
				out.close();
			}
			// getInputStream throws for error statuses such as 404 or 500, and that turns into a
			// RuntimeException naming the URL.
			InputStream in = c.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(url, e);
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
