/*
 * Holds one separator's label, set in the constructor and left public for the list code to read.
 */
package com.handmark.mpp.widget;

/**
 * A labelled separator row between groups of list rows, such as the stories of one day.
 */
public class GroupSeparator
{
	public String Label;

	public GroupSeparator(String label)
	{
		Label = label;
	}
}
