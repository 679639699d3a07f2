/*
 * Holds one row of the group list: its id, label, nesting level and expanded state, plus an
 * optional image enclosure and a drawable icon that is worked out the first time it is asked for.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.ironman.R;

public class GroupListItem
{
	public int 		LayoutId;
	public int 		Level;
	public boolean	Expanded;	
		
	private String 	Id;
	private String 	Label;
	private Enclosure 	imageEnclosure = null;
	private int IconResourceId = 0;
	
	public GroupListItem(String id, String label)
	{
		Level = 0;		
		Expanded = false;		
		Id = id;
		Label = label;
		// For navigator layouts 2 and 6, -1 marks the icon to be resolved later by
		// getIconResourceId. The other constructors leave 0, meaning no icon.
		int navigator_layout = AppSettings.getInstance().navigator_layout();
		if( navigator_layout == 2 ||
			navigator_layout == 6 ) {
			IconResourceId = -1;
		}
	}
	
	public GroupListItem(String id, String label, int level)
	{
		Level = 0;		
		Expanded = false;
		Id = id;
		Label = label;
		Level = level;
	}	
	 
	public GroupListItem(String id, String label, boolean expanded)
	{
		Level = 0;
		Expanded = false;
		Id = id;
		Label = label;
		Expanded = expanded;	
	}
	
	public String getId() {
		return Id;
	}
	
	public String getLabel() {
		return Label;
	}	

	public void setImageEnclosure(Enclosure enc)
	{
		imageEnclosure = enc;
	}
	
	public Enclosure getImageEnclosure()
	{
		return imageEnclosure;	
	}
	
	/**
	 * Resolves the -1 marker once and stores the result: "GSAVED" gets the save icon, a bookmark
	 * that isFeed gets the my-feeds icon, and anything else gets 0. Later calls skip the
	 * GroupDataCache lookup.
	 */
	public int getIconResourceId() {
		if( IconResourceId == -1 )
		{
			if( Id.equals("GSAVED") )
				IconResourceId = R.drawable.save_active;
			else 
			{
				Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(Id);
				if( bmark != null && bmark.isFeed() )
				{
					IconResourceId = R.drawable.my_feeds;
				} else {					
					IconResourceId = 0;
				}
			}
		}
		return IconResourceId;
	}
	
}
