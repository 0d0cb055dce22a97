/*
 * Static helpers used across screens, with no state beyond constants. setUserInfo and
 * getProfilePicture form one path: the server's JSON answer after a Facebook login fills the
 * shared User, which is then marked logged in, and the picture is fetched on an AsyncTask and
 * handed to User on the main thread. bitmapForURL is the download step for that picture and
 * downsamples while decoding. calculateHashStretched turns a salt and password into the text sent
 * at sign-in.
 */
package com.zalnevio.jokeroo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;

import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;

/**
 * Helpers shared by every screen.
 */
public class Utility {
	/**
	 * Name of the private preferences file that writePreferences writes and ServerUtilities keeps
	 * the push id in.
	 */
	public static final String PREFS_NAME = "JokerooPrefs";
	public static final int MEDIA_PICTURE = 1;
	public static final int SDK_VERSION = Build.VERSION.SDK_INT;
	private static final String TAG = "Jokeroo";
	/**
	 * Rounds of SHA-256 in calculateHashStretched; changing it changes every hash returned for the
	 * same salt and password.
	 */
	private static final int HASH_ROUNDS = 1000;

	public static boolean hasConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, and that counts as no
		// connection.
		return info != null && info.isConnected();
	}

	public static boolean isInLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int dpToPx(int dp, Context context) {
		// applyDimension scales by the display density and the cast truncates: 10 dp at density
		// 1.5 gives 15 px, 3 dp at 1.5 gives 4.5 and so 4.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static void writePreferences(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously, so the value is stored by the time this method returns.
		editor.commit();
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	/** Downloads the image at url and decodes it sampled down to about width x height. */
	public static Bitmap bitmapForURL(String url, int width, int height) {
		try {
			InputStream in = new BufferedInputStream(new URL(url).openStream());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			// The whole response is held in memory because the bytes are decoded twice, once for
			// the size and once for the pixels.
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			in.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// In this mode only outWidth and outHeight are filled and no pixel memory is taken.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			// Doubles the sample while halving once more still stays at or above both targets: a
			// 1000x800 image with a 100x100 target gives sample 8 (125x100), since 16 would give
			// 62x50. An image already smaller than the target keeps sample 1.
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
				sample *= 2;
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			log("Cannot load " + url + ": " + e);
			return null;
		}
	}

	/** Stretched password hash: SHA-256 over the previous round, the password and the salt. */
	public static String calculateHashStretched(String salt, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			String hash = "";
			// Each round hashes the previous round's lowercase hex with the password and salt
			// appended, so round one hashes password plus salt alone and every later round feeds
			// on the one before.
			for (int i = 0; i < HASH_ROUNDS; i++) {
				byte[] bytes = digest.digest((hash + password + salt).getBytes("UTF-8"));
				StringBuilder hex = new StringBuilder();
				for (byte b : bytes)
					hex.append(String.format("%02x", b));
				hash = hex.toString();
			}
			return hash;
		} catch (Exception e) {
			// Checked exceptions are rethrown unchecked, so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Signs the User in after a Facebook login: FBID is the Facebook id, RESPONSE the server's
	 * answer holding the user's JSON with its userid.
	 */
	public static void setUserInfo(HashMap<String, String> params, Context context) {
		String response = params.get("RESPONSE");
		User user = User.getInstance();
		try {
			// Only the text from the first { to the last } is parsed, so text around the JSON is
			// ignored; a missing userid throws and skips the optional fields below.
			JSONObject json = new JSONObject(response.substring(response.indexOf('{'), response.lastIndexOf('}') + 1));
			user.setUserId(json.getInt("userid"));
			// optString falls back to what User already holds, so keys missing from the answer
			// keep the current details.
			user.setUsername(json.optString("username", user.getUsername()));
			user.setFirstName(json.optString("first_name", user.getFirstName()));
			user.setLastName(json.optString("last_name", user.getLastName()));
			user.setEmail(json.optString("email", user.getEmail()));
		} catch (Exception e) {
			log("Cannot read user info: " + e);
		}
		// These steps run even when the JSON could not be read, so the Facebook id, the logged-in
		// flag and the picture fetch do not depend on the parse.
		user.setFacebookId(params.get("FBID"));
		user.setLoggedIn(true);
		getProfilePicture(context);
	}

	/** Loads the signed-in user's picture into User in the background. */
	public static void getProfilePicture(Context context) {
		final User user = User.getInstance();
		// With a Facebook id the public graph picture is loaded; otherwise the app's own picture
		// endpoint is used.
		final String url = (user.getFacebookId() != null)
				? "http://graph.facebook.com/" + user.getFacebookId() + "/picture"
				: "http://service.example/api/User/Picture";
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				// Runs off the main thread; 100 x 100 reaches bitmapForURL as pixel targets, not
				// dp.
				return bitmapForURL(url, 100, 100);
			}

			@Override
			protected void onPostExecute(Bitmap picture) {
				// onPostExecute runs on the main thread, so User is written there; a failed load
				// stores null and clears any earlier picture.
				user.setPicture(picture);
			}
		}.execute();
	}
}
