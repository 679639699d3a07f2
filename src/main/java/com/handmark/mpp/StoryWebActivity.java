/*
 * Shows a story's page with a heading. The Label extra fills the title view and the WebViewUrl
 * extra loads in the WebView, whose plain WebViewClient keeps clicked links in place.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handmark.mpp.ironman.R;

/**
 * Shows a story's page (WebViewUrl) under its title (Label); links open in the same view.
 */
public class StoryWebActivity extends Activity {

	private static final String WEBVIEWURL = "WebViewUrl";
	private static final String TITLE = "Label";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.story_web);

		((TextView) findViewById(R.id.web_title)).setText(getIntent().getStringExtra(TITLE));

		WebView web = (WebView) findViewById(R.id.web_view);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra(WEBVIEWURL));
	}
}
