/*
 * Sub-screen variant of the content list that opens on the fixed bookmark given by the BOOKMARKID
 * extra. By default it runs as a sub-navigator, so the parent hides the sliding panel. Building
 * the content adapter jumps straight to that bookmark through onGroupChanged, which, unlike the
 * parent's version, leaves the stored top bookmark and the status text untouched.
 */
package com.handmark.mpp;

import android.content.Intent;
import android.os.Bundle;

import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.ContentAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.IContentLayout;

public class ContentSubActivity extends ContentListActivity {

    private static final String TAG = "mpp:ContentSubActivity";
	private String mBookmarkId = "";
	private boolean mSubNavigator = true;

	public ContentSubActivity() {
		super();
	}
	
	/*******************************************************************************
	 * Activity Lifecycle
	 ******************************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate because the parent's onCreate calls isSubNavigator and
		// getDefaultBookmark; a missing BOOKMARKID extra leaves the id null.
		mBookmarkId = getIntent().getStringExtra("BOOKMARKID");
		mSubNavigator = getIntent().getBooleanExtra("SUBNAVIGATOR", true);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean isSubNavigator() {
		return mSubNavigator;
	}
	
	@Override
	protected String getDefaultBookmark(Intent intent) {
		return mBookmarkId;
	}
	
	@Override
	protected void onCreateContentAdapter() {

		if (null != mNavigator) {
			// Unlike the parent, this skips initializeTopGroup and the category-index lookup; the
			// screen is chosen by onGroupChanged below.
			mContentAdapter = new ContentAdapter(this, mNavigator.getAdapter());
			
			if (mContentLayout != null) {
				mContentLayout.setViewChangeListener(this);
				if (mContentAdapter != null) {
					mContentLayout.setAdapter(mContentAdapter);
				}
			}
			mNavigator.setTopGroup(mBookmarkId);

			onGroupChanged(mBookmarkId);
		}
	}
	
	@Override
	public void onGroupChanged(String groupId) {
		Diagnostics.d(TAG, "onGroupChanged " + groupId);

		// mSettings is assigned in the parent's onStart, so a call made before the first start
		// does nothing.
		if (null != mSettings) {

			int contentScreen = 0;
			if (null != mContentAdapter) {
				// Falls back to screen 0 when there is no content adapter yet.
				contentScreen = mContentAdapter.getCategoryIndex(groupId);
			}
			
			if (mContentLayout != null) {
				mContentLayout.setCurrentScreen(contentScreen);
			}

            IContentLayout layout = getContentView();
            if (layout != null) {
                ContentLayoutAdapter adapter = layout.getAdapter();
                if (adapter != null) {
                    adapter.insertAds();
                }
                adjustFixedAds(groupId);
            }

			// Update stale flag when group changed
			ItemsDataCache.getInstance().addListView(groupId);
			onCheckStaleData();
		}
	}

}
