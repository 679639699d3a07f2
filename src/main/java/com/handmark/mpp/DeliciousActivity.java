/*
 * Builds a Delicious post screen from the share intent and turns the form into an MppDelicious
 * request when SharePostActivity's Done button calls createPost. onCreate fills the fields and
 * calls bindButtons last. It has to come after setContentView because the buttons are looked up in
 * that layout.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.mpp.data.DeliciousItem;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppDelicious;
import com.handmark.mpp.server.MppServerBase;

/**
 * Saves a link (EXTRA_TITLE, EXTRA_TEXT) with tags and notes to Delicious through the server,
 * with the stored Delicious credentials.
 */
public class DeliciousActivity extends SharePostActivity {
	private EditText mTitle;
	private EditText mTags;
	private EditText mNotes;
	private CheckBox mPrivate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_delicious);

		Intent intent = getIntent();
		// With no link in the intent, mUrl keeps SharePostActivity's empty default, so neither the
		// url view nor the post ever gets null.
		if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			mUrl = intent.getStringExtra(Intent.EXTRA_TEXT);
		}

		((TextView)findViewById(R.id.dialog_title)).setText(R.string.share_delicious);
		mTitle = (EditText)findViewById(R.id.share_message);
		mTitle.setText(intent.getStringExtra(Intent.EXTRA_TITLE));
		((TextView)findViewById(R.id.share_url)).setText(mUrl);
		mTags = (EditText)findViewById(R.id.share_tags);
		mNotes = (EditText)findViewById(R.id.share_notes);
		mPrivate = (CheckBox)findViewById(R.id.share_private);

		bindButtons();
	}

	@Override
	protected MppServerBase createPost() {
		// The fields are read at Done time, so edits made after onCreate are what is sent.
		DeliciousItem item = new DeliciousItem();
		item.title = mTitle.getText().toString();
		item.url = mUrl;
		item.tag = mTags.getText().toString();
		item.note = mNotes.getText().toString();
		// share 1 keeps the link private (sent as noshare)
		item.share = mPrivate.isChecked() ? 1 : 0;
		return new MppDelicious(DeliciousActivity.this, item);
	}
}
