/*
 * Holds one highlight's class type and its text, fixed at construction; isRecap and isPreview
 * compare the type with two fixed class names.
 */
package com.handmark.mpp.data.sports;

public class SportsHighlight
{
	private static final String recap = "game-recap";
	private static final String preview = "game-preview";
	
	private String mClass = null;
	private String mHighlight = null;
	
	public SportsHighlight(String classType, StringBuilder highlightText)
	{
		mClass = classType;
		// The builder's text is copied into a String here, so later appends to the builder do not
		// change the highlight.
		mHighlight = highlightText.toString();
	}
	
	public boolean isRecap()
	{
		return mClass.equals(recap);
	}
	
	public boolean isPreview()
	{
		return mClass.equals(preview);
	}
	
	public String getClassType()
	{
		return mClass;
	}
	
	public String getHighlightText()
	{
		return mHighlight;
	}
}
