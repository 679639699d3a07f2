/*
 * Fills a list-row image view with a story's thumbnail: the cached bitmap when ready, otherwise a
 * placeholder while the adapter is registered to receive the image, or a category, feed or default
 * icon when there is no thumbnail.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

public class ThumbnailImageView extends ImageView {

	public ThumbnailImageView(Context context) {
		super(context);
	}

	public ThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns true only when the thumbnail bitmap was already loaded and shown. The view is tagged
	 * with the story id so a later image callback can check the row still shows that story; a
	 * resThumb of 0 falls back to the default thumb.
	 */
	public boolean setThumbnail(BaseItemsAdapter adapter, Story nItem, int resThumb) {
		boolean ret = false;
		setTag(nItem.Id);
		
		if (resThumb == 0) resThumb = R.drawable.thumb;
		Enclosure thumb = null;
		// With image downloads off no thumbnail is looked up, so the no-thumbnail branch picks the
		// icon.
		if (AppSettings.getInstance().getDownloadImages())
			thumb = nItem.getThumbnail();
		
		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Detaches the old drawable's callback so it no longer refers to this view once
			// replaced.
			drawable.setCallback(null);
		}
	
		if (thumb != null) {		
			Bitmap bitmap = thumb.getBitmap();
			thumb.setItemId(nItem.Id);
			if (bitmap != null) {
				setImageBitmap(bitmap);
				ret = true;
			} else {
				if (adapter != null && adapter.getDisplayCatImages()) {
					drawable = Utils.getDrawableFromCategory(getContext(), nItem.Feed, true);
					if (drawable != null)
						setImageDrawable(drawable);
					else
						setImageResource(resThumb);
					thumb.setImageReadyListener(adapter, this);
					thumb.setPersistEnclosureImage(true);
				} else {
					if (adapter instanceof NewsItems4Adapter)
						setImageResource(R.drawable.photo_loading);
					else
						setImageResource(resThumb);					
					thumb.setImageReadyListener(adapter, this);
					thumb.setPersistEnclosureImage(true);					
				}
			}
			setVisibility(View.VISIBLE);
		} else {
			if (adapter != null && adapter.getDisplayCatImages()) {
				drawable = Utils.getDrawableFromCategory(getContext(), nItem.Feed, true);
				if (drawable != null)
					setImageDrawable(drawable);
				else if (nItem.isFeed())
					setImageResource(R.drawable.rss_thumb);
				else					
					setImageResource(resThumb);
				setVisibility(View.VISIBLE);								
			} else if (nItem.isNoThumb()) {
				setVisibility(View.GONE);
			} else if (nItem.isFeed()) {
				setImageResource(R.drawable.rss_thumb);
				setVisibility(View.VISIBLE);				
			} else {
				setImageResource(resThumb);
				setVisibility(View.VISIBLE);
			}
		}
		
		return ret;
	}
}
