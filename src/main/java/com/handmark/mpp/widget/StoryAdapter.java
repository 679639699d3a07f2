/*
 * Provides detail views for the stories of one bookmark, one page per story. The constructor reads
 * the configured detail-viewer layout and loads the stories in a given id order. getView picks a
 * view class from the story's kind, reuses the recycled view only when it is of that class, and
 * then binds and initializes it. createStoryView builds the generic story view for any story that
 * matches no specific kind.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;

public class StoryAdapter extends BaseItemsAdapter {
	private static final String TAG = "mpp:StoryAdapter";
	/**
	 * Chooses the generic view class in createStoryView. A value of 2 selects StoryView2, and any
	 * other value selects StoryView1.
	 */
	private int ItemDetailViewer = 1; //Default

	public StoryAdapter(Context ctx, String bookmarkId, String itemsOrder) {
		super(ctx, bookmarkId, null, 0);
		ItemDetailViewer = AppSettings.getInstance().detailviewer_layout();
		updateAvailableItems(itemsOrder, false);
	}
    
	/**
	 * An item that is not in the list also gives 0, which cannot be told apart from the first
	 * position.
	 */
	public int getItemPosition(Story item) {
		int position = 0;

		if (mItems.contains(item))
			position = mItems.indexOf(item);
		return position;
		
	}
	
	public void updateAvailableItems(String itemsOrder, boolean bInsertAds) {
    	// itemsOrder is a comma-separated list of ids. For example, "12,7,30" adds those stories
    	// in that order and skips ids the bookmark does not have. A null or empty order falls back
    	// to the superclass loading.
    	if (itemsOrder != null && itemsOrder.length() > 0){
            mAds.clear();
            mItems.clear();
			Diagnostics.d(TAG, "update Available items:"+mBookmarkId);
			BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
			if (bookmarkItem != null){
				String[] itemids = itemsOrder.split(",");
				for (String id : itemids){
					Story item = bookmarkItem.getItem(id);
					if (item != null)
						mItems.add(item);
				}
			}
			Diagnostics.d(TAG, "update Available items:"+mItems.size());
			// This also happens when the bookmark itself is not in the cache.
			if (mItems.size() == 0){
				onEmptyBookmarkItem();
			}
    	}
    	else{
    		super.updateAvailableItems(false, bInsertAds);
    	}
    }

    @Override
    public int getItemViewType(int position) {
        Story story = (Story) getItem(position);
        
        //Defaults to StoryView
        if (story.isMarket()|| story.isStock())
        	return 1;
        return 0;    	
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        // A null item is only logged. It then fails the Story check below, so null is returned.
        if (item == null){
        	Diagnostics.e(TAG, "Item is null at position:"+position);
        }        
        View newView = null;
        

        if (item instanceof Story) {
        	Story story = (Story) item;
			// A duplicate entry is replaced by the story it resolves to before any kind checks are
			// made.
			if (story.isDupItem()) story = story.resolveDupItem();
			if(story.isCustom()) {
				newView = CustomDataManager.getInstance().getDetailView(story.getAttributes(), mContext, story, convertView);
        	}

			// The first matching kind wins, so a view from the custom data manager takes
			// precedence. Among the rest, store is checked before soccer, football, twitter and
			// stock.
			if (newView == null) {
				if (story.isStore()) {
					if ((convertView != null) && convertView instanceof StoreView) {
						newView = convertView;
					} else {
						newView = new StoreView(mContext);
					}
				} else if (story.isSoccerContent()) {
					if (convertView != null && convertView instanceof SoccerMatchView)
						newView = convertView;
					else
						newView = new SoccerMatchView(mContext);
				} else if (story.isFootballContent()) {
					if (convertView != null && convertView instanceof FootballGameView)
					newView = convertView;
					else
						newView = new FootballGameView(mContext);
				} else if (story.isTwitter()) {
					if (convertView != null && convertView instanceof StoryView1)
						newView = convertView;
					else
						newView = new StoryView1(mContext);
				} else if ((story.isMarket() || story.isStock()) && !story.isCommodity()&& !story.isCurrency()) {
					if (convertView != null && convertView instanceof StockView) {
						newView = convertView;
					} else {
						newView = new StockView(mContext);
					}
				}
			}
			// Any story without a specific view gets the configured generic view. The chosen
			// ItemView is then given the story and initialized with the bookmark, an empty story
			// id, the position and the item count.
			if (newView == null)
				newView = createStoryView();
			
			// update the View with this story item
			if (newView instanceof ItemView){
				((ItemView)newView).setNewsItem(story);
				((ItemView)newView).initialize(mBookmarkId, "", position, mItems.size());
			}
        }
        // Null is returned for any item that is not a Story.
        return newView;
    }

    StoryView createStoryView(){
    	StoryView sv;
    	switch(ItemDetailViewer){
    	case 1:
    	    sv = new StoryView1(mContext);
    		break;
    	case 2:
    		sv = new StoryView2(mContext);
    		break;
    	default:
    		sv = new StoryView1(mContext);
    		break;
    	}
    	return sv;    	
     }    
}
