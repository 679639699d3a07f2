/*
 * Holds one bookmark's rows (stories, ads, action items and date separators) in a single mixed
 * list and turns each row into a view for an Android list. The constructor resolves the bookmark
 * and its layout number. updateAvailableItems refills the list from the items cache, keeping the
 * old ads aside when refreshing. insertDateSeparators and insertAds then add extra rows to that
 * list. getView and getItemViewType pick a renderer from each item's type, handing most stories to
 * static helpers on subclasses. createItemsAdapter chooses the subclass from the bookmark's type,
 * and the image and media callbacks post redraw work through a shared Handler.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.AddFeedActivity;
import com.handmark.mpp.BrowseActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Base list adapter for bookmark contents; it also receives enclosure image callbacks and media
 * playback completion so it can refresh rows.
 */
public class BaseItemsAdapter extends BaseAdapter implements Enclosure.ImageReadyListener, MediaPlayer.OnCompletionListener {
	
	protected final static String TAG = "mpp:BaseItemsAdapter";
	
	/**
	 * Ids compared against ListActionItem.Id in onItemClicked and getView to decide what an action
	 * row does and how it is drawn.
	 */
	public static final String ACTION_ADD_SYMBOL = "ActionAddSymbol";
    public static final String ACTION_ADD_FEED = "ActionAddFeed";
    public static final String ACTION_EDIT_FAVS = "ActionEditFavs";
    public static final String ACTION_NO_DATA = "ActionNoData";
    protected static final String NODATA = "NODATA";
    protected static final String CONNECTIONERROR = "CONNECTIONERROR";
   
	/**
	 * Codes returned by getItemViewType for story rows; every row that is not a story gets 0.
	 */
	public static final int MARKET_VIEW =  11;
	public static final int PHOTO_VIEW =   12;
	public static final int AUDIO_VIEW =   13;
    public static final int STORE_VIEW =   14;
	
	public static final int SPORT_SCORE_VIEW = 21;
	public static final int SPORT_SCHEDULE_VIEW = 22;
	public static final int SPORT_STANDINGS_VIEW =23;
	public static final int SPORT_STATS_VIEW =    24;
	public static final int SPORT_ROSTER_VIEW =   25;
	public static final int SPORT_DEPTHCHART_VIEW =26;
	public static final int HEADLINES1_VIEW =  24;
	public static final int HEADLINES2_VIEW =  25;
	public static final int HEADLINES3_VIEW =  26;
	public static final int HEADLINES4_VIEW =  27;
	public static final int HEADLINES5_VIEW =  28;
	public static final int HEADLINES6_VIEW =  29;
	public static final int HEADLINES7_VIEW =  30;
	
	protected static final String BR = "<br/>";
	/**
	 * Prefix that marks an id passed to the constructor as a feed id rather than a bookmark id.
	 */
	protected static final String tagF      = "F";
	
	/**
	 * Ads taken from the previous list by updateAvailableItems, kept so insertAds can reuse them
	 * before asking the cache for new ones.
	 */
	protected final List<AdvertisingCache.AdvertisingItem> mAds  = new ArrayList<AdvertisingCache.AdvertisingItem>();
	/**
	 * Rows in display order; entries may be Story, AdvertisingItem, ListActionItem or
	 * GroupSeparator, so readers check the type before casting.
	 */
	protected final List<Object> mItems = new ArrayList<Object>();
	protected Context mContext = null;
	/**
	 * Created on the thread that builds the adapter, so runnables posted from the image and change
	 * callbacks run on that thread.
	 */
	protected Handler mHandler = new Handler();
	
	protected String mBookmarkId = "";
	/**
	 * Non-empty only when the adapter was built from a feed id; updateAvailableItems then keeps
	 * only stories from that feed.
	 */
	protected String mLimitFeedId = "";
	protected BookmarkItem mItemsCache = null;
	protected boolean mDisplayCatImg = false;
	protected boolean mShowHeadlineAge = true;
	private boolean mCustomSortDefined = false;
	protected int mInitialDisplayIndex = 0;
	/**
	 * Raised by each separator inserted at position 0 or 1 and by an ad inserted at position 0, so
	 * it tracks how many rows sit before the first content.
	 */
	protected int mFirstContentItemIndex = 0;
	/**
	 * Number of stories loaded by the last updateAvailableItems, counted before separators, ads or
	 * placeholders are added.
	 */
	protected int mContentItemCount = 0;
	protected int mNoItemsStringId = 0;
	/**
	 * Time in milliseconds when the adapter was built.
	 */
	protected long mNow = 0;
	LayoutInflater mLayoutInflater = null;
	/**
	 * Adapter told to redraw by onChange; it may differ from this one.
	 */
	BaseAdapter mParentAdapter = null;

