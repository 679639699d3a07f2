/*
 * Holds one bookmark folder's stories in memory and in a per-folder cache file named after the
 * folder Id, and decides when that folder needs refreshing. Stories live both in an ordered list
 * and in an Id-keyed map, and every mutation holds the list's lock and updates the two together.
 * Loading, getters and RemoveItem lazily read the file through the serialize methods, while
 * changes set a dirty flag so that SaveBookmarkItem writes only when needed. The folder observes
 * each story it holds and becomes dirty when one reports a change. Sorting, de-duplication and the
 * item cap run once until a new story clears the sorted flag.
 */
package com.handmark.mpp.data;

import android.database.DataSetObserver;
import android.graphics.Bitmap;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.data.Group.Attributes;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.SportsObject;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class BookmarkItem extends DataSetObserver implements ISerializable
{
    /**
     * One id/key pair to be sorted; ts is either a timestamp or a position plus a per-feed offset,
     * depending on the owning folder's sort mode.
     */
    class SortEntry
    {
        String id;
        long ts;

        public SortEntry(String id, long ts)
        {
            this.id = id;
            this.ts = ts;
        }
    }

    class SortEntryComparator implements Comparator<SortEntry>
    {
        /**
         * Position mode sorts ascending, so the lowest position comes first; timestamp mode sorts
         * descending, so the newest story comes first.
         */
        @Override
        public int compare(SortEntry entry1, SortEntry entry2)
        {
            if (_SortByPosition)
            {
                if (entry1.ts < entry2.ts)
                    return -1;
                else if (entry1.ts > entry2.ts)
                    return 1;
                return 0;
            }

            if (entry1.ts > entry2.ts)
                return -1;
            else if (entry1.ts < entry2.ts)
                return 1;
            return 0;
        }

    }

    /**
     * Shared by all folders; -1 means not yet read, and the first constructor replaces it with the
     * configured per-folder cap.
     */
    private static int max_items = -1;
    protected static final String TAG = "mpp:BookmarkItem";
    /**
     * Mirrors Items by story Id for constant-time lookup; both must be changed together under the
     * Items lock.
     */
    protected HashMap<String, Story> itemsMap = new HashMap<String, Story>();
    protected ArrayList<Story> Items = new ArrayList<Story>();
    protected final ArrayList<Attributes> attributes = new ArrayList<Attributes>();
    public String Id = "";
    public String Label = "";
    protected Bitmap Image = null;

    /**
     * Set on any change and cleared only by a successful save path, so SaveBookmarkItem can skip
     * unchanged folders.
     */
    protected boolean _Dirty = false;
    protected boolean _loaded = false;
    protected int _unread = 0;
    protected int _total = 0;
    protected boolean _Sorted = false;
    /**
     * When true, the server's article list is taken as the exact content and order, so Sort leaves
     * the items as they are and Serialize writes every story.
     */
    protected boolean _Exact = false;
    protected boolean _SortByPosition = false;
    protected String attrs = "";
    
	private String topParentId = "";
    private long _lastUpdated = 0;
    private int _ttl = 0;

    protected static final String F = "F";

    public BookmarkItem(String ID)
    {
        if (max_items == -1)
            max_items = Configuration.max_items_per_folder();

        this.Id = ID;
    }

    /**
     * Strips all spaces, drops the first and last character, splits the rest on commas and keeps
     * each key that Group recognises; unknown keys are silently skipped. Parsed attributes are
     * appended, so calling this twice adds to the list rather than replacing it. An empty string
     * leaves the list untouched.
     */
    public void setAttribute(String attr)
    {
        attrs = attr;

        if (attrs.length() > 0)
        {
            attrs = attrs.replace(" ", "");

            String[] arr = attrs.substring(1, attrs.length() - 1).split(",");
            for (String ele : arr)
            {
                Group.Attributes a = Group.attributeFromKey(ele);
                if (a != null)
                    attributes.add(a);
            }
        }
    }
    
    public String getAttributes()
	{
		return attrs;
	}

    public String toString()
    {
        return "BookmarkItem:" + Label;
    }

    public boolean IsLoaded()
    {
        return _loaded;
    }

    public boolean IsDirty()
    {
        return _Dirty;
    }

    public boolean isSportsContent()
    {
        return this.isSoccerContent() || this.isFootballContent();
    }

    public boolean isSoccerContent()
    {
        return attributes.contains(Attributes.SoccerTeams) || attributes.contains(Attributes.SoccerMatchesTeam)
                || attributes.contains(Attributes.SoccerMatchesStage) || attributes.contains(Attributes.SoccerMatchesWeek);
    }

    public boolean isFootballContent()
    {
        return attributes.contains(Attributes.FootballTeams) || attributes.contains(Attributes.FootballSchedule)
                || attributes.contains(Attributes.FootballGame) || attributes.contains(Attributes.FootballRoster)
                || attributes.contains(Attributes.FootballDepth) || attributes.contains(Attributes.FootballStatsTeam)
                || attributes.contains(Attributes.FootballStatsPlayer);
    }

    public boolean isSoccerTeams()
    {
        return attributes.contains(Attributes.SoccerTeams);
    }

    public boolean isFootballTeams()
    {
        return attributes.contains(Attributes.FootballTeams);
    }

    public boolean isUpgrade()
    {
        return attributes.contains(Attributes.Upgrade);
    }

    public boolean isCustom()
    {
        return attributes.contains(Attributes.Custom);
    }

    public boolean isPhoto()
    {
        return attributes.contains(Attributes.Photo);
    }

    public boolean isExact()
    {
        return _Exact;
    }

    public void setExact(boolean exact)
    {
        _Exact = exact;
    }

    public void SetDirty()
    {
        _Dirty = true;
    }

    /**
     * Saving must come before clearing, otherwise unsaved changes would be lost; afterwards the
     * folder is marked unloaded, so the next access reloads it from the file.
     */
    public void SaveAndClear()
    {
        SaveBookmarkItem();

        freeAllFullImages();

        synchronized (Items)
        {
            itemsMap.clear();
            Items.clear();
            _loaded = false;
        }
    }

    public int getTTL()
    {
        return _ttl;
    }

    /**
     * Accepts a value when no TTL is set yet, or when it is lower than a positive current TTL, so
     * the shortest TTL reported wins. Example: 0 then 600 gives 600, then 900 keeps 600, then 120
     * gives 120.
     */
    public void setTTL(int ttl)
    {
        if (_ttl == 0 || _ttl > 0 && ttl < _ttl)
        {
            _ttl = ttl;
        }
    }

    public long getLastUpdated()
    {
        return _lastUpdated;
    }

    public void setLastUpdatedNow()
    {
        _lastUpdated = System.currentTimeMillis();
        SetDirty();
    }

    public void resetLastUpdated()
    {
        _lastUpdated = 0;
        SetDirty();
    }

    public void setSortByPosition()
    {
        _SortByPosition = true;
    }

    /**
     * Returns true only when the freshness window has run out and the network is connected, so
     * without a connection the cached stories keep being shown. The default window is one hour; a
     * recorded update plus a TTL replaces it with the TTL in seconds.
     */
    public boolean isStale()
    {
        long expiration = 3600000L;

        if (_lastUpdated > 0 && _ttl != 0)
        {
            expiration = _ttl * 1000L;
        }
        else
        {
            // For the saved-articles folder, any live or pre-event sports story shortens the
            // window to one minute so that scores refresh quickly.
            if (Id.equals("GSAVED"))
            {
                synchronized (Items)
                {
                    for (Story item : Items)
                    {
                        if (item.isSportsContent())
                        {
                            SportsObject so = item.getSportsContent();
                            if (so instanceof SportsEvent)
                            {
                                SportsEvent event = (SportsEvent) so;
                                if (event.isLive() || event.getEventStatus() == SportsEvent.STATUS_PRE_EVENT)
                                {
                                    expiration = 60000;
                                }
                            }
                        }
                    }
                }
            }
        }

        long now = System.currentTimeMillis();
        // A future time would keep the folder fresh forever, so it is reset to zero, which makes
        // the folder stale at once.
        if (_lastUpdated > now)
        {
            Diagnostics.e(TAG, "isStale found item with last update in future, reset");
            _lastUpdated = 0;
        }

        // Example: with the default one-hour window and an update 59.5 minutes ago, remaining is
        // 30000 ms and the folder stays fresh. With no update ever recorded, remaining is negative
        // and is treated as zero. Anything under one second is also rounded to zero.
        long remaining = expiration - (now - _lastUpdated);
        if (remaining < 1000)
            remaining = 0;
        else
        {
            if (isCustom() && CustomDataManager.getInstance().isContentStale(attrs))
                remaining = 0;
        }
        Diagnostics.i(TAG, Label + " staleness check -- remain=" + remaining);

        // If we need to update and no network, just use cache
        return (remaining == 0) ? Utils.isNetworkConnected(Configuration.getApplicationContext()) : false;
    }

    /**
     * A story whose Id is already held replaces the old one at the same index, so the list order
     * is kept, and the old object stops being observed. If the old one was saved, the new one is
     * saved again, except in the saved-articles folder itself. The folder is marked unsorted, so
     * the next Sort reorders it.
     */
    public void AddItem(Story story)
    {
        boolean bSaved = false;
        int idx = -1;
        synchronized (Items)
        {
            if (itemsMap.containsKey(story.Id))
            {
                Story item = itemsMap.get(story.Id);
                item.unregisterDataSetObserver(this);

                idx = Items.indexOf(item);
                itemsMap.remove(story.Id);
                Items.remove(item);

                bSaved = item.isSaved();
            }

            if (idx == -1)
                Items.add(story);
            else
                Items.add(idx, story);

            story.registerDataSetObserver(this);
            itemsMap.put(story.Id, story);

            _Sorted = false;
        }

        if (bSaved && !Id.equals("GSAVED"))
        {
            ContentUtils.SaveStory(null, story, Id);
        }
        SetDirty();
    }

    /**
     * Keeps only stories whose feed appears in the comma-separated list. An input made only of
     * commas splits to an empty array, which clears every story and stamps the folder as just
     * updated.
     */
    public void purgeInvalidFeeds(String content)
    {
        String[] feeds = content.split(",");

        synchronized (Items)
        {
            if (feeds.length == 0)
            {
                itemsMap.clear();
                Items.clear();

                setLastUpdatedNow();
            }
            else
            {
                // Create test array
                ArrayList<String> fItems = new ArrayList<String>();
                for (String id : feeds)
                {
                    fItems.add(id);
                }

                // Find invalid items
                ArrayList<Story> removeItems = new ArrayList<Story>();
                int count = Items.size();
                for (int i = 0; i < count; i++)
                {
                    Story item = Items.get(i);
                    if (item == null)
                        continue;

                    if (!fItems.contains(item.Feed))
                    {
                        removeItems.add(item);
                    }
                }

                // Remove invalid items
                for (Story item : removeItems)
                {
                    Diagnostics.d(TAG, "removing id:" + item.Id);

                    item.unregisterDataSetObserver(this);
                    itemsMap.remove(item.Id);
                    Items.remove(item);
                    _Dirty = true;
                }
            }

        }
    }

    /**
     * Always marks the folder exact. For ordinary content the list is rebuilt in the order of the
     * given Ids, keeping only those already held, and it is flagged sorted so that this server
     * order survives. For sports content only stories of the given feed that are missing from the
     * list are removed, and the existing order is kept.
     */
    public void purgeInvalidArticles(String feedId, String articleIds)
    {
        Diagnostics.d(TAG, "purgeInvalidArticles:" + articleIds);

        String[] ids = articleIds.split(",");
        _Exact = true;

        if (!isSportsContent())
        {
            synchronized (Items)
            {
                // Create test array
                ArrayList<Story> fItems = new ArrayList<Story>();
                for (String id : ids)
                {
                    Story item = getItem(id);
                    if (item != null)
                        fItems.add(item);
                }

                // Re-create items
                itemsMap.clear();
                Items.clear();

                Items.addAll(fItems);
                for (Story item : Items)
                {
                    itemsMap.put(item.Id, item);
                }

                // Make sure it is marked to not re-sort
                _Sorted = true;

                _Dirty = true;
            }
        }
        else
        {
            HashMap<String, Object> validIds = new HashMap<String, Object>();
            int i = 0;
            for (i = 0; i < ids.length; i++)
            {
                validIds.put(ids[i], null);
            }

            synchronized (Items)
            {
                // Sort out valid articles for feed 
                ArrayList<Story> fItems = new ArrayList<Story>();
                int count = Items.size();
                for (i = 0; i < Items.size(); i++)
                {
                    Story item = Items.get(i);
                    if (item.Feed.equals(feedId))
                        fItems.add(item);
                }

                count = fItems.size();
                for (i = 0; i < count; i++)
                {
                    Story item = fItems.get(i);
                    if (!validIds.containsKey(item.Id))
                    {
                        Diagnostics.d(TAG, "removing id:" + item.Id);

                        item.unregisterDataSetObserver(this);
                        itemsMap.remove(item.Id);
                        Items.remove(item);
                        _Dirty = true;
                    }
                    else
                    {
                        validIds.remove(item.Id);
                    }
                }
            }
        }
    }

    public void RemoveItem(Story story)
    {
        // Loads first so that removal acts on the cached stories and the change is later saved
        // along with them.
        LoadBookmarkItem(false);
        synchronized (Items)
        {
            if (itemsMap.containsKey(story.Id))
            {
                story.unregisterDataSetObserver(this);
                itemsMap.remove(story.Id);
                Items.remove(story);

                SetDirty();
            }
        }
    }

    public void clear()
    {
        synchronized (Items)
        {
            itemsMap.clear();
            Items.clear();

            SetDirty();
        }
    }

    public void MarkAllRead()
    {
        synchronized (Items)
        {
            int count = Items.size();
            for (int i = 0; i < count; i++)
            {
                Items.get(i).setStoryRead(true);
            }
        }
    }

    public void freeAllFullImages()
    {
        synchronized (Items)
        {
            int count = Items.size();
            for (int i = 0; i < count; i++)
            {
                Items.get(i).freeFullImages();
            }
        }
    }

    /**
     * Reads the cache file only when the folder is not yet loaded or bForce is set. A missing file
     * counts as success and leaves an empty folder. The items cache is told of the access on every
     * call, even when the folder is already loaded.
     */
    public boolean LoadBookmarkItem(boolean bForce)
    {
        ItemsDataCache.getInstance().EnforceLimits(Id);

        if (bForce)
            _loaded = false;

        if (!_loaded)
        {
            Diagnostics.d(TAG, "BookmarkItem.LoadBookmarkItem:" + Id);

            String cachefile = Id + ".dat";
            CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);

            boolean bSuccess = true;
            if (tool.sdFileExists())
            {
                synchronized (Items)
                {
                    // Only the list is cleared here; Deserialize overwrites map entries by Id as
                    // it reads the stories.
                    Items.clear();
                    bSuccess = tool.Load(this);
                    Diagnostics.i(TAG, "Items in cache:" + Items.size());
                }
            }

            // A failed read starts a background fetch of this folder's feeds, using the feed Id
            // string with each "F" removed. The folder is still marked loaded so that callers do
            // not retry the file on every access.
            if (!bSuccess)
            {
                // Corrupt cache. Just reload it
                Diagnostics.w(TAG, "corrupt cache:" + Id);

                String remain = GroupDataCache.getInstance().getFeedIds(Id);
                remain = remain.replace(F, "");
                Diagnostics.d(TAG, "remain:" + remain);

                MppRSS ps = new MppRSS(null, remain, false);
                Thread tps = new Thread(ps);
                tps.start();
            }

            _loaded = true;
        }

        return _loaded;
    }

    /**
     * Writes only when the folder is loaded and dirty, so an unloaded folder's empty list never
     * overwrites its file. The dirty flag is cleared whatever Save returns, but an exception
     * leaves it set and the method returns false.
     */
    public boolean SaveBookmarkItem()
    {
        boolean bRet = false;
        synchronized (Items)
        {
            try
            {
                if (_loaded && _Dirty)
                {
                    Diagnostics.d(TAG, "BookmarkItem.SaveBookmarkItem:" + Id);

                    String cachefile = Id + ".dat";
                    CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);

                    bRet = tool.Save(this);
                    _Dirty = false;
                }
            }
            catch (Exception e)
            {
                Diagnostics.e(TAG, "BookmarkItem.SaveCategory failed");
                Diagnostics.e(TAG, e);
            }

            return bRet;
        }
    }

    /**
     * Sorted is set even when the sort is skipped, so exact or sports folders keep their server
     * order and the work runs at most once until AddItem clears the flag.
     */
    public void Sort()
    {
        if (!_Sorted && !_Exact && !isSportsContent())
        {
            InternalSort();
        }

        _Sorted = true;
    }

    public int getItemsCount()
    {
        LoadBookmarkItem(false);

        synchronized (Items)
        {
            return Items.size();
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while other threads change
     * the folder.
     */
    public ArrayList<Story> getItems()
    {
        LoadBookmarkItem(false);

        synchronized (Items)
        {
            ArrayList<Story> rItems = new ArrayList<Story>();
            rItems.addAll(Items);
            return rItems;
        }
    }

    /**
     * Unlike getItems, this does not load the folder; an out-of-range position yields null.
     */
    public Story getItem(int position)
    {
        synchronized (Items)
        {
            final Story story;

            if ((position >= 0) && (position < Items.size()))
            {
                story = Items.get(position);
            }
            else
            {
                story = null;
            }

            return story;
        }
    }

    /**
     * Reads the map without the Items lock and without loading the folder.
     */
    public Story getItem(String id)
    {
        return itemsMap.containsKey(id) ? itemsMap.get(id) : null;
    }

    private void InternalSort()
    {
        synchronized (Items)
        {
            // Sort by date
            if (Items.size() > 1)
            {
                Diagnostics.i(TAG, "Sorting:" + Id + ":" + Label);
                Diagnostics.i(TAG, "Original # of items:" + Items.size());

                ArrayList<SortEntry> sortEntries = new ArrayList<SortEntry>(Items.size());
                HashMap<String, Integer> feedOffsets = new HashMap<String, Integer>();
                int feedAdd;

                // Fill a sortable array of id/time tuples 
                for (Story s : Items)
                {
                    // In position mode each feed gets an offset of 10000 times the order in which
                    // it was first seen. Example: feed A at position 3 gives 3, and feed B at
                    // position 1 gives 10001, so all of A sorts before all of B.
                    if (_SortByPosition)
                    {
                        // Make sure different feeds are not mixed up within each other
                        if (feedOffsets.containsKey(s.Feed))
                        {
                            feedAdd = feedOffsets.get(s.Feed);
                        }
                        else
                        {
                            feedAdd = feedOffsets.size() * 10000;
                            feedOffsets.put(s.Feed, feedAdd);
                        }

                        sortEntries.add(new SortEntry(s.Id, s.getPosition() + feedAdd));
                    }
                    else
                        sortEntries.add(new SortEntry(s.Id, s.getTimestampLong()));
                }

                // Sort
                Collections.sort(sortEntries, new SortEntryComparator());

                // Re-add to Items
                Items.clear();
                for (SortEntry entry : sortEntries)
                {
                    // The list is rebuilt from the map by Id, so the map must hold every listed
                    // story at this point.
                    Story s = itemsMap.get(entry.id);
                    Items.add(s);
                }
                sortEntries.clear();

                Diagnostics.i(TAG, "Collections.sort(Items, mComparator) COMPLETED");
            }

            // Remove separate entries for same story
            Diagnostics.i(TAG, "Removing duplicates:" + Id + ":" + Label);
            // Stories with the same title Id count as one; the first after sorting is kept, which
            // is the newest or the lowest position, and the later copies are dropped from both the
            // list and the map.
            HashMap<String, String> storiesHash = new HashMap<String, String>();

            ArrayList<Story> removeItems = new ArrayList<Story>();
            Iterator<Story> iter = Items.iterator();
            while (iter.hasNext() == true)
            {
                Story story = iter.next();
                if (storiesHash.containsKey(story.getTitleId()) == false)
                {
                    storiesHash.put(story.getTitleId(), story.Id);
                    itemsMap.put(story.Id, story);
                }
                else
                    removeItems.add(story);
            }
            iter = removeItems.iterator();
            while (iter.hasNext() == true)
            {
                Story dup = iter.next();
                Items.remove(dup);
                itemsMap.remove(dup.Id);
            }

            // Limit # of items saved
            if (max_items > 0)
            {
                // Limit number of available stories
                while (Items.size() > max_items)
                    itemsMap.remove(Items.remove(Items.size() - 1).Id);
            }

            Diagnostics.i(TAG, "New # of items:" + Items.size());
            SetDirty();
        }
    }

    public void clearDeviceCache()
    {
        String cachefile = Id + ".dat";
        CacheFileTool tool = new CacheFileTool(cachefile, Configuration.getApplicationContext(), true);
        tool.DeleteCacheFile();
    }

    /**
     * Called by any story this folder observes, so a change inside a story gets the folder saved.
     */
    @Override
    public void onChanged()
    {
        SetDirty();
    }

    // should we be notifying that the item is invalidated?
    @Override
    public void onInvalidated()
    {
    }

    /**
     * Subclasses can override this to create a different Story type for each entry read from the
     * stream.
     */
    protected Story onCreateItem(DataInputStream reader, int version) throws IOException
    {
        return new Story();
    }

    /**
     * The field order must match Serialize exactly. Fields added later are read only from newer
     * stream versions: timing at 70 and above, attributes at 95 and above. Stories are appended,
     * so the caller must clear the list first, and the result is marked sorted because it was
     * written in sorted order.
     */
    @Override
    public boolean Deserialize(DataInputStream reader, int version) throws IOException
    {
        Id = reader.readUTF();
		topParentId = reader.readUTF();
        Label = reader.readUTF();
        _total = reader.readInt();
        _unread = reader.readInt();
        _Exact = reader.readBoolean();

        if (version >= 70)
        {
			// A last-updated time in the future is clamped to the current time
            _lastUpdated = Math.min(reader.readLong(), System.currentTimeMillis());
            _ttl = reader.readInt();
        }
        if (version >= 95)
        {
            String attr = reader.readUTF();
            setAttribute(attr);
        }

        int count = reader.readInt();
        for (int i = 0; i < count; i++)
        {
            Story item = onCreateItem(reader, version);
            item.Deserialize(reader, version);
            item.registerDataSetObserver(this);
		itemsMap.put(item.Id, item);
            Items.add(item);
        }

        _Sorted = true;

        return true;
    }

    /**
     * Always writes the full current layout, including timing and attributes, so a reader must
     * pass a version of at least 95.
     */
    @Override
    public boolean Serialize(DataOutputStream writer) throws IOException
    {
        writer.writeUTF(Id);
        writer.writeUTF(topParentId);
        writer.writeUTF(Label);
        writer.writeInt(_total);
        writer.writeInt(_unread);
        writer.writeBoolean(_Exact);

        writer.writeLong(_lastUpdated);
        writer.writeInt(_ttl);
        writer.writeUTF(attrs);
        int count = Items.size();

        // If not exact feed, limit number streamed
        // If sports content, stream all content
        if (!_Exact && !isSportsContent())
        {
            int feedsCount = GroupDataCache.getInstance().getFeedsCount(Id);
            int numOfStories = AppSettings.getInstance().getNumStories();
            if (feedsCount > 0)
            {
                numOfStories *= feedsCount;
                if (count > numOfStories)
                    count = numOfStories;
            }
            else // saved articles or Custom categories
            {
                if (this.isCustom() && count > numOfStories)
                    count = numOfStories;
            }
        }

        writer.writeInt(count);
        for (int i = 0; i < count; i++)
        {
            Story item = Items.get(i);
            item.Serialize(writer);
        }

        return true;
    }
}
