/*
 * Opens a Twitter post screen with the shared title as the editable message and the link shown
 * beside it. Done builds an MppTwitter post from both.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;

/**
 * Posts a message with a link (EXTRA_TITLE, EXTRA_TEXT) to Twitter through the server, with the
 * stored Twitter credentials.
 */
public class TwitterActivity extends SharePostActivity {
	private EditText mMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_twitter);

		Intent intent = getIntent();
		String title = intent.getStringExtra(Intent.EXTRA_TITLE);
		if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			mUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
		}

		((TextView)findViewById(R.id.dialog_title)).setText(R.string.share_twitter);
		mMessage = (EditText)findViewById(R.id.share_message);
		mMessage.setText(title);
		((TextView)findViewById(R.id.share_url)).setText(mUrl);

		bindButtons();
	}

	@Override
	protected MppServerBase createPost() {
		// The false flag goes with a message and link. LoginActivity passes true with a user name
		// and password.
		return new MppTwitter(TwitterActivity.this, false, mMessage.getText().toString(), mUrl);
	}
}
