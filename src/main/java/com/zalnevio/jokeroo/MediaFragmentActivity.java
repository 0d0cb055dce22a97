/*
 * Shows a list of Media items, passed as the parcelable list "MEDIA_LIST" with a starting
 * "position", as swipeable MediaFragment pages. Around the pages it provides a sliding side menu,
 * a custom action bar with search and share, and bottom buttons to the user's media and balance
 * screens. onAttachFragment records every attached fragment weakly, so getActiveFragments can
 * reach the visible ones: page changes pause their video and rotation resizes them. position
 * tracks the current page and feeds setShareIntent, which runs both from menu creation and from
 * page changes, so whichever happens later supplies the share intent. Orientation decides whether
 * the action bar and bottom bar are shown.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MediaFragmentActivity extends SherlockFragmentActivity  {


	/**
	 * The number of pages to show.
	 */
	protected int numPages;
	/**
	 * The pager widget, which handles animation and allows swiping horizontally to access previous
	 * and next media.
	 */
	private ViewPager mViewPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private MediaListStateAdapter mPagerAdapter;

	/**
	 * The current page index: it starts from the intent extra, is overridden by saved state, and
	 * is updated by onPageSelected; setShareIntent reads it.
	 */
	private int position;
	private List<Media> mediaList;
	private SlidingMenu slidingMenu;	
	private MenuItem  searchMenuItem ;
	
	private ShareActionProvider mShareActionProvider;
	
	/**
	 * Weak references let fragments destroyed by the state adapter be collected. The list only
	 * grows; getActiveFragments skips the entries that have been cleared.
	 */
	List<WeakReference<Fragment>> fragmentList = new ArrayList<WeakReference<Fragment>>();	
	
	
	// initializes the activity 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		mediaList = getIntent().getParcelableArrayListExtra("MEDIA_LIST"); 
		if(mediaList == null){finish();overridePendingTransition(0, 0);}
		
		try{
			
			numPages = mediaList.size();					
			position = getIntent().getIntExtra("position", 0);
					
			setContentView(R.layout.media_fragment_activity);			
			mViewPager = (ViewPager) findViewById(R.id.pager);
			
			// Instantiate a PagerAdapter.			
			mPagerAdapter = new MediaListStateAdapter(getSupportFragmentManager(),mediaList,numPages);			
			mViewPager.setAdapter(mPagerAdapter);
			
			// The saved index wins over the intent's, so recreation returns to the page the user
			// was on; onSaveInstanceState stores it.
			if(savedInstanceState != null ){
				position = savedInstanceState.getInt("position", 0);
				mViewPager.setCurrentItem(position);				
			}
			else{				
				mViewPager.setCurrentItem(position);
			}
			
			mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				/* Goes through the fragments and pauses the videos */
				public void onPageSelected(int page)
				{
					// position must be updated before setShareIntent so the shared title and link
					// match the new page. Video is then paused in every MediaFragment that
					// getActiveFragments reports as visible.
					position = page;
					setShareIntent();
					ArrayList<Fragment> activeFragments = getActiveFragments();
					for (Object fragment : activeFragments)
					{
						if (fragment instanceof MediaFragment)
							((MediaFragment) fragment).pauseVideo();
					}
				}

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}

				@Override
				public void onPageScrolled(int page, float offset, int offsetPixels)
				{
				}
			});
			
			
			initSlidingMenu();			
			initActionBar();
			initOptionButton();
			
			((TextView) findViewById(R.id.amountText)).setText("$"+String.format("%.2f",User.getInstance().getBalance()));			

			


		}catch(Exception e){

			// Any failure during setup closes the activity without a transition animation.
			e.printStackTrace();
			finish();
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void  onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Re-applies the layout for the new orientation without rebuilding the pager.
		toggleBottomBar();
		
	}

	/**
	 * Landscape hides the action bar, the bottom buttons and the record view, and tells each
	 * visible MediaFragment to go full screen; portrait restores all three. The views are looked
	 * up on every call, and onResume calls this too, so the layout also matches the orientation
	 * the activity starts in.
	 */
	private void toggleBottomBar()
	{
		frameButton = (RelativeLayout) findViewById(R.id.frameButton);
		recordFragment = findViewById(R.id.recordFragment);

		boolean fullScreen = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			getSupportActionBar().hide();
			frameButton.setVisibility(View.GONE);
			recordFragment.setVisibility(View.GONE);
			fullScreen = true;
		}
		else
		{
			getSupportActionBar().show();
			frameButton.setVisibility(View.VISIBLE);
			recordFragment.setVisibility(View.VISIBLE);
		}

		ArrayList<Fragment> activeFragments = getActiveFragments();
		for (Object fragment : activeFragments)
		{
			if (fragment instanceof MediaFragment)

				((MediaFragment) fragment).resizeMediaView(fullScreen);
		}
	}

	private RelativeLayout frameButton;
	private View recordFragment;

	@Override
	public void onAttachFragment(Fragment fragment)
	{
		// Every attached fragment is recorded, including the sliding menu's; the instanceof checks
		// elsewhere filter for MediaFragment.
		fragmentList.add(new WeakReference<Fragment>(fragment));		
	}

	public ArrayList<Fragment> getActiveFragments()
	{
		// Builds a fresh list on each call, holding only fragments still alive and visible at that
		// moment.
		ArrayList<Fragment> ret = new ArrayList<Fragment>();
		for(WeakReference<Fragment> ref : fragmentList)
		{
			Fragment f = ref.get();
			if (f != null  && f.isVisible())
				ret.add(f);
		}
		return ret;
	}

	@Override
	protected void onResume ()
	{
		super.onResume();
		
		// Collapses a search view left expanded, for example after a search opened another screen,
		// so the header background is restored.
		if (searchMenuItem != null)
			if(searchMenuItem.isActionViewExpanded())
				searchMenuItem.collapseActionView();
		
		toggleBottomBar();
	}	

	@Override
	protected void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		// Stores the pager's current page for onCreate to restore.
		outState.putInt("position", mViewPager.getCurrentItem());
	}
		
	/* initializes the action bar */	
	private void initActionBar()
	{
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setCustomView(R.layout.actionbar_custom_view);
		bar.setDisplayShowCustomEnabled(true);
		bar.setTitle("");
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));		
		// The custom action bar view supplies the menu toggle and home buttons. Home uses
		// CLEAR_TOP with SINGLE_TOP, so an existing HomeFragmentActivity in the task is brought
		// forward instead of a new one being stacked.
		ImageButton  menuToggle = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_menu);
		menuToggle.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick (View v){
				if(slidingMenu.isMenuShowing()) slidingMenu.showContent();
				else slidingMenu.showMenu();
			}
		});
		
		ImageButton  home = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_home);
		home.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick (View v){
				Intent mediaIntent = new Intent(MediaFragmentActivity.this, HomeFragmentActivity.class);
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);				
				startActivity(mediaIntent);
			}
		});
		
	}
	
	/* create the menu with search option*/
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB)
		{
			// On Honeycomb and later the search item gets a SearchView linked to this activity's
			// searchable configuration. Expanding it removes the action bar background, and
			// collapsing it puts the header drawable back; both listeners return true to allow the
			// change. Older versions inflate the eclair menu, and onOptionsItemSelected opens the
			// system search dialog instead.
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.goodio_menu, menu);
			// Associate searchable configuration with the SearchView
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
	
			searchMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
	
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setQueryRefinementEnabled(true);
			
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
			{
				@Override
				public boolean onMenuItemActionExpand(MenuItem item)
				{
					getSupportActionBar().setBackgroundDrawable(null);
					return true; // We want this to always be expanded
				}
	
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item)
				{
					getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));
					return true;
				}
			});

		}
		else{
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.goodio_menu_eclair, menu);
		}


		// Both menu variants carry the share item. A null history file name keeps share history
		// from being saved. Calling setShareIntent here covers the first page, because
		// onPageSelected does not fire for the initial item.
		MenuItem item = menu.findItem(R.id.menu_share);
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		mShareActionProvider.setShareHistoryFileName(null);
		setShareIntent();
		
		
	    
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		if(item.getItemId() == android.R.id.home ){
			// The home item toggles the sliding menu the same way the custom menu button does.
			if(slidingMenu.isMenuShowing()) slidingMenu.showContent();
			else slidingMenu.showMenu();

		}

		if ((Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB)&&(item.getItemId() == R.id.menu_search)) {
			onSearchRequested();			
		}
		return super.onOptionsItemSelected(item);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	// Function to toggle on search window from the search button
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result;		
		// The hardware search key expands the SearchView only once onCreateOptionsMenu has set
		// searchMenuItem, which happens on Honeycomb and later; otherwise default key handling
		// applies.
		if ( keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem != null) {

			searchMenuItem.expandActionView();	

			result = true;    	   
	    } else {
	        result = super.onKeyUp(keyCode, event);
	    }

		return result;
	}


	public ViewPager getViewPager(){ return mViewPager;}
	
	protected void setShareIntent() {
	    // Acts only when position is inside the list. It builds a plain-text send intent with the
	    // title as subject and the page URL as text. If the provider does not exist yet, the
	    // intent is dropped; the later call from onCreateOptionsMenu covers it.
	    if (mediaList.size() > 0 && position < mediaList.size()) {
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        Media m = mediaList.get(position);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_SUBJECT, m.getTitle());
	        shareIntent.putExtra(Intent.EXTRA_TEXT, m.getPageURL());
	        if (mShareActionProvider != null) {
	            mShareActionProvider.setShareIntent(shareIntent);
	        }
	    }
	}
	
	
	/**
	 * The bottom buttons open the user's media list or the balance screen, reusing an existing
	 * instance through the same flag pair as home.
	 */
	View.OnClickListener buttonClicked = new View.OnClickListener() {

		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.mediaButtonLayout:
				Intent mediaIntent = new Intent(MediaFragmentActivity.this, UserMediaListActivity.class);
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);				
				startActivity(mediaIntent);
				break;
			
			case R.id.balanceButtonLayout:
				Intent balanceIntent = new Intent(MediaFragmentActivity.this, BalanceFragmentActivity.class);
				balanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(balanceIntent);
				break;
			}
		}
	};
	
	private void initOptionButton()
	{
		RelativeLayout mediaButtonLayout = (RelativeLayout) findViewById(R.id.mediaButtonLayout);
		RelativeLayout balanceButtonLayout = (RelativeLayout) findViewById(R.id.balanceButtonLayout);
		
		mediaButtonLayout.setOnClickListener(buttonClicked);
		balanceButtonLayout.setOnClickListener(buttonClicked);
	}	
	
	/**
	 * Sets up a left menu opened by dragging from the screen margin, with a 15-pixel shadow, 90
	 * pixels of content left visible when open, and a 0.35 fade. It is attached to the whole
	 * window, so the action bar slides with the content, and a behind scroll scale of 0 keeps the
	 * menu still while the content moves. SlidingMenuFragment fills menu_frame and receives the
	 * menu so it can control it.
	 */
	private void initSlidingMenu(){
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // enable the margin when scrolling so that we can see this
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        // set the shadow drawable
        
        slidingMenu.setShadowWidth(15);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        // set the behind offset
        slidingMenu.setBehindOffset(90);
        // set the fade
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setBehindScrollScale(0.0f);
        // set the menu
        slidingMenu.setMenu(R.layout.menu_frame);
        SlidingMenuFragment smf = SlidingMenuFragment.newInstance(this,slidingMenu); 
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, smf).commit();
	}	


}
