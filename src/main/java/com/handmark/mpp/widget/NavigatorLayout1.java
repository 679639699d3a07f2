/*
 * Builds a navigation strip in one of two modes: a single header with one bookmark's label and
 * icon, or a row of radio-button tabs for the top bookmarks. Both modes then add a Gallery listing
 * the groups of the current top bookmark. onCreate must run first, because it sets the current top
 * id, the adapter, the gallery and the mInitialized flag that onItemSelected checks. Checking a
 * tab reloads the adapter for that bookmark and notifies listeners, and picking a gallery item
 * bolds it and reports its group. When there are more top bookmarks than plain tabs, the last
 * button stands for the "GMORE" bookmark.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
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
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Collections;

public class NavigatorLayout1 extends NavigatorLayoutBase implements
		AdapterView.OnItemSelectedListener {

	private static final String TAG = "mpp:NavigatorLayout1";

	/**
	 * Recreated by addGalleryView on every onCreate, and the old instance is removed first.
	 */
	protected Gallery mGroupsGallery = null;
	protected RadioGroup mRadioGroup = null;
	/**
	 * Header view for the sub-navigator mode; it is removed before re-inflating so repeated
	 * onCreate calls do not stack copies.
	 */
	protected View mSubNavigator = null;

	public NavigatorLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigatorLayout1(Context context) {
		this(context, null);
	}

	/**
	 * isSubNav picks the header mode over the tab mode, and curBookmarkId chooses the bookmark
	 * shown or the tab checked.
	 */
	public void onCreate(Bundle savedInstanceState, boolean isSubNav,
			String curBookmarkId) {
		// A null or empty id is replaced by the saved top tab.
		if (curBookmarkId == null || curBookmarkId.length() == 0) {
			AppSettings settings = AppSettings.getInstance();
			curBookmarkId = settings.getTopTab();
		}
		mCurTopBookmarkId = curBookmarkId;
		if (isSubNav) {
			if (mSubNavigator != null) {
				removeView(mSubNavigator);
			}
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			GroupDataCache groupCache = GroupDataCache.getInstance();
			Bookmark bookmark = groupCache.getBookmarkById(curBookmarkId);
			mSubNavigator = inflater.inflate(R.layout.subnavigator_layout_1,
					null);
			if (bookmark != null) {
				TextView tvLabel = (TextView) mSubNavigator
						.findViewById(R.id.label);
				tvLabel.setText(bookmark.Label);
				Enclosure enclosure = bookmark.getDefaultIcon();
				if (enclosure != null) {
					ImageView ivIcon = (ImageView) mSubNavigator
							.findViewById(R.id.image);
					int pixels = Utils.getPixels(getContext(), 30);
					enclosure.setImageSize(pixels, pixels);
					final Bitmap bmap = enclosure.getBitmap();
					if (bmap != null) {
						ivIcon.setImageBitmap(bmap);
					} else {
						// The bitmap is not available yet, so a Handler is made on this thread,
						// the view is tagged with the bookmark id and registered as the
						// enclosure's image-ready target.
						if (mHandler == null) {
							mHandler = new Handler();
						}
						ivIcon.setTag(bookmark.Id);
						enclosure.setImageReadyListener(this, ivIcon);
						enclosure.setPersistEnclosureImage(true);
					}
				}
			}
			addView(mSubNavigator);
		} else {
			GroupDataCache groupCache = GroupDataCache.getInstance();
			// The children of "G000" become the top tabs, sorted so their order matches
			// BookmarkComparator.
			mTopBookmarks = groupCache.getChildBookmarks("G000");
			Collections.sort(mTopBookmarks, new BookmarkComparator());
			// The scan runs when an id is set or the list is empty; with an empty list the loop
			// and fallback do nothing, so only the else branch reads index 0.
			if (mCurTopBookmarkId.length() != 0 || mTopBookmarks.size() <= 0) {
				int count = 0;
				for (Bookmark bmark : mTopBookmarks) {
					// A default bookmark replaces the id only if it comes before a match: with [A,
					// B(default), C] and current A, the loop breaks at A and B is never reached.
					if (!mIgnoreDefaults && bmark.isDefault()) {
						mCurTopBookmarkId = bmark.Id;
					}
					if (!bmark.Id.equals(mCurTopBookmarkId)) {
						count++;
					} else {
						// bookmarks past the third tab live under the "more" tab
						if (count >= 3 && mTopBookmarks.size() > 4) {
							mCurTopBookmarkId = "GMORE";
						}
						break;
					}
				}
				// No bookmark matched the current id, so fall back to the first one, if any.
				if (count == mTopBookmarks.size() && count > 0) {
					mCurTopBookmarkId = mTopBookmarks.get(0).Id;
				}
			} else {
				mCurTopBookmarkId = mTopBookmarks.get(0).Id;
			}
			// The chosen tab is saved only when no top tab has been stored yet.
			AppSettings settings = AppSettings.getInstance();
			String bookmarkid = settings.getTopTab();
			if (bookmarkid.length() == 0) {
				settings.setTopTab(mCurTopBookmarkId);
			}
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (mRadioGroup != null) {
				removeView(mRadioGroup);
			}
			mRadioGroup = (RadioGroup) inflater.inflate(
					R.layout.navigator_layout_1, null);
			mRadioGroup.setOnCheckedChangeListener(onCheckedChangeListener);
			addView(mRadioGroup);
			int count;
			// Plain tab count: 5 bookmarks give 4, more than 5 give 3 plus "more", fewer give at
			// most 3.
			if (mTopBookmarks.size() == 5) {
				count = 4;
			} else if (mTopBookmarks.size() > 5) {
				count = 3;
			} else {
				count = Math.min(3, mTopBookmarks.size());
			}
			for (int i = 0; i < count; i++) {
				Bookmark bItem = mTopBookmarks.get(i);
				// Buttons sit at even child positions; with five bookmarks i=3 reaches child 6,
				// the same button used as the more tab below.
				RadioButton button = (RadioButton) mRadioGroup.getChildAt(i * 2);
				if (bItem.Id.equals(mCurTopBookmarkId)) {
					button.setChecked(true);
				}
				button.setText(bItem.Label);
			}
			RadioButton button = (RadioButton) mRadioGroup.getChildAt(6);
			if (mCurTopBookmarkId.equals("GMORE")) {
				button.setChecked(true);
			}
			// With three or fewer bookmarks the last button is hidden; it reads "more >" only when
			// count is 3, that is with four or with six or more bookmarks.
			if (mTopBookmarks.size() <= 3) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
				if (count == 3) {
					String text = getContext().getString(R.string.more) + " >";
					button.setText(text);
				}
			}
		}
		// The adapter is built only after the current top id is final.
		mAdapter = new NavigatorAdapter(getContext(), mCurTopBookmarkId);
		addGalleryView();
		// Set last; onItemSelected ignores events until this flag is true.
		mInitialized = true;
	}

	protected void addGalleryView() {
		if (mGroupsGallery != null) {
			removeView(mGroupsGallery);
		}
		mGroupsGallery = new Gallery(getContext());
		// Unselected items stay fully opaque, because updateSelectedView marks the selected item
		// by font and color instead.
		mGroupsGallery.setUnselectedAlpha(255);
		// Selection events arrive only once a fling settles, not for each item passed.
		mGroupsGallery.setCallbackDuringFling(false);
		mGroupsGallery.setAdapter(mAdapter);
		mGroupsGallery.setOnItemSelectedListener(this);
		mGroupsGallery.setGravity(Gravity.CENTER_VERTICAL);
		mGroupsGallery.setSpacing(0);
		mGroupsGallery.setBackgroundResource(R.drawable.nav1_bottom_background);
		addView(mGroupsGallery);
	}

	android.widget.RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new android.widget.RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			String bookmarkId = "";
			switch (checkedId) {
			case R.id.tab0:
				if (mTopBookmarks.size() > 0) {
					bookmarkId = mTopBookmarks.get(0).Id;
				}
				break;
			case R.id.tab1:
				if (mTopBookmarks.size() > 1) {
					bookmarkId = mTopBookmarks.get(1).Id;
				}
				break;
			case R.id.tab2:
				if (mTopBookmarks.size() > 2) {
					bookmarkId = mTopBookmarks.get(2).Id;
				}
				break;
			case R.id.more_tab:
				// With exactly five bookmarks this button is the fourth bookmark's own tab;
				// otherwise it opens "GMORE" after refilling its element list.
				if (mTopBookmarks.size() == 5) {
					bookmarkId = mTopBookmarks.get(3).Id;
				} else {
					bookmarkId = "GMORE";
					updateMoreBookmark();
				}
				break;
			}
			if (mAdapter != null) {
				// Nothing reloads when no id was resolved or the tab is already current, but the
				// default item is still reselected below.
				if (bookmarkId.length() > 0
						&& !mCurTopBookmarkId.equals(bookmarkId)) {
					mCurTopBookmarkId = bookmarkId;
					mAdapter.updateAvailableItems(bookmarkId);
					mGroupsGallery.setAdapter(mAdapter);
					notifyOnTabChanged(bookmarkId);					
					// An empty adapter has no item to select, so the tab id itself is reported as
					// the group.
					if (mAdapter.isEmpty()) {
						notifyOnGroupChanged(bookmarkId);
					}
				}
				int index = mAdapter.getDefaultItemIndex();
				// -1 means the adapter has no default item, so the selection is left alone.
				if (index != -1) {
					mGroupsGallery.setSelection(index);
				}
			}
		}
	};

	/**
	 * Resets every visible gallery child to normal text and color, then bolds v, or the child at
	 * position when v is null.
	 */
	protected void updateSelectedView(View v, int position) {
		Diagnostics.d(TAG, "updateSelectedView position=" + position);
		int count = mGroupsGallery.getChildCount();
		int defaultColor = getResources().getColor(
				R.color.color_subtab_text_not_focus);
		for (int i = 0; i < count; i++) {
			TextView tView = (TextView) mGroupsGallery.getChildAt(i);
			tView.setTypeface(Typeface.DEFAULT);
			tView.setTextColor(defaultColor);
		}
		if (v == null) {
			v = mGroupsGallery.getChildAt(position);
		}
		if (v != null) {
			int color = getResources().getColor(R.color.color_subtab_text_focus);
			((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
			((TextView) v).setTextColor(color);
		}
	}

	protected void updateMoreBookmark() {
		GroupDataCache groupCache = GroupDataCache.getInstance();
		Bookmark moreBookmark = groupCache
				.getBookmarkById("GMORE");
		if (moreBookmark != null) {
			// Clearing first keeps repeated calls from adding duplicates.
			moreBookmark.clearElements();
			int count = mTopBookmarks.size();
			if (count > 4) {
				// Example: six bookmarks add indices 3, 4 and 5, skipping "GMORE" itself.
				for (int i = 3; i < count; i++) {
					Bookmark bItem = mTopBookmarks.get(i);
					if (!bItem.Id.equals("GMORE")) {
						moreBookmark.addElement(bItem.Id);
					}
				}
			}
		}
	}

	public void setTopGroup(String bookmarkId) {
		Diagnostics.d(TAG, "setTopGroup bookmarkId=" + bookmarkId);
		int index = mGroupsGallery.getSelectedItemPosition();
		int curIndex = index;
		// An empty id keeps the current index, so the call only restyles the selected view.
		if (bookmarkId.length() != 0) {
			curIndex = mAdapter.getGroupIndex(bookmarkId);
		}
		if (curIndex == index) {
			View v = mGroupsGallery.getSelectedView();
			if (v != null) {
				updateSelectedView(v, index);
			}
		} else {
			// A different group moves the gallery selection instead of restyling directly.
			mGroupsGallery.setSelection(curIndex);
		}
	}

	public void onItemSelected(AdapterView<?> adapterView, View v, int position,
			long id) {
		// Events before onCreate finishes are ignored.
		if (mInitialized) {
			Diagnostics.d(TAG, "onItemSelected position=" + position);
			updateSelectedView(v, position);
			if(mAdapter != null) {		
				notifyOnGroupChanged(mAdapter.getGroupId(position));
			}	
			// A real selection ends a skip of the defaults; they apply again on the next rebuild.
			mIgnoreDefaults = false;
		}		
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

}
