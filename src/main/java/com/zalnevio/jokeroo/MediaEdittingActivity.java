/*
 * Lets a signed-in user edit the title, description and tags of one Media item, which arrives in
 * the launching intent under "edittingMedia". The changes are posted to a remote endpoint, and the
 * updated object is returned as the activity result. The save button runs isUpdatable, then either
 * a duplicate-title request or updateMedia directly. Every request is an HTTPRequestAsyncTask that
 * reports back to onHTTPRequestComplete with its connection id. That callback chains a passed
 * duplicate check into updateMedia and a successful update into finish. The editting* fields hold
 * the text captured at validation time, and those are the values written to the local copy on
 * success.
 */
package com.zalnevio.jokeroo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MediaEdittingActivity  extends SherlockActivity implements HTTPRequestListener{
	/**
	 * isUpdatable resets this and sets a message for each failed check; any non-empty message
	 * blocks saving and is shown by startEditing.
	 */
	private String errorMsg ;
	private Button cancelEditingButton ;
	private Button saveEditingButton ;
	private EditText editTitle ;
	private EditText editDescription ;
	private EditText editTag ;	
	/**
	 * The three ids let the single onHTTPRequestComplete callback tell which request finished: 0
	 * is the update, 1 the title check, 2 the description check.
	 */
	private static final int UPDATE_CONNECTION_ID = 0 ;
	private static final int TITLE_CONNECTION_ID = 1 ;	
	private static final int DESCRIPTION_CONNECTION_ID = 2 ;
	private ProgressBar mediaEditingProgress ;	
	private String edittingTitle ;
	private String edittingDescription ;
	private String edittingTags ;
	private Media edittingMedia ;
	/**
	 * Set to this in onCreate; updateMedia hands it to the request task as the callback target.
	 */
	private HTTPRequestListener mListener ;	
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.media_editting_activity);

		initActionBar();

		// With no extras bundle this call throws. The activity then closes before any view is
		// bound, and the return keeps the rest of onCreate from using the media.
		try{
			edittingMedia = getIntent().getExtras().getParcelable("edittingMedia");
		}
		catch(Exception e){
			// Media object is not present
			finish();
			return;
		}
		mListener = this ;
		editTitle = (EditText) findViewById(R.id.editTitle);
		editDescription = (EditText)  findViewById(R.id.editDescription);
		editTag = (EditText)  findViewById(R.id.editTag);		

		// Prefilling with the current values is what lets startEditing compare the edited title
		// against the original.
		editTitle.setText(edittingMedia.getTitle());
		editDescription.setText(edittingMedia.getDescription());
		editTag.setText(edittingMedia.getTags());

		cancelEditingButton 	 = (Button) findViewById(R.id.cancelEditingButton);
		saveEditingButton 		 = (Button) findViewById(R.id.saveEditingButton);

		cancelEditingButton.setOnClickListener(actionButtonPressed);
		saveEditingButton.setOnClickListener(actionButtonPressed);

		mediaEditingProgress = (ProgressBar) findViewById(R.id.mediaEdittingProgress);

	}
	
	@Override
	public void onResume (){
		super.onResume();
		User user = User.getInstance();

		// Checked on every resume, so the screen closes if the connection or the login is lost
		// while it is in the background; overridePendingTransition(0, 0) suppresses the close
		// animation.
		if (!Utility.hasConnection(this) || !user.isLoggedIn()) {

			// Kill this activity
			finish();
			overridePendingTransition(0, 0);
		}
	}
		/* initializes the action bar */	
	private void initActionBar()
	{
		final ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayShowTitleEnabled(false);			
		bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nd_top_bar_logo));
	}	
	/**
	 * One listener serves both buttons and dispatches by view id; cancel finishes without setting
	 * a result.
	 */
	View.OnClickListener actionButtonPressed  = new View.OnClickListener()
	{
		public void onClick (View v){
			if(v.getId() == R.id.saveEditingButton){

				startEditing();
			}
			else if(v.getId() ==  R.id.cancelEditingButton){
				finish();
			}
		}
	};

	/**
	 * The progress bar appears before any request and is hidden only by notifyUser or by
	 * finishing. An unchanged title skips the server check. For example, original "Cat" edited to
	 * "Cat" goes straight to updateMedia, while "Cats" is checked first.
	 */
	private void startEditing(){
		if(isUpdatable()){			
			mediaEditingProgress.setVisibility(View.VISIBLE);
			// Check if the title is associated with other media
			if( !edittingMedia.getTitle().equals(editTitle.getText().toString()) ){
				checkForDuplication("title");
			}
			else{
				updateMedia();
			}			
		}
		else{
			notifyUser(errorMsg);	
		}
	}
	/**
	 * Snapshots the three fields but checks only the title length: "ab" (2 characters) fails with
	 * the message, "abc" passes. Description and tags accept anything, including empty text.
	 */
	private boolean isUpdatable(){
		boolean isEdittable = true ;

		errorMsg = "";
		edittingTitle =  editTitle.getText().toString();
		edittingDescription = editDescription.getText().toString();
		edittingTags = editTag.getText().toString();

		if(edittingTitle.length() < 3 ){
			errorMsg = "Title must contain at least 3 characters"; 
		}

		if(!errorMsg.equals("")){
			isEdittable  		= false;
		}
		return isEdittable;
	}
	/**
	 * The description branch uses DESCRIPTION_CONNECTION_ID. The channel query value is picked by
	 * indexing channels with the media's site id, so a site id outside 0 to 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void checkForDuplication(String key){

		String value ; 
		int    requestID ;
		if(key == "title"){
			value = editTitle.getText().toString();
			requestID = TITLE_CONNECTION_ID ;
		}
		else{
			value = editDescription.getText().toString();
			requestID = DESCRIPTION_CONNECTION_ID;
		}
		String[] channels = new String[] {
				"",
				"viral",
				"cooking",
				"fighting",
				"gaming",
				"news",					
				"science",
				"technology" };
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key",key));
		params.add(new BasicNameValuePair("value",value));

		String url =  "https://rumble.com/api/Media/CheckDuplication?channel=" + channels[edittingMedia.getSiteId()] ;

		// The reply comes back to onHTTPRequestComplete carrying requestID, which decides how the
		// JSON is read.
		HTTPRequestAsyncTask request = new HTTPRequestAsyncTask(this,"POST",params,requestID);
		request.execute(url);
	}

	/**
	 * Can be called from request callbacks, so the dialog work is posted to the UI thread. Hiding
	 * the progress bar here lets the user correct the fields and press save again; the OK button
	 * only dismisses the dialog.
	 */
	private void notifyUser(final String message){
		runOnUiThread(new Runnable() {
			public void run() {
				mediaEditingProgress.setVisibility(View.GONE);
				AlertDialog alertDialog = new AlertDialog.Builder(MediaEdittingActivity.this).create();
				alertDialog.setTitle("Incorrect information");
				alertDialog.setMessage(message);				
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alertDialog.show();		
			}
		});		
	}
	private void updateMedia()
	{		
		// Site id, media id and api key travel in the query string; the edited text goes in the
		// POST body, together with a mobileEdit flag of "1".
		String url =	"https://rumble.com/account/content?a=edit" +
						"&sid="+edittingMedia.getSiteId() + 
						"&id="+edittingMedia.getMediaID() +
						"&apiKey="+edittingMedia.getApiKey();

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title" , editTitle.getText().toString() ));
		params.add(new BasicNameValuePair("description" , editDescription.getText().toString() ));
		params.add(new BasicNameValuePair("tags",editTag.getText().toString() ));
		params.add(new BasicNameValuePair("mobileEdit","1" ));			

		HTTPRequestAsyncTask request = new HTTPRequestAsyncTask(mListener, "POST", params,UPDATE_CONNECTION_ID);
		request.execute(url);

	}

	@Override
	public void onHTTPRequestComplete(InputStream data, int connectionId) {

		StringBuilder jsonBuilder = new StringBuilder();
		BufferedReader jsonReader = new BufferedReader(new InputStreamReader(data));
		String line = null;

		try{
			while ((line = jsonReader.readLine()) != null) {
				jsonBuilder.append(line);
			}
		}
		catch (IOException e) {
			e.printStackTrace();	
			onHTTPRequestError(e);
			return;
		}
		String jsonString = jsonBuilder.toString();

		try{
			if(connectionId == TITLE_CONNECTION_ID ){
				JSONObject o = new JSONObject(jsonString);
				String isDuplicate = o.getString("return");	
				if(isDuplicate.equals("1")){
					notifyUser("Title is already associated with other media");
				}
				else{	
					updateMedia(); 
				}
			}
			else if(connectionId == DESCRIPTION_CONNECTION_ID){
				JSONObject o = new JSONObject(jsonString);
				String isDuplicate = o.getString("return");					
				if(isDuplicate.equals("1")){ 
					notifyUser("Description is already associated with other media");
				}
				else{
					updateMedia(); 
				}
				
			}
			else if(connectionId == UPDATE_CONNECTION_ID){
				
				// This is a plain substring search over the raw text. If the "error" key is then
				// missing, getString throws and the catch shows the generic message.
				if(jsonString.indexOf("error") != -1){					
					JSONObject o = new JSONObject(jsonString);
					String error = o.getString("error");
					notifyUser(error);
				}else{
					
					// Successful in Updating Item, changing the info  locally							
					edittingMedia.setTitle(edittingTitle);
					edittingMedia.setDescription(edittingDescription);
					edittingMedia.setTags(edittingTags);

					getIntent().putExtra("edittingMedia", edittingMedia);					
					setResult(Activity.RESULT_OK,getIntent());
					finish();		
				}

			}
		} catch (Exception e){
			// Any JSON parse or missing-key failure above ends in the generic message; the finally
			// block closes the stream for every outcome of this block.
			e.printStackTrace();
			onHTTPRequestError(e);
		}
		finally{

			try {
				data.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}				
	}		
	@Override
	public void onHTTPRequestError(Exception e) {
		notifyUser("Something wrong. Please try again later.");
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Decodes a bitmap in the background through Utility.bitmapForURL(url, 800, 480). It holds the
	 * ImageView only weakly, so a pending download does not keep the view alive. A cancelled task
	 * passes null, which clears the image.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			return Utility.bitmapForURL(params[0], 800, 480);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			if (isCancelled())
				bitmap = null;

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();


				if (imageView != null) {

					imageView.setImageBitmap(bitmap);

				}

			}

		}

		public BitmapDownloaderTask(ImageView imageView) {

			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		private final WeakReference<ImageView> imageViewReference;

	}
}
