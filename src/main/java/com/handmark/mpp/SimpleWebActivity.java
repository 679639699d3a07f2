/*
 * Opens the WebViewUrl extra in a WebView with no title bar. Setting a WebViewClient is what stops
 * clicked links from going to another app.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handmark.mpp.ironman.R;

/**
 * Shows the page of the WebViewUrl extra full screen; links open in the same view.
 */
public class SimpleWebActivity extends Activity {

	private static final String WEBVIEWURL = "WebViewUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.simple_web);

		WebView web = (WebView) findViewById(R.id.web_view);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra(WEBVIEWURL));
	}
}
