/*
 * Public integer constants with no behaviour. Values fall in a 300 block and a 400 block. In the
 * 300 block, 301 to 303 and 319 are not assigned.
 */
package com.handmark.mpp.server;

public class SuperCallConstants {

	/**
	 * Each value in this class is distinct, so a new constant must not reuse one already listed.
	 */
	public static final int MppRSS         = 300;
	public static final int MppBrowser     = 304;
    public static final int MppNewUser     = 305;
    public static final int MppImage     	  = 306;
	public static final int MppTwitter     = 307;
	public static final int MppFacebook = 308;
	public static final int MppDelicious   = 309;
	public static final int MppShare       = 310;
	public static final int MppRSSStocks   = 311;
	public static final int MppAdvertisement   = 312;
	public static final int MppRSSFeedAdd = 313;
	public static final int MppRSSFeedDelete = 314;
	public static final int MppAddServer = 315;
	public static final int MppContent = 316;
	public static final int MppRSSBookmarkAdd = 317;
	public static final int MppVideo = 318;
	public static final int MppFBPerms = 320;
	public static final int MppFBKey = 321;
	public static final int MppAuth = 322;
	public static final int MppRSSFolderAdd = 323;
	public static final int MppRSSBookmarkDelete = 324;

	/**
	 * Second block, numbered consecutively from 400 to 405.
	 */
	public static final int AccountCreate  = 400;
	public static final int Horoscopes     = 401; 
	public static final int Stocks         = 402;
	public static final int Movies         = 403;
	public static final int Weather        = 404;
	public static final int DefaultPreferences        = 405;

}
