/*
 * Shows search results in a grid, loaded page by page from a REST endpoint for the query carried
 * in the launching intent. searchMedia builds the request URL from the URL-encoded query and the
 * current offset and starts an HTTPRequestAsyncTask whose listener is this activity. A parsed
 * response is appended to mList on the UI thread and drawn by showList. Scrolling onto the last
 * item raises offset and asks for the next page, with isLoadingMore allowing one such request at a
 * time. A new search intent resets offset and the list, and the ImageFetcher's thumbnail cache
 * follows the pause, resume and destroy callbacks.
 */
package com.zalnevio.jokeroo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalnevio.cache.ImageCache;
import com.zalnevio.cache.ImageFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.InputSource;

public class SearchListActivity extends SherlockFragmentActivity implements HTTPRequestListener {
	
	/**
	 * Request id handed to every HTTPRequestAsyncTask this activity starts.
	 */
	private static final int RUMBLE_SEARCH_CONNECTION_ID = 1;
	/**
	 * Holds the URL-encoded query once searchMedia has run, so onNewIntent compares it against a
	 * key encoded the same way.
	 */
	private String keyword;
	private TextView empty;
	private ProgressBar progress, smallProgress;
	private SearchAdapter mediaAdapter;
	private GridView mGridView;
	/**
	 * Sent as the offset parameter of each request: it starts at 1, rises by one for each extra
	 * page and drops by one when that page fails.
	 */
	private int offset;
	private List<Media> mList;
	private HTTPRequestListener mListener;
	/**
	 * True from the moment loadInfinitely asks for another page until showList handles its result
	 * or its failure.
	 */
	private boolean isLoadingMore;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private SlidingMenu slidingMenu;
	
	/**
	 * Set only by onCreateOptionsMenu on Honeycomb and later, so every use checks it for null.
	 */
	private MenuItem searchMenuItem;