	public boolean isCustomAdapter() { return false; }
	public boolean providesContainerSettings() { return false; }
	public void configureContainer(ViewGroup container) { } 
		
	public String getBookmarkId()
	{
		return mBookmarkId;
	}
	
	public boolean usesCustomSort()
	{
		return mCustomSortDefined;
	}
	
	/**
	 * Sorts all rows in place, not just stories, so the comparator must accept every row type; the
	 * flag stays set until the next updateAvailableItems.
	 */
	public void applyCustomSort(Comparator<Object> comparator)
	{
		Collections.sort(mItems, comparator);
		mCustomSortDefined = true;
	}
	
	/**
	 * Joins story ids in list order with commas and skips other rows; for stories a, b, c it gives
	 * "a,b,c", and with no stories an empty string.
	 */
	public String getItemsOrder()
	{
		StringBuilder sbOrder = new StringBuilder();
		for(Object of : mItems)
		{
			if(of instanceof Story)
			{
				if(sbOrder.length() > 0)
					sbOrder.append(",");
				sbOrder.append(((Story)of).Id);
			}
		}
		
		return sbOrder.toString();
	}
	
	public int getInitialDisplayIndex()
	{
		return mInitialDisplayIndex;
	}
		
	public int getContentItemCount()
	{
		return mContentItemCount;
	}
	
	public boolean getDisplayCatImages()
	{
		return mDisplayCatImg;
	}
	
	/**
	 * Returns an empty string for positions out of range or rows that are not stories, because
	 * getItem returns null there.
	 */
	public String getStoryId(int position)
	{
		String storyId = "";
		Object ofItem = getItem(position);
		if(ofItem instanceof Story)
		{
			storyId = ((Story)ofItem).Id;
		}
		return storyId;
	}
	
	/**
	 * An id such as "F12" is stored as the feed filter, and if that feed is known the adapter
	 * switches to the feed's own bookmark and marks its order as custom. An unknown feed leaves
	 * the F id in place for all later lookups.
	 */
	public BaseItemsAdapter(Context context, String bookmarkId, BaseAdapter dataSetAdapter, int noItemsStringId) 
	{	
		if(bookmarkId.startsWith(tagF))
		{
			mLimitFeedId = bookmarkId;
			Feed feed = GroupDataCache.getInstance().getFeedById(bookmarkId);
			if(feed != null)
			{
				bookmarkId = feed.BookmarkId;
				mCustomSortDefined = true;
			}
		}
		
		mContext = context;
		mBookmarkId = bookmarkId;
		mParentAdapter = dataSetAdapter;
		mLayoutInflater = LayoutInflater.from(mContext);
		mDisplayCatImg = Configuration.categoryImagesEnabled();
		mShowHeadlineAge = Configuration.show_timestamp_headlines();
		mNoItemsStringId = noItemsStringId;
		mNow = new Date().getTime();		
		// Layout number comes from the bookmark when it exists, otherwise from the app-wide
		// setting.
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
		if(bmark != null)
			NewsItemViewer = bmark.itemsviewer_layout();
		else
			NewsItemViewer = AppSettings.getInstance().itemsviewer_layout();
		// A caller passing 0 gets a default empty-list message: the saved-items text for "GSAVED",
		// the generic one for anything else.
		if(mNoItemsStringId == 0)
			if(bookmarkId.equals("GSAVED"))
				mNoItemsStringId = R.string.no_saved_items;
			else
				mNoItemsStringId = R.string.no_stories;
		// Looked up once; when null, updateAvailableItems yields an empty list.
		mItemsCache = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
	}
	
