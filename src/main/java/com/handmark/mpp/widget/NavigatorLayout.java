package com.handmark.mpp.widget;

import android.os.Bundle;

import com.handmark.mpp.GroupChanged;

/**
 * Defines a common interface used by the application for managing the navigator layout.
 */
public interface NavigatorLayout {

    /**
     * NavigatorLandLarge forwards its listener and lifecycle calls here, and registers itself
     * alongside each listener added.
     */
    void addNotifyListener(GroupChanged listener);
		 
	void removeNotifyListener(GroupChanged listener);
	 
	 NavigatorAdapter getAdapter();

	 boolean onItemClicked(Object item);
	 
	 void onCreate(Bundle savedInstanceState, boolean usesTabs, String topGroup);
    void onResume();
    void onPause();
    
    void ignoreDefaultAttributes();
    
    void onSaveInstanceState(Bundle outState);
	 
	 void initializeTopGroup(String topGroup);
	 void setTopGroup(String topGroup);
}
