/*
 * Shows one bookmark's content as an auto-fitting grid and handles taps and long presses on its
 * cells. initialize builds a fresh ContentLayoutAdapter for a bookmark id and attaches it, so it
 * must run before taps or menus reach the adapter. A long press on a story inflates a context menu
 * matched to the story's kind and prunes entries that do not apply. A tap goes to the activity's
 * navigator first, then is handled as a group opened in place or in a new screen, or passed to the
 * adapter.
 */
package com.handmark.mpp.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.ContentSubActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

public class ContentGridLayout extends GridView implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, IContentLayout
{
	protected ContentLayoutAdapter mAdapter = null;

	public ContentGridLayout(Context context) {
		this(context, null);
	}

	/**
	 * Fills the parent, spaces cells 5 units apart, pads 8 units on the left and top only, and
	 * fits columns to the width without stretching; the view is its own context menu and click
	 * listener.
	 */
	public ContentGridLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
				
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		this.setLayoutParams(params);
		
		int pad = Utils.getPixels(Configuration.getApplicationContext(), 5);
		setVerticalSpacing(pad);
		setHorizontalSpacing(pad);

		this.setSelector(R.drawable.highlight_selected);
		pad = Utils.getPixels(Configuration.getApplicationContext(), 8);
		setPadding(pad, pad, 0, 0);
		this.setNumColumns(GridView.AUTO_FIT);
		this.setStretchMode(GridView.NO_STRETCH);
		this.setOnCreateContextMenuListener(this);
		this.setOnItemClickListener(this);
	}
	
	
	public ContentLayoutAdapter getAdapter() { return mAdapter; }
	/**
	 * Does nothing in the grid, so the row returned by ToggleGroupItem does not scroll it.
	 */
	public void setSelectionFromTop(int position, int y) { }
	
	public int getItemPosition() { return super.getSelectedItemPosition(); }
	
	/**
	 * In-place folder expansion applies only to navigator layouts 3 and 4; other layouts open a
	 * group in a new screen.
	 */
	private boolean supportsFolderExpansion()
	{
		int nNavigator = AppSettings.getInstance().navigator_layout();
		switch (nNavigator) {
		case 3:
		case 4:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Each call replaces the adapter, dropping the previous one's state.
	 */
	public void initialize(String topBookmark, boolean bInitialAd)
	{
		mAdapter = new ContentLayoutAdapter(getContext(), topBookmark, bInitialAd); 
		setAdapter(mAdapter);
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu);
		
		// A menu is built only for views that expose a content adapter, and only for story items;
		// other items leave the menu as the base call left it.
		if(v instanceof IContentLayout)
		{
			IContentLayout cLayout = (IContentLayout)v;
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
			Object item = cLayout.getAdapter().getItem(info.position);
			if (item instanceof com.handmark.mpp.data.Story) 
			{
				Story nItem = ((com.handmark.mpp.data.Story) item);
				
				Activity activity = (Activity) getContext();
				MenuInflater inflater = activity.getMenuInflater();

				// Financial kinds are checked currency first, then commodity, then stock, so a
				// story matching several gets the first matching menu; any other financial story
				// uses the index menu.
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

					// Remove the Share Stock Price menu item
					// entirely if the stock Link is an empty string
					if (nItem.Link.equals(""))
						menu.removeItem(R.id.share_stock);
				}
				else if (nItem.isPhoto())
				{
					inflater.inflate(R.menu.photos_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());
					
					// These menus carry both save and remove entries; the one that does not fit
					// the saved state is dropped, and the share entry goes when the story cannot
					// be shared.
					if(nItem.isSaved())
						menu.removeItem(R.id.save_story);
					else
						menu.removeItem(R.id.remove_story);
						
					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
				}
				else if (nItem.isAudio())
				{
					inflater.inflate(R.menu.audio_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());
					
					// Exactly one of play and pause remains, depending on whether ContentUtils
					// reports this story's audio URL as playing.
					if(ContentUtils.isPlayingAudio(nItem.getAudioUrl()))
						menu.removeItem(R.id.playaudio);
					else
						menu.removeItem(R.id.pauseaudio);
					
					if(nItem.isSaved())
						menu.removeItem(R.id.save_story);
					else
						menu.removeItem(R.id.remove_story);
					
					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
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
					
					if(nItem.isSaved())
						menu.removeItem(R.id.save_story);
					else
						menu.removeItem(R.id.remove_story);
					
					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
				}
				else
				{
					inflater.inflate(R.menu.headlines_context_menu, menu);
					menu.setHeaderTitle(nItem.getTitle());
					
					// The headline menu never offers error reporting here, offers video playback
					// only for video stories, and keeps only the read-state change that applies.
					menu.removeItem(R.id.report_error);
					
					if (!nItem.isVideo())
						menu.removeItem(R.id.playvideo);

					if (nItem.isStoryRead())
						menu.removeItem(R.id.mark_item_read);
					else
						menu.removeItem(R.id.mark_item_unread);

					if(nItem.isSaved())
						menu.removeItem(R.id.save_story);
					else
						menu.removeItem(R.id.remove_story);

					if (!nItem.isShareable())
						menu.removeItem(R.id.share_story);
				}

			}
		}

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		if(mAdapter.isEnabled(position)) 
		{
			BaseItemListActivity activity = (BaseItemListActivity) getContext();
			Object item = mAdapter.getItem(position);
			
			// Before dispatch the activity records the tapped position, only in expanding layouts,
			// and the adapter's current item position.
			if(supportsFolderExpansion())
				activity.setListPosition(position);
			
			activity.setGroupPosition(mAdapter.getCurrentItemPos());
			
			// The navigator gets the tap first; a true result means it handled the item and
			// nothing else happens.
			if(!activity.getNavigator().onItemClicked(item)) 
			{
				if(item instanceof GroupListItem) 
				{
					if(supportsFolderExpansion()) 
					{
						// Toggling opens or closes the group within this grid, after which the
						// activity's list position is reset to -1.
						int i = mAdapter.ToggleGroupItem(position);
						if(i != -1)
							setSelectionFromTop(i, 0);
						activity.setListPosition(-1);
					}
					else 
					{	
						String bookmarkId = ((GroupListItem) item).getId();
						Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
						Intent intent = new Intent(getContext(), ContentSubActivity.class);
						// The new screen gets the group's bookmark id, plus its navigator layout
						// when GroupDataCache finds the bookmark.
						intent.putExtra("BOOKMARKID", bookmarkId);
						
						if (bookmark != null)
							intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
						getContext().startActivity(intent);
					}
				}
				else
					mAdapter.onItemClicked(item);
			}
		}
	}

}
