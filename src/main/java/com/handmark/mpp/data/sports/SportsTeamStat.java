/*
 * Pairs the inherited stat value with opponentvalue, which FootballTeam fills while opponent
 * coverage is active.
 */
package com.handmark.mpp.data.sports;

/**
 * A team statistic with the opponent's value for the same key beside it.
 */
public class SportsTeamStat extends SportsStat
{
	public String opponentvalue = "";

	public SportsTeamStat(int k)
	{
		super(k);
	}
}
