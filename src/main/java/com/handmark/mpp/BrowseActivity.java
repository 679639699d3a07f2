/*
 * Shows a catalog tree in a list and lets the user add or remove feeds and bookmarks through
 * server calls, each run on its own thread. onStart starts an MppBrowser fetch. Its result arrives
 * in onFinishedProgress, which stores the catalog cache and posts runnables to mHandler. Those
 * runnables splice the user's MyFeeds bookmark into the catalog root, refresh the adapter and
 * close the progress dialog that AddFeed and RemoveFeed open.
 */
package com.handmark.mpp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.server.MppRSSBookmarkDelete;
import com.handmark.mpp.server.MppRSSFeedAdd;
import com.handmark.mpp.server.MppRSSFeedDelete;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.widget.BrowseAdapter;
import com.handmark.mpp.widget.ContentWrapper;

import java.net.HttpURLConnection;

public class BrowseActivity extends BaseActivity implements ISupportProgress
{
	private BrowseAdapter mAdapter;
	/**
	 * Null until the MppBrowser call finishes; the click handler, AddFeed and RemoveFeed
	 * dereference it without a check.
	 */
	private GroupDataCache mCatalogCache = null;
	private ProgressDialog mProgressDialog;
	private Bookmark mMyFeedsBookmark = null;
	/**
	 * Set by AddFeed(ContentWrapper) for the no-argument AddFeed and never cleared, so a later
	 * AddFeed() sends the same link again.
	 */
	private Feed feedToAdd = null;

	public BrowseActivity()
	{
		super();
		setActivityLayoutId(R.layout.browse_activity);
	}

	@Override
	public void onCommandCompleted(ISupportSupercall sc)
	{

	}

	@Override
	public void onCommandError(ISupportSupercall sc)
	{

	}

	@Override
	protected void onHandleCheckStaleData()
	{
	}

	@Override
	public void onAccountError(MppServerBase ps)
	{

	}

	/**
	 * Posted when settings say the catalog is not browseable; it closes the activity after the
	 * toast.
	 */
	private final Runnable mNoContentAvailable = new Runnable()
	{
		public void run()
		{
			Toast.makeText(BrowseActivity.this, R.string.no_catalog_available, Toast.LENGTH_LONG).show();
			BrowseActivity.this.finish();
		}
	};

