/*
 * Keeps the app's bookmark items as an ordered list plus an id map, behind a single lazily created
 * instance that rebuilds that list from a cache file on first use. It also counts per-bookmark
 * view statistics, keeps them in shared preferences, and renders them as URL-encoded query
 * parameters. A "boarding call" runs two background threads. A prepare thread queues stories that
 * still need their full text. A download thread first joins the prepare thread, then fetches each
 * queued story and reports progress to a Handler using the bc_ codes. Separately, up to five
 * worker threads drain a deduplicated queue of image-loading Runnables, and registered
 * DataSetObservers are told of changes through onChanged.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppContent;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements ISerializable for CacheFileTool; the stored form holds only bookmark ids, and each
 * BookmarkItem saves its own contents.
 */
public class ItemsDataCache implements ISerializable {
	/**
	 * Shared-preferences file for the view-count reports, kept apart from the FILENAME cache file.
	 */
	private final static String PREFS_NAME = "reports";
	private final static String TAG = "mpp:ItemsDataCache";
	/**
	 * Null until the first getInstance call; while it is null, SaveToCache saves only the
	 * enclosure cache.
	 */
	protected static ItemsDataCache _SingleInstance = null;
	private static final String FILENAME = "itemsdatacache.dat";

	// Statistics messages
	final static String TB0 = "&tb0=";
	/**
	 * getReports puts TB0 to TB4 before the five counter lists in the order list, abstract, full
	 * story, t3, photo, and TBN before the matching list of folder paths.
	 */
	final static String TB1 = "&tb1=";
	final static String TB2 = "&tb2=";
	final static String TB3 = "&tb3=";
	final static String TB4 = "&tb4=";
	final static String TBN = "&tbn=";

	/**
	 * Message what codes for the boarding-call Handler: bc_initialize, bc_nextcategory and
	 * bc_nextstory carry a BoardingCallState as obj, and the others carry null.
	 */
	public final static int bc_initialize = 0;
	public final static int bc_nextcategory = 1;
	public final static int bc_nextstory = 2;
	public final static int bc_complete = 3;
	public final static int bc_noitems = 4;
	public final static int bc_alreadyrunning = 5;
	public final static int bc_ready = 6;
	public final static int bc_unavailable = 7;

	/**
	 * Progress snapshot sent as Message.obj; the download thread reuses one instance for all its
	 * messages, so a receiver reading it late sees the newest counts.
	 */
	public class BoardingCallState {
		public BookmarkItem bItem = null;
		public int max_progress = 0;
		public int cur_progress = 0;
	}

	/**
	 * Created on the first registration; null means no observer has registered yet.
	 */
	private List<DataSetObserver> observers = null;


	/**
	 * Wraps a queued image Runnable with an optional tag, so removeImageRequestsWithTag can drop a
	 * group of pending requests.
	 */
	class ImageRequest {
		public Runnable mReq = null;
		public Object mTag = null;

		public ImageRequest(Runnable req) {
			mReq = req;
		}

		public ImageRequest(Runnable req, Object tag) {
			mReq = req;
			mTag = tag;
		}

		@Override
		public String toString() {
			// When a tag is present, it is appended directly with no separator.
			String str = mReq.toString();
			if (mTag != null) {
				str += mTag.toString();
			}
			return str;
		}
	}

	/**
	 * Main controller that manages the caching for all the bookmark headers.
	 */


	/**
	 * Single instance model
	 *
	 * @return the shared instance
	 */
	public static ItemsDataCache getInstance() {
		// The first caller creates the instance and loads it from the cache file; later calls
		// return the same object without reloading.
		if (_SingleInstance == null) {
			_SingleInstance = new ItemsDataCache();
			_SingleInstance.LoadFromCache();
		}
		return _SingleInstance;
	}

	// Stores all of the Bookmarks
	protected ArrayList<BookmarkItem> Items = new ArrayList<BookmarkItem>();

	// Maps ItemsID to the given BookmarkItem
	protected HashMap<String,BookmarkItem> ItemsMap = new HashMap<String,BookmarkItem>();

	/**
	 * View counters keyed by bookmark id, filled by loadReports and the add methods and written
	 * out by saveReports.
	 */
	protected HashMap<String,ReportItem> reportMap = new HashMap<String,ReportItem>();

	// Caching mechanism manager to control space taken/ priority
	protected CacheMonitor cacheMonitor = new CacheMonitor();

	// Current category that is in play
	protected BookmarkItem mCurrentBookmark = null;

	/**
	 * FIFO of stories to download: the prepare thread and retries append to the tail, and the
	 * download thread takes from the head.
	 */
	protected List<BoardingCallItem> boardingCallItems = new ArrayList<BoardingCallItem>();
	/**
	 * Receives progress messages; each request or start replaces it, stop and remove clear it, and
	 * every send checks it for null first.
	 */
	protected Handler boardingCallListener = null;
	/**
	 * Bookmark whose stories are being downloaded; it is saved when the download moves to another
	 * bookmark and again at the end.
	 */
	protected BookmarkItem bcNewsCategory = null;
	/**
	 * A finished thread left here is cleared by requestBoardingCall, which allows a new run.
	 */
	protected Thread activeBoardingCall = null;
	protected Thread activePrepare = null;

