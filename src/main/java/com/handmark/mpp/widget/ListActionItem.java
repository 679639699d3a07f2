/*
 * Holds the four values of one action row, stored as given; nothing here checks them, so an empty
 * id or label passes through unchanged.
 */
package com.handmark.mpp.widget;

/**
 * A list row that stands for an action or a message rather than a story, e.g. "add feed" or "no
 * stories". IconId is -1 when the row has no icon.
 */
public class ListActionItem
{
	public String ParentId;
	public String Id;
	public String Label;
	public int IconId;

	public ListActionItem(String parentId, String id, String label, int iconId)
	{
		ParentId = parentId;
		Id = id;
		Label = label;
		IconId = iconId;
	}
}
