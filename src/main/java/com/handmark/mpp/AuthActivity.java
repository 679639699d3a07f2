/*
 * Login screen that checks a user name and password with the server and, depending on
 * configuration, also offers lost-password, subscribe and trial links. Login starts MppAuth on a
 * worker thread with this activity as its progress listener. onFinishedProgress stores the
 * credentials and token in AppSettings on success, or clears the token on failure, and then shows
 * a success or error dialog on the UI thread. The caller gets RESULT_OK after a confirmed login or
 * a trial, and RESULT_CANCELED on cancel. The error text and whether the error dialog is up
 * survive recreation, so onStart can reopen the dialog.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppAuth;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;

public class AuthActivity extends Activity implements ISupportProgress {
	private EditText mUserName;
	private EditText mPassword;
	/**
	 * Server reply text, shown in the error dialog on failure and stored as the auth token on
	 * success.
	 */
	private String mResponse = "";
	/**
	 * True while the error dialog should be up; set when the dialog is built and cleared by its OK
	 * button.
	 */
	private boolean mDialogShown = false;
	private static final String EXTRA_ERRORRESPONSE = "ERRORRESPONSE";
	private static final String EXTRA_DIALOGSHOWN = "DIALOGSHOWN";
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_OK = 1;
	/**
	 * Id of the dialog to show after the last finished call; starts at -1, which matches neither
	 * dialog.
	 */
	private int mResult = -1;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auth_layout);

	   	// Restores the error text and dialog flag written by onSaveInstanceState.
	   	if(savedInstanceState != null) {
	   		mResponse = savedInstanceState.getString(EXTRA_ERRORRESPONSE);
	   		mDialogShown = savedInstanceState.getBoolean(EXTRA_DIALOGSHOWN);
	   	}

		
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, so the stored credentials are written back into the fields each
		// time the screen becomes visible.
		mUserName = (EditText)findViewById(R.id.username);
		mPassword = (EditText)findViewById(R.id.password);
		

		View v = findViewById(R.id.subscribe_layout);
		v.setOnClickListener(subscribeListener);

		v = findViewById(R.id.btn_cancel);
		v.setOnClickListener(cancelListener);
		v = findViewById(R.id.btn_done);
		v.setOnClickListener(loginListener);
		
		// The "trial" account is not prefilled, so a trial user sees empty fields.
		if(!AppSettings.getInstance().getAuthUser().equals("trial")) {
			mUserName.setText(AppSettings.getInstance().getAuthUser());
			mPassword.setText(AppSettings.getInstance().getAuthPassword());
		}
		
		v = findViewById(R.id.password_layout);
		if(Configuration.userRegistrationEnableLostPassword() == true) {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(forgotPasswordListener);
		} else {
			v.setVisibility(View.GONE);
		}		

		v = findViewById(R.id.try_layout);
		if(Configuration.userRegistrationEnableTrials() == true) {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(tryFirstListener);
		} else {
			v.setVisibility(View.GONE);
		}			

		// Reopens the error dialog that was up before the activity was recreated; onCreateDialog
		// takes its text from the restored mResponse.
		if(mDialogShown == true) {
			showDialog(DIALOG_ERROR);
		}
		
	}
	
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the flag travels in the bundle; the dialog itself is dismissed here and rebuilt by
		// onStart.
		if(mDialogShown == true) dismissDialog(DIALOG_ERROR);
		outState.putString(EXTRA_ERRORRESPONSE, mResponse);
		outState.putBoolean(EXTRA_DIALOGSHOWN, mDialogShown);
	}

	/**
	 * Built once and reused. It cannot be cancelled, so it stays up until dismissProgressDialog
	 * runs after the server replies.
	 */
	public ProgressDialog showProgressDialog() {
	    if (mProgressDialog == null) {
	        mProgressDialog = new ProgressDialog(this);
	        mProgressDialog.setTitle(R.string.auth_login_title);
	        mProgressDialog.setMessage(getResources().getString(R.string.auth_login_msg));
	        mProgressDialog.setIndeterminate(true);
	        mProgressDialog.setCancelable(false);
	    }
	    mProgressDialog.show();
	    return mProgressDialog;
	}

	
	private void dismissProgressDialog(){
    	// An IllegalArgumentException from dismiss is caught and ignored, so a failed dismissal
    	// does not crash the activity.
    	try {
    		if (mProgressDialog != null) {
    			mProgressDialog.dismiss();
    		}
    	} catch (IllegalArgumentException e) {
    		
    	}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_ERROR:
				// Set when the dialog is built, which is what onSaveInstanceState checks before
				// saving.
				mDialogShown = true;
				dialog = new AlertDialog.Builder(AuthActivity.this)
				.setTitle(R.string.auth_login_fail_title)
				.setMessage(mResponse)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mDialogShown = false;
						dialog.dismiss();
						}
				})
				.create();
				break;
			case DIALOG_OK:
				dialog = new AlertDialog.Builder(AuthActivity.this)
					.setTitle(R.string.auth_login_success_title)
					.setMessage(getResources().getString(R.string.auth_login_success))
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent intent = new Intent();
							// Confirming success reports RESULT_OK to the caller. If AppSettings
							// holds a non-empty user, it also starts an MppRSS request on a
							// background thread with no listener, then closes the screen.
							setResult(RESULT_OK, intent);

							if(AppSettings.getInstance().getUser().length() > 0) {
								MppRSS mf = new MppRSS(null, true);		            
								Thread t = new Thread(mf);
								t.start();		            
							}

							finish();
						}
					})
					.create();
				break;
		}
		return dialog;
	}
	
	View.OnClickListener loginListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			String userName = mUserName.getText().toString();
			String password = mPassword.getText().toString();
			// If either field is empty nothing happens: no request is sent and no message is
			// shown.
			if(userName.length() > 0 && password.length() > 0) {
				MppAuth ma = new MppAuth(AuthActivity.this, userName, password);
				Thread t = new Thread(ma);
				t.start();
				
				// The spinner shown here is dismissed in onFinishedProgress when the auth call
				// ends.
				showProgressDialog();
			}
		}
	};
	
	View.OnClickListener cancelListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent();
			setResult(RESULT_CANCELED, intent);
			finish();
		}
	};
	
	View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(Configuration.userRegistrationLostPasswordURL()));
			AuthActivity.this.startActivity(intent);
		}
	};
	
	View.OnClickListener subscribeListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri url = Uri.parse(Configuration.userRegistrationSubscribeURL());
			intent.setData(url);
			startActivity(intent);				

		}
	};


	View.OnClickListener tryFirstListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Trial stores the "trial" user with an empty password and returns RESULT_OK without
			// calling the server.
			AppSettings.getInstance().setAuthUser("trial");
			AppSettings.getInstance().setAuthPassword("");

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	public void onStartProgress(MppServerBase ps) {
		
	}
	

	/**
	 * Called from the request's worker thread. Settings are updated here, and the dialog work is
	 * handed to the UI thread.
	 */
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		int serverID = ps.getCallId();
		
		switch(serverID) {
			case 322: // authentication call
				dismissProgressDialog();
				mResponse = ps.getResponseString();
				if(ps.isResponseError() == true) {
					// On failure the token is cleared and AuthWL is set to "0". On success the
					// typed credentials, the reply as token and AuthWL "1" are stored.
					AppSettings.getInstance().setAuthToken("");
					AppSettings.getInstance().setAuthWL("0");
					mResult = DIALOG_ERROR;
				} else {
					AppSettings.getInstance().setAuthUser(mUserName.getText().toString());
					AppSettings.getInstance().setAuthPassword(mPassword.getText().toString());
					AppSettings.getInstance().setAuthToken(mResponse);
					AppSettings.getInstance().setAuthWL("1");
					mResult = DIALOG_OK;
				}
				break;
		}

		
		// Dialogs must be shown from the UI thread, so this is posted there and uses the mResult
		// chosen above.
		runOnUiThread(new Runnable() {
			
			public void run() {
				// Built again, so a later answer shows its own text.
				removeDialog(mResult);
				showDialog(mResult);
			}
		});
	}


	/**
	 * Command and account callbacks are not used by this screen.
	 */
	public void onCommandCompleted(ISupportSupercall sc) {
	}

	
	public void onCommandError(ISupportSupercall sc) {
	}

	
	public void onAccountError(MppServerBase ps) {
	}
	

}
