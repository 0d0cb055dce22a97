package com.zalnevio.jokeroo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;

/*
 * Sliding menu graphics handling
 */
public class SlideMenu {
	private static final int DURATION_MS = 300;
	private static final int MENU_SIZE_DP = 240;

	private LinearLayout content;
	private FrameLayout parent;
	private FrameLayout overlay;
	private View menu;

	private Activity act;
	private boolean menuShown = false;
	private int menuSize;
	/**
	 * Zero means the status bar height has not been measured yet. show() retries until it reads a
	 * non-zero value.
	 */
	private int statusHeight = 0;

	SlideMenu(Activity activity) {
		act = activity;
	}

	// Checks to see if the menu needs to be re-added to screen
	public void checkEnabled() {
		// This re-adds the menu without animation. Each call replaces the menu view with a newly
		// inflated one.
		if (menuShown) {
			parent.removeView(menu);
			show(false);
		}
	}

	public void show() {
		// Get status bar size
		if (statusHeight == 0) {
			Rect rectangle = new Rect();
			Window window = act.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			// The top of the visible display frame is the status bar height. Measured before
			// layout, it reads 0 and is tried again on the next call.
			statusHeight = rectangle.top;
		}

		if (!menuShown)
			show(true);
		else
			hide();
	}

	public void show(boolean animate) {
		// Setup margin and layout shift
		menuSize = Utility.dpToPx(MENU_SIZE_DP, act);
		float translateSize;
		float startPosition;

		// On API 11+, the margins below already move the layout by menuSize, so the animation runs
		// from -menuSize (where it was drawn) to 0. Below 11, it runs from 0 to menuSize, and
		// fillAfter holds the end position.
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
			translateSize = 0;
			startPosition = -menuSize;
		} else {
			// Ensure the menu is placed over the status bar if < API v11
			statusHeight = 0;
			translateSize = menuSize;
			startPosition = 0;
		}
		// Get linear layout from activity content
		content = (LinearLayout) act.findViewById(android.R.id.content)
				.getParent();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content
				.getLayoutParams();
		// The negative right margin keeps the content width unchanged while it shifts right by
		// menuSize.
		params.setMargins(menuSize, 0, -menuSize, 0);
		content.setLayoutParams(params);

		// Get parent and assign
		parent = (FrameLayout) content.getParent();

