/*
 * Abstract vertical layout for showing one Story inside an item viewer. initialize binds it to a
 * bookmark, story index and TTL, and requestItemDetails marks the story read and may start a top
 * ad. Progress callbacks from a server arrive through ISupportProgress and are posted to the
 * view's queue, where they show or hide progress on the hosting BaseActivity. Shared click
 * listeners and the nav-button methods save, share or open the current story. Subclasses supply
 * the button-bar layout and its per-button state.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

public abstract class ItemView extends LinearLayout implements ISupportProgress
{
    protected static final String TITLE = "Label";
    protected static final String WEBVIEWURL = "WebViewUrl";
    /**
     * Set either by setNewsItem or by initialize; initialize only looks the story up when this is
     * still null.
     */
    protected Story mStory = null;
    protected String mBookmark = "";
    protected AdView adLayout = null;
    protected AppSettings mSettings = null;
    protected Handler mHandler = new Handler();
    protected int mStoryIdx = 0;
    /**
     * Copied from the bookmark item in initialize; it stays 0 if the bookmark id is not in
     * ItemsDataCache.
     */
    protected int mTTL = 0;
    /**
     * initialize resets this to false each time it is called.
     */
    protected boolean mViewInitialized = false;
    /**
     * Holds the last server completion code passed to onFinishedProgress; it starts at 200.
     */
    public int mCompletionCode = 200;

    public ItemView(Context context)
    {
        this(context, null);
    }

    /**
     * Vertical orientation with wrap-content width and fill-parent height; the view is made
     * clickable.
     */
    public ItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.FILL_PARENT);

        setLayoutParams(params);
        mSettings = AppSettings.getInstance();
        setClickable(true);
    }

    public Story getNewsItem()
    {

        return mStory;
    }

    public void setNewsItem(Story item)
    {
        mStory = item;
    }
    
    public int getBackgroundResourceId()
    {
        return 0;
    }

    /**
     * Passes mStory as it is, without the null check that share and save perform.
     */
    protected View.OnClickListener mOnClickFullStory = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            ContentUtils.openInBrowser(getContext(), mStory);
        }
    };

    protected View.OnClickListener mOnClickShare = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (mStory != null)
            {
                Utils.ShareStory(getContext(), mStory);
            }
        }
    };

    protected View.OnClickListener mOnClickSave = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            SaveStory();
        }
    };

    /**
     * Retrying simply re-runs requestItemDetails, which subclasses may override.
     */
    protected View.OnClickListener mOnClickRetry = new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View v)
    	{
            requestItemDetails();
    	}
    };


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // ISupportProgress Interface
    public void onStartProgress(MppServerBase server)
    {
        // Posting moves the showProgress call onto the view's UI thread; the server argument is
        // not used.
        post(mStartProgressTask);
    }
    
    protected final Runnable mStartProgressTask = new Runnable()
    {
        public void run() 
        {
            // The cast requires the view's context to be a BaseActivity.
            BaseActivity activity = (BaseActivity)getContext();
            activity.showProgress();
        }
    };

    public void onFinishedProgress(MppServerBase server, int completionCode)
    {
    	// Stored before the post, so the value is already set when mFinishProgressTask runs.
    	mCompletionCode = completionCode;
        post(mFinishProgressTask);
    }

    protected final Runnable mFinishProgressTask = new Runnable()
    {
        public void run() 
        {
            BaseActivity activity = (BaseActivity)getContext();
            activity.hideProgress();
            // For a StockView, the end of progress also shows a toast and closes the activity.
            if (ItemView.this instanceof StockView)
            {
                Toast.makeText(activity, getResources().getText(R.string.stockupdatefinished), Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    };

    /**
     * Empty hooks that subclasses may override.
     */
    public void onCommandCompleted(ISupportSupercall command)
    {
    }

    public void onCommandError(ISupportSupercall command)
    {
    }

    public void onAccountError(MppServerBase server)
    {
    }
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    public int getStoryIdx()
    {
        return mStoryIdx;
    }
    
    public boolean isSharable()
    {
        return (mStory == null) ? false : mStory.isShareable();
    }

    public abstract int getButtonBarContentId();

    public abstract void updateButtonBarButtons(View buttonBar);
    
    public void onCheckRealtimeData()
    {
    }
    
    public void onFinishedScroll()
    {
        if (mStory != null)
            mStory.reportViews();
    }
    
    /**
     * An mStory already set by setNewsItem is kept, and storyID is only used when mStory is null.
     * totalcount is not used here. Any ad already in adLayout is reset.
     */
    public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount)
    {
        mViewInitialized = false;
        mBookmark = bookmarkId;
        mStoryIdx = selNdx;

        BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);

        if (bItem != null)
        {
            if(mStory == null)
            {
                mStory = bItem.getItem(storyID);
            }
            mTTL = bItem.getTTL();
        }

        if (adLayout != null)
            adLayout.resetAd();
    }

    /**
     * With no story, save and unsave both report false. Save is enabled only for an unsaved story
     * and unsave only for a saved one. Share follows isSharable, home is always enabled, and any
     * other id is disabled.
     */
    public boolean isNavButtonEnabled(int navButtonId)
    {
        switch (navButtonId)
        {
        case R.id.nav_save:
            if (getNewsItem() != null)
            {
                return !getNewsItem().isSaved();
            }
            break;
        case R.id.nav_unsave:
            if (getNewsItem() != null)
            {
                return getNewsItem().isSaved();
            }
            break;
        case R.id.nav_share:
            return isSharable();
        case R.id.nav_home:
            return true;
        }
        return false;
    }

    /**
     * Save and unsave both go through SaveStory; home and unknown ids do nothing here.
     */
    public void onClickNavButton(int navButtonId)
    {
        switch (navButtonId)
        {
        case R.id.nav_save:
        case R.id.nav_unsave:
            SaveStory();
            break;
        case R.id.nav_share:
            Utils.ShareStory(getContext(), getNewsItem());
            break;
        }
    }

    /**
     * Marks the story read and, if top ads are on and an ad layout exists, builds an ad keyed on
     * the story's bookmark and title; this base version always returns false.
     */
    public boolean requestItemDetails()
    {
        if (mStory != null)
        {
            mStory.setStoryRead(true);
            
            if (AppSettings.getInstance().ads_show_top() && adLayout != null)
                adLayout.createAdView(mStory.Bookmark, mStory.getTitle());
        }
        
        return false;
    }
    
    /**
     * After saving, it asks an ItemViewerActivity host to adjust its button bar for this view; any
     * other host gets no button-bar update.
     */
    public void SaveStory()
    {
        if (mStory != null)
        {
            Context context = getContext();
            ContentUtils.SaveStory(context, mStory, mBookmark);
            if (context instanceof ItemViewerActivity)
            {
                ItemViewerActivity activity = (ItemViewerActivity)context;
                activity.adjustButtonBar(this);
            }
        }
    }
}
