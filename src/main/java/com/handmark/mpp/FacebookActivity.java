/*
 * Fills a Facebook post screen from the share intent and, on Done, builds an MppFacebook post from
 * the typed message, link, title and thumbnail. Extras that are left out keep their empty
 * defaults, so none of the request's strings is null.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppFacebook;
import com.handmark.mpp.server.MppServerBase;

/**
 * Posts a story (EXTRA_TITLE, EXTRA_TEXT link, EXTRA_SUBJECT text, EXTRA_THUMB image url) to
 * Facebook through the server, with the stored Facebook session.
 */
public class FacebookActivity extends SharePostActivity {
	private EditText mMessage;
	private String mTitle = "";
	private String mThumb = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_facebook);

		Intent intent = getIntent();
		if (intent.getStringExtra(Intent.EXTRA_TITLE) != null) {
			mTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
		}
		if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			mUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
		}
		if (intent.getStringExtra("EXTRA_THUMB") != null) {
			mThumb = intent.getStringExtra("EXTRA_THUMB");
		}

		((TextView)findViewById(R.id.dialog_title)).setText(mTitle);
		((TextView)findViewById(R.id.share_url)).setText(mUrl);
		mMessage = (EditText)findViewById(R.id.share_message);
		mMessage.setText(intent.getStringExtra(Intent.EXTRA_SUBJECT));

		bindButtons();
	}

	@Override
	protected MppServerBase createPost() {
		// The 0, 0 pair differs from the 1, 0 and 0, 1 pairs that FBLoginActivity uses for its two
		// sign-in steps.
		return new MppFacebook(FacebookActivity.this, 0, 0, mMessage.getText().toString(),
				mUrl, mTitle, mThumb);
	}
}
