/*
 * Shows the stories of one bookmark as swipeable pages in a ContentViewGroup fed by a
 * BaseItemsAdapter. onCreate restores the story id and item order from saved state, and onStart
 * fills any gaps from the launching intent, loads the BookmarkItem, builds the adapter and jumps
 * to the story's page. After every page change, onFinishedScroll records the visible story and
 * refreshes the position indicator, nav buttons, button bar and fixed ads. When launched from a
 * widget (widgetId > 0), the state is reset on start, the widget is asked to update on stop, and
 * Back opens a list screen unless pressed twice within BACK_THRESHOLD. LocalDataChangedListener
 * rebuilds the pages once after custom data or the subscription changes.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.ironman.UpdateService;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.AdView;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ItemView;
import com.handmark.mpp.widget.StoryAdapter;
import com.handmark.mpp.widget.StoryView;

import java.lang.reflect.Constructor;

/**
 * Registered with the story layout as its ViewChangeListener, so the layout calls onFinishedScroll
 * whenever a swipe settles on a page.
 */
public class ItemViewerActivity extends BaseActivity implements ContentViewGroup.ViewChangeListener {
	private static final String TAG = "mpp:ItemViewerActivity";
	
	/**
	 * Only consulted for widget launches: a Back press within this many milliseconds of the
	 * previous one falls through to the default Back handling.
	 */
	private static final long BACK_THRESHOLD = 500; // number of milliseconds indicating double-tap of back button
	
	private ContentViewGroup mStoryLayout = null;
	private BaseItemsAdapter mItemDetailAdapter = null;
	/**
	 * Read from the BOOKMARK_ID intent extra and used for the cache lookup, the adapter, the ads
	 * and the Back navigation.
	 */
	private String mBookmarkId = "";
	/**
	 * Follows the visible page through onFinishedScroll, so onStart and the data listener can find
	 * the same story again.
	 */
	private String mStoryID = "";
	private String mItemsOrder = "";
	private BookmarkItem mBookmarkItem = null;
	/**
	 * Captured once in onCreate; the data listener compares it with the current setting to see
	 * whether the user has subscribed since.
	 */
	private boolean mPremiumSubscribed = false;
	/**
	 * Starts at -1, so the first Back press is always at least BACK_THRESHOLD after it and never
	 * counts as a double press.
	 */
	private long mLastPress = -1;
	
	/**
	 * Comes from the widgetId intent extra; 0 (absent) means a normal launch, and any value above
	 * 0 turns on the widget behaviour.
	 */
	private int mAppWidgetId = 0;
	private LocalDataChangedListener mDataChangeListener = null;

	private static final int DIALOG_CAPTION = 1;
	
	/**
	 * Request codes passed to startActivityForResult and checked in onActivityResult.
	 */
	public static int ITEM_RC_TEXTSIZE = 0;
	public static int ITEM_RC_SUBSCRIPTION = 1;

    public ItemViewerActivity() {
    	super();
    	setActivityLayoutId(R.layout.itemdetail);
    }
    
    /**
     * mStoryLayout is only assigned by createDetailAdapter, so this can be used only after an
     * adapter has been built.
     */
    public View getCurrentView() {
    	return mStoryLayout.getCurrentScreenView();
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);          
        
        // A fresh create clears the story id so that onStart takes it from the intent; a recreated
        // activity keeps the page the user had reached.
        if (savedInstanceState != null) {
        	mStoryID = savedInstanceState.getString("STORY_ID");
        	mItemsOrder = savedInstanceState.getString("ITEMS_ORDER");
        }
        else {
        	mStoryID = "";
        }
        // A value of "1" from getAuthWL is what the code treats as a premium subscription, here
        // and in the menu and listener checks.
        mPremiumSubscribed = AppSettings.getInstance().getAuthWL().equals("1");
        
