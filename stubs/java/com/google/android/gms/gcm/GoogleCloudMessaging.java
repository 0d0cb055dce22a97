/*
 * Stands in for GoogleCloudMessaging (com.google.android.gms.gcm, Google Play services), the push
 * service: a plain stand-in with the calls the app makes. register hands back a registration id for
 * this install of the app and keeps handing back the same one until unregister drops it. Like the
 * real class, both calls block and refuse to run on the main thread (IOException "MAIN_THREAD").
 * Nothing is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

	private static GoogleCloudMessaging sInstance;

	private String mRegistrationId;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleCloudMessaging();
		return sInstance;
	}

	/**
	 * @param senderIds the project numbers allowed to push to this install
	 * @return the registration id the app's server pushes to
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IOException(ERROR_MAIN_THREAD);
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		if (mRegistrationId == null)
			mRegistrationId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
		return mRegistrationId;
	}

	public synchronized void unregister() throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IOException(ERROR_MAIN_THREAD);
		mRegistrationId = null;
	}
}
