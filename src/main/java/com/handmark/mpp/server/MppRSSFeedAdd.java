/*
 * Adds a feed in one of two modes. The one-argument form sends only the URL under urladd. The
 * title form targets the My Feeds bookmark and sends feedadd as the bookmark ID, title and URL
 * joined by carriage returns. Neither constructor sets noitems, so it follows the configuration
 * default from the favorite-feeds constructor.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.GroupDataCache;

public class MppRSSFeedAdd extends MppRSS {
	private String mFeedUrl = "";
	private String mFeedTitle = "";
	private String bookmarkId = "";
	private String mCommand = URLADD;

	public MppRSSFeedAdd(ISupportProgress iProgress, String feedUrl) {
		super(iProgress, true);
		mFeedUrl = feedUrl;

	}
	
	public MppRSSFeedAdd(ISupportProgress iProgress, String feedUrl, String feedTitle) {
		super(iProgress, true);
		mFeedUrl = feedUrl;
		mFeedTitle = feedTitle;
		// The My Feeds bookmark must exist, or reading Id here throws.
		bookmarkId = GroupDataCache.getInstance().getMyFeedsBookmark().Id;
		mCommand = ADDFEED;

	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppRSSFeedAdd;
	}
	
	@Override
	protected void initialize_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		if (mCommand.equals(ADDFEED))
	        addParam(strBuilder, mCommand, bookmarkId.replace("G", "")+String.format("\r%s\r%s", mFeedTitle, mFeedUrl));
		else
	        addParam(strBuilder, mCommand, mFeedUrl);
	    return strBuilder.toString();
	}
}
