/*
 * Copies the source, position and depth attributes into properties when constructed, so the
 * getters return whatever the element carried.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;

/**
 * One depth-chart entry of a player: the unit it belongs to (offense, defense or special-teams),
 * the position played there and the depth, 1 being the starter.
 */
public class SportsPosition extends SportsObject
{
	private static final String source = "source";
	private static final String position = "position";
	private static final String depth = "depth";

	public SportsPosition(Attributes atts)
	{
		setProperty(source, atts.getValue(source));
		setProperty(position, atts.getValue(position));
		setProperty(depth, atts.getValue(depth));
	}

	public String getSource()
	{
		return getPropertyValue(source);
	}

	public String getPosition()
	{
		return getPropertyValue(position);
	}

	public int getDepth()
	{
		// Depth is kept as text and parsed again on every call by Utils.ParseInteger, so a missing
		// or non-numeric depth gives whatever that method returns for such input.
		return Utils.ParseInteger(getPropertyValue(depth));
	}
}