		// Create and inflate menu
		LayoutInflater inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menu = inflater.inflate(R.layout.slide_menu, null);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				menuSize, ViewGroup.LayoutParams.MATCH_PARENT,
				Gravity.LEFT);
		layoutParams.setMargins(0,statusHeight,0,0);
		menu.setLayoutParams(layoutParams);

		// Set user info (name, email, etc.) in menu
		User user = User.getInstance();
		if (user.isLoggedIn()) {
			ImageView picture = (ImageView) menu
					.findViewById(R.id.menuUserPicture);
			picture.setImageBitmap(User.getInstance().getPicture());

			TextView name = (TextView) menu.findViewById(R.id.menuUserName);
			if (user.getFirstName() != null && user.getLastName() != null) {
				name.setText(user.getFirstName() + " " + user.getLastName());
			} else
				name.setText(user.getUsername());

			TextView email = (TextView) menu.findViewById(R.id.menuUserEmail);
			email.setText(user.getEmail());
		}

		// Add menu to parent
		parent.addView(menu);
		// Content stays above the menu so that sliding it uncovers the menu. Below API 11, the
		// menu is raised after the animation, posted to run after the current callback.
		parent.bringChildToFront(content);

		// Animate menu opening
		TranslateAnimation anim = new TranslateAnimation(startPosition,
				translateSize, 0, 0); // Shift by width of menu
		anim.setDuration(DURATION_MS);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setFillAfter(true);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
					Handler handler = new Handler();
					handler.post(new Runnable() {

						@Override
						public void run() {
							parent.bringChildToFront(menu);
						}
					});
				}
			}
		});

		// Only animate when the menu is not already shown
		if (animate && !menuShown)
			content.startAnimation(anim);

		// Set overlay and its listener (hides menu on click)
		overlay = (FrameLayout) content.findViewById(R.id.overlay);
		overlay.setVisibility(View.VISIBLE);
		overlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				overlay.setVisibility(View.GONE);
				hide();
			}
		});

		// Prevent user from swiping view pager if present
		JMGViewPager viewPager = (JMGViewPager) act.findViewById(R.id.pager);
		if (viewPager != null)
			viewPager.setPagingEnabled(false);

		registerChannelClick();
		registerMenuItemClick();

		// This is set last, and show() toggles on it.
		menuShown = true;
	}

	public void hide() {
		// Below API 11 the menu was raised above content, so content must come back on top before
		// it slides.
		if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
			parent.bringChildToFront(content);
		}

		// Animate menu closing
		TranslateAnimation slide = new TranslateAnimation(menuSize, 0, 0, 0); // Shift
																				// by
																				// width
																				// of
																				// menu
		slide.setDuration(DURATION_MS);
		slide.setInterpolator(new AccelerateDecelerateInterpolator());

		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				overlay.setVisibility(View.GONE);
				// Remove the sliding menu
				if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
					// The menu is removed only when the slide ends. Below API 11, removal is
					// posted so it happens outside the animation callback.
					parent.removeView(menu);
				} else {
					Handler handler = new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							parent.removeView(menu);
						}
					});
				}
			}
		});

		// Set layout params back to what they were
		content.startAnimation(slide);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content
				.getLayoutParams();
		params.setMargins(0, 0, 0, 0);
		content.setLayoutParams(params);

		// Re-enable the view pager
		JMGViewPager viewPager = (JMGViewPager) act.findViewById(R.id.pager);
		if (viewPager != null)
			viewPager.setPagingEnabled(true);

		menuShown = false;
	}

	// Used for registering click on the menu items. Starts proper activity
	private void registerMenuItemClick() {
		LinearLayout media = (LinearLayout) act.findViewById(R.id.mediaItem);
		LinearLayout balance = (LinearLayout) act.findViewById(R.id.balanceItem);
		LinearLayout profile = (LinearLayout) act
				.findViewById(R.id.profileItem);
		LinearLayout logout = (LinearLayout) act
				.findViewById(R.id.logoutItem);
		LinearLayout name = (LinearLayout) act
				.findViewById(R.id.namePictureItem);
		LinearLayout settings = (LinearLayout) act
				.findViewById(R.id.notificationItem);

		media.setOnClickListener(menuClicked);
		balance.setOnClickListener(menuClicked);
		profile.setOnClickListener(menuClicked);
		logout.setOnClickListener(menuClicked);
		name.setOnClickListener(menuClicked);
		settings.setOnClickListener(menuClicked);
	}

	// Handles register of the channels in the menus, namely the traffic
	// channels. Sets on click listener for each
	private void registerChannelClick() {
		RelativeLayout jokes = (RelativeLayout) act
				.findViewById(R.id.jokerooChannel);
		RelativeLayout mmacombat = (RelativeLayout) act
				.findViewById(R.id.mmacombatChannel);
		RelativeLayout cook = (RelativeLayout) act
				.findViewById(R.id.bethecookChannel);

		jokes.setOnClickListener(channelPressed);
		mmacombat.setOnClickListener(channelPressed);
		cook.setOnClickListener(channelPressed);
	}

	// Click handler for the menu items. Starts activity when menu item in main
	// list is clicked.
	View.OnClickListener menuClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The intent is final so the logout dialog's OK handler can fill in and start it.
			final Intent intent = new Intent();
			if (v.getId() == R.id.mediaItem)
				intent.setClass(act, UserMediaListActivity.class);
			else if (v.getId() == R.id.balanceItem)
				intent.setClass(act, BalanceFragmentActivity.class);
			else if (v.getId() == R.id.profileItem
					|| v.getId() == R.id.namePictureItem)
				intent.setClass(act, ProfileFragmentActivity.class);
			else if (v.getId() == R.id.notificationItem)
				intent.setClass(act, SettingsActivity.class);
			else if (v.getId() == R.id.logoutItem) {
				AlertDialog alertDialog = new AlertDialog.Builder(act).create();
				alertDialog.setTitle("Logging out?");
				
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SlideMenu.this.hide();
								logout();
								intent.setClass(act, LoginSplashActivity.class);
								// Logout uses CLEAR_TOP only, without SINGLE_TOP.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								act.startActivity(intent);
								act.overridePendingTransition(0, 0);
							}
						});
				alertDialog.show();
			}

			// Hide the menu and start the selected activity
			if(v.getId() != R.id.logoutItem) {
				hide();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				act.startActivity(intent);
				act.overridePendingTransition(0, 0);
			}
		}
	};

	// Click handler for the channels. Sets the current page to the proper
	// traffic channel
	View.OnClickListener channelPressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(act, HomeFragmentActivity.class);
			// Every channel view needs a String tag holding an integer. Any other tag throws
			// ClassCastException or NumberFormatException.
			intent.putExtra("position",
					Integer.parseInt(((String) v.getTag())));

			hide();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			act.startActivity(intent);
			act.overridePendingTransition(0, 0);
		}
	};

	// Handles logging the user out when they press the logout button
	private void logout() {
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			// The Facebook session is closed only if one is active and still open; the cached
			// token is cleared too.
			session.closeAndClearTokenInformation();
		}

		// Reset preferences on logout
		SharedPreferences prefs = act.getSharedPreferences(
				Utility.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("user_balance", 0); // Reset balance
		editor.commit();

		// Reset goodio account information
		Utility.writePreferences(act, "goodioUsername", "");
		Utility.writePreferences(act, "goodioPassword", "");

		// Clear/reset user information
		User.getInstance().clearInfo();

		// Reset cookies
		CookieManagerFactory.resetCookieManager();
	}

	public boolean isMenuShown() {
		return menuShown;
	}
}
