/*
 * Creates a folder under a parent bookmark by sending catadd as the parent ID, with every G
 * removed, a carriage return and the folder title. For example, parent G3 and title Sports send 3,
 * a carriage return, then Sports. It requests no items and does not send tokens.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;

public class MppRSSFolderAdd extends MppRSS {
	private String mFolderTitle = "";
	private String mParentId = "";

	public MppRSSFolderAdd(ISupportProgress iProgress, String folderTitle, String parentBookmarkId) {
		super(iProgress, true);
		mFolderTitle = folderTitle;
		mParentId = parentBookmarkId;
		mSendNoItems = true;
	}
	
	@Override
	public int getCallId() {
		return SuperCallConstants.MppRSSFolderAdd;
	}
	
	@Override
	protected void initialize_proxy() {
	}

	@Override
	protected String ConstructPOST() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
	    addParam(strBuilder, CATADD, mParentId.replace("G", "")+"\r"+mFolderTitle);
	    return strBuilder.toString();
	}
}
