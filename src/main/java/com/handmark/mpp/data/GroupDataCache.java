/*
 * Keeps the app's group tree (bookmarks) and feed list in memory as one shared instance, loaded
 * from and saved to a local cache file. Each kind is held twice, in a list that keeps order and a
 * map keyed by Id for lookups; add and remove change both together. A bookmark's content is a
 * comma-separated list of child ids, where ids starting with 'G' name groups and 'F' name feeds,
 * and the tree walks follow these from "G000", the root. A copy built with getTempInstance can be
 * filled and then swapped in with replaceInstance. Serialize writes, and Deserialize reads back, a
 * bookmark count and records followed by a feed count and records.
 */
package com.handmark.mpp.data;

import android.util.Log;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class GroupDataCache implements ISerializable {
	private static final String TAG = "mpp:GroupDataCache";
	private static final String FILENAME = "groupcache.dat";	
	/**
	 * Guarded by mLock in getInstance and replaceInstance.
	 */
	private static GroupDataCache _SingleInstance = null;
	private static final Object mLock = new Object();
	/**
	 * Raised through setParentAccountModifiedFlag and cleared by resetNotifications;
	 * isStructureModified reports it.
	 */
	private boolean mParentAccountChanged = false;
	private boolean mIgnoreDefaults = false;	
	
	private final List<Bookmark> Bookmarks = new ArrayList<Bookmark>();
	private final HashMap<String, Bookmark> bookmarksMap = new HashMap<String, Bookmark>();
	private final List<Feed> Feeds = new ArrayList<Feed>();
	private final HashMap<String, Feed> feedMap = new HashMap<String, Feed>();
		
	private boolean _Dirty = false;
	
	private GroupDataCache() {
		
	}	
	
	public boolean IsDirty() {
		return _Dirty;
	}
	
	public void SetDirty() {
		_Dirty = true;
	}

	public boolean isStructureModified() {
		return mParentAccountChanged;
	}

	public boolean isIgnoreDefaultsSet() {
		return mIgnoreDefaults;
	}	
	
	public void resetNotifications() {
		mParentAccountChanged = false;
		mIgnoreDefaults = false;
	}

	public void setParentAccountModifiedFlag() {
		mParentAccountChanged = true;	
	}
	
	public void setIgnoreDefaultsFlag() {
		mIgnoreDefaults = true;	
	}
	
	/**
	 * Returns a new, empty cache that is not the shared one, so it can be filled and then passed
	 * to replaceInstance.
	 */
	public static GroupDataCache getTempInstance()
	{
		return new GroupDataCache();
	}
	
	public static void replaceInstance(GroupDataCache gCache)
	{
		synchronized (mLock) {
			Diagnostics.d(TAG, "replaceInstance");
			// The swap happens only if the new cache has more than one bookmark and at least one
			// feed; otherwise the call does nothing and the current instance stays.
			if( gCache.isAvailable() )
			{
				if( _SingleInstance != null )
					_SingleInstance.Clear();
				_SingleInstance = null;
				_SingleInstance = gCache;
			}
		}		
	}
	
	/**
	 * Creates and loads the instance on first use, and also reloads it from the file whenever the
	 * current one holds no bookmarks.
	 */
	public static GroupDataCache getInstance() {
		synchronized (mLock) {
			if (_SingleInstance == null) {
				_SingleInstance = new GroupDataCache();
				_SingleInstance.LoadFromCache();
			} else if( _SingleInstance.Bookmarks.size() == 0 ) {
				Log.e(TAG, "Singleton lost members !!!");
				_SingleInstance = new GroupDataCache();
				_SingleInstance.LoadFromCache();
			}
		}
		return _SingleInstance;		
	}
	
	/**
	 * Returns the bookmarks named in the given bookmark's content, in content order. Ids with no
	 * bookmark entry are skipped, and so is "GSAVED" when the saved-items bookmark has no items.
	 * For example, content "G001,GSAVED" with no saved items gives just G001.
	 */
	public ArrayList<Bookmark> getChildBookmarks(String bookmarkId) {
		ArrayList<Bookmark> blist = new ArrayList<Bookmark>();
		Bookmark bmark = getBookmarkById(bookmarkId);
		if( bmark != null )
	 	{
			String content = bmark.getContent();			
			String[] clist = content.split(",");
			int count = clist.length;
			for(int i=0; i < count; ++i )
			{
				String bid = clist[i];
				boolean bAddToList = true;
				Bookmark bookmark = null;
				if( bookmarksMap.containsKey(bid))
					bookmark = bookmarksMap.get(bid);
				
				if( bookmark != null )
				{
					if( bid.equals("GSAVED") )
					{
						BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkForSaved();
						if( bookmarkItem != null && bookmarkItem.getItemsCount() == 0 )
						{
							bAddToList = false;
						}
					} 
					else 
						if( bookmark != null && bookmark.isUpgrade()) {
						Diagnostics.i(TAG, "UPGRADE detected.");
						if( bookmark.isRequired()) {
							Configuration.setUpgradeFlag("REQUIRED");
						} else {
							Configuration.setUpgradeFlag("OPTIONAL");
						}
						bAddToList = false;
					} 

					if( bAddToList )
						blist.add(bookmark);
				}
			}
	 	}
		return blist;
	}
	
	public Bookmark getRootBookmark() {
		return getBookmarkById("G000");		
	}
	
	/**
	 * Returns the first bookmark in list order that isFeed, or null if there is none.
	 */
	public Bookmark getMyFeedsBookmark() {
		Bookmark b = null;
		int count = Bookmarks.size();
		for(int i=0; i < count; ++i)
		{
			Bookmark bm = Bookmarks.get(i);
			if( bm.isFeed() )
			{
				b = bm;
				break;
			}
		}
		return b;
	}
	
	public void createSavedFolder() {
		String savedLabel = Configuration.getApplicationContext().getString(R.string.saved);
		Bookmark sBookmark = new Bookmark("GSAVED", savedLabel,"FSAVED");
		sBookmark.setAttribute("[saved]");
		sBookmark.setParentId("G000");
		// Gives the saved folder index 9998, one below the 9999 that createMoreFolder gives GMORE.
		sBookmark.setDisplayIndex(9998);
		addBookmark(sBookmark);
		Bookmark root = getRootBookmark();
		if( root != null )
			root.addElement("GSAVED");
		
		Feed sfeed = new Feed("FSAVED", savedLabel);
		sfeed.setAttribute("[saved]");
		sfeed.setBrowseable(false);
		sfeed.setBookmarkId("GSAVED");
		addFeed(sfeed);	
	}
	
	public void createMoreFolder() {
		// The "more" folder is added only for navigator layouts 1 and 2.
		int navigator_layout = AppSettings.getInstance().navigator_layout();
		if( navigator_layout == 1 ||
				navigator_layout == 2 )
		{
			String moreLabel = Configuration.getApplicationContext().getString(R.string.more);
			Bookmark mBookmark = new Bookmark("GMORE", moreLabel,"");
			mBookmark.setParentId("G000");
			mBookmark.setDisplayIndex(9999);
			addBookmark(mBookmark);
			Bookmark root = getRootBookmark();
			if( root != null )
				root.addElement("GMORE");			
		}
	}
	
	// find a group based on its attribute.  
	// format = [attributes] eg [saved]
	public Bookmark getBookmarkWithAttribute(String attributes) {
		synchronized(Bookmarks){
			// Drops the first and last characters, then splits on commas, so "[saved]" becomes the
			// single attribute "saved". The input must be at least two characters long. The loop
			// checks each attribute against all bookmarks before it moves to the next attribute,
			// so the order of the attributes decides which bookmark wins.
			String[] attrs = attributes.substring(1, attributes.length() - 1).split(",");
			for (String attr : attrs) {
				for (Bookmark b : Bookmarks) {
					if (b.containsAttribute(attr)) {
						return b;
					}
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the first bookmark in list order with this label. If parentLabel is not empty, the
	 * bookmark's containerId must also equal the Id of some bookmark labelled parentLabel; every
	 * such parent is tried.
	 */
	public Bookmark getBookmarkWithLabel(String parentLabel, String label)
	{
		int count = Bookmarks.size();
		for (int i = 0; i < count; ++i) {
			Bookmark b = Bookmarks.get(i);
			if( b.Label.equals(label) )
			{				
				if( parentLabel.length() > 0 )
				{
					for(int j=0; j < count; ++j)
					{
						Bookmark pfolder = Bookmarks.get(j);
						if( pfolder.Label.equals(parentLabel)) 
						{
							if( b.containerId.equals(pfolder.Id) )
								return b;
						}
					}
				}
				else 
					return b;
			}
		}
		return null;
	}
	
	/**
	 * Joins all feed ids with commas in list order, for example "F1,F2".
	 */
	public String getFeedsIds() {
		StringBuilder feeds = new StringBuilder();
		synchronized(Feeds){
			for (Feed feed : Feeds) {
				if( feeds.length() > 0 )
					feeds.append(",");
				feeds.append(feed.Id);
			}
		}
		return feeds.toString();
	}
	
	/**
	 * Starts with the root token and then appends ";id,token" for each feed that is not the saved
	 * feed. For example, root token R and feed F1 with token t1 give "R;F1,t1".
	 */
	public String getTokens() {
		StringBuilder feeds = new StringBuilder();
		feeds.append(AppSettings.getInstance().getRootToken());
		synchronized(Feeds){
			for (Feed feed : Feeds) {
				if( feed.isSaved() )
					continue;
				feeds.append(";");
				feeds.append(feed.Id);
				feeds.append(",");
				feeds.append(feed.getToken());				
			}
		}
		return feeds.toString();
	}
	
	public void clearTokens() {
		synchronized(Feeds){
			for (Feed feed : Feeds) {
				feed.setToken("");
			}
		}
	}
	
	/**
	 * Walks the group tree depth-first with an explicit stack and counts each F id that resolves
	 * to a feed. A group listed under two parents is visited twice, so its feeds are counted
	 * twice.
	 */
	public int getFeedsCount(String bookmarkId) {
		int feedsCount = 0;
		Stack<String> stack = new Stack<String>();		
		stack.push(bookmarkId);		
		while( stack.size() > 0 )
		{
			String id = stack.pop();			
			Bookmark group = getBookmarkById(id);
			if( group != null )
			{
				String content = group.getContent();
				String[] groups = content.split(",");				
				for(int i=0; i < groups.length; ++i )
				{
					String str = groups[i];
					if (str.length() > 0) {
						if (str.charAt(0) == 'G') {
							stack.push(str);
						} else if (str.charAt(0) == 'F') {
							Feed feed = getFeedById(str);
							if( feed != null )
								++feedsCount;
						}
					}
				}
			}
		}
		return feedsCount;
	}
	
	/**
	 * Uses the same stack walk as getFeedsCount. Because the stack is last-in first-out, a group's
	 * own feeds come before those of its subgroups. For example, G0 = "F1,G2,F3" and G2 = "F4"
	 * give "F1,F3,F4". The trailing comma is removed, and the result is "" when no feed is found.
	 */
	public String getFeedIds(String bookmarkId) {
		StringBuilder feeds = new StringBuilder();
		Stack<String> stack = new Stack<String>();		
		stack.push(bookmarkId);		
		while( stack.size() > 0 )
		{
			String id = stack.pop();			
			Bookmark group = getBookmarkById(id);
			if( group != null )
			{
				String content = group.getContent();
				String[] groups = content.split(",");				
				for(int i=0; i < groups.length; ++i )
				{
					String str = groups[i];
					if (str.length() > 0) {
						if (str.charAt(0) == 'G') {
							stack.push(str);
						} else if (str.charAt(0) == 'F') {
							Feed feed = getFeedById(str);
							if( feed != null )
							{
								feeds.append(feed.Id);
								feeds.append(",");
							}
						}
					}
				}
			}
		}
		if( feeds.length() > 0 ) {
			feeds.deleteCharAt(feeds.length()-1);
			return feeds.toString();
		}
		else
			return "";
	}
	
	public boolean isAvailable() {
		// True only with more than one bookmark (the root plus at least one other) and at least
		// one feed. Both replaceInstance and InternalSaveToCache depend on this check.
		return (Bookmarks.size() > 1 && Feeds.size() > 0);
	}	
	
	public void addBookmark(Bookmark bookmark) {
		synchronized(Bookmarks){
			// A duplicate Id is ignored and the first bookmark is kept, so the list and the map
			// never disagree.
			if (!bookmarksMap.containsKey(bookmark.Id)) {
				bookmarksMap.put(bookmark.Id, bookmark);
				Bookmarks.add(bookmark);
			}
		}
	}
	
	public boolean removeBookmark(String id) {
		boolean bRet = false;
		Bookmark group = getBookmarkById(id);
		synchronized(Bookmarks){
			if (group != null) {
				// The bookmark is removed from the map only after it was actually removed from the
				// list.
				if (Bookmarks.remove(group)) {
					bookmarksMap.remove(id);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	public boolean removeFeed(String id) {
		boolean bRet = false;
		Feed category = getFeedById(id);
		synchronized(Feeds){
			if (category != null) {
				if (Feeds.remove(category)) {
					feedMap.remove(id);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	

	public void addFeed(Feed feed) {
		synchronized(Feeds){
			if (!feedMap.containsKey(feed.Id)) {
				feedMap.put(feed.Id, feed);
				Feeds.add(feed);
			}
		}
	}

	public Bookmark getBookmarkById(String groupId) {
		Bookmark bookmark = null;
		if( groupId != null && groupId.length() > 0 )
			bookmark = bookmarksMap.get(groupId);

		return bookmark;
	}

	public Feed getFeedById(String feedId) {
		Feed feed = null;
		synchronized(Feeds){
			if( feedId != null && feedId.length() > 0)
				feed = feedMap.get(feedId);
		}
		return feed;
	}

	public Feed getFeedByLink(String link) {
		synchronized(Feeds){
			if( link != null && link.length() > 0 )
			{
				int count = Feeds.size();
				for(int i=0; i < count; ++i)
				{
					Feed feed = Feeds.get(i);
					if( feed != null )
					{
						// Stock feeds match when their link begins with the given link; other
						// feeds need an exact match. The first match in list order is returned.
						if( (feed.isStock() && feed.Link.startsWith(link)) ||
							(feed.Link.equals(link)) )
							return feed;
					}
				}
			}
			return null;
		}
	}
	
	public void Clear(){
		clearBookmarks();
		clearFeeds();
	}
	
	public void clearBookmarks(){
		synchronized(Bookmarks){

			Bookmark savedGroup = getBookmarkById("");
			bookmarksMap.clear();
			Bookmarks.clear();		
			if(savedGroup != null)
			{
				addBookmark(savedGroup);
			}
		}
	}
	
	public void clearFeeds(){
		synchronized(Feeds){
			Feed savedCategory = getFeedById("");
			Feeds.clear();
			feedMap.clear();
			if(savedCategory != null)
			{
				addFeed(savedCategory);
			}
		}		
	}

	public static void Unload() {
		if( _SingleInstance != null ) {
			_SingleInstance.InternalSaveToCache();
			_SingleInstance = null;
		}		
	}
	
	/**
	 * Passes this cache to CacheFileTool as the ISerializable target for the read.
	 */
	protected void LoadFromCache() {
		CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
		tool.Load(this);
	}
	
	public static boolean SaveToCache() {
		if( _SingleInstance != null )
			return _SingleInstance.InternalSaveToCache();
		return false;
	}	
	
	protected boolean InternalSaveToCache() {
		boolean bRet = false;		
		// When the cache is not available, nothing is written and false is returned, so a
		// near-empty cache does not replace the saved file.
		if (isAvailable()) {
			Diagnostics.d(TAG, "InternalSaveToCache()");
			CacheFileTool tool = new CacheFileTool(FILENAME, Configuration.getApplicationContext(), false);
			bRet = tool.Save(this);
		} else
			Diagnostics.w(TAG, "Cache is gone, recovering...");
		return bRet;
	}	
	
	/**
	 * Deserialize creates each record through this method, so a subclass can override it to read a
	 * subtype.
	 */
	protected Bookmark onCreateBookmark() {
		return new Bookmark();
	}

	protected Feed onCreateFeed() {
		return new Feed();
	}
	
    @Override
    public boolean Deserialize(DataInputStream reader, int version) throws IOException {
    	// The stream must hold an int count followed by that many bookmark records, then an int
    	// count followed by that many feed records, the same order Serialize writes.
    	Bookmarks.clear();
    	int count = reader.readInt();
    	for(int i=0; i < count; ++i)
    	{
    		Bookmark item = onCreateBookmark();
    		item.Deserialize(reader, version);
    		bookmarksMap.put(item.Id, item);
    		Bookmarks.add(item);    		
    	}
    	Feeds.clear();    	
    	count = reader.readInt();
    	for(int i=0; i < count; ++i)
    	{
    		Feed item = onCreateFeed();
    		item.Deserialize(reader, version);
    		feedMap.put(item.Id, item);
    		Feeds.add(item);    		    		
    	}
    	return true;
    }
    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException {
  
    	synchronized(Bookmarks){
    		int size = Bookmarks.size();
    		// Null entries are counted out before the count is written, so the count matches the
    		// number of records written and Deserialize reads exactly that many.
    		int count = size;

    		for(int i=0; i < size; ++i)
    		{
    			Bookmark grp = Bookmarks.get(i);
    			if( grp == null ) --count;
    		}
    		writer.writeInt(count);    

    		for(int i=0; i < size; ++i)
    		{
    			Bookmark grp = Bookmarks.get(i);
    			if( grp != null )
    				grp.Serialize(writer);
    		}    		
    	}  	

    	synchronized(Feeds){
    		int size = Feeds.size();
    		int count = size;    	
    		// handle bad data
    		for(int i=0; i < size; ++i)
    		{
    			Feed cat = Feeds.get(i);
    			if( cat == null ) --count;
    		}    	
    		writer.writeInt(count);
    		for(int i=0; i < size; ++i)
    		{
    			Feed cat = Feeds.get(i);
    			if( cat != null )
    				cat.Serialize(writer);
    		}    		    		
    	}
    	return true;
    }
}
