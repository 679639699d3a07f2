/*
 * Every field defaults to an empty string or 0, so an unset field is never null.
 */
package com.handmark.mpp.data;

/**
 * A bookmark posted through MppDelicious.
 */
public class DeliciousItem {
	public String title = "";
	public String url = "";
	public String date = "";
	public String tag = "";
	public String note = "";
	public int share = 0;
}
