/*
 * Asks the server to delete a bookmark category through catdelete, sending the ID with every G
 * removed (G17 becomes 17). It requests no items and does not send tokens.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppRSSBookmarkDelete extends MppRSS {
	/**
	 * Hides MppRSS.mBookmarkId, so inherited failure handling sees the empty inherited value
	 * instead.
	 */
	private String mBookmarkId = "";

	public MppRSSBookmarkDelete(ISupportProgress iProgress, String bookmarkId) {
		super(iProgress, true);
		mBookmarkId = bookmarkId;
		mSendNoItems = true;
	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppRSSBookmarkDelete;
	}
	
	@Override
	protected void initialize_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
	    addParam(strBuilder, CATDELETE, mBookmarkId.replace("G", ""));
	    return strBuilder.toString();
	}
	
}