	AbsListView.OnScrollListener listScrolled = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle and touch-scroll states are checked, so a fling triggers loading once
			// it settles. If the last visible position equals the list size, it is pulled back by
			// one: with 10 items, 10 becomes 9, which loadInfinitely accepts as the last item.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    int last = view.getLastVisiblePosition();
                    if(mList.size() == last) {last--;}
                    loadInfinitely(last);
                }
        }

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list);
		Intent intent = getIntent();

        // Only a search intent records its query as a recent suggestion; searchMedia reads the
        // query from the intent again on its own.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            keyword = intent.getStringExtra(SearchManager.QUERY);
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                    JMGSearchRecentSuggestionsProvider.AUTHORITY, JMGSearchRecentSuggestionsProvider.MODE);
           suggestions.saveRecentQuery(keyword, null);
        }
		offset = 1;
		this.mList = new ArrayList<Media>();
		empty = (TextView) findViewById(R.id.empty);
		this.progress = (ProgressBar) findViewById(R.id.searchProgress);
		this.smallProgress = (ProgressBar) findViewById(R.id.smallSearchProgress);
		keyword = "";
		this.mListener = this;

		initGridView();
		initImageCache();
		
		// Issues the first request. The grid has no adapter until showList receives items.
		searchMedia(getIntent());
		
		if(Utility.isInLandscape(this)){
		   mGridView.setNumColumns(2);
		 }	
		
		initSlidingMenu();
		initActionBar();

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  if(Utility.isInLandscape(this)){
		   mGridView.setNumColumns(2);
		 }else{
			 mGridView.setNumColumns(1);
		 }
	  // Setting the adapter again rebuilds the grid's item views under the new column count.
	  // Before any results arrive, mediaAdapter is null.
	  mGridView.setAdapter(mediaAdapter);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent) {
		String key=  intent.getStringExtra(SearchManager.QUERY);
		
		 SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                 JMGSearchRecentSuggestionsProvider.AUTHORITY, JMGSearchRecentSuggestionsProvider.MODE);
        suggestions.saveRecentQuery(key, null);
        
        try{
        	key =  URLEncoder.encode(key,"utf-8");
        }catch (UnsupportedEncodingException e1) {
    		e1.printStackTrace();
    	}
		
		// Both sides are URL-encoded, so repeating the current query only collapses the search
		// view. A different query restarts at offset 1 with an empty list. It also replaces the
		// activity intent, from which searchMedia and loadInfinitely read the query.
		if(!key.equals(this.keyword)){
		this.keyword = key;
		offset = 1;
		mList.clear();
		this.setIntent(intent);		
		this.progress.setVisibility(ProgressBar.VISIBLE);
		searchMedia(intent);
		}
		
		if(Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB){
     		if(searchMenuItem != null){
     			((SearchView)searchMenuItem.getActionView()).setIconified(true);
     			((SearchView)searchMenuItem.getActionView()).setIconified(true);
     		}	    
			} 
		

	}
	
	@Override
    protected void onResume() {
        super.onResume();
     	if(searchMenuItem != null) {
     		 if(searchMenuItem.isActionViewExpanded())
     			 searchMenuItem.collapseActionView();
     	}
        mImageFetcher.setExitTasksEarly(false);
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Pending image work is told to stop early while paused, and onResume lets it run fully
		// again.
		mImageFetcher.setExitTasksEarly(true);
		 mImageFetcher.flushCache();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		 mImageFetcher.closeCache();
	}
	
	private void initGridView() {
		// Set up the grid view
		this.mGridView = (GridView) findViewById(R.id.searchGridView);
		this.mGridView.setOnScrollListener(listScrolled);
		this.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent(SearchListActivity.this, MediaFragmentActivity.class);
				intent.putExtra("position", position);
				// mList is created as an ArrayList in onCreate, which makes this cast hold. Media
				// must be Parcelable for the extra.
				intent.putParcelableArrayListExtra("MEDIA_LIST", (ArrayList<? extends Parcelable>) mList);
				startActivity(intent);
			}
			
		});

	}
	
	private void initImageCache(){
		mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");

        // Allocate a quarter of the per-app memory class to this image cache.
        cacheParams.setMemCacheSizePercent(0.25f); 


       mImageFetcher = new ImageFetcher(this, mImageThumbSize);
       mImageFetcher.setLoadingImage(R.drawable.placeholder);
       mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	private void searchMedia(Intent intent) {
		this.empty.setVisibility(View.GONE);
		keyword = intent.getStringExtra(SearchManager.QUERY);
		String url;
		try {
			keyword = URLEncoder.encode(keyword, "utf-8");
			// Each request asks for up to 10 items at the current offset. The query is encoded
			// first because it is appended straight into the URL.
			url = "http://rumble.com/rest.php?limit=10&offset="+Integer.toString(offset)+"&words=" + keyword;
			 new HTTPRequestAsyncTask(mListener, "GET", new ArrayList<>(0), RUMBLE_SEARCH_CONNECTION_ID).execute(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onHTTPRequestComplete(InputStream is, int id) {
		HandlerController hc = new HandlerController();
		try {
			// Parsing finishes in this callback before anything is posted. The cast expects the
			// MEDIA_HANDLER parser to return an ArrayList of Media.
			final List<Media> list = (ArrayList<Media>) hc.parse(new InputSource(is), "MEDIA_HANDLER");
            // showList touches views and the grid reads mList, so both are posted to the UI thread.
            runOnUiThread(new Runnable() {
        	 @Override
			public void run() {
        	mList.addAll(list);
        	showList();
        	 }
            });	
			
		} catch (Exception e) {
			e.printStackTrace();
			// A parse failure takes the same path as a failed request, so a failed extra page also
			// rolls back offset.
			onHTTPRequestError(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onHTTPRequestError(Exception ex) {
		// The failed page was never shown, so the next scroll asks for it again.
		if (isLoadingMore) {
			// For example, if the page at offset 3 fails, offset returns to 2, and the next scroll
			// to the end raises it to 3 again.
			offset--;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showList();
			}
		});
	}
	
	private void showList(){
		this.isLoadingMore=false;
		try {
			this.progress.setVisibility(ProgressBar.GONE);
			this.smallProgress.setVisibility(ProgressBar.GONE);
			// The adapter is created once, from mList, on the first non-empty result, and later
			// calls only notify it. If no result has arrived yet, including when the first request
			// fails, the empty text shows and the grid loses its adapter.
			if (this.mList.size() > 0) {
				if (mediaAdapter == null)
					mediaAdapter = new SearchAdapter(SearchListActivity.this, mList, mImageFetcher);
				if(mGridView.getAdapter()==null){
				this.mGridView.setAdapter(mediaAdapter);
				}
				mediaAdapter.notifyDataSetChanged();
			} else {
				this.empty.setVisibility(View.VISIBLE);
				this.mGridView.setAdapter(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadInfinitely(int lastVisiblePosition) {
        int listSize = this.mList.size();
        // Only one page is requested at a time. isLoadingMore is set here and cleared only in
        // showList, which also runs when the request fails.
        if (lastVisiblePosition == listSize-1 && !this.isLoadingMore){
            	this.isLoadingMore = true;
            	this.smallProgress.setVisibility(ProgressBar.VISIBLE);
            	offset++;
            	searchMedia(getIntent());
        }
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu){

	    // On Honeycomb and later the search field sits in the action bar. Older versions inflate
	    // another menu and open the search dialog from onOptionsItemSelected.
	    if(Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB){
	    	 Intent intent = getIntent();
		     getSupportMenuInflater().inflate(R.menu.search_menu,menu);
		 
		     SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		     searchMenuItem = menu.findItem(R.id.menu_search);
	         SearchView searchView = (SearchView) searchMenuItem.getActionView();
	         searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
	         searchView.setQueryRefinementEnabled(true);
	         searchView.setFocusable(false);
	         // Prefilled with the unencoded query of the current intent, which onNewIntent
	         // replaces when the query changes.
	         searchView.setQuery(intent.getStringExtra(SearchManager.QUERY), false);
	         searchView.setIconifiedByDefault(true);
	     }else{
	    		getSupportMenuInflater().inflate(R.menu.goodio_menu_eclair,menu);
	    }

	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	 public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {   
		 // Below Honeycomb searchMenuItem is never set, so the search item opens the system search
		 // dialog instead.
		 if(Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB){
			 
			 if(item.getItemId() == R.id.menu_search){
				 onSearchRequested();
			 }
		 
		 }
		 
		 return super.onOptionsItemSelected(item);
	 }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    boolean handled = false;
	    // The hardware search key expands the action-bar search view when there is one. Otherwise
	    // the key is handled as usual.
	    if ((keyCode == KeyEvent.KEYCODE_SEARCH) && searchMenuItem != null) {
	    	searchMenuItem.expandActionView();
	    	handled = true;
	    } else {
	        handled = super.onKeyUp(keyCode, event);          
	    }  
	    return handled;
	}

	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        
		 MenuItem shareItem = menu.findItem(R.id.menu_share);
		 shareItem.setVisible(false);
		
		 return super.onPrepareOptionsMenu(menu);
    }
	
	
	/**
	 * Orders the list newest first by parsing each item's date-time with the pattern below. A
	 * later time on the left returns -1 and comes first. Equal times give 1, and an unparsable
	 * value gives 0 for that pair.
	 */
	private void sortMediaList(List<Media> list){
		  Collections.sort(list, new Comparator<Media>(){

				@Override
				public int compare(Media lhs, Media rhs) {
					int out = 0;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
			        Long t1;
					try {
						t1 = sdf.parse(lhs.getDateTime()).getTime();
					    Long t2 = sdf.parse(rhs.getDateTime()).getTime();
					    if(t1 > t2){
					    	out = -1;
					    }else{
					    	out = 1;
					    }
					} catch (Exception e) {
						e.printStackTrace();
					}
						
					return out;
				}
		   });
		
	}
	
	/**
	 * Attaches a left-side menu to the whole window, opened by dragging from the screen margin.
	 * Its menu_frame is filled with a SlidingMenuFragment built from this activity and the menu.
	 */
	private void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		slidingMenu.setShadowWidth(15);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffset(90);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindScrollScale(0.0f);
		slidingMenu.setMenu(R.layout.menu_frame);
		SlidingMenuFragment smf = SlidingMenuFragment.newInstance(this, slidingMenu);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, smf).commit();
	}
	
	
	@SuppressWarnings("deprecation")
	private void initActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_custom_view);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));
		// The button in the custom action-bar view opens the sliding menu, or closes it if it is
		// showing.
		ImageButton menu = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_menu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingMenu.isMenuShowing()) {
					slidingMenu.showContent();
				} else {
					slidingMenu.showMenu();
				}
			}
		});
	}
}