        Diagnostics.d(TAG, "onCreate() StoryID" + mStoryID);
    }

	@Override
	protected void onStart() {
		super.onStart();
		Story sItem = null;
		
		mAppWidgetId = getIntent().getIntExtra("widgetId", 0);

		// For a widget launch, every remembered value is dropped so that the intent alone decides
		// what to show, and the custom data handlers are reinitialized.
		if (mAppWidgetId > 0)
		{
			// clear the current stories in memory
			mStoryID = null;
			mItemsOrder = "";
			mBookmarkItem = null;
			
			CustomDataManager.getInstance().initializeHandlers();
		}

		// Intent extras only fill gaps: a story id or order already held, whether restored or from
		// an earlier start, takes precedence over the intent's.
		if ((mStoryID == null) || (mStoryID.length() == 0))
			mStoryID = getIntent().getStringExtra("STORY_ID");
        
		if ((mItemsOrder == null) || (mItemsOrder.length() == 0))
			mItemsOrder = getIntent().getStringExtra("ITEMS_ORDER");

		// The first start looks the bookmark item up in the cache, loading it filtered only for
		// widget launches; later starts reuse the held item and reload it unfiltered.
		if (mBookmarkItem == null) {
			mBookmarkId = getIntent().getStringExtra("BOOKMARK_ID");
	        mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
	        
	        if (mBookmarkItem != null) {
	        	boolean filterStories = (mAppWidgetId > 0);
	        	mBookmarkItem.LoadBookmarkItem(filterStories);
	        	sItem = mBookmarkItem.getItem(mStoryID);
	        	setTitleText(mBookmarkItem.Label);
	        	mHandler.postDelayed(mUpdateTitle, 2000);

	        	// A story id missing from the bookmark item falls back to the first story, and its
	        	// id is adopted so that later lookups agree.
	        	if (sItem == null) {
					sItem = mBookmarkItem.getItem(0);
					if (sItem != null)
						mStoryID = sItem.Id;
	        	}
			}
        }
        else {
        	mBookmarkItem.LoadBookmarkItem(false);
        	sItem = mBookmarkItem.getItem(mStoryID);
        }
		
		if (mBookmarkItem == null) {
			finish();
		}
			
		createDetailAdapter();

		// The data observer is registered only for custom stories, whose content can be refreshed
		// while they are on screen.
		if ((sItem != null) && sItem.isCustom()) {
			// register data listener to know when custom data is refreshed
			if (mDataChangeListener == null)
				mDataChangeListener = new LocalDataChangedListener();
			ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
		}

		if ((mItemDetailAdapter != null) && (mItemDetailAdapter.getCount() > 0)) {
			// A non-zero ITEMPOSITION extra wins; 0, either absent or the first page, falls back
			// to the adapter's position for the resolved story.
			int position = getIntent().getIntExtra("ITEMPOSITION", 0);
			if ((position == 0) && (sItem != null))
				position = mItemDetailAdapter.getItemPosition(sItem);
			
			// get sports detail background to fill screen
			if ((sItem != null) && sItem.isSportsContent() && !Configuration.show_background_sportscontent()) {
				getWindow().setBackgroundDrawableResource(R.color.white);
			}
			// Setting the screen programmatically does not go through a swipe, so onFinishedScroll
			// is called directly to set up the indicator, buttons and ads for the first page.
			mStoryLayout.setCurrentScreen(position);
			
			onFinishedScroll(mStoryLayout.getCurrentScreenView());
		}
		
		Diagnostics.d(TAG, "onStart() StoryID" + mStoryID);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Nav button states depend on the current page and can change while another activity is in
		// front, so they are recomputed on each resume.
		setupNavigatorButtons(mStoryLayout.getCurrentScreenView());
	}
	
	@Override
	public void onStop()
	{
		// Caches and reports are saved on every stop, so data reached while viewing persists even
		// if the process is then killed.
		ItemsDataCache.SaveToCache();
		GroupDataCache.SaveToCache();

		// The widget gets an update request for its own id first, then the service is started to
		// carry it out.
		if (mAppWidgetId > 0) {
			// requesting a single update for the widget id
			UpdateService.requestUpdate(mAppWidgetId);

			// start the UpdateService to update current widget
			startService(new Intent(getBaseContext(), UpdateService.class));
		}
		Diagnostics.d(TAG, "onStop() StoryID" + mStoryID);

		ItemsDataCache.getInstance().saveReports();
		
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Diagnostics.d(TAG, "onDestroy() StoryID" + mStoryID);
		mItemDetailAdapter = null;
		// A listener still waiting for a refresh goes with the activity.
		ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Diagnostics.d(TAG, "onSaveInstanceState() StoryID" + mStoryID);
		
		// ITEMS_ORDER is written only when non-empty; otherwise the next onStart reads it from the
		// intent again.
		if ((mItemsOrder != null) && (mItemsOrder.length() > 0))
			outState.putString("ITEMS_ORDER", mItemsOrder);

		// The saved id comes from the adapter at the current screen index rather than from
		// mStoryID.
		String storyId = mItemDetailAdapter.getStoryId(mStoryLayout.getCurrentScreen());

		outState.putString("STORY_ID", storyId);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Soccer stories and football stories other than rosters use the match menu; football
		// rosters and store items show no menu (returning false); everything else uses the story
		// menu.
		int menuResId = R.menu.story_options_menu;
		View view = mStoryLayout.getCurrentScreenView();
		
		if (view instanceof ItemView) {
			ItemView itemView = (ItemView)view;
			Story story = itemView.getNewsItem();
			if (story.isSoccerContent()) {
				menuResId = R.menu.match_options_menu;
			}
			else if (story.isFootballContent()) {
				if (!story.isFootballRoster()) {
					menuResId = R.menu.match_options_menu;
				}
				else {
					return false;
				}
			}
			else if (story.isStore()) { 
				return false;
			}
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(menuResId, menu);		

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		View view = mStoryLayout.getCurrentScreenView();
		Story story = null;
		
		if (view instanceof ItemView) {
			ItemView itemView = (ItemView)view;
			story = itemView.getNewsItem();
		}
		
		// set browse feeds visibility
		MenuItem item = menu.findItem(R.id.browse_feeds);
		if (item != null) {
			item.setVisible(AppSettings.getInstance().getIsBrowseable());
		}

		//set the subscribe state
		item = menu.findItem(R.id.get_all_stories);
		// Full stories are hidden when unsupported or when no story is shown; if a registration
		// subscribe URL is configured they are offered only to premium users, otherwise to
		// everyone.
		if (item != null) {
			if (!Configuration.isFullStorySupported())
				item.setVisible(false);
			else if (story != null) {
				if (Configuration.userRegistrationSubscribeURL().length() > 0) {
					item.setVisible(AppSettings.getInstance().getAuthWL().equals("1"));
				}
				else {
					item.setVisible(true);
				}
			}
			else
				item.setVisible(false);
		}
		
		item = menu.findItem(R.id.open_in_browser);
		if (item != null) {
			// If no link for content, don't configure the menu
			if (story != null)
				item.setVisible(story.Link.length() != 0);
			else
				item.setVisible(false);				
		}
		
		item = menu.findItem(R.id.text_size);
		if (item != null)
			item.setVisible(AppSettings.getInstance().detailviewer_layout() != 2);

		item = menu.findItem(R.id.help);
		if (item != null)
			item.setVisible(Configuration.help_url().length() > 0);
	
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results act. A successful subscription registers the data observer so
		// the rebuilt data reaches this screen, and both request codes then redraw the pages.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == ITEM_RC_SUBSCRIPTION) {
				if (mDataChangeListener == null)
					mDataChangeListener = new LocalDataChangedListener();
				ItemsDataCache.getInstance().registerDataSetObserver(mDataChangeListener);
			}
			
			// refresh article
			refreshContent();
		}
	}
	
	/**
	 * Nav buttons are enabled only under navigator layout 7, and then only as the current ItemView
	 * decides; every other case reports disabled.
	 */
	@Override protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
		if (AppSettings.getInstance().navigator_layout() == 7)
		{
			if (!(contentview  instanceof ItemView)) return false;

			return ((ItemView)contentview).isNavButtonEnabled(navButtonId);
		}

		return false;
	}
	
	@Override
	protected void onClickNavButtonShare() {
		Diagnostics.d(TAG, "onClickNavButtonShare");
		View view = mStoryLayout.getCurrentScreenView();
		if (view instanceof ItemView) {
			((ItemView)view).onClickNavButton(R.id.nav_share);
		}
	}

	@Override
	protected void onClickNavButtonSave() {
		Diagnostics.d(TAG, "onClickNavButtonSave");
		View view = mStoryLayout.getCurrentScreenView();
		if (view instanceof ItemView) {
			((ItemView)view).onClickNavButton(R.id.nav_save);
			// After a save or unsave, the buttons are recomputed so that the toggle shows the
			// story's new saved state.
			setupNavigatorButtons(view);
		}
	}
	
	@Override
	protected void onClickNavButtonUnsave() {
		Diagnostics.d(TAG, "onClickNavButtonUnsave");
		// Unsave goes down the same nav_save path, so the ItemView decides whether the story is
		// saved or unsaved.
		onClickNavButtonSave();
	}
	
	@Override
	protected void onClickNavButtonRefresh() {
		Diagnostics.w(TAG, "onClickNavButtonRefresh");
		View view = mStoryLayout.getCurrentScreenView();
		if (view instanceof ItemView) {
			((ItemView)view).onClickNavButton(R.id.nav_refresh);
		}
	}

	@Override
	protected void onHandleCheckStaleData() {
		Diagnostics.d(TAG, "onHandleCheckStaleData");
		adjustFixedAds();
		
		// Every child ItemView the layout holds is asked to check its realtime data, not only the
		// visible one.
		if (mStoryLayout != null) {
			int count = mStoryLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = mStoryLayout.getChildAt(i);
				if (child instanceof ItemView) {
					((ItemView)child).onCheckRealtimeData();
				}
			}
		}
	}
	
	protected void onOpenInBrowser() {
		 View view = mStoryLayout.getCurrentScreenView();
		 if (view instanceof ItemView) {
			 ItemView itemView = (ItemView) view;
			 ContentUtils.openInBrowser(this,itemView.getNewsItem());
		 }
	 }
	
	protected void onRefresh() {
		View view = mStoryLayout.getCurrentScreenView();
		if (view instanceof ItemView) {
			ItemView itemView = (ItemView) view;
			Story story = itemView.getNewsItem();
			
			// A story with a full-story link is reloaded through MppContent; sports content is
			// refreshed through MppRSS with the bookmark's feed ids stripped of every "F", or null
			// for GSAVED. Other stories are left as they are. Both run on new threads.
			if (story.getFullStoryLink() != null) {
				Runnable r = new MppContent(itemView, story);
				if (r != null) {
					Thread t = new Thread(r);
					t.start();
				}
			}
			else if (story.isSportsContent()) {
				String feeds = null;
				if (!story.Bookmark.equals("GSAVED"))
					feeds = GroupDataCache.getInstance().getFeedIds(story.Bookmark).replace("F", "");
				Runnable r = new MppRSS(itemView, feeds, false);
				Thread t = new Thread(r);
				t.start();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mItemDetailAdapter != null) {

			// The adapter gets the first chance to handle the item; any item it leaves, handled
			// here or not, is still passed to the superclass.
			if (mItemDetailAdapter.onMenuItemSelected(item, null)) {
				return true;
			}
			
			String catID = mItemDetailAdapter.getBookmarkId();
			
			switch (item.getItemId()) {
			case R.id.refresh:
				onRefresh();
				break;
			case R.id.get_all_stories:
				Intent intent = new Intent(this, BoardingCallActivity.class);
				startActivity(intent);
				break;
			case R.id.help:
				Utils.showHelp(this, catID);
				break;
			case R.id.open_in_browser:
				onOpenInBrowser();
				break;
			case R.id.text_size:
				// Started for a result so that onActivityResult redraws the pages with the new
				// text size.
				startActivityForResult(new Intent(this, TextSizeActivity.class), ITEM_RC_TEXTSIZE);
				break;
			}
		}
		return super.onOptionsItemSelected(item);		
	}

	protected void createDetailAdapter() {
		// Does nothing once an adapter exists. A CUSTOMADAPTER extra names a class built by
		// reflection through its (Context, String, String) constructor with this activity, the
		// bookmark id and the order; any exception is logged and the method returns before the
		// layout is looked up or bound.
		if (mItemDetailAdapter == null) {
			// check for custom adapter
			String customAdapter = getIntent().getStringExtra("CUSTOMADAPTER");
			
			if (customAdapter != null)
			{
				try {
					Class<?> controlClass = Class.forName(customAdapter);
					if (controlClass != null) {
						Class<?>[] parms = new Class<?>[] { Context.class, String.class, String.class };
						Object[] args = new Object[] { this, mBookmarkId, mItemsOrder };
						Constructor<?> con = controlClass.getConstructor(parms);
						Object newAdapter = con.newInstance(args);
						if (newAdapter instanceof BaseItemsAdapter)
							mItemDetailAdapter = (BaseItemsAdapter)newAdapter;
					}
				}
				catch (Exception e) {
					Diagnostics.e(TAG, "Invalid customerAdapter class");
					e.printStackTrace();
					return;
				}
			}
			else
				mItemDetailAdapter = new StoryAdapter(this, mBookmarkId, mItemsOrder);
			
			// The layout reference, adapter binding and change listener are set only here, so all
			// of them wait for the first adapter.
			mStoryLayout = (ContentViewGroup)findViewById(R.id.story_layout);
			mStoryLayout.setAdapter(mItemDetailAdapter);
			mStoryLayout.setViewChangeListener(this);	
		}
	}
	
	protected void refreshContent() {
		// Removing every page and setting the same screen index again makes the layout rebuild its
		// pages from the adapter at the current position; nothing happens when no pages exist.
		if (mStoryLayout.getChildCount() > 0) {
			int currentScreen = mStoryLayout.getCurrentScreen();
			mStoryLayout.removeAllViews();
			mStoryLayout.setCurrentScreen(currentScreen);
		}
	}

	@Override
    protected Dialog onCreateDialog(int id) {
    	LayoutInflater factory = LayoutInflater.from(this);
		View view = mStoryLayout.getCurrentScreenView();
    	// Only a StoryView on screen yields a dialog; the caption is the content of the story's
    	// first image enclosure, or empty when there is none, and any other case returns null.
    	if (view instanceof StoryView) {
	    	StoryView storyView = (StoryView)view;
    		final Story item = storyView.getNewsItem();
    		
    		switch (id) {
    		case DIALOG_CAPTION :
                { 	
    				
    				String caption = "";
    				Enclosure imgEnclosure = item.getFirstImage();
    				if (imgEnclosure != null) {
    					caption = imgEnclosure.getContent();
    				}

    				View textEntryView = factory.inflate(R.layout.simple_white_text, null);
    				TextView tView = (TextView)textEntryView.findViewById(R.id.simple_text);
    				tView.setText(caption);
    				
                    return new AlertDialog.Builder(ItemViewerActivity.this)
                        .setTitle(item.getTitle())
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                }
    		}
    	}
        return null;
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Every context action applies only when the current page is a StoryView, and the item is
		// passed on to the superclass in all cases.
		View view = mStoryLayout.getCurrentScreenView();
    	if (view instanceof StoryView) {
	    	StoryView storyView = (StoryView)view;
			switch (item.getItemId()) {
			case R.id.slide_show:
				ContentUtils.viewFullImages(ItemViewerActivity.this, storyView.getNewsItem(), mItemDetailAdapter);
				break;
			case R.id.zoom_image:
				storyView.handleZoomImage();
				break;
			case R.id.view_caption:
				showDialog(DIALOG_CAPTION);
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onLayoutClicked() {
	}

	@Override
	public void onFinishedScroll(View v) {
		Diagnostics.d(TAG, "onFinishedScroll"); 
    	
		if (v instanceof ItemView) {
			ItemView sView = (ItemView)v;
			LinearLayout listLayout = (LinearLayout) findViewById(R.id.story_position_container);
			if (listLayout != null) {
				int count = mItemDetailAdapter.getCount();
				// With more than one story, the position indicator shows the page index out of the
				// count; with one story or none, the container is hidden and its height set to 0
				// so it takes no space.
				if (count > 1)
					Utils.setProgressBar(listLayout, sView.getStoryIdx(), count, this);
				else {
					listLayout.setVisibility(View.INVISIBLE);
					ViewGroup.LayoutParams params = listLayout.getLayoutParams();
					params.height = 0;
					listLayout.setLayoutParams(params);
				}
			}
			// The visible story becomes the remembered one, which onStart and the data listener
			// use to find this page again.
			Story item = sView.getNewsItem();
			if (item != null)
				mStoryID = item.Id;
			// A position given by the intent follows the visible page as well, so a restart or a
			// recreation shows this page rather than the one first asked for.
			if (getIntent().hasExtra("ITEMPOSITION"))
				getIntent().putExtra("ITEMPOSITION", mStoryLayout.getCurrentScreen());
	    	
			setupNavigatorButtons(sView);
			adjustButtonBar(sView);
			
			// call on finished detail behavior
			sView.requestItemDetails();
			sView.onFinishedScroll();
			
			adjustFixedAds();	// update ads for current view
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check for back key or double back key
		boolean bResult = false;
		// Widget launches only. Example: mLastPress is -1 and a press at 1000 ms gives 1001 ≥ 500,
		// so the list screen opens and the press is consumed; another press at 1300 ms gives 300 <
		// 500 and goes to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (mAppWidgetId > 0)) {

			long currentPress = System.currentTimeMillis();
			if ((currentPress - mLastPress) < BACK_THRESHOLD) {
				bResult = super.onKeyDown(keyCode, event);
			}
			else {
				mLastPress = currentPress;

				Intent intent = null;
				Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(mBookmarkId); 
				
				if (bookmark != null) {
					int navigator_layout = AppSettings.getInstance().navigator_layout();
					// Navigator layouts 7 and 8 open ContentSubActivity on the bookmark's
					// container; any other layout opens ContentListActivity after storing the tab
					// and bookmark it should show.
					if ((navigator_layout == 7) ||
						(navigator_layout == 8)) {
						intent = new Intent(this, ContentSubActivity.class);
						intent.putExtra("BOOKMARKID", bookmark.containerId);
						intent.putExtra("NAVIGATOR", bookmark.navigator_layout());
						intent.putExtra("SUBNAVIGATOR", false);
					}
					else {
						intent = new Intent(this, ContentListActivity.class);
						// notifies list activity to open to the correct tab
						if (bookmark.containerId.equals("G000")) {
							AppSettings.getInstance().setTopTab(mBookmarkId);
							AppSettings.getInstance().setTopBookmark("");
						}
						else {
							AppSettings.getInstance().setTopTab(bookmark.containerId);
							AppSettings.getInstance().setTopBookmark(mBookmarkId);
						}
					}
				}
				
				// An unknown bookmark starts nothing, but the activity still finishes and the key
				// is still consumed.
				if (intent != null)
					startActivity(intent);
				finish();
				bResult = true;
			}
		}
		else
			bResult = super.onKeyDown(keyCode, event);
		
		return bResult;
	}

	public void adjustButtonBar(ItemView sView) {
		// inflate layout based on specific item, if view changed as result of
		// swipe, then need to remove buttons that are no longer needed
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.action_bar_internal);
		// Cleared on every call so that buttons from the previous page never stay after a swipe.
		linearLayout.removeAllViews();
		
		int buttonBarLayout = sView.getButtonBarContentId();
		boolean visible = false;
		
		// A layout id of 0 or less means the page has no button bar; the bar is shown only if at
		// least one inflated child is still visible after the view updates them, otherwise it is
		// GONE.
		if (buttonBarLayout > 0) {
			// inflate layout associated with current item
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			factory.inflate(buttonBarLayout, linearLayout, true);

			// update button visibility based on current settings
			sView.updateButtonBarButtons(linearLayout);
			
			int count = linearLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				View button = linearLayout.getChildAt(i);
				if ((button != null) && (button.getVisibility() == View.VISIBLE))
					visible = true;
			}
		}

		linearLayout.setVisibility((visible) ? View.VISIBLE : View.GONE);
	}

	protected void adjustFixedAds() {
		Diagnostics.d(TAG, "adjustFixedAds");
		// The top and bottom ads are each rebuilt only when configuration enables them, both keyed
		// by the current bookmark id.
		if (Configuration.ads_show_top_fixed())
			adjustFixedAd(mBookmarkId, findViewById(R.id.ad_layout_top));

		if (Configuration.ads_show_bottom())
    		adjustFixedAd(mBookmarkId, findViewById(R.id.ad_layout_bottom));
	}
	
	protected void adjustFixedAd(String bookmarkId, View adLayout) {
		if (adLayout != null) {
    		// The view found for the ad slot is cast to AdView, and a close button is attached
    		// when the layout has one.
    		AdView adView = (AdView)adLayout;
    		adView.createAdView(bookmarkId, "");

    		View closeBtn = findViewById(R.id.close_ad);
    		if (closeBtn != null)
    			adView.setCloseButtonView(closeBtn);
    	}		
	}

	/**
	 * Registered in onStart for custom stories and in onActivityResult after a subscription; it
	 * unregisters itself on the first notification, so it fires once per registration.
	 */
	class LocalDataChangedListener extends DataChangedListener {
		@Override
		public void onChanged() {
			// The rebuild is posted to mHandler rather than run inside the observer callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");
					// if we weren't premium subscriber before, but now are start from beginning
					if (!mPremiumSubscribed && AppSettings.getInstance().getAuthWL().equals("1")) {
						mItemDetailAdapter = null;
					}
					ItemsDataCache.getInstance().unregisterDataSetObserver(mDataChangeListener);
					createDetailAdapter();
					// The screen closes when no stories remain or the remembered story is gone;
					// otherwise it jumps to that story's new position and refreshes the nav
					// buttons and page state.
					if (mItemDetailAdapter.getCount() == 0)
						finish();
					else {
						Story sItem = mBookmarkItem.getItem(mStoryID);
						if (sItem != null) {
							int position = mItemDetailAdapter.getItemPosition(sItem);
							mStoryLayout.setCurrentScreen(position);
							setupNavigatorButtons(mStoryLayout.getCurrentScreenView());
							onFinishedScroll(mStoryLayout.getCurrentScreenView());
						}
						else
							finish();
					}
				}
			});
		}
	}
}
