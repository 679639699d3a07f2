/*
 * Builds one standings total from a parser element: eight attributes are each stored as a
 * property, and attributes that are missing or empty are skipped. A full name and a logo enclosure
 * are held in plain fields and set separately after parsing. Each getter reads its property back
 * and yields "" when the attribute was absent.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.Enclosure;

import org.xml.sax.Attributes;

public class SportsOutcomeTotal  extends SportsObject
{
	private static final String wins = "wins";
	private static final String losses = "losses";
	private static final String ties = "ties";
	private static final String events_played = "events-played";
	private static final String standing_points = "standing-points";
	private static final String winning_percentage = "winning-percentage";
	private static final String competition_scope = "competition-scope";
	private static final String alignment_scope = "alignment-scope";
	
	private static final String ZERODOT = "0.";
	
	/**
	 * The name and enclosure are plain fields, not properties, so setting them does not mark the
	 * object dirty; both stay null until set.
	 */
	private Enclosure enclosure = null;
	private String fullName;
	
    /**
     * Uses the no-argument base constructor, so ID stays ""; atts must be non-null because it is
     * read directly.
     */
    public SportsOutcomeTotal(Attributes atts)
    {
        setProperty(wins, atts.getValue(wins));
        setProperty(losses, atts.getValue(losses));
        setProperty(ties, atts.getValue(ties));
        setProperty(events_played, atts.getValue(events_played));
        setProperty(standing_points, atts.getValue(standing_points));
        setProperty(winning_percentage, atts.getValue(winning_percentage));
        setProperty(competition_scope, atts.getValue(competition_scope));
        setProperty(alignment_scope, atts.getValue(alignment_scope));
    }
    
	
	public void setFullName(String name) 
	{
		fullName = name;
	}
	
	public String getFullName() 
	{
		return fullName;
	}
	
	public void setLogoEnclosure(Enclosure encl) 
	{
		enclosure = encl;
	}
	
	public Enclosure getLogoEnclosure() 
	{
		return enclosure;
	}
	
	
    public String getWins()
    {
        return getPropertyValue(wins);
    }

    public String getLosses()
    {
        return getPropertyValue(losses);
    }
    
    public String getTies()
    {
        return getPropertyValue(ties);
    }
    
    public String getWinningPercentage()
    {
    	// Every "0." in the stored value becomes ".", so "0.625" is returned as ".625"; an absent
    	// value stays "".
    	return getPropertyValue(winning_percentage).replace(ZERODOT, ".");
    }
    
    public String getEventsPlayed()
    {
        return getPropertyValue(events_played);
    }
    
    public String getStandingPoints()
    {
        return getPropertyValue(standing_points);
    }
    
    public String getCompetitionScope()
    {
    	return getPropertyValue(competition_scope);
    }
    
    public String getAlignmentScope()
    {
    	return getPropertyValue(alignment_scope);
    }
    
}
