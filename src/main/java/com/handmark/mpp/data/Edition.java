/*
 * toString returns Label, so list adapters show the label text.
 */
package com.handmark.mpp.data;

/**
 * One entry of res/xml/editions: the locale sent to the server and its label.
 */
public class Edition {
	public String locale = "";
	public String Label = "";

	@Override
	public String toString() {
		return Label;
	}
}
