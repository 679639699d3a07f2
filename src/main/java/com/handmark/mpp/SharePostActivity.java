/*
 * Gives each post screen its Done and Cancel buttons. Done asks the subclass for a request through
 * createPost and runs it on a new thread, which reports back through onFinishedProgress. The
 * answer is handled on the UI thread by showError, which the sign-in screens reuse. Subclasses set
 * mUrl and call bindButtons after their layout is set.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;

/**
 * What the post screens (Twitter, Facebook, Delicious) share: Done runs the screen's post on its
 * own thread behind a progress dialog, Cancel closes, and the server's answer is shown; a post
 * that went through closes the screen.
 */
public abstract class SharePostActivity extends Activity implements ISupportProgress {
	private static final String TAG = "mpp:SharePostActivity";

	/**
	 * Stays empty, not null, until a subclass takes a link from its intent.
	 */
	protected String mUrl = "";
	private ProgressDialog mProgressDialog;

	/** The request that posts what the screen holds. */
	protected abstract MppServerBase createPost();

	protected void bindButtons() {
		findViewById(R.id.btn_done).setOnClickListener(postListener);
		findViewById(R.id.btn_cancel).setOnClickListener(cancelListener);
	}

	View.OnClickListener postListener = new View.OnClickListener() {
		public void onClick(View v) {
			MppServerBase post = createPost();
			// The dialog is not cancelable and blocks the buttons until showError dismisses it, so
			// Done cannot start a second post meanwhile.
			mProgressDialog = ProgressDialog.show(SharePostActivity.this, null,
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
		// The callback arrives on the request's thread, so views and toasts are touched only
		// inside runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (!showError(SharePostActivity.this, mProgressDialog, ps, R.string.share_post_failed)) {
					Toast.makeText(SharePostActivity.this, R.string.share_posted, Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});
	}

	/**
	 * What the share and sign-in screens do with a server's answer first: the progress dialog
	 * closes, and an error answer shows its text (or the fallback) and returns true.
	 */
	static boolean showError(Activity activity, ProgressDialog progress, MppServerBase ps, int fallback) {
		// The dialog is dismissed for every answer, error or not, so callers never close it
		// themselves.
		if (progress != null) {
			progress.dismiss();
		}
		if (!ps.isResponseError()) {
			return false;
		}
		String msg = ps.getResponseString();
		Diagnostics.w(TAG, activity.getClass().getSimpleName() + " failed: " + msg);
		// An empty error text falls back to the caller's string: share_post_failed for posts,
		// share_login_failed for sign-in.
		Toast.makeText(activity, msg.length() > 0 ? msg : activity.getString(fallback), Toast.LENGTH_LONG).show();
		return true;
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
