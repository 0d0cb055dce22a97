/*
 * Builds a settings screen that hosts a preference fragment, shows the user's balance and links
 * two shortcut rows to the media and balance screens. A left sliding menu is attached in
 * initSlidingMenu, and its field is then read by the action-bar menu button and the home option
 * item to toggle it. On Honeycomb and later, the options menu holds an expandable SearchView that
 * removes the header background while it is open. On older versions a separate menu is inflated,
 * and its search item calls onSearchRequested instead.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;
	private MenuItem searchMenuItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_fragment_activity);
		// This uses the platform fragment manager, which matches the Honeycomb target, while the
		// sliding menu's fragment goes through the support manager; the two managers track their
		// fragments separately.
		getFragmentManager().beginTransaction()
				.replace(R.id.prefSettings, new SettingsFragment()).commit();

		initSlidingMenu();
		initActionBar();
		initButtonClick();
	}

	// Click listener for the two buttons
	View.OnClickListener buttonClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mediaButtonLayout:
				Intent mediaIntent = new Intent(SettingsFragmentActivity.this,
						UserMediaListActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an instance of the target already in the task
				// and finishes the activities above it, rather than stacking a second copy.
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mediaIntent);
				break;
			case R.id.balanceButtonLayout:
				Intent balanceIntent = new Intent(
						SettingsFragmentActivity.this,
						BalanceFragmentActivity.class);
				balanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(balanceIntent);
				break;
			}
		}
	};

	private void initButtonClick() {
		TextView amountTextView = (TextView) findViewById(R.id.amountText);
		// The balance is formatted to two decimals after a dollar sign, so 3.5 shows as "$3.50";
		// the default locale decides the decimal separator.
		amountTextView.setText("$"
				+ String.format("%.2f", User.getInstance().getBalance()));

		RelativeLayout mediaButton = (RelativeLayout) findViewById(R.id.mediaButtonLayout);
		RelativeLayout balanceButton = (RelativeLayout) findViewById(R.id.balanceButtonLayout);

		mediaButton.setOnClickListener(buttonClicked);
		balanceButton.setOnClickListener(buttonClicked);
	}

	private void initActionBar() {
		// Set up action bar
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayShowHomeEnabled(false);
		actionbar.setCustomView(R.layout.actionbar_custom_view);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setTitle("");
		actionbar.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.ig_header_bar));

		// Set up menu button
		ImageButton menu = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the menu: if it is open, the content is shown again, otherwise the menu
				// slides in.
				if (slidingMenu.isMenuShowing())
					slidingMenu.showContent();
				else
					slidingMenu.showMenu();
			}
		});

		// Set up home button
		ImageButton home = (ImageButton) getSupportActionBar().getCustomView()
				.findViewById(R.id.menu_home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mediaIntent = new Intent(SettingsFragmentActivity.this,
						HomeFragmentActivity.class);
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(mediaIntent);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only this branch assigns searchMenuItem, so on older versions it stays null and onKeyUp
		// falls through to the default handling.
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportMenuInflater().inflate(R.menu.goodio_menu, menu);

			// Associate searchable configuration with the SearchView
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager
					.getSearchableInfo(getComponentName()));
			// Query refinement lets suggestions be copied into the query box for further editing.
			searchView.setQueryRefinementEnabled(true);

			searchMenuItem
					.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							// The header drawable is cleared while search is expanded and restored
							// on collapse; returning true lets the expand or collapse proceed.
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
			getSupportMenuInflater().inflate(R.menu.goodio_menu_eclair, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// There is no early return, so the home item also reaches the super call below.
		if (item.getItemId() == android.R.id.home) {
			if (slidingMenu.isMenuShowing())
				slidingMenu.showContent();
			else
				slidingMenu.showMenu();
		}

		// Before Honeycomb the search item has no SearchView, so the system search dialog is
		// opened instead.
		if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB
				&& item.getItemId() == R.id.menu_search) {
			onSearchRequested();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs each time the menu is prepared, so the share item stays hidden on this screen
		// even if it is invalidated.
		menu.findItem(R.id.menu_share).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware search key expands the action-bar SearchView when one exists and consumes
		// the event.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem != null) {
			searchMenuItem.expandActionView();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	// Sets up the sliding menu
	private void initSlidingMenu() {
		// configure the SlidingMenu
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidth(15);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffset(90);
		slidingMenu.setFadeDegree(0.35f);
		// The menu is attached as a sliding window before its layout is set, so menu_frame exists
		// by the time the fragment transaction below targets it.
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// A scroll scale of 0 keeps the menu behind still while the content slides over it.
		slidingMenu.setBehindScrollScale(0);
		slidingMenu.setMenu(R.layout.menu_frame);
		// The fragment receives both this activity and the SlidingMenu instance it sits in.
		SlidingMenuFragment menuFragment = SlidingMenuFragment.newInstance(
				this, slidingMenu);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment).commit();
	}
}
