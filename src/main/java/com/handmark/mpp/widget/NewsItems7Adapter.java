/*
 * Renders one story as a list row with a title, an optional author, an age text, a 60dp thumbnail
 * slot, a paid-content key and a saved marker. The static getView builds or recycles the row and
 * fills every child from the Story and from the adapter's shared inflater, context, current time
 * and show-age flag. A row with a thumbnail gets a sized, visible image view, and setThumbnail
 * starts the async load. onImageReady then receives the bitmap and applies the same 60dp square
 * before showing it.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

/*
 * A formatted Adapter for displaying a Story Item on the ListView
 */
public class NewsItems7Adapter extends NewsItems1Adapter
{
	public NewsItems7Adapter(Context context, String bookmarkId, BaseAdapter parent, int noItemsStringId) {
		super(context, bookmarkId, parent, noItemsStringId);
	}

	/**
	 * Sets the same 60x60dp size that getView gives a thumbnail row, because a recycled view may
	 * still carry the wrap_content size from a row without a thumbnail.
	 */
	@Override
	protected void onImageReady(ImageView iView, Bitmap image) {
		
       RelativeLayout.LayoutParams lParams;
       lParams = (RelativeLayout.LayoutParams) iView.getLayoutParams();
       lParams.height = Utils.getPixels(mContext, 60);
       lParams.width = Utils.getPixels(mContext, 60);
		iView.setLayoutParams(lParams);
		iView.setImageBitmap(image);
		iView.setVisibility(View.VISIBLE);
	}
	
    public static View getView(final Story nItem, BaseItemsAdapter adapter, int position, View view, ViewGroup parent)
    {
        final View newView; 
    	// A passed-in view is reused only when its id is the news_items_7 root; any other row
    	// layout from the same list is replaced by a fresh inflate.
    	if (view != null && view.getId() == R.id.news_items_7_layout)
    	{
            newView = view;
    	}
    	else
    	{
    		newView = adapter.mLayoutInflater.inflate(R.layout.news_items_7, null);
    	}

		TextView titleView = (TextView)newView.findViewById(R.id.headline_title);
		String strAge= "";
		// Both branches set a typeface because a recycled row keeps the previous story's style:
		// read stories are plain and unread ones are bold.
		if (nItem.isStoryRead())
		{
			titleView.setTypeface(Typeface.DEFAULT);
		}
		else
		{
			titleView.setTypeface(Typeface.DEFAULT_BOLD);
		}

		titleView.setText(nItem.getTitle());
		
		TextView authorView = (TextView)newView.findViewById(R.id.headline_author);
		String author = nItem.getAuthor();
		// When an author shares the row, the age uses the abbreviated format, and otherwise the
		// full one. The age stays empty when ages are hidden or the story is undated, which also
		// clears the timestamp of a recycled row.
		if (author != null && author.length() > 0)
		{
			if (adapter.mShowHeadlineAge && !nItem.isUndated())
			{
				strAge= Utils.formatTimeSinceAbbreviated(adapter.mContext, adapter.mNow, nItem.getTimestampLong());
			}
			authorView.setText(author);
		}
		else
		{
			if (adapter.mShowHeadlineAge && !nItem.isUndated())
			{
				strAge= Utils.formatTimeSince(adapter.mContext, adapter.mNow, nItem.getTimestampLong());
			}
			authorView.setText("");
		}

		TextView timestampView = (TextView)newView.findViewById(R.id.headline_timestamp);
		timestampView.setText(strAge);

        ThumbnailImageView iView = (ThumbnailImageView)newView.findViewById(R.id.headline_image);
		Enclosure thumb = nItem.getThumbnail();
		// The 60dp size is converted to pixels for the current screen before the view is shown and
		// handed to setThumbnail.
		if (thumb != null)
		{
            // Async image retrieval
            RelativeLayout.LayoutParams lParams;
            lParams = (RelativeLayout.LayoutParams) iView.getLayoutParams();
            lParams.height = Utils.getPixels(adapter.mContext, 60);
            lParams.width = Utils.getPixels(adapter.mContext, 60);
            iView.setLayoutParams(lParams);
            iView.setVisibility(View.VISIBLE);
            iView.setThumbnail(adapter, nItem, 0);
		}
		else
		{
			// Without a thumbnail the view shrinks to wrap_content around the onebyone drawable
			// and becomes INVISIBLE, which, unlike GONE, keeps it in the layout.
			RelativeLayout.LayoutParams lParams;
			lParams = (RelativeLayout.LayoutParams) iView.getLayoutParams();
			lParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			lParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
			iView.setLayoutParams(lParams);
			iView.setImageResource(R.drawable.onebyone);
			iView.setVisibility(View.INVISIBLE);	
		}
		
		// Display paid content key
		if (nItem.isPaid() && AppSettings.getInstance().getAuthWL().equals("0"))
		{
			// The key shows only for paid stories when the auth setting is exactly "0"; getAuthWL
			// must not return null here, or equals throws.
			newView.findViewById(R.id.key).setVisibility(View.VISIBLE);
		}
		else
		{
			newView.findViewById(R.id.key).setVisibility(View.GONE);
		}

		View savedImage = newView.findViewById(R.id.story_saved);
		// The story_saved view may be absent from the layout, so it is looked up and null-checked;
		// INVISIBLE keeps its space when the story is not saved.
		if (savedImage != null)
		{
			if (nItem.isSaved())
			{
				savedImage.setVisibility(View.VISIBLE);
			}
			else
			{
				savedImage.setVisibility(View.INVISIBLE);
			}
		}
		
        return newView;
    }
    
}
