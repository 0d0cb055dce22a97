/*
 * Counts launches in private preferences. Once at least LAUNCHES_UNTIL_PROMPT launches have been
 * counted and DAYS_UNTIL_PROMPT days have passed since the first recorded launch, it shows a
 * dialog on every launch until the user picks a button. Rate and No thanks stop all further
 * prompts, and Later restarts both counters.
 */
package com.zalnevio.jokeroo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched often enough over
 * enough days.
 */
public class AppRater {
	private static final String PREFS_NAME = "apprater";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Counts this launch and shows the rate dialog when due.
	 * @param mContext the launching activity
	 */
	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// Increment launch counter
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);

		// Get date of first launch
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// 0 means no date has been recorded, so the first call stores the current time.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// Saved before the check, so the count is kept even when no dialog is shown.
		editor.commit();

		// Wait at least n days and n launches before opening
		if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
			// 3 days = 3*24*60*60*1000 = 259,200,000 ms. Example: a seventh launch two days after
			// the first shows nothing, and the next launch after day three shows the dialog.
			if (System.currentTimeMillis() >= firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000L)) {
				showRateDialog(mContext, prefs);
			}
		}
	}

	private static void showRateDialog(final Context mContext,
			final SharedPreferences prefs) {
		String appName = mContext.getString(R.string.app_name);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Rate " + appName);
		builder.setMessage("If you enjoy using " + appName
				+ ", please take a moment to rate it. Thanks for your support!");
		builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rated: never ask again
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ mContext.getPackageName())));
				dialog.dismiss();
			}
		});
		builder.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Start counting launches and days again
				SharedPreferences.Editor editor = prefs.edit();
				// Counting starts over from 0 launches and from now, so the dialog returns after
				// seven more launches and three more days.
				editor.putLong("launch_count", 0);
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
				editor.commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
			}
		});
		builder.show();
	}
}
