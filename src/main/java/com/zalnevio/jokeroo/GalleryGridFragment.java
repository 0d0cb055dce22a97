/*
 * A fragment that shows a paged grid of media items, fetched over HTTP and parsed from XML, with
 * pull-to-refresh and load-more when scrolled to the end. onActivityCreated either restores a
 * saved list or calls loadChannelContent, which builds a paged feed URL from offset and position
 * and starts a request with this fragment as listener. onHTTPRequestComplete parses the stream,
 * appends the items to mList on the UI thread, and showList creates the adapter once or notifies
 * it. The offset, mList and the isRefreshing/isLoadingMore flags are shared by the refresh, scroll
 * and error paths, and the image fetcher is paused during flings and while the fragment is paused.
 */
package com.zalnevio.jokeroo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zalnevio.cache.ImageCache.ImageCacheParams;
import com.zalnevio.cache.ImageFetcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.InputSource;

public class GalleryGridFragment extends SherlockFragment implements HTTPRequestListener, OnScrollListener {
	/**
	 * Passed with every request; onHTTPRequestComplete receives the id but does not branch on it.
	 */
	private static final int MEDIA_CONNECTION_ID = 0;
	private GridView mGridView;
	private List<Media> mList;
	/**
	 * Tab position, read from arguments or saved state; loadChannelContent turns it into the site
	 * filter.
	 */
	private int position;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private PullToRefreshGridView mPullRefreshGridView;
	private HTTPRequestListener mListener;
	private GalleryGridAdapter mMediaGridAdapter;
	private View fragmentView;
	private TextView noData;
	/**
	 * isReloaded is set once and never cleared here, so parseList retries a request at most once
	 * per fragment instance.
	 */
	private boolean isRefreshing, isLoadingMore, isReloaded;
	private ProgressBar progress, smallGridProgress;
	/**
	 * Page number starting at 1: loadInfinitely raises it, a refresh resets it to 1, and a failed
	 * load-more lowers it again.
	 */
	private int offset;
	
