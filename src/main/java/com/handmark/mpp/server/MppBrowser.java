/*
 * Fetches the catalog of bookmark groups and feeds from the "browser?" servlet and, when response
 * processing is on, gunzips the XML reply and parses it with a SAX handler into a temporary
 * GroupDataCache. The handler keeps a cursor on the current bookmark. Each opening bookmark
 * element becomes a child of the cursor, and each closing one moves the cursor back to the parent,
 * so XML nesting becomes parent/child ids in the cache. Title and link text is gathered across
 * character callbacks and applied when the element closes. After a successful parse, a flag that
 * records whether any feed content was seen is stored in AppSettings as the browseable setting.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MppBrowser extends MppServerBase {
	
	private static final String TAG = "mpp:MppBrowser";
	/**
	 * Set only when the constructor gets processResponse true; otherwise it stays null and
	 * getCatalogCache returns null. The handler writes into it, and the handler runs only when
	 * mProcessResponse is true.
	 */
	private GroupDataCache gCacheTemp = null;
	/**
	 * Turned on by the handler when a feed element starts, or when a bookmark's title ends and
	 * isFeed returns true; it is written to AppSettings after the parse.
	 */
	private boolean mHasAdditionalContent = false;
	private boolean mProcessResponse = true;

	public MppBrowser(ISupportProgress iProgress, boolean processResponse) {
		super(iProgress);
		mProcessResponse = processResponse;
		if (processResponse)
			gCacheTemp = GroupDataCache.getTempInstance();
		SERVLET = "browser?";
	}
	
	public GroupDataCache getCatalogCache(){
		return gCacheTemp;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.MppBrowser;
	}

	@Override
	protected void initialize_proxy() {
		
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder(); 
		strBuilder.append(super.ConstructPOST());
		// Asking for gzip matches the GZIPInputStream that ProcessResponse wraps around the reply.
		addParam(strBuilder,FORMAT, "gzip");
		addParam(strBuilder,PW, AppSettings.getInstance().getPassword());
		addParam(strBuilder,LOCALE, Configuration.getEdition());
		return strBuilder.toString();  
	}

	@Override
	public boolean ProcessResponse()throws EOFException {
		// When processing is off, the reply bytes are ignored and the call still reports success.
		if (mProcessResponse) {
			try {
				ByteArrayInputStream stm = new ByteArrayInputStream(data);
				GZIPInputStream gs = new GZIPInputStream(stm);

				SAXParserFactory spf = SAXParserFactory.newInstance();
				javax.xml.parsers.SAXParser sp;
				sp = spf.newSAXParser();
				org.xml.sax.XMLReader xr = sp.getXMLReader();
				myXmlHandler handler = new myXmlHandler();
				xr.setContentHandler(handler);
				xr.parse(new InputSource(gs));

				// Reached only if parsing finishes without an exception, so a failed parse leaves
				// the browseable setting unchanged.
				AppSettings.getInstance().setIsBrowseable(mHasAdditionalContent);
			} catch (IOException e) {
				Diagnostics.e(TAG, e);
			} catch (SAXException e) {
				Diagnostics.e(TAG, e);
			} catch (ParserConfigurationException e) {
				Diagnostics.e(TAG, e);
			} catch (Exception e) {
				Diagnostics.e(TAG, e);
			}
		}
		// Returns true even when decompression or parsing failed; failures are only logged.
		return true;
	}
	
	private class myXmlHandler extends DefaultHandler {
		
		/**
		 * Title text from the first "[" onward is split off as the attribute string.
		 */
		private static final String attrPrefix = "[";
        /**
         * Server ids get a prefix before they go into the cache: feeds get "F" and bookmarks get
         * "G", so bookmark id 12 becomes "G12".
         */
        private static final String catPrfx = "F";
        private static final String grpPrfx = "G";
        private static final String tagBookmark = "bookmark";
        private static final String tagFeed = "feed";
        private static final String tagTitle="title";
        private static final String tagLink="link";
        private static final String id = "id";
        
        /**
         * Makes the synthetic root bookmark get created only once per handler, at the first
         * bookmark element.
         */
        private boolean accountChanged = false;
        private Bookmark currentBookmark = null; 
        private Feed currentFeed = null;
        private StringBuilder sbTitle = new StringBuilder();
        private StringBuilder sbLink = new StringBuilder();
        private boolean inLink = false;
        private boolean inTitle = false;
        private boolean inFeed = false;
		
        public myXmlHandler() {
            super();
        }
        
        @Override 
        public void startElement(String uri, String name, String qName,
        	 org.xml.sax.Attributes atts) {
        	if (name.equals(tagBookmark)) {
        		// The root "G000" becomes the cursor, so top-level bookmarks become its children.
        		if(!accountChanged) {
        	   		Bookmark rootBookmark = new Bookmark();
    	   		    rootBookmark.Id = grpPrfx + "000";
    	   		    gCacheTemp.addBookmark(rootBookmark);
        			currentBookmark = rootBookmark;
        			accountChanged = true;
        		}
        		// The new bookmark is added to the cursor's elements and then becomes the cursor.
        		// For example, nested bookmarks 5 and 7 give the chain G000, G5, G7.
        		String bID = grpPrfx + atts.getValue(id);
        		Bookmark bookmark = new Bookmark();
        		bookmark.Id = bID;
        		bookmark.setParentId(currentBookmark.Id);
        		currentBookmark.addElement(bID);
    			currentBookmark = bookmark;
        		gCacheTemp.addBookmark(bookmark);
        	} else if (name.equals(tagFeed)) {
        		String fID = catPrfx;
        		fID += atts.getValue(id);
        		currentFeed = new Feed();
        		
        		// A feed takes the id and attribute string of its enclosing bookmark when there is
        		// one.
        		if (currentBookmark != null) {
        			currentFeed.BookmarkId = currentBookmark.Id;
        			currentFeed.setAttribute(currentBookmark.getAttribute());
        		}
        		currentFeed.Id = fID;
        		gCacheTemp.addFeed(currentFeed);
        		mHasAdditionalContent = true;
        		inFeed = true;
        	} else if (name.equals(tagTitle)){
        		sbTitle = new StringBuilder();
        		inTitle = true;
        	} else if (name.equals(tagLink)){
        		sbLink = new StringBuilder();
        		inLink = true;
        	}
        }
        
        @Override
        public void endElement(String uri, String name, String qName) 
        	throws SAXException
        {
        	if (name.equals(tagBookmark)) {
        		// Moves the cursor up by looking up the closing bookmark's parent id in the cache;
        		// for a top-level bookmark that parent is G000.
        		currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
        	} else if (name.equals(tagFeed)) {
        		// The feed is listed in its bookmark's elements only when the feed element closes.
        		currentBookmark.addElement(currentFeed.Id);
        		inFeed = false;
         	} else if (name.equals(tagTitle)){
         		// Title text: drop everything up to the first '.', then split off a trailing "[...]" attribute part
        		String label = sbTitle.toString();
                String attrs = "";
                int idx = label.indexOf(".");
                if (inFeed) {
                	Diagnostics.d("Feed Label",label);
                } else {
                	Diagnostics.d("Bookmark Label",label);
                }
                if(idx != -1) {
                    label = label.substring(idx+1).trim();
                }
                // Example: "3. Sports [x]" becomes "Sports [x]" after the dot step, then splits
                // into attrs "[x]" and label "Sports ". The trailing space stays because trim ran
                // before the split.
                idx = label.indexOf(attrPrefix);
                if (idx != -1) {
                    attrs = label.substring(idx);
                    label = label.substring(0, idx);
                }
                if (inFeed) {
                	// Feed labels lose underscores, and their attribute part is discarded.
                	// Bookmark labels keep underscores and store the attribute part.
                	currentFeed.Label = label.replaceAll("_","");
                } else {
	                currentBookmark.setAttribute(attrs);
	        		currentBookmark.Label = label;
	        		if (currentBookmark.isFeed()) {
	            		mHasAdditionalContent = true;
	            	}
                }
        		inTitle = false;
        	} else if (name.equals(tagLink)){
        		// Link text is kept only inside a feed; link text gathered under a bookmark is
        		// dropped.
        		if (inFeed) {
        			currentFeed.Link = sbLink.toString();
        		}
        		inLink = false;
        	}
        }
        
        @Override
        public void characters(char[] ch, int start, int length){
        	// A text node may arrive in several chunks, so text is appended to builders that are
        	// reset at each start tag. The title flag is checked first.
        	if (inTitle) {
        		sbTitle.append(ch, start, length);
        	} else if (inLink) {
        		sbLink.append(ch, start, length);
        	}
        }
	}
}
