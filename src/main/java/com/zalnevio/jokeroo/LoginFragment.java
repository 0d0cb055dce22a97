/*
 * Runs the sign-in screen: a Facebook login, a Facebook-linked registration, and a
 * username/password login and registration against the app's server. Button listeners set up in
 * initInputControls start each flow. Each flow then runs as a chain of HTTPRequestAsyncTask calls
 * whose results all return to onHTTPRequestComplete, where the integer connection id picks the
 * next step. Form values are copied into fields before a request is sent, because later steps read
 * those fields rather than the form. A successful flow ends by setting RESULT_OK and finishing the
 * host activity, and most failures show a dialog through notifyUser.
 */
package com.zalnevio.jokeroo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.tapjoy.TapjoyConnect;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Acts as its own HTTPRequestListener, so every request started on this screen reports back to
 * onHTTPRequestComplete or onHTTPRequestError.
 */
public class LoginFragment extends SherlockFragment implements HTTPRequestListener {
	
	/**
	 * Connection ids tag each asynchronous request so that onHTTPRequestComplete can tell which
	 * response it is handling, so each id must stay distinct from the others below.
	 */
	private static final int RUMBLE_LOGIN_CONNECTION_ID = 1;
	/**
	 * Holds this fragment so that anonymous listeners and runnables, where this would mean the
	 * inner object, can pass the fragment as the request listener.
	 */
	private HTTPRequestListener mListener;
	private RelativeLayout loginLayout;
	private LinearLayout registerLayout, loginGoodioLayout, registerNormalLayout;
	private Button loginWithFacebook, finishButton, skipLoginButton,loginWithGoodio, loginGoodioButton, regGoodioButton, registerNormalButton;
	private View rootView;
	private RadioButton onRadioButton;
	private EditText username, password, emailAddress, regGoodioUsername, regGoodioPassword,regGoodioEmail;
	private ProgressBar registerProgressBar, normalRegisterProgressBar;
	private TextView regAgreeLink, regGoodioAgreeLink;
	/**
	 * fbId and fbEmail come from the Graph me request. fbEmail starts empty so it is never null
	 * when written into the email field. fbGoodioUsername is the cleaned username from the
	 * Facebook registration form.
	 */
	private String fbId, fbEmail = "", fbGoodioUsername;
	private static final int REGISTER_CONNECTION_ID = 2;
	private static final int CHECK_USERNAME_CONNECTION_ID = 3;
	private static final int GUS_RUMBLE_LOGIN_CONNECTION = 4;
	private static final int NORMAL_RUMBLE_LOGIN_CONNECTION = 5;
	private static final int CHECK_EMAIL_CONNECTION_ID = 6;
	private static final int CHECK_GOODIO_USERNAME_CONNECTION_ID = 7;
	private static final int CHECK_GOODIO_EMAIL_CONNECTION_ID = 8;
	private static final int NORMAL_REGISTER_CONNECTION_ID = 9;
	  /**
	   * One shared callback instance, so onStart and onStop add and remove the same object.
	   */
	  Session.StatusCallback statusCallback = new SessionStatusCallback();
	  /**
	   * isLoggedInRumble is set by the Facebook login response and is checked after every dispatch
	   * in onHTTPRequestComplete. isNotified keeps a second login error dialog from opening while
	   * one is already showing.
	   */
	  private boolean isLoggedInRumble,isNormalLoggedInRumble, isNotified;
	  /**
	   * goodioUsername and goodioPassword carry the credentials through the two-step password
	   * login. The normalGoodio pair holds the registration form values until the server confirms
	   * the account.
	   */
	  private String goodioUsername, goodioPassword, errorLogin = "", normalGoodioUsername, normalGoodioPassword;
	  

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
	  // The view must exist before initInputControls runs, because it looks up every widget in
	  // rootView.
	  rootView = inflater.inflate(R.layout.login_fragment, container, false);
	  initInputControls();
      // A new Facebook session becomes the active one each time the view is built, and all other
      // methods reach it through Session.getActiveSession().
      Session.setActiveSession(new Session(getActivity()));  

