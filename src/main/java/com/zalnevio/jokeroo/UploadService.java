/*
 * Uploads one media file per start request on a background thread, then posts that file's metadata
 * as a form, showing progress and the result in a notification. onStartCommand forwards the
 * intent's bundle to ServiceHandler, whose single looper handles messages one at a time, so
 * uploads run one after another. handleMessage streams the file as a multipart POST and takes the
 * response body as the stored file name. On HTTP 200 it sends a second url-encoded POST that
 * carries that name with the title, description and other fields. The outcome, "OK" or "Error", is
 * shown through showNotification, and the start id is then released.
 */
package com.zalnevio.jokeroo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UploadService extends Service {	
    private NotificationManager mNM;    
    /**
     * The RemoteViews and builder are created on first use and reused for every later
     * notification.
     */
    private RemoteViews contentView;
    private PendingIntent contentIntent;
    private NotificationCompat.Builder builder;

    /**
     * Kept so onDestroy can quit it, which ends the worker thread and drops any uploads still
     * queued.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    
    @Override
    public void onCreate() {
        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // One background-priority thread runs the uploads one after another, off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start request becomes one message, and arg1 carries its startId so the handler can
        // stop the service once the latest request is done.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        // The bundle must hold the "UPLOAD_MEDIA" parcelable and the "channel" string that
        // handleMessage reads.
        msg.setData(intent.getBundleExtra("UPLOAD_BUNDLE"));
        mServiceHandler.sendMessage(msg);

        // If the process is killed, the service is not restarted until a new start request
        // arrives.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service only runs through start requests.
        return null;
    }
    
    @Override
    public void onDestroy() {
        mServiceLooper.quit();
    }
    
    @SuppressLint("HandlerLeak")
	private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	int startId = msg.arg1;
        	
        	// The millisecond clock truncated to int gives each upload its own notification id,
        	// and a negative truncation is flipped to positive.
        	int notificationId = (int)System.currentTimeMillis();
        	if(notificationId < 0){
        		notificationId *= -1;
        	}
        	
            Bundle bundle = msg.getData();
            
        	Media uploadMedia = bundle.getParcelable("UPLOAD_MEDIA");
        	String channel = bundle.getString("channel");
        	
        	String serverUrl = "https://rumble.com/upload.php?api=1.1";
        	String boundary = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        	
        	HttpURLConnection conn = null;
        	
        	// Starts at 1 and rises by one for each further 1% of the file written.
        	int percent = 1;
        	String returnMsg = "";
        	
        	File f = new File(uploadMedia.getFilePath());
        	int total = (int) f.length();
        	// Progress threshold in bytes. For example, a 1,000,000-byte file gives 10,000, so an
        	// update fires after each further 10,000 bytes.
        	int incVal = total/100;
        	
        	try
        	{        		
        		//***File Upload Request
        		String delimitStart = "\r\n--" + boundary + "\r\n";
        		String contDisp = "Content-Disposition: form-data; "+
    				"name=\"Filedata\"; " +
    			    "filename=\"" + uploadMedia.getFilePath() + "\"\r\n";
        		String contType = "Content-Type: application/octet-stream\r\n\r\n";
        		String delimitEnd = "\r\n--" + boundary + "--\r\n";
        		
        		URL url = new URL(serverUrl);
        		conn = (HttpURLConnection) url.openConnection();
        		conn.setDoOutput(true);
        		conn.setDoInput(true);
        		// Chunked mode with the default chunk length sends the body as it is written,
        		// without buffering it all or knowing its length up front.
        		conn.setChunkedStreamingMode(0);
        		conn.setUseCaches(false);
        		conn.setRequestMethod("POST");
        		conn.setRequestProperty("Connection", "Keep-Alive");
        		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
    	       	
        		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());    	
        		dos.writeBytes(delimitStart);
    	       	dos.writeBytes(contDisp);
    	       	dos.writeBytes(contType);    	       	
    	       	
    	       	BufferedInputStream finput = new BufferedInputStream(new FileInputStream(uploadMedia.getFilePath()));
    	    	int c;
    	    	    	       	
    	    	try {
    	       	while ((c = finput.read()) != -1)
    	        {
    	        	dos.write(c);
    	        	// dos.size counts every byte written, including the part headers. Once it
    	        	// passes the threshold, the current percent is shown and the threshold moves
    	        	// up by another 1%.
    	        	if (dos.size() > incVal)
    	        	{
    	        		showNotification(notificationId,percent,Integer.toString(percent)+"%",uploadMedia);
    	        		percent++;
    	        		incVal += total/100;
        	        	// Capped at 99 so the bar never shows 100% before the server replies. The
        	        	// final call then replaces the percent text with OK or Error.
        	        	if(percent >= 100)
        	        	{
        	        		percent = 99;
        	        	}
    	        	}
    	        }
    	    	} finally {
    	    		finput.close();
    	    	}
    	    	
    	    	dos.writeBytes(delimitEnd);
    	    	dos.flush();
    	    	dos.close();
    	       	
    	    	
    	       	//***Get the uploaded file name	
    	    	BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    			// Lines are joined without separators, and the whole body is used as the stored
    			// file name in the form below.
    			StringBuilder sb = new StringBuilder();
    			String line;
    			while ((line = in.readLine()) != null) {
    				sb.append(line);
    			}

    			in.close();
    			String storedFileName = sb.toString();
        		// On an error status, getInputStream above has already thrown, so the outer catch
        		// reports Error.
        		int serverResponseCode = conn.getResponseCode();	
        		
        		if(serverResponseCode == HttpURLConnection.HTTP_OK)
        		{
					//***Posting the query parameters to upload media     			
        			String folder = "video[]";
        			// Picture media sends the stored name under "pictures[]", and any other type
        			// under "video[]".
        			if(uploadMedia.getMediaType() == Utility.MEDIA_PICTURE)
        			{
        				folder = "pictures[]";
        			}					

	    			List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("title", uploadMedia.getTitle()));
					params.add(new BasicNameValuePair("description", uploadMedia.getDescription()));
					params.add(new BasicNameValuePair(folder, storedFileName));
					params.add(new BasicNameValuePair("terms", Integer.toString(1)));
					params.add(new BasicNameValuePair("featured", Integer.toString(uploadMedia.getPriceType())));
					params.add(new BasicNameValuePair("mobileUpload", Integer.toString(1)));					
					params.add(new BasicNameValuePair("rights", Integer.toString(1)));
					params.add(new BasicNameValuePair("price", Float.toString(uploadMedia.getContentPrice())));
					// The preparation fields are sent only when non-empty.
					if(uploadMedia.getPreparationTime() != null && uploadMedia.getPreparationTime().length() != 0){						
						params.add(new BasicNameValuePair("preptime", uploadMedia.getPreparationTime()));    					
    				}
    				if(uploadMedia.getPreparationUnit() != null && uploadMedia.getPreparationUnit().length() != 0){						
    					params.add(new BasicNameValuePair("prepunits", uploadMedia.getPreparationUnit()));    					
    				}
    				// Array keys are repeated once per entry in list order, so an empty list adds
    				// nothing.
    				if(uploadMedia.getIngredients().size() > 0)
    				{
    					for(int i = 0;i < uploadMedia.getIngredients().size();i++)
    					{
    						params.add(new BasicNameValuePair("ingred[]", uploadMedia.getIngredients().get(i)));
    					}
    				}
    				if(uploadMedia.getDirections().size() > 0)
    				{
    					for(int i = 0;i < uploadMedia.getDirections().size();i++)
    					{
    						params.add(new BasicNameValuePair("directions[]", uploadMedia.getDirections().get(i)));
    					}    					
    				}
	    			

    				URL formUrl = null;
    				serverUrl = "https://rumble.com/upload.php?api=1.1&form=0&channel=" + channel;
    				try {
						formUrl = new URL(serverUrl);						
					}
					catch (MalformedURLException e){						
						e.printStackTrace();
					}
					
    				final StringBuilder form = new StringBuilder();
    				final Iterator<NameValuePair> iterator = params.iterator();
    				NameValuePair pair;
    				while (iterator.hasNext()) {
    					pair = iterator.next();
    					String value = pair.getValue();
    					// Values are URL-encoded so user text cannot inject extra form fields
    					form.append(pair.getName()).append('=').append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
    					if (iterator.hasNext()) {
    						form.append('&');
    					}
    		        } 
    				// Names and URL-encoded values are ASCII, so this byte count is the exact
    				// length declared for fixed-length streaming below.
    				byte[] postBytes = form.toString().getBytes();
    				
					try{
						// Sets the process-wide default cookie handler that HttpURLConnection uses
						// for this and any later request.
						CookieHandler.setDefault(CookieManagerFactory.getInstance());
						// conn now refers to the form connection, which the finally block
						// disconnects.
						conn = (HttpURLConnection)formUrl.openConnection();
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setFixedLengthStreamingMode(postBytes.length);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");						
				
						// post the request
						final OutputStream out = conn.getOutputStream();
						out.write(postBytes);
						out.close();
		    
						// handle the response
						final int status = conn.getResponseCode();
						// A non-200 status becomes an IOException, which the catch below turns
						// into Error.
						if (status != HttpURLConnection.HTTP_OK){
							throw new IOException("Request failed with error code " + status);
						}
						
						//Fetch the response
    	    	    	BufferedReader response = new BufferedReader(new InputStreamReader(conn.getInputStream()));
    					StringBuilder responseBuilder = new StringBuilder();
    					String resLine;
    					while ((resLine = response.readLine()) != null) {
    						responseBuilder.append(resLine);
    					}

    					String responseText = responseBuilder.toString();    					
    					// Success is judged only by the marker "setSuccess" appearing anywhere in
    					// the body.
    					if(responseText.indexOf("setSuccess") != -1){    						
    						returnMsg = "OK";
        				}
        				else{
        					returnMsg = "Error";
        				}	    	       	
					}
					catch(IOException e){
						returnMsg = "Error";
						e.printStackTrace();
					}
        		}
        		else{
					returnMsg = "Error";
				}		
        	}
        	catch (MalformedURLException e) {
        		returnMsg = "Error";
        		e.printStackTrace();        		
			}
        	catch(Exception ex){
        		returnMsg = "Error";
        		ex.printStackTrace();
        	}
        	finally{
        		if(conn != null){
        			conn.disconnect();
        		}        		
        	}
        	
        	// This always runs with the last percent reached. Its status has no "%", so the
        	// notification stops being ongoing and can be dismissed.
        	showNotification(notificationId,percent,returnMsg,uploadMedia);
        	// Stops the service only if startId is the most recent one, so requests still queued
        	// keep it alive.
        	stopSelfResult(startId);
        }        
    }
    
    /**
     * Builds or refreshes one upload's notification. The same notificationId replaces the earlier
     * one, so each upload shows a single notification that updates in place.
     */
    private void showNotification(int notificationId,int progress,String status,Media uploadMedia) {	    	
    	// The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this,HomeFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags gives every notification an equivalent PendingIntent to the
        // home activity.
        contentIntent = PendingIntent.getActivity(this,0,intent,0);

    	//Create the custom notification layout once and fill in the media name, status and progress bar
    	if(contentView == null)
    	{
    		contentView = new RemoteViews(this.getPackageName(),R.layout.notification_progress);
    	}
        contentView.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        contentView.setTextViewText(R.id.title, uploadMedia.getTitle());
        contentView.setProgressBar(R.id.upload_progress, 100, progress, false);        
        //Show percentage in upload status
        contentView.setTextViewText(R.id.upload_status,status);        
        //Show file size
        contentView.setTextViewText(R.id.upload_size,uploadMedia.getFileSize());
        
        boolean isOngoing = false;
        //While the upload is in progress keep the notification ongoing
        if(status.indexOf("%") != -1){
        	isOngoing = true;
        } 

        if(builder == null)
        {
        	builder = new NotificationCompat.Builder(this);
        }
	    builder.setTicker("Goodio's uploading started");
	    builder.setOngoing(isOngoing);
	    builder.setContentIntent(contentIntent);
	    builder.setSmallIcon(R.drawable.ic_launcher);
        //If device api level is less than 11 set the when, content title and content text else set the contentview
		if(Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB){			
			builder.setWhen(System.currentTimeMillis());
			builder.setContentTitle(uploadMedia.getTitle());
			builder.setContentText(status);
		}
		else{
			builder.setContent(contentView);
		}
		Notification notification = builder.build();
	    // Send the notification.
		mNM.notify(notificationId, notification);
    }
}
