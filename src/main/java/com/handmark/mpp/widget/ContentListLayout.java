/*
 * Shows the whole adapter list as a ListView, with clickable rows and a long-press menu for each
 * row. initialize creates the ContentLayoutAdapter, attaches it, and picks divider styling from
 * it. A click goes first to the activity's navigator. If the navigator does not consume it, a
 * group either expands or collapses in place (navigator layouts 3 and 4) or opens a
 * ContentSubActivity for its bookmark; any other item goes to the adapter's own handler. Context
 * menus pick a resource by the pressed Story's kind, first resolving duplicate items, and then
 * drop entries that do not apply. The context must be a BaseItemListActivity.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.ContentSubActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;

public class ContentListLayout extends ListView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IContentLayout
{
	/**
	 * Stays null until initialize runs; onItemClick and getAdapter rely on it being set.
	 */
	protected ContentLayoutAdapter mAdapter = null;
 
    public ContentListLayout(Context context)
    {
        this(context, null);
    }

    public ContentListLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // Create the layout parameters for the list itself
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.FILL_PARENT);
         setLayoutParams(params);

         // Listen for context menu requests
         setOnCreateContextMenuListener(this);
         // A transparent background lets whatever is behind the list show through.
         setBackgroundColor(Color.TRANSPARENT);
         
         setOnItemClickListener(this);
    }

    public ContentLayoutAdapter getAdapter()
    {
    	return mAdapter;
    }
    
    /**
     * Reads the global navigator layout setting. Only layouts 3 and 4 expand groups inline; every
     * other value makes a group click open a new activity.
     */
    private boolean supportsFolderExpansion()
    {
    	int nNavigator = AppSettings.getInstance().navigator_layout();
    	
    	switch(nNavigator)
    	{
	    	case 3:
	    	case 4:
	    		return true;
	    		
	    	default:		
	    		return false;
    	}
    }

    public void initialize(String topBookmark, boolean bInitialAd)
    {
		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd);
		setAdapter(mAdapter);

		if (mAdapter != null)
		{
	    	// The adapter's own container settings take precedence. Failing that, dividers are
	    	// removed when the adapter does not use them; otherwise the bright horizontal divider
	    	// is applied.
	    	if (mAdapter.providesContainerSettings())
	    		mAdapter.configureContainer(this);
	    	else if (!mAdapter.usesListItemDivider())
		        setDivider(null);
	    	else
	    	{
	    		Drawable divider = getContext().getResources().getDrawable(R.drawable.divider_horizontal_bright);
	    		setDivider(divider);
	    	}
		}
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu);

    	
    	// Only menus raised on a ListView are handled. For those, menuInfo is an
    	// AdapterContextMenuInfo that carries the pressed row's position.
    	if (v instanceof ListView)
       	{
	    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo; 
	    	ListView vList = (ListView) v;
	    	Object item = vList.getAdapter().getItem(info.position);
	    	
	    	if (item instanceof Story)
	    	{
	    		Story nItem = (Story) item; 
		        Activity activity = (Activity) getContext();
				MenuInflater inflater = activity.getMenuInflater();

				// A duplicate is replaced by the Story it resolves to, so the menu's kind, title
				// and state come from that Story.
				if (nItem.isDupItem())
					nItem = nItem.resolveDupItem();
				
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
	               	
	               	
	                // The share check reads the row's original Story, not the resolved duplicate,
	                // and uses isShareable rather than Link as the single-item layout does.
	                if (!((Story) item).isShareable())
	                    menu.removeItem(R.id.share_stock);
	           	}
	        	else if (nItem.isPhoto())
	        	{
			  		inflater.inflate(R.menu.photos_context_menu, menu);
			  		menu.setHeaderTitle(nItem.getTitle());

			  		if (nItem.isSaved())
	               	{
	               		menu.removeItem(R.id.save_story);
	               	}
	               	else
	               	{
			  			menu.removeItem(R.id.remove_story);
	               	}
			  		
					if (!((Story) item).isShareable())
					{
	                    menu.removeItem(R.id.share_story);
					}
	        	}
	        	else if (nItem.isAudio())
	        	{
			  		inflater.inflate(R.menu.audio_context_menu, menu);
			  		menu.setHeaderTitle(nItem.getTitle());
			  		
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
					
					if (!((Story) item).isShareable())
					{
	                    menu.removeItem(R.id.share_story);
					}
	        	}
	        	else if (nItem.isStore())
	            {
	                inflater.inflate(R.menu.store_context_menu, menu);
	                menu.setHeaderTitle(nItem.getTitle());

	                if (!((Story) item).isShareable())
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
	               	
	                if (!((Story) item).isShareable())
	                    menu.removeItem(R.id.share_story);
	        	}
	        	else
	        	{
	                inflater.inflate(R.menu.headlines_context_menu, menu);
		            menu.setHeaderTitle(nItem.getTitle());
	                // Report error is always removed from the headline menu.
	                menu.removeItem(R.id.report_error);
	                
	                if (!nItem.isVideo()) {
	                	menu.removeItem(R.id.playvideo);
	                }
	               	
	               	if (nItem.isStoryRead())
	               	{
	                    menu.removeItem(R.id.mark_item_read);
	               	}
	               	else
	               		menu.removeItem(R.id.mark_item_unread);
	                
	               	// Unlike the single-item layout, an item that cannot be saved loses both save
	               	// and remove. A savable item keeps whichever of the two matches its current
	               	// state.
	               	if (nItem.isSavable())
	               	{
                   		if (nItem.isSaved())
	                   	{
	                        menu.removeItem(R.id.save_story);
	                   	}
	                   	else
	                   		menu.removeItem(R.id.remove_story);
	                       	
	               	}
	               	else
	               	{
                   		menu.removeItem(R.id.save_story);
                   		menu.removeItem(R.id.remove_story);
	               	}
	               	
	                if (!((Story) item).isShareable())
	                    menu.removeItem(R.id.share_story);
	        	}
	    	}
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
		int position, long id) {

	    // Clicks on rows the adapter reports as disabled are ignored entirely.
	    if (mAdapter.isEnabled(position))
	    {
	    	BaseItemListActivity activity = (BaseItemListActivity) getContext();
	
	    	Object item = mAdapter.getItem(position);
	    	
	    	// The list position is remembered only in layouts that expand groups inline.
	    	if (supportsFolderExpansion())
	    		activity.setListPosition(position);
	    	
	    	// The group position is recorded before the navigator sees the click, so it is set
	    	// even when the navigator consumes the click.
	    	activity.setGroupPosition(mAdapter.getCurrentItemPos());
				    	
	    	// When the navigator returns true it has handled the click, and no group or adapter
	    	// handling follows.
	    	if (activity.getNavigator().onItemClicked(item)) {
	    		return;
	    	}

	    	if (item instanceof GroupListItem) {
	    		if (supportsFolderExpansion()) {
	    			// ToggleGroupItem returns a position to scroll to, or -1 for no scroll. The
	    			// stored list position is then cleared to -1 either way.
	    			int i = mAdapter.ToggleGroupItem(position);
    	    		if (i != -1)
    	    			setSelectionFromTop(i, 0);
    	    		
    	    		activity.setListPosition(-1);
	    		}
	    		else {
	    			final String bookmarkId = ((GroupListItem)item).getId();
	    			Bookmark bItem = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
					Intent intent = new Intent(getContext(), ContentSubActivity.class);
					intent.putExtra("BOOKMARKID", bookmarkId);
					
					// The navigator extra is added only when the cache knows the bookmark;
					// otherwise ContentSubActivity receives only BOOKMARKID.
					if (bItem != null)
						intent.putExtra("NAVIGATOR", bItem.navigator_layout());
					
					getContext().startActivity(intent);
	    		}
    		}
	    	else
	    		mAdapter.onItemClicked(item);
	    }
	}

	@Override
	public int getItemPosition() {
		// Reports the ListView's own selection rather than a stored position.
		return super.getSelectedItemPosition();
	}
}
