/*
 * Shows each story as a photo row with an age text, a thumbnail, a caption and a saved marker;
 * tapping a story opens its full images. getView reuses a view whose id is photo_layout, or else
 * inflates photo_item. It shows a cached thumbnail bitmap at once. Otherwise it shows a loading
 * placeholder and registers the adapter and the image view as the enclosure's listener, so the
 * bitmap arrives later. The caption comes from the thumbnail's content and falls back to the story
 * title.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.Date;

/*
 * A formatted Adapter for displaying a Story Item on the ListView
 */
public class PhotosListAdapter extends NewsItems1Adapter
{
	private static final String TAG = "mpp:PhotosListAdapter";

	public PhotosListAdapter(Context context, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		// A zero string id falls back to the no_photos text for the empty-list placeholder.
		super(context, bookmarkId, parent, noItemsStringId != 0 ? noItemsStringId : R.string.no_photos);
	}

	@Override
	public boolean onItemClicked(Object anItem)
	{
		// Returns true only for Story items, after passing them to viewFullImages; any other item
		// returns false and stays unhandled here.
		boolean handled = false;
		
		if (anItem instanceof Story)
		{
			ContentUtils.viewFullImages(mContext, anItem, this);
			handled = true;
		}
		return handled;
	}


    public static View getView(Object item, BaseItemsAdapter adapter, final View view, int position)
    {
		Story nItem = (Story)item;
		
    	View newView;
    	if (view != null && view.getId() == R.id.photo_layout)
    	{
    		newView = view;
    	}
    	else
    	{
    		newView = adapter.mLayoutInflater.inflate(R.layout.photo_item, null);
    	}
    	
		TextView timestampView = (TextView)newView.findViewById(R.id.headline_timestamp);
		if (adapter.mShowHeadlineAge && !nItem.isUndated())
		{
			// The age is measured against the clock read afresh for each row, not against a time
			// shared by the adapter.
			long now = new Date().getTime();
			String strAge= Utils.formatTimeSince(adapter.mContext, now, nItem.getTimestampLong());
			timestampView.setText(strAge);
			timestampView.setVisibility(View.VISIBLE);
		}
		else
		{
			// GONE removes the timestamp entirely, so a recycled row does not keep an old age.
			timestampView.setVisibility(View.GONE);
		}
		
		TextView titleView = (TextView)newView.findViewById(R.id.headline_title);
		String caption = "";
		
		final ImageView iView = (ImageView)newView.findViewById(R.id.headline_image);
		iView.setTag(nItem.Id);
		Drawable curDrawable = iView.getDrawable();
		if (curDrawable != null)
		{
			// Detaches the previous drawable from its callback before the image is replaced, so
			// the old row's drawable stops driving this view.
			curDrawable.setCallback(null);
		}
		Enclosure thumb = nItem.getThumbnail();
		iView.setTag(nItem.Id);
		if (thumb != null)
		{
			// Async image retrieval
			thumb.setPhotoItem(true);
			Bitmap image = thumb.getBitmap();	
			// A cached bitmap is shown directly. Otherwise the placeholder stays up and the
			// enclosure is told which view, adapter and item to deliver to, and to persist the
			// image.
			if (image != null)
			{
	            iView.setImageBitmap(image);
			}
			else
			{
	            iView.setImageResource(R.drawable.photo_loading);
	            thumb.setImageReadyListener(adapter, iView);
	            thumb.setPersistEnclosureImage(true);
	            thumb.setItemId(nItem.Id);
			}
			
			caption = thumb.getContent();
		}
		else
		{
            iView.setImageResource(R.drawable.photo_loading);
            // No thumbnail leaves the caption empty, so the title is used below.
            Diagnostics.w(TAG, "no thumbnail enclosure");
		}
		
		ImageView savedImage = (ImageView)newView.findViewById(R.id.story_saved);
		if (nItem.isSaved())
		{
			savedImage.setVisibility(View.VISIBLE);
		}
		else
		{
			savedImage.setVisibility(View.GONE);
		}
		
		// Example: a thumbnail content of "Sunset<br/>" shows as "Sunset", and an empty content
		// shows the story title; only the exact lowercase "<br/>" form is removed.
		if (caption.length() == 0)
		{
			caption = nItem.getTitle();
		}
		titleView.setText(caption.replace("<br/>", ""));
		
        return newView;
    }
}
