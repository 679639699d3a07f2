/*
 * Fetches image bytes. The four-argument constructor posts url, width, height and an image format
 * to the "image?" servlet. The URL-only constructor turns off posting and stores the address in
 * mUrl, so ConstructPOST returns null for it. ProcessResponse keeps the raw reply bytes in Image
 * without decoding them.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;

import java.io.EOFException;

public class MppImage extends MppServerBase {
	
	private static final String URL = "url";
	private static final String WIDTH = "w";
	private static final String HEIGHT = "h";
	private static final String JPEG = "jpeg";
	private static final String PNG = "png";
	private static final String ICON = "icon";
	private static final String IMAGEFORMAT = "if";
	private static final String ICON_PROTOCOL = "icon://";
	private static final String IM = "im";

	private String mImageUrl = "";
	private String mImageFormat = JPEG;
	private int mWidth = 0;
	private int mHeight = 0;
	
	public byte[] Image = null;
	
	public MppImage(ISupportProgress iProgress, String url,int width, int height) {
		super(iProgress);
		mImageUrl = url;
		mWidth = width;
		mHeight = height;
		if (url.startsWith(ICON_PROTOCOL))
			mImageFormat = ICON;
		else if (url.toLowerCase().contains(".png"))
			mImageFormat = PNG;
		
		SERVLET = "image?";
	}
	
	public MppImage(String url) {
		super(null);
		mDo_post = false;
		mUrl = url;
	}

	@Override
	protected String ConstructPOST() {
		// Requests made with the URL-only constructor have no POST body.
		if (!mDo_post)
			return null;
		
		StringBuilder strBuilder = new StringBuilder(); 
		strBuilder.append(super.ConstructPOST());
		// The response format here is "im", not gzip as in the other calls.
		addParam(strBuilder,FORMAT, IM);
		addParam(strBuilder,PW, AppSettings.getInstance().getPassword());
		addParam(strBuilder,URL, mImageUrl);
		// Dimensions are sent as decimal strings, including 0 when that was passed.
		addParam(strBuilder,WIDTH, "" + mWidth);
		addParam(strBuilder,HEIGHT, "" + mHeight);
		// Icon requests omit the "if" parameter.
		if (!mImageFormat.equals(ICON))
			addParam(strBuilder,IMAGEFORMAT, mImageFormat);
		return strBuilder.toString();  
	}


	@Override
	public int getCallId() {
		return SuperCallConstants.MppImage;
	}

	@Override
	protected void initialize_proxy() {
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		Image = data;
		return true;
	}
}
