/*
 * Groups the participants of one tournament round with its name and key, which are stored as
 * properties from the constructor's attributes or from parseMetadata. Participants are kept in
 * insertion order, duplicates allowed, and can be looked up by position or by ID.
 */
package com.handmark.mpp.data.sports;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class TournamentRound extends SportsObject
{
	private static final String round_name = "round-name";
	private static final String round_key = "round-key";
	
	private ArrayList<Participant> participants = new ArrayList<Participant>();
	
	public TournamentRound()
	{
		
	}
	
	public TournamentRound(Attributes atts)
	{
		super(atts);
		setProperty(round_name, atts.getValue(round_name));
		setProperty(round_key, atts.getValue(round_key));
	}
	
	/**
	 * Overwrites the name and key; an empty attribute removes the stored value and a missing one
	 * leaves it.
	 */
	public void parseMetadata(Attributes atts) 
	{
		setProperty(round_name, atts.getValue(round_name));
		setProperty(round_key, atts.getValue(round_key));
	}
	
	public void addParticipant(Participant participant)
    {
		if(participants == null)
		{
			participants = new ArrayList<Participant>();
		}
		
        participants.add(participant);
    }
	
	public int getParticipantCount()
    {
	    if(participants != null)
	    {
	    	return participants.size();
	    }
	    
	    return 0;
    }
	
	public Participant getParticipantByPosition(int position)
    {
	    if(participants != null)
	    {
	    	// The list is created with the object, so an out-of-range position throws
	    	// IndexOutOfBoundsException rather than returning null.
	    	return participants.get(position);
	    }
	    
	    return null;
    }
	
	public Participant getParticipantById(String id)
	{
		if(participants != null)
	    {
	    	int count = participants.size();
	    	for(int i=0; i<count; i++)
	    	{
	    		Participant p = participants.get(i);
	    		// Returns the first participant with an equal ID, or null when none match.
	    		if(p.getID().equals(id))
	    		{
	    			return p;
	    		}
	    	}
	    }
		
		return null;
	}
}
