/*
 * Turns a GroupDataCache into flat, indented rows for an expandable catalog browser. It starts
 * from the children of bookmark G000 and splices a group's children in below it, or cuts them out.
 * Child lists arrive as comma-separated ids: one starting with G is resolved as a bookmark and one
 * starting with F as a feed, first in the adapter's cache and then in the shared GroupDataCache.
 * Each row is a ContentWrapper whose depth getView turns into a left margin. Its favorite flag,
 * kept current by onChanged, drives a star that forwards taps to the hosting BrowseActivity.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.BrowseActivity;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.List;

public class BrowseAdapter extends BaseCustomListAdapter 
{	
    /**
     * Attrs value marking a group whose expanded children end with an "add feed" action row;
     * onChanged also treats such a feed row as a favorite when its id is not in the catalog.
     */
    public static final String ATTR_FEED = "[feed]";

	/**
	 * Row type codes returned by getItemViewType; they must stay below getViewTypeCount, and the
	 * largest, 3, is why that count is 4.
	 */
	private static final int GroupItemViewType =0;
	private static final int FeedItemViewType=1;
	private static final int NoItemsViewType=3;
	
	/**
	 * Read once at construction, so a later change to the configuration flag only affects new
	 * adapters.
	 */
	private boolean bDisplayCatImg=false;
	private ItemsDataCache mItemsCache = null;
	private GroupDataCache mCatalogCache = null;
	private Context mContext = null;
	
	public BrowseAdapter(Context ctx) 
	{
		mContext = ctx;
		mItemsCache = ItemsDataCache.getInstance();
		bDisplayCatImg = Configuration.categoryImagesEnabled();
	}

	/**
	 * A null cache is ignored and the current rows are kept; otherwise the list is rebuilt from
	 * the new cache's root.
	 */
	public void setContent(GroupDataCache catalogCache)
	{
		if(catalogCache!=null)
		{
			this.mCatalogCache = catalogCache;
			updateContent();
			internalOnChanged();
		}
	}

	/**
	 * Inserts one row per resolvable id, in order, starting at position, so children appear
	 * directly under their parent; empty tokens and ids found in neither cache are skipped without
	 * leaving gaps. For example content "G1,,F7" at position 4 puts the group at 4 and the feed at
	 * 5.
	 */
	public void insertContentAtPosition(String content, int position, int level, ContentWrapper parent)
	{
		String strs[] = content.split(",");
		int pos = position;
		for (String s : strs)
		{
			if(s.length()<=0)
				continue;
			
			if(s.charAt(0)=='G')
			{
				Bookmark group = mCatalogCache.getBookmarkById(s);
				if(group==null)
					group = GroupDataCache.getInstance().getBookmarkById(s);
				if(group!=null)
				{
					ContentWrapper cItem = null;
					// A non-feed group holding exactly one feed is shown directly as that feed's
					// row when the configuration allows it, keeping the group's label.
					if(group.getFeedCount()==1 && !group.isFeed() && Configuration.getBrowseSingleFeedFlag())
					{
						Feed feed = mCatalogCache.getFeedById(group.getContent());
						cItem = new ContentWrapper(feed, level);
						cItem.Label =group.Label; 
					}
					else if(group.isCatLeaf())
					{
						cItem = new ContentWrapper(group, level);
						cItem.Type = ContentWrapper.ItemType.Leaf;
						cItem.LayoutId = R.layout.browse_category;
						// A category leaf counts as a favorite when GroupDataCache finds a
						// bookmark with the same label.
						Bookmark b = GroupDataCache.getInstance().getBookmarkWithLabel("", group.Label);
						cItem.IsFavorite = (b!=null);
					}
					else
						cItem = new ContentWrapper(group, level);
	
					mItems.add(pos++, cItem);				
				}
			}
			else if(s.charAt(0)=='F')
			{
				Feed feed = mCatalogCache.getFeedById(s);
				if(feed==null)
					feed = GroupDataCache.getInstance().getFeedById(s);
				if(feed!=null)
				{
					ContentWrapper cItem = new ContentWrapper(feed, level);
					mItems.add(pos++, cItem);
				}
			}
		}
		
		// groups tagged with [feed] get an "add feed" action item after their children
		if(parent!=null && parent.Attrs.length()>0 && parent.Attrs.equals(ATTR_FEED))
		{
			ContentWrapper cItem = new ContentWrapper("ActionAddFeed", mContext.getResources().getString(R.string.feed_add_header), R.drawable.add_action_item, level);
			mItems.add(pos++, cItem);
		}
		
		internalOnChanged();
	}

	/**
	 * Removes the subtree below an expanded item: while the row at position is a ContentWrapper at
	 * depth level or deeper it is removed, and the next row shifts into the same index. With
	 * depths 1, 2, 1, 0 from position 3 and level 1, three rows go and the depth 0 row stops the
	 * loop. A Group row is removed alone and also stops it.
	 */
	public void removeContentAtPosition(int position, int level)
	{
		boolean bContinue = true;
		while(bContinue)
		{
			Object o = null;
			if (position < mItems.size())
				o = getItem(position);
			else
				bContinue = false;

			if (bContinue && o instanceof ContentWrapper)
			{
				ContentWrapper wItem = ((ContentWrapper) o);
				if (wItem.Level >= level)
					mItems.remove(position);
				else
					bContinue = false;
			}
			else if(bContinue && o instanceof Group)
			{
				mItems.remove(position);
				bContinue = false;
			}
			else
				bContinue = false;
		}
		
		internalOnChanged();
	}
	
	/**
	 * Clears every row first, so all expanded subtrees are lost; if the root bookmark is missing
	 * the list stays empty.
	 */
	private void updateContent() 
	{
		mItems.clear();
		
		Bookmark rootBookmark = mCatalogCache.getBookmarkById("G000");
		if(rootBookmark != null)
			insertContentAtPosition(rootBookmark.getContent(), mItems.size(), 0, null);
	}

	public int getItemPosition(Object o)
	{
		if (mItems.contains(o))
			return mItems.indexOf(o);
		
		return -1;
	}
	
	/**
	 * Collapsing rebuilds the top level from the root instead of removing rows, so every open
	 * group closes at once.
	 */
	public void onCollapse()
	{
		updateContent();
		internalOnChanged();
	}
	
	/**
	 * Recomputes IsFavorite before notifying. A catalog feed is a favorite when ItemsDataCache
	 * lists its link as a user account feed; a feed id missing from the catalog counts only if its
	 * Attrs is [feed]; a leaf uses the same label lookup as at insertion.
	 */
	@Override
	public void onChanged() 
	{
		int count = mItems.size();
		for (int i = 0; i < count; ++i) 
		{
			Object o = getItem(i);
			if(o instanceof ContentWrapper)
			{
				ContentWrapper cItem = (ContentWrapper)o;
				if (cItem.Type == ContentWrapper.ItemType.Feed)
				{
					Feed feed = this.mCatalogCache.getFeedById(cItem.Id);
					if(feed!=null)
						cItem.IsFavorite = mItemsCache.isUserAccountFeed(feed.Link);
					else if(cItem.Attrs.equals(ATTR_FEED))
					{
						cItem.IsFavorite = true;
					}
				}
				else if (cItem.Type == ContentWrapper.ItemType.Leaf)
				{ 
					Bookmark b = GroupDataCache.getInstance().getBookmarkWithLabel("", cItem.Label);
					cItem.IsFavorite = (b!=null);
				}
			}
		}		
		
		internalOnChanged();
	}

	@Override
	public int getViewTypeCount() 
	{ 
		return 4; 
	}
	
	@Override
	public int getItemViewType(int position) 
	{ 
		Object o = getItem(position);
		if(o instanceof Feed)
			return FeedItemViewType; 
		else if(o instanceof Group)
			return NoItemsViewType; 
		
		return GroupItemViewType; 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View newView = null;
		
		Object o = getItem(position);
		if(o instanceof ContentWrapper)
		{
			ContentWrapper wItem = ((ContentWrapper) o);
			
			// Rows with different layouts share the list's recycler, so a recycled view is reused
			// only when its root id matches this row's layout; otherwise a fresh view is inflated.
			if(convertView!=null)
			{
				if(wItem.LayoutId == R.layout.browse_group && convertView.getId()==R.id.browse_group)
					newView = convertView;
				else if(wItem.LayoutId == R.layout.browse_category && convertView.getId()==R.id.browse_category)
					newView = convertView;
				else if(wItem.LayoutId == R.layout.action_item && convertView.getId()==R.id.action_item)
					newView = convertView;
			}
			if(newView==null)
			{
				LayoutInflater layout = LayoutInflater.from(mContext);
				newView = layout.inflate(wItem.LayoutId, null);
			}

			if(wItem.Type == ContentWrapper.ItemType.Group)
			{
				ImageView image = (ImageView)newView.findViewById(R.id.browse_image);
				TextView label = (TextView)newView.findViewById(R.id.browse_title);
				label.setText(wItem.Label);

				image.setImageResource((wItem.Expanded) ? R.drawable.group_expanded : R.drawable.group_collapsed);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
				// Indents one 20-unit step per depth plus one, so a level 0 row gets one step and
				// a level 2 row three.
				params.leftMargin = Utils.getPixels(mContext, 20) * (wItem.Level +1);
				image.setLayoutParams(params);
			}
			else if(wItem.Type == ContentWrapper.ItemType.Feed || wItem.Type == ContentWrapper.ItemType.Leaf)
			{
				ImageView image = (ImageView)newView.findViewById(R.id.browse_image);
				TextView label = (TextView)newView.findViewById(R.id.browse_title);
				
				label.setText(wItem.Label);

				// With category images off the icon is hidden and the indentation moves to the
				// label, so text still lines up by depth.
				if(bDisplayCatImg)
				{
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
					int margin = Utils.getPixels(mContext, 20) * (wItem.Level + 1);
					params.leftMargin = margin;
					image.setLayoutParams(params);

					image.setImageDrawable(Utils.getDrawableFromCategory(mContext, wItem.Id, false));		
				}
				else
				{
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
					int margin =  Utils.getPixels(mContext, 20) * (wItem.Level +1);
					params.leftMargin = margin;
					label.setLayoutParams(params);
					image.setVisibility(View.GONE);
				}

				ImageView favImage = (ImageView)newView.findViewById(R.id.favorites_image);
				// The star shows the current flag, and its listener performs the opposite action:
				// a favorite row removes, any other row adds.
				if(wItem.IsFavorite)
				{
					favImage.setImageResource(R.drawable.favorite_selected);
					favImage.setOnClickListener(mOnClickDeleteFavorites);				
				}
				else
				{
					favImage.setImageResource(R.drawable.favorite_unselected);
					favImage.setOnClickListener(mOnClickAddFavorites);
				}
			}
			else if(wItem.Type == ContentWrapper.ItemType.Custom)
			{
				ImageView iView = (ImageView)newView.findViewById(R.id.icon);
				iView.setImageResource(wItem.IconRes);
				
				TextView label = (TextView)newView.findViewById(R.id.label);
				
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
				int margin = Utils.getPixels(mContext, 20) * (wItem.Level + 1);
				params.leftMargin = margin;
				label.setLayoutParams(params);

				label.setText(wItem.Label);
			}
		}
		
		return newView;
	}
	
    /**
     * Both listeners require mContext to be a BrowseActivity holding a ListView with id content;
     * they map the tapped star back to its row by asking that list for the view's position.
     */
    View.OnClickListener mOnClickAddFavorites = new View.OnClickListener() 
    {
		public void onClick(View view) 
		{
			BrowseActivity activity = ((BrowseActivity) mContext);
			ListView vList = (ListView) activity.findViewById(R.id.content);
			int position = vList.getPositionForView(view);
			ContentWrapper item = (ContentWrapper)getItem(position);

			activity.AddFeed(item);
		}
    };

    View.OnClickListener mOnClickDeleteFavorites = new View.OnClickListener() 
    {
		public void onClick(View view) 
		{
			BrowseActivity activity = ((BrowseActivity) mContext);
			ListView vList = (ListView) activity.findViewById(R.id.content);
			int position = vList.getPositionForView(view);
			ContentWrapper item = (ContentWrapper)getItem(position);

			activity.RemoveFeed(item);
		}
    };
    
}
