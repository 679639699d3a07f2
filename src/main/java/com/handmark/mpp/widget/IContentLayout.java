/*
 * Lists what the pager needs from each page: its adapter, scrolling a position to a given y, the
 * current item position, redrawing, and a first fill from a top bookmark.
 */
package com.handmark.mpp.widget;

/**
 * A page of the content pager: a list, grid or single-item layout over a ContentLayoutAdapter.
 */
public interface IContentLayout
{
	ContentLayoutAdapter getAdapter();

	void setSelectionFromTop(int position, int y);

	int getItemPosition();

	void invalidateViews();

	void initialize(String topBookmark, boolean bInitialAd);
}
