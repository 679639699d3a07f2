/*
 * Supplies image enclosures to a paged image viewer. The constructor checks whether the bookmark
 * is a photo feed. updateAvailableItems then fills mItems in one of two ways: with the images of
 * every story, optionally limited to mLimitFeedId, or with the images of the single story
 * mStoryId. getView binds an enclosure to a reused or inflated image_layout view and tags the view
 * with "id:itemId". While the bitmap is missing, the adapter stays registered as the enclosure's
 * image listener and the view shows a loading placeholder. onImageReady posts an UpdateAdapter to
 * mHandler, which rechecks the tag before filling the view, and notifies the
 * SlideAvailableListener. mShowCaption is read both by getView and by UpdateAdapter.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.util.ArrayList;

public class ImageViewerAdapter extends BaseItemsAdapter
{
    private static final String TAG = "mpp:ImageViewerAdapter";
    /**
     * Story whose images are shown when the bookmark is not a photo feed; it is only read on that
     * path of updateAvailableItems.
     */
    private String mStoryId = "";
    /**
     * Starts true; toggleCaption flips it, and the flag only takes effect when a view is next
     * bound by getView or UpdateAdapter.
     */
    private boolean mShowCaption = true;
    /**
     * Set once in the constructor from the bookmark; it stays false if the bookmark id is not
     * found, which sends updateAvailableItems down the single-story path.
     */
    private boolean mPhotoFeed = false;
    private SlideAvailableListener mListener = null;

    /**
     * The base gets a null parent adapter and 0 as its no-items string. mPhotoFeed and mStoryId
     * are assigned before the explicit updateAvailableItems call because that call reads both.
     */
    public ImageViewerAdapter (Context ctx, String bookmarkId, String storyID)
    {
        super(ctx, bookmarkId, null, 0);

        Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
        if (bookmark != null)
        {
            mPhotoFeed = bookmark.isPhoto();
        }

        mStoryId = storyID; 
        updateAvailableItems(false, false);
    }

    /**
     * Rebuilds mItems from scratch, holding only Enclosure objects; both flags are ignored here,
     * so no refresh is requested and no ads are inserted.
     */
    @Override
    public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
    {
        // Clearing first keeps repeated calls from duplicating slides.
        mItems.clear();
        if (mPhotoFeed)
        {
            if (mItemsCache != null)
            {
                mItemsCache.LoadBookmarkItem(false);

                // A non-empty mLimitFeedId keeps only stories whose Feed equals it; for stories in
                // feeds "a", "b", "a" with limit "a", the images of the first and third stories
                // are added, in story order.
                if (mLimitFeedId.length() > 0)
                {
                    ArrayList<Story> items = mItemsCache.getItems();

                    for (Story s : items)
                    {
                        // Null entries in the cache list are skipped rather than ending the loop.
                        if (s == null)
                            continue;
                        
                        if (s.Feed.equals(mLimitFeedId))
                        {
                            ArrayList<Enclosure> images = s.getImages();
                            mItems.addAll(images);
                        }
                    }
                } else
                {
                    ArrayList<Story> items = mItemsCache.getItems();
                    for (Story s : items)
                    {
                        if (s == null)
                            continue;
                        ArrayList<Enclosure> images = s.getImages();
                        mItems.addAll(images);
                    }
                }
            }
        } else
        {
            // Single-story path: a story id not found in the cache, or a story with no images,
            // leaves mItems empty.
            mItemsCache.LoadBookmarkItem(false);
            Story story = mItemsCache.getItem(mStoryId);
            if (story != null)
            {
                ArrayList<Enclosure> items = story.getImages();
                if (items != null && items.size() > 0)
                {
                    mItems.addAll(items);
                }
            }
        }
    }

    /**
     * A null listener turns off slide-ready and slide-error notices.
     */
    public void setSlideAvailableListener(SlideAvailableListener listener)
    {
        mListener = listener;
    }
    
    public void toggleCaption()
    {
        mShowCaption = !mShowCaption;
    }
    
    public boolean getCaption()
    {
        return mShowCaption;
    }

    /**
     * Maps an enclosure item id to its index in mItems by linear scan, and the first match wins.
     * Anything that is not a non-empty String, or an id with no match, returns 0, so unknown ids
     * fall back to the first slide; for item ids "x", "y", "y", asking for "y" gives 1.
     */
    public int getItemPosition(Object item)
    {
        if (!(item instanceof String))
            return 0;

        String itemId = (String)item;

        if (itemId == null || itemId.length() == 0)
        {
            return 0;
        }
        
        int count = mItems.size();
        for (int i=0; i<count;i++)
        {
            // The cast relies on updateAvailableItems adding only Enclosure lists.
            Enclosure enc = (Enclosure)mItems.get(i);
            if (enc.getItemId().equals(itemId))
            {
                return i;
            }
        }

        return 0;
    }

    /**
     * Forwards a tap to ImageViewerActivity.onToggleCaption when that activity is the context; in
     * any other context a tap does nothing.
     */
    View.OnClickListener onClickToggleCaption = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (mContext instanceof ImageViewerActivity)
            {
                ImageViewerActivity activity = (ImageViewerActivity) mContext;
                if (activity != null)
                {
                    activity.onToggleCaption();
                }
            }
        }
    };

    /**
     * convertView is reused without any type or id check, since every slide uses the same
     * image_layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Enclosure enclosure = (Enclosure) getItem(position);
        View newView;

        if (convertView != null)
        {
            newView = convertView;
        } else
        {
            // Only logs; inflation is still attempted with the null context.
            if (mContext == null)
            {
                Diagnostics.d(TAG, "Context is null");
            }
            newView = LayoutInflater.from(mContext).inflate(R.layout.image_layout, null);
        }

        if (enclosure != null)
        {
            // The "id:itemId" tag marks which enclosure owns this view now; UpdateAdapter compares
            // against it so that a late image for a recycled view is dropped.
            newView.setTag(enclosure.getID() + ":" + enclosure.getItemId());
            ImageView iView = (ImageView) newView.findViewById(R.id.image);
            Drawable curDrawable = iView.getDrawable();
            // Detaches the previous slide's drawable so it no longer calls back into this view.
            if(curDrawable != null) curDrawable.setCallback(null);

            TextView tView = (TextView) newView.findViewById(R.id.caption);
            Drawable bkDrawable = tView.getBackground();
            // Alpha 170 of 255 leaves the caption background about two-thirds opaque.
            if (bkDrawable != null)
                bkDrawable.setAlpha(170);

            // Listening before getBitmap queues the request, so an image that comes at once is
            // still reported.
            enclosure.setImageReadyListener(this, newView);
            // If the bitmap is already loaded, the listener set just above is cleared again, so no
            // later onImageReady updates this view.
            Bitmap image = enclosure.getBitmap();
            if (image != null)
            {
                iView.setImageBitmap(image);
                enclosure.setImageReadyListener(null, null);

                String caption = enclosure.getContent();
                if (caption.length() > 0)
                {
                    // HTML captions are flattened to plain text; an empty caption skips parsing.
                    Spanned spanned = Html.fromHtml(caption);
                    caption = spanned.toString();
                }
                tView.setText(caption);

                // When the caption sits inside a ScrollView, the whole scroller is shown or
                // hidden; otherwise only the TextView is.
                ViewParent tvParent = tView.getParent();
                if (mShowCaption)
                {
                    if (tvParent instanceof ScrollView)
                        ((ScrollView)tvParent).setVisibility(TextView.VISIBLE);
                    else
                        tView.setVisibility(TextView.VISIBLE);
                } else
                {
                    if (tvParent instanceof ScrollView)
                        ((ScrollView)tvParent).setVisibility(TextView.GONE);
                    else
                        tView.setVisibility(TextView.GONE);
                }
                // Real images fit the frame; the placeholder below is centered without enlarging.
                iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else
            {
                // No bitmap yet: this adapter and view wait for onImageReady. Show the loading
                // placeholder and text whatever mShowCaption says.
                iView.setImageResource(R.drawable.photo_loading);
                iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                tView.setText(R.string.loading);
                tView.setVisibility(TextView.VISIBLE);
            }
            // Every bound slide toggles captions on tap, placeholders included.
            newView.setOnClickListener(onClickToggleCaption);
        }

        return newView;
    }

    /**
     * The view work is posted to mHandler, while the listener is called directly on the calling
     * thread, so it may run before the view is updated.
     */
    @Override
    public void onImageReady(Enclosure item)
    {
        mHandler.post(new UpdateAdapter(item));
        if (mListener != null)
            mListener.onSlideAvailable(item);
    }

    /**
     * Only the listener is told; the view keeps the loading placeholder and text.
     */
    @Override
    public void onImageError(Enclosure item, int errorcode)
    {
        if (mListener != null)
            mListener.onSlideError(item);
    }
    
    /**
     * Carries one enclosure whose bitmap has arrived and binds it into enclosure.imageView, the
     * view passed to setImageReadyListener in getView.
     */
    class UpdateAdapter implements Runnable
    {
        Enclosure enclosureItem;

        UpdateAdapter(Enclosure item)
        {
            enclosureItem = item;
        }

        public void run()
        {
            if (enclosureItem != null)
            {
                View imageLayoutView = enclosureItem.imageView;
                if (imageLayoutView != null)
                {
                    String idTag = (String) imageLayoutView.getTag();
                    String tag = enclosureItem.getID() + ":" + enclosureItem.getItemId();
                    // only update the view if it still shows this enclosure
                    if (idTag.equals(tag))
                    {
                        ImageView iView = (ImageView) enclosureItem.imageView.findViewById(R.id.image);
                        TextView tView = (TextView) enclosureItem.imageView.findViewById(R.id.caption);
                        // If the bitmap is still null, nothing changes and the listener stays
                        // registered for a later attempt.
                        Bitmap image = enclosureItem.getBitmap();
                        if (image != null)
                        {
                            iView.setImageBitmap(image);
                            iView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            enclosureItem.setImageReadyListener(null, null);

                            String caption = enclosureItem.getContent();
                            if (caption.length() > 0)
                            {
                                Spanned spanned = Html.fromHtml(caption);
                                caption = spanned.toString();
                            }
                            tView.setText(caption);

                            ViewParent tvParent = tView.getParent();
                            if (mShowCaption)
                            {
                                if (tvParent instanceof ScrollView)
                                    ((ScrollView)tvParent).setVisibility(TextView.VISIBLE);
                                else
                                    tView.setVisibility(TextView.VISIBLE);
                            } else
                            {
                                if (tvParent instanceof ScrollView)
                                    ((ScrollView)tvParent).setVisibility(TextView.GONE);
                                else
                                    tView.setVisibility(TextView.GONE);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Implemented by the viewer to learn, per slide, whether its image loaded or failed.
     */
    public interface SlideAvailableListener
    {
        public void onSlideAvailable(Enclosure enclosureItem);
        public void onSlideError(Enclosure enclosureItem);
    }

}
