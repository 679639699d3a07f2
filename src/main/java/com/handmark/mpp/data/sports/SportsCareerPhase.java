package com.handmark.mpp.data.sports;

/**
 * A phase of a player's career; Player.parseCareerPhase does not fill one yet.
 */
public class SportsCareerPhase extends SportsObject
{
}
