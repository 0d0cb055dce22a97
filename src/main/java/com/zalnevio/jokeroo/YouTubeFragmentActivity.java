/*
 * Screen that takes a media item from the intent extra shownMedia, shows its title and description
 * and loads YouTube's embed page for its youtubeId in a WebView. Without the extra it finishes
 * before setting any layout, so mWebView stays null, which is why onDestroy checks it.
 */
package com.zalnevio.jokeroo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Shows a media item that lives on YouTube: its title, its description and the embedded player.
 */
public class YouTubeFragmentActivity extends SherlockFragmentActivity {

	private Media shownMedia;
	private WebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		shownMedia = getIntent().getParcelableExtra("shownMedia");
		if (shownMedia == null) {
			finish();
			return;
		}
		setContentView(R.layout.youtube_fragment_activity);

		((TextView) findViewById(R.id.title)).setText(shownMedia.getTitle());
		((TextView) findViewById(R.id.description)).setText(shownMedia.getDescription());

		mWebView = (WebView) findViewById(R.id.youtubeWebView);
		// The embed page's player runs on JavaScript, and setting a WebViewClient keeps page
		// navigation inside this WebView instead of handing it to a browser app.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl("https://www.youtube.com/embed/" + shownMedia.getYoutubeId());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the player with the screen
		if (mWebView != null) {
			mWebView.destroy();
		}
	}
}