	@Override
	public void onStartProgress(MppServerBase ps)
	{
		// Progress callbacks can come from the worker thread, so showProgress is moved onto the UI
		// thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showProgress();
			}
		});
	}

	/**
	 * Runs after any add or delete call and on every resume, so the open feed group shows the
	 * latest membership.
	 */
	private final Runnable mUpdateAdapter = new Runnable()
	{
		public void run()
		{
			// Update MyFeeds
			initMyFeeds();

			if (mAdapter != null)
			{
				int count = mAdapter.getCount();
				for (int i = 0; i < count; i++)
				{
					ContentWrapper cItem = (ContentWrapper) mAdapter.getItem(i);
					// Only the first expanded "[feed]" row is rebuilt; the break also stops the
					// loop after positions shift. For example, a level-1 row at index 3 has its
					// children removed and reinserted from index 4 at level 2.
					if ((cItem.Expanded) && cItem.Attrs.equals("[feed]"))
					{
						// A group missing from the catalog is looked up in the shared cache, and
						// is shown empty if neither cache has it.
						Bookmark group = mCatalogCache.getBookmarkById(cItem.Id);
						String content = "";
						if (group == null)
						{
							group = GroupDataCache.getInstance().getBookmarkById(cItem.Id);
						}
						if (group != null)
						{
							content = group.getContent();
						}
						mAdapter.removeContentAtPosition(i + 1, cItem.Level + 1);
						mAdapter.insertContentAtPosition(content, i + 1, cItem.Level + 1, cItem);
						break;
					}
				}
				mAdapter.onChanged();

			}
			// Called even when no dialog was opened; dismissProgressDialog tolerates a null
			// dialog.
			dismissProgressDialog();
		}
	};

	private final Runnable mSetContentToAdapter = new Runnable()
	{
		public void run()
		{
			// Merge MyFeeds into the catalog
			initMyFeeds();
			if (mAdapter != null)
				mAdapter.setContent(mCatalogCache);
			dismissProgressDialog();
		}
	};

	private void setFeedToAdd(Feed feed)
	{
		feedToAdd = feed;
	}

	// Replace the first feed bookmark under the catalog root with MyFeeds, or add MyFeeds if there is none
	private void initMyFeeds()
	{
		mMyFeedsBookmark = GroupDataCache.getInstance().getMyFeedsBookmark();
		if (mMyFeedsBookmark != null && mCatalogCache != null)
		{
			Bookmark rootBookmark = mCatalogCache.getBookmarkById("G000");
			if (rootBookmark != null)
			{
				// Root content is a comma-separated list of child ids; each is looked up, and
				// every listed id must exist in the cache.
				String[] bmarks = rootBookmark.getContent().split(",");
				boolean bReplaced = false;
				for (String id : bmarks)
				{
					Bookmark bmark = mCatalogCache.getBookmarkById(id);
					if (bmark.isFeed())
					{
						// The cache and the root list are changed together, so the root names only
						// ids the cache holds.
						mCatalogCache.removeBookmark(id);
						mCatalogCache.addBookmark(mMyFeedsBookmark);
						rootBookmark.removeElement(id);
						rootBookmark.addElement(mMyFeedsBookmark.Id);
						bReplaced = true;
						break;
					}
				}
				if (!bReplaced)
				{
					mCatalogCache.addBookmark(mMyFeedsBookmark);
					rootBookmark.addElement(mMyFeedsBookmark.Id);
				}
			}
		}
	}

	@Override
	public void onFinishedProgress(MppServerBase ps, final int completionCode)
	{
		// Posted for every call id: a 503 code shows a network toast, and progress is hidden in
		// all cases.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (completionCode == HttpURLConnection.HTTP_UNAVAILABLE)
					Toast.makeText(BrowseActivity.this, R.string.networkunavailable, Toast.LENGTH_SHORT).show();
				hideProgress();

			}
		});
		// The cast assumes call id 304 only comes from an MppBrowser. mCatalogCache is set here on
		// the calling thread and read only by runnables posted afterwards.
		switch (ps.getCallId())
		{
			case SuperCallConstants.MppBrowser:
				mCatalogCache = ((MppBrowser) ps).getCatalogCache();
				if (AppSettings.getInstance().getIsBrowseable())
				{
					mHandler.post(mSetContentToAdapter);
				}
				else
				{
					mHandler.post(mNoContentAvailable);
				}
				break;
			case SuperCallConstants.MppRSSFeedAdd:
			case SuperCallConstants.MppRSSFeedDelete:
			case SuperCallConstants.MppRSSBookmarkAdd:
			case SuperCallConstants.MppRSSBookmarkDelete:
				// All four add and delete calls share the same refresh.
				mHandler.post(mUpdateAdapter);
				break;

		}
	}

	AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position, long id)
		{
			ContentWrapper cItem = null;
			Object item = mAdapter.getItem(position);
			// Rows that are not ContentWrapper items ignore clicks.
			if ((item == null) || !(item instanceof ContentWrapper))
				return;

			cItem = (ContentWrapper) item;

			switch (cItem.Type)
			{
				case Group:
					// Clicking a group toggles it. Collapsing removes rows from position + 1 at
					// the child level, and expanding inserts the group's comma content there.
					if (cItem.Expanded)
					{
						mAdapter.removeContentAtPosition(position + 1, cItem.Level + 1);
						cItem.Expanded = false;
					}
					else
					{
						String content = "";
						Bookmark group = mCatalogCache.getBookmarkById(cItem.Id);
						if (group == null)
						{
							group = GroupDataCache.getInstance().getBookmarkById(cItem.Id);
						}
						if (group != null)
						{
							content = group.getContent();
						}
						mAdapter.insertContentAtPosition(content, position + 1, cItem.Level + 1, cItem);
						cItem.Expanded = true;
					}
					break;
				case Custom:
					if (cItem.Id.equals("ActionAddFeed"))
					{
						Intent intent = new Intent(BrowseActivity.this, AddFeedActivity.class);
						// Assumes the catalog cache has a MyFeeds bookmark whenever the
						// "ActionAddFeed" row is shown.
						intent.putExtra("BOOKMARK_ID", mCatalogCache.getMyFeedsBookmark().Id);
						startActivity(intent);
					}
					break;
			}
		}
	};

	public void AddFeed(ContentWrapper item)
	{
		// Leaf rows are added as a bookmark by id with an empty prefix. Any other row is looked up
		// as a catalog feed and added by its link.
		if (item.Type == ContentWrapper.ItemType.Leaf)
		{
			MppRSSBookmarkAdd ps = new MppRSSBookmarkAdd(this, item.Id);
			ps.setPrefix("");
			new Thread(ps).start();
		}
		else
		{
			setFeedToAdd(mCatalogCache.getFeedById(item.Id));
			AddFeed();
		}
		// Shown in add mode after the thread starts. If no feed was found, no call starts and the
		// dialog closes only by cancel or a later refresh.
		showProgressDialog(0);
	}

	public void AddFeed()
	{
		if (feedToAdd != null)
		{
			MppRSSFeedAdd ps = new MppRSSFeedAdd(this, feedToAdd.Link);
			new Thread(ps).start();
		}
	}

	public void RemoveFeed(ContentWrapper item)
	{
		if (item.Type == ContentWrapper.ItemType.Leaf)
		{
			Bookmark bookmark = mCatalogCache.getBookmarkById(item.Id);
			// A category-only parent is skipped once, so the lookup uses the enclosing group's
			// label. The local bookmark is matched by labels, not by catalog id; with no parent in
			// the catalog, by its own label alone, as the list marks it.
			Bookmark parent = mCatalogCache.getBookmarkById(bookmark.containerId);
			if (parent != null && parent.isCatOnly())
			{
				parent = mCatalogCache.getBookmarkById(parent.containerId);
			}
			// Returns without a server call when no local bookmark matches, though the remove
			// dialog still opens.
			Bookmark localbookmark = GroupDataCache.getInstance().getBookmarkWithLabel(parent != null ? parent.Label : "", item.Label);
			if (localbookmark != null)
			{
				MppRSSBookmarkDelete ps = new MppRSSBookmarkDelete(this, localbookmark.Id);
				new Thread(ps).start();
			}
		}
		else
		{
			// Non-leaf rows are matched to the user's feed by link, not by id, and deleted with
			// its bookmark id.
			Feed feed = GroupDataCache.getInstance().getFeedByLink(item.Link);
			if (feed != null)
			{
				MppRSSFeedDelete ps = new MppRSSFeedDelete(this, feed.Id, feed.BookmarkId);
				new Thread(ps).start();
			}
		}
		showProgressDialog(1);
	}

	@Override
	protected void onStart()
	{
		{
			// Each start fetches the catalog again on a new thread.
			MppBrowser mb = new MppBrowser(this, true);
			new Thread(mb).start();
		}

		// A new adapter on each start, so the list is empty until the catalog fetch posts
		// mSetContentToAdapter.
		mAdapter = new BrowseAdapter(this);
		ListView vList = (ListView) findViewById(R.id.content);
		vList.setOnItemClickListener(mOnItemClick);
		vList.setAdapter(mAdapter);
		super.onStart();
	}

	@Override
	public void onResume()
	{
		// Posted rather than run directly, so it runs after any work already queued on mHandler.
		mHandler.post(mUpdateAdapter);
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cleared so runnables that run after destruction skip the adapter through their null
		// checks.
		mAdapter = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browse_options_menu, menu);

		MenuItem item = menu.findItem(R.id.add_feed);
		if (item != null)
		{
			Bookmark myFeeds = GroupDataCache.getInstance().getMyFeedsBookmark();

			// The add-feed item is shown only when MyFeeds is enabled and the user's MyFeeds
			// bookmark exists.
			item.setVisible(Configuration.isMyFeedsEnabled() && myFeeds != null);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.collapse_all:
				mAdapter.onCollapse();
				break;

			case R.id.add_feed:
				Intent intent = new Intent(this, AddFeedActivity.class);
				startActivity(intent);
				break;
		}

		// Handled items still pass to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		return false;
	}

	public ProgressDialog showProgressDialog(int addOrRemove)
	{
		int titleId = R.string.add_feed_title;
		int progressId = R.string.add_feed_progress;

		// Any value other than 1 uses the add strings.
		if (addOrRemove == 1)
		{
			titleId = R.string.remove_feed_title;
			progressId = R.string.remove_feed_progress;
		}

		// One dialog is created lazily and reused, with only its title and message changed per
		// call.
		if (mProgressDialog == null)
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			mProgressDialog = dialog;
		}
		mProgressDialog.setTitle(titleId);
		mProgressDialog.setMessage(getResources().getString(progressId));
		mProgressDialog.show();
		return mProgressDialog;
	}

	private void dismissProgressDialog()
	{
		try
		{
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
		}
		catch (IllegalArgumentException ex)
		{
		}
	}
}
