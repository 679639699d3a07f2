/*
 * Builds a simpler navigator with no gallery or tab selection. In the sub-navigator mode, onCreate
 * replaces any earlier header with one showing the bookmark's label and a 30-unit icon; when the
 * bitmap is not ready, it registers for a later image. In the top-level mode, it only loads and
 * sorts the children of "G000" and adds no views.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkComparator;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Collections;

public class NavigatorLayout3 extends NavigatorLayoutBase {

	 protected View mSubNavigator = null;

	 public NavigatorLayout3(Context context) {
		 this(context, null);
	 }

	 public NavigatorLayout3(Context context, AttributeSet attrs) {
		 super(context, attrs);
	 }

	 /**
	  * Intentionally empty: this layout has no gallery selection to move.
	  */
	 public void setTopGroup(String bookmarkId) {
	 }

	 public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {

		 if (isSubNavigator)
		 {
			 if (mSubNavigator != null)
				 removeView(mSubNavigator);

			 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 Bookmark bookmark = null;
			 // A null id skips the lookup, so the header is added without a label or icon.
			 if (bookmarkId != null)
				 bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			 mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_3, null);
			 if (bookmark != null)
			 {
				 TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
				 tvLabel.setText(bookmark.Label);
				 Enclosure imageEnclosure = bookmark.getDefaultIcon();
				 if (imageEnclosure != null)
				 {
					 ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
					 int pixels = Utils.getPixels(getContext(), 30);
					 imageEnclosure.setImageSize(pixels, pixels);
					 Bitmap bitmap = imageEnclosure.getBitmap();
					 if (bitmap != null)
					 	ivIcon.setImageBitmap(bitmap);
					 else
					 {
						 if (mHandler == null)
							 mHandler = new Handler();
						 ivIcon.setTag(bookmark.Id);
						 imageEnclosure.setImageReadyListener(this, ivIcon);
						 imageEnclosure.setPersistEnclosureImage(true);
					 }
				 }
			 }
			 addView(mSubNavigator);
		 }
		 else
		 {
			 // Only the sorted bookmark list is prepared; mCurTopBookmarkId and mAdapter are not
			 // set here.
			 mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks("G000");
			 Collections.sort(mTopBookmarks, new BookmarkComparator());
		 }
		 mInitialized = true;
	 }
}
