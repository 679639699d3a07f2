/*
 * Builds a navigator bar in one of two modes picked by onCreate. In the sub-navigator mode it
 * shows a header with one bookmark's label and icon. In the top-level mode it shows radio tabs for
 * the sorted children of "G000" and a Gallery of the current tab's groups. refreshButtons and
 * onCheckedChangeListener use the same slot rules: four bookmark slots, plus a fifth slot that
 * holds either the fifth bookmark or a "GMORE" entry collecting the rest. mCurTopBookmarkId
 * decides which tab is checked and which items the NavigatorAdapter behind the Gallery offers.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkComparator;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.drawable.VersionedBitmapDrawable;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Collections;

public class NavigatorLayout2 extends NavigatorLayoutBase implements AdapterView.OnItemSelectedListener {

	 private static final String TAG = "mpp:NavigatorLayout2";

	 protected Gallery mGroupsGallery = null;
	 protected RadioGroup mRadioGroup =  null;
	 protected View mSubNavigator = null;

	 public NavigatorLayout2(Context context) {
		 this(context, null);
	 }

	 public NavigatorLayout2(Context context, AttributeSet attrs) {
		 super(context, attrs);
	 }

	 /**
	  * Each call removes the previous header, radio group or gallery before adding its
	  * replacement, so calling it again does not stack duplicate views.
	  */
	 public void onCreate(Bundle savedInstanceState, boolean isSubNavigator, String bookmarkId) {
		 // A null or empty id falls back to the saved top tab.
		 if (bookmarkId == null || bookmarkId.length() == 0)
			 bookmarkId = AppSettings.getInstance().getTopTab();
		 mCurTopBookmarkId = bookmarkId;

		 if (isSubNavigator)
		 {
			 if (mSubNavigator != null)
				 removeView(mSubNavigator);

			 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(bookmarkId);
			 // The layout is inflated without a parent and attached by addView below. If the
			 // bookmark id is unknown, the header is added as inflated, with no label or icon set.
			 mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_2, null);
			 if (bookmark != null)
			 {
				 TextView tvLabel = (TextView)mSubNavigator.findViewById(R.id.label);
				 tvLabel.setText(bookmark.Label);
				 Enclosure imageEnclosure = bookmark.getDefaultIcon();
				 if (imageEnclosure != null)
				 {
					 ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
					 // Both sides of the requested icon size come from the same getPixels(…, 30)
					 // value, so the icon is square.
					 int pixels = Utils.getPixels(getContext(), 30);
					 imageEnclosure.setImageSize(pixels, pixels);
					 Bitmap bitmap = imageEnclosure.getBitmap();
					 if (bitmap != null)
					 	ivIcon.setImageBitmap(bitmap);
					 else
					 {
						 // The bitmap is not ready yet, so the image view is tagged with the
						 // bookmark id and registered with the enclosure to receive the image
						 // later. The Handler is created first if none exists.
						 if (mHandler == null)
							 mHandler = new Handler();
						 ivIcon.setTag(bookmark.Id);
						 imageEnclosure.setImageReadyListener(this, ivIcon);
						 imageEnclosure.setPersistEnclosureImage(true);
					 }
				 }
				 else if (bookmark.isFeed())
            	 {
            		 ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
            		 ivIcon.setImageResource(R.drawable.my_feeds);
            	 }
            	 else if (bookmark.isSaved())
            	 {
            		 ImageView ivIcon = (ImageView)mSubNavigator.findViewById(R.id.image);
            		 ivIcon.setImageResource(R.drawable.save_active);
            	 }
            	 else
            	 {
            		 // A bookmark with no icon that is neither a feed nor saved hides the image
            		 // view entirely.
            		 mSubNavigator.findViewById(R.id.image).setVisibility(View.GONE);
            	 }
			 }
			 addView(mSubNavigator);
		 }
		 else
		 {
			 mTopBookmarks = GroupDataCache.getInstance().getChildBookmarks("G000");
			 Collections.sort(mTopBookmarks, new BookmarkComparator());
			 // An empty id takes the first sorted bookmark. An empty list leaves the id empty, and
			 // the search below then finds nothing.
			 if (mCurTopBookmarkId.length() == 0 && mTopBookmarks.size() > 0)
				 mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			 else
			 {
				 int position = 0;
				 for (Bookmark bmark : mTopBookmarks)
				 {
					 if (!bmark.Id.equals(mCurTopBookmarkId))
						 position++;
					 else
					 {
						 // A match in the fifth place or later lives behind the fifth slot.
						 // Example: with seven bookmarks and the id at index 5, position is 5,
						 // which is at least 4, so the id becomes "GMORE". With six bookmarks, a
						 // match at index 4 also becomes "GMORE", and refreshButtons then checks
						 // the fifth button.
						 if (position >= 4 && mTopBookmarks.size() > 5)
							 mCurTopBookmarkId = "GMORE";
						 break;
					 }
				 }
				 // The loop counted through the whole list without a match, so the id is unknown
				 // and the first bookmark, if any, is used.
				 if (position == mTopBookmarks.size() && position > 0)
					 mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			 }

			 // The chosen tab is saved only when no top tab is stored yet, so an existing saved
			 // choice is not overwritten here.
			 String bookmarkid = AppSettings.getInstance().getTopTab();
			 if (bookmarkid.length() == 0)
				 AppSettings.getInstance().setTopTab(mCurTopBookmarkId);

			 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			 if (mRadioGroup != null)
				 removeView(mRadioGroup);
			 mRadioGroup = (RadioGroup) inflater.inflate(R.layout.navigator_layout_2, null);
			 // The listener is attached before refreshButtons checks a button, so that initial
			 // setChecked also runs onCheckedChanged. mAdapter is created before refreshButtons,
			 // so that callback finds an adapter.
			 mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
			 addView(mRadioGroup);
		 }

		 // The adapter must exist before addGalleryView, which hands mAdapter to the new Gallery.
		 mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
		 addGalleryView();

		 if (!isSubNavigator)
			 refreshButtons();

		 // Set last, so onItemSelected ignores any selection reported while the views are still
		 // being built.
		 mInitialized = true;
	 }

	 protected void addGalleryView() {
		 if (mGroupsGallery != null)
			 removeView(mGroupsGallery);

		 mGroupsGallery = new Gallery(getContext());
		 // Unselected items are drawn fully opaque, so only updateSelectedView's font and colour
		 // mark the selected item. No selection callbacks are sent during a fling.
		 mGroupsGallery.setUnselectedAlpha(255);
		 mGroupsGallery.setCallbackDuringFling(false);
		 mGroupsGallery.setAdapter(mAdapter);
		 mGroupsGallery.setOnItemSelectedListener(this);
		 mGroupsGallery.setGravity(Gravity.CENTER_VERTICAL);
		 mGroupsGallery.setSpacing(0);
		 mGroupsGallery.setBackgroundResource(R.drawable.nav2_bottom_background);

		 addView(mGroupsGallery);
	 }

	 protected void updateSelectedView(View v, int position) {
         Diagnostics.d(TAG, "updateSelectedView position="+position);

         // Every visible child is reset to the plain face and the unfocused colour first, so only
         // one item stays bold. The cast requires each child to be a TextView.
         int count = mGroupsGallery.getChildCount();
         int defaultColor = getResources().getColor(R.color.color_subtab_text_not_focus);
         for (int i = 0; i < count; i++)
         {
             TextView tView = (TextView)mGroupsGallery.getChildAt(i);
             tView.setTypeface(Typeface.DEFAULT);
             tView.setTextColor(defaultColor);
         }

         if (v == null)
        	 v = mGroupsGallery.getChildAt(position);
         if (v != null)
         {
        	 // The adapter rebinds the view for this position before it is set bold with the focus
        	 // colour.
        	 v = mAdapter.getView(position, v,  mGroupsGallery);
        	 int color = getResources().getColor(R.color.color_subtab_text_focus);
        	 ((TextView)v).setTypeface(Typeface.DEFAULT_BOLD);
        	 ((TextView)v).setTextColor(color);
         }
     }

	 protected void refreshButtons()
	 {
		 // Decides how many buttons show bookmarks. Six bookmarks fill five buttons and need no
		 // More slot. Seven or more fill four buttons, and the fifth becomes More. Five bookmarks
		 // also give four buttons, with the fifth showing More. Three bookmarks fill three
		 // buttons.
		 int count;
		 if (mTopBookmarks.size() == 6)
			 count = 5;
		 else if (mTopBookmarks.size() > 6)
			 count = 4;
		 else
			 count = Math.min(4, mTopBookmarks.size());
		 for (int i = 0; i < count; i++)
		 {
			 Bookmark bItem = mTopBookmarks.get(i);
			 RadioButton button = (RadioButton)mRadioGroup.getChildAt(i);
			 // Unless defaults are ignored, a default bookmark takes over the current tab. If
			 // several are defaults, the last one among the shown buttons wins.
			 if (!mIgnoreDefaults && bItem.isDefault())
				 mCurTopBookmarkId = bItem.Id;
			 if (bItem.Id.equals(mCurTopBookmarkId))
			 {
				 button.setChecked(true);
			 }
			 Enclosure imageEnclosure = bItem.getDefaultIcon();
			 Bitmap bitmap = null;
			 if (imageEnclosure != null)
			 {
				 int pixels = Utils.getPixels(getContext(), 30);
				 imageEnclosure.setImageSize(pixels, pixels);
				 bitmap = imageEnclosure.getBitmap();
				 // The button is tagged with the bookmark id only when an enclosure exists to
				 // deliver an image.
				 button.setTag(bItem.Id);
			 }
			 if (bitmap != null)
			 {
				 button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
			 }
			 else
			 {
				 if (mHandler == null)
					 mHandler = new Handler();
				 // A blank drawable keeps the button layout stable until the enclosure's listener
				 // supplies the real icon. No listener is registered when the bookmark has no icon
				 // at all.
				 Drawable d = getContext().getResources().getDrawable(R.drawable.blank);
				 Bitmap blankBitmap = ((BitmapDrawable)d).getBitmap();
				 button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), blankBitmap), null, null);
				 if (imageEnclosure != null)
				 {
					 imageEnclosure.setImageReadyListener(this, button);
					 imageEnclosure.setPersistEnclosureImage(true);
				 }
			 }
			 button.setText(bItem.Label);
		 }

		 if (mCurTopBookmarkId.equals("GMORE"))
		 {
			 // "GMORE" matches no bookmark in the loop above, so the fifth button is checked here
			 // instead.
			 RadioButton button = (RadioButton)mRadioGroup.getChildAt(4);
			 button.setChecked(true);
		 }

		 // Four or fewer bookmarks need no fifth slot. With exactly six bookmarks, the fifth
		 // button keeps the label and icon that the loop gave it.
		 if (mTopBookmarks.size() <=  4 )
			 mRadioGroup.getChildAt(4).setVisibility(View.GONE);
		 else
		 {
			 RadioButton button = (RadioButton)mRadioGroup.getChildAt(4);
			 button.setVisibility(View.VISIBLE);
			 if (count == 4)
			 {
				 Drawable d = getContext().getResources().getDrawable(R.drawable.more_active);
				 Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				 button.setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
				 button.setText(R.string.more);
			 }
		 }
	 }

	 protected void updateMoreBookmark()
	 {
		 Bookmark moreBookmark = GroupDataCache.getInstance().getBookmarkById("GMORE");
		 if (moreBookmark != null)
		 {
			 // Rebuilds the More list from scratch, with the ids from index 4 onward, skipping
			 // "GMORE" itself. Example: with seven bookmarks, the ids at indexes 4, 5 and 6 are
			 // added.
			 moreBookmark.clearElements();
			 int count = mTopBookmarks.size();
			 for (int i = 4; i < count; i++)
			 {
				 Bookmark bItem = mTopBookmarks.get(i);
				 if (bItem.Id.equals("GMORE"))
					 continue;
				 moreBookmark.addElement(bItem.Id);
			 }
		 }
	 }

	 public void setTopGroup(String bookmarkId) {
		 Diagnostics.d(TAG, "setTopGroup bookmarkId="+bookmarkId);
		 if (mGroupsGallery != null)
		 {
			 int currentPos = mGroupsGallery.getSelectedItemPosition();
			 // An empty id means "restyle the current item". If the index is unchanged, only the
			 // styling is refreshed. Otherwise setSelection moves the gallery, and onItemSelected
			 // does the styling and notification.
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
			 Diagnostics.d(TAG, "onItemSelected position="+position);

			 updateSelectedView(v, position);
			 if (mAdapter != null)
			 	notifyOnGroupChanged(mAdapter.getGroupId(position));
			 // After the first selection handled following setup, refreshButtons no longer lets a
			 // default bookmark override the current tab.
			 mIgnoreDefaults = false;
		 }
	 }

	 public void onNothingSelected(AdapterView<?> parent) {
		 Diagnostics.d(TAG, "onNothingSelected");
	 }

	 RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		 public void onCheckedChanged(RadioGroup group, int checkedId) {
			 String bookmarkId = "";
			 // Radio ids map to indexes in the sorted list. A tab whose index is past the end
			 // leaves bookmarkId empty, so nothing changes. The More tab means the fifth bookmark
			 // when there are exactly six; otherwise it means "GMORE", whose element list is
			 // refreshed first.
			 switch (checkedId) {
			 	case R.id.tab0:
			 		if (mTopBookmarks.size() > 0)
			 			bookmarkId = mTopBookmarks.get(0).Id;
			 		break;
                 case R.id.tab1:
                	 if (mTopBookmarks.size() > 1)
                		 bookmarkId = mTopBookmarks.get(1).Id;
                	 break;
                 case R.id.tab2:
                	 if (mTopBookmarks.size() > 2)
                		 bookmarkId = mTopBookmarks.get(2).Id;
                	 break;
                 case R.id.more_tab:
                	 if (mTopBookmarks.size() == 6)
                		 bookmarkId = mTopBookmarks.get(4).Id;
                	 else  {
                		 bookmarkId = "GMORE";
                		 updateMoreBookmark();
                	 }
                	 break;
                 case R.id.tab3:
                	 if (mTopBookmarks.size() > 3)
                		 bookmarkId = mTopBookmarks.get(3).Id;
                	 break;
			 }
			 if (mAdapter != null)
			 {
				 // The adapter is reloaded only when the tab actually changes. Setting the adapter
				 // again makes the Gallery rebuild its items. A tab with no sub-items reports its
				 // own id as the group.
				 if (bookmarkId.length() > 0 && !mCurTopBookmarkId.equals(bookmarkId))
				 {
					 mCurTopBookmarkId = bookmarkId;
					 mAdapter.updateAvailableItems(bookmarkId);
					 mGroupsGallery.setAdapter(mAdapter);
					 notifyOnTabChanged(bookmarkId);
					 if (mAdapter.isEmpty())
						 notifyOnGroupChanged(bookmarkId);
				 }
				 // This runs even when the same tab is checked again, so the gallery returns to
				 // the adapter's default item whenever there is one.
				 int defaultIndex = mAdapter.getDefaultItemIndex();
				 if (defaultIndex != -1)
					 mGroupsGallery.setSelection(defaultIndex);
			 }
		 }
	 };
}
