/*
 * Asks the server to add a folder, sending the bookmark ID and a prefix through the folderadd
 * parameter on top of the normal rss body. It uses the favorite-feeds constructor, so tokens are
 * not sent, and it requests no items unless the prefix is cleared.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppRSSBookmarkAdd extends MppRSS {
	/**
	 * This private field hides MppRSS.mBookmarkId, so ProcessFailure and the chained call see the
	 * inherited empty value.
	 */
	private String mBookmarkId = "";
	private String mPrefix = "$";

	public MppRSSBookmarkAdd(ISupportProgress iProgress, String bookmarkId) {
		super(iProgress, true);
		mBookmarkId = bookmarkId;
		mSendNoItems = true;
	}
	
	public void setPrefix(String prefix) {
		// An empty prefix turns noitems back off, so items come back with the response.
		if (prefix.length() == 0)
			mSendNoItems = false;
		mPrefix = prefix;
	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppRSSBookmarkAdd;
	}
	
	@Override
	protected void initialize_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
	    // Every G is removed, not just a leading one. For example, G17 with prefix $ becomes 17, a
	    // carriage return, then $.
	    addParam(strBuilder, FOLDERADD, String.format("%s\r%s", mBookmarkId.replace("G", ""), mPrefix) );
	    return strBuilder.toString();
	}
	
}
