/*
 * Signs in to Delicious or Twitter. The action extra picks the service, the title and the stored
 * user name shown. Done builds a verifying request, MppDelicious or MppTwitter with the typed
 * pair, and runs it on its own thread behind a progress dialog. onFinishedProgress returns to the
 * UI thread. On success it stores the pair for that service and closes with RESULT_OK; on an error
 * the screen stays open.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppDelicious;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.MppTwitter;

/**
 * Takes the user name and password of the share service named by the "action" extra, has the
 * server verify them, stores them and returns RESULT_OK.
 */
public class LoginActivity extends Activity implements ISupportProgress {
	private int mAction = ShareItem.TwitterAction;
	private EditText mUserName;
	private EditText mPassword;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_login);

		// Any value other than DeliciousAction, including a missing extra, is treated as Twitter
		// everywhere in this class.
		mAction = getIntent().getIntExtra("action", ShareItem.TwitterAction);
		mUserName = (EditText)findViewById(R.id.username);
		mPassword = (EditText)findViewById(R.id.password);

		TextView title = (TextView)findViewById(R.id.dialog_title);
		if (mAction == ShareItem.DeliciousAction) {
			title.setText(R.string.share_delicious);
			mUserName.setText(AppSettings.getInstance().getDUser());
		} else {
			title.setText(R.string.share_twitter);
			mUserName.setText(AppSettings.getInstance().getTwitterUser());
		}

		findViewById(R.id.btn_done).setOnClickListener(loginListener);
		findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
	}

	View.OnClickListener loginListener = new View.OnClickListener() {
		public void onClick(View v) {
			String userName = mUserName.getText().toString();
			String password = mPassword.getText().toString();
			// If either field is empty the click does nothing: no request is sent and no message
			// is shown.
			if (userName.length() > 0 && password.length() > 0) {
				MppServerBase verify;
				if (mAction == ShareItem.DeliciousAction) {
					verify = new MppDelicious(LoginActivity.this, userName, password);
				} else {
					// The true flag is passed with a user name and password. TwitterActivity
					// passes false with a message and link when posting.
					verify = new MppTwitter(LoginActivity.this, true, userName, password);
				}
				mProgressDialog = ProgressDialog.show(LoginActivity.this, null,
						getString(R.string.share_signing_in), true, false);
				new Thread(verify).start();
			}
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
				if (SharePostActivity.showError(LoginActivity.this, mProgressDialog, ps, R.string.share_login_failed)) {
					return;
				}
				// The fields are read again here rather than captured at click time, so any text
				// changed while the request ran is what gets stored.
				String userName = mUserName.getText().toString();
				String password = mPassword.getText().toString();
				if (mAction == ShareItem.DeliciousAction) {
					AppSettings.getInstance().setDUser(userName);
					AppSettings.getInstance().setDPassword(password);
				} else {
					AppSettings.getInstance().setTwitterUser(userName);
					AppSettings.getInstance().setTwitterPassword(password);
				}
				setResult(RESULT_OK);
				finish();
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
