/*
 * Builds the side menu shown by a SlidingMenu: it inflates the menu layout, wires click listeners
 * on the channel rows and account items, and fills in the user's picture, name and email each time
 * it resumes. A click closes the menu and starts the matching activity with no transition, or
 * sends the user to the login splash when not logged in. Logout is confirmed in a dialog, then
 * clears the session, stored balance, saved credentials, user info and cookies. When no email is
 * known, a GET request runs and its JSON reply is shown on the UI thread through the
 * HTTPRequestListener callback.
 */
package com.zalnevio.jokeroo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SlidingMenuFragment extends Fragment implements HTTPRequestListener {

    /**
     * Root of the inflated menu layout; every view lookup in this class goes through it, so
     * onCreateView must have set it before onResume, the click handlers or the HTTP callback run.
     */
    private View fragmentView;
    /**
     * Set only through newInstance; it starts activities and is cast to Activity for transitions
     * and runOnUiThread, so it must be an Activity.
     */
    private Context mContext;
    private SlidingMenu mSlidingMenu;
        
    /**
     * Factory that hands the fragment its context and the SlidingMenu it lives in, both kept in
     * fields rather than in fragment arguments.
     */
    static SlidingMenuFragment newInstance(Context context, SlidingMenu slidingMenu) {

        SlidingMenuFragment smf = new SlidingMenuFragment();
        smf.setContext(context);
        smf.setSlidingMenu(slidingMenu);
        
        return smf;
    }

    private void setContext(Context c) {
    
        mContext = c;
    }

    private void setSlidingMenu(SlidingMenu sm) {
    
        mSlidingMenu = sm;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
        // The two init calls below look up children of this view, so they must run after
        // inflation.
        fragmentView = inflater.inflate(R.layout.slide_menu, null);
        
        initChannelPress();
        initMenuItemPress();
        
        return fragmentView;
    }
    
    @Override
    public void onResume() {
    
        super.onResume();
        
        // Runs on every resume rather than once, so the header reflects a login or logout that
        // happened while another activity was on top.
        initUserInfo();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Switches the SlidingMenu back to the content only when the menu is open, so a call with the
     * menu closed has no effect.
     */
    private void hideMenu() {
    
        if ( mSlidingMenu.isMenuShowing() == true ) {
            
            mSlidingMenu.showContent();
        }
    }

    private void initUserInfo() {
    
        // Does nothing if the user is not logged in yet.
        User user = User.getInstance();
        if (user.isLoggedIn())
        {
    	    ImageView picture = (ImageView) fragmentView.findViewById(R.id.menuUserPicture);
    	    picture.setImageBitmap(User.getInstance().getPicture());
    	        
    	    TextView name = (TextView) fragmentView.findViewById(R.id.menuUserName);
    	    // The full name is used only when both parts are present; for example a first name
    	    // with a null last name falls back to the username.
    	    if ( user.getFirstName() != null && user.getLastName() != null ) {
        
    	        name.setText(user.getFirstName() + " " + user.getLastName());
    	    } else {
        
    	        name.setText(user.getUsername() );
    	    }
    	    
    	    // A missing email starts a network fetch; the text is written later by
    	    // onHTTPRequestComplete, not here.
    	    if ( user.getEmail() == null ) {
        
    	        loadEmail();
    	    } else {
        
    	    	TextView emailTextView = (TextView) fragmentView.findViewById(R.id.menuUserEmail);
    	    	emailTextView.setText(user.getEmail() );
    	    }
        }
    }
    
    /**
     * All seven channel rows share one listener, which tells them apart by their tag rather than
     * their id.
     */
    private void initChannelPress() {
    
        RelativeLayout jokerooChannel = (RelativeLayout) fragmentView.findViewById(R.id.jokerooChannel);
        RelativeLayout mmacombatChannel = (RelativeLayout) fragmentView.findViewById(R.id.mmacombatChannel);
        RelativeLayout bethecookChannel = (RelativeLayout) fragmentView.findViewById(R.id.bethecookChannel);
        RelativeLayout gameMonitorChannel = (RelativeLayout) fragmentView.findViewById(R.id.gameMonitorChannel);
        RelativeLayout newsChannel = (RelativeLayout) fragmentView.findViewById(R.id.newsChannel);
        RelativeLayout scienceChannel = (RelativeLayout) fragmentView.findViewById(R.id.scienceChannel);
        RelativeLayout technologyChannel = (RelativeLayout) fragmentView.findViewById(R.id.technologyChannel);
        
        jokerooChannel.setOnClickListener(channelPressed);
        mmacombatChannel.setOnClickListener(channelPressed);
        bethecookChannel.setOnClickListener(channelPressed);
        gameMonitorChannel.setOnClickListener(channelPressed);
        newsChannel.setOnClickListener(channelPressed);
        scienceChannel.setOnClickListener(channelPressed);
        technologyChannel.setOnClickListener(channelPressed);
    }
    
    private void initMenuItemPress() {
    
        LinearLayout mediaItem = (LinearLayout) fragmentView.findViewById(R.id.mediaItem);
        LinearLayout balanceItem = (LinearLayout) fragmentView.findViewById(R.id.balanceItem);
        LinearLayout profileItem = (LinearLayout) fragmentView.findViewById(R.id.profileItem);
        LinearLayout logoutItem = (LinearLayout) fragmentView.findViewById(R.id.logoutItem);
        LinearLayout namePictureItem = (LinearLayout) fragmentView.findViewById(R.id.namePictureItem);
        LinearLayout notificationItem = (LinearLayout) fragmentView.findViewById(R.id.notificationItem);
        
        mediaItem.setOnClickListener(menuClicked);
        balanceItem.setOnClickListener(menuClicked);
        profileItem.setOnClickListener(menuClicked);
        logoutItem.setOnClickListener(menuClicked);
        namePictureItem.setOnClickListener(menuClicked);
        notificationItem.setOnClickListener(menuClicked);
    }
    
    View.OnClickListener channelPressed = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        
            Intent intent = new Intent();
            intent.setClass(mContext, HomeFragmentActivity.class);
            
            // The row's tag must be a String holding an integer; it becomes the "position" extra,
            // and a non-numeric tag makes parseInt throw NumberFormatException.
            intent.putExtra("position", Integer.parseInt( (String) v.getTag() ) );
            
            hideMenu();
            
            // CLEAR_TOP with SINGLE_TOP reuses an existing HomeFragmentActivity on the back stack,
            // removing activities above it, instead of stacking a new copy; the zero transition
            // then suppresses the switch animation.
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            mContext.startActivity(intent);
            ((Activity) mContext).overridePendingTransition(0, 0);
        }
    };
    
    View.OnClickListener menuClicked = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        
            // Final so the logout dialog's OK callback can still set its class after this onClick
            // has returned.
            final Intent intent = new Intent();
        	
            if ( v.getId() == R.id.mediaItem ) {
                intent.setClass(mContext, UserMediaListActivity.class);
            } else if ( v.getId() == R.id.balanceItem ) {
                intent.setClass(mContext, BalanceFragmentActivity.class);
            } else if ( v.getId() == R.id.profileItem || v.getId() == R.id.namePictureItem ) {
                intent.setClass(mContext, ProfileFragmentActivity.class);
            } else if ( v.getId() == R.id.notificationItem ) {
            	
            	// Fragment-based settings on Honeycomb and later, the old settings activity otherwise
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            		intent.setClass(mContext, SettingsFragmentActivity.class);
            	else
            		intent.setClass(mContext, SettingsActivity.class);
            } else if ( v.getId() == R.id.logoutItem ) {
                
                // Logout only shows the dialog here; the actual logout and the jump to the login
                // splash run in the OK callback, and Cancel just dismisses it.
                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                alertDialog.setTitle("Logging out?");
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    
                        dialog.cancel();
                    }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                    
                            hideMenu();
                            logout();
                            intent.setClass(mContext, LoginSplashActivity.class);
                            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP	);
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(0, 0);
                        }
                    });
                    
                    alertDialog.show();
            }
            
        	try
        	{
	            // The logout item is skipped because its navigation waits on the dialog instead.
	            if(v.getId() != R.id.logoutItem){
		            hideMenu();
		            
		            // if the user is not logged in while clicking the menu, go back to the login page
			        User user = User.getInstance();
		            if (!user.isLoggedIn())
		            {
		            	Intent i = new Intent(getActivity(), LoginSplashActivity.class);
		            	// A user who is not logged in goes to the login splash with request code
		            	// 1, and the intent chosen above is dropped.
		            	startActivityForResult(i, 1);
		        	}
		            else {
			            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
			            mContext.startActivity(intent);
			            ((Activity) mContext).overridePendingTransition(0, 0);
		            }
	            }
        	}
        	catch (Exception e)
        	{
        		// Any exception while starting an activity is only logged, so the user stays on
        		// the current screen.
        		e.printStackTrace();
        	}
        }
    };
    
    /**
     * Tears down the local login state; the OK callback starts the login splash right after this
     * returns, so all clearing happens before that screen opens.
     */
    private void logout() {
    
        Session session = Session.getActiveSession();
        
        // Only an open session is closed; a missing or already closed session is left alone.
        if ( session != null && session.isClosed() == false ) {
        
            session.closeAndClearTokenInformation(); //clear our facebook session
        }
        
        // commit writes synchronously, so the zeroed balance is on disk
        // before the login screen opens.
        SharedPreferences prefs = mContext.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("user_balance", 0.0f);
        editor.commit();
        
        // Empty strings overwrite the saved credentials rather than removing the keys.
        Utility.writePreferences(mContext, "goodioUsername", "");
        Utility.writePreferences(mContext, "goodioPassword", "");
        
        User.getInstance().clearInfo();
        
        CookieManagerFactory.resetCookieManager();
    }
    
    private void loadEmail() {
    
        String url = "https://media-site.example/rest.php?profileInfo=1";
    
        // The empty list is the GET request's parameter list; connection id 1 is passed along but
        // onHTTPRequestComplete does not check it.
        HTTPRequestAsyncTask request = new HTTPRequestAsyncTask(this, "GET", new ArrayList<>(0), 1);
        request.execute(url);
    }

    @Override
    public void onHTTPRequestComplete(InputStream inputStream, int connectionId) {
    
        // Lines are joined without separators, which does not affect JSON parsing; a read error is
        // only logged and whatever was read so far is still parsed.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        
        StringBuilder sb = new StringBuilder();
        String line;
        
        try {
        
            while ( (line = br.readLine() ) != null ) {
        
                sb.append(line);
            }
        } catch ( IOException e ) {
        
            e.printStackTrace();
        }
        
        final String response = sb.toString();
        
        try {
        
            // A body that is not a JSON object throws here and lands in the outer catch, so
            // nothing is shown; the UI update is posted with runOnUiThread so the TextView is
            // changed on the UI thread.
            final JSONObject profile = new JSONObject(response);
            
            ((Activity) mContext).runOnUiThread(new Runnable() {
            
                @Override
                public void run() {
            
                    try {
            
                        TextView emailTextView = (TextView) fragmentView.findViewById(R.id.menuUserEmail);
                        // A reply without an "email" key makes getString throw JSONException,
                        // which is logged and leaves the field unchanged.
                        emailTextView.setText( profile.getString("email") );
                    } catch (JSONException e) {
            
                        e.printStackTrace();
                    }
                }
            });
        } catch ( Exception e ) {
        
            e.printStackTrace();
        } finally {
        
            try {
            
                // Closing in finally releases the stream whether parsing succeeded or not.
                inputStream.close();
            } catch (IOException e) {
            
               e.printStackTrace();
            }
        }
    }

    /**
     * Request failures are ignored, leaving the email field with its current text.
     */
    @Override
    public void onHTTPRequestError(Exception e) {
    
    
    }
}
