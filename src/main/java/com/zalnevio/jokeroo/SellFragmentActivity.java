/*
 * Lets a logged-in user offer a picture or video for upload through a three-step form: pick a
 * content channel, enter a title, description and tags, then choose a price option and tick two
 * checkboxes. The media comes from the launching intent, either as a stream extra or as a
 * "fileUri" string, and the screen closes when neither gives a URI. On upload, isUploadable
 * validates the form, and then the title and, if present, the description go one after the other
 * to a duplication check through HTTPRequestAsyncTask. Each reply comes back to
 * onHTTPRequestComplete tagged with a connection id. Only when every check passes does
 * doUploadMedia pack a Media object into the intent, start UploadService and open the user's media
 * list. Category names and payout labels are fetched at start and fill the spinner and price rows
 * when they arrive.
 */
package com.zalnevio.jokeroo;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class SellFragmentActivity extends SherlockFragmentActivity implements HTTPRequestListener {
	/**
	 * Connection ids are handed to each HTTPRequestAsyncTask and passed back to
	 * onHTTPRequestComplete, which branches on them, so each must stay distinct.
	 */
	private static final int CATEGORY_CONNECTION_ID = 0;
	private static final int TITLE_CONNECTION_ID = 1;
	private static final int DESCRIPTION_CONNECTION_ID = 2;
	private static final int CONTENT_PAYOUT_CONNECTION_ID = 3;
	/**
	 * Request code for the login screen started from onCreate; onActivityResult matches on it to
	 * decide whether this screen may stay open.
	 */
	private static final int LOGIN_REQUEST_FINISHED = 998;

	/**
	 * Built in initSlidingMenu and toggled by both the action bar menu button and the home item,
	 * so it must exist before either can be tapped.
	 */
	private SlidingMenu slidingMenu;
	/**
	 * Set only on the Honeycomb-and-later menu path and null otherwise; onKeyUp checks for null
	 * before expanding it.
	 */
	private MenuItem searchMenuItem;

	private Button termButton;
	private Button ownButton;
	private TextView agreeLink;
	private Button uploadButton;

	private Spinner categorySpinner;
	private ArrayAdapter<String> categoryAdapter;
	/**
	 * Parsed categories, in the same order as the spinner entries that follow its leading blank
	 * entry.
	 */
	private ArrayList<Category> categoryList;

	/**
	 * Index into categoryList, or -1 while the blank spinner entry is selected.
	 */
	private int selectedCategoryIndex;
	/**
	 * Filled by isUploadable from the set-price field; it is 0 when the field holds no digit.
	 */
	private float contentPrice;
	/**
	 * The intent that launched this screen; doUploadMedia adds the upload bundle to it, sets it as
	 * the result, then retargets it to the upload service.
	 */
	private Intent uploadIntent;
	/**
	 * The media being sold. Whether its string contains "/images/" or "/video/" decides the
	 * picture or video handling in the price rows, the payout labels and the media type.
	 */
	private Uri selectedUri;
	/**
	 * Created empty in onCreate and filled only by setupUploadingMedia just before the upload
	 * starts.
	 */
	private Media uploadMedia;
	private String uploadingTitle;
	private String uploadingDescription;
	private String uploadingTags;
	/**
	 * Empty until a content type row is tapped; isUploadable rejects the form while it stays
	 * empty.
	 */
	private String channel = "";
	/**
	 * -1 until a price row is tapped. Otherwise it holds that row's tag value, or the picture
	 * override set in priceLayoutClicked.
	 */
	private int priceType = -1;
	/**
	 * Whether the set-price row is the chosen one; only then is a typed price required. A picture's
	 * Exclusive choice stores the same priceType 3.
	 */
	private boolean isSetPriceChosen;
	/**
	 * Empty means the form passed; any other text is the message shown to the user.
	 */
	private String errorMsg;

	// Step views
	private RelativeLayout step1Layout;
	private RelativeLayout step2Layout;
	private RelativeLayout step3Layout;
	private ImageView step2Triangle;
	private ImageView step3Triangle;
	private LinearLayout step1DetailLayout;
	private LinearLayout step2DetailLayout;
	private LinearLayout step3DetailLayout;
	private TextView stepDescription;

	//Type link views
	private RelativeLayout jokerooTypeLayout;
	private RelativeLayout mmacombatTypeLayout;
	private RelativeLayout bethecookTypeLayout;
	private RelativeLayout gameMonitorTypeLayout;
	private RelativeLayout newsTypeLayout;
	private RelativeLayout scienceTypeLayout;
	private RelativeLayout technologyTypeLayout;
	private ImageView jokerooIconRadial;
	private ImageView mmacombatIconRadial;
	private ImageView bethecookIconRadial;
	private ImageView gameMonitorIconRadial;
	private ImageView newsIconRadial;
	private ImageView scienceIconRadial;
	private ImageView technologyIconRadial;
	private TextView jokerooSiteTitle;
	private TextView jokerooSiteDesc;
	private TextView mmacombatSiteTitle;
	private TextView mmacombatSiteDesc;
	private TextView bethecookSiteTitle;
	private TextView bethecookSiteDesc;
	private TextView gameMonitorSiteTitle;
	private TextView gameMonitorSiteDesc;
	private TextView newsSiteTitle;
	private TextView newsSiteDesc;
	private TextView scienceSiteTitle;
	private TextView scienceSiteDesc;
	private TextView technologySiteTitle;
	private TextView technologySiteDesc;

	//NextBack button views
	private Button step1Next;
	private Button step2Next;
	private Button step2Back;
	private Button step3Back;

	//Price views
	private RelativeLayout setPriceLayout;
	private RelativeLayout exclusiveLayout;
	private RelativeLayout nonExclusiveLayout;
	private RelativeLayout notSaleLayout;
	private RelativeLayout profitLayout;
	private ImageView setPriceIconRadial;
	private ImageView exclusiveIconRadial;
	private ImageView nonExclusiveIconRadial;
	private ImageView notForSaleIconRadial;
	private ImageView profitIconRadial;
	private ImageView setPriceDollarSign;
	private ImageView exclusiveDollarSign;
	private ImageView nonExclusiveDollarSign;
	private ImageView notForSaleDollarSign;
	private TextView setPriceTextView;
	private TextView exclusiveTextView;
	private TextView nonExclusiveTextView;
	private TextView notForSaleTextView;
	private TextView profitTextView;
	private TextView oneHundredTextView;
	private TextView twentyTextView;
	private TextView zeroTextView;
	private EditText setPriceEditText;

	/**
	 * Starts the upload chain. A valid form shows the spinner and sends the title check, and the
	 * spinner stays until notifyUser hides it or the screen closes. onHTTPRequestError reads the
	 * spinner's visibility to tell whether an upload is in progress.
	 */
	protected OnClickListener uploadButtonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isUploadable()) {
				findViewById(R.id.uploadingProgress).setVisibility(View.VISIBLE);
				// Check for title & description
				checkForDuplication("title");
			}
		}
	};

	/**
	 * Shows one step at a time. Every header, triangle and detail panel is reset first, so after
	 * any tap exactly one panel is open; a view with none of the three ids leaves all of them
	 * closed. The Next/Back buttons and isUploadable reach this through performClick.
	 */
	OnClickListener stepLayoutClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			step1Layout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			step2Layout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			step3Layout.setBackgroundResource(R.drawable.ig_channels_nav_bg_portrait);
			step2Triangle.setVisibility(View.GONE);
			step3Triangle.setVisibility(View.GONE);
			step1DetailLayout.setVisibility(View.GONE);
			step2DetailLayout.setVisibility(View.GONE);
			step3DetailLayout.setVisibility(View.GONE);

			if (v.getId() == R.id.step1Layout) {
				clearKeyboard();

				step1Layout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
				// The triangle shown is the one of the next step: step 1 shows step2Triangle, step
				// 2 shows step3Triangle, and step 3 shows none.
				step2Triangle.setVisibility(View.VISIBLE);
				step1DetailLayout.setVisibility(View.VISIBLE);
				stepDescription.setText("SELECT YOUR CONTENT TYPE");
			} else if (v.getId() == R.id.step2Layout) {
				step2Layout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
				step3Triangle.setVisibility(View.VISIBLE);
				step2DetailLayout.setVisibility(View.VISIBLE);				
				stepDescription.setText("CONTENT DETAILS");
			} else if (v.getId() == R.id.step3Layout) {
				clearKeyboard();

				step3Layout.setBackgroundResource(R.drawable.ig_channels_nav_hover_portrait);
				step3DetailLayout.setVisibility(View.VISIBLE);
				stepDescription.setText("SELL OPTIONS - Content price");
			}
		}
	};

	/**
	 * A single choice of content type. All seven rows get the unselected look first, then the
	 * tapped row is highlighted and channel gets its string. That string later goes into the
	 * duplication-check URL and the upload bundle. A view with none of the seven ids leaves every
	 * row unselected while channel keeps its previous value.
	 */
	OnClickListener typeButtonClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			jokerooTypeLayout.setBackgroundResource(R.drawable.bordered_background);
			mmacombatTypeLayout.setBackgroundResource(R.drawable.bordered_background);
			bethecookTypeLayout.setBackgroundResource(R.drawable.bordered_background);
			gameMonitorTypeLayout.setBackgroundResource(R.drawable.bordered_background);
			newsTypeLayout.setBackgroundResource(R.drawable.bordered_background);
			scienceTypeLayout.setBackgroundResource(R.drawable.bordered_background);
			technologyTypeLayout.setBackgroundResource(R.drawable.bordered_background);
			
			jokerooIconRadial.setImageResource(R.drawable.ig_radial);
			jokerooSiteTitle.setTextColor(Color.parseColor("#6E6E6E"));
			jokerooSiteDesc.setTextColor(getResources().getColor(android.R.color.black));
			mmacombatIconRadial.setImageResource(R.drawable.ig_radial);
			mmacombatSiteTitle.setTextColor(Color.parseColor("#6E6E6E"));
			mmacombatSiteDesc.setTextColor(getResources().getColor(android.R.color.black));
			bethecookIconRadial.setImageResource(R.drawable.ig_radial);
			bethecookSiteTitle.setTextColor(Color.parseColor("#6E6E6E"));
			bethecookSiteDesc.setTextColor(getResources().getColor(android.R.color.black));
			gameMonitorIconRadial.setImageResource(R.drawable.ig_radial);
			gameMonitorSiteTitle.setTextColor(Color.parseColor("#6E6E6E"));
			gameMonitorSiteDesc.setTextColor(getResources().getColor(android.R.color.black));
			newsIconRadial.setImageResource(R.drawable.ig_radial);
			newsSiteTitle.setTextColor(Color.parseColor("#6E6E6E"));
			newsSiteDesc.setTextColor(getResources().getColor(android.R.color.black));
			scienceIconRadial.setImageResource(R.drawable.ig_radial);
			scienceSiteTitle.setTextColor(Color.parseColor("#6E6E6E"));
			scienceSiteDesc.setTextColor(getResources().getColor(android.R.color.black));
			technologyIconRadial.setImageResource(R.drawable.ig_radial);
			technologySiteTitle.setTextColor(Color.parseColor("#6E6E6E"));
			technologySiteDesc.setTextColor(getResources().getColor(android.R.color.black));

			if (v.getId() == R.id.jokerooTypeLayout) {
				jokerooTypeLayout.setBackgroundResource(R.color.cellBgBlueColor);
				jokerooIconRadial.setImageResource(R.drawable.ig_radial_selected);
				jokerooSiteTitle.setTextColor(getResources().getColor(android.R.color.white));
				jokerooSiteDesc.setTextColor(getResources().getColor(android.R.color.white));
				channel = "viral";
			} else if (v.getId() == R.id.mmacombatTypeLayout) {
				mmacombatTypeLayout.setBackgroundResource(R.color.cellBgBlueColor);
				mmacombatIconRadial.setImageResource(R.drawable.ig_radial_selected);
				mmacombatSiteTitle.setTextColor(getResources().getColor(android.R.color.white));
				mmacombatSiteDesc.setTextColor(getResources().getColor(android.R.color.white));
				channel = "fighting";
			} else if (v.getId() == R.id.bethecookTypeLayout) {
				bethecookTypeLayout.setBackgroundResource(R.color.cellBgBlueColor);
				bethecookIconRadial.setImageResource(R.drawable.ig_radial_selected);
				bethecookSiteTitle.setTextColor(getResources().getColor(android.R.color.white));
				bethecookSiteDesc.setTextColor(getResources().getColor(android.R.color.white));
				channel = "cooking";
			} else if (v.getId() == R.id.gameMonitorTypeLayout) {
				gameMonitorTypeLayout.setBackgroundResource(R.color.cellBgBlueColor);
				gameMonitorIconRadial.setImageResource(R.drawable.ig_radial_selected);
				gameMonitorSiteTitle.setTextColor(getResources().getColor(android.R.color.white));
				gameMonitorSiteDesc.setTextColor(getResources().getColor(android.R.color.white));
				channel = "gaming";
			} else if (v.getId() == R.id.newsTypeLayout) {
				newsTypeLayout.setBackgroundResource(R.color.cellBgBlueColor);
				newsIconRadial.setImageResource(R.drawable.ig_radial_selected);
				newsSiteTitle.setTextColor(getResources().getColor(android.R.color.white));
				newsSiteDesc.setTextColor(getResources().getColor(android.R.color.white));
				channel = "news";
			} else if (v.getId() == R.id.scienceTypeLayout) {
				scienceTypeLayout.setBackgroundResource(R.color.cellBgBlueColor);
				scienceIconRadial.setImageResource(R.drawable.ig_radial_selected);
				scienceSiteTitle.setTextColor(getResources().getColor(android.R.color.white));
				scienceSiteDesc.setTextColor(getResources().getColor(android.R.color.white));
				channel = "science";
			} else if (v.getId() == R.id.technologyTypeLayout) {
				technologyTypeLayout.setBackgroundResource(R.color.cellBgBlueColor);
				technologyIconRadial.setImageResource(R.drawable.ig_radial_selected);
				technologySiteTitle.setTextColor(getResources().getColor(android.R.color.white));
				technologySiteDesc.setTextColor(getResources().getColor(android.R.color.white));
				channel = "technology";
			}
		}
	};

	/**
	 * Moves between steps by clicking the step headers themselves, so the panel state is the same
	 * whether the user taps a header or a button. For example, step2Next hides the keyboard and
	 * opens step 3 through stepLayoutClicked.
	 */
	OnClickListener nextBackClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.step1Next) {
				step2Layout.performClick();
			} else if (v.getId() == R.id.step2Back) {
				clearKeyboard();
				step1Layout.performClick();
			} else if (v.getId() == R.id.step2Next) {
				clearKeyboard();
				step3Layout.performClick();
			} else if (v.getId() == R.id.step3Back) {
				step2Layout.performClick();
			}
		}
	};

	/**
	 * A single choice of price option. All five rows are reset, then priceType is read from the
	 * tapped view's tag and isSetPriceChosen is set only for the set-price row. Example: for a
	 * picture, tapping Exclusive gives priceType 3 and isSetPriceChosen false, so isUploadable
	 * does not demand a typed price.
	 */
	OnClickListener priceLayoutClicked = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setPriceLayout.setBackgroundResource(R.drawable.bordered_background);
			exclusiveLayout.setBackgroundResource(R.drawable.bordered_background);
			nonExclusiveLayout.setBackgroundResource(R.drawable.bordered_background);
			notSaleLayout.setBackgroundResource(R.drawable.bordered_background);
			profitLayout.setBackgroundResource(R.drawable.bordered_background);

			setPriceIconRadial.setImageResource(R.drawable.ig_radial);
			exclusiveIconRadial.setImageResource(R.drawable.ig_radial);
			nonExclusiveIconRadial.setImageResource(R.drawable.ig_radial);
			notForSaleIconRadial.setImageResource(R.drawable.ig_radial);
			profitIconRadial.setImageResource(R.drawable.ig_radial);

			setPriceDollarSign.setImageResource(R.drawable.ig_balance_active);
			exclusiveDollarSign.setImageResource(R.drawable.ig_balance_active);
			nonExclusiveDollarSign.setImageResource(R.drawable.ig_balance_active);
			notForSaleDollarSign.setImageResource(R.drawable.ig_balance_gray);

			setPriceTextView.setTextColor(Color.parseColor("#3AA8E3"));
			exclusiveTextView.setTextColor(Color.parseColor("#3AA8E3"));
			nonExclusiveTextView.setTextColor(Color.parseColor("#3AA8E3"));
			notForSaleTextView.setTextColor(Color.parseColor("#3F4754"));
			profitTextView.setTextColor(Color.parseColor("#3F4754"));

			oneHundredTextView.setTextColor(Color.parseColor("#A7CD39"));
			twentyTextView.setTextColor(Color.parseColor("#A7CD39"));
			zeroTextView.setTextColor(Color.parseColor("#3F4754"));

			// Each price row needs a String tag holding an integer, because a missing or
			// non-numeric tag throws here.
			priceType = Integer.parseInt((String) v.getTag());
			isSetPriceChosen = v.getId() == R.id.setPriceLayout;
			if (isSetPriceChosen) {
				setPriceLayout.setBackgroundResource(R.color.cellBgBlueColor);
				setPriceIconRadial.setImageResource(R.drawable.ig_radial_selected);
				setPriceDollarSign.setImageResource(R.drawable.ig_balance_white);
				setPriceTextView.setTextColor(Color.parseColor("#FFFFFF"));
			} else if (v.getId() == R.id.exclusiveLayout) {
				exclusiveLayout.setBackgroundResource(R.color.cellBgBlueColor);
				// Taking focus away from the price field means a later tap on it gains focus
				// again, and the focus listener turns that into a click on the set-price row.
				setPriceEditText.clearFocus();
				clearKeyboard();

				exclusiveIconRadial.setImageResource(R.drawable.ig_radial_selected);
				exclusiveDollarSign.setImageResource(R.drawable.ig_balance_white);
				exclusiveTextView.setTextColor(Color.parseColor("#FFFFFF"));
				oneHundredTextView.setTextColor(Color.parseColor("#FFFFFF"));

				// For a picture URI the tag value is replaced by 3, while a video keeps the tag's
				// value.
				if (selectedUri.toString().contains("/images/")) {
					priceType = 3;
				}
			} else if (v.getId() == R.id.nonExclusiveLayout) {
				nonExclusiveLayout.setBackgroundResource(R.color.cellBgBlueColor);
				setPriceEditText.clearFocus();
				clearKeyboard();

				nonExclusiveIconRadial.setImageResource(R.drawable.ig_radial_selected);
				nonExclusiveDollarSign.setImageResource(R.drawable.ig_balance_white);
				nonExclusiveTextView.setTextColor(Color.parseColor("#FFFFFF"));
				twentyTextView.setTextColor(Color.parseColor("#FFFFFF"));

				// Pictures store 4 here in place of the tag value.
				if (selectedUri.toString().contains("/images/")) {
					priceType = 4;
				}
			} else if (v.getId() == R.id.notSaleLayout) {
				notSaleLayout.setBackgroundResource(R.color.cellBgBlueColor);
				setPriceEditText.clearFocus();
				clearKeyboard();

				notForSaleIconRadial.setImageResource(R.drawable.ig_radial_selected);
				notForSaleDollarSign.setImageResource(R.drawable.ig_balance_white);
				notForSaleTextView.setTextColor(Color.parseColor("#FFFFFF"));
				zeroTextView.setTextColor(Color.parseColor("#FFFFFF"));

			} else if (v.getId() == R.id.profitLayout) {
				profitLayout.setBackgroundResource(R.color.cellBgBlueColor);
				setPriceEditText.clearFocus();
				clearKeyboard();

				profitIconRadial.setImageResource(R.drawable.ig_radial_selected);
				profitTextView.setTextColor(Color.parseColor("#FFFFFF"));
			}
		}
	};

    /**
     * Position 0 is the blank entry added before the categories, so subtracting one maps a spinner
     * position to a categoryList index: position 0 gives -1, meaning no category, and position 3
     * gives categoryList.get(2).
     */
    private class CategoryOnItemSelectedListener implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	selectedCategoryIndex = pos - 1;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With nobody logged in, the login screen is started for a result, but this method carries
		// on building the form. onActivityResult closes the screen unless login reports RESULT_OK.
		if (!User.getInstance().isLoggedIn()) {
			Intent i = new Intent(this, LoginSplashActivity.class);
			startActivityForResult(i, LOGIN_REQUEST_FINISHED);
		}
		setContentView(R.layout.sell_fragment_activity);
		initSlidingMenu();
		initActionBar();
		uploadMedia = new Media();

		agreeLink = (TextView) findViewById(R.id.agreeLink);
		agreeLink.setMovementMethod(LinkMovementMethod.getInstance()); 
		agreeLink.setText(Html.fromHtml("You agree to our <a href='http://www.site.example/s/terms.html'>Terms</a>"));

		uploadButton = (Button) findViewById(R.id.uploadButton);
		uploadButton.setOnClickListener(uploadButtonListener);

		ArrayList<String> categoryArray = new ArrayList<String>();
		categorySpinner = (Spinner) findViewById(R.id.categorySpinner);
		categoryAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryArray);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The blank first entry makes "no category" the initial selection. onHTTPRequestComplete
		// adds it again after clearing, so positions stay offset by one from categoryList.
		categoryAdapter.add("");
		categorySpinner.setAdapter(categoryAdapter);
		categorySpinner.setOnItemSelectedListener(new CategoryOnItemSelectedListener());

		uploadIntent = getIntent();
		// The stream extra is tried first, and only when it is absent is the "fileUri" string
		// parsed.
		selectedUri = uploadIntent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (selectedUri == null && uploadIntent.getStringExtra("fileUri") != null) {
			try {
				selectedUri = Uri.parse(uploadIntent.getStringExtra("fileUri"));
			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}

		// Returning here also skips the init calls below, which read selectedUri; initPriceButton,
		// for one, checks it for "/images/".
		if (selectedUri == null) {
			finish();
			return;
		}

		// The requests are sent only after the views are bound, because the payout reply writes
		// into oneHundredTextView and twentyTextView, and the category reply writes into
		// categoryAdapter.
		initStepButton();
		initTypeButton();
		initNextBackButton();
		initPriceButton();
		initTermButton();
		getContentPayout();
		getCategories();
	}

	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads the form into fields, then checks it in a fixed order and stops at the first failure:
	 * channel, title of at least 3 characters, a typed price when set-price is chosen, any price
	 * option, terms, then ownership. A missing channel or a short title also opens the step
	 * holding that input. Example: channel "news" and title "Hi" open step 2, show "Title must
	 * contain at least 3 characters" and return false.
	 */
	private boolean isUploadable() {
		// The checkboxes are buttons whose tag "1" means checked, as flipped by toggleButton.
		boolean isTermChecked = findViewById(R.id.termButton).getTag().equals("1");
		boolean isOwnChecked = findViewById(R.id.ownButton).getTag().equals("1");
		// The decimal field may hold a lone "." with no digit, which is no price
		contentPrice = (setPriceEditText.getText().toString().matches(".*\\d.*"))?
				Float.parseFloat(setPriceEditText.getText().toString()):0;
		errorMsg = "";

		// These are kept in fields because the asynchronous duplication checks and
		// setupUploadingMedia read them after this method returns.
		uploadingTitle = ((EditText)findViewById(R.id.titleEditText)).getText().toString();
		uploadingDescription = ((EditText)findViewById(R.id.descriptionEditText)).getText().toString();
		uploadingTags = ((EditText)findViewById(R.id.tagsEditText)).getText().toString();

		if (channel.equals("")) {
			step1Layout.performClick();
			errorMsg = "Please select a type of your content";
		} else if (uploadingTitle.length() < 3) {
			step2Layout.performClick();			
			errorMsg = "Title must contain at least 3 characters";
		} else if (isSetPriceChosen && contentPrice <= 0) {
			errorMsg = "Please set your price";
		} else if (priceType < 0) {
			errorMsg = "Please select a price for your content";
		} else if (!isTermChecked) {
			errorMsg = "You must agree to our Terms";
		} else if (!isOwnChecked) {
			errorMsg = "You must agree that you own this content";
		} else {
			errorMsg = "";
		}

		if (!errorMsg.equals("")) {
			notifyUser(errorMsg);
			return false;
		}

		return true;
	}

	/**
	 * Posts the key and its value to the duplication endpoint with the channel in the query
	 * string. The reply arrives in onHTTPRequestComplete under the title or description id chosen
	 * here.
	 */
	private void checkForDuplication(String key) {
		String value;
		int connectionId;
		if (key == "title") {
			value = uploadingTitle;
			connectionId = TITLE_CONNECTION_ID;
		} else {
			value = uploadingDescription;
			connectionId = DESCRIPTION_CONNECTION_ID;
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", key));
		params.add(new BasicNameValuePair("value", value));
		String url = "http://media.example/api/Media/CheckDuplication?channel=" + channel;

		new HTTPRequestAsyncTask(this, "POST", params, connectionId).execute(url);
	}

	/**
	 * Posts to the UI thread, so request callbacks may call it from any thread. Hiding the spinner
	 * ends the "upload in progress" state that onHTTPRequestError checks. The OK button only
	 * dismisses the dialog, and the form keeps its values for another try.
	 */
	private void notifyUser(final String message) {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					findViewById(R.id.uploadingProgress).setVisibility(View.INVISIBLE);
					AlertDialog alertDialog = new AlertDialog.Builder(SellFragmentActivity.this).create();
					alertDialog.setTitle("Incorrect information");
					alertDialog.setMessage(message);
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					alertDialog.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks the content resolver for the DATA column of the URI and returns the first row's value.
	 * loadInBackground runs the query right away on the calling thread. Any exception, such as a
	 * missing column or a null cursor, finishes the screen and returns "", which doUploadMedia
	 * treats as nothing to upload.
	 */
	private String filePathForUri(Uri uri) {
		String filePath = "";
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			CursorLoader loader = new CursorLoader(SellFragmentActivity.this, uri, proj, null, null, null);
			Cursor cursor = loader.loadInBackground();
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			filePath = cursor.getString(columnIndex);
			cursor.close();
		} catch (Exception e) {
			finish();
		}
		return filePath;
	}

	private void setupUploadingMedia() {
		// Any URI without "/video/" is handled as a picture; videos get media type 0.
		if (selectedUri.toString().contains("/video/")) {
			uploadMedia.setMediaType(0);
		} else {
			uploadMedia.setMediaType(Utility.MEDIA_PICTURE);
		}
		// Copies the values isUploadable stored, so it must run after a successful isUploadable
		// call.
		uploadMedia.setTitle(uploadingTitle);
		uploadMedia.setDescription(uploadingDescription);
		uploadMedia.setTags(uploadingTags);
		uploadMedia.setFilePath(filePathForUri(selectedUri));
		uploadMedia.setPriceType(priceType);
		uploadMedia.setContentPrice(contentPrice);
	}

	/**
	 * Called from the duplication-check callbacks, so its work is posted to the UI thread. The
	 * bundle is added to uploadIntent before setResult and setClass, so the intent passed as the
	 * result and the one sent to the service both carry the Media object and the channel.
	 */
	private void doUploadMedia() {
		runOnUiThread(new Runnable() {
			public void run() {
				setupUploadingMedia();
				// No file path (the media query failed or gave none): nothing is uploaded, the screen closes
				if (TextUtils.isEmpty(uploadMedia.getFilePath())) {
					finish();
					return;
				}
				Bundle b = new Bundle();
				b.putParcelable("UPLOAD_MEDIA", uploadMedia);
				b.putString("channel", channel);
				uploadIntent.putExtra("UPLOAD_BUNDLE", b);			
				setResult(RESULT_OK, uploadIntent);
				// setClass retargets the launching intent, which still holds its original extras
				// and the new bundle, at UploadService.
				uploadIntent.setClass(SellFragmentActivity.this, UploadService.class);		
				startService(uploadIntent);

				Intent mediaIntent = new Intent(SellFragmentActivity.this, UserMediaListActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing media list screen to the front and
				// removes the screens above it, and finish then closes this one.
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mediaIntent);
				finish();
			}
		});
	}

	/**
	 * Binds the step headers, triangles and panels, and routes every header tap to
	 * stepLayoutClicked.
	 */
	private void initStepButton() {
		step1Layout = (RelativeLayout)findViewById(R.id.step1Layout);
		step2Layout = (RelativeLayout)findViewById(R.id.step2Layout);
		step3Layout = (RelativeLayout)findViewById(R.id.step3Layout);
		step2Triangle = (ImageView)findViewById(R.id.step2Triangle);
		step3Triangle = (ImageView)findViewById(R.id.step3Triangle);

		step1DetailLayout = (LinearLayout)findViewById(R.id.step1DetailLayout);
		step2DetailLayout = (LinearLayout)findViewById(R.id.step2DetailLayout);
		step3DetailLayout = (LinearLayout)findViewById(R.id.step3DetailLayout);

		step1Layout.setOnClickListener(stepLayoutClicked);
		step2Layout.setOnClickListener(stepLayoutClicked);
		step3Layout.setOnClickListener(stepLayoutClicked);

		stepDescription = (TextView)findViewById(R.id.stepDescription);
	}

	/**
	 * Binds the seven content type rows and their parts. typeButtonClicked reads every one of
	 * these fields, so all of them must be bound before any row can be tapped.
	 */
	private void initTypeButton() {
		jokerooTypeLayout = (RelativeLayout)findViewById(R.id.jokerooTypeLayout);
		mmacombatTypeLayout = (RelativeLayout)findViewById(R.id.mmacombatTypeLayout);
		bethecookTypeLayout = (RelativeLayout)findViewById(R.id.bethecookTypeLayout);
		gameMonitorTypeLayout = (RelativeLayout)findViewById(R.id.gameMonitorTypeLayout);
		newsTypeLayout = (RelativeLayout)findViewById(R.id.newsTypeLayout);
		scienceTypeLayout = (RelativeLayout)findViewById(R.id.scienceTypeLayout);
		technologyTypeLayout = (RelativeLayout)findViewById(R.id.technologyTypeLayout);

		jokerooTypeLayout.setOnClickListener(typeButtonClicked);
		mmacombatTypeLayout.setOnClickListener(typeButtonClicked);
		bethecookTypeLayout.setOnClickListener(typeButtonClicked);
		gameMonitorTypeLayout.setOnClickListener(typeButtonClicked);
		newsTypeLayout.setOnClickListener(typeButtonClicked);
		scienceTypeLayout.setOnClickListener(typeButtonClicked);
		technologyTypeLayout.setOnClickListener(typeButtonClicked);

		jokerooIconRadial = (ImageView)findViewById(R.id.jokerooIconRadial);
		mmacombatIconRadial = (ImageView)findViewById(R.id.mmacombatIconRadial);
		bethecookIconRadial = (ImageView)findViewById(R.id.bethecookIconRadial);
		gameMonitorIconRadial = (ImageView)findViewById(R.id.gameMonitorIconRadial);
		newsIconRadial = (ImageView)findViewById(R.id.newsIconRadial);
		scienceIconRadial = (ImageView)findViewById(R.id.scienceIconRadial);
		technologyIconRadial = (ImageView)findViewById(R.id.technologyIconRadial);

		jokerooSiteTitle = (TextView)findViewById(R.id.jokerooSiteTitle);
		jokerooSiteDesc = (TextView)findViewById(R.id.jokerooSiteDesc);
		mmacombatSiteTitle = (TextView)findViewById(R.id.mmacombatSiteTitle);
		mmacombatSiteDesc = (TextView)findViewById(R.id.mmacombatSiteDesc);
		bethecookSiteTitle = (TextView)findViewById(R.id.bethecookSiteTitle);
		bethecookSiteDesc = (TextView)findViewById(R.id.bethecookSiteDesc);
		gameMonitorSiteTitle = (TextView)findViewById(R.id.gameMonitorSiteTitle);
		gameMonitorSiteDesc = (TextView)findViewById(R.id.gameMonitorSiteDesc);
		newsSiteTitle = (TextView)findViewById(R.id.newsSiteTitle);
		newsSiteDesc = (TextView)findViewById(R.id.newsSiteDesc);
		scienceSiteTitle = (TextView)findViewById(R.id.scienceSiteTitle);
		scienceSiteDesc = (TextView)findViewById(R.id.scienceSiteDesc);
		technologySiteTitle = (TextView)findViewById(R.id.technologySiteTitle);
		technologySiteDesc = (TextView)findViewById(R.id.technologySiteDesc);
	}

	/**
	 * Wires the four Next/Back buttons to nextBackClicked, which turns them into header clicks.
	 */
	private void initNextBackButton() {
		step1Next = (Button)findViewById(R.id.step1Next);
		step2Next = (Button)findViewById(R.id.step2Next);
		step2Back = (Button)findViewById(R.id.step2Back);
		step3Back = (Button)findViewById(R.id.step3Back);

		step1Next.setOnClickListener(nextBackClicked);
		step2Next.setOnClickListener(nextBackClicked);
		step2Back.setOnClickListener(nextBackClicked);
		step3Back.setOnClickListener(nextBackClicked);
	}

	/**
	 * Binds every view that priceLayoutClicked restyles; a view left unbound here would throw on
	 * the first price tap.
	 */
	private void initPriceButton() {
		setPriceLayout = (RelativeLayout)findViewById(R.id.setPriceLayout);
		exclusiveLayout = (RelativeLayout)findViewById(R.id.exclusiveLayout);
		nonExclusiveLayout = (RelativeLayout)findViewById(R.id.nonExclusiveLayout);
		notSaleLayout = (RelativeLayout)findViewById(R.id.notSaleLayout);
		profitLayout = (RelativeLayout)findViewById(R.id.profitLayout);

		setPriceIconRadial = (ImageView)findViewById(R.id.setPriceIconRadial);
		exclusiveIconRadial = (ImageView)findViewById(R.id.exclusiveIconRadial);
		nonExclusiveIconRadial = (ImageView)findViewById(R.id.nonExclusiveIconRadial);
		notForSaleIconRadial = (ImageView)findViewById(R.id.notForSaleIconRadial);
		profitIconRadial = (ImageView)findViewById(R.id.profitIconRadial);

		setPriceDollarSign = (ImageView)findViewById(R.id.setPriceDollarSign);
		exclusiveDollarSign = (ImageView)findViewById(R.id.exclusiveDollarSign);
		nonExclusiveDollarSign = (ImageView)findViewById(R.id.nonExclusiveDollarSign);
		notForSaleDollarSign = (ImageView)findViewById(R.id.notForSaleDollarSign);

		setPriceTextView = (TextView)findViewById(R.id.setPriceTextView);
		exclusiveTextView = (TextView)findViewById(R.id.exclusiveTextView);
		nonExclusiveTextView = (TextView)findViewById(R.id.nonExclusiveTextView);
		notForSaleTextView = (TextView)findViewById(R.id.notForSaleTextView);
		profitTextView = (TextView)findViewById(R.id.profitTextView);

		oneHundredTextView = (TextView)findViewById(R.id.oneHundredTextView);
		twentyTextView = (TextView)findViewById(R.id.twentyTextView);
		zeroTextView = (TextView)findViewById(R.id.zeroTextView);

		setPriceEditText = (EditText)findViewById(R.id.setPriceEditText);
		// Gaining focus selects the set-price option, so typing in the field makes it the current
		// choice; losing it (other rows clear the focus) leaves their choice alone.
		setPriceEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					setPriceLayout.performClick();
			}
		});

		setPriceLayout.setOnClickListener(priceLayoutClicked);
		exclusiveLayout.setOnClickListener(priceLayoutClicked);
		nonExclusiveLayout.setOnClickListener(priceLayoutClicked);
		notSaleLayout.setOnClickListener(priceLayoutClicked);
		profitLayout.setOnClickListener(priceLayoutClicked);

		// Pictures have no profit option, so that row is removed for them.
		if (selectedUri.toString().contains("/images/")) {
			profitLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Any view's window token identifies the whole window, so passing the price field's token
	 * hides the keyboard whichever field holds focus.
	 */
	private void clearKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(setPriceEditText.getWindowToken(), 0);
	}

	/**
	 * Both checkboxes share toggleButton, and isUploadable reads their tags.
	 */
	private void initTermButton() {
		termButton = (Button)findViewById(R.id.termButton);
		ownButton = (Button)findViewById(R.id.ownButton);
		termButton.setOnClickListener(toggleButton);
		ownButton.setOnClickListener(toggleButton);
	}

	/**
	 * Flips the tag between "0" and "1" and swaps the matching image. Any tag other than "0" is
	 * treated as checked and flips to "0", and a button without a tag would throw.
	 */
	OnClickListener toggleButton = new OnClickListener() {
		public void onClick(View v) {
			Button b = (Button)v;
			if (b.getTag().equals("0")) {
				b.setBackgroundResource(R.drawable.ig_form_yes);
				b.setTag("1");
			} else {
				b.setBackgroundResource(R.drawable.ig_form_no);
				b.setTag("0");
			}
		}
	};

	/**
	 * Replaces the default bar with a custom view holding a menu button, which toggles the sliding
	 * menu, and a home button, which opens HomeFragmentActivity with CLEAR_TOP and SINGLE_TOP.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setCustomView(R.layout.actionbar_custom_view);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));

		ImageButton menu = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_menu);
		menu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (slidingMenu.isMenuShowing()) {
					slidingMenu.showContent();
				} else {
					slidingMenu.showMenu();
				}
			}
		});

		ImageButton home = (ImageButton)getSupportActionBar().getCustomView().findViewById(R.id.menu_home);
		home.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent mediaIntent = new Intent(SellFragmentActivity.this, HomeFragmentActivity.class);
				mediaIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mediaIntent);
			}
		});
	}

	/**
	 * On Honeycomb and later, the search item holds a SearchView tied to this activity's
	 * searchable info. Older versions get a separate menu and reach search through
	 * onOptionsItemSelected.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {
		if (Utility.SDK_VERSION >= Build.VERSION_CODES.HONEYCOMB) {
			getSupportMenuInflater().inflate(R.menu.goodio_menu, menu);

			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchMenuItem = menu.findItem(R.id.menu_search);
			SearchView searchView = (SearchView) searchMenuItem.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			searchView.setQueryRefinementEnabled(true);
			searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
				public boolean onMenuItemActionExpand(MenuItem item) {
					// The header background is removed while the search view is expanded and
					// restored when it collapses.
					getSupportActionBar().setBackgroundDrawable(null);
					return true;
				}
				public boolean onMenuItemActionCollapse(MenuItem item) {
					getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ig_header_bar));
					return true;
				}
			});
		} else {
			getSupportMenuInflater().inflate(R.menu.goodio_menu_eclair, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The home item toggles the sliding menu. On versions before Honeycomb the search item opens
	 * the system search dialog, since there is no SearchView there. Every item still goes on to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (slidingMenu.isMenuShowing()) {
				slidingMenu.showContent();
			} else {
				slidingMenu.showMenu();
			}
		}

		if (Utility.SDK_VERSION < Build.VERSION_CODES.HONEYCOMB) {
			if (item.getItemId() == R.id.menu_search) {
				onSearchRequested();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The share item is hidden on this screen, so both menu resources must define menu_share or
	 * findItem returns null here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shareItem = menu.findItem(R.id.menu_share);
		shareItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	// Returns the value true if the event was handled
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware search key expands the search view only when searchMenuItem was set;
		// otherwise the key gets the default handling.
		boolean returnValue;
		if (keyCode == KeyEvent.KEYCODE_SEARCH && searchMenuItem != null) {
			searchMenuItem.expandActionView();
			returnValue = true;
		} else {
			returnValue = super.onKeyUp(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public void onHTTPRequestError(Exception e) {
		// The upload spinner shows only while the duplication checks run; a failed check ends the upload
		if (findViewById(R.id.uploadingProgress).getVisibility() == View.VISIBLE) {
			// onHTTPRequestComplete also calls this when a duplication reply cannot be parsed.
			// Failures of the category or payout requests while no upload is running show nothing.
			notifyUser(getString(R.string.no_internet));
		}
	}

	@Override
	public void onHTTPRequestComplete(InputStream inputStream, int connectionId) {
		String result = "";
		if (connectionId != CATEGORY_CONNECTION_ID) {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			String line = "";
			try {
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			result = sb.toString();
		}

		if (connectionId == CATEGORY_CONNECTION_ID) {
			HandlerController handlerController = new HandlerController();
			try {
				// The category list is built by the handler registered as "CATEGORY_HANDLER". If
				// parsing fails, the spinner keeps its current entries.
				categoryList = (ArrayList<Category>) handlerController.parse(new InputSource(inputStream), 
						"CATEGORY_HANDLER");

				runOnUiThread(new Runnable() {
					public void run() {
						categoryAdapter.clear();
						categoryAdapter.add("");
						// Appending after the blank entry keeps each spinner position equal to the
						// categoryList index plus one.
						for (int i = 0; i < categoryList.size(); i++) {
							Category c = categoryList.get(i);
							categoryAdapter.add(c.getTitle());
						}
						categoryAdapter.notifyDataSetChanged();	
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (connectionId == TITLE_CONNECTION_ID) { 
			try {
				// A parse failure or missing "return" key ends the upload as a failed request does.
				JSONObject json = new JSONObject(result);
				// A "return" of "1" means the title is already taken, and any other string counts
				// as free. Example: {"return":"0"} moves on to the description check.
				if (json.getString("return").equals("1")) {
					// Duplicated
					runOnUiThread(new Runnable() {
						public void run() {
							// Opens step 2 so the user sees the title field; notifyUser then hides
							// the spinner and shows the dialog.
							step2Layout.performClick();
						}
					});
					notifyUser("Title is already associated with other media");
				} else {
					// No duplication for title, check from description now
					if (uploadingDescription.length() > 0) {
						checkForDuplication("description");
					} else {
						doUploadMedia();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				onHTTPRequestError(e);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (connectionId == DESCRIPTION_CONNECTION_ID) {
			try {
				JSONObject json = new JSONObject(result);
				// The same rule as for titles applies: "1" means taken and any other value lets
				// the upload start.
				if (json.getString("return").equals("1")) {
					// Duplicated
					runOnUiThread(new Runnable() {
						public void run() {
							step2Layout.performClick();
						}
					});
					notifyUser("Description is already associated with other media");
				} else {
					doUploadMedia();
				}
			} catch (Exception e) {
				e.printStackTrace();
				onHTTPRequestError(e);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (connectionId == CONTENT_PAYOUT_CONNECTION_ID) {
			try {
				JSONObject json = new JSONObject(result);
				// The payout reply holds a "return" object. Videos read its keys "1" and "2", and
				// other media read "3" and "4", the same numbers a picture's Exclusive and
				// Non-exclusive rows store as priceType. The first value labels the Exclusive row
				// and the second labels the Non-exclusive row. On failure the labels keep the text
				// from the layout, and the error is only printed.
				JSONObject ret = json.getJSONObject("return");

				final String first, second;
				if (selectedUri.toString().contains("/video/")) {
					first = ret.getString("1");
					second = ret.getString("2");
				} else {
					first = ret.getString("3");
					second = ret.getString("4");
				}
				// This callback runs on the request's thread, so the labels are set on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						oneHundredTextView.setText(first);
						twentyTextView.setText(second);
					}
				});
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
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the login request is handled here. Any result other than RESULT_OK, including the
		// user backing out, closes the sell screen.
		if (requestCode == LOGIN_REQUEST_FINISHED) {
			if (resultCode != RESULT_OK) {
				finish();
			}
		}
	}

	/**
	 * Builds a left-side menu that can be dragged from anywhere on the screen and is attached to
	 * the whole window. Its content is a SlidingMenuFragment placed into menu_frame.
	 */
	private void initSlidingMenu() {
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		slidingMenu.setShadowWidth(15);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBehindOffset(90);
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		slidingMenu.setBehindScrollScale(0.0f);
		slidingMenu.setMenu(R.layout.menu_frame);
		SlidingMenuFragment smf = SlidingMenuFragment.newInstance(this, slidingMenu);
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, smf).commit();
	}

	/**
	 * A GET with no parameters; the reply fills the two payout labels in the CONTENT_PAYOUT branch
	 * of onHTTPRequestComplete.
	 */
	private void getContentPayout() {
		String url = "http://media.example//api/Media/ContentPayout";
		new HTTPRequestAsyncTask(this, "GET", new ArrayList<NameValuePair>(0), CONTENT_PAYOUT_CONNECTION_ID).execute(url);
	}

	private void getCategories() {
		// The category list fills the spinner after its blank first entry.
		String url = "http://media.example/api/Media/Categories";
		// The reply is parsed as XML in the category branch of onHTTPRequestComplete, not as JSON
		// like the other requests.
		new HTTPRequestAsyncTask(this, "GET", new ArrayList<NameValuePair>(0), CATEGORY_CONNECTION_ID).execute(url);
	}
}
