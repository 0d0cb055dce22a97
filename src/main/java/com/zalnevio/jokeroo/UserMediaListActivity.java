/*
 * Shows the signed-in user's own media in a pull-to-refresh grid with three filter tabs, and lets
 * the user put an item up for sale. loadMedia requests a page of up to 30 items, parseList parses
 * it off the UI thread and appends it to mediaList, and showList then rebuilds the adapter;
 * settling a scroll on the last row asks for the next page. A refresh or tab change resets the
 * page counter and lowers mediaConnectionId, so late answers for the old list are dropped. Sell
 * requests carry a fixed connection id, and onHTTPRequestComplete uses it to update the sold item
 * in place. The image fetcher is paused, flushed and closed in step with the activity lifecycle.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalnevio.cache.ImageCache;
import com.zalnevio.cache.ImageFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

/**
 * Receives its own HTTP answers, scroll events that drive paging, and the sell dialog's confirm
 * click.
 */
public class UserMediaListActivity extends SherlockFragmentActivity
				implements HTTPRequestListener, AbsListView.OnScrollListener,
						SellMediaDialogFragment.SellMediaDialogListener {

	/**
	 * Starting value of mediaConnectionId; later list requests use ids below it.
	 */
	private static final int RUMBLE_MEDIA_CONNECTION_ID = 1;
    /**
     * Fixed id for sell requests; onHTTPRequestComplete reads these answers as text instead of
     * parsing a list.
     */
    private static final int SELL_MEDIA_CONNECTION_ID = 2;
    private static final int LOGIN_REQUEST = 3;
    /**
     * Request code whose result carries an edited item and its position, applied in
     * onActivityResult.
     */
    public static final int EDITTING_REQUEST_CODE = 10;
	
	/**
	 * Set to this in onCreate; list answers from the task in loadMedia are forwarded through it.
	 */
	private HTTPRequestListener mListener;
	private ImageFetcher mImageFetcher;
	private PullToRefreshGridView mPullRefreshGridView;
    private GridView mGridView;
    private UserMediaAdapter mMediaAdapter;
    private ProgressBar progress;
    private ProgressBar smallProgress;
    private TextView noData;
    
    private SlidingMenu slidingMenu;
    /**
     * True from a pull-to-refresh until showList runs, so a second pull meanwhile does nothing.
     */
    private boolean isRefreshing;
    /**
     * Set after the one retry that parseList allows.
     */
    private boolean isReloaded;
	/**
	 * Set while a next page is loading; it blocks further load-more calls and tells the error
	 * handler to undo the page increment.
	 */
	private boolean isLoadingMore;
	private MenuItem searchMenuItem;
	
	/**
	 * Starts at 1, goes up by one for each load-more (down again when it fails), and goes back to
	 * 1 on refresh or tab change.
	 */
	private int rumbleOffset = 1;
	/**
	 * Connection id of the list now shown. A refresh or tab change lowers it, so it never meets
	 * SELL_MEDIA_CONNECTION_ID and answers for the list shown before are dropped.
	 */
	private volatile int mediaConnectionId = RUMBLE_MEDIA_CONNECTION_ID;
    private int mImageThumbSize;
    /**
     * Price type of the last sale sent; decides the section front and status set on the item when
     * the sale succeeds.
     */
    private int priceType;
    /**
     * Parsed from the tapped tab's view tag; when it is 2, a sold item is taken out of the list.
     */
    private int headerTag;
    /**
     * Index of the item being sold, -1 when none. Only one sale is tracked, so a second sale
     * overwrites it.
     */
    private int sellingPosition = -1;
    private int editedPosition = -1;
    /**
     * Tab index 0, 1 or 2, sent unchanged as the filter query parameter.
     */
    private int filterPosition = 0;
    private List<Media> mediaList;
    private RelativeLayout allMediaLayout;
    private RelativeLayout pendingMediaLayout;
    private RelativeLayout approvedMediaLayout;
    
    /**
     * Resets all three tab backgrounds and then highlights the tapped one, so exactly one tab
     * looks selected. A reload happens only when the tab actually changes; tapping the current tab
     * just redraws the highlight.
     */
    View.OnClickListener headerButtonClicked = new View.OnClickListener() {		
		public void onClick(View v) {
			allMediaLayout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			pendingMediaLayout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			approvedMediaLayout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			
			// The tag must be a numeric string, or parseInt throws.
			headerTag = Integer.parseInt((String) v.getTag());
			int pos;
			if (v.getId() == R.id.allMediaLayout) {
				pos = 0;
				allMediaLayout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
			} else if (v.getId() == R.id.pendingMediaLayout) {
				pos = 1;
				pendingMediaLayout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
			} else {
				pos = 2;
				approvedMediaLayout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
			}
			if (filterPosition != pos) {
				filterPosition = pos;
				rumbleOffset = 1;
				mediaConnectionId--;
				mediaList.clear();
				// Because the list is null, loadMedia allocates a fresh one; the grid has no
				// adapter until showList sets one.
				mediaList = null;
				mMediaAdapter = null;
				mGridView.setAdapter(null);
				loadMedia();
			}
        }
    };
			
	/**
	 * Views are found before loadMedia runs, since it touches noData, and mListener is set before
	 * it, since list answers are delivered through it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_media_list_activity);
		initSlidingMenu();
		initActionBar();
		progress = (ProgressBar) findViewById(R.id.userMediaProgress);
		smallProgress = (ProgressBar) findViewById(R.id.smallUserMediaProgress);
		noData = (TextView) findViewById(R.id.empty);
		initGridView();
		initImageCache();
		mListener = this;
		initButtonClick();
		initHeaderButton();
		loadMedia();
	}
	
	/**
	 * Leaves the screen without a transition when offline or signed out, collapses a search view
	 * left open, and resumes image loading stopped in onPause.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		User user = User.getInstance();
    	if (!Utility.hasConnection(this) || !user.isLoggedIn()) {
    		finish();
    		overridePendingTransition(0, 0);
    	}
    	if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
        mImageFetcher.setExitTasksEarly(false);
        // Landscape forces two columns; in portrait the grid keeps its current column count.
        if (Utility.isInLandscape(this))
			mGridView.setNumColumns(2);
    }
	
	/**
	 * Setting the same adapter again makes the grid lay out its rows for the new column count.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	if (Utility.isInLandscape(this)) {
			mGridView.setNumColumns(2);
    	} else {
    		mGridView.setNumColumns(1);
    	}
    	mGridView.setAdapter(mMediaAdapter);
	}
	
	/**
	 * Stops pending image work early and writes the cache out, so nothing keeps loading while the
	 * screen is hidden.
	 */
	@Override
    public void onPause() {
        super.onPause();
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }
    
	@Override
    public void onDestroy() {
        super.onDestroy();
        mImageFetcher.closeCache();
    }
    
	/**
	 * Builds a custom action bar whose two buttons toggle the sliding menu and go home.
	 */
	private void initActionBar()
	{
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
    	actionBar.setCustomView(R.layout.actionbar_custom_view);
        actionBar.setDisplayShowCustomEnabled(true);
    	actionBar.setTitle("");
    	actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));
    	
    	ImageButton menu = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_menu);
    	menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (slidingMenu.isMenuShowing()){
					slidingMenu.showContent();
				} else {
					slidingMenu.showMenu();
				}
			}
		});
    	
    	ImageButton home = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_home);
    	home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent mediaIntent = new Intent(UserMediaListActivity.this, HomeFragmentActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a home screen already in the back stack and
				// closes the activities above it, rather than stacking a new one.
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			startActivity(mediaIntent);
			}
		});
	}
	
	/**
	 * The pull-to-refresh view wraps the grid; refreshes, scrolling and item taps are all wired to
	 * the inner grid here.
	 */
	private void initGridView()
	{
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.userMediaGridView);
        mGridView = mPullRefreshGridView.getRefreshableView();
        
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
	        public void onRefresh(PullToRefreshBase<GridView> refreshView) {
	            refreshFeed();
	        }
	    });
        
		mGridView.setOnScrollListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(UserMediaListActivity.this, MediaFragmentActivity.class);
				intent.putExtra("position", position);
				// The cast holds because loadMedia always creates mediaList as an ArrayList; the
				// detail screen gets the whole list and the tapped index.
				intent.putParcelableArrayListExtra("MEDIA_LIST", (ArrayList<Media>) mediaList);
				startActivity(intent);
			}
        });
	}
	
	/**
	 * Keeps the same list object but empties it; isRefreshing stays set until showList clears it.
	 */
	private void refreshFeed()
	{
		if (!isRefreshing) {
			isRefreshing = true;
			rumbleOffset = 1;
			mediaConnectionId--;
			mediaList.clear();
			loadMedia();
		}
	}
	
	private void initImageCache()
	{
		// Thumbnails are fetched at the size from the dimension resource, and the memory cache may
		// take a quarter of the app's memory.
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.placeholder);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);	
	}
	
	private void initHeaderButton()
	{
		allMediaLayout = (RelativeLayout) findViewById(R.id.allMediaLayout);
		pendingMediaLayout = (RelativeLayout) findViewById(R.id.pendingMediaLayout);
		approvedMediaLayout = (RelativeLayout) findViewById(R.id.approvedMediaLayout);
		
		allMediaLayout.setOnClickListener(headerButtonClicked);
		pendingMediaLayout.setOnClickListener(headerButtonClicked);
		approvedMediaLayout.setOnClickListener(headerButtonClicked);
	}
	
	/**
	 * The query carries a fixed limit of 30, rumbleOffset as is and the tab index; for example,
	 * the second load-more on the pending tab sends offset=3&filter=1.
	 */
	private void loadMedia()
	{
		noData.setVisibility(View.GONE);
		if (mediaList == null) {
			mediaList = new ArrayList<Media>();
		}
		
		int limit = 30;
		String feedUrl = "https://rumble.com/rest.php?forUser=1&limit=" + limit +
								"&offset=" + Integer.toString(rumbleOffset) + "&filter=" + filterPosition;		
		// The response comes back to onHTTPRequestComplete with mediaConnectionId, and a failure to
		// onHTTPRequestError with the same id.
		final int connectionID = mediaConnectionId;
		new HTTPRequestAsyncTask(new HTTPRequestListener() {
			public void onHTTPRequestComplete(InputStream inputStream, int connectionId) {
				// Success goes through mListener with the id the task passes back, which parseList
				// compares to the current id.
				mListener.onHTTPRequestComplete(inputStream, connectionId);
			}

			public void onHTTPRequestError(Exception e) {
				UserMediaListActivity.this.onHTTPRequestError(e, connectionID);
			}
		}, "GET", new ArrayList<>(0), connectionID).execute(feedUrl);
	}
	
	/**
	 * On Honeycomb and later a search view sits in the action bar; older versions inflate another
	 * menu and start search from onOptionsItemSelected.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportMenuInflater().inflate(R.menu.goodio_menu, menu);
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setQueryRefinementEnabled(true);
			
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// The header background is removed while search is expanded and restored on
					// collapse.
					getSupportActionBar().setBackgroundDrawable(null);
					return true;
				}
				
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));
					return true;
				}
            });
		} else {
			getSupportMenuInflater().inflate(R.menu.goodio_menu_eclair, menu);
		}
	    return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * The home item toggles the sliding menu; before Honeycomb the search item opens the system
	 * search dialog.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else {
				slidingMenu.showMenu();
			}
		}
		
		if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB && item.getItemId() == R.id.menu_search) {
			onSearchRequested();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Sharing is hidden on this screen in every case.
		menu.findItem(R.id.menu_share).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The search key expands the search view only once onCreateOptionsMenu has set
        // searchMenuItem on Honeycomb or later; otherwise default handling applies.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem != null) {
        	searchMenuItem.expandActionView();
            return true;
        } else {
        	return super.onKeyUp(keyCode, event);
        }
    }
	
	/**
	 * Posted to the UI thread because callers such as onHTTPRequestComplete may run off it; the OK
	 * button only closes the dialog.
	 */
	private void notifyUser(final String message, final String title) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserMediaListActivity.this).create();
                    alertDialog.setTitle(title);
                    alertDialog.setMessage(message);
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
                    alertDialog.show();
                }});
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

	/**
	 * Sell answers are read as text and update one item; every other id is parsed as a list page.
	 * The stream is closed in finally on both paths.
	 */
	public void onHTTPRequestComplete(InputStream inputStream, int connectionID) {
    	if (connectionID == SELL_MEDIA_CONNECTION_ID) {	
        	try {
        		// Lines are joined without separators, since only substrings are checked.
        		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        		StringBuilder sb = new StringBuilder();
            	String line;
            	try {
            		while ((line = br.readLine()) != null) {
            			sb.append(line);
            		}
            	} catch (IOException e1) {
					e1.printStackTrace();
				}
            	String response = sb.toString();
            	
        		// "success" is checked first, so a body holding both words counts as a success,
        		// and a body with neither is ignored.
        		if (response.indexOf("success") != -1) {
        			final int sectionFront;
            		final int jokerooStatus;
            		// Price type 0 gives section front 0 and status 3; any other value gives
            		// section front 2 and status 0.
            		if (priceType == 0) {
            			sectionFront = 0;
            			jokerooStatus = 3;
            		} else {
            			sectionFront = 2;
            			jokerooStatus = 0;
            		}
        			// The bounds check skips the update if the list shrank, for example after a
        			// refresh, since the sale started.
        			if (sellingPosition != -1 && sellingPosition < mediaList.size()) {
        				// The list and adapter are changed only on the UI thread, where the grid
        				// reads them.
        				runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	mediaList.get(sellingPosition).setSectionFront(sectionFront);
                            	mediaList.get(sellingPosition).setJokarooStatus(jokerooStatus);
                            	editedPosition = sellingPosition;
                            	sellingPosition = -1;
                            	// On the tab tagged 2 the sold item is removed from the list
                            	// rather than updated in place.
                            	if (headerTag == 2) {
                                	mediaList.remove(editedPosition);
                            	}
                            	mMediaAdapter.notifyDataSetChanged();
                            }
        				});
        			}
                } else if (response.indexOf("error") != -1) {
                	notifyUser("Something wrong. Please try again later.", "Error");
                }
            } catch(Exception e) {
            	e.printStackTrace();
            } finally {
            	try {
        			inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        } else {
        	try {
            	parseList(inputStream, connectionID);
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
            	try {
        			inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
    }
	
	/**
	 * The interface form carries no id, so it uses the current id and its error is never dropped
	 * as stale.
	 */
	public void onHTTPRequestError(Exception e) {
		onHTTPRequestError(e, mediaConnectionId);
	}

	private void onHTTPRequestError(Exception e, final int connectionID) {
		// Ends the refresh or load-more that failed, so later ones are not blocked; a failed page
		// is asked for again by the next load-more. A failure for a list that a refresh or tab
		// change has replaced is dropped.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (connectionID != mediaConnectionId) {
					return;
				}
				if (isLoadingMore) {
					rumbleOffset--;
				}
				mPullRefreshGridView.onRefreshComplete();
				showList();
			}
		});
	}
	
	@SuppressWarnings("unchecked")
	private void parseList(InputStream inputStream, final int connectionID)
    {
    	try {
    		// An answer for a list that a refresh or tab change has replaced is dropped.
    		if (connectionID != mediaConnectionId) {
    			return;
    		}
            HandlerController handlerController = new HandlerController();
            // Parsing runs on the thread that delivered the answer; only the list change below is
            // posted to the UI thread.
            final ArrayList<Media> list = (ArrayList<Media>) handlerController.parse(new InputSource(inputStream), "MEDIA_HANDLER");
			runOnUiThread(new Runnable() {
	               @Override
	               public void run() {
	            	   // Checked again here, as the list may have been replaced while the answer
	            	   // was read.
	            	   if (connectionID != mediaConnectionId) {
	            		   return;
	            	   }
	            	   mediaList.addAll(list);
	            	   mPullRefreshGridView.onRefreshComplete();
	            	   showList();
	               }
			});
        } catch (Exception e) {
        	e.printStackTrace();
        	// Retries at most once for the life of this activity, because isReloaded is never
        	// reset here, and never for a list that has been replaced meanwhile.
        	if (!isReloaded && connectionID == mediaConnectionId) {
        		isReloaded = true;
        		loadMedia();
        	} else {
        		onHTTPRequestError(e, connectionID);
        	}
        }
    }
	
	/**
	 * Clears both loading flags before anything else, so an empty result or a failure also ends
	 * the loading state.
	 */
	private void showList()
	{
		isLoadingMore = false;
		isRefreshing = false;
		
		try {
			noData.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			smallProgress.setVisibility(View.GONE);
		    // A new adapter is built for each page, and the first visible position is put back so
		    // appended items don't move the view to the top.
		    if (mediaList.size() > 0) {
		        mMediaAdapter = new UserMediaAdapter(this, mediaList, mImageFetcher);
        		int position = mGridView.getFirstVisiblePosition();
		        mGridView.setAdapter(mMediaAdapter);
		        mGridView.setSelection(position);
		        mMediaAdapter.notifyDataSetChanged();
		    } else {
		    	noData.setVisibility(View.VISIBLE);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Left empty; paging is started from onScrollStateChanged once scrolling settles.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	
	/**
	 * Image decoding pauses during a fling and resumes when scrolling settles, which is also when
	 * the next page may be requested.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_FLING) {
			mImageFetcher.setPauseWork(true);
		} else {
			mImageFetcher.setPauseWork(false);
			int last = view.getLastVisiblePosition();
			// For example, with 30 items a last visible position of 29 or 30 both become 29, which
			// loadInfinitely treats as the last item.
			if (mediaList.size() == last) {
				last--;
			}
			loadInfinitely(last);
		}
	}
	
	/**
	 * Asks for the next page only when index is the last item and no load-more is running, so
	 * repeated scroll stops start one request.
	 */
	private void loadInfinitely(int index)
	{
		int listSize = mediaList.size();
		if (index == listSize - 1 && !isLoadingMore) {
			isLoadingMore = true;
			smallProgress.setVisibility(View.VISIBLE);
			rumbleOffset++;
			loadMedia();
		}
	}
	
	/**
	 * Replaces the item at the returned position with the edited copy; missing extras or a bad
	 * position throw and are only logged.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);  	
    	
    	if (resultCode == Activity.RESULT_OK) {
	    	if (requestCode == EDITTING_REQUEST_CODE) {
	    		try {
	    			Media edittingMedia = data.getExtras().getParcelable("edittingMedia");
	    			int position = data.getExtras().getInt("mediaPosition");
	    			editedPosition = position;
	    			mediaList.set(position, edittingMedia);
	    			mMediaAdapter.notifyDataSetChanged();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
    	}
    }
	
	private void initButtonClick()
    {
 		((TextView) findViewById(R.id.amountText)).setText("$" + String.format("%.2f", User.getInstance().getBalance()));
    	
    	RelativeLayout balanceButtonLayout = (RelativeLayout) findViewById(R.id.balanceButtonLayout);
    	balanceButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				User user = User.getInstance();
	    		// A signed-out user is sent to login for a result; a signed-in user goes to the
	    		// balance screen, reusing one already in the back stack.
	    		if (!user.isLoggedIn()) {
		    		Intent intent = new Intent(UserMediaListActivity.this, LoginSplashActivity.class);
					startActivityForResult(intent, LOGIN_REQUEST);
		    	} else {
					Intent balanceIntent = new Intent(UserMediaListActivity.this, BalanceFragmentActivity.class);
					balanceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(balanceIntent);
		    	}
			}
		});
 
    	RelativeLayout mediaButtonLayout = (RelativeLayout) findViewById(R.id.mediaButtonLayout);
    	mediaButtonLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
    }
    
    /**
     * The menu slides from the left, can be dragged from anywhere on the screen, and leaves 90 of
     * content visible; its fragment is placed in menu_frame.
     */
    private void initSlidingMenu()
    {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
    	slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    	slidingMenu.setShadowWidth(15);
    	slidingMenu.setShadowDrawable(R.drawable.shadow);
    	slidingMenu.setBehindOffset(90);
    	slidingMenu.setFadeDegree(0.35f);
    	slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
    	slidingMenu.setBehindScrollScale(0.0f);
		slidingMenu.setMenu(R.layout.menu_frame);
		SlidingMenuFragment smf = SlidingMenuFragment.newInstance(this, slidingMenu);
    	getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, smf).commit();
    }
    
	/**
	 * Stores the price type and position for onHTTPRequestComplete, then posts with every
	 * parameter in the query string and an empty body list. A bad position throws before any
	 * request and is only logged.
	 */
	public void sellMedia(int priceType, int pos) {
		try {
			this.priceType = priceType;
			sellingPosition = pos;
			Media sellingMedia = mediaList.get(pos);
			String url = "https://rumble.com/account/content?a=pendmedia&sid=" + sellingMedia.getSiteId() + "&id=" + sellingMedia.getMediaID() +
					"&apiKey=" + sellingMedia.getApiKey() + "&exclusive=" + priceType;
			new HTTPRequestAsyncTask(UserMediaListActivity.this, "POST", 
					new ArrayList<>(0), SELL_MEDIA_CONNECTION_ID).execute(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The sell dialog's confirm click passes its price type and item position straight to
	 * sellMedia.
	 */
	public void onDialogPositiveClick(DialogFragment dialog, int priceType, int pos) {
		sellMedia(priceType, pos);
	}
}
