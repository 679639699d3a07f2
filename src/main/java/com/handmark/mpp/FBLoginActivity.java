/*
 * Runs a two-step Facebook sign-in. The request made in onCreate gets the permission page, which
 * loads in the WebView. Done sends a second request for the session. Both requests run on their
 * own threads and report back through onFinishedProgress, which moves to the UI thread and
 * branches on the call id. A stored session closes the screen with RESULT_OK, and Cancel closes it
 * with RESULT_CANCELED.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppFacebook;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

/**
 * Facebook sign-in: asks the server for the permission page (perms), shows it, and once the user
 * is done there asks the server for the session (key), stores it and returns RESULT_OK.
 */
public class FBLoginActivity extends Activity implements ISupportProgress {
	private WebView mWebView;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_fb_login);

		mWebView = (WebView)findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Setting any WebViewClient keeps clicked links inside this view instead of handing them
		// to another app.
		mWebView.setWebViewClient(new WebViewClient());

		findViewById(R.id.btn_done).setOnClickListener(doneListener);
		findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);

		request(new MppFacebook(this, 1, 0, null, null, null, null));
	}

	private void request(MppFacebook fb) {
		// The dialog is indeterminate and not cancelable. Each request replaces mProgressDialog,
		// and showError dismisses the latest one.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.share_signing_in), true, false);
		new Thread(fb).start();
	}

	View.OnClickListener doneListener = new View.OnClickListener() {
		public void onClick(View v) {
			request(new MppFacebook(FBLoginActivity.this, 0, 1, null, null, null, null));
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	public void onFinishedProgress(final MppServerBase ps, int completionCode) {
		runOnUiThread(new Runnable() {
			public void run() {
				// showError has already dismissed the dialog and shown the message. The screen
				// stays open so the user can press Done again.
				if (SharePostActivity.showError(FBLoginActivity.this, mProgressDialog, ps, R.string.share_login_failed)) {
					return;
				}
				MppFacebook fb = (MppFacebook)ps;
				switch (fb.getCallId()) {
				case SuperCallConstants.MppFBPerms: // show the permission page
					mWebView.loadUrl(fb.getFBUrl());
					break;
				case SuperCallConstants.MppFBKey: // the session
					String session = fb.getResponseString();
					// An empty answer without an error flag counts as a failed sign-in, and
					// nothing is stored.
					if (session.length() > 0) {
						AppSettings.getInstance().setFBSession(session);
						setResult(RESULT_OK);
						finish();
					} else {
						Toast.makeText(FBLoginActivity.this, R.string.share_login_failed, Toast.LENGTH_LONG).show();
					}
					break;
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
