/*
 * Shows the terms-and-conditions screen before account setup. Accept records acceptance in
 * AppSettings and opens AccountSetup, and Exit just closes the screen. The terms link opens
 * SimpleWebDialog at the configured URL; when no URL is configured, the link and its separator are
 * hidden.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.ironman.R;

public class TermsConditionsActivity extends Activity {
	
	/**
	 * These must match the extra keys SimpleWebDialog reads, or the web dialog gets no title and
	 * no URL.
	 */
	private static final String DIALOGTITLEID = "DialogTitleId";
	private static final String WEBVIEWURL = "WebViewUrl";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.terms_conditions);
		
		findViewById(R.id.accept_btn).setOnClickListener(mOnClickAccept);
		findViewById(R.id.exit_btn).setOnClickListener(mOnClickExit);
		View tcLink = findViewById(R.id.tc_link); 
		// With an empty link, the separator is GONE (no space kept) but the link is INVISIBLE, so
		// its space in the layout remains.
		if(AppSettings.getInstance().getTermsConditionsLink().length() > 0) {
			tcLink.setOnClickListener(mOnClickTerms);
		} else {
			findViewById(R.id.gradient_separater).setVisibility(View.GONE);
			tcLink.setVisibility(View.INVISIBLE);
		}
	}
	
	View.OnClickListener mOnClickTerms = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(TermsConditionsActivity.this, SimpleWebDialog.class);
			intent.putExtra(DIALOGTITLEID, R.string.terms_conditions);
			intent.putExtra(WEBVIEWURL, AppSettings.getInstance().getTermsConditionsLink());
			startActivity(intent);
		}
	};

	View.OnClickListener mOnClickAccept = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Acceptance is saved before leaving, and finish() follows the start so Back from
			// AccountSetup does not return here.
			AppSettings.getInstance().setTermsConditionsAccepted();
			startActivity(new Intent(TermsConditionsActivity.this, AccountSetup.class));
			finish();
		}
	};

	View.OnClickListener mOnClickExit = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