	/**
	 * Returns true for every item, including types and action ids it does not act on. Photo
	 * stories open the full image viewer and other stories the detail view, both given this
	 * adapter.
	 */
	public boolean onItemClicked(Object item)
	{
		if (item instanceof Story) 
		{
			if(((Story)item).isPhoto())
				ContentUtils.viewFullImages(mContext, item, this);
			else
				ContentUtils.viewItemDetail(mContext, item, this);
				
        }
		else if(item instanceof AdvertisingCache.AdvertisingItem)
		{			 
	        ContentUtils.showAd(mContext, (AdvertisingCache.AdvertisingItem) item);
		} 
		else if (item instanceof ListActionItem) 
		{
			ListActionItem lItem = (ListActionItem) item;
			if (lItem.Id.equals(ACTION_EDIT_FAVS)) {
                Intent intent = new Intent(mContext, BrowseActivity.class);
                mContext.startActivity(intent);
            } 
            else if (lItem.Id.equals(ACTION_ADD_FEED)) 
            {
                Intent intent = new Intent(mContext, AddFeedActivity.class);
                // The action row's ParentId is passed to the add-feed screen as the target
                // bookmark.
                intent.putExtra("BOOKMARK_ID", lItem.ParentId);
                mContext.startActivity(intent);         
            }
		}
		return true;
	}
				
	/**
	 * Returns whether the menu id was handled. The share, save and play ids cast argItem to Story,
	 * so it must be one. Save and remove lead to the same call. The play id leaves processed false
	 * even when a video starts, and plays nothing when the story has no video url.
	 */
	public boolean onMenuItemSelected(MenuItem item, Object argItem) {
				
		boolean processed = false;
		
		if ((item.getItemId() == R.id.view_details) || (item.getItemId() == R.id.readitem)) {
			processed = onItemClicked(argItem);
			
		} 
		else if ((item.getItemId() == R.id.share_stock) || (item.getItemId() == R.id.share_story)) {
			processed = true;
			Utils.ShareStory(mContext, (Story)argItem);
			
		} 
		else if ((item.getItemId() == R.id.save_story) || (item.getItemId() == R.id.remove_story)) {
			processed = true;
			ContentUtils.SaveStory(mContext, (Story) argItem, mBookmarkId);
		}
		else if (item.getItemId() == R.id.playvideo) 
		{
			String url = ((Story)argItem).getVideoUrl();
			if(url != null)
			{
				((Story)argItem).reportFullStoryView();	
				ContentUtils.playVideo(mContext, url);				
			}
		}

		return processed;
	}
	
	/**
	 * Rebuilds the list from the items cache; "GMORE" keeps its current rows untouched. Only when
	 * bRefreshData is set are the ads from the current list kept in mAds for insertAds to reuse;
	 * otherwise mAds ends up empty and insertAds requests fresh ads.
	 */
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{	
		if(mBookmarkId.equals("GMORE")) 
			return;
		
		mAds.clear();
		if (bRefreshData) 
		{
			for(Object item : mItems)
			{
				if (item instanceof AdvertisingCache.AdvertisingItem) 
					mAds.add((AdvertisingCache.AdvertisingItem) item);	
			}
		}
		
		// Reset before the list is cleared so counters and sort state match the new contents,
		// which start in cache order.
		mCustomSortDefined = false;
		mFirstContentItemIndex = 0;
		mContentItemCount = 0;
		mItems.clear();
		
		Diagnostics.d(TAG, "update Available items:" + mBookmarkId);
		if (mItemsCache != null) 
		{
			if(mLimitFeedId.length() > 0)
			{
				ArrayList<Story> items = mItemsCache.getItems();
				for (Story s : items) 
				{
					// Feed filtering compares each story's Feed to the stored feed id; null
					// stories are dropped in both branches.
					if(s != null && s.Feed.equals(mLimitFeedId)) 
						mItems.add(s);
				}
			}
			else
			{
				ArrayList<Story> items = mItemsCache.getItems();
	        	for (Story s : items) {
		            if(s != null) 
		            	mItems.add(s);
		        }
	        }
		}
		mContentItemCount = mItems.size();
		
		Diagnostics.d(TAG, "update Available items:" + mItems.size());

		// An empty result may receive a loading placeholder, which mContentItemCount does not
		// include.
		if (mItems.size() == 0) 
			onEmptyBookmarkItem();

	}
	
