/*
 * Holds the display data for one row of a browse list, built from a bookmark group, a feed, or a
 * custom action entry. Each constructor fixes the row's ItemType and the layout resource used to
 * draw it.
 */
package com.handmark.mpp.widget;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.ironman.R;

public class ContentWrapper
{
    /**
     * Tells the list what selecting a row leads to: a deeper group, a feed, a custom action or an
     * item's details.
     */
    public enum ItemType
    {
        Group,              //group, go deeper
        Feed,               //category, show feed
        Custom,             //custom action like refresh or add feed
        Leaf                //feed item, go to details
    };
    
    public String   Label;
    public String   Id;
    public String   Link;
    public int      Level = 0;
    public int      LayoutId;
    public int      IconRes = 0;
    public boolean  Expanded = false;
    public boolean  IsFavorite = false;
    public String   Attrs;
    
    public ItemType Type;
    
    public ContentWrapper(Bookmark item, int level)
    {
        Type = ItemType.Group;
        LayoutId = R.layout.browse_group;
        Id = item.Id;
        Label = item.Label;
        Level = level;
        Attrs = item.getAttribute();
    }
    
    public ContentWrapper(Feed item, int level)
    {
        Type = ItemType.Feed;
        LayoutId = R.layout.browse_category;
        // A feed row is marked as a favourite when the shared items cache lists its link as a user
        // account feed.
        IsFavorite = ItemsDataCache.getInstance().isUserAccountFeed(item.Link);
        Label = item.Label;
        Link = item.Link;
        Id = item.Id;
        Level = level;
        Attrs = item.getAttribute();
    }
    
    public ContentWrapper(String id, String label, int iconRes, int level)
    {
        Type = ItemType.Custom;
        LayoutId = R.layout.action_item;
        IconRes = iconRes;
        Label = label;
        Id = id;
        Level = level;
        // Custom rows have no feed behind them, so their link and attributes are set to empty
        // strings.
        Link = "";
        Attrs = "";
    }
    
}
