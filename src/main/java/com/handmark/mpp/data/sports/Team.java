/*
 * Abstract participant that is filled in step by step, as separate parse calls for metadata,
 * stats, names, outcome totals, subscores and content codes each store properties or append to a
 * list created on first use. A static display-name setting, loaded from Configuration at the first
 * construction, decides whether the display name prefers the nickname or the full name. The event
 * outcome string is decoded once into an integer code and cached. Players are kept unique by ID,
 * and incoming actions are routed to the player with the matching ID; subclasses supply
 * createPlayer.
 */
package com.handmark.mpp.data.sports;

import com.handmark.mpp.data.Configuration;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public abstract class Team extends Participant
{

	private static final String full_name = "full";
	private static final String nickname = "nickname";
	private static final String city = "city";
	private static final String abbreviation = "abbreviation";
	private static final String team_icon_url = "team-icon-url";
	
	private static final String alignment = "alignment";

	private static final String score = "score";
	private static final String event_outcome = "event-outcome";

	private static final String wins = "wins";
	private static final String losses = "losses";
	private static final String ties = "ties";
	private static final String events_played = "events-played";
	private static final String standing_points = "standing-points";
	private static final String winning_percentage = "winning-percentage";

	private static final String win = "win";
	private static final String loss = "loss";
	private static final String tie = "tie";
	private static final String undecided = "undecided";

	public static final int OUTCOME_WIN = 1;
	public static final int OUTCOME_LOSS = 2;
	public static final int OUTCOME_TIE = 3;
	public static final int OUTCOME_UNDECIDED = 4;

	public static final String events_away = "events-away";
	public static final String events_home = "events-home";
	public static final String events_all = "events-all";
	
	public static final String division = "division";
	public static final String conference = "conference";
	public static final String league = "league";

	private int mEventOutcome = 0;

	/**
	 * Static, so one value is shared by every Team; "default" replaces an empty setting so the
	 * Configuration lookup is not repeated on each construction.
	 */
	private static String display_name_config = "";

	protected ArrayList<SportsSubScore> subScores = null;
	protected ArrayList<SportsContentCode> contentCodes = null;
	protected ArrayList<Player> players = null;
	
	public Team() 
	{
		if (display_name_config.length() == 0) 
		{
			display_name_config = Configuration.getProperty("team-displayname-config");
			if (display_name_config.length() == 0) 
			{
				display_name_config = "default";
			}
		}
	}
	
	/**
	 * Runs the same one-time display-name setup as the no-argument constructor after the base
	 * class reads the ID.
	 */
	public Team(Attributes atts)
	{
		super(atts);
		if (display_name_config.length() == 0) 
		{
			display_name_config = Configuration.getProperty("team-displayname-config");
			if (display_name_config.length() == 0) 
			{
				display_name_config = "default";
			}
		}
	}

	public void parseMetadata(Attributes atts) {
		setProperty(alignment, atts.getValue(alignment));
	}

	public void parseStats(Attributes atts)
	{
		setProperty(score, atts.getValue(score));
		setProperty(event_outcome, atts.getValue(event_outcome));
	}
	
	/**
	 * Does nothing in this class; rank attributes are not stored.
	 */
	public void parseRank(Attributes atts)
	{
		
	}
	
	/**
	 * Each call appends a new subscore, so positions follow the order the elements were parsed.
	 */
	public void parseSubScore(Attributes atts)
	{
		if(subScores == null)
		{
			subScores = new ArrayList<SportsSubScore>();
		}
		
		SportsSubScore subscore = new SportsSubScore(atts);
		subScores.add(subscore);
	}
	
	public void parseSportsContentCode(Attributes atts)
	{
		if(contentCodes == null)
		{
			contentCodes = new ArrayList<SportsContentCode>();
		}
		
		SportsContentCode contentCode = new SportsContentCode(atts);
		contentCodes.add(contentCode);
	}
	
	/**
	 * Stores the same six outcome attributes that SportsOutcomeTotal reads, but as properties of
	 * the team itself.
	 */
	public void parseOutcomeTotals(Attributes atts)
	{
		setProperty(wins, atts.getValue(wins));
		setProperty(losses, atts.getValue(losses));
		setProperty(ties, atts.getValue(ties));
		setProperty(events_played, atts.getValue(events_played));
		setProperty(standing_points, atts.getValue(standing_points));
		setProperty(winning_percentage, atts.getValue(winning_percentage));
	}

	/**
	 * No parse method here sets city or team-icon-url, so getCityName and getIconUrl return ""
	 * unless setProperty is called with those names.
	 */
	public void parseName(Attributes atts)
	{
		setProperty(full_name, atts.getValue(full_name));
		setProperty(nickname, atts.getValue(nickname));
		setProperty(abbreviation, atts.getValue(abbreviation));
	}

	@Override
	public String getIconUrl()
	{
		return getPropertyValue(team_icon_url);
	}

	/**
	 * With "mascot" the order is nickname, full name, city; with any other setting it is full
	 * name, nickname, city. Example: setting "default", full name "", nickname "Hawks" gives
	 * "Hawks"; if all three are empty the result is "".
	 */
	public String getDisplayName()
	{
		String displayname = "";

		if(display_name_config.equals("mascot"))
		{
			displayname = getTeamName();
			if(displayname.length() == 0)
			{
				displayname = getFullName();
			}
		}
		else
		{
			displayname = getFullName();
			if(displayname.length() == 0)
			{
				displayname = getTeamName();
			}
		}

		if(displayname.length() == 0)
		{
			displayname = getCityName();
		}

		return displayname;
	}

	public String getFullName()
	{
		return getPropertyValue(full_name);
	}

	public String getCityName()
	{
		return getPropertyValue(city);
	}

	public String getTeamName()
	{
		return getPropertyValue(nickname);
	}

	public String getAbbreviatedName()
	{
		String abbrev = getPropertyValue(abbreviation);
		if(abbrev.length() == 0)
		{
			abbrev = getFullName();
		}
		
		return abbrev;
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


	/**
	 * Wins 10, losses 5, ties "0" gives "10-5"; ties "2" gives "10-5-2"; with no wins or losses
	 * stored the result is "-".
	 */
	public String getRecord()
	{
		String recordstr = getWins()+ "-" + getLosses();

		String tiestr = getTies();
		if(tiestr.length() > 0 && !tiestr.equals("0"))
		{
			recordstr += "-" + tiestr;
		}

		return recordstr;
	}

	private static final String ZERODOT = "0.";
	public String getWinningPercentage()
	{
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

	public String getScore()
	{
		return getPropertyValue(score);
	}

	/**
	 * 0 means not yet decoded. An unrecognised or empty outcome leaves 0, so it is decoded again
	 * on every call; once a code is cached, later changes to the event-outcome property are not
	 * seen.
	 */
	public int getEventOutcome()
	{
		if(mEventOutcome == 0)
		{
			String sEventOutcome = getPropertyValue(event_outcome);
			if(!sEventOutcome.equals(""))
			{
				if(sEventOutcome.equals(win))
				{
					mEventOutcome = OUTCOME_WIN;
				}
				else if(sEventOutcome.equals(loss))
				{
					mEventOutcome = OUTCOME_LOSS;
				}
				else if(sEventOutcome.equals(tie))
				{
					mEventOutcome = OUTCOME_TIE;
				}
				else if(sEventOutcome.equals(undecided))
				{
					mEventOutcome = OUTCOME_UNDECIDED;
				}
			}
		}

		return mEventOutcome;
	}

	/**
	 * Exact, case-sensitive match; with no alignment stored, both isHomeTeam and isAwayTeam return
	 * false.
	 */
	public boolean isHomeTeam()
	{
		return getPropertyValue(alignment).equals("home");
	}

	public boolean isAwayTeam()
	{
		return getPropertyValue(alignment).equals("away");
	}

	public int getContentCodeCount()
	{
		if(contentCodes != null)
		{
			return contentCodes.size();
		}

		return 0;
	}

	/**
	 * Returns the first code whose type matches, or null when none match or none were parsed.
	 */
	public SportsContentCode getContentCode(String type)
	{
		if(contentCodes != null)
		{
			for ( SportsContentCode code : contentCodes) 
			{
				if(code.getType().equals(type))
				{
					return code;
				}
			}
		}

		return null;		
	}

	public int getSubScoreCount()
	{
		if(subScores != null)
		{
			return subScores.size();
		}

		return 0;
	}

	public SportsSubScore getSubScoreByPosition(int pos)
	{
		SportsSubScore subScore = null;

		if(subScores != null)
		{
			if(pos >= 0 && pos < subScores.size())
			{
				subScore = subScores.get(pos);
			}
		}

		return subScore;		
	}
	
	/**
	 * The period is compared as text, so period 2 matches "2" but not "02".
	 */
	public SportsSubScore getSubScoreByPeriod(int period)
	{
		int cnt = getSubScoreCount();
		for (int i = 0; i < cnt; i++) 
		{
			SportsSubScore subScore = getSubScoreByPosition(i);
			if(subScore != null)
			{
				if(subScore.getPeriodValue().equals(String.valueOf(period)))
				{
					return subScore;
				}
			}
		}
		
		return null;
	}
	
	public int getPlayersCount()
	{
		if(players != null)
		{
			return players.size();
		}
		
		return 0;
	}
	
	/**
	 * Linear scan that returns the first player with an equal ID.
	 */
	public Player getPlayerById(String id)
	{
		if(players != null)
		{
			for ( Player player : players) 
			{
				if(player.getID().equals(id))
				{
					return player;
				}
			}
		}
		
		return null;
	}
	
	public Player getPlayerByPosition(int pos)
	{
		if(players != null)
		{
			if(pos >= 0 && pos < players.size())
			{
				return players.get(pos);
			}
		}
		
		return null;
	}
	
	public void removePlayerById(String id)
	{
		Player player = getPlayerById(id);
		if(player != null)
		{
			// A found player means the list exists, so players is non-null here.
			players.remove(player);
		}
	}
	
	public void removeAllPlayers()
	{
		if(players != null)
		{
			players.clear();
		}
	}
	
	public void addPlayer(Player player)
    {
		if(player != null)
		{
			if(players == null)
			{
				players = new ArrayList<Player>();
			}
			
			// A player whose ID is already present is ignored, so the first one added keeps its
			// place.
			if( getPlayerById(player.getID()) == null)
			{
				players.add(player);
			}
		}
    }
	
	public void addEventAction(SportsAction action) 
    {
		// Actions whose player ID is not on this team are dropped without notice.
		Player p = getPlayerById(action.getPlayerId()); 
		if(p != null)
		{
			p.addEventAction(action);
	    }
	}
	
	/**
	 * Factory left to subclasses; nothing in this class calls it.
	 */
	protected abstract Player createPlayer();
}
