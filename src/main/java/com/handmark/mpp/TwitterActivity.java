package com.handmark.mpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;

/**
 * Posts a message with a link (EXTRA_TITLE, EXTRA_TEXT) to Twitter through the server, with the
 * stored Twitter credentials.
 */
public class TwitterActivity extends Activity implements ISupportProgress {
	private static final String TAG = "mpp:TwitterActivity";

	private EditText mMessage;
	private String mUrl = "";
	private ProgressDialog mProgressDialog;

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

		findViewById(R.id.btn_done).setOnClickListener(postListener);
		findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
	}

	View.OnClickListener postListener = new View.OnClickListener() {
		public void onClick(View v) {
			MppTwitter post = new MppTwitter(TwitterActivity.this, false, mMessage.getText().toString(), mUrl);
			mProgressDialog = ProgressDialog.show(TwitterActivity.this, null,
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
					Toast.makeText(TwitterActivity.this, msg.length() > 0 ? msg : getString(R.string.share_post_failed),
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(TwitterActivity.this, R.string.share_posted, Toast.LENGTH_SHORT).show();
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
