/*
 * Shows a web page in a title-less window. The launching Intent supplies an optional title string
 * resource id and the URL to load into the layout's WebView.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handmark.mpp.ironman.R;

public class SimpleWebDialog extends Activity {
	
	/**
	 * Extra keys the launching Intent must use; TermsConditionsActivity uses the same strings.
	 */
	private static final String DIALOGTITLEID = "DialogTitleId";
	private static final String WEBVIEWURL = "WebViewUrl";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview_dialog);
		
		// A missing or 0 id keeps the layout's own title text.
		int titleid = getIntent().getIntExtra(DIALOGTITLEID, 0);
		if(titleid != 0) {
			TextView title = (TextView) findViewById(R.id.dialog_title);
			title.setText(titleid);
		}
		
		String url = getIntent().getStringExtra(WEBVIEWURL);
		WebView web = (WebView) findViewById(R.id.web_view);
		web.setWebViewClient(mHandleWebClick);
		web.loadUrl(url);
	}
	
	/**
	 * Returning false lets the WebView load clicked links itself instead of handing them to
	 * another app.
	 */
	WebViewClient mHandleWebClick = new WebViewClient() 
	{
        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            return false;
        } 
	};
}
