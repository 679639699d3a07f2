/*
 * Adapts one bookmark's items, consulting CustomDataManager first with that bookmark's attribute
 * string for each hook. When the manager declines, by returning false or a null view, the
 * BaseItemsAdapter behaviour runs instead. updateAvailableItems builds the list in a fixed order:
 * base items without ads, then custom items from the manager, a no-data placeholder if still
 * empty, date separators, and finally ads.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;

public class CustomItemsAdapter extends BaseItemsAdapter
{
    public CustomItemsAdapter(Context ctx, String bookmarkId, BaseAdapter parentAdapter, int noItemsStringId)
    {
        super(ctx, bookmarkId, parentAdapter, noItemsStringId);
        // Attributes come from the group cache's bookmark; when no bookmark matches, mAttributes
        // keeps its default value.
        Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
        if( bmark != null )
            mAttributes = bmark.getAttribute();
    }

    @Override
    public boolean isCustomAdapter()
    {
        return true;
    }    

    @Override
    public boolean providesContainerSettings()
    {
        return CustomDataManager.getInstance().providesContainerSettings(mAttributes);
    }

    @Override
    public void configureContainer(ViewGroup vg)
    {
        CustomDataManager.getInstance().configureContainer(mAttributes, vg);
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        return CustomDataManager.getInstance().isEnabled(mAttributes, getItem(position));
    }
    
    @Override
    public boolean onItemClicked(Object item)
    {
        // A click the manager reports as handled stops here with true; otherwise the base adapter
        // handles it.
        return (!CustomDataManager.getInstance().onItemClicked(mAttributes, item)) ? super.onItemClicked(item) : true;
    }
    
    @Override
    public boolean onMenuItemSelected(MenuItem menuItem, Object argItem)
    {
        // Menu selections follow the same rule: the manager first, then the base adapter.
        return (!CustomDataManager.getInstance().onMenuItemSelected(mAttributes, menuItem, argItem)) ? super.onMenuItemSelected(menuItem, argItem) : true;
    }

    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
    {
        //CUSTOM ITEMS ARE REFRESHED AFTER BASE-ITEMS, SO INSERT ADS AFTER THIS
        super.updateAvailableItems(bRefreshData, false);
        
        //get custom items
        CustomDataManager.getInstance().updateAvailableItems(mAttributes, this, bRefreshData, bInsertAds);
        
        // The placeholder is added only after custom items have had their chance to fill the list.
        if( mItems.size() == 0 )
        {
            //add NO DATA item
            String label = CustomDataManager.getInstance().getNoItemsString(mAttributes);
            // A missing or empty label from the manager falls back to the string resource passed
            // to the constructor.
            if( label == null || label.length() == 0 )
                label = mContext.getResources().getString(mNoItemsStringId);
 
            ListActionItem actionNoData = new ListActionItem(mBookmarkId, ACTION_NO_DATA, label, -1);
            mItems.add(actionNoData);
        }
        
        //insert separators
        insertDateSeparators();
        
        //insert ads
        if( mAds.size() > 0 || bInsertAds)
            insertAds();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // The manager may build the row itself; a null result falls back to the base adapter's
        // view for the same position.
        View retVal = CustomDataManager.getInstance().getView(mAttributes, mContext, getItem(position), position, convertView, parent); 
        if( retVal == null )
            retVal = super.getView(position, convertView, parent);
        
        return retVal;
    }    
    
    protected String mAttributes = "";
}
