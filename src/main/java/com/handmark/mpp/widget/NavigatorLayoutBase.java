/*
 * Gives the navigators their shared state and plumbing. initializeTopGroup resolves which group to
 * open, stores it in ItemsDataCache and hands it to the subclass's setTopGroup. Listeners
 * registered through addNotifyListener hear of group and tab changes through the notify methods.
 * Icons that load late reach onImageReady on the loader's thread and are moved to the view's
 * thread through mHandler, which a subclass must create first. The lifecycle and click hooks do
 * nothing here, so subclasses override only what they need.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.handmark.mpp.GroupChanged;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.drawable.VersionedBitmapDrawable;

import java.util.ArrayList;

/**
 * Shared part of the navigators: the listeners told of group and tab changes, the adapter of the
 * groups on offer, the first choice of group, and the icons that arrive after the views are built.
 * Each navigator builds its own views in onCreate and follows the group in setTopGroup.
 */
public abstract class NavigatorLayoutBase extends LinearLayout implements NavigatorLayout, Enclosure.ImageReadyListener {

	private static final String TAG = "mpp:NavigatorLayoutBase";

	protected NavigatorAdapter mAdapter = null;
	protected ArrayList<Bookmark> mTopBookmarks = new ArrayList<Bookmark>();
	protected String mCurTopBookmarkId = "";
	/**
	 * Created by a navigator before it waits for an icon; onImageReady posts to it.
	 */
	protected Handler mHandler = null;
	protected boolean mInitialized = false;
	protected boolean mIgnoreDefaults = false;

	/**
	 * Kept in registration order and without duplicates; the notify methods call the listeners in
	 * that order.
	 */
	private final ArrayList<GroupChanged> mListeners = new ArrayList<GroupChanged>();

	public NavigatorLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// vertical unless the layout says otherwise
		if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "orientation") == null) {
			setOrientation(LinearLayout.VERTICAL);
		}
	}

	public void addNotifyListener(GroupChanged listener) {
		// A second add of the same listener is ignored, so one listener is never told twice of one
		// change.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	public void removeNotifyListener(GroupChanged listener) {
		mListeners.remove(listener);
	}

	protected void notifyOnGroupChanged(String groupId) {
		Diagnostics.d(TAG, "notifyOnGroupChanged " + groupId);
		// Iterates over a copy, so a listener may add or remove listeners from inside its callback
		// without a ConcurrentModificationException.
		for (GroupChanged listener : new ArrayList<GroupChanged>(mListeners)) {
			listener.onGroupChanged(groupId);
		}
	}

	protected void notifyOnTabChanged(String topBookmarkId) {
		Diagnostics.d(TAG, "notifyOnTabChanged " + topBookmarkId);
		for (GroupChanged listener : new ArrayList<GroupChanged>(mListeners)) {
			listener.onTabChanged(topBookmarkId);
		}
	}

	public NavigatorAdapter getAdapter() {
		return mAdapter;
	}

	public boolean onItemClicked(Object item) {
		return false;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void ignoreDefaultAttributes() {
		mIgnoreDefaults = true;
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * An empty id picks the adapter's default group, or its first. A navigator that keeps no
	 * adapter of its own (layout 3) pages through the top groups. The choice is stored as the top
	 * bookmark before the navigator shows it.
	 */
	public void initializeTopGroup(String topGroup) {
		// A navigator that built no adapter gets one for "G000" here, so the lookups below always
		// have an adapter.
		if (mAdapter == null) {
			mAdapter = new NavigatorAdapter(getContext(), "G000");
		}
		if (topGroup.length() == 0) {
			int index = mAdapter.getDefaultItemIndex();
			// getDefaultItemIndex gives -1 when no group is marked default, and index 0 is used
			// instead. For example, with groups A, B, C and none marked default, A is chosen.
			topGroup = mAdapter.getGroupId((index == -1) ? 0 : index);
			// an empty navigator shows its own group
			if (topGroup.length() == 0) {
				// The fallback is taken when the chosen group id is itself empty, as happens when
				// the adapter holds no groups.
				topGroup = mAdapter.getBookmarkId();
			}
		}
		Diagnostics.d(TAG, "initializeTopGroup " + topGroup);
		// Stored before setTopGroup runs, so the subclass and anything it triggers already see the
		// new top bookmark in the cache.
		ItemsDataCache.getInstance().setTopBookmark(topGroup, false);
		setTopGroup(topGroup);
	}

	/**
	 * Called on the image loader's thread; the icon is set on the view's thread.
	 */
	public void onImageReady(final Enclosure enclosure) {
		final View view = enclosure.imageView;
		// The listener is detached before the checks below, so this enclosure reports to this
		// navigator only once even when the icon is dropped.
		enclosure.setImageReadyListener(null, null);
		// Without a handler there is no way onto the view's thread, so the icon is dropped and the
		// view keeps what it had.
		if (mHandler == null || view == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				// The bitmap is read when the post runs rather than when it was queued; if it is
				// gone by then, the view is left unchanged.
				Bitmap bitmap = enclosure.getBitmap();
				if (bitmap == null) {
					return;
				}
				// A RadioButton tab shows the icon above its text as a compound drawable; a plain
				// ImageView takes the bitmap directly. Any other view type is ignored.
				if (view instanceof RadioButton) {
					((RadioButton) view).setCompoundDrawablesWithIntrinsicBounds(null, VersionedBitmapDrawable.newInstance(getContext(), bitmap), null, null);
				} else if (view instanceof ImageView) {
					((ImageView) view).setImageBitmap(bitmap);
				}
			}
		});
	}

	public void onImageError(Enclosure enclosure, int errorCode) {
	}
}
