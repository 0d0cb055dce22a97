/*
 * Registers this device's push id with the app's server and unregisters it, both through one form
 * POST whose outcome is reduced to whether the server answered 200. registerInBackground is the
 * entry path: it checks the stored id and the notification switches on the calling thread. It then
 * asks GCM for an id on an AsyncTask, posts it with register and stores it only after that
 * succeeds, so a failed post leaves nothing stored and a later call tries again. The class keeps
 * no state of its own: the id stored in the preferences file is what stops repeat registrations.
 */
package com.zalnevio.jokeroo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Tells the app's server which push registration id to send notifications to (register) or to stop
 * sending them to (unregister). The server calls block: run them off the UI thread.
 */
public final class ServerUtilities {

	private static final String TAG = "ServerUtilities";
	private static final String SERVER_URL = "http://service.example/gcm.php";
	// Number of the push project the server sends notifications from
	private static final String SENDER_ID = "100000000001";

	private ServerUtilities() {
	}

	/**
	 * @return whether the server now holds the id
	 */
	static boolean register(Context context, String regId) {
		return post(SERVER_URL + "?a=register", regId);
	}

	static void unregister(Context context, String regId) {
		// The boolean from post is dropped here; a failed unregister shows up only in post's log
		// line.
		post(SERVER_URL + "?a=unregister", regId);
	}

	/**
	 * With no id stored under SettingsActivity.PROPERTY_REG_ID in Utility.PREFS_NAME and at least one
	 * notification switch on (a missing switch counts as on, its default), gets one from GCM in the
	 * background, sends it to the server and stores it once the server holds it.
	 */
	static void registerInBackground(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
		// Any stored id of non-zero length means registration already happened, so the method
		// returns before any switch check or network work.
		if (prefs.getString(SettingsActivity.PROPERTY_REG_ID, "").length() != 0)
			return;
		SharedPreferences switches = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns only when all three switches are explicitly off; each getBoolean defaults to
		// true, so a switch never written yet keeps registration going.
		if (!switches.getBoolean("content_notification", true) && !switches.getBoolean("approval_notification", true)
				&& !switches.getBoolean("rejection_notification", true))
			return;

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					// The id is saved only once the server confirmed it; on false or on an
					// IOException nothing is stored, and the next call repeats the whole
					// registration.
					if (register(context, regId)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(SettingsActivity.PROPERTY_REG_ID, regId);
						editor.commit();
					}
				} catch (IOException e) {
					Log.e(TAG, "Push registration failed", e);
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Posts the id as the form field regId.
	 * @return whether the server answered 200
	 */
	private static boolean post(String endpoint, String regId) {
		HttpURLConnection conn = null;
		try {
			// The id is URL-encoded after regId= so characters such as & or = cannot split the
			// form body; the byte array is built first because its length is needed below.
			byte[] body = ("regId=" + URLEncoder.encode(regId, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(endpoint).openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length mode sends body.length as the content length and streams instead of
			// buffering, so exactly these bytes must be written.
			conn.setFixedLengthStreamingMode(body.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Reading the status completes the exchange; any status but 200, including other 2xx
			// codes, counts as failure.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Log.e(TAG, "Posting to " + endpoint + " failed", e);
			return false;
		} finally {
			// Runs on success and failure alike; conn is still null only when encoding or opening
			// failed before a connection existed.
			if (conn != null)
				conn.disconnect();
		}
	}
}
