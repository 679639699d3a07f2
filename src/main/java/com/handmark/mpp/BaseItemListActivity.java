/*
 * Base activity for screens that list stories in groups, built on a content view that each
 * subclass supplies through getContentView. It keeps the expanded group and scroll position across
 * saved state, clears them on a new intent, and applies them again in expandGroup. Options and
 * context menu choices go to the current adapter first, which may consume them; otherwise the
 * activity handles refresh, navigation and read state. A refresh finds the bookmark for the
 * current place and either lets CustomDataManager handle it or starts an MppRSS request on a new
 * thread. mUpdateInProgress blocks overlapping requests until onFinishedProgress clears it on the
 * UI thread and reinitialises the visible adapter.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.AdView;
import com.handmark.mpp.widget.ContentAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;
import com.handmark.mpp.widget.NavigatorLayout;

/**
 * Subclasses must supply getContentView, and the menus and refresh logic all reach the current
 * adapter through it. As an ISupportProgress, the activity passes itself to the MppRSS request it
 * starts.
 */
public abstract class BaseItemListActivity extends BaseActivity implements ISupportProgress {
	
	private static final String TAG = "mpp:BaseItemListActivity";

	protected ContentAdapter mContentAdapter = null;
	protected ContentViewGroup mContentLayout = null;
	protected NavigatorLayout mNavigator = null;
    protected AppSettings mSettings = null;
    protected ItemsDataCache mItemsCache = null;
    protected boolean mUpdateInProgress = false;
    protected boolean mNoOptionsMenu = false;
    /**
     * A value of 7 hides both the refresh and get-all-stories menu items in onPrepareOptionsMenu.
     */
    protected int mNavigatorOption = 0;
    /**
     * Both positions use -1 for "none". They are written in onSaveInstanceState, read back in
     * onCreate and reset in onNewIntent.
     */
    private int mGroupPosition = -1;
    private int mListPosition = -1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Only a recreated activity restores the positions, so a fresh launch keeps -1 for both.
        if (savedInstanceState != null)
        {
        	mGroupPosition = savedInstanceState.getInt("GroupPosition");
        	mListPosition = savedInstanceState.getInt("ListPosition");
        }		
	}
	
	@Override
	public void onLowMemory() {
		// we have been told we are running low on memory so free up full image bitmaps to be used again
		ItemsDataCache.getInstance().freeAllFullImages();
		super.onLowMemory();
	}

	abstract public IContentLayout getContentView();
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// New content arrives with the intent, so positions from the previous content are dropped
		// before expandGroup can reuse them.
		mGroupPosition = -1; 
		mListPosition = -1;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("GroupPosition", mGroupPosition);
		outState.putInt("ListPosition", mListPosition);
	}
	@Override
	protected void onHandleCheckStaleData() {
		Diagnostics.d(TAG, "onHandleCheckStaleData");	
		IContentLayout content = this.getContentView();
        if (content != null)
        {
        	ContentLayoutAdapter adapter = content.getAdapter();
        	if (adapter != null)
        	{
        		adapter.onCheckStaleData();
        		adjustFixedAds(adapter.getItemsBookmark());
        	}	
        }
        else
        {
        	adjustFixedAds("G000");
        }
	}

	/**
	 * The top and bottom ad slots are each refreshed only when AppSettings enables that slot.
	 */
	protected void adjustFixedAds(String id)
	{
		Diagnostics.d(TAG, "adjustFixedAds - " + id);	
		
		if (AppSettings.getInstance().ads_articles_show_top())
		{
			adjustFixedAd(id, findViewById(R.id.ad_layout_top));
		}
		
		if (AppSettings.getInstance().ads_articles_show_bottom())
		{
			adjustFixedAd(id, findViewById(R.id.ad_layout_bottom));
		}	
	}
	
	private void adjustFixedAd(String id, View view)
	{
		if (view != null)
		{
			// Any view found under the ad layout ids is cast to AdView, so those ids must name
			// AdView instances. A missing view is skipped.
			AdView ad = (AdView)view;
	        ad.createAdView(id, "");	      
	        
	        View button = findViewById(R.id.close_ad);
	        if (button != null)
	        {
	        	ad.setCloseButtonView(button); 
	        }
		}
	}
	
    /**
     * The content view is dereferenced without a null check here. The group at mGroupPosition is
     * toggled first, then the list scrolls. For example, with mGroupPosition 3 and mListPosition
     * -1, group 3 toggles and row 3 is placed 1 pixel from the top. With mListPosition 8, row 8 is
     * placed 100 pixels down instead.
     */
    protected void expandGroup()
    {
		ContentLayoutAdapter adapter = getContentView().getAdapter();
		if (adapter != null)
		{
			adapter.ToggleGroupItem(mGroupPosition);
		}	
		if (mListPosition >= 0)
		{
			getContentView().setSelectionFromTop(mListPosition, 100);
		}
		else
		{
			getContentView().setSelectionFromTop(mGroupPosition, 1);
		}	
    }
	
	protected void onGotoCategories()
	{
		Intent intent = new Intent(this, BrowseActivity.class);
		startActivity(intent);			
	}
    
	protected void onGotoSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);			
	}

	protected void markStoryRead(boolean bRead, Story nItem)
	{
		ContentLayoutAdapter adapter = getContentView().getAdapter();
		// The story changes only when an adapter exists, and notifyDataSetChanged makes the rows
		// redraw with the new read state.
		if (adapter != null)
		{
			nItem.setStoryRead(bRead);
			adapter.notifyDataSetChanged();
		}
    }

	public void setGroupPosition(int position) {
		mGroupPosition = position;
	}

	public int getGroupPosition() {
		return mGroupPosition;
	}

	public void setListPosition(int position) {
		mListPosition = position;
	}

	public int getListPosition() {
		return mListPosition;
	}	

	public NavigatorLayout getNavigator() {
		return mNavigator;
	}	

    
    // Menu handling
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.headlines_options_menu, menu);
		MenuItem item = menu.findItem(R.id.add_feed);
		if (item != null)
		{
			// The add-feed item stays in the menu but is disabled unless My Feeds is enabled in
			// Configuration.
			item.setEnabled(Configuration.isMyFeedsEnabled());
		}
		return true;
	}
	
	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) { 
		// Returning false stops the options menu from showing at all.
		if (mNoOptionsMenu)
			return false;
		
		IContentLayout content = getContentView();
		ContentLayoutAdapter adapter = null;
		// place starts as "" so the "GSAVED" comparison below works even without an adapter.
		String place = "";
		if (content != null)
		{
			adapter = content.getAdapter();
		}
		if (adapter != null)
		{
			place = adapter.getContentId();
		}
       
        MenuItem item = menu.findItem(R.id.refresh);
        if (item != null)
        {  
        	// The refresh item is hidden when the navigator offers its own refresh button, when
        	// mNavigatorOption is 7, or when the current content is "GSAVED".
        	if (onIsNavButtonEnabled(R.id.nav_refresh, null) || (mNavigatorOption == 7))
        	{
        		item.setVisible(false);			        		
			}   
        	else
        	{
        		if (place.equals("GSAVED"))
        			item.setVisible(false);
        		else
        			item.setVisible(true);		
        	}
        }
        item = menu.findItem(R.id.share_app);
        if (item != null) 
        {
			// Share appears in the menu only when the navigator has no share button and
			// Configuration allows sharing.
			if (onIsNavButtonEnabled(R.id.nav_share, null))
			{
				item.setVisible(false);
			}
			else
			{
				item.setVisible(Configuration.shareEnabled());
			}	        	
        }
        item = menu.findItem(R.id.user_generated_content);
        if (item != null)
        {
        	item.setVisible(AppSettings.getInstance().getUserGeneratedContentEnabled());
        }        
        item = menu.findItem(R.id.get_all_stories);        
        if (item != null)
        {
        	// Get-all-stories needs full-story support and a navigator option other than 7. If a
        	// subscribe URL is configured, the item is shown only when getAuthWL returns "1".
        	// Otherwise it is always shown.
        	if (Configuration.isFullStorySupported() && (mNavigatorOption != 7) )
        	{
        		if (Configuration.userRegistrationSubscribeURL().length() > 0)
        		{
        			item.setVisible(AppSettings.getInstance().getAuthWL().equals("1"));
        		}
        		else
        		{
        			item.setVisible(true);
        		}
        	}
        	else
        	{
        		item.setVisible(false);
        	}
        }
        item = menu.findItem(R.id.browse_feeds);        
        if (item != null)
        {
        	item.setVisible(AppSettings.getInstance().getIsBrowseable());
        }
        item = menu.findItem(R.id.saved_items);        
        if (item != null)
        {
        	// Saved items appear in the menu only when the navigator layout setting is 7.
        	item.setVisible(AppSettings.getInstance().navigator_layout() == 7);
        }
        item = menu.findItem(R.id.help);        
        if (item != null)
        {
        	item.setVisible(Configuration.help_url().length() > 0);
        }
        return super.onPrepareOptionsMenu(menu); 
    } 
	
	public boolean onOptionsItemSelected(MenuItem item) {
		IContentLayout content = getContentView();
		ContentLayoutAdapter adapter = null;
		String id = "";
		if (content != null)
		{
			adapter = content.getAdapter();
		}
        // The adapter gets first chance with a null item. If it consumes the choice, the method
        // returns true at once. The content id is kept for the help page.
        if (adapter != null)
        {
        	if (adapter.onMenuItemSelected(item, null))
        		return true;
			id = adapter.getContentId();
        }
        
		switch (item.getItemId()) {
        
			// Refresh the feed or Saved
		case R.id.refresh:
		{
			// An empty place makes getMoreStories use the current adapter's bookmark.
			getMoreStories("");
			break;
		}

		/* My Content option */
		case R.id.add_feed:
		{
			Intent intent = new Intent(this, AddFeedActivity.class);
			startActivity(intent);
			break;
		}
        
		// Share the feed via the app sharing
        case R.id.share_app:
        {
            Utils.ShareApp(this);
            break;
        }
        case R.id.browse_feeds:
        {
            onGotoCategories();
            break;
        }

        // Goto the Saved Page
        case R.id.saved_items:
        {
    		// Opens the saved-items page as a sub-activity for the "GSAVED" bookmark, with
    		// navigator option 4.
    		Intent intent = new Intent(this, ContentSubActivity.class);
    		intent.putExtra("BOOKMARKID", "GSAVED");
    		intent.putExtra("NAVIGATOR", 4);
    		startActivity(intent);
            break;
        }
        case R.id.feedback:
        {
            Utils.SendFeedBack(this);
            break;
        }
        case R.id.settings:
		{
            onGotoSettings();
			break;
		}
            
		case R.id.get_all_stories:
		{
			Intent intentGetAll = new Intent(this, BoardingCallActivity.class);
			startActivity(intentGetAll);
			break;
		}
        case R.id.user_generated_content:
        {
            Utils.SendUserGeneratedContent(this);
            break;
        }
        case R.id.support:
        {
            Utils.SendContactSupport(this);
            break;
        }
        case R.id.help:
        {
            Utils.showHelp(this, id);
            break;
        }
        case R.id.about:
        {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
        }
        }
		// Choices handled in the switch still return the result of the superclass, not true.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// menuInfo is null when the context menu did not come from an AdapterView. The content
		// view's own item position is then used instead.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		IContentLayout content = getContentView();
		ContentLayoutAdapter adapter = null;
		Object oItem = null;
		
		if (content != null)
		{
			adapter = content.getAdapter();
		}
        if (adapter != null)
        {
    		oItem = adapter.getItem((menuInfo != null) ? menuInfo.position : content.getItemPosition());
        	if (adapter.onMenuItemSelected(item, oItem))
        		return true;
        }
        
        // Read and report actions apply only to Story items. oItem stays null without an adapter,
        // so the instanceof test fails and nothing happens.
        if (oItem instanceof Story)
        {
			switch (item.getItemId()) {
			case R.id.mark_item_read:
			{
				markStoryRead(true, (Story)oItem);
				break;
			}

			case R.id.mark_item_unread:
			{
				markStoryRead(false, (Story)oItem);
				break;
			}
			case R.id.report_error:
			{
				Utils.SendReport(this, (Story) oItem);
				break;
			}
        }
	}
		return super.onContextItemSelected(item);
	}
	
    public void getMoreStories(String place)
    {
        // Calls made while a request is running are ignored. An unknown bookmark, an empty place,
        // or a request handled by CustomDataManager leaves the flag unchanged.
        if (!mUpdateInProgress)
        {
        	if ((place == null) || (place.length() == 0))
        	{
        		IContentLayout content = getContentView();
                if (content != null)
                {
                	ContentLayoutAdapter adapter = content.getAdapter();
                	if (adapter != null)
                	{
                		place = adapter.getItemsBookmark();
                	}	
                }
        	}
        	if ((place != null) && (place.length() > 0))
        	{
		        Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(place);
		        if (bmark != null)
		        {
		        	boolean bHandled = false;
		        	if (bmark.isCustom())
		        	{
		        		bHandled = CustomDataManager.getInstance().requestDataUpdate(bmark.getAttribute(), this);
		        	}
		        	
		        	if (!bHandled)
		        	{
			            String feeds = null;
			            // For "GSAVED", feeds stays null and is passed as null to MppRSS. For
			            // other bookmarks, every 'F' is removed from the feed id list, so a value
			            // such as F12 becomes 12.
			            if (!bmark.Id.equals("GSAVED"))
			            {
			            	feeds = GroupDataCache.getInstance().getFeedIds(place).replace("F", "");
			            }
			            MppRSS ps = new MppRSS(this, feeds, false);
			            // The request runs on its own thread, and the flag is set only after the
			            // thread starts. Because progress callbacks may arrive on that thread,
			            // onStartProgress and onFinishedProgress post their UI work with
			            // runOnUiThread.
			            new Thread(ps).start();
			            mUpdateInProgress = true;
		        	}
	        	}
        	}
		}
    }
    
	@Override
	public void onStartProgress(MppServerBase ps) {
        runOnUiThread(new Runnable() {
            public void run() {              	
            	showProgress();
            }
		});		
	}

	@Override
	public void onCommandCompleted(ISupportSupercall sc) {
	}

	@Override
	public void onCommandError(ISupportSupercall sc) {
	}

	@Override
	public void onAccountError(MppServerBase ps) {
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, int completionCode) {
		// The call id is read before posting, so the runnable can log it without holding the
		// server object.
		final int id = ps.getCallId();
        runOnUiThread(new Runnable() {
            public void run() {
            	Diagnostics.d(TAG, "onFinishedProgres:" + id);
            	mUpdateInProgress = false;
            	hideProgress();
            	// The layout is looked up by id rather than through mContentLayout. Only the
            	// adapter of the screen currently shown is reinitialised.
            	ContentViewGroup contentLayout = (ContentViewGroup)findViewById(R.id.content_layout);
            	if (contentLayout != null)
            	{
            		IContentLayout hView = (IContentLayout)contentLayout.getCurrentScreenView();
            		if (hView != null)
            		{
		            	hView.getAdapter().initAdapter();
		            	hView.invalidateViews();
            		}
            	}
            }
        });		
	}
}
