package com.handmark.mpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.DeliciousItem;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppDelicious;
import com.handmark.mpp.server.MppServerBase;

/**
 * Saves a link (EXTRA_TITLE, EXTRA_TEXT) with tags and notes to Delicious through the server,
 * with the stored Delicious credentials.
 */
public class DeliciousActivity extends Activity implements ISupportProgress {
	private static final String TAG = "mpp:DeliciousActivity";

	private EditText mTitle;
	private EditText mTags;
	private EditText mNotes;
	private CheckBox mPrivate;
	private String mUrl = "";
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_delicious);

		Intent intent = getIntent();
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

		findViewById(R.id.btn_done).setOnClickListener(postListener);
		findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
	}

	View.OnClickListener postListener = new View.OnClickListener() {
		public void onClick(View v) {
			DeliciousItem item = new DeliciousItem();
			item.title = mTitle.getText().toString();
			item.url = mUrl;
			item.tag = mTags.getText().toString();
			item.note = mNotes.getText().toString();
			// share 1 keeps the link private (sent as noshare)
			item.share = mPrivate.isChecked() ? 1 : 0;
			MppDelicious post = new MppDelicious(DeliciousActivity.this, item);
			mProgressDialog = ProgressDialog.show(DeliciousActivity.this, null,
					getString(R.string.share_posting), true, false);
			new Thread(post).start();
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	public void onFinishedProgress(final MppServerBase ps, int completionCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				if (ps.isResponeError()) {
					Diagnostics.w(TAG, "post failed: " + ps.getResponeString());
					String msg = ps.getResponeString();
					Toast.makeText(DeliciousActivity.this, msg.length() > 0 ? msg : getString(R.string.share_post_failed),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(DeliciousActivity.this, R.string.share_posted, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	public void onStartProgress(MppServerBase ps) {
	}

	public void onAccountError(MppServerBase ps) {
	}

	public void onCommandCompleted(ISupportSupercall sc) {
	}

	public void onCommandError(ISupportSupercall sc) {
	}
}
