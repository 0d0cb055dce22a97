/*
 * Shows the signed-in user's profile screen, with a sliding side menu, a custom action bar and a
 * search action. The picture and balance come from the User singleton once, in onCreate. The text
 * fields are refreshed on every resume: onResume calls loadProfile, which starts an HTTP GET. Its
 * body arrives in onHTTPRequestComplete, is kept raw in profileStr, and is then parsed by
 * updateProfile, which writes the views on the UI thread. profileStr is also what the edit button
 * hands to the editing screen, so that screen gets the body from the last response.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileFragmentActivity extends SherlockFragmentActivity implements
		HTTPRequestListener {

	private MenuItem searchMenuItem;
	private SlidingMenu slidingMenu;
	private String profileStr;
	private String name;
	private String email;
	private String address1;
	private String address2;
	private String phone;
	private String paymentAddress;

	private static final int PROFILE_INFO_CONNECTION_ID = 0;
	private final static int LOGIN_REQUEST = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_fragment_activity);
		initSlidingMenu();
		initActionBar();

		// The picture is set only here, so a change to the User's picture shows only when the
		// activity is created again.
		User user = User.getInstance();
		Bitmap picture = user.getPicture();
		ImageView profilePicture = (ImageView) findViewById(R.id.profilePicture);
		profilePicture.setImageBitmap(picture);

		initButtonClick();
	}

	@Override
	protected void onResume() {
		super.onResume();

		User user = User.getInstance();

		// Leaves without animation when offline or logged out, since the profile request needs
		// both, and then sends no request.
		if (!Utility.hasConnection(this) || !user.isLoggedIn()) {
			finish();
			overridePendingTransition(0, 0);
			return;
		}

		// Collapsing here also fires onMenuItemActionCollapse, which restores the header
		// background that expanding the search view removed.
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
			searchMenuItem.collapseActionView();

		loadProfile();
	}

	private void loadProfile() {
		String profileURL = "https://jokes-backend.example/rest.php?profileInfo=1";

		// Sends an empty parameter list; connection id 0 tags the request, but
		// onHTTPRequestComplete reads every response the same way, whatever its id.
		new HTTPRequestAsyncTask(this, "GET", new ArrayList<>(0),
				PROFILE_INFO_CONNECTION_ID).execute(profileURL);
	}

	@Override
	public void onHTTPRequestComplete(InputStream is, int connectionId) {
		// Joins lines with no separator, which leaves JSON meaning unchanged. If reading fails
		// partway, the partial text is still stored and parsed.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line;
		try {
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Until the first response arrives profileStr is null, and the edit button passes that
		// null on as its extra.
		profileStr = sb.toString();

		updateProfile();

	}

	@Override
	public void onHTTPRequestError(Exception e) {
	}

	private void updateProfile() {
		try {
			// A missing key shows as an empty field. Only a body that is not JSON skips every view
			// update, leaving all fields unchanged.
			JSONObject profile = new JSONObject(profileStr);

			User user = User.getInstance();
			// The User's own values win over the server's. For example, first name "Ann" and last
			// name "Lee" give "Ann Lee", and "name" in the body is used only when either part is
			// null.
			if (user.getFirstName() != null && user.getLastName() != null)
				name = user.getFirstName() + " " + user.getLastName();
			else
				name = profile.optString("name");

			if (user.getEmail() != null)
				email = user.getEmail();
			else
				email = profile.optString("email");

			address1 = profile.optString("address1");
			address2 = profile.optString("address2");
			phone = profile.optString("phone");
			paymentAddress = profile.optString("payinfo");

			// The parsed values live in fields so the posted Runnable can read them. The view
			// writes go through runOnUiThread so they happen on the UI thread whatever thread
			// delivers the callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView profileName = (TextView) findViewById(R.id.profileName);
					profileName.setText(name);
					TextView profileEmail = (TextView) findViewById(R.id.profileEmail);
					profileEmail.setText(email);
					TextView profileAddress1 = (TextView) findViewById(R.id.profileAddress1);
					profileAddress1.setText(address1);
					TextView profileAddress2 = (TextView) findViewById(R.id.profileAddress2);
					profileAddress2.setText(address2);
					TextView profilePhone = (TextView) findViewById(R.id.profilePhone);
					profilePhone.setText(phone);
					TextView profilePaymentAddress = (TextView) findViewById(R.id.paymentAddress);
					profilePaymentAddress.setText(paymentAddress);
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initButtonClick() {
		TextView amount = (TextView) findViewById(R.id.amountText);
		// Formats with two decimals in the default locale; a balance of 3.5 shows as "$3.50". It
		// is set once, at creation.
		amount.setText("$"
				+ String.format("%.2f", User.getInstance().getBalance()));

		RelativeLayout mediaButtonLayout = (RelativeLayout) findViewById(R.id.mediaButtonLayout);
		RelativeLayout balanceButtonLayout = (RelativeLayout) findViewById(R.id.balanceButtonLayout);

		mediaButtonLayout.setOnClickListener(buttonClicked);
		balanceButtonLayout.setOnClickListener(buttonClicked);

		Button editProfile = (Button) findViewById(R.id.editProfile);
		editProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProfileFragmentActivity.this,
						ProfileEdittingActivity.class);
				intent.putExtra("profileStr", profileStr);
				startActivity(intent);

			}
		});
	}

	/**
	 * Shared by the media and balance layouts and routed by view id. A logged-out user is sent to
	 * the login screen instead. CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
	 * target below this one instead of stacking a new copy.
	 */
	View.OnClickListener buttonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			User user = User.getInstance();

			if (!user.isLoggedIn()) {
				Intent intent = new Intent(ProfileFragmentActivity.this,
						LoginSplashActivity.class);
				startActivityForResult(intent, LOGIN_REQUEST);

			} else {
				switch (v.getId()) {
				case R.id.mediaButtonLayout: {
					Intent mediaIntent = new Intent(ProfileFragmentActivity.this,
							UserMediaListActivity.class);
					mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(mediaIntent);
					break;
				}
				case R.id.balanceButtonLayout: {
					Intent balanceIntent = new Intent(ProfileFragmentActivity.this,
							BalanceFragmentActivity.class);
					balanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(balanceIntent);
					break;
				}	
				}
			}

		}

	};

	/**
	 * Replaces the standard bar with a custom view whose menu button toggles the sliding menu and
	 * whose home button returns to HomeFragmentActivity. slidingMenu must already exist, which
	 * onCreate ensures by calling initSlidingMenu first.
	 */
	private void initActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_custom_view);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ig_header_bar));

		ImageButton menu = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingMenu.isMenuShowing())
					slidingMenu.showContent();
				else
					slidingMenu.showMenu();
			}

		});

		ImageButton home = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_home);
		home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mediaIntent = new Intent(ProfileFragmentActivity.this,
						HomeFragmentActivity.class);
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mediaIntent);

			}
		});
	}

	/**
	 * On Honeycomb and later, search is a SearchView action view that drops the header background
	 * while expanded and restores it on collapse. Older versions inflate a separate menu and start
	 * search through onSearchRequested in onOptionsItemSelected. On those versions searchMenuItem
	 * stays null, which is why onResume and onKeyUp check it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportMenuInflater().inflate(R.menu.goodio_menu, menu);
			SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
			searchMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			searchView.setQueryRefinementEnabled(true);
			searchMenuItem
					.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							getSupportActionBar().setBackgroundDrawable(null);
							return true;
						}

						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							getSupportActionBar().setBackgroundDrawable(
									getResources().getDrawable(
											R.drawable.ig_header_bar));
							return true;
						}
					});
		} else {
			getSupportMenuInflater()
					.inflate(R.menu.goodio_menu_eclair, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item only toggles the menu; the item still goes on to the superclass.
		if (item.getItemId() == android.R.id.home) {
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent();
			else
				slidingMenu.showMenu();
		}

		if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB && item.getItemId() == R.id.menu_search)
			onSearchRequested();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// The share item from the shared menu resource is hidden on this screen.
		menu.findItem(R.id.menu_share).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;

		// On newer versions the search key opens the action view and is consumed by returning
		// true. Where searchMenuItem is null, the key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem != null)
			searchMenuItem.expandActionView();
		else
			result = super.onKeyUp(keyCode, event);

		return result;
	}

	/**
	 * Builds a left-side menu that opens by swiping anywhere on the screen and keeps a 90-unit
	 * strip of content visible. The menu fragment receives slidingMenu so it can control the menu
	 * it sits in.
	 */
	private void initSlidingMenu() {
		// configure the SlidingMenu
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidth(15);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffset(90);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindScrollScale(0); // behind view does not scroll

		// set the Behind View
		slidingMenu.setMenu(R.layout.menu_frame);

		SlidingMenuFragment smf = SlidingMenuFragment.newInstance(this,
				slidingMenu);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, smf).commit();
	}

}
