/*
 * A lazily created singleton around a list of extra ISupportShare targets, read by count and
 * index. getShareItemByIndex throws for an index outside 0 to count-1.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.common.ISupportShare;

import java.util.ArrayList;

/**
 * Holds the share targets added beyond the built-in ones; ShareActivity lists them after its own.
 */
public class ShareManager {

	private static ShareManager mInstance = null;

	private final ArrayList<ISupportShare> mItems = new ArrayList<ISupportShare>();

	private ShareManager() {
	}

	public static synchronized ShareManager getInstance() {
		if (mInstance == null) {
			mInstance = new ShareManager();
		}
		return mInstance;
	}

	public int getShareItemsCount() {
		return mItems.size();
	}

	public ISupportShare getShareItemByIndex(int index) {
		return mItems.get(index);
	}
}
