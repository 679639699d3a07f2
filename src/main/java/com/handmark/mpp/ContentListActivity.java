/*
 * Hosts a navigator, a sliding drawer panel and a paged content layout, choosing one of several
 * activity layouts from a navigator option. The constructor and onCreate both resolve that layout;
 * onCreate then wires the navigator, panel, drawer and buttons, and onStart registers a data
 * observer and either builds or refreshes the content adapter. Navigator group and tab changes,
 * drawer clicks and finished page scrolls all lead to the same places: the top bookmark read from
 * AppSettings and set through ItemsDataCache, the navigator's top group, and the pager's current
 * screen. Data-change notifications are posted to mHandler, where they either rebuild everything
 * or refresh each page's adapter.
 */
package com.handmark.mpp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.ui.BounceInterpolator;
import com.handmark.mpp.ui.EasingType;
import com.handmark.mpp.ui.SlidingPanel;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ContentAdapter;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.DrawerAdapter;
import com.handmark.mpp.widget.DrawerView;
import com.handmark.mpp.widget.IContentLayout;
import com.handmark.mpp.widget.NavigatorAdapter;
import com.handmark.mpp.widget.NavigatorLayout;

import java.net.HttpURLConnection;
import java.util.Date;

/**
 * Implements ViewChangeListener so the pager reports settled pages through onFinishedScroll, and
 * GroupChanged so the navigator, which registers this activity in onCreate, reports tab and group
 * changes.
 */
