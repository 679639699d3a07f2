/*
 * Shows a list of share targets for a story, or for the app itself, and launches the chosen one
 * with an Intent whose extras come from the story fields. onCreate reads those fields from the
 * launching Intent, and ShareAdapter builds the targets from Configuration flags plus the
 * ShareManager items. The click listener then takes one of four routes: the system chooser, the
 * item's credential setup (resumed in onActivityResult), URL shortening on a background thread
 * (resumed in onUrlReady or onUrlFailed), or a direct start. mSelectedItem carries the clicked
 * item across these steps, and setIntent fills its Intent's extras from the current fields.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportShare;
import com.handmark.mpp.common.ShortenUrl;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ShareItem;
import com.handmark.mpp.data.ShareManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.BaseCustomListAdapter;

import java.util.ArrayList;

public class ShareActivity extends Activity implements ShortenUrl.ShortenUrlListener {

	private static final String TAG = "mpp:ShareActivity";
	private ShareAdapter mAdapter = null;
	/**
	 * These "" defaults are overwritten in onCreate by getStringExtra, which returns null for a
	 * missing extra; setIntent checks mBody and mBodyShort for null for that reason.
	 */
	private String mTitle = "";
	private String mUrl = "";
	private String mThumbUrl = "";
	private String mAction = "";
	private String mBody = "";
	private String mBodyShort = "";
	/**
	 * True when the share action is "share_app"; the adapter passes its negation as the last
	 * ShareItem argument for the SMS item.
	 */
	private boolean share_app = false;
	/**
	 * Set only from the caller's StoryUrl extra, before an app share replaces mUrl, so whether
	 * shortening happens depends on the caller supplying a URL.
	 */
	private boolean haveUrl = false;
	/**
	 * Set on each list click and read later by onActivityResult and onUrlReady, which may run
	 * after the click handler has returned.
	 */
	private ISupportShare mSelectedItem = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAction = getIntent().getStringExtra("ShareAction");
		mTitle = getIntent().getStringExtra("StoryTitle");
		mBody = getIntent().getStringExtra("StoryBody");
		mBodyShort = getIntent().getStringExtra("StoryBodyShort");
		mThumbUrl = getIntent().getStringExtra("StoryThumbUrl");
		mUrl = getIntent().getStringExtra("StoryUrl");
		// A null or empty StoryUrl leaves haveUrl false, so trimUrl and both shortening branches
		// are skipped.
		if(mUrl != null  && !mUrl.equals("")) {
			haveUrl = true;
		}
		setContentView(R.layout.share_story);
		TextView tView = (TextView)findViewById(R.id.dialog_title);
		// An app share swaps mUrl for the app's share URL resource, which then goes into every
		// target's extras.
		if(mAction.equals("share_app"))	{
			tView.setText(R.string.share_app);
			mUrl = getString(R.string.share_this_app_url);
			share_app = true;
		}
		else
			tView.setText(R.string.share_this_story);

		ListView vList = (ListView)findViewById(R.id.content);
		// The adapter must be built after mAction and mUrl are final, because its constructor
		// calls setIntent on the Facebook item, which reads both.
		mAdapter = new ShareAdapter(this);
		vList.setAdapter(mAdapter);
		vList.setOnItemClickListener(myOnItemClickListener);
	}

	/**
	 * Does nothing unless haveUrl is set. Otherwise it shows progress dialog 1 and runs ShortenUrl
	 * on a new thread with this activity as listener, so the share continues in onUrlReady or ends
	 * in onUrlFailed.
	 */
	protected void trimUrl() {
	    if(haveUrl) {
	    	Diagnostics.d(TAG, "trimUrl" + mUrl);
	    	// The dialog is shown before the thread starts so that dismissDialog(1) in either
	    	// callback has a dialog to dismiss.
	    	showDialog(1);
	    	ShortenUrl urlRequest = new ShortenUrl(mUrl);
	    	urlRequest.setUrlListener(this);
	    	Thread tUrl = new Thread(urlRequest);
	    	tUrl.start();
	    }
	}
	
	/**
	 * Ignores id and builds the shortening progress dialog for any request; trimUrl only ever asks
	 * for id 1.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.share_shorten_url));
		dialog.setIndeterminate(true);
		// Cancelling only hides the dialog; no cancel listener is set, so the shortening thread
		// keeps running and its callback still fires.
		dialog.setCancelable(true);
		return dialog;
		}

	/**
	 * Ignores requestCode. On RESULT_OK it resumes the share for mSelectedItem along the same
	 * shorten-or-start branch as the click listener; any other result leaves the list open.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			if(mSelectedItem != null) {
				if(mSelectedItem.shortenUrl() && haveUrl) {
					trimUrl();
				}
				else { 
			    	setIntent(mSelectedItem, ShareActivity.this);
			    	startShareAction(mSelectedItem.getIntent(ShareActivity.this));
				}
			}
		}
	}
	
	/**
	 * Stores the shortened URL in mUrl first, so the setIntent call that follows writes it into
	 * the item's extras in place of the original.
	 */
	@Override
	public void onUrlReady(String url) {
		final Context ctx = getBaseContext();
		mUrl = url;
    	setIntent(mSelectedItem, getBaseContext());
		dismissDialog(1);
		// This runs on the shortening thread: the share starts on the UI thread, where its
		// failure can be shown.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	startShareAction(mSelectedItem.getIntent(ctx));
			}
		});
	}

	/**
	 * No share is started and the activity stays open, so the user can pick a target again.
	 */
	@Override
	public void onUrlFailed() {
		dismissDialog(1);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	Toast.makeText(ShareActivity.this, R.string.networkunavailable, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Wraps the Intent in a chooser titled with share_this_story. The activity finishes only if
	 * the start succeeds; on ActivityNotFoundException it shows a short toast and stays open.
	 */
	private void startSystemChooser(Intent intent) {
        try {
    		startActivity(Intent.createChooser(intent, this.getText(R.string.share_this_story)));
    		finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
            		this.getText(R.string.share_this_story_failed),
                    Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Same success and failure handling as startSystemChooser, but the Intent is started directly
	 * without a chooser.
	 */
	private void startShareAction(Intent intent) {
        try {
    		startActivity(intent);
    		finish();
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
            		this.getText(R.string.share_this_story_failed),
                    Toast.LENGTH_SHORT).show();
        }
	}

	AdapterView.OnItemClickListener myOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent,
				View view, int index, long id) {
			// Stored in the field before any branch, because the credentials and shortening routes
			// finish later in other callbacks.
			mSelectedItem = (ISupportShare) mAdapter.getItem(index);
			if(mSelectedItem != null) {
				// action 4: hand off to the system chooser
				if (mSelectedItem.getAction() == ShareItem.SystemAction){ 
				    setIntent(mSelectedItem, ShareActivity.this);
				    startSystemChooser(mSelectedItem.getIntent(ShareActivity.this));
				} else {
					// Without credentials the item's own setup runs and nothing is shared here; a
					// RESULT_OK return through onActivityResult continues the share.
					if (mSelectedItem.credentialsSet()) {
						if (mSelectedItem.shortenUrl() && haveUrl) {
							trimUrl();
						} else {
					    	setIntent(mSelectedItem, ShareActivity.this);
					    	startShareAction(mSelectedItem.getIntent(ShareActivity.this));
						}
					} else {
						mSelectedItem.configureCredentials(ShareActivity.this);
					}
				}
			} else {
				// A null item closes the share screen without sharing.
				ShareActivity.this.finish();
			}
		}
	};
	
	/**
	 * Uses the Intent returned by item.getIntent(ctx) and does nothing if it is null. The title is
	 * the app-share email subject for "share_app" and the story title otherwise. Extras are chosen
	 * by item.getAction() and all written in one loop at the end.
	 */
	private void setIntent(ISupportShare item, Context ctx ) {
		boolean shareApp = mAction.equals("share_app");
		String Title;
		if(shareApp)
			Title = ctx.getString(R.string.share_this_app_email_subj);
		else 
			Title = mTitle;

		Intent intent = item.getIntent(ctx);
		if(intent != null) {
			// create extra list
			class Extra {
				public String name;
				public String value;
				public Extra(String name, String value) {
					this.name = name;
					this.value = value;
				}
			}
			ArrayList<Extra> extras = new ArrayList<Extra>();
			switch(item.getAction()) {
			case ShareItem.SMSAction:
				// for SMS - text should be less than 160 chars.
				// Leave room for "Title" + "Link"
				if(mBodyShort != null ) {
					String smsBody = mBodyShort;
					// The URL is appended only if the short body is under 157 minus its length.
					// Example: with a 20-char URL the limit is 137, so a 100-char body becomes 100
					// + 3 + 20 = 123 chars, while a 150-char body is sent alone without the URL.
					if(smsBody.length() < 157 - mUrl.length()) {
						smsBody = smsBody + " - " + mUrl;
					}
					extras.add(new Extra("sms_body", smsBody));
				} else {
					// Without a short body, the title is cut to fit and the URL is always
					// appended. Example: a 200-char title with a 20-char URL is cut to 137 chars,
					// giving 137 + 3 + 20 = 160.
					int len = (157 - mUrl.length());
					String smsBody = Title.length() < len ? Title : Title.substring(0, len);
					smsBody =  smsBody + " - " + mUrl;
					extras.add(new Extra("sms_body", smsBody));
				}
				
				break;
			// Delicious and Twitter share one branch: the short body (or the title) as EXTRA_TITLE
			// and the URL as EXTRA_TEXT.
			case ShareItem.DeliciousAction:
			case ShareItem.TwitterAction:
				if(mBodyShort != null) {
					extras.add(new Extra(Intent.EXTRA_TITLE, mBodyShort));
				} else {
					extras.add(new Extra(Intent.EXTRA_TITLE, Title));
				}
				extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
				break;
			case ShareItem.FaceBookAction:
				// The thumbnail goes under the literal key "EXTRA_THUMB", and the full body
				// becomes the subject only when it is present.
				extras.add(new Extra("EXTRA_THUMB", mThumbUrl));
				if(mBody != null) {
					extras.add(new Extra(Intent.EXTRA_SUBJECT, mBody));
				}
				extras.add(new Extra(Intent.EXTRA_TITLE, Title));
				extras.add(new Extra(Intent.EXTRA_TEXT, mUrl));
				break;
			case ShareItem.SystemAction: // other (system chooser)
				// Title and URL are joined with a space because chooser targets may only read
				// EXTRA_TEXT.
				extras.add(new Extra(Intent.EXTRA_TEXT, Title + " " + mUrl));
				extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
				extras.add(new Extra(Intent.EXTRA_TITLE, Title));
				break;
			// Handles every action not matched above, such as EmailAction.
			default:
				int shareTag;
				if(shareApp) {
					shareTag = R.string.share_this_app_email_tagline;
				} else {
					shareTag = R.string.share_this_story_email_tagline;
				}
				String emailTagLine = ctx.getString(shareTag);
				if(shareApp) {
					// For an app share the whole email text is the tagline only.
					extras.add(new Extra(Intent.EXTRA_TEXT, emailTagLine));
				} else {
					final String NEW_LINE = System.getProperty("line.separator");
					// even if we have a subject - put it in the subject line.
					extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
					StringBuilder body = new StringBuilder();
					// A supplied body is used as is. Otherwise the body is the prefix string, the
					// title and the URL, each separated by a blank line. The tagline always
					// follows after another blank line.
					if(mBody != null) { 
						body.append(mBody);
					} else {
						body.append(ctx.getString(R.string.share_this_story_prefix)).append(NEW_LINE)
							.append(NEW_LINE).append(Title).append(NEW_LINE).append(NEW_LINE).append(mUrl);
					}
					body.append(NEW_LINE).append(NEW_LINE).append(emailTagLine);
					extras.add(new Extra(Intent.EXTRA_TEXT, body.toString()));
				}
				// just in case - set the subject if it has never been set
				if(intent.getStringExtra(Intent.EXTRA_SUBJECT) == null) {
					extras.add(new Extra(Intent.EXTRA_SUBJECT, Title));
				}
				break;
			}
			// put all extras into the intent
			for(Extra extra : extras) {
				intent.putExtra(extra.name, extra.value);
			}
		}
	}
	
    /**
     * Non-static inner class, so it reads the activity's share_app and can call its setIntent.
     */
    class ShareAdapter extends BaseCustomListAdapter {
    	
        private final Context mContext;

        public ShareAdapter(Context ctx) {
            mContext = ctx;
            updateAvailableItems();
        }
        
        /**
         * Items are listed in order: Facebook, Delicious, Email, SMS, Twitter, every ShareManager
         * item, then Other. The SMS and Other entries are gated by emailEnabled, not by flags of
         * their own.
         */
        private void updateAvailableItems() {
        	if(Configuration.faceBookEnabled()) {
            	ShareItem item = new ShareItem(R.drawable.facebook,
            									mContext.getText(R.string.share_facebook).toString(),
            									ShareItem.FaceBookAction, false);
            	// Only the Facebook item gets extras at build time; every click path calls
            	// setIntent again before starting an item.
            	setIntent(item, mContext);
            	mItems.add(item);
        	}
         	if(Configuration.deliciousEnabled()) {
            	ShareItem item = new ShareItem(R.drawable.delicious,
            									mContext.getText(R.string.share_delicious).toString(),
            									ShareItem.DeliciousAction, false);
            	mItems.add(item);
         	}
         	if(Configuration.emailEnabled()) {
            	ShareItem item = new ShareItem(R.drawable.mail,
            									mContext.getText(R.string.share_email).toString(),
            									ShareItem.EmailAction, false);
            	mItems.add(item);
         	}
         	if(Configuration.emailEnabled()) {
            	ShareItem item = new ShareItem(R.drawable.messages,
            									mContext.getText(R.string.share_mms).toString(),
            									ShareItem.SMSAction, !share_app);
            	mItems.add(item);
         	}
         	if(Configuration.twitterEnabled()) {
            	ShareItem item = new ShareItem(R.drawable.twitter,
            									mContext.getText(R.string.share_twitter).toString(),
            									ShareItem.TwitterAction, false);
            	mItems.add(item);
         	}
      	
         	// add additional share items
        	int count = ShareManager.getInstance().getShareItemsCount();
			for(int i = 0; i < count; i++)  {
				mItems.add(ShareManager.getInstance().getShareItemByIndex(i));
			}
         	if(Configuration.emailEnabled()) {
            	ShareItem item = new ShareItem(R.drawable.other,
            									mContext.getText(R.string.share_other).toString(),
            									ShareItem.SystemAction, false);
            	mItems.add(item);
         	}
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ISupportShare item = (ISupportShare)getItem(position);
            // Reuses the recycled row when given one and inflates share_item only when convertView
            // is null.
            View newView = convertView != null ? convertView :
                LayoutInflater.from(mContext).inflate(R.layout.share_item, null);
            
            ImageView iv = (ImageView)newView.findViewById(R.id.app_icon);
            // The three icon sources are applied in order, so a bitmap overrides a drawable, which
            // overrides the resource id.
            if(item.getIconResourceId() > 0)
            {
                iv.setImageResource(item.getIconResourceId());
            }
            Drawable d = item.getIconDrawable();
            if(d != null)
            {
            	iv.setImageDrawable(d);
            }
            Bitmap b = item.getIconBitmap();
            if(b != null)
            {
            	iv.setImageBitmap(b);
            }
            
            TextView tv = (TextView)newView.findViewById(R.id.app_title);
            tv.setText(item.getLabel());
            return newView;
        }
    }
}