	/**
	 * The position goes into the arguments so it survives recreation; onActivityCreated and
	 * getShownPosition read it back.
	 */
	static GalleryGridFragment newInstance(int position) {
		GalleryGridFragment instance= new GalleryGridFragment();
		Bundle args= new Bundle();
		args.putInt("position", position);
		instance.setArguments(args);
		return instance;		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		offset=1;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setRetainInstance(true);
        fragmentView= inflater.inflate(R.layout.gallery_grid_fragment, container, false);
        initGridView();
        noData= (TextView) fragmentView.findViewById(R.id.empty);
        progress= (ProgressBar) fragmentView.findViewById(R.id.galleryProgress);
        smallGridProgress= (ProgressBar) fragmentView.findViewById(R.id.smallGridProgress);
        return fragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mImageFetcher!=null) {
			mImageFetcher.setExitTasksEarly(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mImageFetcher!=null) {
			mImageFetcher.setExitTasksEarly(true);
	        mImageFetcher.flushCache();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mImageFetcher!=null) {
			mImageFetcher.closeCache();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Picks the column count for the new orientation, then sets the adapter again so the grid
		// lays itself out with it.
		initGridColumn();
		mGridView.setAdapter(mMediaGridAdapter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fetcher must exist before showList builds the adapter, which takes it as a
		// constructor argument.
		initImageCache();
		if (savedInstanceState!=null) {
			position= savedInstanceState.getInt("position");
			mList= savedInstanceState.getParcelableArrayList("MEDIALIST");
			offset= savedInstanceState.getInt("offset", 1);
		} else {
			position= getArguments().getInt("position");
		}
		mListener= this;
		// Without a connection only the message is shown and nothing loads; with one, the first
		// page loads only when no list was restored.
		if (Utility.hasConnection(getActivity())) {
			if (mList==null || mList.size()==0) {
				initGridColumn();
				loadChannelContent();
			} else {
				showList();
			}

		} else {
			progress.setVisibility(View.GONE);
			noData.setVisibility(View.VISIBLE);
			noData.setText(R.string.no_internet);
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("position", position);
		// The cast holds for lists created in loadChannelContent or restored with
		// getParcelableArrayList.
		outState.putParcelableArrayList("MEDIALIST", (ArrayList<Media>) mList);
		outState.putInt("offset", offset);
	}

	private void initImageCache() {
		mImageThumbSize= getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
		ImageCacheParams cacheParams= new ImageCacheParams(getActivity(), "thumbs");
		cacheParams.setMemCacheSizePercent(0.25f);
		mImageFetcher= new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.placeholder);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
	}
	
	private void initGridView() {
		mPullRefreshGridView= (PullToRefreshGridView) fragmentView.findViewById(R.id.mediaGridView);
		mGridView= mPullRefreshGridView.getRefreshableView();
        mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {

			@Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
				// A pull while a refresh is running is ignored; otherwise the list is emptied and
				// the grid notified before page 1 is requested again.
				if (!isRefreshing) {
					offset=1;
					isRefreshing=true;
					if (mList!=null) {
						mList.clear();
						if (mMediaGridAdapter!=null) {
							mMediaGridAdapter.notifyDataSetChanged();
						}
					}
					loadChannelContent();
				}
            }
        });
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// This position is the clicked index, which shadows the field of the same name.
				Media m= mList.get(position);
				// An item with a non-empty YouTube id opens with just that item; any other item
				// opens MediaFragmentActivity with the whole list and the clicked index.
				if (m.getYoutubeId()!=null && !m.getYoutubeId().equals("")) {
					Intent intent= new Intent(getActivity(), YouTubeFragmentActivity.class);
					intent.putExtra("shownMedia", m);
					getActivity().startActivity(intent);
				} else {
					Intent intent= new Intent(getActivity(), MediaFragmentActivity.class);
					intent.putExtra("position", position);
					intent.putParcelableArrayListExtra("MEDIA_LIST", (ArrayList<Media>) mList);
					getActivity().startActivity(intent);
				}
				
			}
		});
	}
	
	private void initGridColumn() {
		if (Utility.isInLandscape(getActivity())) {
			mGridView.setNumColumns(2);
		} else {
			mGridView.setNumColumns(1);
		}
	}
	private void loadChannelContent() {
		int limit=30;
		int siteId=position;
		// Example: position 0 with offset 1 gives "...limit=30&offset=1" with no site; position 2
		// adds "&site=3", position 3 adds "&site=2" and position 1 adds "&site=1".
		String feedUrl="https://rumble.com/rest.php?limit="+limit+"&offset="+offset;
		if (position>0) {
			// positions 2 and 3 map to swapped site ids
			if (position==3) {
				siteId=2;
			} else if (position==2) {
				siteId=3;
			} 
			feedUrl+="&site="+siteId;
		}
		// The list must exist before parseList appends results to it.
		if (mList==null) {
			mList= new ArrayList<Media>();
		}
		new HTTPRequestAsyncTask(mListener, "GET", new ArrayList<>(0), MEDIA_CONNECTION_ID).execute(feedUrl);		
		
	}

	@Override
	public void onHTTPRequestComplete(InputStream inputStream, int connectionId) {
		// Parse failures are only logged, and the stream is closed in every case.
		try {
			parseList(inputStream);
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

	@Override
	public void onHTTPRequestError(Exception e) {
		// The failed page was never shown, so the next scroll asks for it again.
		if (isLoadingMore) {
			// Example: a scroll raised offset from 2 to 3 and the request fails, so it falls back
			// to 2 and the next scroll asks for page 3 again.
			offset=offset-1;
		}
		if (getActivity()!=null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Stops the pull indicator, and showList clears both flags so a new refresh or
					// load can start.
					mPullRefreshGridView.onRefreshComplete();
					showList();
				}
			});
		}
	}    	

	private void parseList(InputStream is) {
		try {
			HandlerController xmlLoader= new HandlerController();
			// The cast assumes the parser returns an ArrayList of Media.
			final ArrayList<Media> list= (ArrayList<Media>) xmlLoader.parse(new InputSource(is), "MEDIA_HANDLER");
			// The parsed items are appended to mList and the views updated on the UI thread,
			// where the grid reads the list.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mList.addAll(list);
					mPullRefreshGridView.onRefreshComplete();
					showList();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// retry the request once
			if (!isReloaded) {
				isReloaded=true;
				loadChannelContent();	
			} else {
				onHTTPRequestError(e);
			}
		}
	}
	
	private void showList() {
		// The flags are cleared before any view work, so an exception below still lets loading
		// resume.
		isLoadingMore=false;
		isRefreshing=false;
		
		try {
			progress.setVisibility(View.GONE);
			smallGridProgress.setVisibility(View.GONE);
			if (mList.size()>0) {
				// The adapter is built only for the first non-empty list. Later updates only
				// notify it, since it was given this same mList.
				if (mGridView.getAdapter()==null) {
					mMediaGridAdapter= new GalleryGridAdapter(getActivity(), mList, mImageFetcher);
					mGridView.setAdapter(mMediaGridAdapter);
				}
				mMediaGridAdapter.notifyDataSetChanged();
			} else {
				noData.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Image loading is paused during a fling; any other state resumes it and checks whether
		// the end of the list was reached.
		if (scrollState==OnScrollListener.SCROLL_STATE_FLING) {
			mImageFetcher.setPauseWork(true);
		} else {
			mImageFetcher.setPauseWork(false);
			int last= view.getLastVisiblePosition();
			// When the last visible position equals the list size, it is lowered by one. With 30
			// items, 30 becomes 29, which still meets the end check.
			if (mList.size()==last) {
				last--;
			}
			loadInfinitely(last);

		}
	}
	
	private void loadInfinitely(int index){
		int listSize=mList.size();
		// The load fires when index reaches the last item. Example: size 30 and index 29 move
		// offset from 1 to 2 and request page 2.
		if (index>=listSize-1) {
			// This blocks duplicate page requests while one is in flight. showList clears the flag
			// when results arrive or the request fails.
			if (!isLoadingMore) {
				isLoadingMore= true;
				smallGridProgress.setVisibility(View.VISIBLE);
				offset=offset+1;
				loadChannelContent();
			}
		}
	}	
	
	public int getShownPosition() {
		// This reads the argument directly, defaulting to 0, rather than the position field
		// restored from saved state.
		return getArguments().getInt("position", 0);
	}
}
