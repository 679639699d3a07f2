/*
 * Builds and handles the rss feed-update call, and its subclasses reuse it for folder and feed
 * edits. Each constructor sets up which feeds to request (mRemain), which tokens to send and
 * whether to ask for no items. ConstructURL adds view counters, and ConstructPOST adds the request
 * parameters. ProcessResponse clears the view reports, parses the gzipped reply with
 * MppRSSHandler, and replaces the group cache when the account changed. It then saves the caches,
 * chains another call on a new thread while the server returns a remain list, and fires change
 * notifications. ProcessFailure resets the affected bookmarks' last-updated times so they are
 * requested again later.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MppRSS extends MppRSSBase {
	private static final String TAG = "mpp:MppRSS";
	
	private static final String DUPITEMS = "dupitems";
	private static final String IM = "im";
    private static final String T0 = "t0";
    private static final String T1 = "t1";
    private static final String T2 = "t2";	
    protected static final String F = "F";
	protected GroupDataCache gCache = null;
	protected ItemsDataCache iCache = null;	
	protected String mBookmarkId = "";
	/**
	 * Comma-separated feed IDs with the F prefix removed; ProcessFailure puts F back to look feeds
	 * up again.
	 */
	protected String mRemain = null;
	protected String Reporting = null;
	/**
	 * Null means ConstructPOST reads the tokens from GroupDataCache; once set, getTokens returns
	 * the value that was actually sent.
	 */
	protected String mTokens = null;
	protected boolean mSendTokens = true;
	protected boolean mSendNoItems = false;
	protected boolean mFavFeeds = false;
	protected int mItemsCount = -1;
	
	protected boolean mSendNotifications = true;
	
	// This bookmark
	protected Bookmark mBookmark;
	
	protected Bookmark mBookmarkItem;	
	
	public MppRSS(ISupportProgress iProgress, Bookmark bookmark, int itemsCount, boolean sendTokens ) {
		super(iProgress);
		mBookmark = bookmark;
		mSendTokens = sendTokens;
		mItemsCount = itemsCount;
        if (mBookmark != null)
            mRemain = GroupDataCache.getInstance().getFeedIds(mBookmark.Id).replace(F, "");
		// When duplicate items are enabled, tokens are always sent, overriding the sendTokens
		// argument.
		if ( Configuration.dupItemsEnabled() )
			mSendTokens = true;
        mppRssInit();
	}
	
	/**
	 * Used by ProcessResponse to request the remaining feeds. Tokens are always sent and, when
	 * null, are read fresh in ConstructPOST.
	 */
	public MppRSS(ISupportProgress iProgress, String bookmark, String remain, String tokens ) {
		super(iProgress);
		mBookmarkId = bookmark;
		mSendTokens = true;
		mRemain = remain;
		mTokens = tokens;
        mppRssInit();
	}
	
	public MppRSS(ISupportProgress iProgress, String remain, boolean bSendTokens ) {
		super(iProgress);
		mBookmark = null;		
		mSendTokens = bSendTokens;
		mRemain = remain;
		// Without tokens and without any remain list, the call is turned into a no-items request
		// that sends the fixed token string.
		if (!bSendTokens && (mRemain == null || mRemain.length() == 0)) {
			mSendNoItems = true;
			mSendTokens = true;
			mRemain = null;
			mTokens = "-1;";
		}
		if ( Configuration.dupItemsEnabled() )
			mSendTokens = true;
        mppRssInit();
	}
	
	/**
	 * This constructor skips mppRssInit, so Reporting stays null and mBookmarkId stays empty; the
	 * subclasses built on it send no report string.
	 */
	public MppRSS(ISupportProgress iProgress, boolean favFeed ){
		super(iProgress);
		mFavFeeds = favFeed;
		if (favFeed)
		    mSendTokens = false;
		mSendNoItems = Configuration.initialcall_send_noitems();
	    mBookmark = null;		
	    mBookmarkItem = null;
	}
    protected void mppRssInit(){
        // The report string is appended raw to the POST body by ConstructPOST.
        Reporting = ItemsDataCache.getInstance().getReports();
        if (mBookmark != null)
            mBookmarkId = mBookmark.Id;
    }
	public String getTokens() {
		return mTokens;
	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppRSS;
	}
	
	@Override
	protected void initialize_proxy() {
	}
	/**
	 * Gives subclasses the MppRSSBase body without this class's feed parameters.
	 */
	protected String ConstructBasePOST() {
	    return super.ConstructPOST();
	}
	@Override
    protected String ConstructURL() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(super.ConstructURL());
        // Each counter is added only when it is nonzero; for example, 0 list views and 3
        // full-story views add only t2=3.
        int reportCount = ItemsDataCache.getInstance().getListViews();
        if (reportCount != 0)
            addParam(strBuilder, T0, "" + reportCount);
        reportCount = ItemsDataCache.getInstance().getAbstractViews();
        if (reportCount != 0)
            addParam(strBuilder, T1, "" + reportCount);
        reportCount = ItemsDataCache.getInstance().getFullStoryViews();
        if (reportCount != 0)
            addParam(strBuilder, T2, "" + reportCount);
        return strBuilder.toString();
    }

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		// The remain for initial call
        if ( mRemain != null )
        {
            addParam(strBuilder, REMAIN, mRemain);
        } else if (mFavFeeds)
        {
            addParam(strBuilder, FAVFEED, "1");
        }
		
		if ( mBookmark != null ) {
			// A bookmark gets maxitems unless it is a store or no-limit bookmark; a call with no
			// bookmark always sends it.
			if (!mBookmark.isStore() && !mBookmark.noLimit())
				addParam(strBuilder, MAXITEMS, "" + AppSettings.getInstance().getNumStories());
		} else {
			addParam(strBuilder, MAXITEMS, "" + AppSettings.getInstance().getNumStories());
		}
		addParam(strBuilder, MAXSIZE, Configuration.getMaxSize());
		
		addParam(strBuilder, IM, "1");
		    
		if ( Configuration.dupItemsEnabled() )
			addParam(strBuilder, DUPITEMS, "1");
			    
		if (mSendTokens) {
			if (mTokens == null) {
				// The tokens are stored back into mTokens so getTokens reports exactly what was
				// sent.
				mTokens = GroupDataCache.getInstance().getTokens().replace(F, "");
			}
			addParam(strBuilder, TOKENS, mTokens);
		}
		
		if (mSendNoItems) {
			addParam(strBuilder, NOITEMS, "1");
		}
		
		addParam(strBuilder, TF, "1");
		
        // Appended with no parameter name, so the string must already be in parameter form.
        if (Reporting != null)
            strBuilder.append(Reporting);
		
		return strBuilder.toString();
	}
	
	@Override
	public void ProcessFailure()
	{
	    BookmarkItem bItem = null;
	    Diagnostics.w(TAG, "Request failed.  Resetting bookmark for future update request.");
        // The bookmark object is checked first, then its ID, then each feed in the remain list,
        // and the first source present decides which bookmarks are reset.
        if (mBookmark != null) {
            bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark.Id);
            if (bItem != null)
                bItem.resetLastUpdated();
        } else if (mBookmarkId != null && mBookmarkId.length() > 0) {
            bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmarkId);
            if (bItem != null)
                bItem.resetLastUpdated();
        } else if (mRemain != null && mRemain.length() > 0) {
            String[] feeds = mRemain.split(",");
            String lastId = ""; // In case feeds are in order and belong to same folder - minor optimization
            for (String fId : feeds) {
                String id = F + fId;
                Feed feed = GroupDataCache.getInstance().getFeedById(id);
                // Only consecutive feeds in the same bookmark are skipped, so a bookmark that
                // reappears later in the list is reset again, which is harmless.
                if (feed != null && !lastId.equals(feed.BookmarkId)) {
                    lastId = feed.BookmarkId;
                    bItem = ItemsDataCache.getInstance().getBookmarkItemById(feed.BookmarkId);
            
                    if (bItem != null)
                        bItem.resetLastUpdated();
                }
            }
        }
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException {
		MppRSSHandler handler = null;
		
		gCache = GroupDataCache.getInstance();
		iCache = ItemsDataCache.getInstance();
		// Reports are cleared before parsing; they were already sent in this request, and they
		// stay cleared even if the parse fails.
		iCache.resetReports();
		
        try { 
        	ByteArrayInputStream stm = new ByteArrayInputStream(data);
        	GZIPInputStream gs = new GZIPInputStream(stm);
        	SAXParserFactory spf = SAXParserFactory.newInstance();
        	SAXParser sp;
    		
        	sp = spf.newSAXParser();

        	XMLReader xr = sp.getXMLReader();
        	// Do not resolve external entities from the response
        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	
        	handler = new MppRSSHandler(this);
        	xr.setContentHandler (handler);
        	xr.parse( new InputSource(gs) );
        	
        	// The streams are closed only on the success path; after an exception they are left to
        	// garbage collection.
        	gs.close();
        	stm.close();
        } catch (IOException e) {
        	Diagnostics.e(TAG, e);
        } catch (SAXException e) {
        	Diagnostics.e(TAG, e);
        } catch (ParserConfigurationException e) {
        	Diagnostics.e(TAG, e);
		} catch (Exception e) {
        	Diagnostics.e(TAG, e);
		}
		
		if (handler != null && handler.getAccountChanged()) 
		{
			// The new instance must replace the old one before the handlers are reset and the
			// saved and more folders are created, since those steps read
			// GroupDataCache.getInstance().
			GroupDataCache.replaceInstance(handler.getNewCache());
			gCache = GroupDataCache.getInstance();			
			CustomDataManager.getInstance().resetHandlers();
			CustomDataManager.getInstance().initializeHandlers();
			gCache.createSavedFolder();
			gCache.createMoreFolder();
			
			// Go through the bookmark items and remove the ones 
			// that don't exist anymore

			ArrayList<BookmarkItem> removeItems = new ArrayList<BookmarkItem>(); 
			// Items are collected first and removed afterwards, because removing during the
			// indexed loop would shift indices and skip entries.
			int count = iCache.getBookmarksItemsCount();
			for (int i = 0; i < count; i++)
			{
				BookmarkItem bItem = iCache.getBookmarkItem(i);
				Bookmark mark = gCache.getBookmarkById(bItem.Id);
				if (mark == null)
					removeItems.add(bItem);
			}
			
			for (BookmarkItem item : removeItems)
				iCache.removeBookmarkItem(item);
			
			// The saved bookmark item may have been pruned above or may never have existed, so it
			// is recreated with a localized label and marked dirty.
			if (iCache.getBookmarkItemById(Group.savedBookmarkId) == null) {
				BookmarkItem savedBItem = new BookmarkItem(Group.savedBookmarkId);
				savedBItem.Label = Configuration.getApplicationContext().getString(R.string.saved);
                savedBItem.SetDirty();
				iCache.AddBookmarkItem(savedBItem);
			}
					
			GroupDataCache.getInstance().setParentAccountModifiedFlag();
			GroupDataCache.SaveToCache();
		}
        // The items cache is saved after every response, whether or not the account changed.
        ItemsDataCache.SaveToCache();
        
        
		// A non-empty mResponse holds the feeds the server did not return yet. Each follow-up call
		// can start another, so the chain ends when the server returns an empty remain or an
		// error.
		if (!isResponseError() && mResponse != null && mResponse.length() > 0) {
			Diagnostics.d(TAG, "**********************************************");
			Diagnostics.d(TAG, "NEXT RSS CALL remain="+mResponse);
			Diagnostics.d(TAG, "**********************************************");
			// Not all items were returned, so request the remaining feeds.
			MppRSS next = new MppRSS(mProgress, mBookmarkId, mResponse, null);
			new Thread(next).start();	
		}
		
		if (mSendNotifications) {
			ItemsDataCache.getInstance().notifyPossibleChanges();
		    GroupDataCache.getInstance().resetNotifications();
		}
		return true;
	}
}