	public boolean usesListItemDivider() {
		return true;
	}
		
	/**
	 * Inserts a GroupSeparator before each story whose day differs from the previous story's day.
	 * After an insert at i the story shifts to i+1, and the loop meets it again with curDate now
	 * equal to its date, so no second separator is added. Example: stories today, today, yesterday
	 * give [Today, s1, s2, label, s3].
	 */
	public void insertDateSeparators()
	{
		if (Configuration.articleDateGroupsEnabled()) 
		{
			// Starting value for the comparison with the first story's date.
			Date curDate = Utils.MaximumDate;
			for(int i=0;i<mItems.size();i++)
			{
				Object item = mItems.get(i);
				if(item instanceof Story)
				{
					Story sItem = (Story)item;
					Date dt = new Date(sItem.getTimestampLong());
					if(!Utils.isSameDay(curDate, dt))
					{
						String label = null;
						if(Utils.isToday(dt))
							label = mContext.getString(R.string.today);
						else
							label = Utils.formatDateSeparator(mContext, dt);
						
						// A separator at position 0 or 1 pushes the first content row down by one.
						if(i < 2)
							mFirstContentItemIndex++;
						mItems.add(i, new GroupSeparator(label));
						curDate = dt;
					}
				}
			}
		}
	}
	
	public void insertAds()
	{
		Diagnostics.i(TAG, "insertAds " + mBookmarkId);
		
        // No ads in airplane mode or when article ads are switched off.
        if (Configuration.AirplaneMode) 
            return;
        
        AppSettings settings = AppSettings.getInstance();
        if (!settings.ads_articles_show()) 
        	return;
        
        // Example: an offset setting of 3 gives 2 here, and the loop stops right after the third
        // story, so the first ad lands after three stories. adIndex advances for every item except
        // ListActionItem, so it marks where the ad goes. The walk stops early at an existing ad.
        int initial_offset = settings.ads_articles_show_offset() - 1;
		int max_count = settings.ads_articles_show_max();
		int ad_count = 0;
		int index=0, adIndex=0;
		Object skippedItem = null;
		
		while(initial_offset >= 0 && index < mItems.size())
		{
			Object item = mItems.get(index++);
			if (item instanceof AdvertisingCache.AdvertisingItem) break;				
			if (item instanceof Story) initial_offset--;
			if (!(item instanceof ListActionItem)) adIndex++;		
		}
		
		// If the slot already holds an ad, ads were placed on an earlier pass and are only
		// refreshed below. If too few stories exist, adIndex equals the size and no ads are placed
		// here.
		if(mItems.size() > adIndex && !(mItems.get(adIndex) instanceof AdvertisingCache.AdvertisingItem))
		{
			// Places up to max_count ads, reusing held ads first and resetting expired ones. After
			// each ad, every_count stories are skipped, and other rows are passed over without
			// counting. Example: offset 3, every 4, max 2, ten plain stories give s s s A s s s s
			// A s s s. An offset of 0 puts the first ad at the top.
			index = adIndex;
			while(ad_count< max_count && index < mItems.size())
			{
	        	AdvertisingCache.AdvertisingItem adItem = null;
	        	if (mAds.size() > 0) 
	        	{
	        		adItem = mAds.remove(0);
	        		if(adItem != null && adItem.isExpired())
	        			adItem.reset(mBookmarkId);
	        	}
	        	
	        	// fall back to a new ad when no previous one can be reused
	        	if(adItem == null) 
	        		adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId);		
	        	
	        	if(index == 0)
	        		mFirstContentItemIndex++;
	        	mItems.add(index++, adItem);
	        	ad_count++;
	        
	        	int every_count = settings.ads_articles_show_every();
	        	while(every_count > 0 && index < mItems.size())
	        	{	
	        		skippedItem = mItems.get(index++);
	        		if(skippedItem instanceof Story)
	        			every_count--;
	        	}
			}
			// Held ads that were not placed are dropped.
			mAds.clear();
		}
		else 
		{
			// count ads
			for (Object item : mItems) 
	        {
				// Ads already in the list are counted, and expired ones are reset in place.
				if(item instanceof AdvertisingCache.AdvertisingItem)
				{
					AdvertisingCache.AdvertisingItem adItem = (AdvertisingCache.AdvertisingItem) item;
					ad_count++;
					if(adItem.isExpired())
						adItem.reset(mBookmarkId);
				}
			}			
		}
		