	/**
	 * Counts every insertion into the queue, retries included, so the maximum progress can grow
	 * while the download runs.
	 */
	protected int bc_totalstories = 0;
	protected int bc_currentstory = 0;
	/**
	 * The download loop checks this before each item; stopBoardingCall sets it, and so does a 503
	 * reply.
	 */
	protected boolean bc_interrupt = false;

	/**
	 * Once set, the flag stays set in this class, so every later notifyPossibleChanges call
	 * notifies the observers.
	 */
	public void setDirty() {
		iDirty = true;
	}

	/**
	 * Returns whatever the CacheFileTool load of FILENAME reports.
	 */
	protected boolean LoadFromCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME,
				Configuration.getApplicationContext(), false);
		return tool.Load(this);
	}

	/**
	 * External cache prep and call
	 * @return true if the cache was saved
	 */
	public static boolean SaveToCache() {
		// The enclosure cache is saved first, whether or not the singleton exists yet.
		Enclosure.SaveEnclosureCache();
		if (_SingleInstance != null)
			return _SingleInstance.InternalSaveToCache();
		return false;
	}

	/**
	 * Saves the cache only when it holds more than one item
	 *
	 * @return true if the cache was saved
	 */
	protected boolean InternalSaveToCache() {
		boolean bRet = false;
		Diagnostics.i(TAG, "InternalSaveToCache:" + FILENAME);
		// Needs at least two items; with zero or one item the cache counts as lost, the file is
		// left untouched, and false is returned.
		if (Items.size() > 1) {
			CacheFileTool tool = new CacheFileTool(FILENAME,
					Configuration.getApplicationContext(), false);
			bRet = tool.Save(this);
		} else {
			Diagnostics.w(TAG, "Cache is gone, recovering...");
		}

		return bRet;
	}


	/**
	 * Enforces the size and contents memory limits
	 */
	public void EnforceLimits(String protectedID) {
		cacheMonitor.EnforceLimits(protectedID);
	}

	/**
	 * saves the cache monitor state of all of the items that are cached in
	 * ItemsDataCache
	 */
	public void SaveCacheState() {
		cacheMonitor.SaveState();
	}

	/**
	 * Restores the cache monitor state of all of the items that are cached in
	 * ItemsDataCache to the state when SaveState() was called
	 */
	public void RestoreCacheState() {
		cacheMonitor.RestoreState();
	}

	/**
	 * Resets the last-updated time of every item, under the Items lock.
	 */
	public void markAllStale() {
		synchronized(Items) {
			int count = Items.size();
			for (int i=0; i<count; i++) {
				BookmarkItem item = Items.get(i);
				item.resetLastUpdated();
			}
		}
	}

	/**
	 * Loads the first bookmark flagged as an upgrade and returns its first story; returns null
	 * when no bookmark is flagged.
	 */
	public Story getUpgradeItem() {
		synchronized(Items) {
			for (BookmarkItem bItem : Items) {
				if (bItem.isUpgrade()) {
					bItem.LoadBookmarkItem(false);
					return bItem.getItem(0);
				}
			}
		}
		return null;
	}

	/**
	 * The lock covers only reading the reference; callers get the live list and must lock on it
	 * themselves while they iterate.
	 */
	public ArrayList<BookmarkItem> getAllBookmarkItems() {
		synchronized(Items) {
			return Items;
		}
	}

	/**
	 * Each id is followed by a comma, the last one included, so items A and B give "A,B,"; an
	 * empty cache gives "".
	 */
	public String getAllBookmarkItemsIds() {
		synchronized(Items) {
			StringBuilder bmarkIds = new StringBuilder();
			for (BookmarkItem fItem: Items) {
				bmarkIds.append(fItem.Id);
				bmarkIds.append(",");
			}
			return bmarkIds.toString();
		}
	}

	/**
	 * The map and the list are updated together under one lock so they stay in step; a duplicate
	 * id changes nothing and returns false.
	 */
	public boolean AddBookmarkItem(BookmarkItem bItem) {
		synchronized(Items) {
			boolean result = false;
			if (!ItemsMap.containsKey(bItem.Id)) {
				ItemsMap.put(bItem.Id, bItem);
				Items.add(bItem);
				result = true;
				setDirty();
			}
			return result;
		}
	}

	/**
	 * The id decides whether to remove; then the given object is taken out of the list, and its
	 * device cache and contents are cleared.
	 */
	public void removeBookmarkItem(BookmarkItem bItem) {
		synchronized(Items) {
			if (ItemsMap.containsKey(bItem.Id)) {
				ItemsMap.remove(bItem.Id);
				Items.remove(bItem);
				bItem.clearDeviceCache();
				bItem.clear();
				setDirty();
			}
		}
	}

	/**
	 * The value is stored in AppSettings; observers are notified only when asked, whatever the
	 * dirty flag says.
	 */
	public void setTopTab(String value, boolean notifyObservers) {
		AppSettings.getInstance().setTopTab(value);
		if (notifyObservers) {
			onChanged();
		}
	}

	public void setTopBookmark(String value, boolean notifyObservers) {
		AppSettings.getInstance().setTopBookmark(value);
		if (notifyObservers) {
			onChanged();
		}
	}

	private boolean iDirty = false;

	public void notifyPossibleChanges() {
		if (iDirty) {
			onChanged();
		}
	}

	public int getBookmarksItemsCount() {
		synchronized(Items) {
			return Items.size();
		}
	}

	/**
	 * An index out of range returns null instead of throwing.
	 */
	public BookmarkItem getBookmarkItem(int ndx) {
		synchronized(Items) {
			BookmarkItem bItem = null;
			if (ndx >= 0 && ndx < Items.size()) {
				bItem = Items.get(ndx);
			}
			return bItem;
		}
	}

	public String getBookmarkItemId(int ndx) {
		synchronized(Items) {
			String bItemId = null;
			if (ndx >= 0 && ndx < Items.size()) {
				bItemId = Items.get(ndx).Id;
			}
			return bItemId;
		}
	}

	/**
	 * Creates GSAVED with the localized label on first use, then loads it on every call;
	 * getBookmarkItemById may already build it if the group data has that id.
	 */
	public BookmarkItem getBookmarkForSaved() {
		BookmarkItem search = getBookmarkItemById("GSAVED");
		if (search == null) {
			search = new BookmarkItem("GSAVED");
			search.Label = Configuration.getApplicationContext().getString(R.string.saved);
			AddBookmarkItem(search);
		}
		search.LoadBookmarkItem(false);
		return search;
	}

	/**
	 * On a map miss, the item is built from the group data's bookmark and added; AddBookmarkItem
	 * takes the Items lock again, which is allowed because Java monitors are reentrant. A null id,
	 * or an id the group data doesn't know, gives null.
	 */
	public BookmarkItem getBookmarkItemById(String id) {
		synchronized(Items) {
			BookmarkItem bItem = null;
			if (id != null) {
				if (ItemsMap.containsKey(id)) {
					bItem = ItemsMap.get(id);
				} else {
					// Otherwise create it from the bookmark in the group data
					Bookmark bMark = GroupDataCache.getInstance().getBookmarkById(id);
					if (bMark != null) {
						bItem = new BookmarkItem(id);
						bItem.Label = bMark.Label;
						bItem.setAttribute(bMark.getAttribute());
						AddBookmarkItem(bItem);
						bItem.SetDirty();
					}
				}
			}
			return bItem;
		}
	}

	/**
	 * True when the group data has a feed with this link.
	 */
	public boolean isUserAccountFeed(String link)  {
		Feed metaCategory = GroupDataCache.getInstance().getFeedByLink(link);
		return metaCategory != null;
	}
	/**
	 * Marks a category read, and makes that category the active category
	 * (loading it first if it is not loaded)
	 * @param ID
	 */
	public void MarkAllRead(String ID) {
		// The current bookmark is loaded if needed and marked; another id becomes the current
		// bookmark only if it resolves to an item.
		if (mCurrentBookmark != null && mCurrentBookmark.Id.equals(ID)) {
			if (!mCurrentBookmark.IsLoaded()) {
				mCurrentBookmark.LoadBookmarkItem(false);
			}
			mCurrentBookmark.MarkAllRead();
		} else {
			BookmarkItem bItem = getBookmarkItemById(ID);
			if (bItem != null) {
				if (!bItem.IsLoaded()) {
					bItem.LoadBookmarkItem(false);
				}
				mCurrentBookmark = bItem;
				bItem.MarkAllRead();
			}
		}
	}

	/**
	 * Clearing mImageMap along with the queue lets the same Runnables be queued again later;
	 * requests a worker has already popped still run.
	 */
	public void freeAllFullImages() {
		synchronized(Items) {
			int count = Items.size();
			for (int i=0; i<count; i++) {
				BookmarkItem item = Items.get(i);
				item.freeAllFullImages();
			}
		}
		synchronized(mImageRequests) {
			mImageRequests.clear();
			mImageMap.clear();
		}
	}

	/**
	 * Zeroes the map and the totals, then saves, so reports_size is stored as 0.
	 */
	public void resetReports() {
		reportMap.clear();
		listViews = abstractViews = fullStoryViews = t3 = photoViews = 0;
		saveReports();
	}

	/**
	 * Each preference is a comma list whose i-th entry belongs to the i-th id: reports_id "A,B"
	 * with reports_t0 "3,1" and reports_size 2 gives A three list views and B one. A shorter list
	 * leaves the missing counts at 0. A NumberFormatException stops the loop and keeps the reports
	 * already put.
	 */
	private void loadReports() {
		try {
			SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String t0Load = settings.getString("reports_t0", "");
			String t1Load = settings.getString("reports_t1", "");
			String t2Load = settings.getString("reports_t2", "");
			String t3Load = settings.getString("reports_t3", "");
			String t4Load = settings.getString("reports_t4", "");
			String idLoad = settings.getString("reports_id", "");

			String[] t0Items = t0Load.split(",");
			String[] t1Items = t1Load.split(",");
			String[] t2Items = t2Load.split(",");
			String[] t3Items = t3Load.split(",");
			String[] t4Items = t4Load.split(",");

			String[] idItems = idLoad.split(",");

			// Create a ReportItem for each
			int reportCount = settings.getInt("reports_size", 0);
			for (int i = 0; i < reportCount; i ++) {
				// These locals hide the total fields, so loading leaves the totals unchanged.
				int listViews = 0, abstractViews = 0, fullStoryViews = 0, t3 = 0, photoViews = 0;
				if (i < t0Items.length) listViews = Utils.ParseInteger(t0Items[i]);
				if (i < t1Items.length) abstractViews = Utils.ParseInteger(t1Items[i]);
				if (i < t2Items.length) fullStoryViews = Utils.ParseInteger(t2Items[i]);
				if (i < t3Items.length) t3 = Utils.ParseInteger(t3Items[i]);
				if (i < t4Items.length) photoViews = Utils.ParseInteger(t4Items[i]);
				ReportItem report = new ReportItem(idItems[i], listViews, abstractViews, fullStoryViews, t3, photoViews);
				reportMap.put(report.getId(), report);
			}
		} catch (NumberFormatException nfe) {
			Diagnostics.w(TAG, nfe);
		}
	}

	/**
	 * A single pass over the map writes all six lists in the same order, which loadReports relies
	 * on to pair counts with ids; reports_size tells the loader how many entries to read.
	 */
	public void saveReports() {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		StringBuilder idSave = new StringBuilder();

		StringBuilder t0Save = new StringBuilder();
		StringBuilder t1Save = new StringBuilder();
		StringBuilder t2Save = new StringBuilder();
		StringBuilder t3Save = new StringBuilder();
		StringBuilder t4Save = new StringBuilder();

		boolean addComma = false;
		for (ReportItem report : reportMap.values()) {
			if (addComma) {
				t0Save.append(",");
				t1Save.append(",");
				t2Save.append(",");
				t3Save.append(",");
				t4Save.append(",");
				idSave.append(",");
			}

			t0Save.append(report.getListViews());
			t1Save.append(report.getAbstractViews());
			t2Save.append(report.getFullStoryViews());
			t3Save.append(report.getT3());
			t4Save.append(report.getPhotoViews());
			idSave.append(report.getId());
			addComma = true;
		}
		editor.putString("reports_t0", t0Save.toString());
		editor.putString("reports_t1", t1Save.toString());
		editor.putString("reports_t2", t2Save.toString());
		editor.putString("reports_t3", t3Save.toString());
		editor.putString("reports_t4", t4Save.toString());
		editor.putString("reports_id", idSave.toString());
		editor.putInt("reports_size", reportMap.size()); // save the total # of report items
		editor.commit();
	}

	/**
	 * Also recomputes the five total fields as a side effect; the per-bookmark lists come from one
	 * pass, so their i-th entries match.
	 */
	public String getReports() {
		StringBuilder t0Save = new StringBuilder();
		StringBuilder t1Save = new StringBuilder();
		StringBuilder t2Save = new StringBuilder();
		StringBuilder t3Save = new StringBuilder();
		StringBuilder t4Save = new StringBuilder();

		StringBuilder tnSave = new StringBuilder();
		boolean addComma = false;

		photoViews = t3 = fullStoryViews = abstractViews = listViews = 0;
		for (ReportItem report : reportMap.values()) {
			if (addComma) {
				t0Save.append(",");
				t1Save.append(",");
				t2Save.append(",");
				t3Save.append(",");
				t4Save.append(",");
				tnSave.append(",");
			}

			t0Save.append(report.getListViews());
			t1Save.append(report.getAbstractViews());
			t2Save.append(report.getFullStoryViews());
			t3Save.append(report.getT3());
			t4Save.append(report.getPhotoViews());
			tnSave.append(report.getTab());

			addComma = true;
			listViews+=report.getListViews();
			abstractViews+=report.getAbstractViews();
			fullStoryViews+=report.getFullStoryViews();
			t3+=report.getT3();
			photoViews+=report.getPhotoViews();
		}

		StringBuilder reports = new StringBuilder();
		// An empty string is returned when every count is zero. Each list is URL-encoded, so two
		// reports with listViews of 2 and 1 give "&tb0=2%2C1".
		if (listViews+abstractViews+fullStoryViews+t3+photoViews > 0)
		{
			// The one-argument URLEncoder.encode uses the platform default charset.
			reports.append(TB0);
			reports.append(URLEncoder.encode(t0Save.toString()));
			Diagnostics.i(TAG, "TB0=" + t0Save.toString());
			reports.append(TB1);
			reports.append(URLEncoder.encode(t1Save.toString()));
			Diagnostics.i(TAG, "TB1=" + t1Save.toString());
			reports.append(TB2);
			reports.append(URLEncoder.encode(t2Save.toString()));
			Diagnostics.i(TAG, "TB2=" + t2Save.toString());
			reports.append(TB3);
			reports.append(URLEncoder.encode(t3Save.toString()));
			Diagnostics.i(TAG, "TB3=" + t3Save.toString());
			reports.append(TB4);
			reports.append(URLEncoder.encode(t4Save.toString()));
			Diagnostics.i(TAG, "TB4=" + t4Save.toString());
			reports.append(TBN);
			reports.append(URLEncoder.encode(tnSave.toString()));
			Diagnostics.i(TAG, "TBN=" + tnSave.toString());
		}

		return reports.toString();
	}

	/**
	 * Five view counters for one bookmark id; the add methods only ever increment them.
	 */
	class ReportItem {
		public String id = "";
		private int listViews=0;
		private int abstractViews=0;
		private int fullStoryViews=0;
		private int t3=0;
		private int photoViews=0;

		public ReportItem(String id) {
			this.id = id;
		}

		public ReportItem(String id, int listViews, int abstractViews, int fullStoryViews, int t3, int photoViews) {
			this.id = id;
			this.listViews = listViews;
			this.abstractViews = abstractViews;
			this.fullStoryViews = fullStoryViews;
			this.t3 = t3;
			this.photoViews = photoViews;
		}

		public String getId() {
			return id;
		}

		/**
		 * Returns "/" plus the bookmark's full folder path, or "" when the group data no longer
		 * has the id.
		 */
		public String getTab() {
			String tab = "";
			Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(id);
			if (bookmark != null) {
				tab = "/" + bookmark.getFullFolderPath();
			}
			return tab;
		}

		public int getListViews() {
			return listViews;
		}

		public int getAbstractViews() {
			return abstractViews;
		}

		public int getFullStoryViews() {
			return fullStoryViews;
		}

		public int getT3() {
			return t3;
		}

		public int getPhotoViews() {
			return photoViews;
		}

		public void addListView() {
			listViews++;
		}

		public void addAbstractView() {
			abstractViews++;
		}

		public void addFullStoryView() {
			fullStoryViews++;
		}

		public void addT3() {
			t3++;
		}

		public void addPhotoView() {
			photoViews++;
		}
	}

	/**
	 * The two strings read first match the two placeholders Serialize writes. Each id is then
	 * rebuilt through getBookmarkItemById, which drops ids the group data doesn't know. An
	 * IOException on one id is logged and the loop goes on; the reports are loaded afterwards.
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		reader.readUTF();
		reader.readUTF();
		int count = reader.readInt();
		for (int i=0; i<count; i++) {
			try {
				String bookmarkid = reader.readUTF();
				getBookmarkItemById(bookmarkid);
			} catch(IOException ioe) {
				Diagnostics.w(TAG, ioe);
			}
		}
		loadReports();
		return true;
	}

	/**
	 * Writes two empty placeholder strings, the count, and the ids in list order, and has each
	 * item save its own contents. With no items nothing is written, but true is still returned.
	 */
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		synchronized(Items) {
			int count = Items.size();
			if (count > 0) {
				writer.writeUTF("");
				writer.writeUTF("");
				writer.writeInt(count);
				for (int i=0; i<count; i++) {
					BookmarkItem bItem = Items.get(i);
					writer.writeUTF(bItem.Id);
					bItem.SaveBookmarkItem();
				}
			} else {
				Diagnostics.e(TAG, "ATEMPT TO SAVE INVALID ITEMS CACHE!");
			}

			return true;
		}
	}

	/**********************************************
	 **********************************************
	 * BOARDING CALL LOGIC
	 **********************************************
	 **********************************************
	 */

	class BoardingCallItem {
		/**
		 * Id is the story id; FailedOnceAlready lets a timed-out story be retried once.
		 */
		public String Id = "";
		public String BookmarkId = "";
		public boolean FailedOnceAlready = false;

		public BoardingCallItem(String bookmarkid, String storyid) {
			BookmarkId = bookmarkid;
			Id = storyid;
		}
	}

	private int getBoardingCallItemsCount() {
		synchronized(boardingCallItems) {
			return boardingCallItems.size();
		}
	}

	/**
	 * Takes from the head; returns null when the queue is empty.
	 */
	private BoardingCallItem getBoardingCallItem() {
		BoardingCallItem item = null;
		synchronized(boardingCallItems) {
			if (boardingCallItems.size() > 0) {
				item = boardingCallItems.remove(0);
			}
			return item;
		}
	}

	/**
	 * Appends and increments the total under the same lock, so the count and the queue change
	 * together.
	 */
	private void putBoardingCallItem(BoardingCallItem item) {
		synchronized(boardingCallItems) {
			boardingCallItems.add(item);
			bc_totalstories += 1;
		}
	}

	/**
	 * If a download is running, the new listener takes over and is sent bc_alreadyrunning followed
	 * by the current progress. If nothing is running, the queue and counters are reset and the
	 * prepare thread starts. If only a prepare thread is alive, nothing happens and the listener
	 * stays unchanged.
	 */
	public void requestBoardingCall(Handler listener) {
		if (activeBoardingCall != null && !activeBoardingCall.isAlive()) {
			activeBoardingCall = null;// this will allow a restart after one completes
		}
		if (activePrepare != null && !activePrepare.isAlive()) {
			activePrepare = null;// this will allow a restart after one completes
		}
		Message msg;
		if (activeBoardingCall != null) {
			msg = listener.obtainMessage(bc_alreadyrunning, null);
			listener.sendMessage(msg);
			boardingCallListener = listener;

			BoardingCallState state = new BoardingCallState();
			state.bItem = bcNewsCategory;
			state.cur_progress = bc_currentstory;
			state.max_progress = bc_totalstories;
			msg = listener.obtainMessage(bc_initialize, state);// Report what is downloading
			listener.sendMessage(msg);
		} else if (activePrepare == null){
			boardingCallListener = listener;
			boardingCallItems.clear();
			bc_totalstories = 0;
			bc_currentstory = 0;
			bc_interrupt = false;
			activePrepare = new Thread(boardingCallPrepare);
			activePrepare.start();
		}
	}

	/**
	 * The listener is always replaced; the download starts only once at least one story is queued,
	 * and only when no live download thread exists.
	 */
	public void startBoardingCall(Handler listener) {
		boardingCallListener = listener;
		if (bc_totalstories > 0) {
			bc_interrupt = false;
			if (activeBoardingCall == null || !activeBoardingCall.isAlive()) {
				activeBoardingCall = new Thread(boardingCallProcMpp);
				activeBoardingCall.start();
			}
		}
	}

	/**
	 * The argument is not compared; any call clears the current listener.
	 */
	public void removeBoardingCallListener(Handler listener) {
		boardingCallListener = null;
	}

	/**
	 * Sets only the interrupt flag: the current fetch finishes, and the queue keeps its remaining
	 * items for a later startBoardingCall.
	 */
	public void stopBoardingCall(Handler listener) {
		boardingCallListener = null;
		if (activeBoardingCall != null) {
			bc_interrupt = true;
		}
	}

	Runnable boardingCallProcMpp = new Runnable() {
		@Override
		public void run() {
			// The prepare step may still be queuing later bookmarks; the queue is whole once it ends.
			Thread prepare = activePrepare;
			try {
				if (prepare != null) prepare.join();
			} catch (InterruptedException e) {
				Diagnostics.e(TAG, e);
			}
			// This one state object is reused for every message the run sends.
			BoardingCallState state = new BoardingCallState();
			state.cur_progress = bc_currentstory;
			state.max_progress = bc_totalstories;
			Message msg;
			if (boardingCallListener != null) {
				msg = boardingCallListener.obtainMessage(bc_initialize, state);// Report what is downloading
				boardingCallListener.sendMessage(msg);
			}

			String lastBookmarkId = "";
			while(getBoardingCallItemsCount() > 0 && !bc_interrupt) {
				BoardingCallItem item = getBoardingCallItem();

				// When the bookmark changes, the previous one is saved before the next is looked
				// up, so each bookmark's downloaded stories are flushed once.
				if (!item.BookmarkId.equals(lastBookmarkId)) {
					if (bcNewsCategory != null) {
						bcNewsCategory.SaveBookmarkItem();
					}
					bcNewsCategory = ItemsDataCache.getInstance().getBookmarkItemById(item.BookmarkId);
					state.bItem = bcNewsCategory;
					lastBookmarkId = item.BookmarkId;
					if (boardingCallListener != null) {
						msg = boardingCallListener.obtainMessage(bc_nextcategory, state);// Report what is downloading
						boardingCallListener.sendMessage(msg);
					}
				}

				MppContent ps = null;
				// If the bookmark id no longer resolves, the item is skipped and no progress is
				// sent.
				if (bcNewsCategory != null) {
					bcNewsCategory.LoadBookmarkItem(false);
					Story si = bcNewsCategory.getItem(item.Id);
					ps = new MppContent(null, si);
				}
				if (ps != null) {
					// Read timeout of 5000 ms for each story fetch.
					ps.setReadTimeout(5000);
					ps.run();
					if (ps.getResponseCode() == HttpURLConnection.HTTP_OK) {
						bc_currentstory++;
						state.cur_progress = bc_currentstory;
						state.max_progress = bc_totalstories;
						if (boardingCallListener != null) {
							msg = boardingCallListener.obtainMessage(bc_nextstory, state);// Report what is downloading
							boardingCallListener.sendMessage(msg);
						}
					} else if (ps.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
						if (!item.FailedOnceAlready) {
							// Retry the item once more later
							item.FailedOnceAlready = true;
							putBoardingCallItem(item);
						} else {
							if (boardingCallListener != null) {
								// Report what is downloading
								bc_currentstory++;
								state.cur_progress = bc_currentstory;
								state.max_progress = bc_totalstories;
								msg = boardingCallListener.obtainMessage(bc_nextstory, state);
								boardingCallListener.sendMessage(msg);
							}
						}
					} else if (ps.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
						// The story is put back and the loop ends, so it stays queued for a later
						// start. Any other response code drops the item with no progress message.
						putBoardingCallItem(item);
						bc_interrupt = true;
						if (boardingCallListener != null) {
							msg = boardingCallListener.obtainMessage(bc_unavailable, null);
							boardingCallListener.sendMessage(msg);
						}
					}
				}
			}

			// Flush the final header
			if (bcNewsCategory != null) bcNewsCategory.SaveBookmarkItem();

			// bc_complete is sent only when the queue is empty, so it is skipped after a stop or a
			// 503 reply.
			if (boardingCallItems.size() == 0 && boardingCallListener != null) {
				msg = boardingCallListener.obtainMessage(bc_complete, null);
				boardingCallListener.sendMessage(msg);
			}
		}
	};

	/**
	 * The item count is read once; getBookmarkItem returns null for an index past a shrunken list,
	 * and that index is skipped.
	 */
	Runnable boardingCallPrepare = new Runnable() {
		@Override
		public void run() {
			int count = Items.size();
			Message msg = null;
			for (int i=0; i<count; i++) {
				BookmarkItem nCat = getBookmarkItem(i);
				if (nCat == null) continue;
				Bookmark entry = GroupDataCache.getInstance().getBookmarkById(nCat.Id);
				if (entry == null) continue;

				// Load the header to see how much we have to do
				nCat.LoadBookmarkItem(false);
				List<Story> items = nCat.getItems();
				if (items.size() <= 0) continue;

				for (Story item : items) {
					// Only stories that aren't duplicates, still need the full story, and have a
					// full-story link are queued.
					if (item.isDupItem() || !item.needsFullStory()) {
						continue;
					}

					if (item.getFullStoryLink() != null) {
						putBoardingCallItem(new BoardingCallItem(item.Bookmark, item.Id));
					}
				}
				synchronized(boardingCallItems) {
					// bc_ready goes out the first time a listener is present at this point; after
					// that msg is no longer null.
					if (boardingCallListener != null && msg == null) {
						msg = boardingCallListener.obtainMessage(bc_ready, null);// Report ready and waiting
						boardingCallListener.sendMessage(msg);
					}

					// For each category be sure and send a reset on the counts....
					BoardingCallState state = new BoardingCallState();
					state.bItem = null;
					state.cur_progress = bc_currentstory;
					state.max_progress = bc_totalstories;
					if (boardingCallListener != null) {
						msg = boardingCallListener.obtainMessage(bc_initialize, state);// Report what is downloading
						boardingCallListener.sendMessage(msg);
					}
				}
			}
			// bc_noitems is sent when nothing at all was queued.
			if (bc_totalstories == 0 && boardingCallListener != null) {
				msg = boardingCallListener.obtainMessage(bc_noitems, null);
				boardingCallListener.sendMessage(msg);
			}
		}
	};

	/**********************************************
	 **********************************************
	 * Image caching logic
	 **********************************************
	 **********************************************
	 */

	private static int mThreadCount = 0;
	/**
	 * This list's monitor also guards mImageMap and mThreadCount.
	 */
	private final List<ImageRequest> mImageRequests = new ArrayList<ImageRequest>();
	/**
	 * Keyed by the Runnable's hashCode, so a request with an equal hash is ignored while the first
	 * is still queued; popping removes the key.
	 */
	private final HashMap<Integer, Boolean> mImageMap = new HashMap<Integer, Boolean>();

	/**
	 * Each worker runs requests until the queue is empty; popImageRequest has already counted it
	 * off by then.
	 */
	private final Runnable mImageProc = new Runnable() {
		public void run() {
			while(true) {
				Runnable req = popImageRequest();
				if (req == null) {
					break;
				} else {
					req.run();
				}
			}
			Diagnostics.d(TAG, "---------- mImageProc EXIT ---------------");
		}
	};

	/**
	 * Puts a new request at the head; a duplicate is not moved, and a worker may still be started.
	 */
	public void pushImageRequestAtFront(Runnable item) {
		synchronized(mImageRequests) {
			if (!mImageMap.containsKey(item.hashCode())) {
				ImageRequest req = new ImageRequest(item);
				mImageMap.put(item.hashCode(), true);
				mImageRequests.add(0, req);
			}
		}
		startImageThread();
	}

	public void pushImageRequest(Runnable item) {
		pushImageRequest(item, null);
	}

	/**
	 * Appends at the tail; a duplicate is ignored.
	 */
	public void pushImageRequest(Runnable item, Object tag) {
		synchronized(mImageRequests) {
			if (!mImageMap.containsKey(item.hashCode())) {
				ImageRequest req = new ImageRequest(item, tag);
				mImageMap.put(item.hashCode(), true);
				mImageRequests.add(req);
			}
		}
		startImageThread();
	}

	/**
	 * Matches are collected first and removed in a second pass, so the list isn't changed during
	 * iteration; a null tag never matches.
	 */
	public void removeImageRequestsWithTag(Object tag) {
		synchronized(mImageRequests) {
			ArrayList<ImageRequest> toRemove = new ArrayList<ImageRequest>();
			for (ImageRequest req : mImageRequests) {
				if (req.mTag != null && req.mTag.equals(tag)) {
					toRemove.add(req);
				}
			}
			for (ImageRequest req : toRemove) {
				mImageMap.remove(Integer.valueOf(req.mReq.hashCode()));
				mImageRequests.remove(req);
			}
		}
	}

	private Runnable popImageRequest() {
		Runnable item = null;
		synchronized(mImageRequests) {
			if (mImageRequests.size() > 0) {
				ImageRequest req = mImageRequests.get(0);
				mImageMap.remove(Integer.valueOf(req.mReq.hashCode()));
				mImageRequests.remove(0);
				item = req.mReq;
			} else {
				// the calling worker ends: counted off under the lock a push counts under, so none is missed
				mThreadCount--;
			}
		}
		return item;
	}

	/**
	 * Each push starts a new worker while fewer than five are counted, even if some are idle.
	 */
	private void startImageThread() {
		synchronized(mImageRequests) {
			if (mThreadCount < 5) {
				mThreadCount++;
				Thread imageThread = new Thread(mImageProc);
				imageThread.start();
			}
		}
	}

	/**
	 * The same observer is not added twice.
	 */
	@SuppressWarnings("UnusedDeclaration")
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = new ArrayList<DataSetObserver>();
		}
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null) {
			observers.remove(observer);
		}
	}

	/**
	 * Observers are called in registration order.
	 */
	protected void onChanged() {
		try {
			if (observers != null) {
				int count = observers.size();
				for (int i=0; i<count; i++) {
					DataSetObserver observer = observers.get(i);
					observer.onChanged();
				}
			}
		} catch(NullPointerException e) {
			Diagnostics.e(TAG, e);
		}
	}

	/**
	 * These totals are the values last computed by getReports, or zero after resetReports.
	 */
	public int getListViews()
	{
		return listViews;
	}

	public int getAbstractViews()
	{
		return abstractViews;
	}

	public int getFullStoryViews()
	{
		return fullStoryViews;
	}

	public int getT3()
	{
		return t3;
	}

	public int getPhotoViews()
	{
		return photoViews;
	}

	/**
	 * The entry is created on the first view of an id; counts stay in memory until saveReports.
	 */
	public void addListView(String id)
	{
		Diagnostics.i(TAG, "Reporting TB0-"+id);
		ReportItem report = reportMap.get(id);
		if (report == null) report = new ReportItem(id);

		if (report != null)
		{
			report.addListView();
			reportMap.put(id, report);
		}
	}

	public void addAbstractView(String id)
	{
		Diagnostics.i(TAG, "Reporting TB1-"+id);
		ReportItem report = reportMap.get(id);
		if (report == null) report = new ReportItem(id);

		if (report != null)
		{
			report.addAbstractView();
			reportMap.put(id, report);
		}
	}

	/**
	 * Same pattern as addListView, for the full-story counter.
	 */
	public void addFullStoryView(String id)
	{
		Diagnostics.i(TAG, "Reporting TB2-"+id);
		ReportItem report = reportMap.get(id);
		if (report == null) report = new ReportItem(id);

		if (report != null)
		{
			report.addFullStoryView();
			reportMap.put(id, report);
		}
	}

	public void addT3(String id)
	{
		Diagnostics.i(TAG, "Reporting TB3-"+id);
		ReportItem report = reportMap.get(id);
		if (report == null) report = new ReportItem(id);

		if (report != null)
		{
			report.addT3();
			reportMap.put(id, report);
		}
	}

	/**
	 * Same pattern, for the photo counter.
	 */
	public void addPhotoView(String id)
	{
		Diagnostics.i(TAG, "Reporting TB4-"+id);
		ReportItem report = reportMap.get(id);
		if (report == null) report = new ReportItem(id);

		if (report != null)
		{
			report.addPhotoView();
			reportMap.put(id, report);
		}
	}



	/**
	 * Totals across all bookmarks; getReports recomputes them and resetReports zeroes them.
	 */
	private int listViews=0;
	private int abstractViews=0;
	private int fullStoryViews=0;
	private int t3=0;
	private int photoViews=0;
}
