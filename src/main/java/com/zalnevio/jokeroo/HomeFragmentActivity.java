/*
 * Shows a grid of media for one of eight channels, with a sliding side menu, action-bar search and
 * the user's balance. The field position is the shared selection: it comes from saved state or the
 * launching intent and changes on header taps or a new intent. Each change goes through
 * loadFragment and then toggleChannelSelected. On every resume getBalance either shows the cached
 * balance or starts an HTTP request, and onHTTPRequestComplete parses, caches and displays the
 * result. The media and balance buttons open their screens only for a logged-in user and otherwise
 * start the login screen.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.apache.http.NameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HomeFragmentActivity extends SherlockFragmentActivity implements
		HTTPRequestListener {
	private SlidingMenu slidingMenu;
	private MenuItem searchMenuItem;
	/**
	 * Index of the selected channel, from 0 to 7, matching the order of the channels array in
	 * toggleChannelSelected; a value outside that range throws ArrayIndexOutOfBoundsException
	 * there.
	 */
	private int position;
	/**
	 * Id handed to HTTPRequestAsyncTask with the balance request.
	 */
	private static final int BALANCE_CONNECTION_ID = 0;
	/**
	 * Request code used when starting the login screen for a result.
	 */
	private static final int LOGIN_REQUEST = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_fragment_activity);
		// After a rotation or process restore, the saved selection wins over the intent extra, so
		// the user stays on the channel they picked.
		if (savedInstanceState != null) {
			// Restore position if config changes
			position = savedInstanceState.getInt("position");
		} else {
			// Get channel
			Intent intent = getIntent();
			// With no extra, 0 selects the first header, the latest channel.
			position = intent.getIntExtra("position", 0);
		}

		// Set up Sliding Menu
		initSlidingMenu();

		// Set up the ActionBar
		initActionBar();

		// Channel buttons
		initHeaderClick();

		AppRater.app_launched(this);
		// Register for push notifications when no registration id is stored and a notification switch is on
		ServerUtilities.registerInBackground(this);

		// Collapse an expanded search view
		if (searchMenuItem != null) {
			// searchMenuItem is set only in onCreateOptionsMenu on Honeycomb and later, so it can
			// be null here.
			if (searchMenuItem.isActionViewExpanded()) {
				searchMenuItem.collapseActionView();
			}
		}

		// Load Default Grid Fragment
		loadFragment(position);
		// Must follow loadFragment's inputs exactly, since pos indexes the header array.
		toggleChannelSelected(position);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, so a balance cached while another screen was open shows up on
		// return.
		getBalance();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putInt("position", position);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Called when the activity is already running and receives a new intent; a missing extra
		// again falls back to channel 0.
		position = intent.getIntExtra("position", 0);
		// Replaces the stored intent so later getIntent calls see the new extra rather than the
		// launching one.
		setIntent(intent);
		loadFragment(position);
		toggleChannelSelected(position);
	}

	/**
	 * Replaces the frame where the medial objects are loaded with a
	 * GalleryGridFragment with the position selected.
	 * @param pos channel position
	 */
	private void loadFragment(int pos) {
		FrameLayout frame = (FrameLayout) findViewById(R.id.medialGrid);
		frame.setVisibility(View.VISIBLE);
		// After a rotation the fragment manager has already restored the old grid, so it is reused
		// when it shows the same channel instead of being reloaded.
		GalleryGridFragment grid = (GalleryGridFragment) getSupportFragmentManager().findFragmentById(R.id.medialGrid);
		// Check if grid needs to be renewed.
		if(grid == null || grid.getShownPosition() != position) {
			grid = GalleryGridFragment.newInstance(pos);
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			ft.replace(R.id.medialGrid, grid);
			// Allows the commit after state has been saved, for example when onNewIntent arrives
			// while paused; the change can then be lost if the activity is recreated.
			ft.commitAllowingStateLoss();
		}
	}
	
	/**
	 * Sets up the ActionBar customizations
	 */
	private void initActionBar() {
		final ActionBar actionBar = getSupportActionBar();

		// disable default activity icon
		actionBar.setDisplayShowHomeEnabled(false);
		// Show my custom view
		actionBar.setCustomView(R.layout.actionbar_custom_view);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ig_header_bar));

		// Menu button toggles the sliding menu
		ImageButton menu = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_menu);
		// Opens the side menu if it is closed and closes it if it is open.
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingMenu.isMenuShowing())
					slidingMenu.showContent();
				else
					slidingMenu.showMenu();
			}
		});
	}

	
	View.OnClickListener headerClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each header's tag must be a numeric string equal to its index in the channels array;
			// a tag of "3" selects the bethecook header, and a non-numeric tag throws
			// NumberFormatException.
			position = Integer.parseInt((String) v.getTag());
			loadFragment(position);
	
			toggleChannelSelected(position);

		}
	};
	
	/**
	 * Sets all listener to the channel name headers
	 */
	private void initHeaderClick() {
		
		RelativeLayout latestChannel = (RelativeLayout) findViewById(R.id.latestHeaderLayout);
		RelativeLayout jokerooChannel = (RelativeLayout) findViewById(R.id.jokerooHeaderLayout);
		RelativeLayout mmacombatChannel = (RelativeLayout) findViewById(R.id.mmaHeaderLayout);
		RelativeLayout bethecookChannel = (RelativeLayout) findViewById(R.id.bethecookHeaderLayout);
		RelativeLayout gameMonitorChannel = (RelativeLayout) findViewById(R.id.gamesMonitorHeaderLayout);
		RelativeLayout newsChannel = (RelativeLayout) findViewById(R.id.newsHeaderLayout);
		RelativeLayout scienceChannel = (RelativeLayout) findViewById(R.id.scienceMonitorHeaderLayout);
		RelativeLayout technologyChannel = (RelativeLayout) findViewById(R.id.technologyMonitorHeaderLayout);

		
		// All eight headers share one listener and are told apart only by their tags.
		latestChannel.setOnClickListener(headerClicked);
		jokerooChannel.setOnClickListener(headerClicked);
		mmacombatChannel.setOnClickListener(headerClicked);
		bethecookChannel.setOnClickListener(headerClicked);
		gameMonitorChannel.setOnClickListener(headerClicked);
		newsChannel.setOnClickListener(headerClicked);
		scienceChannel.setOnClickListener(headerClicked);
		technologyChannel.setOnClickListener(headerClicked);
		
		
		RelativeLayout mediaButtonLayout = (RelativeLayout) findViewById(R.id.mediaButtonLayout);
		RelativeLayout balanceButtonLayout = (RelativeLayout) findViewById(R.id.balanceButtonLayout);
		
		
		// Both buttons share one listener that branches on the view id.
		mediaButtonLayout.setOnClickListener(buttonClicked);
		balanceButtonLayout.setOnClickListener(buttonClicked);
	}

	View.OnClickListener buttonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			User user = User.getInstance();
			// If the user is not logged in, both buttons open the login screen and neither target
			// screen opens on this tap.
			if (!user.isLoggedIn()){
	      		Intent authIntent = new Intent(HomeFragmentActivity.this,
	    				LoginSplashActivity.class);
	    		startActivityForResult(authIntent, LOGIN_REQUEST);
			} else {
			  	  switch(v.getId()){
					  case R.id.mediaButtonLayout:
						  	Intent galleryIntent = new Intent(HomeFragmentActivity.this,
						  			UserMediaListActivity.class);
							// CLEAR_TOP with SINGLE_TOP brings an existing instance forward and
							// drops the screens above it, instead of stacking a duplicate.
							galleryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						    startActivity(galleryIntent);
						    break;
					  case R.id.balanceButtonLayout:
						  	Intent balanceIntent = new Intent(HomeFragmentActivity.this,
						  			BalanceFragmentActivity.class);
						  	balanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						  			| Intent.FLAG_ACTIVITY_SINGLE_TOP);
						  	startActivity(balanceIntent);
						  	break;
				  }
			  }
			
		}
	};
	
	private void toggleChannelSelected(int pos) {
		RelativeLayout latestChannel = (RelativeLayout) findViewById(R.id.latestHeaderLayout);
		RelativeLayout jokerooChannel = (RelativeLayout) findViewById(R.id.jokerooHeaderLayout);
		RelativeLayout mmacombatChannel = (RelativeLayout) findViewById(R.id.mmaHeaderLayout);
		RelativeLayout bethecookChannel = (RelativeLayout) findViewById(R.id.bethecookHeaderLayout);
		RelativeLayout gameMonitorChannel = (RelativeLayout) findViewById(R.id.gamesMonitorHeaderLayout);
		RelativeLayout newsChannel = (RelativeLayout) findViewById(R.id.newsHeaderLayout);
		RelativeLayout scienceChannel = (RelativeLayout) findViewById(R.id.scienceMonitorHeaderLayout);
		RelativeLayout technologyChannel = (RelativeLayout) findViewById(R.id.technologyMonitorHeaderLayout);
		 
		// Reset all backgrounds
		RelativeLayout[] channels = { latestChannel, jokerooChannel,
				mmacombatChannel, bethecookChannel, gameMonitorChannel, newsChannel,
				scienceChannel, technologyChannel };
		// Every header is reset first, so only one stays highlighted; with pos 5 the news header
		// gets the hover background.
		for (RelativeLayout channel : channels) {
			channel.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
		}
		channels[pos].setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// SearchView exists only from Honeycomb on; older devices get the eclair menu and fall
		// back to onSearchRequested in onOptionsItemSelected.
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportMenuInflater().inflate(R.menu.goodio_menu, menu);

			// Setup Searching
			// Get the SearchView and set the searchable configuration
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setQueryRefinementEnabled(true);
			// Removes the header background while the search field is expanded and restores the
			// same drawable set in initActionBar when it collapses.
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Empty ActionBar's background
					getSupportActionBar().setBackgroundDrawable(null);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// Set ActionBar's background
					getSupportActionBar().setBackgroundDrawable(
							getResources().getDrawable(R.drawable.ig_header_bar));
					return true;

				}
			});
		} else {
			getSupportMenuInflater().inflate(R.menu.goodio_menu_eclair, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The single case has no break; control simply leaves the switch.
		case (android.R.id.home): {
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent();
			else
				slidingMenu.showMenu();
		}
		}
		// Handle pre 3.0 Search menu selection
		if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
			// Only reached on pre-Honeycomb devices, where no SearchView is set up.
			if (item.getItemId() == R.id.menu_search)
				onSearchRequested();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Share is always hidden on this screen; both menu resources need a menu_share item,
		// because findItem's result is used without a null check.
		menu.findItem(R.id.menu_share).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// Pre-Honeycomb searchMenuItem stays null, so the key goes to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (searchMenuItem != null)) {
			// Make sure hardware search button works
			searchMenuItem.expandActionView();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	private void getBalance() {
		SharedPreferences prefs = getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
		// Use the cached balance, or fetch it from the server if none is stored.
		float balance = prefs.getFloat("user_balance", 0);
		// Zero means nothing is cached, so a real balance of 0 is fetched again on every resume,
		// while any nonzero cached value is shown without a request.
		if (balance == 0) {
			String url = "http://api.example/rest.php?balance=1";
			// The balance request sends no parameters.
			List<NameValuePair> nv = new ArrayList<NameValuePair>(0);
			new HTTPRequestAsyncTask(this, "GET", nv, BALANCE_CONNECTION_ID)
					.execute(url);
		} else {
			setBalance(balance);
		}
	}

	/**
	 * Reads the whole body, joining lines without separators, so "12.5\n" becomes "12.5" before
	 * parsing; the connection id is not checked.
	 */
	@Override
	public void onHTTPRequestComplete(InputStream st, int connectionId) {
		 // Create a String from InputStream
	    BufferedReader br = new BufferedReader(new InputStreamReader(st));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
			while ((line = br.readLine()) != null) {
			    sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    String response = sb.toString();
		// A body that is not a number throws, is caught below, and leaves both the cache and the
		// display unchanged.
		try {
	    	// Parse the balance returned by the server
	    	float balance = Float.parseFloat(response);
			// Save user balance
    		SharedPreferences prefs = getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putFloat("user_balance", balance);
    		// commit writes synchronously, so the next getBalance finds the cached value and skips
    		// the network.
    		editor.commit();
			// Update view
			setBalance(balance);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    } finally {
			try {
				// The stream is closed whether parsing succeeded or failed.
				st.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onHTTPRequestError(Exception e) {
		
	}

	private void setBalance(float balance) {
		User user = User.getInstance();
		// The User singleton is updated first, and the text view below reads the value back from
		// it.
		user.setBalance(balance);
		try {
			// Posting to the UI thread lets setBalance be called from any thread, including an
			// HTTP callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView tv = (TextView) findViewById(R.id.amountText);
					// Two decimals with rounding, so 3.456 is shown as "$3.46".
					tv.setText("$" + String.format("%.2f", User.getInstance()
							.getBalance()));
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initSlidingMenu() {
		// slidingMenu Settings
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidth(15);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		// Leaves 90 pixels of the content visible beside the open menu.
		slidingMenu.setBehindOffset(90);
		slidingMenu.setFadeDegree(0.35f);
		// SLIDING_WINDOW slides the whole window, action bar included, rather than only the
		// content area.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindScrollScale(0.0f);
		// set the slidingMenu view from an XML resource
		slidingMenu.setMenu(R.layout.menu_frame);
		// slidingMenu Menu Control
		SlidingMenuFragment smf = SlidingMenuFragment.newInstance(this,
				slidingMenu);
		// The menu fragment gets the SlidingMenu itself, so it can control the menu directly.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, smf).commit();

	}
	
}
