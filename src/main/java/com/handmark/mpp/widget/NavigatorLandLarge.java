/*
 * Combines a navigation strip with a paged detail pane: it finds the inner navigator view by id
 * and forwards lifecycle and group calls to it. onGroupChanged is the central path: it resolves
 * which group and list position to show, loads that group from the item cache, rebuilds the detail
 * adapter and pages to the item. onFinishedScroll then updates the position text, navigation
 * buttons and action bar for the visible page. onCreate must run before any group change, since it
 * finds the pager, and onResume/onPause pair a cache listener that reloads the group.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseItemListActivity;
import com.handmark.mpp.DataChangedListener;
import com.handmark.mpp.GroupChanged;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;

/**
 * Contains the combination Navigator and Story Viewer View.
 */
public class NavigatorLandLarge extends NavigatorLayoutBase 
							implements ContentViewGroup.ViewChangeListener, GroupChanged, AdapterView.OnItemClickListener {

    private static final String TAG = "mpp:NavigatorLandLarge";

    /**
     * Found lazily because the child view is looked up by id; every forwarding method repeats the
     * check and does nothing while it is still null.
     */
    protected NavigatorLayout mNavigator = null;
    /**
     * Pager showing one detail item per screen; set in onCreate and used without null checks by
     * onGroupChanged and onItemClicked.
     */
    protected ContentViewGroup mStoryLayout = null;
    
	/**
	 * Null for soccer and football team groups, where no detail view is built; onItemClicked then
	 * returns false.
	 */
	protected BaseItemsAdapter mItemDetailAdapter = null;
    
    private BookmarkItem mBookmarkItem = null;
    private String mBookmarkId = "";
    /**
     * Id of the story at mCurScreen when the group was loaded; the photo adapter is created with
     * it as its starting item.
     */
    private String mStoryID = "";
    /**
     * Index of the detail page shown; onGroupChanged seeds it from the list position and
     * onFinishedScroll updates it after each scroll.
     */
    private int mCurScreen = 0;
    
    public NavigatorLandLarge(Context context) {
    	this(context, null);
    }
    
	public NavigatorLandLarge(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	private void checkInternalNavigator() {
		if (mNavigator == null) {
			mNavigator = (NavigatorLayout)findViewById(R.id.navigator_internal);
		}
	}

	public void addNotifyListener(GroupChanged listener) {
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.addNotifyListener(listener);
		    // This view registers itself too, so group changes from the navigator also reach
		    // onGroupChanged; removeNotifyListener removes only the caller's listener, not this
		    // one.
		    mNavigator.addNotifyListener(this);
		}
	}
	
	public void removeNotifyListener(GroupChanged listener) {
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.removeNotifyListener(listener);
		}
	}

	public NavigatorAdapter getAdapter() {
		checkInternalNavigator();
		return (mNavigator != null) ? mNavigator.getAdapter() : null; 
	}
	
    public void onCreate(Bundle savedInstanceState, boolean usesTabs, String topGroup) {
    	Diagnostics.d(TAG, "onCreate - " + topGroup);
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.onCreate(savedInstanceState, usesTabs, topGroup);
		}
        
        mStoryLayout = (ContentViewGroup) findViewById(R.id.content_layout_details);
       
        mInitialized = true;
    }

    public void onResume() {  
    	Diagnostics.d(TAG, "onResume");
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.onResume();
		}
        // Registered here and removed in onPause so the cache calls mDataChangeListener only while
        // the view is resumed; the two calls must stay paired.
        ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
    }
    
    public void onPause() {
    	Diagnostics.d(TAG, "onPause");
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.onPause();
		}
        ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
    }

	public void ignoreDefaultAttributes() {
    	Diagnostics.d(TAG, "ignoreDefaultAttributes");
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.ignoreDefaultAttributes();
		}
	}
	
 	public void initializeTopGroup(String topGroup) {
    	Diagnostics.d(TAG, "initializeTopGroup - " + topGroup);
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.initializeTopGroup(topGroup);
		}
		// setTopGroup forwards to the navigator once more and then runs onGroupChanged, so the
		// detail pane loads the top group as part of initialisation.
		setTopGroup(topGroup);
  }

    public void setTopGroup(String topGroup) {
    	Diagnostics.d(TAG, "setTopGroup - " + topGroup);
		checkInternalNavigator();
		if (mNavigator != null) {
			mNavigator.setTopGroup(topGroup);
		}
		onGroupChanged(topGroup);
    }
    
    @Override
	public void onTabChanged(String group) {
    	Diagnostics.d(TAG, "onTabChanged - " + group);
	}

	@Override
    public void onGroupChanged(String group) {
		Diagnostics.d(TAG, "onGroupChanged - " + group);
		
        // Always false here, so LoadBookmarkItem is asked not to reuse a previous selection.
        boolean reuseSelection = false;
        
        int position = 0;
        
        // Retrieve the current group we are viewing before switching
        Context context = getContext();
        // When the hosting activity has a content view, its list decides the group and position,
        // overriding the argument. The position is made relative to the group: list position 7
        // with group position 3 gives detail index 4, and a list position of -1 gives 0.
        if (context instanceof BaseItemListActivity) {
	        BaseItemListActivity listActivity = (BaseItemListActivity) context;
	        IContentLayout contentLayout = listActivity.getContentView();
	        if (contentLayout != null) {
	        	ContentLayoutAdapter adapter = contentLayout.getAdapter();
	            group = adapter.getItemsBookmark();
	            position = listActivity.getListPosition();
	            if (position == -1) 
	            	position = 0;
	            else
	            	position = position - listActivity.getGroupPosition();
	        }
        }

		// An empty group falls back to the navigator adapter's bookmark id, and stays empty if
		// there is no adapter.
		if (group.length() == 0) {
			NavigatorAdapter adapter = getAdapter();
			if (adapter != null) {
				group = adapter.getBookmarkId();
			}
		}
		mBookmarkId = group;
        mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
		// With no cache entry for the id the pane is left untouched, though mBookmarkId already
		// holds the new id.
		if (mBookmarkItem != null) {
        	mBookmarkItem.LoadBookmarkItem(reuseSelection);
			
			mCurScreen = position;
			
			Story sItem = mBookmarkItem.getItem(mCurScreen);
			if (sItem != null) {
				mStoryID = sItem.Id;
			} else {
				mStoryID = "";
			}

	        createDetailAdapter();

			TextView tv = (TextView)findViewById(R.id.category_text);
			if (tv != null) {
				tv.setText(mBookmarkItem.Label);
			}
			// Pages to the item only when an adapter exists and the group has items; otherwise the
			// position text is cleared and the action bar hidden, since adjustButtonBar with null
			// inflates nothing.
			if ((mItemDetailAdapter != null) && (mBookmarkItem.getItemsCount()>0)) {
		        // Notify content Layout Group to Display the Item
				mStoryLayout.setCurrentScreen(mCurScreen);
				onFinishedScroll(mStoryLayout.getCurrentScreenView());
	        } 
			else {
				TextView positionText = (TextView)findViewById(R.id.position_text);
				if (positionText != null) {
					positionText.setText("");
				}
				adjustButtonBar(null);
			}
		}
    }
	
    @Override
	public void onFinishedScroll(View v) {
    	Diagnostics.d(TAG, "onFinishedScroll");

		TextView tv = (TextView)findViewById(R.id.position_text);

		// An ItemView reports its own index: index 0 with 12 adapter entries shows "1 of 12".
		// Other views get a position text only in a photo group, where the pager's current screen
		// is the index and the group is recorded as a photo view in the item cache.
		if (v instanceof ItemView) {
			ItemView sView = (ItemView)v;
			
			if (tv != null) {
				tv.setText((sView.getStoryIdx()+1) + " " + getResources().getString(R.string.of) + " " + mItemDetailAdapter.getCount());
			}
	
			mCurScreen = sView.mStoryIdx;
			
	        setupNavigatorButtons(sView);
	        adjustButtonBar(sView);
	        
			// Details are requested for the page that has just come into view, after its buttons
			// and action bar are set.
			sView.requestItemDetails();
			sView.onFinishedScroll();
		}
		else {
			if ((mBookmarkItem != null) && mBookmarkItem.isPhoto()) {
				ItemsDataCache.getInstance().addPhotoView(mBookmarkId);
				
				mCurScreen = mStoryLayout.getCurrentScreen();

				if (tv!= null) {
					tv.setText((mCurScreen + 1) + " " + getResources().getString(R.string.of) + " " + mItemDetailAdapter.getCount());
				}
			}
			else {
				if (tv != null) {
					tv.setText("");
				}
			}
			
	        // Passing null hides every navigation button and the action bar, since
	        // onIsNavButtonEnabled is false for non-ItemView content.
	        setupNavigatorButtons(null);
	        adjustButtonBar(null);
			
		}
	}
	
	public void onLayoutClicked() {
		Diagnostics.d(TAG, "onLayoutClicked()");
		
		// Open Photo in Full Screen
		Object item = mItemDetailAdapter.getItem(mCurScreen);
		if (item instanceof Enclosure) {
			
			Enclosure enc = (Enclosure)item;
			ContentUtils.viewFullImages(getContext(), mBookmarkId, enc.getItemId());
		}
	}

	public boolean onItemClicked(Object item) {
		
		// Returns true only when a story is shown in the detail pane; every other case returns
		// false so the caller handles the click.
		if (item instanceof Story) {
			
			Story sItem = (Story)item;
			
			if (mItemDetailAdapter != null) {

				// A story from another group first reloads that group, which can leave
				// mItemDetailAdapter null for team groups.
				if (!TextUtils.equals(mItemDetailAdapter.getBookmarkId(), sItem.Bookmark)) {

					onGroupChanged(sItem.Bookmark);
				}
				// team standings have no detail view: the list handles the click
				if (mItemDetailAdapter == null) {
					return false;
				}
				
				// An adapter holding no content items is rebuilt from the current group before the
				// story's position is looked up.
				if (mItemDetailAdapter.getContentItemCount() == 0) {
					mItemDetailAdapter = null;
					createDetailAdapter();
				}
				
				int position;
				// Photo adapters are searched by story id, story adapters by the story object.
				if (mBookmarkItem.isPhoto()) {
					position = mItemDetailAdapter.getItemPosition(sItem.Id);
				}
				else {
					position = mItemDetailAdapter.getItemPosition(sItem);
				}
				mStoryLayout.setCurrentScreen(position);				
				onFinishedScroll(mStoryLayout.getCurrentScreenView());
				return true;
			}
		} else if (item instanceof GroupListItem) {

			GroupListItem gItem = (GroupListItem)item;
			
			// Are we switching groups?
			if (!gItem.getId().equals(mBookmarkId)) {
				mItemDetailAdapter = null;
				
				mBookmarkId = gItem.getId();
				
				mCurScreen = 0;
				
				onGroupChanged(mBookmarkId);
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
    protected void createDetailAdapter() {

		Diagnostics.d(TAG, "createDetailAdapter - " + mBookmarkId);
		
		// Relies on mBookmarkItem having been set by onGroupChanged.
		if (mBookmarkItem.isPhoto()) {
	    	mItemDetailAdapter = new ImageViewerAdapter(getContext(), mBookmarkId, mStoryID);
	        
		}
		else {
			String itemsOrder = ""; 
			
	    	boolean bCreateAdapter = true;
	    	
			// Soccer and football team groups get no detail adapter, so the pager is given null.
			if (mBookmarkItem.isSportsContent()) {
				boolean bSoccerException = mBookmarkItem.isSoccerTeams();
		    	if (bSoccerException) {
		        	bCreateAdapter = false;
		    	}
				boolean bFootballException = mBookmarkItem.isFootballTeams();
		    	if (bFootballException) {
		        	bCreateAdapter = false;
		    	}
			}
			
			if (bCreateAdapter) {

		        // The detail pane follows the list's custom sort: if the list adapter on the
		        // current screen of content_layout uses one, its order string is passed to the
		        // story adapter.
		        ContentViewGroup contentLayout = (ContentViewGroup)findViewById(R.id.content_layout);
		    	
		        View view = contentLayout.getCurrentScreenView();
				if (view != null && view instanceof IContentLayout) {
					IContentLayout hView = (IContentLayout)view;
		        	ContentLayoutAdapter adapter = hView.getAdapter();
		        	if ((adapter != null) && adapter.usesCustomSort()) {
		        		itemsOrder = adapter.getItemsOrder();
		        	}
		        }
		    	mItemDetailAdapter = new StoryAdapter(getContext(), mBookmarkId, itemsOrder);
			}
			else {
		    	mItemDetailAdapter = null;
			}
		}
        // Old pages are removed before the new adapter is attached, and this view becomes the
        // listener so scrolls reach onFinishedScroll.
        if (mStoryLayout != null) {
        	mStoryLayout.removeAllViews();
	    	mStoryLayout.setAdapter(mItemDetailAdapter);               
	    	mStoryLayout.setViewChangeListener(NavigatorLandLarge.this);
        }
	}
	
	public void adjustButtonBar(ItemView sView) {
		
        // Rebuilt from scratch on each call. A view with a positive layout id has it inflated into
        // the bar and then adjusts the buttons; the bar is shown only if at least one child is
        // then visible, so a null view or zero id hides it.
        LinearLayout actionBar = (LinearLayout)findViewById(R.id.action_bar_internal);
        if (actionBar != null) {
        	actionBar.removeAllViews();
        	
        	int nVisible = 0;
        	int resId = 0;
        	
			if (sView != null) {
				resId = sView.getButtonBarContentId();
			}
			
			if (resId > 0) {
		        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        inflater.inflate(resId, actionBar, true);

		        sView.updateButtonBarButtons(actionBar);
		        
			    final int count = actionBar.getChildCount();
			    for(int i = 0; i < count; i++) {
			      final View child = actionBar.getChildAt(i);
			      if (child != null && child.getVisibility() == View.VISIBLE)
			        nVisible++;
			    }
			}
	        actionBar.setVisibility((nVisible==0) ? View.GONE : View.VISIBLE);
        }
	}

	protected void setupNavigatorButtons(View contentview) {
        LinearLayout navButtonsLayout = (LinearLayout)findViewById(R.id.nav_buttons);
        if (navButtonsLayout != null) {
	        final int count = navButtonsLayout.getChildCount();
	        for (int i = 0; i < count; i++) {
	                final View button = navButtonsLayout.getChildAt(i);
	                // Each button is shown and given the shared click listener only if the
	                // ItemView enables its id; with any other content every button is hidden.
	                if (onIsNavButtonEnabled(button.getId(), contentview)) {
	                	button.setOnClickListener(mOnClickNavBarButton);
	                	button.setVisibility(View.VISIBLE);
	                }
	                else {
	                	button.setVisibility(View.GONE);
	                }
	        }
        }
	}
	
	protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
		if (!(contentview instanceof ItemView)) {
			return false;
		}
		return ((ItemView)contentview).isNavButtonEnabled(navButtonId);
	}
	
	protected View.OnClickListener mOnClickNavBarButton = new View.OnClickListener() {
        public void onClick(View v) {
            // Every id falls to the default branch, so a click performs no action here.
            switch (v.getId()) {
                default:
                    break;
            }
        }
    };
    
    // --------------------------------------------------------------------------------------
	//	Data Changed Listener
	// --------------------------------------------------------------------------------------	
	
	class LocalDataChangedListener extends DataChangedListener {

		/**
		 * Structural changes are ignored here; only simple updates reload the group, and only when
		 * mHandler is set.
		 */
		@Override
		public void onChanged() {

			Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");
			
			// Determine if this is a "full" (structural) or "simplified" refresh.
			if (!GroupDataCache.getInstance().isStructureModified()) {
				
				// Simple update.  Simply refresh the adapter.
				// No need to restructure anything in the view.
				if (mHandler != null) {
					// The reload runs later through mHandler rather than inside the notification.
					// An empty group id falls back to the top bookmark, then the top tab, and the
					// detail adapter is dropped so onGroupChanged builds a fresh one.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Diagnostics.d(TAG, " -- Simple update.  Refreshing adpater.");

							if  (mBookmarkId.length() == 0) {
								mBookmarkId = AppSettings.getInstance().getTopBookmark();
							}
							
							if  (mBookmarkId.length() == 0) {
								mBookmarkId = AppSettings.getInstance().getTopTab();
							}
							
					        mItemDetailAdapter = null;
					        
							onGroupChanged(mBookmarkId);
						}
					});
				}
			}
		}
	}
	/**
	 * One instance, so the object registered in onResume is the same one unregistered in onPause.
	 */
	private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();

}