      return rootView;
	}

	@Override
	public void onResume() 
	{
		super.onResume();
       
       // Without a network connection the screen closes at once, and passing 0, 0 suppresses the
       // exit animation.
       if (!Utility.hasConnection(getActivity()))
		 {
			getActivity().finish();
			getActivity().overridePendingTransition(0, 0);
		 }
	}

		@Override
		public void onStart() {
		    super.onStart();
		    // Adding the callback here and removing it in onStop means session changes are
		    // delivered only while the fragment is started.
		    Session.getActiveSession().addCallback(statusCallback);
		}

		@Override
		public void onStop() {
		    super.onStop();
		    Session.getActiveSession().removeCallback(statusCallback);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);
		    // Hands the Facebook login result to the session so it can change state and fire
		    // statusCallback. If the session is still not open afterwards, the login was not
		    // completed and the screen is closed.
		    Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
            if (Session.getActiveSession().isOpened() == false)
            {
            	getActivity().finish();
				getActivity().overridePendingTransition(0, 0);
            }
		}
	
	private void initInputControls()
	{
		// Set first because the click listeners below use mListener when they build requests.
		mListener = this;
		username = (EditText) rootView.findViewById(R.id.username);
		password = (EditText) rootView.findViewById(R.id.password);
		emailAddress = (EditText) rootView.findViewById(R.id.email);
		registerLayout = (LinearLayout) rootView.findViewById(R.id.registerLayout);
		loginLayout = (RelativeLayout) rootView.findViewById(R.id.loginLayout);
		loginGoodioLayout = (LinearLayout) rootView.findViewById(R.id.loginGoodioLayout);
		registerProgressBar = (ProgressBar) rootView.findViewById(R.id.registerGoodioProgress);
		onRadioButton = (RadioButton) rootView.findViewById(R.id.on);
		regAgreeLink = (TextView) rootView.findViewById(R.id.regAgreeLink);
		// LinkMovementMethod makes the anchor in the HTML text respond to taps.
		regAgreeLink.setMovementMethod(LinkMovementMethod.getInstance());
		regAgreeLink.setText(Html.fromHtml("You agree to all our <a href='http://service.example/s/terms.html'>Terms &amp; Conditions</a>"));
		finishButton = (Button) rootView.findViewById(R.id.finishButton);
		finishButton.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				// The spinner is shown before validation runs, and notifyUser hides it again if a
				// check fails.
				registerProgressBar.setVisibility(View.VISIBLE);
				clearKeyboard();
				registerUser();
			}
		});
		
		loginWithFacebook = (Button) rootView.findViewById(R.id.loginWithFacebook);
		loginWithFacebook.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View view) 
			{
				((Button) view).setEnabled(false);
				onClickLogin();
			}
		});
		
		loginWithGoodio = (Button) rootView.findViewById(R.id.loginWithGoodio);
		loginWithGoodio.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				loginLayout.setVisibility(View.GONE);
				registerLayout.setVisibility(View.GONE);
				// registerNormalLayout is assigned further down. This works because the listener
				// reads it only at click time, after initInputControls has finished.
				registerNormalLayout.setVisibility(View.GONE);
				loginGoodioLayout.setVisibility(View.VISIBLE);
			}
		});
		
		loginGoodioButton = (Button) rootView.findViewById(R.id.loginGoodioButton);
		// mLoginListener is a field initializer, so it already exists when this line runs.
		loginGoodioButton.setOnClickListener(mLoginListener);
		registerNormalLayout = (LinearLayout) rootView.findViewById(R.id.registerNormalLayout);
		regGoodioUsername = (EditText) rootView.findViewById(R.id.regGoodioUsername);
		regGoodioPassword = (EditText) rootView.findViewById(R.id.regGoodioPassword);
		regGoodioEmail = (EditText) rootView.findViewById(R.id.regGoodioEmail);
		regGoodioButton = (Button) rootView.findViewById(R.id.regGoodioButton);
		regGoodioButton.setOnClickListener(new View.OnClickListener() { 
			
			public void onClick(View v) {
				// normalRegisterProgressBar is assigned below this listener but is only read when
				// the button is clicked.
				normalRegisterProgressBar.setVisibility(View.VISIBLE);
				clearKeyboard();
				normalRegistration();
			}
		});
		
		regGoodioAgreeLink = (TextView) rootView.findViewById(R.id.regGoodioAgreeLink);
		regGoodioAgreeLink.setMovementMethod(LinkMovementMethod.getInstance());
		regGoodioAgreeLink.setText(Html.fromHtml("You agree to all our <a href='http://www.portal.example/s/terms.html'>Terms &amp; Conditions</a>"));
		normalRegisterProgressBar = (ProgressBar) rootView.findViewById(R.id.regGoodioProgress);
		
		skipLoginButton = (Button) rootView.findViewById(R.id.skipButton);
		skipLoginButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				// Closes the screen without calling setResult, so the caller does not receive
				// RESULT_OK.
				getActivity().finish();
				getActivity().overridePendingTransition(0, 0);
			}
		});
		
		registerNormalButton = (Button) rootView.findViewById(R.id.registerNormalButton);
		registerNormalButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) 
			{
				// Only one of the four panels is visible at a time, so each switching listener
				// hides the other three.
				loginLayout.setVisibility(View.GONE);
				registerLayout.setVisibility(View.GONE);
				loginGoodioLayout.setVisibility(View.GONE);
				registerNormalLayout.setVisibility(View.VISIBLE);
			}
		});
       
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
	    super.onSaveInstanceState(outState);
	    Session session = Session.getActiveSession();
	    // Stores the session's state in the bundle so it can be restored along with the fragment.
	    Session.saveSession(session, outState);
	}
		
	private void onClickLogin() 
	{
	    Session session = Session.getActiveSession();
	    // A session that is neither opened nor closed is still in its created state and can be
	    // opened here with the email permission. Any other state goes to openActiveSession, which
	    // opens a new active session with the login UI allowed.
	    if (session != null && !session.isOpened() && !session.isClosed())
	    {
	    	rootView.findViewById(R.id.loginProgress).setVisibility(ProgressBar.VISIBLE);
	        Session.OpenRequest openRequest = new Session.OpenRequest(this);
	        // The email permission is what lets the me request in loginGoodio return an email
	        // field.
	        openRequest.setPermissions(Arrays.asList("email"));
	        session.openForRead(openRequest.setCallback(statusCallback));
	     }
	     else 
	     {
	    	 Session.openActiveSession(getActivity(), true, statusCallback);
	     }
	}
	
	
	   /**
	    * Reacts only to sessions that are open, and ignores other states including errors. A login
	    * that does not complete is handled in onActivityResult instead.
	    */
	   private class SessionStatusCallback implements Session.StatusCallback {
		 
	        public void call(Session session, SessionState state, Exception exception) 
	        {
	        	if (session != null)
	        	{
	        		if (session.isOpened()) 
	        		{
	        			loginGoodio();
	        		} 
	        	}
	        }
	    }
	   
	   /**
	    * Fetches the Facebook user with a Graph me request and stores the name and email in the
	    * User singleton. It then asks the app server whether this Facebook id has an account, and
	    * the answer arrives under RUMBLE_LOGIN_CONNECTION_ID.
	    */
	   private void loginGoodio()
	   {
		   final Session session = Session.getActiveSession();
	   	   Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
	       {
	         
	           public void onCompleted(GraphUser user, Response response){
	                 if (user != null) {
	             	    fbId = user.getId();
	             	    // The email is read from the raw JSON with optString, which gives an empty
	             	    // string rather than throwing when the user shared no email.
	             	    JSONObject graphResponse = response
	                            .getGraphObject()
	                            .getInnerJSONObject();
	                    try {
			                   User gUser = User.getInstance();
			                   gUser.setEmail(graphResponse.optString("email"));
			                   fbEmail = graphResponse.optString("email");
						       gUser.setFirstName(user.getFirstName());
							   gUser.setLastName(user.getLastName());
								
							   String accessToken = session.getAccessToken();
								
							   final String loginUrl = "https://service.example/api/User/LoginFacebook?m_user_id=" + fbId + "&m_access_token=" + accessToken;
								
							   // The email field is a view, so it is filled on the UI thread, and
							   // the login request is started from there as well.
							   getActivity().runOnUiThread(new Runnable()
		                        {
		                            public void run() 
		                            {
				                            emailAddress.setText(fbEmail);
											new HTTPRequestAsyncTask(mListener, 
																	 "GET", 
																	 new ArrayList<NameValuePair>(0), 
																	 RUMBLE_LOGIN_CONNECTION_ID).execute(loginUrl);
				
				                        
		                            }
		                        });
							} 
	                        catch(NullPointerException ne)
	                        {
	                        	ne.printStackTrace();
	                        }
			                   
			                   
		             } 
	                 else {
	            	     // A null user means the me request returned no profile, so the screen is
	            	     // closed.
	            	     getActivity().finish();
						 getActivity().overridePendingTransition(0, 0);
	                 }
	               
	           }
	       });
	   	 // The request runs asynchronously, and onCompleted above receives its result.
	   	 Request.executeBatchAsync(request);
	   }
	   
	   private void registerUser()
	   {
		  
           // The server's username check is made only after the local form checks pass.
           if (isRegisterable())
           {
        	  checkUsernameAvailability();
           }
	   }
	   
	   /**
	    * Runs the local checks in order and reports only the first failure. For example, the
	    * username " a b " becomes "ab", which has fewer than 3 characters, so the email and terms
	    * checks are never reached. No password is checked in this path.
	    */
	   private boolean isRegisterable()
	   {
		   boolean flag = true;
		   String msg = "";
		   fbGoodioUsername= username.getText().toString().trim();
           // The \s pattern removes every whitespace character, not only those at the ends, so "jo
           // e" is sent as "joe".
           fbGoodioUsername = fbGoodioUsername.replaceAll("\\s", ""); 
		   String email = emailAddress.getText().toString();
		   boolean isTermChecked = ((CheckBox) rootView.findViewById(R.id.regAgreeCheckBox)).isChecked();
		   
		   if (fbGoodioUsername.length() < 3) 
           {
        	   msg = "Username must be at least 3 characters";
           }
		   else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) 
           {
        	   msg = "Please provide a valid email";
           }
		   else if (!isTermChecked) 
           {
        	   msg = "You must agree to all our Terms & Conditions";
           }
		   
		   if (!msg.equals(""))
		   {
			   flag = false;
			   notifyUser(msg);
		   }
			   
		   return flag;
	   }
	   
	   private void checkUsernameAvailability()
	   {
		 // The answer comes back under CHECK_USERNAME_CONNECTION_ID, and only an available name
		 // goes on to doRegister.
		 ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	     params.add(new BasicNameValuePair("check_username", fbGoodioUsername));
	     String url = "http://service.example/register.php?a=check_username";
	     HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(this, 
				   		 										  "POST", 
				   		 										  params, 
				   		 										  CHECK_USERNAME_CONNECTION_ID);
	     task.execute(url);
	   }
	   
	   /**
	    * Sends the Facebook-linked registration, combining the form values with fbId and the
	    * session's access token. fbId is already set at this point, because the register panel is
	    * shown only after loginGoodio's login response.
	    */
	   private void doRegister()
	   {
		  
		  Session session = Session.getActiveSession();
		  String fbPost;
		  if (onRadioButton.isChecked()) 
          {
            fbPost = "1";
          } 
          else 
          {
            fbPost = "0";
          }
		  
          ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
          params.add(new BasicNameValuePair("username", fbGoodioUsername));
          params.add(new BasicNameValuePair("password", password.getText().toString()));
          params.add(new BasicNameValuePair("email", emailAddress.getText().toString()));
          params.add(new BasicNameValuePair("fbPost", fbPost));
          params.add(new BasicNameValuePair("referrer", ""));
          params.add(new BasicNameValuePair("m_user_id", fbId));
          params.add(new BasicNameValuePair("m_access_token", session.getAccessToken()));
          params.add(new BasicNameValuePair("m_app_id", "YOUR_FACEBOOK_APP_ID"));
          // An unchecked newsletter box is sent here as "0", while doNormalRegistration sends an
          // empty string instead.
          String newsletter = ((CheckBox) rootView.findViewById(R.id.newsletterCheckBox)).isChecked() ? "1" : "0";
          params.add(new BasicNameValuePair("newsletter", newsletter));
          params.add(new BasicNameValuePair("terms", "1"));
          String url = "https://service.example/register.php?a=facebook";
          HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(this, 
			 										      "POST", 
			 										      params, 
			 										      REGISTER_CONNECTION_ID);
           task.execute(url);
	   }
	   
	   /**
	    * Central dispatcher for every request: the whole body is read first, and then the
	    * connection id picks the step. Lines are joined without separators, so a body split over
	    * several lines is matched as one string. If reading fails part-way, the text read so far
	    * is still dispatched.
	    */
	   public void onHTTPRequestComplete(InputStream inputStream, int connectionId) 
	   {
		    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		    StringBuilder sb = new StringBuilder();
		    String line;
		    try 
		    {
		      while ((line = br.readLine()) != null) 
		      {
		        sb.append(line);
		      }
		    } 
		    catch (IOException e1) 
		    {
			   e1.printStackTrace();
		    }
		    final String response = sb.toString();
		    try 
		    {
		      inputStream.close();
		    } 
		    catch (IOException e1) {
		      e1.printStackTrace();
		    }
		    
		    if (connectionId == RUMBLE_LOGIN_CONNECTION_ID)
		    {
			      try 
			      {
				    	
			           // The check is a plain substring match on the JSON text. A userid of -1
			           // means no account exists for this Facebook id, so the Facebook
			           // registration panel is shown instead of logging in.
			           if(response.indexOf("userid\":-1") != -1) /*user is not registered*/
			           {
			        	   getActivity().runOnUiThread(new Runnable() 
			        	   {
		                        public void run() 
		                        {
		                        	loginLayout.setVisibility(View.GONE);
		                        	loginGoodioLayout.setVisibility(View.GONE);
				                	registerLayout.setVisibility(View.VISIBLE);
		                        }
		                   });
			           }
			           else
			           {
			        	   // Finishing the login is deferred to the isLoggedInRumble block after
			        	   // the dispatch chain.
			        	   isLoggedInRumble = true;
			           }
			      }
			      catch(Exception e)
			      {
			    	  e.printStackTrace();
			    	  if (getActivity() != null)
			    	  {
					    	getActivity().finish();
					    	getActivity().overridePendingTransition(0, 0);
			    	  }
			      }
		       
		    }
		    else if (connectionId == REGISTER_CONNECTION_ID)
		    {
		    	try 
		        {
		    		  // Success is detected by the substring success:1 anywhere in the body.
		    		  if(response.indexOf("success:1") != -1) 
		    		  {

		    			  TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
		    			  finishLoggingIn(response);
		    			  getActivity().setResult(Activity.RESULT_OK);
		    	          getActivity().finish();
		        	  }
		        	  else
		        	  {
		        		  
		        		  	String msg = "";
		        		  	// On failure, every quoted string that does not begin with username,
		        		  	// email or a colon becomes one line of the dialog. For the body
		        		  	// {"username":"Taken"}, the lookahead skips the key, the colon case
		        		  	// skips the ":" between the quotes, and msg becomes "Taken." followed
		        		  	// by a newline.
		        		  	Matcher m = Pattern.compile("\"((?!(username|email|:)).+?)\"").matcher(response);
		    				while (m.find()) 
		    		        {
		    					msg += m.group(1) + ".\n";			
		    		        }
		        		  	notifyUser(msg);
		        	  } 
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        	if (getActivity() != null)
			    	  {
					    	getActivity().finish();
					    	getActivity().overridePendingTransition(0, 0);
			    	  }
		        }
		    }
		    else if (connectionId == CHECK_USERNAME_CONNECTION_ID)
		    {

		    	try
		        {
		    		 // Any body that does not contain NOT_ counts as available, including an empty
		    		 // body.
		    		 if(response.indexOf("NOT_") == -1) 
		    		 {
		    			 doRegister();
		              }
		    		 else
		    		 {
		    			 String msg = "Username is not available, please choose another one";
		                 notifyUser(msg);
		    		 }
		    	}
				catch(Exception e)
			    {
						e.printStackTrace();
			    }
		    }
		    else if (connectionId == CHECK_EMAIL_CONNECTION_ID)
		    {
		    	try
		        {
		    		 if(response.indexOf("NOT_") == -1) 
		    		 {
		    			 doRegister();
		              }
		    		 else
		    		 {
		    			 String msg = "Email is already in use";
		                 notifyUser(msg);
		    		 }
		    	}
				catch(Exception e)
			    {
						e.printStackTrace();
			    }
		    }
		    else if (connectionId == CHECK_GOODIO_USERNAME_CONNECTION_ID)
		    {
		    	try
		        {
		    		 // Normal registration checks the username, then the email, then registers,
		    		 // and each step starts only from the previous step's response.
		    		 if(response.indexOf("NOT_") == -1) 
		    		 {
		    			 checkGoodioEmailAvailability();
		              }
		    		 else
		    		 {
		    			 String msg = "Username is not available, please choose another one";
		                 notifyUser(msg);
		    		 }
		    	}
				catch(Exception e)
			    {
						e.printStackTrace();
			    }
		    }
		    else if (connectionId == CHECK_GOODIO_EMAIL_CONNECTION_ID)
		    {
		    	try
		        {
		    		 if(response.indexOf("NOT_") == -1) 
		    		 {
		    			 doNormalRegistration();
		              }
		    		 else
		    		 {
		    			 String msg = "Email is already in use";
		                 notifyUser(msg);
		    		 }
		    	}
				catch(Exception e)
			    {
						e.printStackTrace();
			    }
		    }
		    else if (connectionId == NORMAL_REGISTER_CONNECTION_ID)
		    {
		    	try 
		        {
		    		  if(response.indexOf("success:1") != -1) 
		    		  {
		    			  // The registration values are copied into the login fields, because
		    			  // normalLoginGoodio and the later login steps read goodioUsername and
		    			  // goodioPassword.
		    			  goodioUsername = normalGoodioUsername;
		    			  goodioPassword = normalGoodioPassword;
		    			  normalLoginGoodio(goodioUsername, goodioPassword);
		    			  TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
		        	  }
		        	  else
		        	  {
		        		  String msg = "An error occured. Please try again later.";
		        		  notifyUser(msg);
		        	  }
		    	}
				catch(Exception e)
			    {
						e.printStackTrace();
			    }
		    }
		    else if (connectionId == GUS_RUMBLE_LOGIN_CONNECTION)
		    {

		    	// This is the second step of the password login: the body of the first GET is used
		    	// as the salt for the stretched hash, and only that hash is posted as p.
		    	String url = "https://service.example/login.php";
		    	try
		        {
		    		 // hash the password with the value returned by the server
		    		 String hashStretched = Utility.calculateHashStretched(response, goodioPassword);
		    		 ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		             params.add(new BasicNameValuePair("u", goodioUsername));
		             params.add(new BasicNameValuePair("p", hashStretched));
		             new HTTPRequestAsyncTask(mListener, "POST", params, NORMAL_RUMBLE_LOGIN_CONNECTION).execute(url);   
		    	}
				catch(Exception e)
			    {
						e.printStackTrace();
			    }
		    }
		    else if (connectionId == NORMAL_RUMBLE_LOGIN_CONNECTION) 
		    {
		    	
		    		try
		        	{
		    	       // A body without success":1 is treated as bad credentials and sets
		    	       // errorLogin, which is shown below.
		    	       if(response.indexOf("success\":1") != -1) 
		    	       {
		    		       isNormalLoggedInRumble = true;
		    	       }
		    	       else
		    	       {
		    	    	   errorLogin = "The username or password you entered is incorrect.";
		    	       }
		           }
		    	   catch(Exception e)
			       {
						e.printStackTrace();
			       }
		           if (isNormalLoggedInRumble)
		           {
		        	   try
				       {  
		        		   Utility.writePreferences(getActivity(), "goodioUsername", goodioUsername);
		    	    	   // only a one-way hash of the password is stored, never the password itself
		    		       String p = Utility.calculateHashStretched(goodioUsername, goodioPassword);
		    		       Utility.writePreferences(getActivity(), "goodioPassword", p);
		    		       User u = User.getInstance();
		    		       u.setLoggedIn(true);
		    		       u.setUsername(goodioUsername);
		    		       Utility.getProfilePicture(getActivity());
		        		   getActivity().setResult(Activity.RESULT_OK);
					       getActivity().finish();
				       }
				       catch(Exception e)
				       {
							e.printStackTrace();
				       }
		    	   }
		           else
		           {
		        	   // The dialog is shown only when a failure message was set. isNotified is
		        	   // cleared only by the dialog's OK button, so repeated failures show a
		        	   // single dialog.
		        	   if (!errorLogin.equals("") && !isNotified)
				       {
		        		   isNotified = true;
		        		   notifyUser(errorLogin);
				       }
		           }
		    }
		    // Checked after every branch. Once the Facebook login sets the flag, this saves the
		    // response through finishLoggingIn and closes the screen with RESULT_OK.
		    if (isLoggedInRumble)
		    {
		    	try 
		   	 	{
		    		 finishLoggingIn(response);
				     getActivity().setResult(Activity.RESULT_OK);
				     getActivity().finish();
		   	 	}
				catch(Exception e)
			    {
					e.printStackTrace();
			    }
		    }
		   }	 
		
	   /**
	    * Can be called from any thread, because the dialog is built on the UI thread. It also
	    * hides both registration spinners so a failed step leaves no progress bar running, and the
	    * login spinner is hidden when OK is pressed.
	    */
	   private void notifyUser(final String msg)
	   {
		   
		   try
	       {	  
				getActivity().runOnUiThread(new Runnable() {
	                public void run() 
	                {
	                	registerProgressBar.setVisibility(View.GONE);
						normalRegisterProgressBar.setVisibility(View.GONE);
		                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
								.setMessage(msg)
							        	.setCancelable(false)
							        	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							            		public void onClick(DialogInterface dialog, int id) {
										        rootView.findViewById(R.id.loginGoodioProgress).setVisibility(ProgressBar.GONE);
										        isNotified = false;
												 dialog.dismiss();
							            		}
							        });
								AlertDialog alert = builder.create();
								alert.show();
	                	
	                }
	            });
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
	   }
	
	   /**
	    * Every request failure is reported with the same no-internet message, whatever the
	    * exception is.
	    */
	   public void onHTTPRequestError(Exception e) {
		   notifyUser(rootView.getContext().getString(R.string.no_internet));
	   }
	   
	   /**
	    * Passes the Facebook id and the raw server response to Utility.setUserInfo. It does not
	    * finish the activity, so callers must do that themselves.
	    */
	   private void finishLoggingIn(String response)
	   {
		   HashMap<String, String> params = new HashMap<String, String>();
		   params.put("FBID", fbId);
		   params.put("RESPONSE", response);
		   Utility.setUserInfo(params, getActivity());
		   try  
		   {
					getActivity().setResult(Activity.RESULT_OK);
		   } 
		   catch (Exception e) 
		   {
				e.printStackTrace();
		   }
	   }
	   
	   
	   /**
	    * Validates the login form and starts the two-step password login. errorLogin is cleared
	    * first so that a message from an earlier attempt is not shown again.
	    */
	   protected View.OnClickListener mLoginListener = new View.OnClickListener() 
	   {
			public void onClick(View v) 
			{

				  clearKeyboard();
				  errorLogin = "";
				  goodioUsername= ((EditText)rootView.findViewById(R.id.goodioUsername)).getText().toString().trim();
		          goodioPassword= ((EditText)rootView.findViewById(R.id.goodioPassword)).getText().toString().trim();
		          goodioUsername = goodioUsername.replaceAll("\\s", "");  
				  
				  // An empty username takes priority, so when both fields are empty the username
				  // message is shown.
				  if(goodioUsername.equals("") || goodioPassword.equals(""))
				  {
					  String msg = "Please provide your passowrd";
					  if (goodioUsername.equals(""))
					  {
						  msg = "Please provide your username";
					  }
					  notifyUser(msg);
				  }
				  else
				  {
				      rootView.findViewById(R.id.loginGoodioProgress).setVisibility(ProgressBar.VISIBLE);
					  normalLoginGoodio(goodioUsername, goodioPassword);
				  }
				  
			}
	   };
	   
	   /**
	    * The username and password parameters are not read. The request uses the goodioUsername
	    * field, and the next step reads goodioPassword, so both fields must be set before calling.
	    * The name is URL-encoded, so joe&co becomes joe%26co and cannot break the query string.
	    */
	   private void normalLoginGoodio(String username, String password)
	   {
		   ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		   String gus = goodioUsername;
		   try
		   {
			   if (gus != null)
			   {
				   gus = URLEncoder.encode(gus, "UTF-8");
			   }
		   }
		   catch (UnsupportedEncodingException e)
		   {
			   e.printStackTrace();
		   }
		   final String saltUrl = "http://service.example/login.php?gus=" + gus;
		   new HTTPRequestAsyncTask(mListener, 
				   					"GET", 
				   					params, 
				   					GUS_RUMBLE_LOGIN_CONNECTION).execute(saltUrl);   
	   }
	   
	   private void normalRegistration()
	   {
		   if (isNormalRegisterable())
           {
        	  checkGoodioUsernameAvailability();
           }
	   }
	   
	   /**
	    * Follows the same pattern as isRegisterable, with an added password length check. It also
	    * stores the cleaned username and trimmed password for the later steps, so a password of
	    * "12345 " is trimmed to five characters and rejected.
	    */
	   private boolean isNormalRegisterable()
	   {
		   boolean flag = true;
		   String msg = "";
		   boolean isTermChecked = ((CheckBox) rootView.findViewById(R.id.regGoodioAgreeCheckBox)).isChecked();
		   String email = regGoodioEmail.getText().toString();
		   normalGoodioUsername = regGoodioUsername.getText().toString().trim();
		   normalGoodioPassword = regGoodioPassword.getText().toString().trim();
           normalGoodioUsername = normalGoodioUsername.replaceAll("\\s", ""); 
		   
		   if (normalGoodioUsername.length() < 3) 
           {
        	   msg = "Username must be at least 3 characters";
           }
		   else if (normalGoodioPassword.length() < 6) 
           {
        	   msg = "Password must be at least 6 characters";
           }
		   else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) 
           {
        	   msg = "Please provide a valid email";
           }
		   else if (!isTermChecked) 
           {
        	   msg = "You must agree to all our Terms & Conditions";
           }
		   
		   if (!msg.equals(""))
		   {
			   flag = false;
			   notifyUser(msg);
		   }
			   
		   return flag;
	   }
	   
	   private void checkGoodioUsernameAvailability()
	   {
		 ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	     params.add(new BasicNameValuePair("check_username",normalGoodioUsername));
	     String url = "http://service.example/register.php?a=check_username";
	     HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(this, 
				   		 										  "POST", 
				   		 										  params, 
				   		 										  CHECK_GOODIO_USERNAME_CONNECTION_ID);
	     task.execute(url);
	   }
	   
	   private void checkGoodioEmailAvailability()
	   {
		 ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	     // The email is read from the form again rather than from a stored field.
	     params.add(new BasicNameValuePair("check_email", regGoodioEmail.getText().toString()));
	     String url = "http://service.example/register.php?a=check_email";
	     HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(this, 
				   		 										  "POST", 
				   		 										  params, 
				   		 										  CHECK_GOODIO_EMAIL_CONNECTION_ID);
	     task.execute(url);
	   }
	   
	   private void doNormalRegistration()
	   {
		  
		  
          ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
          params.add(new BasicNameValuePair("username", normalGoodioUsername));
          params.add(new BasicNameValuePair("password", normalGoodioPassword));
          // The form has a single password field, so the same value is sent as both password and
          // retype_password.
          params.add(new BasicNameValuePair("retype_password", normalGoodioPassword));
          params.add(new BasicNameValuePair("email", regGoodioEmail.getText().toString()));
          params.add(new BasicNameValuePair("referrer", ""));
          params.add(new BasicNameValuePair("captcha", "1234"));
          String newsletter = ((CheckBox) rootView.findViewById(R.id.regGoodioNewsletterCheckBox)).isChecked() ? "1" : "";
          params.add(new BasicNameValuePair("newsletter", newsletter));
          params.add(new BasicNameValuePair("terms", "1"));
          params.add(new BasicNameValuePair("mobileRegister", "1"));
          String url = "https://service.example/register.php?a=newuser";
          HTTPRequestAsyncTask task = new HTTPRequestAsyncTask(this, 
			 										      "POST", 
			 										      params, 
			 										      NORMAL_REGISTER_CONNECTION_ID);
           task.execute(url);
	   }
	   
	   private void clearKeyboard()
	   {
		   try
		   { 
		      // getCurrentFocus is null when no view has focus. The resulting exception is caught,
		      // and the keyboard is left as it is.
		      InputMethodManager imm= (InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
		      imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		   }
		   catch(Exception e)
		   {
			   e.printStackTrace();
		   }
	   }
}
