/*
 * Lists bookmark groups that pass a set of filters, built from the item and group caches.
 * updateAvailableItems filters and labels the bookmarks, sorts news and score groups apart and
 * fills mItems; onChanged reruns it before notifying observers. getView draws separators, group
 * rows with icons and a plain text row for the loading placeholder. Icons not yet loaded arrive
 * later: onImageReady posts a setThumbnail runnable through mHandler, which checks the row's tag
 * before drawing.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetConfigureAdapter extends BaseCustomListAdapter implements Enclosure.ImageReadyListener {
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	private static final int BookmarkItemViewType = 0;
	/**
	 * Created lazily in getView, on the thread binding the rows, the first time an icon must wait;
	 * onImageReady posts through it.
	 */
	private Handler mHandler = null;	
	
	public WidgetConfigureAdapter(Context ctx) {
		mContext = ctx;
		updateAvailableItems();
		mLayoutInflater = LayoutInflater.from(mContext);
		// An empty result gets a single placeholder row with the loading text;
		// updateAvailableItems clears it on the next onChanged.
		if (mItems.size() == 0 ) {
			String label = mContext.getResources().getString(R.string.loading_headlines);
			ListActionItem actionNoData = new ListActionItem("", "", label, -1);
			mItems.add(actionNoData);
		}
	}

	public void updateAvailableItems() {
		ItemsDataCache itemsCache = ItemsDataCache.getInstance();
		GroupDataCache gCache = GroupDataCache.getInstance();
		List<Object> newsItems = new ArrayList<Object>();
		List<Object> scoreItems = new ArrayList<Object>();
		List<BookmarkItem> bItems = itemsCache.getAllBookmarkItems();
		
		for (BookmarkItem bItem : bItems) {
			Bookmark bmark = gCache.getBookmarkById(bItem.Id);
			// Skipped: missing or feedless bookmarks, and saved, store, unlimited, sports-team,
			// football and upgrade bookmarks.
			if (bmark == null || bmark.getFeedCount() <= 0)
				continue;
			if (bmark.isSaved())
				continue;
			if (bmark.isStore() || bmark.noLimit())
				continue;
			if (bmark.isSportsTeams())
				continue;
			if (bmark.isFootballContent())
				continue;
			if (bmark.isUpgrade())
				continue;
			String parentId = bmark.getParentId();
			String label = bmark.Label;
			// Bookmarks under a parent other than G000 get the parent's label as prefix: parent
			// "News" and child "World" give "News - World"; a missing parent leaves the label
			// alone.
			if (!parentId.equals("G000")) { // not root
				Bookmark bParent = gCache.getBookmarkById(parentId);
				if (bParent != null) {
					label = bParent.Label + " - " + label;
				}
			}
			GroupListItem item = new GroupListItem(bmark.Id, label);
			item.setImageEnclosure(bmark.getFolderIcon(true));
			if (bmark.isSportsScore()) {
				scoreItems.add(item);
			} else {
				newsItems.add(item);
			}
		}
		
		// Each list is sorted on its own, so score groups always follow news groups whatever their
		// labels.
		Collections.sort(newsItems, new GroupComparator());
	    Collections.sort(scoreItems, new GroupComparator());
	    
	    mItems.clear();
	    // Headers appear only when score groups exist; with none, news groups are listed without
	    // any separator.
	    if (!scoreItems.isEmpty()) {
			mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_news)));
	    }
	    mItems.addAll(newsItems);
	    if (!scoreItems.isEmpty()) {
	    	mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_scores)));
		}
	    mItems.addAll(scoreItems);
	}
	
	/**
	 * Returns the index of the first group row with a matching id, falling back to 0 when none
	 * matches.
	 */
	public int getItemPosition(String groupId) {
		for ( int i = 0; i < getCount(); i++) {
			Object item = getItem(i);
			if ( item instanceof GroupListItem && groupId.equals(((GroupListItem)item).getId()))
				return i;
		}
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
	   return BookmarkItemViewType;
	}
	
	@Override
	public int getViewTypeCount() {
	   return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		View newView = null;
		if (item instanceof GroupSeparator) {
			GroupSeparator sItem = (GroupSeparator)item;
			// A recycled view is reused only when its root id matches this row kind; otherwise a
			// new one is inflated.
			if (convertView != null && convertView.getId() == R.id.group_separator) {
				newView = convertView;
			} else {
				LayoutInflater layout = LayoutInflater.from(mContext);
				newView = layout.inflate(R.layout.group_separator, null);
			}
			TextView tv = (TextView)newView.findViewById(R.id.group_label);
			tv.setText(sItem.Label);
		}
		else if (item instanceof GroupListItem) {
			GroupListItem gItem = (GroupListItem)item;
			if (convertView != null && convertView.getId() == R.id.browse_group)
				newView = convertView;
			else
        		newView = mLayoutInflater.inflate(R.layout.group_list_item, null);
			
            Drawable bkDrawable = newView.getBackground();
            if ( bkDrawable != null ) bkDrawable.setAlpha( 220 );
						
            TextView tView = (TextView)newView.findViewById(R.id.group_title);
            tView.setMaxLines(1);
            tView.setText(gItem.getLabel());
            ImageView imageView = (ImageView) newView.findViewById(R.id.group_image);
            Enclosure imageEnclosure = gItem.getImageEnclosure(); 
            View imageLayout = newView.findViewById(R.id.group_image_layout);
			if (imageEnclosure != null) {
				int pixels = Utils.getPixels(mContext,30);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if (bitmap != null) {
					imageLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(bitmap);
				} else {
					// Until the bitmap arrives the icon area is hidden and the view is tagged with
					// the group id; the enclosure keeps the view so setThumbnail can find it.
					if ( mHandler == null ) mHandler = new Handler();
					imageView.setTag( gItem.getId() );
					imageEnclosure.setImageReadyListener( this, imageView);
			 		imageEnclosure.setPersistEnclosureImage(true);					
					imageLayout.setVisibility(View.GONE);
				}
			} else {
				if ( gItem.getIconResourceId() != 0 ) {
					imageView.setImageResource( gItem.getIconResourceId() );
					imageLayout.setVisibility(View.VISIBLE);
				} else {
					imageLayout.setVisibility(View.GONE);
				}
			}
		}
		else if (item instanceof ListActionItem) {
			ListActionItem aItem = (ListActionItem)item;
			// Action rows are plain TextViews, built once with size 20, a 58-unit height and
			// centred text, then only relabelled when recycled.
			if (convertView != null && convertView instanceof TextView)
				newView = convertView;
			else {
				newView = new TextView(mContext);
				((TextView)newView).setTextSize(20f);
				((TextView)newView).setHeight(Utils.getPixels(mContext,58));
				((TextView)newView).setGravity(Gravity.CENTER);
				int color = mContext.getResources().getColor(R.color.color_window_text);
				((TextView)newView).setTextColor(color);
			}
			((TextView)newView).setText(aItem.Label);
		}
		return newView;
	}
	   	
	@Override
	public void onChanged() {
		updateAvailableItems();
        if (observers != null) {
            int count = observers.size();
            for (int i = 0; i < count; ++i) {
                observers.get(i).onChanged();
            }
        }
	}

	class GroupComparator implements Comparator<Object> {
		public int compare(Object lhs, Object rhs) {
			GroupListItem group1 = (GroupListItem)lhs;
			GroupListItem group2 = (GroupListItem)rhs;
			// String.compareTo is case-sensitive, so upper-case labels sort before lower-case
			// ones.
			return group1.getLabel().compareTo(group2.getLabel());
		}
	}
	
	class setThumbnail implements Runnable {
		Enclosure mEnclosure;
		setThumbnail(Enclosure item) {
			mEnclosure = item;
		}
		public void run() {
			if ( mEnclosure != null ) {
				// Clears the listener first, then draws only if the view's tag still equals the
				// enclosure's item id, so a row recycled for another group is left alone; the
				// parent layout hidden in getView is shown again.
				ImageView imageView = (ImageView)mEnclosure.imageView;
				mEnclosure.setImageReadyListener(null, null);
			 	if ( imageView != null && ((String)imageView.getTag()).equals(mEnclosure.getItemId()) ) {		        		
			 		Bitmap bitmap = mEnclosure.getBitmap();
			 		if (bitmap != null) {
			 			((View) imageView.getParent()).setVisibility(View.VISIBLE);
			 			imageView.setImageBitmap(bitmap);		
			 		}
	        	}
			}
		}
	}	
	
	public void onImageReady(Enclosure item) {
		mHandler.post(new setThumbnail(item));
	}
	public void onImageError(Enclosure item, int errorcode) {}
}