public class ContentListActivity extends BaseItemListActivity implements ContentViewGroup.ViewChangeListener,
		GroupChanged {
    
    private static final String TAG = "mpp:ContentListActivity";
    /**
     * One observer instance, so the object registered in onStart is the same one onDestroy
     * unregisters.
     */
    private final LocalDataChangedListener mDataChangeListener = new LocalDataChangedListener();
    protected DrawerView mDrawerView = null;
    protected SlidingPanel mPanel = null;

	/*******************************************************************************
	 * Constructor
	 */
	public ContentListActivity() {
		super();
		// No Intent is available yet, so the layout comes from the stored setting; onCreate may
		// replace it with the NAVIGATOR extra.
		mNavigatorOption = AppSettings.getInstance().navigator_layout();
		setActivityLayoutId(getNavigatorLayoutId(mNavigatorOption));
	}

	/**
	 * Options 1 through 9 map to their own layouts; any other value, such as 0 or 10, falls back
	 * to layout 4, the same as option 4.
	 */
	private int getNavigatorLayoutId(int navigatorOption) {
		int navigatorLayoutId = R.layout.content_list_activity4;

		switch (navigatorOption) {
		case 1:
			navigatorLayoutId = R.layout.content_list_activity1;
			break;
		case 2:
			navigatorLayoutId = R.layout.content_list_activity2;
			break;
		case 3:
			navigatorLayoutId = R.layout.content_list_activity3;
			break;
		case 4:
			navigatorLayoutId = R.layout.content_list_activity4;
			break;
		case 5:
			navigatorLayoutId = R.layout.content_list_activity5;
			break;
		case 6:
			navigatorLayoutId = R.layout.content_list_activity6;
			break;
		case 7:
			navigatorLayoutId = R.layout.content_list_activity7;
			break;
		case 8:
			navigatorLayoutId = R.layout.content_list_activity8;
			break;
		case 9:
			navigatorLayoutId = R.layout.content_list_activity9;
			break;
		}
		return navigatorLayoutId;
	}
	
	/*******************************************************************************
	 * Activity Lifecycle
	 ******************************************************************************/
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The Intent extra overrides the stored setting, so the layout id is recomputed here,
		// before super.onCreate, in case the two differ.
		mNavigatorOption = getIntent().getIntExtra("NAVIGATOR", mNavigatorOption);
		mNoOptionsMenu = getIntent().getBooleanExtra("extra_nooptionmenu", false);

		setActivityLayoutId(getNavigatorLayoutId(mNavigatorOption));

		super.onCreate(savedInstanceState);

		CustomDataManager.getInstance().initializeHandlers();

		// A non-empty saved top tab means the activity is being restored: the navigator then skips
		// its default attributes and the shade reopens if it was open. On a fresh start both flags
		// stay false.
		boolean bIgnoreDefaults = false;
		boolean bShadeOpen = false;

		if (savedInstanceState != null) {
			String value = savedInstanceState.getString("extra_topbookmark");
			if (value != null && value.length() > 0) {
				bIgnoreDefaults = true;
			}
			bShadeOpen = savedInstanceState.getBoolean("extra_shadepos");
		}

		mNavigator = (NavigatorLayout) findViewById(R.id.navigator);
		if (mNavigator != null) {
			if (bIgnoreDefaults) {
				mNavigator.ignoreDefaultAttributes();
			}
			mNavigator.addNotifyListener(this);
			// The navigator starts from the saved state plus the BOOKMARKID extra, or an empty id
			// when that extra is absent.
			mNavigator.onCreate(savedInstanceState, isSubNavigator(), getDefaultBookmark(getIntent()));
		}

		mPanel = (SlidingPanel) findViewById(R.id.sliding_panel);
		if (mPanel != null) {

			// Sub-navigator screens hide the sliding panel entirely.
			if (isSubNavigator()) {
				mPanel.setVisibility(View.GONE);
			}

			if (bShadeOpen) {
				// Restores the shade position that onSaveInstanceState stored under
				// extra_shadepos.
				mPanel.setOpen(true, false);
			}
			mPanel.setInterpolator(new BounceInterpolator(EasingType.Type.OUT));

		}

		mDrawerView = (DrawerView) findViewById(R.id.category_list);
		if (mDrawerView != null) {
			mDrawerView.setOnItemClickListener(drawerOnClickListener);
		}

		Button moreCategories = (Button) findViewById(R.id.more_categories);
		if (moreCategories != null) {
			moreCategories.setOnClickListener(onClickMoreCategories);
		}
		
		View bottomBar = findViewById(R.id.bottom_bar);
		// The bottom bar is kept only when the app is browseable.
		if ((bottomBar != null) && (!AppSettings.getInstance().getIsBrowseable())) {
			bottomBar.setVisibility(View.GONE);
		}

		mContentLayout = (ContentViewGroup) findViewById(R.id.content_layout);

		GroupDataCache.getInstance().resetNotifications();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The caches and the observer are bound again on every start, and onDestroy undoes the
		// registration.
		mSettings = AppSettings.getInstance();
		mItemsCache = ItemsDataCache.getInstance();
		mItemsCache.registerDataSetObserver(mDataChangeListener);

		// The first start builds the adapter. Later starts keep the existing adapter and only
		// reinitialize the visible page's adapter and the status text.
		if (mContentAdapter == null) {

			onCreateContentAdapter();
		} else {
			IContentLayout layout = getContentView();
			ContentLayoutAdapter adapter = null;

			if (layout != null) {
				adapter = layout.getAdapter();
			}

			if (adapter != null) {
				adapter.initAdapter();
				adapter.notifyDataSetChanged();
				updateStatusText();
			}
		}

		// Both prompts can be requested in one start, and showDialog builds each through
		// onCreateDialog. When an upgrade exists, only one upgrade dialog is shown, and a required
		// upgrade takes priority over the optional one.
		if (AppSettings.getInstance().showRateIt()) {
			showDialog(DIALOG_RATEAPP);
		}
		
		if (Configuration.upgrade_exists()) {
			if (Configuration.isRequiredUpgrade())
				showDialog(DIALOG_REQUIREDUPGRADE);
			else
				showDialog(DIALOG_OPTIONALUPGRADE);
		}
	}

	@Override
	protected void onResume() {
		if (mNavigator != null) {
			mNavigator.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mNavigator != null) {
			mNavigator.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		ContentUtils.pauseAudio();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        ItemsDataCache.SaveToCache();
        
		if (null != mItemsCache) {
			mItemsCache.unregisterDataSetObserver(mDataChangeListener);
		}
		
		if (null != mContentLayout) {
			mContentLayout.removeAllViews();
		}

		mContentAdapter = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != mPanel) {
			outState.putBoolean("extra_shadepos", mPanel.isOpen());
		}
		// onCreate checks this saved top tab to tell a restore from a fresh start.
		outState.putString("extra_topbookmark", AppSettings.getInstance().getTopTab());
		outState.putString("extra_subbookmark", AppSettings.getInstance().getTopBookmark());
	}
	
	/**
	 * Builds the rate dialog and the two upgrade dialogs requested from onStart; any other id
	 * yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater factory;
		View textEntryView;
		
		switch (id) {
		case DIALOG_RATEAPP:
			factory = LayoutInflater.from(this);
            textEntryView = factory.inflate(R.layout.simple_white_text, null);
            ((TextView)textEntryView.findViewById(R.id.simple_text)).setText(R.string.rateit_message);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.rateit_title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(textEntryView)
			.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Utils.rateApp(ContentListActivity.this);
	            	dialog.dismiss();
	            }
	        })
	        .setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
	            }
	        })
	        .create();
			break;
		case DIALOG_REQUIREDUPGRADE:
	        factory = LayoutInflater.from(this);
	        // The upgrade story supplies the message; without one, the generic update_available
	        // text is shown.
	        Story upgradeItem = ItemsDataCache.getInstance().getUpgradeItem();
            textEntryView = factory.inflate(R.layout.simple_white_text, null);
            TextView tView = (TextView)textEntryView.findViewById(R.id.simple_text);
            if (upgradeItem != null)
            	tView.setText(upgradeItem.getStoryText());
            else
            	tView.setText(R.string.update_available);
            
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.update_req_title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(textEntryView)
			.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Accepting opens the upgrade story in the browser, clears the root token and
					// the cached group tokens, and finishes the activity. Choosing Exit also
					// finishes, so a required upgrade never leaves the screen running.
					ContentUtils.openInBrowser(ContentListActivity.this, upgradeItem);
					AppSettings.getInstance().setRootToken("");
					GroupDataCache.getInstance().clearTokens();
					dialog.dismiss();
					ContentListActivity.this.finish();
	            }
	        })
	        .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		dialog.dismiss();
	        		ContentListActivity.this.finish();
	            }
	        })
	        .create();
			break;
		case DIALOG_OPTIONALUPGRADE:
	        factory = LayoutInflater.from(this);
	        // Same flow as the required upgrade, except that Later only dismisses the dialog and
	        // the activity keeps running.
	        Story upgradeItem2 = ItemsDataCache.getInstance().getUpgradeItem();
            textEntryView = factory.inflate(R.layout.simple_white_text, null);
            TextView tView2 = (TextView)textEntryView.findViewById(R.id.simple_text);
            if (upgradeItem2 != null)
            	tView2.setText(upgradeItem2.getStoryText());
            else
            	tView2.setText(R.string.update_available);
            
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.update_avail_title)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(textEntryView)
			.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ContentUtils.openInBrowser(ContentListActivity.this, upgradeItem2);
					AppSettings.getInstance().setRootToken("");
					GroupDataCache.getInstance().clearTokens();
					dialog.dismiss();
					ContentListActivity.this.finish();
	            }
	        })
	        .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	            	dialog.dismiss();
	            }
	        })
	        .create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	
	/**
	 * A drawer click toggles the panel without animation. If the item is a Bookmark with a
	 * non-empty Id, that group also becomes the navigator's top group; other item types only
	 * toggle the panel.
	 */
	AdapterView.OnItemClickListener drawerOnClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mDrawerView != null) {
				DrawerAdapter adapter = mDrawerView.getAdapter();
				Object item = adapter.getItem(position);

				if (mPanel != null) {
					mPanel.setOpen(!mPanel.isOpen(), false);
				}

				if (item != null) {
					String groupId = "";
					if (item instanceof Bookmark) {
						groupId = ((Bookmark) item).Id;
					}

					if (mNavigator != null && !groupId.equals("")) {
						mNavigator.setTopGroup(groupId);
					}
				}
			}
		}

	};

	/**
	 * Closes the shade without animation, then launches BrowseActivity.
	 */
	View.OnClickListener onClickMoreCategories = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (null != mPanel) {
				mPanel.setOpen(false, false);
			}
			Intent intent = new Intent(ContentListActivity.this, BrowseActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * No view work is done in onChanged itself; each branch posts a Runnable to mHandler.
	 */
	class LocalDataChangedListener extends DataChangedListener {
		public void onChanged() {
			Diagnostics.d(TAG, "DATA CHANGED NOTIFICATION!");

			// Read when the notification arrives and captured as final for the posted rebuild.
			final boolean bIgnoreDefaults = GroupDataCache.getInstance().isIgnoreDefaultsSet();
			
			// A structural change rebuilds the navigator and the content adapter; any other change
			// only refreshes the existing page adapters.
			if (GroupDataCache.getInstance().isStructureModified()) {
				mHandler.post(new Runnable() {
					public void run() {
						Diagnostics.d(TAG, " -- Complex update.  Refreshing everything.");
						Diagnostics.i(TAG, " == isSubNavigator = " + isSubNavigator());
						if (null != mNavigator) {
							NavigatorAdapter adapter = mNavigator.getAdapter();
							// If the group cache no longer has the navigator's bookmark, the
							// screen closes instead of rebuilding.
							if (adapter != null && GroupDataCache.getInstance().getBookmarkById(adapter.getBookmarkId()) == null) {
								Diagnostics.d(TAG, " -- bookmark for nav is gone, bye bye");
								finish();
								return;
							}
							if (bIgnoreDefaults) {
								mNavigator.ignoreDefaultAttributes();
							}
							// Rebuilds with no saved state and a null Intent, so the base
							// getDefaultBookmark returns an empty id, while a subclass override
							// can still supply its own bookmark.
							mNavigator.onCreate(null, isSubNavigator(), getDefaultBookmark(null));
						}
						onCreateContentAdapter();
					}
				});
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Diagnostics.d(TAG, " -- Simple update.  Refreshing adpater.");

						// Walks every child page, not just the current one, so off-screen pages
						// refresh too; children that are not IContentLayout are skipped.
						int count = 0;
						if (null != mContentLayout) {
							count = mContentLayout.getChildCount();
						}

						for (int i = 0; i < count; i++) {
							View v = mContentLayout.getChildAt(i);
							if (v instanceof IContentLayout) {
								IContentLayout layout = (IContentLayout) v;
								ContentLayoutAdapter adapter = layout.getAdapter();
								if (adapter != null) {
									Diagnostics.d(TAG, " -- update ContentLayoutAdapter");
									// The page is redrawn only when refreshItemAdapter reports a
									// change; a false result leaves the page as it was.
									if (adapter.refreshItemAdapter()) {
										adapter.notifyDataSetChanged();
									} else {
										Diagnostics.d(TAG, " -- adapter did not change (0 items)");
									}
								}
							}
						}
					}
				});
			}
		}

	};

	@Override
	public void onTabChanged(String topBookmarkId) {
		Diagnostics.d(TAG, "onTabChanged " + topBookmarkId);
		
		if (mItemsCache != null) {
			mItemsCache.setTopTab(topBookmarkId, false);
		}
		
		if (mContentLayout != null) {
			mContentLayout.removeAllViews();
		}

		if (mContentAdapter != null) {
			mContentAdapter.updateAvailableItems();
			mContentAdapter.notifyOnChanged();
		}
	}
	
	/**
	 * Always false here; ContentSubActivity overrides it with its SUBNAVIGATOR extra.
	 */
	protected boolean isSubNavigator() {
		return false;
	}

	/**
	 * Returns the BOOKMARKID extra, or an empty string when the intent is null or the extra is
	 * missing or empty; the data-change rebuild passes null.
	 */
	protected String getDefaultBookmark(Intent intent) {
		String bookmarkId = "";
		if (intent != null) {
			String id = intent.getStringExtra("BOOKMARKID");
			if (id != null && id.length() > 0) {
				bookmarkId = id;
			}
		}
		return bookmarkId;
	}
	
	/**
	 * The stored top bookmark seeds initializeTopGroup. If it was empty, it is read again
	 * afterwards, so the starting screen uses whatever top bookmark is stored once the navigator
	 * has initialized.
	 */
	protected void onCreateContentAdapter() {

		if (null != mNavigator) {

			String bookmarkId = AppSettings.getInstance().getTopBookmark();

			mNavigator.initializeTopGroup(bookmarkId);
			if (bookmarkId.length() == 0) {
				bookmarkId = AppSettings.getInstance().getTopBookmark();
			}

			NavigatorAdapter adapter = mNavigator.getAdapter();
			if (null != adapter) {
				mContentAdapter = new ContentAdapter(this, adapter);
				mContentLayout.setViewChangeListener(this);
				mContentLayout.setAdapter(mContentAdapter);
				mContentLayout.setCurrentScreen(mContentAdapter.getCategoryIndex(bookmarkId));
			}

			if (null != mDrawerView) {
				mDrawerView.init(mNavigator.getAdapter());
			}

			// Re-expands the remembered group; a negative position means no group is remembered.
			if (getGroupPosition() >= 0) {
				expandGroup();
			}
			
			updateStatusText();
		}
	}

	@Override
	public void onFinishedScroll(View v) {
		Diagnostics.i(TAG, "onFinishedScroll");
		ContentLayoutAdapter adapter = null;

		if (v instanceof IContentLayout) {
			adapter = ((IContentLayout) v).getAdapter();
		}

		if (adapter != null) {
			// Must run before setTopBookmark below, so the tag still names the group being left.
			ItemsDataCache.getInstance().removeImageRequestsWithTag(AppSettings.getInstance().getTopBookmark());
			setGroupPosition(adapter.getCurrentItemPos());

			String groupId = adapter.getContentId();
			if (groupId != null && !groupId.equals(AppSettings.getInstance().getTopBookmark())) {
				mItemsCache.setTopBookmark(groupId, false);

				if (null != mNavigator) {
					mNavigator.setTopGroup(groupId);
				}
			}
		}
	}

	@Override
	public void onLayoutClicked() {
	}

	@Override
	protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {

		// Nav buttons are enabled only when the stored setting is layout 7. There, share is always
		// on, and home and refresh are on only when this screen's own option, possibly taken from
		// the intent, is not 7. Every other button, and every button under other layouts, is
		// disabled.
		if (AppSettings.getInstance().navigator_layout() == 7) {
			switch (navButtonId) {
			case R.id.nav_home:
				return mNavigatorOption != 7;
			case R.id.nav_refresh:
				return mNavigatorOption != 7;
			case R.id.nav_share:
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected void onClickNavButtonRefresh() {
		Diagnostics.d(TAG, "onClickNavButtonRefresh");
		getMoreStories("");
	}
	
	@Override
	public void onGroupChanged(String groupId) {
		Diagnostics.d(TAG, "onGroupChanged " + groupId);		
		
		// Drops pending image requests tagged with the outgoing top bookmark before it changes.
		ItemsDataCache.getInstance().removeImageRequestsWithTag(AppSettings.getInstance().getTopBookmark());		

		// NOTE:  nav id is NOT updated if a subnavigator
		if (!isSubNavigator()) {
			if (null != mItemsCache) {
				mItemsCache.setTopBookmark(groupId, false);
			}
		}
		
		if (null != mContentAdapter) {
			// Moves the pager to the new group's page first, so the page returned by
			// getContentView below is the new one that receives the ads.
			int contentScreen = mContentAdapter.getCategoryIndex(groupId);
			mContentLayout.setCurrentScreen(contentScreen);
		}

        IContentLayout layout = getContentView();
        if (layout != null) {
            ContentLayoutAdapter adapter = layout.getAdapter();
            if (adapter != null) {
                adapter.insertAds();
            }
            adjustFixedAds(groupId);
        }
		
		// Update stale flag when group changed
		ItemsDataCache.getInstance().addListView(groupId);
		// Runs only after the group has been registered through addListView.
		onCheckStaleData();
		
		updateStatusText();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open shade with animation, but only when the shade has settled. While it
		// is moving, or when it is closed, Back takes the default handling.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && mPanel != null && mPanel.isOpen()
				&& mPanel.getState() == SlidingPanel.State.READY) {
			mPanel.setOpen(false, true);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 resets and redraws the current page's adapter. Request 3 with RESULT_OK asks
		// CustomDataManager to update the returned attribute, ignoring a missing or empty one;
		// other results are ignored.
		if (requestCode == 1) {
			View view = mContentLayout.getCurrentScreenView();
			if (view != null && view instanceof IContentLayout) {
				IContentLayout layout = (IContentLayout) view;

				layout.getAdapter().notifyDataSetInvalidated();
				layout.getAdapter().initAdapter();
				layout.invalidateViews();
			}
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			String attribute = data.getStringExtra("extra_attribute");
			if (attribute != null && attribute.length() > 0) {
				CustomDataManager.getInstance().requestDataUpdate(attribute, this);
			}
		}
	}
	
	@Override
	protected String onGetLastUpdatedText() {

        IContentLayout layout = getContentView();

        if (layout != null) {
            ContentLayoutAdapter adapter = layout.getAdapter();
            if (null != adapter) {
            	String bookmarkid = adapter.getItemsBookmark();
            	BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkid);
            	if ((bItem != null) && (0 != bItem.getLastUpdated())) {
            		Date dt = new Date(bItem.getLastUpdated());
            		String time = Utils.formatTime(this, dt);
            		String fmt = getResources().getString(R.string.last_updated_fmt);
            		return String.format(fmt, time);
            	}
            }
        }
		return "";
	}
	

	@Override
	public IContentLayout getContentView() {
		if (null != mContentLayout) {
            View view = mContentLayout.getCurrentScreenView();
            if (view instanceof  IContentLayout) {
                return (IContentLayout) view;
            }
		}
		return null;
	}

    @Override
    public void onFinishedProgress(MppServerBase server, final int completionCode) {
        final int id = server.getCallId();
        runOnUiThread(new Runnable() {
            public void run() {
                mUpdateInProgress = false;
                Diagnostics.d(TAG, "onFinishedProgres:" + id);
                hideProgress();
                if (completionCode == HttpURLConnection.HTTP_UNAVAILABLE) { // network error
                    Toast.makeText(ContentListActivity.this, R.string.networkunavailable, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
