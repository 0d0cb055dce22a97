package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SearchView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Preference screen that also drops push registration once every notification switch is off.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private SlideMenu slideMenu;
	private MenuItem searchMenuItem;
	public static final String PROPERTY_REG_ID = "registration_id";
	
	GoogleCloudMessaging gcm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		setContentView(R.layout.settings_activity);
		
		slideMenu = new SlideMenu(this);
		slideMenu.checkEnabled();
		
		initActionBar();
	}
	
	@Override
    protected void onResume()
	{
        // Paired with onPause so the listener is active only while this screen is resumed.
        super.onResume();

        // Set up a listener whenever a key changes            
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
	
	@Override
    protected void onPause()
	{ 
        super.onPause();
    
        // Unregister the listener whenever a key changes            
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);    
    } 
	
	/**
	 * Runs on every key change but acts only when a registration id is stored and all three
	 * notification flags are false. A missing flag counts as false.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		boolean contentNotificationPref = sharedPreferences.getBoolean("content_notification", false);
		boolean approvalNotificationPref = sharedPreferences.getBoolean("approval_notification", false);
		boolean rejectionNotificationPref = sharedPreferences.getBoolean("rejection_notification", false);
		
		final SharedPreferences prefs = getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
		
		// The id is read from the Utility.PREFS_NAME file, not the preference screen's own file.
		// An empty string means not registered, so later changes do nothing.
		String registrationID = prefs.getString(PROPERTY_REG_ID, "");
		
		gcm = GoogleCloudMessaging.getInstance(this);
		
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Unregister when registered and all notifications are turned off
		if (registrationID.length() != 0)
		{
			if (!contentNotificationPref && !approvalNotificationPref && !rejectionNotificationPref)
			{
				// We need to unsubscribe, from the server and from GCM, off the UI thread
				unregisterInBackground(this, registrationID);
				
				// Set the registration id to an empty string
				editor.putString(PROPERTY_REG_ID, "");
				// With the id cleared, further switch changes skip unregistering until a new id is
				// stored.
				editor.commit();
			}
		}
	}
	
	// Create the custom action bars
	private void initActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_custom_view);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));
		
		final ImageButton menu = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_menu);
		menu.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				slideMenu.show();
			}
		});
		
		final ImageButton home = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_home);
		home.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent mediaIntent = new Intent(SettingsActivity.this, HomeFragmentActivity.class);
			    mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    startActivity(mediaIntent);
			}
		});
	}
	
	// Create the Options menu
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// API 11 and up gets a SearchView in the action bar. Older versions use the eclair menu
		// and start search through onSearchRequested.
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB)
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			getSupportMenuInflater().inflate(R.menu.goodio_menu, menu);
			
			SearchManager searchManager =
			           (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setQueryRefinementEnabled(true);       
			
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() 
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) 
				{
					// The header image is removed while the search view is expanded and restored
					// on collapse.
					getSupportActionBar().setBackgroundDrawable(null);
					return true;
				}
				 
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) 
				{
					getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));
					
					return true;
				}
			});
		}
		else
		{
			getSupportMenuInflater().inflate(R.menu.goodio_menu_eclair, menu);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	// Handle button selections
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		 switch(item.getItemId()) 
		 {
		    case android.R.id.home:
		        slideMenu.show();
		    break; 
		 }
		 
		// For Android 2.3 and below
		if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB)
		{
			// Handle the search menu item selection
			// This will be the magnifying glass in the header bar
			if (item.getItemId() == R.id.menu_search)
			{
				onSearchRequested();
			}
		}
		
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// menu_share must exist in both menu resources, or findItem returns null here.
		menu.findItem(R.id.menu_share).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}
	
	// Listen for the search hard key being pressed
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// searchMenuItem is set only on API 11 and up, so on older versions the search key falls
		// through to default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem != null)
	    {
			searchMenuItem.expandActionView();
	        
	        return true;
	    }
		
		return super.onKeyUp(keyCode, event); 
	}
	
	/**
	 * Notifies the server, then unregisters from GCM, off the UI thread (GCM refuses the blocking
	 * call on it). The result is ignored.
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
				 
				 // A failure here is only logged. The stored id is cleared regardless, so the
				 // unregister is not retried.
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
