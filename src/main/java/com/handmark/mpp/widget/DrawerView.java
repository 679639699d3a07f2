/*
 * Builds a DrawerAdapter from the NavigatorAdapter given to init and sets it on the list; nothing
 * is listed until init runs.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The category list in the sliding panel; it lists the navigator's items.
 */
public class DrawerView extends ListView
{
	private DrawerAdapter mAdapter = null;

	public DrawerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void init(NavigatorAdapter navAdapter)
	{
		mAdapter = new DrawerAdapter(getContext(), navAdapter);
		setAdapter(mAdapter);
	}

	/**
	 * The narrower return type spares callers a cast; the value is null before init.
	 */
	@Override
	public DrawerAdapter getAdapter()
	{
		return mAdapter;
	}
}
