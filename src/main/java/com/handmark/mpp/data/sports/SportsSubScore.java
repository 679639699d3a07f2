/*
 * Holds the score for one period, read from the score and period-value attributes into properties;
 * ID stays "", and either getter returns "" when its attribute was absent.
 */
package com.handmark.mpp.data.sports;

import org.xml.sax.Attributes;

public class SportsSubScore extends SportsObject
{
	private static final String score = "score";
	private static final String period_value = "period-value";
	
	public SportsSubScore(Attributes atts)
	{
		setProperty(score, atts.getValue(score));
		setProperty(period_value, atts.getValue(period_value));
	}
	
	public String getPeriodValue()
	{
		return getPropertyValue(period_value);
	}
	
	public String getScore()
	{
		return getPropertyValue(score);
	}
}
