/*
 * Lets a screen follow folder and tab selection without depending on the navigator itself.
 */
package com.handmark.mpp;

/**
 * Told by a navigator when the selected folder or top tab changes.
 */
public interface GroupChanged {
	void onGroupChanged(String groupId);

	void onTabChanged(String topBookmarkId);
}
