/*
 * Shows one item at a time from a ContentLayoutAdapter inside a vertical linear layout. initialize
 * builds the adapter and restores the item position from the hosting BaseItemListActivity.
 * updateView swaps in the view for a position and writes that position back to the activity, so
 * the activity and mPosition stay in step. The long-press menu is built for the item at mPosition:
 * a menu resource is chosen by the Story's kind, then entries that do not fit its state are
 * removed. The context must be a BaseItemListActivity, and initialize must run before the other
 * methods because they dereference mAdapter.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;

public class ContentLinearLayout extends LinearLayout implements View.OnCreateContextMenuListener, IContentLayout
{
    private static final String TAG = "mpp:ContentLinearLayout";
	/**
	 * Stays null until initialize creates the adapter.
	 */
	protected ContentLayoutAdapter mAdapter = null;
    /**
     * Handed back to the adapter's getView as the convert view, so the adapter can reuse the
     * previous item's view instead of inflating a new one.
     */
    private View mStoryView;
    /**
     * -1 means no item position is stored; invalidateViews then shows item 0.
     */
    private int mPosition = -1;
 
    public ContentLinearLayout(Context context)
    {
        this(context, null);
    }

    public ContentLinearLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // Create the layout parameters for the layout itself
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
         setLayoutParams(params);
         setOrientation(LinearLayout.VERTICAL);
         
         setPadding(5, 5, 5, 0);

         // Listen for context menu requests
         setOnCreateContextMenuListener(this);
         
         // Make the layout clickable
         setClickable(true);
    }

    public ContentLayoutAdapter getAdapter()
    {
    	return mAdapter;
    }

    public void initialize(String topBookmark, boolean bInitialAd)
    {
		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
		
    	// The cast throws ClassCastException if the view is hosted by any other kind of context.
    	BaseItemListActivity activity = (BaseItemListActivity) getContext();
		mPosition = activity.getListPosition();
    	// Discards a stored position the new adapter cannot show. For example, if the activity
    	// remembered 7 but the adapter has 5 items, mPosition becomes -1 and invalidateViews
    	// starts at item 0.
    	if (mPosition >= mAdapter.getItemsCount())
    		mPosition = -1;
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu);
    	
    	// Uses the stored position rather than menuInfo, because this layout displays only one
    	// item. If the item is not a Story, nothing is inflated and the menu gets no entries here.
    	Object item = mAdapter.getItem(mPosition);
    	
    	if (item instanceof Story)
    	{
    		Story nItem = (Story) item;
	        Activity activity = (Activity) getContext();
			MenuInflater inflater = activity.getMenuInflater();

	        // Currency is tested first, then commodity, then stock; any remaining item from this
	        // group gets the indices menu.
	        if (nItem.isMarket() || nItem.isStock() || nItem.isCommodity() || nItem.isCurrency())
	        {
               	if (nItem.isCurrency())
               	{
               		inflater.inflate(R.menu.currency_context_menu, menu);
               		menu.setHeaderTitle(nItem.getCurrencyDesc());
               	}
               	else if (nItem.isCommodity())
               	{
               		inflater.inflate(R.menu.commodity_context_menu, menu);
               		menu.setHeaderTitle(nItem.getCommodityDesc());
               	}
               	else if (nItem.isStock())
               	{
               		inflater.inflate(R.menu.stock_context_menu, menu);
               		menu.setHeaderTitle(nItem.getCompanyName());
               	}
               	else
               	{
               		inflater.inflate(R.menu.indicie_context_menu, menu);
               		menu.setHeaderTitle(nItem.getCompanyName());
               	}
               	
               	
                // Here the share entry is removed when Link is an empty string, not by checking
                // isShareable.
                if (nItem.Link.equals(""))
                {
                    menu.removeItem(R.id.share_stock);
                }
           	}
        	else if (nItem.isPhoto())
        	{
		  		inflater.inflate(R.menu.photos_context_menu, menu);
		  		menu.setHeaderTitle(nItem.getTitle());

		  		// Exactly one entry of the save/remove pair stays: a saved item can only be
		  		// removed, and an unsaved one can only be saved.
		  		if (nItem.isSaved())
               	{
		  			menu.removeItem(R.id.save_story);
               	}
		  		else
		  		{
		  			menu.removeItem(R.id.remove_story);
		  		}
		  		
				if (!nItem.isShareable())
				{
                    menu.removeItem(R.id.share_story);
				}
        	}
        	else if (nItem.isAudio())
        	{
		  		inflater.inflate(R.menu.audio_context_menu, menu);
		  		menu.setHeaderTitle(nItem.getTitle());
		  		
				// Play and pause are mutually exclusive; the choice depends on whether this item's
				// audio URL is the one currently playing.
				if (ContentUtils.isPlayingAudio(nItem.getAudioUrl()))
		  		{
					menu.removeItem(R.id.playaudio);
		  		}
				else
				{
					menu.removeItem(R.id.pauseaudio);
				}

				if (nItem.isSaved())
		  		{
					menu.removeItem(R.id.save_story);
		  		}
				else
				{
					menu.removeItem(R.id.remove_story);
				}
				
				if (!nItem.isShareable())
				{
                    menu.removeItem(R.id.share_story);
				}
        	}
        	else if (nItem.isStore())
            {
                inflater.inflate(R.menu.store_context_menu, menu);
                menu.setHeaderTitle(nItem.getTitle());
                
                if (!nItem.isShareable())
                    menu.removeItem(R.id.share_story);
            }
        	else if (nItem.isSoccerContent() || nItem.isFootballContent())
        	{
                inflater.inflate(R.menu.match_context_menu, menu);
                menu.setHeaderTitle(nItem.getTitle());

               	if (nItem.isSaved())
               	{
                    menu.removeItem(R.id.save_story);
               	}
               	else
               		menu.removeItem(R.id.remove_story);
               	
                if (!nItem.isShareable())
                    menu.removeItem(R.id.share_story);
        	}
        	else
        	{
                inflater.inflate(R.menu.headlines_context_menu, menu);
	            menu.setHeaderTitle(nItem.getTitle());
                // Report error is removed from every headline menu in this layout.
                menu.removeItem(R.id.report_error);
                
                // The same pattern follows for each toggle pair: the entry for the state the item
                // is already in is dropped. For example, a read story keeps only mark-unread.
                if (!nItem.isVideo()) {
                	menu.removeItem(R.id.playvideo);
                }
               	
               	if (nItem.isStoryRead())
               	{
                    menu.removeItem(R.id.mark_item_read);
               	}
               	else
               		menu.removeItem(R.id.mark_item_unread);
                
               	if (nItem.isSaved())
               	{
                    menu.removeItem(R.id.save_story);
               	}
               	else
               		menu.removeItem(R.id.remove_story);
               	
                if (!nItem.isShareable())
                    menu.removeItem(R.id.share_story);
        	}
    	}
    }

	/**
	 * Does nothing here, because a single-item view has no list scroll offset to set.
	 */
	public void setSelectionFromTop(int position, int y)
	{
	}

	@Override
	public void invalidateViews() {
		// A stored -1 is shown as item 0.
		updateView(mPosition < 0 ? 0 : mPosition);		
	}
	
	public void updateView(int position)
	{
		Diagnostics.i(TAG, "Set selection: " + position);
		
		// Children are removed before getView, because the view it returns may be the same
		// mStoryView object. That view is detached here and added again below.
		removeAllViews();
		mStoryView = mAdapter.getView(position, mStoryView, this);
		
		if (mStoryView != null)
			addView(mStoryView);
		
		// The new position is also pushed to the activity, so a later initialize can restore it.
		mPosition = position;
    	BaseItemListActivity activity = (BaseItemListActivity) getContext();
		activity.setListPosition(position);
	}

	@Override
	public int getItemPosition() {
		// Returns -1 until an item has been shown, or after initialize finds the stored position
		// out of range.
		return mPosition;
	}
}
