/*
 * Lets each cache observer be written as a single abstract onChanged, which every subclass must
 * supply.
 */
package com.handmark.mpp;

import android.database.DataSetObserver;

/**
 * Observer of the data caches; subclasses refresh their screen in onChanged.
 */
public abstract class DataChangedListener extends DataSetObserver {
	@Override
	public abstract void onChanged();
}
