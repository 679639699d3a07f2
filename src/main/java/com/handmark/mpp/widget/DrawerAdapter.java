/*
 * Mirrors the items of a NavigatorAdapter into its own list and draws each one as a category row
 * with a title and, when configuration enables it, a category image. onChanged rebuilds the copy
 * before passing the change on to its observers, so they read the refreshed items.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

public class DrawerAdapter extends BaseCustomListAdapter
{
    private Context mContext = null;
    private NavigatorAdapter mNavAdapter = null;
    private boolean bDisplayCatImg;
    LayoutInflater mLayoutInflater = null;
    private static final int BookmarkItemViewType = 0;
   
    public DrawerAdapter(Context ctx, NavigatorAdapter navAdapter)
    {
        mContext = ctx;
        mNavAdapter = navAdapter;
        // The item list is filled here, before the image setting and the inflater are read on the
        // next lines.
        updateAvailableItems();
        // The category image setting is read once, so later configuration changes do not reach
        // this adapter.
        bDisplayCatImg = Configuration.categoryImagesEnabled();
        mLayoutInflater = LayoutInflater.from(mContext);
    }        
    
    @Override
    public void onChanged()
    {
        updateAvailableItems();
        // Observers are told only after the copy has been rebuilt from the navigator adapter.
        if( observers != null )
        {
            int nCount = observers.size();
            for(int n=0; n<nCount; n++)
                observers.get(n).onChanged();
        }
    }  
    
    public void updateAvailableItems()
    {
        mItems.clear();
        if( mNavAdapter != null )
        {
            int nCount = mNavAdapter.getCount();
            for (int i = 0; i < nCount; i++) 
            {
                mItems.add(mNavAdapter.getItem(i));
            }
        }
    }
    
    @Override
    public int getItemViewType(int position) 
    {
        // Every row reports the same view type.
        return BookmarkItemViewType;
    }   
    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Items are cast to Bookmark, so the navigator adapter's items must be bookmarks.
        Bookmark bItem = (Bookmark) getItem(position);
        View parentView = null;

        // A recycled view is reused only when its root id shows it was inflated from the category
        // layout; anything else is replaced by a fresh inflation.
        if( convertView != null && convertView.getId() == R.id.category_layout )
        {
            parentView = convertView;
        }
        else
        {
            parentView = mLayoutInflater.inflate(R.layout.category, null);
        }

        TextView tView = (TextView) parentView.findViewById(R.id.category_title);
        tView.setText(bItem.Label);

        ImageView iView = (ImageView) parentView.findViewById(R.id.category_image);
        if( bDisplayCatImg )
        {
            iView.setImageDrawable( Utils.getDrawableFromCategory(mContext, bItem.Id, false) );
        }
        else
        {
            // Without category images the image is hidden and the row gets 5 pixels of padding
            // above and below.
            parentView.setPadding(0, 5, 0, 5);
            iView.setVisibility(View.GONE);
        }

        return parentView;
    }
}
