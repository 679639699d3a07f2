/*
 * A form for adding a feed URL and title to the user's "My Feeds" bookmark. When Add is pressed it
 * starts the bookmark-add call if that bookmark is missing, then the feed-add call, and on success
 * a refresh of that bookmark. When the refresh finishes the activity closes. Each call reports
 * back through the ISupportProgress callbacks. The callbacks pass text to the UI through fields
 * and runOnUiThread: mProgressTextId for progress and mResponse for a server error.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.server.MppRSSFeedAdd;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

public class AddFeedActivity extends Activity implements ISupportProgress
{
    /**
     * Catalog bookmark id from the BOOKMARK_ID extra, passed to the bookmark-add call.
     */
    private String catalogBookmarkId;
    private LinearLayout mProgress;
    private Button mAddButton;
    /**
     * Set in onStartProgress and read by mShowProgress.
     */
    private int mProgressTextId;
    /**
     * Error text from a failed feed add, read by mAddFailed.
     */
    private String mResponse;
    private EditText mTitle;
    private EditText mUrl;

    /**
     * Limits each click to one bookmark-add request.
     */
    private boolean mBookmarkAddSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.add_feed);
        
        catalogBookmarkId = getIntent().getStringExtra("BOOKMARK_ID");
        
        mAddButton = (Button) findViewById(R.id.add_btn);
        mAddButton.setOnClickListener(addFeedListener);
        
        Button cancel = (Button) findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(cancelListener);
        
        mProgress = (LinearLayout) findViewById(R.id.verify);
        
        mUrl = (EditText) findViewById(R.id.feed_url);
        mTitle = (EditText) findViewById(R.id.feed_title);
        mUrl.setText("http://");
    }
    
    private String getFeedUrl()
    {
        return mUrl.getText().toString();
    }
    
    private String getFeedTitle()
    {
        return mTitle.getText().toString();
    }
    
    View.OnClickListener addFeedListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Reset on each click, so a new click can retry the bookmark add.
            mBookmarkAddSent = false;
            addFeed();
        }
    };
    
    protected void addFeed()
    {
        // if it is not already in there create MyFeedItems bookmark
        Bookmark bookmark = GroupDataCache.getInstance().getMyFeedsBookmark();
        // The first pass with no bookmark sends the bookmark add, and its completion calls addFeed
        // again. If the bookmark is still missing on that pass, neither branch runs.
        if (!mBookmarkAddSent && bookmark == null) 
        {
            mBookmarkAddSent = true;
            MppRSSBookmarkAdd ps = new MppRSSBookmarkAdd(this, catalogBookmarkId);
            Thread t = new Thread(ps);
            t.start();
            
        }
        
        // then add feed
        else if (bookmark != null)
        {
            // The feed add uses the field values as they are when this pass runs.
            MppRSSFeedAdd ps = new MppRSSFeedAdd(this, getFeedUrl(), getFeedTitle());
            Thread t = new Thread(ps);
            t.start();
        }
    }
    
    View.OnClickListener cancelListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            finish();
        }
    };
    
    private final Runnable mShowProgress = new Runnable()
    {
        public void run()
        {
            // Shows the progress area with the text chosen in onStartProgress, in light gray.
            mProgress.setVisibility(View.VISIBLE);
            ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
            TextView error = (TextView) findViewById(R.id.verify_text);
            error.setText(mProgressTextId);
            error.setTextColor(Color.LTGRAY);
        }
    };
    
    private final Runnable mAddFailed = new Runnable()
    {
        public void run()
        {
            // Hides the spinner and shows the server's response text in red.
            ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
            progress.setVisibility(View.GONE);
            TextView error = (TextView) findViewById(R.id.verify_text);
            error.setText(mResponse);
            error.setTextColor(Color.RED);
        }
    };
    
    /**
     * Picks the progress text for the call that is starting. Feed add and bookmark add share one
     * message; calls not listed keep the previous text.
     */
    public void onStartProgress(MppServerBase ps)
    {
        switch (ps.getCallId())
        {
        case SuperCallConstants.MppRSSFeedAdd:
            mProgressTextId = R.string.feed_add_progress;
            break;
        case SuperCallConstants.MppRSSBookmarkAdd:
            mProgressTextId = R.string.feed_add_progress;
            break;
        case SuperCallConstants.MppRSS:
            mProgressTextId = R.string.feed_update_progress;
            break;
        default:
            break;
        }
        
        // View changes run through runOnUiThread, because the calls run on their own threads.
        runOnUiThread(mShowProgress);
    }
    
    public void onFinishedProgress(MppServerBase ps, int completionCode)
    {
        switch (ps.getCallId())
        {
        case SuperCallConstants.MppRSSBookmarkAdd:
            // Second pass of addFeed; with the bookmark now present, it sends the feed add.
            addFeed();
            break;
        
        case SuperCallConstants.MppRSSFeedAdd:
            
            // On a response error the server's message is shown and no refresh starts.
            if (ps.isResponseError())
            {
                mResponse = ps.getResponseString();
                runOnUiThread(mAddFailed);
            }
            else
            {
                // RefreshData
                Bookmark bItem = GroupDataCache.getInstance().getMyFeedsBookmark();
                if ( bItem != null)
                {
                    // Refreshes just the My Feeds bookmark, so its completion closes the form.
                    MppRSS psremain = new MppRSS(this, bItem, -1, true);
                    Thread t = new Thread(psremain);
                    t.start();
                }
            
            }
            break;
        
        case SuperCallConstants.MppRSS:
            // The activity closes only after the refresh finishes.
            finish();
            break;
        
        default:
            break;
        }
        
    }
    
    @Override
    public void onCommandCompleted(ISupportSupercall sc)
    {
    }

    @Override
    public void onCommandError(ISupportSupercall sc)
    {
    }

    @Override
    public void onAccountError(MppServerBase ps)
    {
    }

}