		// If ads are allowed but none were placed or found, for example because the list holds
		// fewer stories than the offset or is empty, one ad is added at the end.
		if(max_count > 0 && ad_count == 0)
		{
			AdvertisingCache.AdvertisingItem adItem = AdvertisingCache.getInstance().getNextAd(mBookmarkId);
			mItems.add(adItem);
		}
	}

	/**
	 * Leaves mContentItemCount, mFirstContentItemIndex and the held ads unchanged.
	 */
	public void clear() {
		mItems.clear();
	}

	/**
	 * Inserts without adjusting any counters; location must be within 0 and the current size.
	 */
	public void insertItem(int location, Object item) {
		mItems.add(location, item);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Returns null outside the list; getStoryId, isEnabled, getItemViewType and getView depend on
	 * this instead of range checks.
	 */
	@Override
	public Object getItem(int position) {
		if(position >= 0 && position < mItems.size())
			return mItems.get(position);
		return null;
	}

	/**
	 * Returns 0 both for the first row and for an item not in the list.
	 */
	public int getItemPosition(Object item) {
		
		int position = 0;
		if(mItems.contains(item))
			position = mItems.indexOf(item);
		return position;
	}

	/**
	 * Photo, audio, store and soccer-score checks come first. Any other story, including market or
	 * football ones that getView draws with their own helpers, maps to the layout number 1 to 7.
	 * Other rows, or a layout number outside 1 to 7, give 0.
	 */
	@Override
	public int getItemViewType(int position) {
		
		Object item = getItem(position);
		if(item instanceof Story)
		{
			Story nItem = (Story)item;
			if(nItem.isPhoto())
				return PHOTO_VIEW;
			if(nItem.isAudio())
				return AUDIO_VIEW;
			if(nItem.isStore())
				return STORE_VIEW;
			if(nItem.isSoccerScore())
				return SPORT_SCORE_VIEW;
			switch(NewsItemViewer)
			{
				case 1: return HEADLINES1_VIEW;
				case 2: return HEADLINES2_VIEW;
				case 3: return HEADLINES3_VIEW;
				case 4: return HEADLINES4_VIEW;
				case 5: return HEADLINES5_VIEW;
				case 6: return HEADLINES6_VIEW;
				case 7: return HEADLINES7_VIEW;
			}
		}

		return 0;
	}

	/**
	 * Ids are positions, so they shift whenever rows are inserted.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * False so the list asks isEnabled for each row; separators and action rows are not clickable.
	 */
	@Override
	public boolean areAllItemsEnabled() 
	{
		return false;
	}
	
	/**
	 * Stories are enabled. Ads are enabled unless isMppAd is true and AdImageClickUrl is empty.
	 * Separators, action rows and nulls are disabled.
	 */
	public boolean isEnabled(int position) 
	{
		boolean isEnabled = false;
		Object item = getItem(position);
		if(item instanceof Story)
		{
			isEnabled = true;
		}
		else if(item instanceof AdvertisingCache.AdvertisingItem)
		{
			AdvertisingCache.AdvertisingItem adItem = (AdvertisingCache.AdvertisingItem)item;
			isEnabled = true;
			if(adItem.isMppAd())
				isEnabled = (adItem.AdImageClickUrl.length() > 0);
		}
		return isEnabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null item is logged and falls through every branch, so the method returns null.
		Object item = getItem(position);
		View newView = null;
		if(item == null)
			Diagnostics.e(TAG, "item at position[" + position + "] is NULL");
		
		if (item instanceof Story) 
		{
			Story nItem = (Story)item;
			// The first matching story type wins, so order matters. Schedule and Twitter stories
			// always use the first and seventh news layouts whatever the bookmark's layout is.
			if(nItem.isPhoto()) { newView = PhotosListAdapter.getView(item,this, convertView,position); }
			else if(nItem.isAudio()) { newView = AudioListAdapter.getView(item,this, convertView,position); } 
			else if(nItem.isStore()) { newView = StoreListAdapter.getView(item,this, convertView,position); } 
			else if(nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency()) { newView = MarketListAdapter.getView(item,this, convertView,position); } 
			else if(nItem.isSoccerScore()) { newView = SoccerScoresAdapter.getView(item,this, convertView,position); } 
			else if(nItem.isFootballGame()) { newView = FootballScoresAdapter.getView(item,this, convertView,position); } 
			else if(nItem.isFootballSchedule()) { newView = FootballScheduleAdapter.getView(item,this, convertView,position); }
			else if(nItem.isSchedule()) { newView = NewsItems1Adapter.getView(nItem, this, position, convertView, parent); } 
			else if(nItem.isTwitter()) { newView = NewsItems7Adapter.getView(nItem, this, position, convertView, parent); } 
            else if(nItem.isCustom()) { newView = CustomDataManager.getInstance().getView(nItem.getAttributes(), mContext, nItem, position, convertView, parent); } 
			
			// Any helper that returns null, or a story matching no type, falls back to the
			// bookmark's news layout.
			if(newView == null)				
				newView = createNewsItemViewer(nItem,position, convertView, parent);
		}
        else if (item instanceof ListActionItem) 
		{
			ListActionItem aItem = (ListActionItem) item;
			if(aItem.Id.equals(ACTION_ADD_SYMBOL))
			{ 
				// The recycled view is reused only when its id matches the action row layout;
				// otherwise a new row is inflated.
				if(convertView != null && convertView.getId() == R.id.action_item)
					newView = convertView;
				else
				{					
					LayoutInflater layout = LayoutInflater.from(mContext);					
					newView = layout.inflate(R.layout.action_item, null);					
				}
				ImageView iView = (ImageView) newView.findViewById(R.id.icon);
				iView.setImageResource(aItem.IconId);
				TextView tView = (TextView) newView.findViewById(R.id.label);
				tView.setText(aItem.Label);
			}
			else
			{
				// Other action rows, such as the loading placeholder, are plain centered 20-size
				// text with a height of 58 converted by Utils.getPixels; any recycled TextView is
				// reused.
				if(convertView != null && convertView instanceof TextView)
					newView = convertView;
				else
				{
					newView = new TextView(mContext);
					((TextView)newView).setTextSize(20);
					((TextView)newView).setHeight(Utils.getPixels(mContext, 58));
					((TextView)newView).setGravity(Gravity.CENTER);		
					
					int textColor = mContext.getResources().getColor(R.color.color_window_text);
					((TextView)newView).setTextColor(textColor);
				}
				((TextView)newView).setText(aItem.Label);
			}
		}
		else if (item instanceof AdvertisingCache.AdvertisingItem) 
		{
			AdvertisingCache.AdvertisingItem adItem = (AdvertisingCache.AdvertisingItem) item;
			AdView adView = null;
			if (convertView != null && convertView instanceof AdView)
				adView = (AdView)convertView;
			else
				adView = new AdView(mContext);
			
			// Ads for which isMppAd is false are reset with a null id every time they are bound.
			if(!adItem.isMppAd())
				adItem.reset(null);
			
			adView.createAdView(adItem, "");
			newView = adView;
		}
		else if (item instanceof GroupSeparator) 
		{
			GroupSeparator sItem = (GroupSeparator)item;			
			// Same reuse-by-id rule as for action rows, using the separator layout.
			if(convertView != null && convertView.getId() == R.id.group_separator)
				newView = convertView;
			else
			{				
				LayoutInflater layout = LayoutInflater.from(mContext);					
				newView = layout.inflate(R.layout.group_separator, null);					
			}
			
			TextView tv = (TextView) newView.findViewById(R.id.group_label);
			tv.setText(sItem.Label);
		}
		
		return newView;
    }

	/**
	 * Adds a loading placeholder only when the cache exists, is stale and is not the "GSAVED"
	 * cache. The check uses the cache's Id, not mBookmarkId. The icon id -1 marks it as having no
	 * icon.
	 */
	public void onEmptyBookmarkItem() {
				
		if (mItemsCache != null && mItemsCache.isStale() && !mItemsCache.Id.equals("GSAVED")) 
		{
        	String label = mContext.getResources().getString(R.string.loading_headlines);
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, label, -1);
            mItems.add(actionNoData);
        }
	}
	
	/**
	 * Posts to mHandler so the ImageView is touched on the thread that built the adapter.
	 */
	@Override
	public void onImageReady(Enclosure item) 
	{
		mHandler.post(new setThumbnail(item));
	}

	@Override
	public void onImageError(Enclosure item, int errorcode) 
	{
		// no Op
	}
	
	/**
	 * Detaches the listener, then shows the bitmap only if the ImageView's tag still equals the
	 * enclosure's item id, so a recycled view now showing another row is left alone. The tag must
	 * be a non-null String for the comparison.
	 */
	class setThumbnail implements Runnable 
	{
		Enclosure mEnclosure;
		setThumbnail(Enclosure item)
		{
			mEnclosure = item;
		}
		public void run()
		{
			if(mEnclosure != null)
			{
				ImageView imageView = (ImageView)mEnclosure.imageView;
				mEnclosure.setImageReadyListener(null, null);
				if(imageView != null && ((String)imageView.getTag()).equals(mEnclosure.getItemId()))
				{
					Bitmap bitmap = mEnclosure.getBitmap();
					if(bitmap != null)
					{
						onImageReady(imageView, bitmap);
					}
				}
			}
		}
	}
	
	/**
	 * Hook for subclasses that show a loaded thumbnail differently.
	 */
	protected void onImageReady(ImageView imageView, Bitmap bitmap)
	{
		imageView.setImageBitmap(bitmap);
		imageView.setVisibility(View.VISIBLE);
	}
		
	/**
	 * Redraw is posted through mHandler and goes to the parent adapter, not to this one; with no
	 * parent nothing happens.
	 */
	public void onChange()
	{
		mHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				if(mParentAdapter != null)
				{
					Diagnostics.d(TAG, "INVALIDATING ITEMS");
					mParentAdapter.notifyDataSetChanged();
				}
			}
		}); 	
	}

	/**
	 * Invalidates this adapter when playback ends so its rows are redrawn.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyDataSetInvalidated();
	}
	
	/**
	 * Layout number 1 to 7 set by the constructor; 1 until then.
	 */
	private int NewsItemViewer = 1;
	
	/**
	 * Duplicate stories are drawn using the item returned by resolveDupItem. A layout number
	 * outside 1 to 7 is logged and yields null.
	 */
	protected View createNewsItemViewer(Story nItem,int position, View convertView, ViewGroup parent)
	{
		View newView = null;		
		if(nItem.isDupItem())
			nItem = nItem.resolveDupItem();
		switch(NewsItemViewer)
		{
			case 1: 
				newView = NewsItems1Adapter.getView(nItem, this, position, convertView, parent);
				break;
			case 2: 
				newView = NewsItems2Adapter.getView(nItem, this, position, convertView, parent);
				break;
			case 3: 
				newView = NewsItems3Adapter.getView(nItem, this, position, convertView, parent);
				break;
			case 4: 
				newView = NewsItems4Adapter.getView(nItem, this, position, convertView, parent);
				break;
			case 5: 
				newView = NewsItems5Adapter.getView(nItem, this, position, convertView, parent);
				break;
			case 6: 
				newView = NewsItems6Adapter.getView(nItem, this, position, convertView, parent);
				break;
			case 7: 
				newView = NewsItems7Adapter.getView(nItem, this, position, convertView, parent);
				break;
			default:
				Diagnostics.e(TAG, "UNKNOWN ItemsViewer!");
		}
		return newView;
	}
	
	/**
	 * An unknown id gives a null bookmark and so a null adapter.
	 */
	public static BaseItemsAdapter createItemsAdapter(Context context, BaseAdapter parent, String bookmarkId)
	{
		return createItemsAdapter(context, parent, GroupDataCache.getInstance().getBookmarkById(bookmarkId));
	}
	
	/**
	 * The first matching bookmark type wins. The soccer match variants differ only in grouping by
	 * month, day or round. Plain bookmarks pick a news adapter by layout number, and any other
	 * number logs an error and returns null, so callers must handle null.
	 */
	public static BaseItemsAdapter createItemsAdapter(Context context, BaseAdapter parent, Bookmark bookmark)
	{
		BaseItemsAdapter adapter = null;
		if(bookmark == null)
			adapter = null;
		else if(bookmark.isPhoto()) 
			adapter = new PhotosListAdapter(context, bookmark.Id, parent, 0);
		else if(bookmark.isAudio()) 
			adapter = new AudioListAdapter(context, bookmark.Id, parent, 0);
		else if(bookmark.isStore()) 
			adapter = new StoreListAdapter(context, bookmark.Id, parent, 0);
		else if(bookmark.isMarket() || bookmark.isStock() || bookmark.isCommodity() || bookmark.isCurrency()) 
			adapter = new MarketListAdapter(context, bookmark.Id, parent, 0);
		else if (bookmark.isSoccerMatchesTeam()) 
			adapter = new SoccerScoresAdapter(context, bookmark.Id, parent, 0, SportsAdapter.BUCKET_BY_MONTH);
		else if (bookmark.isSoccerMatchesWeek()) 
			adapter = new SoccerScoresAdapter(context, bookmark.Id, parent, 0, SportsAdapter.BUCKET_BY_DAY);
		else if (bookmark.isSoccerMatchesStage()) 
			adapter = new SoccerScoresAdapter(context, bookmark.Id, parent, 0, SportsAdapter.BUCKET_BY_ROUND);
		else if (bookmark.isSoccerTeams()) 
			adapter = new SoccerStandingsAdapter(context, bookmark.Id, parent, 0);
		else if (bookmark.isFootballSchedule()) 
			adapter = new FootballScheduleAdapter(context, bookmark.Id, parent, 0, SportsAdapter.BUCKET_BY_NONE);		
		else if (bookmark.isFootballGame()) 
			adapter = new FootballScoresAdapter(context, bookmark.Id, parent, 0, SportsAdapter.BUCKET_BY_DAY);
		else if (bookmark.isFootballTeams()) 
			adapter = new FootballStandingsAdapter(context, bookmark.Id, parent, 0);
		else if (bookmark.isFootballDepthChart()) 
			adapter = new FootballDepthChartAdapter(context, bookmark.Id, parent, 0);
		else if (bookmark.isFootballRoster()) 
			adapter = new FootballRosterAdapter(context, bookmark.Id, parent, 0);
		else if (bookmark.isFootballStatsTeam()) 
			adapter = new FootballStatsTeamAdapter(context, bookmark.Id, parent, 0);
		else if (bookmark.isFootballStatsPlayer()) 
			adapter = new FootballStatsPlayerAdapter(context, bookmark.Id, parent, 0);
		else if (bookmark.isSchedule()) 
			adapter = new ScheduleListAdapter(context, bookmark.Id, parent, 0);	
		else if (bookmark.isSaved()) 
			adapter = new SavedItemsAdapter(context, bookmark.Id, parent, 0);
        else if (bookmark.isCustom()) 
            adapter = new CustomItemsAdapter(context, bookmark.Id, parent, 0);
		else
		{
			int itemviewer = bookmark.itemsviewer_layout();;
			switch(itemviewer)
			{
				case 1: 
					adapter = new NewsItems1Adapter(context, bookmark.Id, parent, 0);
					break;
				case 2: 
					adapter = new NewsItems2Adapter(context, bookmark.Id, parent, 0);
					break;
				case 3: 
					adapter = new NewsItems3Adapter(context, bookmark.Id, parent, 0);
					break;
				case 4: 
					adapter = new NewsItems4Adapter(context, bookmark.Id, parent, 0);
					break;
				case 5: 
					adapter = new NewsItems5Adapter(context, bookmark.Id, parent, 0);
					break;
				case 6: 
					adapter = new NewsItems6Adapter(context, bookmark.Id, parent, 0);
					break;
				case 7: 
					adapter = new NewsItems7Adapter(context, bookmark.Id, parent, 0);
					break;
				default:
					Diagnostics.e(TAG, "UNKNOWN ItemsViewer!");
			}
		}
		return adapter;
	}
}
