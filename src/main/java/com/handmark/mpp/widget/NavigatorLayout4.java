/*
 * Builds a navigator made of a bookmark header or a position indicator, plus a Gallery of groups
 * driven by a NavigatorAdapter. onCreate sets the current top bookmark and builds the adapter.
 * addGalleryView then shows the gallery only when the adapter has more than one item, and
 * otherwise collapses this view to zero height. Gallery selections go through onItemSelected to
 * updateSelectedView, which enlarges the selected label and advances the position indicator, and
 * then to notifyOnGroupChanged.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

public class NavigatorLayout4 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener {

	 private static final String TAG = "mpp:NavigatorLayout4";

	 private LinearLayout mPositionContainer = null;
	 private Gallery mGroupsGallery = null;
	 private View mSubNavigator = null;

	 public NavigatorLayout4(Context context) {
		 this(context, null);
	 }

	 public NavigatorLayout4(Context context, AttributeSet attrs) {
		 super(context, attrs);
	 }

	 public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		 // A null id keeps the existing current bookmark; the sub-navigator lookup below still
		 // receives the null id.
		 if (bookmarkId != null)
			 mCurTopBookmarkId = bookmarkId;
		 Context context = getContext();
		 boolean bAddPositionContainer = false;

		 if (isSubNavigator)
		 {
			 if (mSubNavigator != null)
				 removeView(mSubNavigator);

			 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			 mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_4, null);
			 if (bookmark != null) {
				 TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
				 tvLabel.setText(bookmark.Label);
				 Enclosure imageEnclosure = bookmark.getDefaultIcon();
				 if (imageEnclosure != null)
				 {
					 ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
					 // Unlike the other navigators, no icon size is set before fetching the
					 // bitmap, and the view is not tagged.
					 Bitmap bitmap = imageEnclosure.getBitmap();
					 if (bitmap != null)
					 	ivIcon.setImageBitmap(bitmap);
					 else
					 {
						 if (mHandler == null)
							 mHandler = new Handler();
						 imageEnclosure.setImageReadyListener(this, ivIcon);
					 }
				 }
			 }
			 addView(mSubNavigator);
		 }
		 else
		 {
			 // The top-level mode falls back to "G000" when no bookmark is current, and it is the
			 // only mode that gets a position indicator.
			 if (mCurTopBookmarkId.length() == 0)
				 mCurTopBookmarkId = "G000";

			 bAddPositionContainer = true;
		 }

		 mAdapter = new NavigatorAdapter(context, mCurTopBookmarkId);
		 addGalleryView(bAddPositionContainer);
		 mInitialized = true;
	 }

	 protected void addGalleryView(boolean bAddPositionContainer) {
		 if (mPositionContainer != null)
			 removeView(mPositionContainer);

		 Context context = getContext();
		 if (mAdapter != null)
		 {
			 // The indicator is created only in the top-level mode and only when there are at
			 // least two items to step through. It is added before the gallery, so it sits above
			 // it in child order.
			 if (bAddPositionContainer && mAdapter.getCount() > 1)
			 {
				 int toppadding = Utils.getPixels(context, 10);
				 int bottompadding = Utils.getPixels(context, 5);
				 mPositionContainer = new LinearLayout(context);
				 mPositionContainer.setGravity(Gravity.CENTER);
				 mPositionContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				 mPositionContainer.setPadding(0, toppadding, 0, bottompadding);
				 mPositionContainer.removeAllViews();
				 addView(mPositionContainer);
			 }
			 if (mGroupsGallery != null)
				 removeView(mGroupsGallery);

			 // With one item or none, no gallery is built. mGroupsGallery becomes null, which
			 // makes updateSelectedView and setTopGroup return without doing anything.
			 if (mAdapter.getCount() > 1)
			 {
				 mGroupsGallery = new Gallery(context);
				 mGroupsGallery.setUnselectedAlpha(255);
				 mGroupsGallery.setCallbackDuringFling(false);
				 mGroupsGallery.setSpacing(0);
				 mGroupsGallery.setAdapter(mAdapter);
				 mGroupsGallery.setOnItemSelectedListener(this);
				 mGroupsGallery.setGravity(Gravity.BOTTOM);
				 addView(mGroupsGallery);
				 // shown again after an earlier call hid it
				 getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			 }
			 else
			 {  // hide gallery
				  mGroupsGallery = null;
				  // This cast requires the parent to give RelativeLayout parameters. A height of 0
				  // hides the navigator while keeping it in the hierarchy.
				  RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
				  params.height = 0;
				  setLayoutParams(params);
			 }
		 }
	 }

	 protected void updateSelectedView(View v, int position) {

         if (mGroupsGallery == null)
        	 return;

         int count = mGroupsGallery.getChildCount();
         int defaultColor = getResources().getColor(R.color.color_tab_text_not_focus);
         for (int i = 0; i < count; i++)
         {
             TextView tView = (TextView)mGroupsGallery.getChildAt(i);
             // All visible labels drop to size 12 in the unfocused colour before the selected one
             // is raised to 20, so only one label stands out.
             tView.setTextSize(12);
             tView.setTextColor(defaultColor);
         }
         // The position indicator is redrawn from the selected position and the adapter's item
         // count.
         if (mPositionContainer != null)
        	 Utils.setProgressBar(mPositionContainer, position, mAdapter.getCount(), getContext());
         if (v != null)
         {
        	 int color = getResources().getColor(R.color.color_tab_text_focus);
        	 ((TextView)v).setTextSize(20);
        	 ((TextView)v).setTextColor(color);
         }
     }

	 public void setTopGroup(String bookmarkId) {
		 Diagnostics.d(TAG, "setTopGroup bookmarkId="+bookmarkId);
		 if (mGroupsGallery != null)
		 {
			 int currentPos = mGroupsGallery.getSelectedItemPosition();
			 // An empty id restyles the current item. A different index calls setSelection, and
			 // the styling and notification then happen in onItemSelected.
			 int idx = (bookmarkId.length() == 0) ? currentPos : mAdapter.getGroupIndex(bookmarkId);
			 if (idx == currentPos)
			 {
				 View v = mGroupsGallery.getSelectedView();
				 if (v != null)
				 {
					 updateSelectedView(v, idx);
				 }
			 }
			 else
				 mGroupsGallery.setSelection(idx);
		 }
	 }

	 public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		 if (mInitialized)
		 {
			 updateSelectedView(v, position);
			 if (mAdapter != null)
			 	notifyOnGroupChanged(mAdapter.getGroupId(position));
			 // Cleared once a selection is handled after setup, so default bookmarks stop taking
			 // precedence.
			 mIgnoreDefaults = false;
		 }
	 }

	 public void onNothingSelected(AdapterView<?> parent) {
	 }
}
