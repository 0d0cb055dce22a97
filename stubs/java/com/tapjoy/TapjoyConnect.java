/*
 * Stand-in for the Tapjoy SDK's TapjoyConnect (the ad/offer service, not served here).
 * getTapjoyConnectInstance never answers null; actionComplete records the completed action id
 * instead of reporting it to Tapjoy's servers.
 */
package com.tapjoy;

import java.util.ArrayList;
import java.util.List;

import android.util.Log;

public class TapjoyConnect {

	private static TapjoyConnect instance;
	private final List<String> completedActions = new ArrayList<String>();

	private TapjoyConnect() {
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
		return instance;
	}

	public synchronized void actionComplete(String actionID) {
		Log.i("TapjoyConnect", "actionComplete: " + actionID);
		completedActions.add(actionID);
	}

	public synchronized List<String> getCompletedActions() {
		return new ArrayList<String>(completedActions);
	}
}
