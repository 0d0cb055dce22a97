/*
 * Shows a dialog where the user picks how a media item is offered for sale, and reports that
 * choice to the host activity. newInstance stores position, tag and mediaType in the arguments.
 * onCreateDialog reads them, inflates the layout, starts a background GET for payout values, then
 * binds the price rows and the Sell and Cancel buttons. When the reply arrives,
 * onHTTPRequestComplete parses it and posts two payout amounts into the row text views on the UI
 * thread. Tapping a row highlights it and records priceType, and Sell passes priceType and
 * position to the listener cast in onAttach.
 */
package com.zalnevio.jokeroo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SellMediaDialogFragment extends DialogFragment implements HTTPRequestListener
{
    /**
     * Passed to the request task and handed back to onHTTPRequestComplete. This fragment issues
     * one request, under this id.
     */
    private static final int CONTENT_PAYOUT_CONNECTION_ID = 0;
    private int position;
    private int mediaType;
    private int tag;
    /**
     * Stays 0 until a row is tapped, so pressing Sell before any selection reports priceType 0.
     */
    private int priceType;
    /**
     * Holds -1 until the exclusive or non-exclusive row is tapped, then holds the price parsed
     * from that row's text.
     */
    private float contentPrice = -1;
    private RelativeLayout exclusiveLayout;
    private RelativeLayout nonExclusiveLayout;
    private RelativeLayout notSaleLayout;
    private RelativeLayout profitLayout;
    private ImageView nonExclusiveIconRadial;
    private ImageView exclusiveIconRadial;
    private ImageView setPriceIconRadial;
    private ImageView profitIconRadial;
    private ImageView exclusiveDollarSign;
    private ImageView nonExclusiveDollarSign;
    private ImageView setPriceDollarSign;
    private TextView nonExclusiveTextView;
    private TextView exclusiveTextView;
    private TextView setPriceTextView;
    private TextView profitTextView;
    private TextView oneHundredTextView;
    private TextView twentyTextView;
    private Button sellButton;
    private Button cancelButton;
    /**
     * Root of the inflated layout. Every view lookup goes through it, so initPriceButton and
     * initActionButton must run after the inflate in onCreateDialog.
     */
    private View dialogView;
    
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface SellMediaDialogListener
    {
        public void onDialogPositiveClick(DialogFragment dialog, int priceType, int position);
    }
    
    // Use this instance of the interface to deliver action events
    SellMediaDialogListener mListener;
    
    /**
     * Values are kept in the arguments, so a fragment re-created by the system reads the same
     * position, tag and mediaType in onCreateDialog. The position is handed back to the host
     * unchanged when Sell is pressed.
     */
    static SellMediaDialogFragment newInstance(int position, int tag, int mediaType)
    {
    	SellMediaDialogFragment sellMediaDialogFragment = new SellMediaDialogFragment();
    	Bundle args = new Bundle();
    	args.putInt("position", position);
    	args.putInt("tag", tag);
    	args.putInt("mediaType", mediaType);
    	sellMediaDialogFragment.setArguments(args);
    	
        return sellMediaDialogFragment;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the SellMediaDialogListener so we can send events to the host
            mListener = (SellMediaDialogListener) activity;
        } catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement SellMediaDialogListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The arguments are read here, before the request starts and before any click handler can
        // run, because both the reply handler and the row handler branch on mediaType.
        position = getArguments().getInt("position");
        tag = getArguments().getInt("tag");
        mediaType = getArguments().getInt("mediaType");
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.sell_media_dialog, null);
        builder.setView(dialogView);
        
        // execute returns at once, so initPriceButton binds oneHundredTextView and twentyTextView
        // before the reply can be shown on the UI thread, which is busy running this method.
        getContentPayout();
        
        initPriceButton();
        initActionButton();
        
        // Create the AlertDialog object and return it
        return builder.create(); 
    }
    
    private void initPriceButton()
    {
	    // All four rows share one listener, which tells them apart by view id.
	    exclusiveLayout = (RelativeLayout)dialogView.findViewById(R.id.exclusiveDialogLayout);
	    nonExclusiveLayout = (RelativeLayout)dialogView.findViewById(R.id.nonExclusiveDialogLayout);
	    notSaleLayout = (RelativeLayout)dialogView.findViewById(R.id.notSaleDialogLayout);
	    profitLayout = (RelativeLayout)dialogView.findViewById(R.id.profitDialogLayout);
	    exclusiveLayout.setOnClickListener(priceLayoutClicked);
	    nonExclusiveLayout.setOnClickListener(priceLayoutClicked);
	    notSaleLayout.setOnClickListener(priceLayoutClicked);
	    profitLayout.setOnClickListener(priceLayoutClicked);
    	
	    setPriceIconRadial = (ImageView)dialogView.findViewById(R.id.setPriceDialogIconRadial);
	    exclusiveIconRadial = (ImageView)dialogView.findViewById(R.id.exclusiveDialogIconRadial);
	    nonExclusiveIconRadial = (ImageView)dialogView.findViewById(R.id.nonExclusiveDialogIconRadial);
	    profitIconRadial = (ImageView)dialogView.findViewById(R.id.profitDialogIconRadial);
	    
	    setPriceDollarSign = (ImageView)dialogView.findViewById(R.id.setPriceDialogDollarSign);
	    exclusiveDollarSign = (ImageView)dialogView.findViewById(R.id.exclusiveDialogDollarSign);
	    nonExclusiveDollarSign = (ImageView)dialogView.findViewById(R.id.nonExclusiveDialogDollarSign);
	    
	    setPriceTextView = (TextView)dialogView.findViewById(R.id.setPriceDialogTextView);
	    exclusiveTextView = (TextView)dialogView.findViewById(R.id.exclusiveDialogTextView);
	    nonExclusiveTextView = (TextView)dialogView.findViewById(R.id.nonExclusiveDialogTextView);
	    profitTextView = (TextView)dialogView.findViewById(R.id.profitDialogTextView);
	    oneHundredTextView = (TextView)dialogView.findViewById(R.id.oneHundredDialogTextView);
	    twentyTextView = (TextView)dialogView.findViewById(R.id.twentyDialogTextView);
	    
	    // A picture has no profit option, so that row is hidden.
	    if (mediaType == Utility.MEDIA_PICTURE)
	    {
	    	profitLayout.setVisibility(View.GONE);
	    }
    }
    
    private void initActionButton()
    {
	    sellButton = (Button)dialogView.findViewById(R.id.sellDialogButton);
	    cancelButton = (Button)dialogView.findViewById(R.id.cancelDialogButton);
	    // Both buttons share actionButtonPressed, which branches on the view id.
	    sellButton.setOnClickListener(actionButtonPressed);
	    cancelButton.setOnClickListener(actionButtonPressed);
    }
    
    private void getContentPayout()
    {
    	String uri = "http://rumble.com//api/Media/ContentPayout";
    	
    	// A GET with an empty parameter list. The response stream comes back through
    	// onHTTPRequestComplete.
    	HTTPRequestAsyncTask request = new HTTPRequestAsyncTask(this, "GET", new ArrayList<>(0), CONTENT_PAYOUT_CONNECTION_ID);
    	request.execute(uri);
    }
    
    @Override
	public void onHTTPRequestComplete(InputStream is, int connectionId)
	{
	    // Reads the whole body line by line into one string, dropping the line breaks, which JSON
	    // parsing tolerates. A read error is printed, and whatever was read up to that point is
	    // still parsed.
	    BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line;
	    try {
	         while ((line = br.readLine()) != null) {
	                 sb.append(line);
	         }
	 
	    } catch (IOException e) {
	         e.printStackTrace();
	    }
	 
	    final String response = sb.toString();
	    
	    try
	    { 
	    	
	        // Invalid JSON, or a null getActivity() once the fragment is detached, throws here or
	        // on the next call and is caught by the outer catch. In that case the text views keep
	        // their layout text.
	        final JSONObject payout = new JSONObject(response);
	        
			 // Views may only be changed on the UI thread, so the update is posted there.
			 getActivity().runOnUiThread(new Runnable() {
				  @Override
				  public void run() {
					  try 
					  {
						  JSONObject ret = payout.getJSONObject("return");
						  // For example, mediaType 0 shows return["1"] in oneHundredTextView and
						  // return["2"] in twentyTextView, while any other mediaType uses keys "3"
						  // and "4". A missing key throws JSONException, which is printed, and
						  // this can leave the first field set and the second unchanged.
						  if (mediaType == 0)
						  {
							  oneHundredTextView.setText(ret.getString("1"));
							  twentyTextView.setText(ret.getString("2"));
						  }
						  else
						  {
							  oneHundredTextView.setText(ret.getString("3"));
							  twentyTextView.setText(ret.getString("4"));
						  }
					  } 
					  catch (JSONException e) 
					  {
						e.printStackTrace();
					  }
				  }
			 });
	        
	    } 
	    catch (Exception e) 
	    {
	        e.printStackTrace();
	    }
	}
    
    @Override
	public void onHTTPRequestError(Exception e)
	{
	}
    
    /**
     * Gives single-choice behaviour: each tap first restores every row to its unselected look,
     * then highlights only the tapped row, so at most one row appears selected.
     */
    View.OnClickListener priceLayoutClicked = new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			// Reset the layouts to be unselected
			exclusiveLayout.setBackgroundResource(R.drawable.bordered_background);
			nonExclusiveLayout.setBackgroundResource(R.drawable.bordered_background);
			notSaleLayout.setBackgroundResource(R.drawable.bordered_background);
			profitLayout.setBackgroundResource(R.drawable.bordered_background);
			
			// Reset all the radials to not be selected
			setPriceIconRadial.setImageResource(R.drawable.ig_radial);
	    	exclusiveIconRadial.setImageResource(R.drawable.ig_radial);
	    	nonExclusiveIconRadial.setImageResource(R.drawable.ig_radial);
	    	profitIconRadial.setImageResource(R.drawable.ig_radial);
	    	
	    	// Reset the dollar signs
	    	setPriceDollarSign.setImageResource(R.drawable.ig_balance_active);
	    	exclusiveDollarSign.setImageResource(R.drawable.ig_balance_active);
	    	nonExclusiveDollarSign.setImageResource(R.drawable.ig_balance_active);
	    	
	    	// Reset the text colors
	    	setPriceTextView.setTextColor(Color.parseColor("#3AA8E3"));
	    	exclusiveTextView.setTextColor(Color.parseColor("#3AA8E3"));
	    	nonExclusiveTextView.setTextColor(Color.parseColor("#3AA8E3"));
	    	profitTextView.setTextColor(Color.parseColor("#3AA8E3"));
	    	oneHundredTextView.setTextColor(Color.parseColor("#A7CD39"));
	    	twentyTextView.setTextColor(Color.parseColor("#A7CD39"));
	    	
	    	// Each row's tag must be a String holding an integer. This value is what Sell reports,
	    	// except where the picture cases below override it.
	    	priceType = Integer.parseInt((String)view.getTag());
	    	
	    	// Turn on the selection dependent on the id of the view
			if (view.getId() == R.id.exclusiveDialogLayout)
			{
				exclusiveLayout.setBackgroundResource(R.color.cellBgBlueColor);
				exclusiveIconRadial.setImageResource(R.drawable.ig_radial_selected);
		    	exclusiveDollarSign.setImageResource(R.drawable.ig_balance_white);
		    	exclusiveTextView.setTextColor(Color.parseColor("#FFFFFF"));
		    	oneHundredTextView.setTextColor(Color.parseColor("#FFFFFF"));
		    	
		    	// Takes the price from the payout text this row shows. The text must already be a
		    	// number, so this relies on the payout reply having filled it in.
		    	contentPrice = Float.parseFloat((String)(oneHundredTextView.getText()));
		    	
		    	// For a picture the exclusive row always reports priceType 2, whatever its tag
		    	// says.
		    	if (mediaType == Utility.MEDIA_PICTURE)
		    	{
		    		// A picture is a special case
		    		priceType = 2;
		    	}
			}
			else if (view.getId() == R.id.nonExclusiveDialogLayout)
			{
				nonExclusiveLayout.setBackgroundResource(R.color.cellBgBlueColor);
				nonExclusiveIconRadial.setImageResource(R.drawable.ig_radial_selected);
		    	nonExclusiveDollarSign.setImageResource(R.drawable.ig_balance_white);
		    	nonExclusiveTextView.setTextColor(Color.parseColor("#FFFFFF"));
		    	twentyTextView.setTextColor(Color.parseColor("#FFFFFF"));
		    	
		    	contentPrice = Float.parseFloat((String)(twentyTextView.getText()));
		    	
	    		// As with the exclusive row, a picture reports a fixed priceType here, 4, whatever
	    		// the row's tag says.
	    		if (mediaType == Utility.MEDIA_PICTURE)
		    	{
		    		// A picture is a special case
		    		priceType = 4;
		    	}
			}
			else if (view.getId() == R.id.notSaleDialogLayout)
			{
				// The not-for-sale and profit rows leave contentPrice at its last value; only
				// priceType changes for them.
				notSaleLayout.setBackgroundResource(R.color.cellBgBlueColor);
			}
			else if (view.getId() == R.id.profitDialogLayout)
			{
				profitLayout.setBackgroundResource(R.color.cellBgBlueColor);
		    	profitIconRadial.setImageResource(R.drawable.ig_radial_selected);
		    	profitTextView.setTextColor(Color.parseColor("#FFFFFF"));
			}
		}
	};
	
	/**
	 * Handles the Sell and Cancel buttons. Either one closes the dialog, but only Sell reports the
	 * choice to the host.
	 */
	View.OnClickListener actionButtonPressed = new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			if (view.getId() == R.id.sellDialogButton)
			{
				// The host receives this fragment, the last priceType chosen and the position
				// given to newInstance. The dialog is dismissed only after this callback returns.
				mListener.onDialogPositiveClick(SellMediaDialogFragment.this, priceType, position);
				
				getDialog().dismiss();
			}
			else if (view.getId() == R.id.cancelDialogButton)
			{
				// Cancel closes the dialog without calling the listener, so the host never sees
				// the selection.
				getDialog().dismiss();
			}
		}
	};
}
