/*
 * Copies the rating-type and rating-value attributes into properties when constructed; no getters
 * are declared here.
 */
package com.handmark.mpp.data.sports;

import org.xml.sax.Attributes;

/**
 * A player's rating as read from a rating element.
 */
public class SportsRating extends SportsObject
{
	private static final String rating_type = "rating-type";
	private static final String rating_value = "rating-value";

	public SportsRating(Attributes atts)
	{
		setProperty(rating_type, atts.getValue(rating_type));
		setProperty(rating_value, atts.getValue(rating_value));
	}
}
