/*
 * Shows the signed-in user's sales statistics and balance on a pull-to-refresh screen, and lets
 * them request a cash-out. onCreate builds the sliding menu, action bar and buttons, then sends a
 * stats GET. The reply comes back through onHTTPRequestComplete, which hands it to parseStats to
 * fill the count and balance fields. updateStats then writes those fields to the views on the UI
 * thread. A cash-out GET is sent only when the parsed balance is at least 50, and its reply is
 * shown in a dialog. The connection id given with each request is what routes its reply.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceFragmentActivity extends SherlockFragmentActivity implements HTTPRequestListener
{
    private SlidingMenu slidingMenu;
    private HTTPRequestListener mListener;
    /**
     * Request ids that come back to onHTTPRequestComplete to tell a stats reply from a cash-out
     * reply, so the two must differ.
     */
    private static final int STAT_CONNECTION_ID = 1;
    private static final int CASHOUT_CONNECTION_ID = 3;
    /**
     * Written by parseStats and read by the UI-thread runnable in updateStats; sales is videosSold
     * plus picturesSold.
     */
    private int videosTaken, picturesTaken, picturesSold, videosSold, sales;
    private float salesRate;
    private MenuItem searchMenuItem;
    private PullToRefreshScrollView mPullToRefreshScrollView;
    /**
     * True from the start of a pulled refresh until updateStats or onHTTPRequestError clears it.
     */
    private boolean isRefreshing;
    /**
     * Request code for the login screen; onActivityResult passes results straight to the
     * superclass.
     */
    private static final int LOGIN_REQUEST = 2;
    private float currentBalance;
    /**
     * The raw "balance" string from the server, shown as is after "$", with "0" replaced by
     * "0.00".
     */
    private String statsBalance;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.balance_fragment_activity);

        mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                // Ignores further pulls while a stats request is pending; updateStats, or
                // onHTTPRequestError when the request or its parsing fails, clears the flag.
                if (!isRefreshing)
                {
                    isRefreshing = true;
                    // Do work to refresh the list here.
                    refresh();
                    loadSaleStats();
                }
            }
        });

        initSlidingMenu();
        initActionBar();

        // Must be set before loadSaleStats runs below, because loadSaleStats hands mListener to
        // the request task.
        mListener = this;

        initButtonClick();

        // Zeroes the counts and the balance before the first stats reply, so a cash-out pressed
        // before then is refused.
        refresh();
        loadSaleStats();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        User user = User.getInstance();

        // Closes the screen, with no transition animation, whenever it resumes while offline or
        // signed out.
        if (!Utility.hasConnection(this) || !user.isLoggedIn())
        {
            finish();
            overridePendingTransition(0, 0);
        }
        
        // Collapses a search view left open, which through the collapse listener also puts the
        // header background back.
        if(searchMenuItem != null && searchMenuItem.isActionViewExpanded())
        {
        	searchMenuItem.collapseActionView();
        }        
    }

    /**
     * sales and salesRate are not reset here and keep their last values until parseStats
     * recomputes them.
     */
    private void refresh()
    {
        videosTaken = 0;
        videosSold = 0;
        picturesTaken = 0;
        picturesSold = 0;
        currentBalance = 0;
    }

    private void initActionBar()
    {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_custom_view);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle("");

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));

        ImageButton menu = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_menu);
        menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the left sliding menu, as the home item does in onOptionsItemSelected.
                if (slidingMenu.isMenuShowing()) slidingMenu.showContent();
                else slidingMenu.showMenu();
            }
        });

        ImageButton home = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.menu_home);
        home.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent mediaIntent = new Intent(BalanceFragmentActivity.this, HomeFragmentActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing HomeFragmentActivity and finishes
                // the activities above it in the task, this one included.
                mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mediaIntent);
            }
        });
    }

    private void loadSaleStats()
    {
        String url = "https://mediaservice.example/rest.php?saleStats=1";
        // A GET with no parameters; the reply goes back to this activity through mListener, tagged
        // with STAT_CONNECTION_ID.
        new HTTPRequestAsyncTask(mListener, "GET", new ArrayList<>(0), STAT_CONNECTION_ID).execute(url);
    }

    /**
     * readLine drops line breaks, which JSON does not need. A read error keeps whatever was read
     * so far. Any JSON or number error below is caught, and then the views are not updated and the
     * failure is handled as a request error.
     */
    private void parseStats(final InputStream inputStream, int connId)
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
        String response = sb.toString();

        try
        {
            JSONObject stats = new JSONObject(response);

            statsBalance = stats.getString("balance");
            // Makes the balance text read "$0.00" rather than "$0".
            if (statsBalance.equals("0"))
            {
                statsBalance = "0.00";
            }

            // For example, "75.5" gives 75.5f, while "0.00", which after the step above also
            // covers "0", gives 0.0f without parsing.
            currentBalance = (statsBalance != null && !statsBalance.equals("") && !statsBalance.equals("0.00")) ? Float.parseFloat(statsBalance) : 0.0f;
            // A server value that differs from the stored one replaces both the in-memory value and
            // the "user_balance" preference, so a paid-out balance is not kept.
            if (currentBalance != User.getInstance().getBalance())
            {
                User.getInstance().setBalance(currentBalance);
                SharedPreferences prefs = getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("user_balance", currentBalance);
                editor.commit();
            }

            // The stored balance equals the server's here, so this keeps the server value.
            currentBalance = currentBalance > 0.0f ? currentBalance : User.getInstance().getBalance();

            // Counts are sent as strings, so each one is read with getString and then parsed.
            videosTaken = Integer.parseInt(stats.getString("allVideos"));
            videosSold = Integer.parseInt(stats.getString("approvedVideo"));
            picturesTaken = Integer.parseInt(stats.getString("allPictures"));
            picturesSold = Integer.parseInt(stats.getString("approvedPictures"));
            sales = videosSold + picturesSold;
            // Guarding against zero media avoids 0.0/0, which would make the rate NaN.
            if (videosTaken + picturesTaken > 0)
            {
                // The percentage of all media that was approved. For example, 3 videos and 2
                // pictures taken with 1 of each approved gives 100.0*2/5 = 40.0, shown as "40.0%".
                salesRate = (float) (100.0 * (videosSold + picturesSold) / (videosTaken + picturesTaken));
            }
            else
            {
                salesRate = 0.0f;
            }

            updateStats();

        }
        catch (Exception e)
        {
            e.printStackTrace();
            onHTTPRequestError(e);
        }
    }

    private void updateStats()
    {
        // Cleared before the views update, so any pull accepted from here on starts a new request.
        isRefreshing = false;
        try
        {
            // Views may only be touched on the UI thread, so the update is posted there.
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((TextView) findViewById(R.id.statsBalance)).setText("$" + statsBalance);
                    ((TextView) findViewById(R.id.videosTaken)).setText(Integer.toString(videosTaken));
                    ((TextView) findViewById(R.id.videosSold)).setText(Integer.toString(videosSold));
                    ((TextView) findViewById(R.id.picturesTaken)).setText(Integer.toString(picturesTaken));
                    ((TextView) findViewById(R.id.picturesSold)).setText(Integer.toString(picturesSold));
                    ((TextView) findViewById(R.id.sales)).setText(Integer.toString(sales));
                    ((TextView) findViewById(R.id.salesRate)).setText(String.format("%.1f", salesRate) + "%");
                    // Ends the pull-to-refresh animation that the pull started.
                    mPullToRefreshScrollView.onRefreshComplete();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onHTTPRequestComplete(InputStream inputStream, int connectionId)
    {
        // Routes the reply by the id given when the request was made; any other id is ignored.
        if (connectionId == STAT_CONNECTION_ID)
        {
            try
            {
                parseStats(inputStream, connectionId);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The stream is closed in finally, so it is released whether or not parsing
                // succeeds.
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (connectionId == CASHOUT_CONNECTION_ID)
        {
            // Reads the whole cash-out reply into one string, dropping line breaks.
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
            String response = sb.toString();
            try
            {
                // Closed before parsing, since only the collected string is needed from here on.
                inputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            JSONObject obj;
            String msg = "";
            try
            {
                obj = new JSONObject(response);

                // The server's "return" text is shown to the user as is. A reply that is not JSON,
                // or that lacks this key, gets the generic message instead.
                msg = obj.getString("return");
            }
            catch (JSONException e)
            {
                msg = "An error occured. Please try again.";
                e.printStackTrace();
            }
            notifyUser(msg);
        }
    }

    /**
     * Either request failed: a pending pull ends, so a new one is accepted, and the user is told.
     */
    @Override
    public void onHTTPRequestError(Exception e)
    {
        isRefreshing = false;
        // Stops the refresh animation on the UI thread.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mPullToRefreshScrollView.onRefreshComplete();
            }
        });
        notifyUser("An error occured. Please try again.");
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // From Honeycomb on, search is an expandable SearchView in the action bar. Earlier
        // versions use the Eclair menu, reach search through onSearchRequested in
        // onOptionsItemSelected, and leave searchMenuItem null.
        if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB)
        {
            MenuInflater menuInflater = getSupportMenuInflater();
            menuInflater.inflate(R.menu.goodio_menu, menu);

            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchMenuItem = menu.findItem(R.id.menu_search);
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            // Links the SearchView to the searchable configuration registered for this activity's
            // component.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

            searchView.setQueryRefinementEnabled(true);
            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
            {
                @Override
                public boolean onMenuItemActionExpand(com.actionbarsherlock.view.MenuItem item)
                {
                    // Hide actionBar background when search input is entered
                    getSupportActionBar().setBackgroundDrawable(null);

                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(com.actionbarsherlock.view.MenuItem item)
                {
                    // Restores the header background that was removed when search expanded.
                    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));

                    return true;
                }
            });
        }
        else
        {
            MenuInflater menuInflater = getSupportMenuInflater();
            menuInflater.inflate(R.menu.goodio_menu_eclair, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The home item toggles the sliding menu; the call still falls through to the superclass
        // below.
        if (item.getItemId() == android.R.id.home)
        {
            if (slidingMenu.isMenuShowing()) slidingMenu.showContent();
            else slidingMenu.showMenu();
        }

        // Before Honeycomb there is no action view to expand, so the search item opens the system
        // search dialog instead.
        if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB)
        {
            if (item.getItemId() == R.id.menu_search)
            {
                onSearchRequested();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //Hide menu item for share page
        MenuItem share = menu.findItem(R.id.menu_share);
        // Both menu resources must define menu_share, since a null from findItem would make this
        // call fail.
        share.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    //Expand the search view when the SEARCH button is pressed
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean handled = false;

        // searchMenuItem is null before Honeycomb, so on those versions the key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem != null)
        {
            searchMenuItem.expandActionView();
            handled = true;
        }
        else
        {
            handled = super.onKeyUp(keyCode, event);
        }

        return handled;
    }

    private void initButtonClick()
    {
        ((TextView) findViewById(R.id.amountText)).setText("$" + String.format("%.2f", User.getInstance().getBalance()));
        RelativeLayout mediaButtonLayout = (RelativeLayout) findViewById(R.id.mediaButtonLayout);

        mediaButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                User user = User.getInstance();
                // Signed-out users go to the login screen first; the request code lets its result
                // come back to onActivityResult.
                if(!user.isLoggedIn())
                {
                    Intent intent = new Intent(BalanceFragmentActivity.this, LoginSplashActivity.class);
                    startActivityForResult(intent, LOGIN_REQUEST);
                }
                else
                {
                	Intent mediaIntent = new Intent(BalanceFragmentActivity.this, UserMediaListActivity.class);
                	// Reuses an existing media list activity instead of stacking a new one.
                	mediaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                	startActivity(mediaIntent);
                }
            }
        });

        RelativeLayout balanceButtonLayout = (RelativeLayout) findViewById(R.id.balanceButtonLayout);
        balanceButtonLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        Button cashOut = (Button) findViewById(R.id.cashOut);
        cashOut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cashOut();
            }
        });
    }

    private void initSlidingMenu()
    {
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // Allow opening the menu by swiping anywhere on the screen
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidth(15);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        // Leaves a strip of the content, 90 wide, showing beside the open menu.
        slidingMenu.setBehindOffset(90);
        slidingMenu.setFadeDegree(0.35f);
        // SLIDING_WINDOW slides the whole window, action bar included.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setBehindScrollScale(0.0f);
        // setMenu inflates the layout that holds R.id.menu_frame, which the fragment transaction
        // below needs to exist.
        slidingMenu.setMenu(R.layout.menu_frame);
        SlidingMenuFragment smf = SlidingMenuFragment.newInstance(this, slidingMenu);
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, smf).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void cashOut()
    {
        // Compared against currentBalance, the server's balance from parseStats, or zero before
        // any stats arrive.
        if (currentBalance >= 50.0f)
        {
            String url = "https://mediaservice.example/api/User/Cashout";
            // The reply arrives in onHTTPRequestComplete under CASHOUT_CONNECTION_ID and is shown
            // through notifyUser.
            new HTTPRequestAsyncTask(this, "GET", new ArrayList<>(0), CASHOUT_CONNECTION_ID).execute(url);
        }
        else
        {
            String msg = "Minimum amount to cash out is $50";
            notifyUser(msg);
        }
    }

    private void notifyUser(final String msg)
    {
        try
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Request callbacks call this too, hence the post to the UI thread. The dialog
                    // cannot be cancelled with Back and closes only through OK.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BalanceFragmentActivity.this).setMessage(msg).setCancelable(false)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
