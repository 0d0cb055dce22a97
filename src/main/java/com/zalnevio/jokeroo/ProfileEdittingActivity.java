/*
 * Shows a form for editing the user's profile and posts the edited values to a remote service.
 * onCreate takes a JSON string from the launching Intent, fills the fields from it and from the
 * User singleton, and wires the save and cancel buttons. Save runs a validation pass that records
 * the first problem in errorMsg; if there is none, a progress bar appears and an
 * HTTPRequestAsyncTask sends a POST whose outcome arrives through the HTTPRequestListener
 * callbacks. The activity closes itself when the response text contains "success", and on any
 * resume without a connection or a logged-in user.
 */
package com.zalnevio.jokeroo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ProfileEdittingActivity extends SherlockActivity implements HTTPRequestListener {
    /**
     * Id handed to HTTPRequestAsyncTask and passed back to onHTTPRequestComplete.
     */
    private static final int UPDATE_PROFILE_CONNECTION_ID = 0;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText address1EditText;
    private EditText address2EditText;
    private EditText phoneEditText;
    private EditText paymentAddressEditText;

    private Button cancelEditingButton;
    private Button saveEditingButton;

    private ProgressBar edittingProgress;

    /**
     * Raw JSON from the "profileStr" extra; if parsing it throws, initEdittingForm prints the
     * exception and skips the rest of its setup, button wiring included.
     */
    private String profileStr;
    /**
     * Read from the profile JSON and appended to the update URL; optString gives an empty string
     * when the key is missing.
     */
    private String apiKey;
    /**
     * Set by isUpdatable on each save attempt; an empty string means every check passed.
     */
    private String errorMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_editting_activity);
        profileStr = getIntent().getStringExtra("profileStr");
        
        initActionBar();
        initEdittingForm();

        edittingProgress = (ProgressBar) findViewById(R.id.profileEdittingProgress);
    }

    @Override
    public void onResume() {
        super.onResume();

        User currentUser = User.getInstance();
        // Checked on every resume rather than only at creation, so the screen closes if the user
        // logged out or lost connection while it was in the background; the zero transition makes
        // the exit instant.
        if (!Utility.hasConnection(this) || !currentUser.isLoggedIn()) {
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Fills the form from the JSON profile. A missing key leaves its field empty. The buttons are
     * wired only after every field has been read.
     */
    private void initEdittingForm() {
        try {
            JSONObject profile = new JSONObject(profileStr);
            nameEditText = (EditText) findViewById(R.id.nameEditText);
            emailEditText = (EditText) findViewById(R.id.emailEditText);
            address1EditText = (EditText) findViewById(R.id.address1EditText);
            address2EditText = (EditText) findViewById(R.id.address2EditText);
            phoneEditText = (EditText) findViewById(R.id.phoneEditText);
            paymentAddressEditText = (EditText) findViewById(R.id.paymentAddressEditText);

            User currentUser = User.getInstance();
            // Name and email prefer the User singleton and fall back to the JSON only when it
            // lacks them; the name joins first and last name with one space.
            if (currentUser.getFirstName() != null && currentUser.getLastName() != null) 
			{
				nameEditText.setText(currentUser.getFirstName()+" "+currentUser.getLastName());
			}
			else {
				nameEditText.setText(profile.optString("name"));
			}
			if (currentUser.getEmail() != null)
				emailEditText.setText(currentUser.getEmail());
			else{		
				emailEditText.setText(profile.optString("email"));
			}
            address1EditText.setText(profile.optString("address1"));
            address2EditText.setText(profile.optString("address2"));
            phoneEditText.setText(profile.optString("phone"));
            paymentAddressEditText.setText(profile.optString("payinfo"));
            apiKey = profile.optString("apiKey");

            cancelEditingButton = (Button) findViewById(R.id.cancelEditingButton);
            saveEditingButton = (Button) findViewById(R.id.saveEditingButton);

            cancelEditingButton.setOnClickListener(actionButtonPressed);
            saveEditingButton.setOnClickListener(actionButtonPressed);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nd_top_bar_logo));
    }

    View.OnClickListener actionButtonPressed = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.saveEditingButton) {
                startEditing();
            } else if (v.getId() == R.id.cancelEditingButton) {
                finish();
            }
        }
    };

    /**
     * Validation runs before the progress bar is shown, so a failed check only brings up the
     * dialog.
     */
    private void startEditing() {
        if (isUpdatable()) {
            edittingProgress.setVisibility(View.VISIBLE);
            updateProfile();
        } else {
            notifyUser(errorMsg);
        }
    }

    private void updateProfile() {
        // The key travels in the query string while every form value goes in the POST body.
        String url = "https://service.example/account/rewards/address?a=updateprofile&apiKey=" + apiKey;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("fullname", nameEditText.getText().toString()));
        params.add(new BasicNameValuePair("email", emailEditText.getText().toString()));
        params.add(new BasicNameValuePair("address1", address1EditText.getText().toString()));
        params.add(new BasicNameValuePair("address2", address2EditText.getText().toString()));
        params.add(new BasicNameValuePair("phone", phoneEditText.getText().toString()));
        // The payment method is fixed; only the payinfo text comes from the form.
        params.add(new BasicNameValuePair("paymethod", "paypal"));
        params.add(new BasicNameValuePair("payinfo", paymentAddressEditText.getText().toString()));
        new HTTPRequestAsyncTask(this, "POST", params, UPDATE_PROFILE_CONNECTION_ID)
				.execute(url);
    }

    /**
     * Checks run in a fixed order and only the first failing one sets errorMsg, so an empty name
     * and empty phone report just the name. The address passes if either line has text, and a
     * field holding only spaces counts as filled because only length is tested.
     */
    private boolean isUpdatable() {
        boolean updatable = true;

        errorMsg = "";
        try {
            if (nameEditText.getText().toString().length() <= 0) {
                errorMsg = "Please provide your full name.";
            } else if (emailEditText.getText().toString().length() <= 0) {
                errorMsg = "Please provide your email.";
            } else if (phoneEditText.getText().toString().length() <= 0) {
                errorMsg = "Please provide your phone number.";
            } else if (address1EditText.getText().toString().length() <= 0 &&
                    address2EditText.getText().toString().length() <= 0) {
                errorMsg = "Please provide your address.";
            } else if (paymentAddressEditText.getText().toString().length() <= 0) {
                errorMsg = "Please provide your PayPal email.";
            }

            // Any message set above marks the form as not updatable; if a check throws, the
            // exception is printed and updatable stays true.
            if (!errorMsg.equals("")) {
                updatable = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return updatable;
    }

    private void notifyUser(final String msg) {
        // Posts to the UI thread so it can be called from any thread, the HTTP callbacks included;
        // it also hides the progress bar shown by startEditing.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                edittingProgress.setVisibility(View.GONE);
                AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdittingActivity.this).create();
                alertDialog.setTitle("Incorrect information");
                alertDialog.setMessage(msg);
                // The OK handler is empty; pressing the button still dismisses the dialog.
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertDialog.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHTTPRequestError(Exception ex) {
        // A transport error shows the same generic message as a rejected update and hides the
        // progress bar.
        notifyUser("Please check your information.");
    }

    @Override
    public void onHTTPRequestComplete(InputStream result, int connectionId) {
        // Lines are joined without separators and decoded with the default charset, which is
        // enough because the text is only searched, never parsed.
        BufferedReader br = new BufferedReader(new InputStreamReader(result));
        StringBuilder sb = new StringBuilder();

        String line;

        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        String resultStr = sb.toString();
        try {
            // Success means the substring "success" appears anywhere in the response; anything
            // else keeps the activity open and shows a dialog.
            if (resultStr.indexOf("success") != -1) {
                finish();
            }
            else
            {
                // notifyUser posts to the UI thread itself, so this wraps one post inside another.
                this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        notifyUser("Please check your information.");
                    }
                });
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream whichever branch ran, including after an
            // IOException in the read loop, which is caught before this block.
            try {
                result.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
