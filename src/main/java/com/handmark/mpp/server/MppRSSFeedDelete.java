/*
 * Deletes a feed through feeddelete. The feed ID loses its first character (F42 becomes 42) and is
 * followed by a carriage return and rm. No items are requested. The bookmark ID is kept only for
 * callers through getBookmarkId and is not sent.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppRSSFeedDelete extends MppRSS {
	private String feedDeleteID = "";
	private String bookmarkId = "";

	public MppRSSFeedDelete(ISupportProgress iProgress, String feedID, String bookmarkID) {
		super(iProgress, true);
		// feedID must have at least one character, or substring(1) throws.
		feedDeleteID = feedID.substring(1);
		bookmarkId = bookmarkID;
	}
	
	public String getBookmarkId() {
	   return bookmarkId;
	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppRSSFeedDelete;
	}
	
	@Override
	protected void initialize_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, NOITEMS, "1");
		addParam(strBuilder, FAVFEED, "1");
		addParam(strBuilder, DELETEFEED, feedDeleteID+"\rrm");
	    return strBuilder.toString();
	}
}
