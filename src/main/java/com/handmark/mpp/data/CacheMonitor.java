/*
 * Counts how often and how recently each bookmark folder is accessed, and when a new folder would
 * push the count past the limit it saves and clears the stories of one existing folder. Settings
 * come from configuration properties when the monitor is built, and any missing or unknown value
 * keeps the default. EnforceLimits is the entry point: it evicts first and only then records the
 * new Id. SaveState keeps the tracked Ids as a comma-separated string, and RestoreState later
 * reloads each of those folders.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class CacheMonitor
{
    private static final String TAG = "mpp:CacheMonitor";

    public static final int LeastRecentlyUsed = 0;
    public static final int LeastFrequentlyUsed = 1;

    public int CacheAlgorithm = LeastRecentlyUsed;

    private class CacheItem
    {
        public String Id = "";
        public Date Timestamp = Utils.MinimumDate;
        public int AccessCount = 0;

        @Override
        public String toString()
        {
            return "Id(" + Id + ") Timestamp(" + Timestamp.toString() + ") AccessCount(" + AccessCount + ")";
        }
    }

    private HashMap<String, CacheItem> Cache = new HashMap<String, CacheItem>();

    public int CacheLimit = Configuration.cache_monitor_limit();
    public boolean Enabled = true;

    private String mState = "";


    /**
     * A cache limit of zero, whether configured or parsed, falls back to five entries.
     */
    public CacheMonitor()
    {
        String value = Configuration.getProperty("cachemonitor");
        if (value.length() > 0)
        {
            if (value.equals("enabled"))
            {
                Enabled = true;
            }
            else if (value.equals("disabled"))
            {
                Enabled = false;
            }
        }

        value = Configuration.getProperty("cachelimit");
        if (value.length() > 0)
        {
            CacheLimit = Utils.ParseInteger(value);
        }

        value = Configuration.getProperty("cacherule");
        if (value.length() > 0)
        {
            if (value.equals("lru"))
            {
                CacheAlgorithm = LeastRecentlyUsed;
            }
            else if (value.equals("lfu"))
            {
                CacheAlgorithm = LeastFrequentlyUsed;
            }
        }

        if (CacheLimit == 0)
            CacheLimit = 5;
    }

    /**
     * The tracked Ids are joined with commas in the map's iteration order, which has no defined
     * order.
     */
    public void SaveState()
    {
        synchronized (Cache)
        {
            Set<String> set = Cache.keySet();
            Iterator<String> itr = set.iterator();
            mState = "";

            while (itr.hasNext())
            {
                String key = itr.next();
                CacheItem item = Cache.get(key);
                if (item != null)
                {
                    if (mState.length() != 0)
                        mState += ",";

                    mState = mState + item.Id;
                }
            }
        }
    }

    public void RestoreState()
    {
        String[] bookmarks = mState.split(",");
        for (String bId : bookmarks)
        {
            BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bId);
            if (bItem != null)
                bItem.LoadBookmarkItem(false);
        }
    }

    /**
     * Does nothing when disabled. A known Id only gets its count and time bumped. For a new Id,
     * space is freed before the entry is added, so the newcomer can never be chosen for eviction;
     * its access count starts at zero.
     */
    public void EnforceLimits(String id)
    {
        if (Enabled)
        {
            synchronized (Cache)
            {
                CacheItem item = null;
                if (Cache.containsKey(id))
                    item = Cache.get(id);

                if (item == null)
                {
                    FreeUpCacheSpace(id);

                    CacheItem newItem = new CacheItem();
                    newItem.Id = id;
                    newItem.Timestamp = new Date();
                    newItem.AccessCount = 0;

                    Cache.put(id, newItem);
                }
                else
                {
                    item.AccessCount++;
                    item.Timestamp = new Date();
                }
            }
        }
    }

    /**
     * Evicts at most one entry, and only when the tracked count has reached the limit. Example:
     * with a limit of 5 and 5 entries, a sixth Id evicts one before it is added, leaving 5. Ties
     * go to the last matching entry in iteration order because the comparison uses <=. A
     * CacheAlgorithm value other than the two constants picks no candidate, so nothing is evicted.
     */
    protected void FreeUpCacheSpace(String id)
    {
        if (Cache.size() <= 0)
            return;

        if (Cache.size() >= CacheLimit)
        {
            long leastUsedTimeStamp = Utils.MaximumDate.getTime();
            int leastUsedAccessCount = Integer.MAX_VALUE;
            CacheItem purgeCandidate = null;

            Set<String> set = Cache.keySet();
            Iterator<String> itr = set.iterator();

            while (itr.hasNext())
            {
                String key = itr.next();
                CacheItem item = Cache.get(key);
                if (item != null)
                {
                    switch (CacheAlgorithm)
                    {
                        case LeastRecentlyUsed:
                            if (item.Timestamp.getTime() <= leastUsedTimeStamp)
                            {
                                leastUsedTimeStamp = item.Timestamp.getTime();
                                purgeCandidate = item;
                            }
                            break;

                        case LeastFrequentlyUsed:
                            if (item.AccessCount <= leastUsedAccessCount)
                            {
                                leastUsedAccessCount = item.AccessCount;
                                purgeCandidate = item;
                            }
                            break;
                    }
                }
            }

            if (purgeCandidate != null)
            {
                BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(purgeCandidate.Id);
                if (bItem != null)
                {
                    Diagnostics.d(TAG, "FreeUpCacheSpace purged Candidate: " + purgeCandidate.toString());
                    bItem.SaveAndClear();
                }

                // The entry is dropped even when no folder with that Id is found, so the count
                // still falls.
                Cache.remove(purgeCandidate.Id);
            }
        }
    }
}
