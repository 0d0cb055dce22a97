/*
 * Shows one media item, either a picture or a video, with four tabs below it for info, comments,
 * reactions and suggested items. onCreate builds an image fetcher and its cache. onCreateView
 * reads the media argument and inflates either the video or the image layout. onActivityCreated
 * then either attaches a media controller and may autoplay, or starts a bitmap download. Comments,
 * reactions and suggestions load only when their tab is first opened, each through an
 * HTTPRequestAsyncTask tagged with a connection ID. Every reply returns through
 * onHTTPRequestComplete, which picks a parser by that ID and posts the view updates with
 * runOnUiThread.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalnevio.cache.ImageCache;
import com.zalnevio.cache.ImageFetcher;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Implements HTTPRequestListener so it can hand itself, through mListener, to each
 * HTTPRequestAsyncTask, and so every reply arrives back in onHTTPRequestComplete together with one
 * of the IDs below.
 */
public class MediaFragment extends SherlockFragment 
	implements HTTPRequestListener{

    /**
     * Each request carries one of these IDs, and onHTTPRequestComplete branches on it, so the
     * values must stay distinct.
     */
    private static final int GET_COMMENT_CONNECTION_ID = 0;
    private static final int POST_COMMENT_CONNECTION_ID = 1;
    private static final int GET_REACTION_CONNECTION_ID = 2;
    private static final int POST_REACTION_CONNECTION_ID = 3;
    private static final int SUGGESTED_CONNECTION_ID = 4;
    private static final int REPORT_ERROR_CONNECTION_ID = 5;
    
    /**
     * Stays null until the comments tab is first clicked, because headerClicked uses null as its
     * "not loaded yet" test; loadComments sets it to an empty list before sending, so clicking the
     * tab again while a request is in flight sends nothing.
     */
    private List<FacebookComment> commentList;
    private List<Reaction> reactionList;
    private ListView commentListView;
    private GridView mReactionGridView;
    private RelativeLayout titleLayout;
    private View fragmentView;
    /**
     * Holds the last value passed to setMenuVisibility; onActivityCreated autoplays only when it
     * is true.
     */
    private boolean isFragmentVisible;
    private FacebookCommentAdapter mFacebookCommentAdapter;
    private ReactionGridAdapter mReactionGridAdapter;
    private EditText comment;
    private ImageFetcher mImageFetcher;
    /**
     * Always this fragment; assigned in onCreateView and passed to every request task as the reply
     * target.
     */
    private HTTPRequestListener mListener;
    /**
     * Read from the arguments in onCreateView; nearly every method dereferences it, so they must
     * only run after the view has been created.
     */
    private Media shownMedia;
    private MediaController mJMGMediaController;
    private VideoView mVideoView;
    private ProgressBar videoProgress;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView videoThumbnail;
    /**
     * Set when autoplay starts and cleared in every onPause, so after any pause onResume shows the
     * play button for a video.
     */
    private boolean isPlaying;
    private RelativeLayout infoHeaderLayout;
    private RelativeLayout commentHeaderLayout;
    private RelativeLayout reactionHeaderLayout;
    private RelativeLayout moreHeaderLayout;
    private boolean isInstructionsShown = true; 
    private boolean isIngredientsShown = true;
    private List<Media> suggestedList;
    private GridView suggestedGridView;
    private GalleryGridAdapter suggestedAdapter;
    /**
     * Assigned in loadReactions and read later by the reaction click listener to build the set or
     * unset request.
     */
    private String siteUrl;
    private TextView noSuggested;
    private ProgressBar suggestedProgress;
    
  //To be used for image touch zooming
    ImageViewTouch mImageView; 
    private ProgressBar imageProgress;
    
    /**
     * Empty constructor as per the Fragment documentation
     */
    public MediaFragment() {}

    /**
     * Create a new instance of MediaFragment, initialized to
     * show the given media.
     */
    static MediaFragment newInstance(Media media) {
    	MediaFragment f = new MediaFragment();

        // Supply the media as an argument.
        Bundle args = new Bundle();
        args.putParcelable("shownMedia", media);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a retained instance, the fields (loaded lists, fetcher) survive rotation: onCreate
        // and onDestroy run once, while onCreateView runs again for each new view.
        setRetainInstance(true);
        
	     // Thumbnail size used as the max size when loading images
	     int longest = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);    
	     // Names the cache "thumbs" and caps its memory part at a quarter of the app's memory.
	     ImageCache.ImageCacheParams cacheParams = 
	                new ImageCache.ImageCacheParams(getActivity(), "thumbs");
	        // Set memory cache to 25% of app memory
	     cacheParams.setMemCacheSizePercent(0.25f);

	     // The ImageFetcher takes care of loading images into our ImageView children asynchronously
	     mImageFetcher = new ImageFetcher(getActivity(),longest);
	     // The fetcher is created once here and kept across rotations because the instance is
	     // retained.
	     mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),cacheParams);
        
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Landscape hides the action bar and stretches the media to the full screen; portrait
    	// shows the bar again and uses the 210dp strip.
    	if (isInLandscapeMode()){
    		getSherlockActivity().getSupportActionBar().hide();
    		resizeMediaView(true);
    	}else{
    		getSherlockActivity().getSupportActionBar().show();
    		resizeMediaView(false);
    	}
		// Undoes the setExitTasksEarly(true) from onPause so image loads run again.
		mImageFetcher.setExitTasksEarly(false);
		// Any non-picture media that is not playing gets its play button back so the user can
		// resume.
		if (shownMedia.getMediaType() != Utility.MEDIA_PICTURE && !isPlaying){
			togglePlayButton(true);
		}
    }
    
    @Override
    public void onPause(){    	
    	super.onPause();
		// While hidden, pending image work stops early and the cache is flushed; playback is
		// marked as stopped for onResume.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		isPlaying = false;
    }
	
	@Override
	public void onDestroy(){		
		super.onDestroy();
        // Close the image cache
        mImageFetcher.closeCache();
        if (mVideoView != null){
        	mVideoView.stopPlayback();
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	// Read again on each view creation, including after rotation, so shownMedia always matches
    	// the arguments.
    	shownMedia = getArguments().getParcelable("shownMedia");
		
    	mListener = this;

    	// Every media type other than MEDIA_PICTURE takes the video layout.
    	if (shownMedia.getMediaType() != Utility.MEDIA_PICTURE){    		
    		fragmentView = inflater.inflate(R.layout.media_video, container, false);   	
        	videoProgress = (ProgressBar)fragmentView.findViewById(R.id.videoProgress);
        	videoThumbnail = (ImageView)fragmentView.findViewById(R.id.videoThumbnail);
			// A failed thumbnail load is only logged, so the rest of the view still builds.
			try{
				mImageFetcher.loadImage(shownMedia.getThumbnailURL(), videoThumbnail);
			}catch(Exception e){
				e.printStackTrace();
			}
    		// Must come after inflation because initVideoView looks up its views in fragmentView.
    		initVideoView();
    	}else{
    		fragmentView = inflater.inflate(R.layout.media_image, container, false);
        	mImageView = (ImageViewTouch)fragmentView.findViewById(R.id.imageItem);
        	mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        	imageProgress = (ProgressBar)fragmentView.findViewById(R.id.imageProgress);
    	}

        //Set Title and Description and Header Layout
        initMediaDetail();

        //Set Control Header Layout
        initOptionHeaderControl();

        return fragmentView;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Autoplay happens only when this fragment is the visible one and the video is still at
		// position 0; otherwise the user starts playback with the play button.
		if (shownMedia.getMediaType() != Utility.MEDIA_PICTURE){
			try {
				mJMGMediaController = new MediaController(getActivity()); 
				mVideoView.setMediaController(mJMGMediaController); 
				if (isFragmentVisible && mVideoView.getCurrentPosition() == 0){
					isPlaying = true;
					playMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			// Pictures bypass the ImageFetcher and are decoded by BitmapDownloaderTask within
			// 480x320 bounds; the progress bar stays up until that task delivers.
			BitmapDownloaderTask task = new BitmapDownloaderTask(mImageView);
			task.execute(shownMedia.getMediaURL());
		}
	}
	
	/**
	 * Position 0 is taken to mean "not started": the URI is set, which begins preparation, and the
	 * spinner shows until onPrepared hides it; any other position simply resumes. In both cases
	 * the thumbnail and play button are hidden first, and errors are only logged.
	 */
	private void playMedia(){
		try {
			togglePlayButton(false);
			videoThumbnail.setVisibility(View.GONE);
    		if (mVideoView.getCurrentPosition() == 0){
    			videoProgress.setVisibility(View.VISIBLE);
	    		mVideoView.setVideoURI(Uri.parse(shownMedia.getMediaURL()));    		
				mVideoView.requestFocus();
    		}else{
    			videoProgress.setVisibility(View.GONE);
    		}
			mVideoView.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Wires the video controls: play calls playMedia, pause hides its own button and shows play,
	 * onPrepared hides the spinner, and completion shows play again. The error handler returns
	 * false, so the player treats the error as unhandled and goes on to the completion listener,
	 * which restores the play button.
	 */
	private void initVideoView(){
		mVideoView = (VideoView)fragmentView.findViewById(R.id.videoItem);
		playButton = (ImageButton)fragmentView.findViewById(R.id.playIcon);
    	playButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				playMedia();
			}		
    	});
    	pauseButton = (ImageButton)fragmentView.findViewById(R.id.pauseIcon);
    	pauseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				mVideoView.pause();
				togglePlayButton(true);
			}
		});
	   	mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	   		@Override
	   		public void onPrepared(MediaPlayer mp) {
	   			videoProgress.setVisibility(View.GONE);
	   		}
	   	});
	   	mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				togglePlayButton(true);
			}
	   	});   	
	   	mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {				
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {	
				reportPlaybackError();
				return false;
			}
		});
	}
	
	/**
	 * Checks both video views for null, which makes it a no-op under the picture layout, where
	 * neither is looked up.
	 */
	private void togglePlayButton(boolean show){
		int visibility;
		if (show){
			visibility = View.VISIBLE;
		}else{
			visibility = View.GONE;
		}
		if (playButton != null && videoThumbnail != null){
    		playButton.setVisibility(visibility);
    	}
	}
	
	/**
	 * titleLayout is kept in a field because headerClicked hides it while the more tab is selected
	 * and shows it for the other tabs.
	 */
	private void initMediaDetail(){
		//Update Header Text
    	TextView title = (TextView)fragmentView.findViewById(R.id.title);
    	title.setText(shownMedia.getTitle());
    	
    	//Set description 
    	TextView description = (TextView)fragmentView.findViewById(R.id.description);
    	description.setText(shownMedia.getDescription());
    	
    	//Title Layout, hidden while the more tab is shown
    	titleLayout = (RelativeLayout)fragmentView.findViewById(R.id.titleLayout);
	}
	
	private void initOptionHeaderControl(){
		//Tab Layout
    	infoHeaderLayout = (RelativeLayout)fragmentView.findViewById(R.id.infoHeaderLayout);
    	commentHeaderLayout = (RelativeLayout)fragmentView.findViewById(R.id.commentHeaderLayout);
    	reactionHeaderLayout = (RelativeLayout)fragmentView.findViewById(R.id.reactionHeaderLayout);
    	moreHeaderLayout = (RelativeLayout)fragmentView.findViewById(R.id.moreHeaderLayout);
    	
    	//Setup onClicks
    	infoHeaderLayout.setOnClickListener(headerClicked);
    	commentHeaderLayout.setOnClickListener(headerClicked);
    	reactionHeaderLayout.setOnClickListener(headerClicked);
    	moreHeaderLayout.setOnClickListener(headerClicked);		
	}
	
	/**
	 * Resets all four tabs to the normal background and hides every panel, then highlights the
	 * clicked tab and shows only its panel. The first click on the comments, reactions or more tab
	 * starts its load through the null check. Any view whose ID is none of the first three falls
	 * into the more branch.
	 */
	View.OnClickListener headerClicked = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			infoHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			commentHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			reactionHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			moreHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			titleLayout.setVisibility(View.VISIBLE);
			int infoVisibility = View.GONE;
			int commentVisibility = View.GONE;
			int reactionVisibility = View.GONE;
			int moreVisibility = View.GONE;
			if (v.getId() == R.id.infoHeaderLayout){
				infoHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
				infoVisibility = View.VISIBLE;
			}else if (v.getId() == R.id.commentHeaderLayout){
				commentHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
				commentVisibility = View.VISIBLE;		
				if (commentList == null){
					loadComments();
				}
			}else if(v.getId() == R.id.reactionHeaderLayout){
				reactionHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);	
				reactionVisibility = View.VISIBLE;
				if (reactionList == null){
					loadReactions();
				}
			}else{
				moreHeaderLayout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);	
				moreVisibility = View.VISIBLE;	
				
				if (suggestedList == null){
					loadSuggested();
				}	
				titleLayout.setVisibility(View.GONE);
			}
			RelativeLayout infoLayout = (RelativeLayout)fragmentView.findViewById(R.id.infoLayout);
			infoLayout.setVisibility(infoVisibility);
			RelativeLayout commentLayout = (RelativeLayout)fragmentView.findViewById(R.id.commentLayout);
			commentLayout.setVisibility(commentVisibility);
			RelativeLayout reactionLayout = (RelativeLayout)fragmentView.findViewById(R.id.reactionLayout);
			reactionLayout.setVisibility(reactionVisibility);
			RelativeLayout moreLayout = (RelativeLayout)fragmentView.findViewById(R.id.moreLayout);
			moreLayout.setVisibility(moreVisibility);
		}
	};

	/**
	 * Sends a GET with no form fields; the reply is handled in the GET_COMMENT_CONNECTION_ID
	 * branch, which fills the list view found here.
	 */
	private void loadComments(){
		commentListView = (ListView)fragmentView.findViewById(R.id.facebookCommentList);
		if (commentList == null){
			commentList = new ArrayList<FacebookComment>();
		}        
		fragmentView.findViewById(R.id.commentProgress).setVisibility(View.VISIBLE);
		// The media's page URL is the query value, and parseComment looks up the same string as
		// the top-level key of the JSON reply.
		String feedUrl = "http://graph.facebook.com/comments?ids=" + shownMedia.getPageURL();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
		HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(mListener, "GET", nameValuePairs, GET_COMMENT_CONNECTION_ID);
		task.execute(feedUrl);	
	}
	
	/**
	 * Requests the reaction list and installs the grid's click listener. A tap by a logged-in user
	 * flips that reaction: if not yet chosen, it sends set and raises the count (4 becomes 5);
	 * otherwise it sends unset and lowers it. The grid refreshes at once, before the server
	 * answers. A user who is not logged in is sent to LoginSplashActivity with request code 1.
	 */
	private void loadReactions(){
		siteUrl = "http://videohub.example/";
		if (reactionList == null){
			reactionList = new ArrayList<Reaction>();	
		}
		fragmentView.findViewById(R.id.reactionProgress).setVisibility(View.VISIBLE);
		String feedUrl = siteUrl + "rest.php?reaction=1&id=" + shownMedia.getMediaID() + "&site=" + shownMedia.getSiteId();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
		HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(mListener, "GET", nameValuePairs, GET_REACTION_CONNECTION_ID);
		task.execute(feedUrl);
		mReactionGridView = (GridView)fragmentView.findViewById(R.id.reactionGridView);
		mReactionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				User user = User.getInstance();
				if (user.isLoggedIn()){
					Random rand = new Random();
					// nextInt(1000000) yields 0 to 999999, sent as the _r parameter on every
					// toggle.
					int rNum = rand.nextInt(1000000);
					Reaction reaction = reactionList.get(position);
					String feedUrl = siteUrl + "api/Media/SetReaction?sid=" + shownMedia.getSiteId() + "&mid="+ shownMedia.getMediaID() +"&k=" + shownMedia.getAccessKey()  + "&_r="+ rNum;
					if (!reaction.isUserAction()){
						feedUrl = feedUrl + "&set=" + reaction.getAction();
						reaction.setCount(reaction.getCount() + 1);
					}else{
						feedUrl = feedUrl + "&unset=" + reaction.getAction();
						reaction.setCount(reaction.getCount() - 1);
					}
					reaction.setUserAction(!reaction.isUserAction());
					mReactionGridAdapter.notifyDataSetChanged();
			        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
			        HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(mListener, "GET", nameValuePairs, POST_REACTION_CONNECTION_ID);
			        task.execute(feedUrl);
				}else{
					Intent intent = new Intent(getActivity(), LoginSplashActivity.class);
					startActivityForResult(intent, 1);
				}
			}			
		});
	}
	
	/**
	 * Fetches one commenter's profile picture by user ID in the background and stores it on the
	 * comment; the adapter is refreshed on the UI thread afterwards. Network errors are only
	 * logged and leave the picture null.
	 */
	private class ThumbnailDownloaderAsyncTask extends AsyncTask<FacebookComment,Void,Void>{

		@Override
		protected Void doInBackground(FacebookComment... comment) {
			try{
			    URL pictureUrl = new URL("http://graph.facebook.com/" + comment[0].getUserId() +"/picture");  
				InputStream in = pictureUrl.openConnection().getInputStream();
				Bitmap bm = BitmapFactory.decodeStream(in);
				in.close();
				comment[0].setUserPicture(bm);
				
			}catch(MalformedURLException e){
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			mFacebookCommentAdapter.notifyDataSetChanged();
		}		
	}

	/**
	 * Dispatches each reply by connection ID; view changes are wrapped in runOnUiThread, so they
	 * land on the UI thread whatever thread delivers the callback.
	 */
	@Override
	public void onHTTPRequestComplete(InputStream inputStream, int connectionID) {
		// parseComment replaces commentList first. Then, if still attached, a new adapter is built
		// and a picture download starts for each comment lacking one. The UI step hides the
		// spinner, binds the adapter, and shows the "no comments" text when the list is empty.
		if (connectionID == GET_COMMENT_CONNECTION_ID){
			parseComment(inputStream);
			if (getActivity() != null){
				mFacebookCommentAdapter = new FacebookCommentAdapter(getActivity(), commentList);
				if (commentList != null && commentList.size() > 0){
					for (int i = 0; i< commentList.size();i++){
						Bitmap bm = commentList.get(i).getUserPicture();
						if (bm == null){
							new ThumbnailDownloaderAsyncTask().execute(commentList.get(i));
						}
					}
				}
				getActivity().runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		try {
	            			fragmentView.findViewById(R.id.commentProgress).setVisibility(View.GONE);
	            			commentListView.setAdapter(mFacebookCommentAdapter);
	            			if (commentList.size() <= 0){
		            			fragmentView.findViewById(R.id.noComments).setVisibility(View.VISIBLE);
		            		}
	        			} catch (Exception e) {
	        				e.printStackTrace();
	        			}
	            	}
	            });
			}		
		}else if (connectionID == POST_COMMENT_CONNECTION_ID){
			// Hides the soft keyboard and clears the comment field after a comment has been
			// posted.
			try {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
				comment.setText("");
			} catch (org.apache.http.ParseException e) {
				e.printStackTrace();
			}
		}else if (connectionID == GET_REACTION_CONNECTION_ID){
			// The XML reply is parsed with the "REACTION_HANDLER" handler; a null result becomes
			// an empty list so the adapter and click listener always have a list. The stream is
			// closed in finally whether or not parsing succeeds.
			HandlerController handlerController = new HandlerController();
			try{
				reactionList = (ArrayList<Reaction>)handlerController.parse(new InputSource(inputStream), "REACTION_HANDLER");
				if (reactionList == null){
					reactionList = new ArrayList<Reaction>();
				}
				mReactionGridAdapter = new ReactionGridAdapter(getActivity(), reactionList);
				getActivity().runOnUiThread(new Runnable() {
	            	@Override
	            	public void run() {
	            		fragmentView.findViewById(R.id.reactionProgress).setVisibility(View.GONE);
	            		mReactionGridView.setAdapter(mReactionGridAdapter);
	        		}
            	});
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				
		}else if (connectionID == POST_REACTION_CONNECTION_ID){
			// The counts were already changed locally by the click listener, so this branch only
			// closes the stream.
			if (getActivity() != null){
            	try {
					getActivity().runOnUiThread(new Runnable() {
		            	@Override
		            	public void run() {

		        		}
	            	});
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}  
    		}
		}else if (connectionID == SUGGESTED_CONNECTION_ID){
			// parseList parses the suggested items and then schedules showList on the UI thread.
			parseList(inputStream);
		}
		
		
	}

	@Override
	public void onHTTPRequestError(Exception e) {
		
	}
	
	/**
	 * Reads the whole stream into one string (readLine drops line breaks, which JSON ignores) and
	 * expects an object keyed by the page URL, holding comments.data. Each entry needs id, message
	 * and created_time; "from" is optional. A missing field throws, which ends the loop and keeps
	 * the comments added so far. The stream is always closed in finally.
	 */
	private void parseComment(InputStream inputStream){
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null){
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String str = sb.toString();
		try {
			JSONObject jSite = new JSONObject(str);
			JSONObject jPage = jSite.getJSONObject(shownMedia.getPageURL());
			JSONObject jComments = jPage.getJSONObject("comments");
			JSONArray jData = jComments.getJSONArray("data");
			commentList = new ArrayList<FacebookComment>();
			for (int i = 0; i<jData.length();++i){
				JSONObject jObj = jData.getJSONObject(i);
				FacebookComment comment = new FacebookComment();
				comment.setId(jObj.getString("id"));
				if (!jObj.isNull("from")){
					JSONObject jUser = jObj.getJSONObject("from");
					comment.setUsername(jUser.getString("name"));
					comment.setUserId(jUser.getString("id"));
				}
				comment.setMessage(jObj.getString("message"));
				String datetime = jObj.getString("created_time");		 
				// Parses an ISO-style timestamp with a numeric zone offset, then rebuilds it as
				// month name, day, year, " at " and a 12-hour time; for example, 18:05 renders as
				// "6:05PM".
				Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(datetime);				
				datetime = DateFormat.format("MMMM dd, yyyy", d).toString();
				datetime += " at ";
				datetime += DateFormat.format("h:mmaa", d).toString();
				comment.setCreatedDate(datetime);
				commentList.add(comment);
			}			
		} catch (org.apache.http.ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (java.text.ParseException e) {
			e.printStackTrace();
		}finally{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True only for ORIENTATION_LANDSCAPE; any other value counts as portrait in onResume.
	 */
	private boolean isInLandscapeMode(){
		return getSherlockActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Public so code outside this class can pause playback; it does nothing for pictures, where
	 * mVideoView is null.
	 */
	public void pauseVideo(){		
		if (mVideoView != null){
			try{
				mVideoView.pause();
				playButton.setVisibility(View.VISIBLE);
				if (mJMGMediaController != null){
					mJMGMediaController.hide();	
				}
			}catch(Exception e){
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * On API 17 and later getRealMetrics measures the full display, including system decoration
	 * areas; older versions fall back to getMetrics. The width always fills the screen, and the
	 * height is either the full screen or 210dp, which is 420px at density 2.0. The cast requires
	 * the media view's parent to be a FrameLayout.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void resizeMediaView(boolean fullScreen){
		//Screen Height and Width
        DisplayMetrics dm = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
        	getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }else{
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        FrameLayout.LayoutParams lp;
        if (mVideoView != null){
        	lp = (FrameLayout.LayoutParams)mVideoView.getLayoutParams();
        }else{
        	lp = (FrameLayout.LayoutParams)mImageView.getLayoutParams();
        }
        lp.width = dm.widthPixels;
        if (fullScreen){
        	lp.height = dm.heightPixels;
        }else{
        	lp.height = (int)(210.0f * dm.density);
        }
        if (mVideoView != null){
        	mVideoView.setLayoutParams(lp);
        	((ImageView)fragmentView.findViewById(R.id.videoThumbnail)).setLayoutParams(lp);
        }else{
        	mImageView.setLayoutParams(lp);
        }
	}
	
	/**
	 * Records visibility so that onActivityCreated autoplays only for the page currently shown.
	 */
	@Override
	public void setMenuVisibility(boolean visible){
		super.setMenuVisibility(visible);
		isFragmentVisible = visible;	
	}
	
	/**
	 * Requests up to 8 related items for the more tab. A tap on an item without a YouTube ID opens
	 * MediaFragmentActivity with the whole suggested list and the tapped position; an item with
	 * one opens YouTubeFragmentActivity with just that item.
	 */
	private void loadSuggested(){
		suggestedGridView = (GridView)fragmentView.findViewById(R.id.suggestedGridView);
		noSuggested = (TextView)fragmentView.findViewById(R.id.noSuggested);
		suggestedProgress = (ProgressBar)fragmentView.findViewById(R.id.suggestedProgress);
		suggestedProgress.setVisibility(View.VISIBLE);
		int limit = 8;
		if (suggestedList == null){
			suggestedList = new ArrayList<Media>();
		}
		String feedUrl = "http://videohub.example/rest.php?related=1&limit=" + limit +"&id=" + shownMedia.getMediaID() + "&site=" + shownMedia.getSiteId();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(0);
		HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(mListener, "GET", nameValuePairs, SUGGESTED_CONNECTION_ID);
		task.execute(feedUrl);
		suggestedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Media m = suggestedList.get(position);
				if (m.getYoutubeId() == null || m.getYoutubeId().equals("")){
					Intent intent = new Intent(getActivity(), MediaFragmentActivity.class); 
					intent.putExtra("position", position); 
					intent.putParcelableArrayListExtra("MEDIA_LIST", (ArrayList<Media>) suggestedList);
					getActivity().startActivity(intent); 
				}else{
					Intent intent = new Intent(getActivity(), YouTubeFragmentActivity.class);
					intent.putExtra("shownMedia", m);
					getActivity().startActivity(intent);
				}			
			}
            
        });	
	}	
	
	/**
	 * Parses the XML reply with the "MEDIA_HANDLER" handler; any exception, including a detached
	 * activity, is logged and skips showList, so the spinner stays visible.
	 */
	private void parseList(InputStream is){
		try{
			HandlerController handlerController = new HandlerController();
			suggestedList = (ArrayList<Media>)handlerController.parse(new InputSource(is), "MEDIA_HANDLER");
			getActivity().runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
            		showList();
        		}
        	});
		}catch(Exception e){
			e.printStackTrace();
		}

	}
		
	/**
	 * Hides the spinner, then either binds a grid adapter that shares mImageFetcher or shows the
	 * "no suggestions" text when the list is empty.
	 */
	private void showList(){
		try{	
			suggestedProgress.setVisibility(View.GONE);
			if (suggestedList.size() > 0){
				suggestedAdapter = new GalleryGridAdapter(getActivity(), suggestedList, mImageFetcher);
				suggestedGridView.setAdapter(suggestedAdapter);
				suggestedAdapter.notifyDataSetChanged();
			}else{
				noSuggested.setVisibility(View.VISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * POSTs the failing media URL, the user ID (an empty string when logged out) and type "1" as
	 * form fields.
	 */
	private void reportPlaybackError(){
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("data",shownMedia.getMediaURL()));
        String userid = "";
        if (User.getInstance().isLoggedIn()){
        	userid = Integer.toString(User.getInstance().getUserId());
        }
        nameValuePairs.add(new BasicNameValuePair("userid",userid));
        nameValuePairs.add(new BasicNameValuePair("type","1"));
        String feedUrl = "http://videohub.example/api/ErrorReport/VideoPlayBack";
        HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(this, "POST", nameValuePairs, REPORT_ERROR_CONNECTION_ID);
        task.execute(feedUrl);
	}
	
	/**
	 * Holds the target view only weakly, so a pending download does not keep a discarded view in
	 * memory; onPostExecute runs on the UI thread, and a cancelled task sets a null bitmap.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
	    private final WeakReference<ImageView> imageViewReference;
	 
	    public BitmapDownloaderTask(ImageView imageView) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    @Override
		protected Bitmap doInBackground(String... params) {
			return Utility.bitmapForURL(params[0], 480, 320);
		}
	 
	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	        if (isCancelled()) {
	            bitmap = null;
	        }
	 
	        if (imageViewReference != null) {
	            ImageView imageView = imageViewReference.get();
	            if (imageView != null) {
	            	// imageProgress is read from the fragment, not through the weak reference, so
	            	// it is the progress bar of the current picture layout.
	            	imageProgress.setVisibility(View.GONE);
	                imageView.setImageBitmap(bitmap);
	            }
	        }
	    }
	}
}
