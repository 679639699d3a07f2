/*
 * Supplies the fixed parts of a ListAdapter so that subclasses only have to build rows: a single
 * row type, row ids equal to positions, ids that are not stable, and every row enabled. The row
 * count and the items come from mItems. Observers are kept in a list that is created when the
 * first one registers.
 */
package com.handmark.mpp.widget;

import android.database.DataSetObserver;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a plain list of items. Subclasses fill mItems and build the rows; onChanged
 * tells the registered observers, which redraw.
 */
public abstract class BaseCustomListAdapter implements ListAdapter
{
	protected final List<Object> mItems = new ArrayList<Object>();
	/**
	 * Null until the first observer registers.
	 */
	protected List<DataSetObserver> observers = null;

	/**
	 * The list is created here, so the observers list is only ever non-null once something has
	 * registered.
	 */
	public void registerDataSetObserver(DataSetObserver observer)
	{
		if (observers == null)
			observers = new ArrayList<DataSetObserver>();
		observers.add(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		if (observers != null)
			observers.remove(observer);
	}

	public void onChanged()
	{
		internalOnChanged();
	}

	protected void internalOnChanged()
	{
		if (observers != null)
		{
			int count = observers.size();
			// The size is read once before the loop, and observers are told in the order they
			// registered.
			for (int i = 0; i < count; i++)
				observers.get(i).onChanged();
		}
	}

	public int getCount()
	{
		return mItems.size();
	}

	/**
	 * Out-of-range positions, such as -1, give null.
	 */
	public Object getItem(int position)
	{
		if (position < 0 || position >= mItems.size())
			return null;
		return mItems.get(position);
	}

	/**
	 * The id is the position, so the id moves with its row whenever items are inserted or removed;
	 * hasStableIds reports false to match.
	 */
	public long getItemId(int position)
	{
		return position;
	}

	public boolean hasStableIds()
	{
		return false;
	}

	public int getItemViewType(int position)
	{
		return 0;
	}

	public int getViewTypeCount()
	{
		return 1;
	}

	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public boolean isEnabled(int position)
	{
		return true;
	}
}
