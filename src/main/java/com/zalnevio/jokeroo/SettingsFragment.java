package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The same preferences and unregister rules as SettingsActivity, as a fragment for API 11 and up.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String PROPERTY_REG_ID = "registration_id";
	
	GoogleCloudMessaging gcm;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
    public void onResume()
	{
        super.onResume();

        // Set up a listener whenever a key changes            
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
	
	@Override
    public void onPause()
	{ 
        // Removed before super.onPause, mirroring the registration in onResume, so callbacks
        // arrive only while the fragment is resumed and attached.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
        super.onPause();
    } 
	
	/**
	 * Acts only when a stored id exists and all three notification flags are false; a missing flag
	 * counts as false. getActivity() is non-null here because the listener is registered only
	 * while resumed.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		boolean contentNotificationPref = sharedPreferences.getBoolean("content_notification", false);
		boolean approvalNotificationPref = sharedPreferences.getBoolean("approval_notification", false);
		boolean rejectionNotificationPref = sharedPreferences.getBoolean("rejection_notification", false);
		
		final SharedPreferences prefs = getActivity().getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
		
		String registrationID = prefs.getString(PROPERTY_REG_ID, "");
		
		gcm = GoogleCloudMessaging.getInstance(getActivity());
		
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Unregister when registered and all notifications are turned off
		if (registrationID.length() != 0)
		{
			if (!contentNotificationPref && !approvalNotificationPref && !rejectionNotificationPref)
			{
				// We need to unsubscribe, from the server and from GCM, off the UI thread
				unregisterInBackground(getActivity(), registrationID);
				
				// Set the registration id to an empty string
				editor.putString(PROPERTY_REG_ID, "");
				editor.commit();
			}
		}
	}
	
	/**
	 * The server call, then the GCM unregister, run in the background with the activity as
	 * context, which stays referenced until the task ends. The result is ignored.
	 */
	private void unregisterInBackground(final Context context, final String registrationID)
	{
		new AsyncTask<Void, Void, String>()
		 {
			 @Override
			 protected String doInBackground(Void... params)
			 {
				 String msg = "";
				 
				 ServerUtilities.unregister(context, registrationID);
				 
				 try
				 {
					 // Unregister from the GCM server
					 gcm.unregister();
				 }
				 catch (Exception e)
				 {
					 e.printStackTrace();
				 }
				 
				 return msg;
			 }
			 
			 protected void onPostExecute(String msg)
			 {
				 
			 }
			 
		 }.execute(null, null, null);
	}
}
