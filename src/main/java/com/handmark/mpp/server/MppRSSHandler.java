/*
 * Parses a server XML response with SAX and turns it into the app's data model. Bookmark and feed
 * elements build a tree in the temporary group cache, and channel and item elements fill
 * BookmarkItems in the items cache with Story objects. startElement creates the object for an
 * element and, for text elements, starts a fresh sbText buffer. characters appends to that buffer,
 * and endElement applies the text to whichever item, feed or bookmark is open, then drops the
 * buffer. The currentBookmark, currentFeed, bookmarkItem and currentItem fields carry nesting
 * state between these callbacks, and the caller reads getNewCache and getAccountChanged after
 * parsing.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MppRSSHandler extends DefaultHandler {

	private final static String TAG = "mpp:MppRSSHandler";

	// The elements
	private final static String tagChannel	= "channel";
	private final static String tagRemain	= "remain";
	private final static String tagItem		= "item";
	private final static String tagDate		= "date";
	private final static String tagDesc		= "description";
	private final static String tagAuthor	= "author";
	private final static String tagAuth		= "authorization";
	private final static String tagToken	= "token";
	private final static String tagWeb		= "web";
	private final static String tagTitle	= "title";
	private final static String tagLink		= "link";
	private final static String tagEnclosure = "enclosure";
	private final static String tagFeed		= "feed";
	private final static String tagFreenews	= "freenews";
	private final static String tagError	= "error";
	private final static String tagBehavior	= "behavior";
	private final static String tagBookmark	= "bookmark";
	private final static String tagArticles	= "articles";
	
	// The attributes
	private final static String paid		= "paid";
	private final static String guid		= "guid";
	private final static String id			= "id";
	private final static String feed		= "feed";
	private final static String token		= "token";
	private final static String dup			= "dup";
	private final static String headline	= "hl";
	private final static String ttl			= "ttl";
	private final static String exact		= "exact";
	private final static String auth		= "auth";
	private final static String attrPrefix	= "[";
	private final static String UNDERSCORE	= "_";
	
	// item attributes
	private final static String position	= "p";
	private final static String timestamp	= "t";
	
	// bookmark, enclosure and title attributes
	private final static String HVALUE		= "h";
	private final static String UVALUE		= "u";
	private final static String FVALUE		= "f";

	/**
	 * Prefixes turn raw ids into cache keys: feed/channel id "7" becomes "F7" and bookmark id "12"
	 * becomes "G12".
	 */
	private final static String catPrfx		= "F";
	private final static String grpPrfx		= "G";
	private final static String HTTPVALUE	= "http://";

	/**
	 * The story between an item's start and end; it is null outside an item, so text elements then
	 * go to the feed or bookmark instead.
	 */
	private Story		currentItem = null;

	private Feed		currentFeed = null;

	private Enclosure	currentEnclosure = null;

	// The text of the current element
	private StringBuilder			sbText = null;


	private ItemsDataCache			iCache  = null;
	private GroupDataCache			gCache  = null;
	private GroupDataCache			gCacheTemp  = null;
	private MppRSS					mMppRSS = null;

	/**
	 * The innermost open bookmark; a bookmark end moves back to its parent via getParentId, so
	 * this works like a stack held in the temp cache.
	 */
	private Bookmark				currentBookmark = null;
	/**
	 * The BookmarkItem chosen at the last channel start; a channel end does not clear it, so it
	 * stays set until the next channel.
	 */
	private BookmarkItem			bookmarkItem = null;

	/**
	 * Set on the first bookmark element; from then on channel lookups use the temp cache, where
	 * this parse's feeds live.
	 */
	private boolean					accountChanged = false;

	/**
	 * True between authorization start and end, so an error inside that block also resets the auth
	 * flag.
	 */
	private boolean					inAuth = false;
	private boolean					inChannel = false;
	
	/**
	 * Brand flags read from AppSettings at the first bookmark, then appended to each bookmark's
	 * attribute list when its title ends.
	 */
	private boolean					mBrandNoImage = false;
	private boolean					mBrandNoThumb = false;
	private boolean					mBrandUndated = false;
	
	private boolean					dupItemsEnabled = Configuration.dupItemsEnabled();
	
	/**
	 * The last dup feed id resolved and its bookmark id, reused when the next item's feed
	 * attribute equals curDupFeed.
	 */
	private String					curDupFeed = "";
	private String					curDupBookmark = "";

	/**
	 * The temp group cache receives the new bookmark tree; the live caches serve lookups when no
	 * bookmark elements arrive.
	 */
	public MppRSSHandler(MppRSS rss) {
		iCache = ItemsDataCache.getInstance();
		gCache = GroupDataCache.getInstance();
		gCacheTemp = GroupDataCache.getTempInstance();
		mMppRSS = rss;
	}

	public GroupDataCache getNewCache() {
		return gCacheTemp;
	}
	
	public boolean getAccountChanged()
	{
	    return accountChanged;
	}
	
	/**
	 * Dispatches on the local name; only some branches start a text buffer, so characters of other
	 * elements are discarded.
	 */
	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {

		
		if (name.equals(tagFreenews))
		{
		    String rootToken = atts.getValue(token);
		    if (rootToken != null)
		    {
		        AppSettings.getInstance().setRootToken(rootToken);
            }
		}
		else if (name.equals(tagBookmark))
		{
		    // The first bookmark element sets up a synthetic root bookmark with rootGroupID, and
		    // every top-level bookmark becomes its child.
		    if (!accountChanged)
		    {
		        mBrandNoImage = AppSettings.getInstance().noimage();
		        mBrandNoThumb = AppSettings.getInstance().nothumb();
		        mBrandUndated = AppSettings.getInstance().undated();
		        
		        Configuration.clear_upgrade_flag();
		        Bookmark rootBookmark = new Bookmark();
		        rootBookmark.Label = "All Bookmarks";
		        rootBookmark.Id = Group.rootGroupID;
		        gCacheTemp.addBookmark(rootBookmark);
		        currentBookmark = rootBookmark;
		        accountChanged = true;
		    }
		    
            // The new bookmark is linked under the current one and then becomes current, so nested
            // bookmarks, feeds and titles attach to it until its end.
            String bID = grpPrfx + atts.getValue(id);
            String url = atts.getValue(UVALUE);
            Bookmark bookmark = new Bookmark();
            bookmark.Id = bID;
            // The f image is only read when a non-empty u image exists.
            if (url != null && !url.equals(""))
            {
                bookmark.addImageEnclosure(url);
                url = atts.getValue(FVALUE);
                if (url != null && !url.equals(""))
                {
                    bookmark.addImageEnclosure(url);
                }
            }
            bookmark.setParentId(currentBookmark.Id);
            currentBookmark.addElement(bID);
            currentBookmark = bookmark;
            gCacheTemp.addBookmark(bookmark);
		}
		else if (name.equals(tagFeed))
		{
			// The feed inherits the open bookmark's id and attribute; with no open bookmark those
			// stay unset.
			String  fID = catPrfx + atts.getValue(id);
			String  fHeadline = atts.getValue(headline);

			currentFeed = new Feed();

			if (currentBookmark != null)
			{
			    currentFeed.BookmarkId = currentBookmark.Id;
			    currentFeed.setAttribute(currentBookmark.getAttribute());
			}
			
			currentFeed.Id = fID;
			
			// Only "1" makes the feed a headline feed; any other value sets it false.
			if (fHeadline != null)
			{
			    Diagnostics.i(TAG, "hl=1, currentFeed.setHeadline(TRUE)");
			    currentFeed.setHeadline(fHeadline.equals("1"));
			}
			
			gCacheTemp.addFeed(currentFeed);
		}
		else if (name.equals(tagChannel))
		{
			String  fID = catPrfx + atts.getValue(id);
			String fToken = atts.getValue(token);
			String fExact = atts.getValue(exact);

			inChannel = true;
			
			// This is because we may have received a <feed> element for this <chanel> and we want to retain the data in the Feed data element
			if (accountChanged)
			    currentFeed = gCacheTemp.getFeedById(fID);
			else
			    currentFeed = gCache.getFeedById(fID);
			
			// A channel whose feed is unknown is skipped, leaving bookmarkItem from before;
			// otherwise the feed's BookmarkItem is fetched or created.
			if (currentFeed != null)
			{
			    bookmarkItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);

				if (bookmarkItem == null)
				{
					  bookmarkItem = new BookmarkItem(currentFeed.BookmarkId);
					  iCache.AddBookmarkItem(bookmarkItem);
				}
				
				// Any value other than "1", or no attribute, makes the channel non-exact.
				if (fExact != null)
				{
				    currentFeed.setExact(fExact.equals("1") ? true : false);
				}
				else
				{
				    currentFeed.setExact(false);
				}
				
				// A headline channel replaces the list rather than merging into it, and its items
				// get sequential positions at item start.
				if (currentFeed.isHeadline())
				{
				      //if this is a headline feed than handle it differently than regular RSS feeds
					Diagnostics.i(TAG, "currentFeed.isHeadline(), clearing BookmarkItem");
					bookmarkItem.clear();
				}

				bookmarkItem.setAttribute(currentFeed.getAttribute());
				
				Diagnostics.d(TAG, "Current Boookmark : " + bookmarkItem.Id + ":" + bookmarkItem.Label);
				
				String fTTL = atts.getValue(ttl);
				if (fTTL != null && !fTTL.equals(""))
				{
					Diagnostics.d(TAG, "TTL = " + fTTL);
					int ttl = Utils.ParseInteger(fTTL);
					bookmarkItem.setTTL(ttl);
				}
				
				// Loaded before items arrive so that AddItem works on the existing stored list.
				bookmarkItem.LoadBookmarkItem(false);
				currentFeed.setToken(fToken);
			}
		}
		else if (name.equals(tagItem))
		{
			// Items need both a channel feed and a BookmarkItem; otherwise currentItem stays null
			// and the item's text elements are ignored.
			if (bookmarkItem!= null && currentFeed != null)
			{
			    currentItem = new Story();
			    currentItem.setAttribute(currentFeed.getAttribute());
			    currentItem.Bookmark = bookmarkItem.Id;
			    currentItem.Feed = currentFeed.Id;
				currentItem.Id = atts.getValue(id);
				
				String str = atts.getValue(paid);
				if (str != null)
				{
				    if (str.equals("1"))
				        currentItem.setPaid(true);
				}
				
				// An explicit position switches the list to position sorting. Headline items
				// without one get count+1, e.g. 3 existing items gives position 4.
				str = atts.getValue(position);
				if (str != null)
				{
				    bookmarkItem.setSortByPosition();
		            currentItem.setPosition(str);
				}
				else if (currentFeed.isHeadline())
				{
				    currentItem.setPosition(bookmarkItem.getItemsCount() + 1);
				}

				str = atts.getValue(timestamp);
				if (str != null)
				{
				    // The t attribute is in seconds and is stored in milliseconds, e.g. "5"
				    // becomes 5000.
				    long time_val = Utils.ParseLong(str) * 1000L;
				    currentItem.setTimestamp(time_val);
				}
				
				if (currentItem.isStore())
				{
				    str = atts.getValue(guid);
				    if (str != null)
				    {
				        currentItem.setGUID(str);
				    }
				}
				
				// A dup item records which bookmark holds the original, looking in the live cache
				// first and then the temp cache.
				if (dupItemsEnabled)
				{
				      str = atts.getValue(dup);
				      if (str != null)
				      {
				          currentItem.setDupItemId(str);
				          str = atts.getValue(feed);
				          if (str != null)
				          {
				              if (str.equals(curDupFeed))
				              {
				                  currentItem.setDupBookmark(curDupBookmark);
				              }
				              else
				              {
				                  String feedId = catPrfx + str;
				                  
				                  Feed feed = gCache.getFeedById(feedId);
				                  if (feed == null)
				                      feed = gCacheTemp.getFeedById(feedId);
				                  if (feed != null)
				                  {
				                      curDupFeed = feedId;
				                      currentItem.setDupBookmark(feed.BookmarkId);
				                      curDupBookmark = feed.BookmarkId;
				                  } 
				                  else
				                      Diagnostics.e(TAG, "Failed to find dup feed = " + feedId);
				              }
    				      }
				          else
				              Diagnostics.e(TAG, "DUP FEED missing for item id=" + currentItem.Id);
				      }
				}
			}
		}
		else if (name.equals(tagEnclosure))
		{
			// The u attribute is the starting content; element text collected until the end
			// decides between URL and inline content.
			String content = "";

			String url = atts.getValue(UVALUE);

			if (url != null)
				content = url;

			sbText = new StringBuilder();
			
			if (currentItem != null)
			{
				currentEnclosure = new Enclosure(atts.getValue(timestamp),  content, currentItem.Id);
			}
			else
			{
			    Diagnostics.w(TAG, "startElement - enclosure, currentItem is null!");
			}
			// The element text (url or content) is applied when the element ends.
		}
		else if (name.equals(tagTitle))
		{
			// The h hash becomes the title id only for non-exact channels and non-sports items.
			sbText = new StringBuilder();
			
			if (bookmarkItem != null && currentItem != null && !bookmarkItem.isExact() && !currentItem.isSportsContent ())
			{
			    String hash = atts.getValue(HVALUE);
			    if (hash != null)
			    {
			        currentItem.setTitleId(hash);
			    }
			}
		}
		else if(name.equals(tagError))
		{
			// auth="1" marks the stored auth token invalid, so it is emptied.
			String sauth = atts.getValue(auth);

			if (sauth != null && sauth.equals("1"))
			{
				// invalid token, clean it out in preference
			    AppSettings.getInstance().setAuthToken("");
			}

			sbText = new StringBuilder();
		}
		else if(name.equals(tagBehavior))
		{
		    // A behavior element inside a bookmark configures that bookmark; outside all bookmarks
		    // it configures global settings.
		    if (currentBookmark != null)
		        currentBookmark.handleBehaviorAttributes(atts);
		    else
		        AppSettings.getInstance().handleBehaviorAttributes(atts);
		}
		else if(name.equals(tagAuth))
		{
			sbText = new StringBuilder();
			inAuth = true;
		}
		else if(name.equals(tagDesc))
		{
			// These elements only start text capture; endElement decides where the text goes.
			sbText = new StringBuilder();
		}
		else if(name.equals(tagAuthor))
		{
			sbText = new StringBuilder();
		}
		else if(name.equals(tagLink))
		{
			sbText = new StringBuilder();
		}
		else if(name.equals(tagDate))
		{
			sbText = new StringBuilder();
		}
		else if(name.equals(tagWeb))
		{
			sbText = new StringBuilder();
		}
		else if(name.equals(tagToken))
		{
			sbText = new StringBuilder();
		}
		else if(name.equals(tagArticles))
		{
			sbText = new StringBuilder();
		}
		else if(name.equals(tagRemain))
		{
			sbText = new StringBuilder();
		}
	}

	/**
	 * Applies each element's captured text, then clears sbText so text between elements is not
	 * collected.
	 */
	@Override
	public void endElement(String uri, String name, String qName) throws SAXException {

		if(name.equals(tagError))
		{
			// Inside an authorization block, an error also sets the WL flag to "0", which undoes a
			// token element's "1".
			if (sbText != null)
			{
				Diagnostics.e(TAG, sbText.toString());
				mMppRSS.setErrorResponse(sbText);
			}
			if (inAuth)
		        AppSettings.getInstance().setAuthWL("0");			
		}
		else if(name.equals(tagToken))
		{
			if (sbText != null)
			{
				AppSettings.getInstance().setAuthWL("1");
				AppSettings.getInstance().setAuthToken(sbText.toString());
			}
		}
		else if(name.equals(tagAuth))
		{
			inAuth = false;
		}
		else if (name.equals(tagBookmark))
		{
		    // Feeds no longer listed in the bookmark's content are purged from its BookmarkItem,
		    // then the parent becomes current again.
		    Diagnostics.d(TAG, "End Bookmark:" + currentBookmark);
            BookmarkItem bItem = iCache.getBookmarkItemById(currentBookmark.Id);
            if (bItem != null)
                bItem.purgeInvalidFeeds(currentBookmark.getContent());
            currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
		}
		else if(name.equals(tagFeed))
		{
			// The feed id is added to the current bookmark's content. A BookmarkItem created here
			// is marked dirty and named after the bookmark.
			if (currentFeed != null)
			{
				Diagnostics.d(TAG, "End Feed:" + currentFeed.toString());
				currentBookmark.addElement(currentFeed.Id);
				BookmarkItem bItem = iCache.getBookmarkItemById(currentFeed.BookmarkId);
				if (bItem == null)
				{
				    bItem = new BookmarkItem(currentFeed.BookmarkId);
					iCache.AddBookmarkItem(bItem);
					bItem.SetDirty();
					
					bItem.Label = currentBookmark.Label;
				}
				currentFeed = null;
			}
		}
		else if(name.equals(tagChannel))
		{
			// Marks the list updated and sorts it once per channel, after all its items are added.
			if (bookmarkItem != null)
			{
				bookmarkItem.setLastUpdatedNow();
				bookmarkItem.Sort();
			}

			currentFeed = null;
			inChannel = false;
		}
		else if(name.equals(tagItem))
		{
			if (bookmarkItem != null && currentItem != null)
			{
				Diagnostics.v(TAG, bookmarkItem.toString() + " - AddItem " +  currentItem.toString());
				bookmarkItem.AddItem(currentItem);
				bookmarkItem.SetDirty();
			}
			currentItem = null;
		}
		else if(name.equals(tagEnclosure))
		{
			if (currentItem != null && currentEnclosure != null)
			{
				String content = sbText.toString();
				if (content.startsWith(HTTPVALUE))
				{
				    currentEnclosure.setUrl(content);
				}
				else
				{
				    currentEnclosure.setContent(content);
				}
				currentEnclosure.setBookmark(currentItem.Bookmark);
				currentItem.addEnclosure(currentEnclosure);
				currentEnclosure = null;
			}
		}
		else if(name.equals(tagTitle))
		{
			// Inside an item the text is the story's HTML title; otherwise it is a feed or
			// bookmark title that may carry a position prefix and an attribute list.
			if (currentItem != null && sbText != null)
			{
			    currentItem.TitleHtml = sbText.toString();
			}
			else if (sbText != null)
			{
			    String title = sbText.toString();
			    String attributes = "";
			    // For example "3. Sports [noimage]" gives pos 3, title "Sports" and attributes
			    // "[noimage]".
			    int idx = title.indexOf(".");
			    int pos = 0;
			    // The prefix is only stripped when the text before the first dot parses as an
			    // integer; otherwise pos stays -1 and the title is unchanged.
			    if (currentBookmark != null && idx != -1)
			    {
			        String num = title.substring(0, idx).trim();
			        pos = Utils.ParseInteger(num, -1);
			        if (pos != -1)
			        {
			            title = title.substring(idx + 1).trim();
			        }
			    }
			    // Everything from the first "[" to the end is taken as the attribute list.
			    idx = title.indexOf(attrPrefix);
			    if (idx != -1)
			    {
			        // get the attributes
			        attributes = title.substring(idx);
			        title = title.substring(0, idx).trim();
			    }
				// Only a feed title outside a channel renames the feed, with all underscores
				// removed.
				if (currentFeed != null)
				{
				    // a channel's title does not change the feed label
				    if (!inChannel)
				    {
				        title = title.replaceAll(UNDERSCORE, "");
				        currentFeed.Label = title;
				    }
				}
				else if (currentBookmark != null)
				{
				    // The position is relative to the parent's display index, e.g. parent 10 and
				    // pos 3 gives 13.
				    if (pos > 0)
				    {
				        Bookmark parent = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
				        pos = pos + parent.getDisplayIndex();
				        currentBookmark.setDisplayIndex(pos);
				    }
				    
				    // Brand flags are merged in before the closing bracket, e.g. "[a]" becomes
				    // "[a,noimage,nothumb]"; with no attributes, "[noimage]" is built instead.
				    if (mBrandNoImage || mBrandNoThumb || mBrandUndated)
				    {
				        StringBuilder sb = new StringBuilder();
				        if (mBrandNoImage)
				            sb.append("noimage");
				        if (mBrandNoThumb)
				        {
				            if (sb.length() > 0)
				            {
				                sb.append(",");
				            }
				            sb.append("nothumb");
				        }
				        if (mBrandUndated)
				        {
				            if (sb.length() > 0)
				            {
				                sb.append(",");
				            }
				            sb.append("undated");
				        }
				            
				        if (attributes.length() > 0)
				        {
				            attributes = attributes.substring(0, attributes.length() - 1) + "," + sb.toString() + "]";
				        }
				        else
				        {
				            attributes = "[" + sb.toString() + "]";
				        }
				    }
				    
				    if (attributes.length() > 0)
				    {
				        currentBookmark.setAttribute(attributes);
				    }
				    currentBookmark.Label = title;
				}
			}
		}
		else if(name.equals(tagWeb))
		{
			if (currentFeed != null && sbText != null)
			{
				currentFeed.Web = sbText.toString();
			}
		}
		else if(name.equals(tagLink))
		{
			// A link inside an item belongs to the story; otherwise it goes to the open feed.
			if (currentItem != null && sbText != null)
			{
				currentItem.Link = sbText.toString();
			}
			else if (currentFeed != null && sbText != null)
			{
				currentFeed.Link = sbText.toString();
			}
		}
		else if(name.equals(tagDesc))
		{
			if (currentItem != null && sbText != null)
			{
			    currentItem.setAbstract(sbText);
			}
		}
		else if(name.equals(tagAuthor))
		{
			if (currentItem != null && sbText != null)
			{
			    currentItem.setAuthor(sbText.toString());
			}
		}
		else if(name.equals(tagDate))
		{
			if (currentItem != null && sbText != null)
			{
			    currentItem.setTimestamp(sbText.toString());
			}
		}
		else if(name.equals(tagArticles))
		{
			// Articles of this feed that are not listed in the text are purged from the channel's
			// list.
			if (bookmarkItem != null && currentFeed != null)
			{
				bookmarkItem.purgeInvalidArticles(currentFeed.Id, sbText.toString());
			}
		}
		else if(name.equals(tagRemain))
		{
			mMppRSS.setResponseString(sbText);
		}

		sbText = null;
	}

	/**
	 * SAX may split one element's text across several calls, so chunks are appended instead of
	 * replacing the buffer.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {

		if (sbText != null)
		{
			sbText.append(ch, start, length);
		}
	}
}
