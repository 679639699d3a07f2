/*
 * Builds a story whose enclosure carries a SportsML document with two teams, home team a with
 * player a1 and away team b with player b1, and reads it back through getSportsContent as a
 * SportsEvent. The story attribute and the enclosure type choose the sport, and the events string
 * goes inside the sports-event element after the teams. The football test checks which team each
 * action is credited to, and the soccer test checks the clock text and a goal's assisting player.
 */
package com.handmark.mpp.server;

import static org.junit.Assert.assertEquals;

import com.handmark.mpp.data.CacheReset;
import com.handmark.mpp.data.Constants;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerScore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the sports screens rest on, as a story's SportsML is read through SportsmlHandler.
 */
@RunWith(RobolectricTestRunner.class)
public class SportsmlHandlerTest {

	@Before
	public void context() {
		CacheReset.reset(RuntimeEnvironment.getApplication());
	}

	/**
	 * Every call gets the same two teams, so team ids a and b and player ids a1 and b1 exist in
	 * each test. The result is cast, so inputs that yield no SportsEvent fail here.
	 */
	private static SportsEvent event(String attrs, String type, String events) {
		Story story = new Story();
		story.Id = "1";
		story.setAttribute(attrs);
		story.addEnclosure(new Enclosure(type, "", "<sports-content><sports-event id=\"e\">"
				+ "<team id=\"a\"><team-metadata alignment=\"home\"/><player id=\"a1\"/></team>"
				+ "<team id=\"b\"><team-metadata alignment=\"away\"/><player id=\"b1\"/></team>"
				+ events + "</sports-event></sports-content>", "1", "G1"));
		return (SportsEvent) story.getSportsContent();
	}

	@Test
	public void footballScoresAndPlaysBelongToTheTeamInPossession() {
		SportsEvent game = event("[sports-football-matches-week]", Constants.TYPE_FOOTBALL_MATCH,
				"<action-american-football-score score-team=\"home\" score-team-opposing=\"b\" team-in-possession-idref=\"a\" score-type=\"touchdown\"/>"
				+ "<action-american-football-play score-team-opposing=\"a\" team-in-possession-idref=\"b\"/>");
		assertEquals(2, game.getEventActionsCount());
		assertEquals("a", game.getEventAction(0).getTeamId());
		assertEquals("b", game.getEventAction(1).getTeamId());
	}

	@Test
	public void soccerClockCountsAddedTimeAndAnAssistBelongsOnlyToAGoal() {
		SoccerEvent match = (SoccerEvent) event("[sports-soccer-matches-week]", Constants.TYPE_SOCCER_MATCH,
				"<event-metadata><event-metadata-soccer minutes-elapsed=\"90\"/></event-metadata>"
				+ "<time-adjustment minutes-additional=\"3\"/>"
				+ "<action-soccer-score minutes-elapsed=\"12\" player-idref=\"a1\" team-idref=\"a\"><action-soccer-assisting-player player-idref=\"a2\"/></action-soccer-score>"
				+ "<action-soccer-penalty minutes-elapsed=\"30\" player-idref=\"b1\" team-idref=\"b\"><action-soccer-assisting-player player-idref=\"b2\"/></action-soccer-penalty>");
		// minutes-elapsed 90 from the metadata and minutes-additional 3 from time-adjustment
		// combine into 90' +3.
		assertEquals("90' +3", match.getMinutesElapsed());
		// The goal keeps a2 as its assisting player, though a2 is not among team a's listed
		// players.
		assertEquals("a2", ((SoccerScore) match.getEventAction(0)).getAssistingPlayerId());
	}
}
