/*
 * Checks the sports folders end to end. Setup starts ContentServer, brings up a returning user in
 * a new process and turns off the fixed top ad. Each test adds a catalog folder by id, opens it in
 * ContentSubActivity and reads back the drawn texts in order. screen() returns what the decor view
 * shows after drawing, while texts() walks the whole view tree. assertRun needs the texts as one
 * run in sequence, so the tests pin the layout order as well as the presence of each text. openRow
 * taps a list row and hands back the ItemViewerActivity's current page for the detail checks.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppRSSBookmarkAdd;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.ContentServer;

/**
 * The sports folders as a user adds them from the catalog: each lists its rows from the
 * stand-in's SportsML through the folder's adapter, and a match, game or player opens in detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SportsTest {

	/**
	 * Appended to each process id and never reset, so tests started close together still get
	 * distinct ids.
	 */
	private static int sDevice = 0;
	private AppHost mHost;

	@Before
	public void userWithTheHeadlines() throws Exception {
		ContentServer.start();
		// The process id is the prefix, then nanoTime mod 100000000, then the counter. newProcess
		// runs before the AppHost is built.
		AppHost.newProcess("3590000" + System.nanoTime() % 100000000 + (sDevice++));
		mHost = new AppHost();
		CatalogFeedsTest.returningUser(mHost);
		// the folders are read without the top ad, whose size and time of coming vary
		AttributesImpl behavior = new AttributesImpl();
		// The AttributesImpl acts as a parsed element carrying one attribute, with an empty
		// namespace, the same local and qualified name, and type CDATA; the value "0" is read by
		// handleBehaviorAttributes.
		behavior.addAttribute("", "ads_articles_fixed_top", "ads_articles_fixed_top", "CDATA", "0");
		AppSettings.getInstance().handleBehaviorAttributes(behavior);
	}

	/** Adds the catalog folder to the account and opens it as its folder row would. */
	private List<String> open(String folderId, String expected) {
		// The bookmark add runs on this thread through run(), so the folder is in the account
		// before the activity opens.
		new MppRSSBookmarkAdd(null, folderId).run();
		Intent intent = new Intent(mHost.top(), ContentSubActivity.class);
		intent.putExtra("BOOKMARKID", folderId);
		mHost.top().startActivity(intent);
		mHost.settle();
		// Waits up to 10 s for the expected text, but does not assert the result; on a timeout,
		// the caller's assertions see whatever is shown.
		mHost.waitFor(() -> screen().contains(expected), 10000);
		return screen();
	}

	private List<String> screen() {
		View root = mHost.top().getWindow().getDecorView();
		// The tree is drawn before reading, so rows laid out during the draw have their text when
		// visibleText collects it.
		AppHost.draw(root);
		return AppHost.visibleText(root);
	}

	/** Every text of a view and its children, also those scrolled out of sight. */
	private static List<String> texts(View v) {
		// Depth-first walk: a view's own text comes before its children's, and empty texts are
		// skipped.
		List<String> list = new ArrayList<String>();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			list.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				list.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return list;
	}

	private void click(int id) {
		mHost.top().findViewById(id).performClick();
		mHost.settle();
		// Redraws after the click so the new tab or page is laid out; the returned texts are
		// discarded.
		screen();
	}

	/** Taps the list row showing this text and waits for the detail. */
	private View openRow(String text) {
		// The current screen of the content pager is the list itself, cast to AdapterView.
		AdapterView<?> list = (AdapterView<?>) ((ContentViewGroup) mHost.top().findViewById(R.id.content_layout)).getCurrentScreenView();
		// Only the children currently laid out are searched, so the row must be on screen; its
		// adapter position is the first visible position plus the child index.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (texts(row).contains(text)) {
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				mHost.settle();
				assertTrue(mHost.top() instanceof ItemViewerActivity);
				// A fixed half second lets the detail page fill before its view is returned.
				mHost.waitFor(() -> false, 500);
				return ((ContentViewGroup) mHost.top().findViewById(R.id.story_layout)).getCurrentScreenView();
			}
		}
		throw new AssertionError("no row " + text + " in " + screen());
	}

	/** The texts follow each other in this order. */
	private static void assertRun(List<String> shown, String... run) {
		// indexOfSubList needs the texts next to each other and in order: with shown [A, B, C],
		// run [B, C] passes and run [A, C] fails.
		assertTrue(Arrays.asList(run) + " in " + shown, Collections.indexOfSubList(shown, Arrays.asList(run)) >= 0);
	}

	private String monthShown() {
		// The month label is the label view inside the first date selector.
		return ((TextView) mHost.top().findViewById(R.id.date_selector_1).findViewById(R.id.label)).getText().toString();
	}

	@Test
	public void soccerWeekListsEachDaysMatchesAndAMatchOpensWithItsEventsAndLineups() {
		List<String> shown = open("G71", "Northgate Town");
		// a tab a day, today's chosen: the live match with its score and clock
		assertTrue(shown.toString(), shown.contains("Today"));
		// A row reads home team, score, match clock, away team.
		assertRun(shown, "Northgate Town", "1 - 1", "67'", "Castle Park");

		click(R.id.tab0);
		shown = screen();
		assertRun(shown, "Riverside Rovers", "2 - 1", "Full time", "Hillside United");
		// The tab picked by tab0 is a different day, so today's live match is no longer listed.
		assertFalse(shown.contains("Northgate Town"));

		List<String> detail = texts(openRow("Riverside Rovers"));
		// An event reads minute, kind, player with any assist in brackets, then the team code.
		assertTrue(detail.toString(), detail.contains("23' Goal: Kai Jensen (Ben Walsh) - RIV"));
		assertTrue(detail.contains("38' Yellow card: Ryan Cole - HIL"));
		assertTrue(detail.contains("64' Substitution: Noah Hart for Luis Moreno - RIV"));
		assertTrue(detail.contains("90' Red card: Omar Haddad - HIL"));
		// each team's starters, substitutes and coach
		assertRun(detail, "Riverside Rovers", "Starting line-up", "1  Tom Reid");
		assertRun(detail, "Substitutes", "14  Noah Hart", "16  Eli Stone", "Coach", "Mark Ellison");
	}

	@Test
	public void soccerTeamMatchesPageByMonthAndCupMatchesByRound() {
		open("G73", "Riverside Rovers");
		// a page a month, with arrows to the others
		String month = monthShown();
		// The label is one word, a space and four digits.
		assertTrue(month, month.matches("\\w+ \\d{4}"));
		click(R.id.left_icon);
		assertNotEquals(month, monthShown());
		// Going back closes the team folder before the cup folder is opened from the headlines.
		mHost.back();

		List<String> shown = open("G74", "Quarter-final");
		assertTrue(shown.toString(), shown.contains("Semi-final") && shown.contains("Final"));
		// the first round: a draw won on penalties shows the shoot-out
		assertRun(shown, "Hillside United", "1 - 1 (2 - 3)", "Full time", "Northgate Town");
		click(R.id.tab2);
		shown = screen();
		// not played yet: the kick-off time in place of a score
		assertTrue(shown.toString(), shown.contains("Pre-match") && shown.contains("Valley Athletic"));
		assertFalse(shown.contains("Hillside United"));
	}

	@Test
	public void soccerTableListsPlayedWonDrawnLostAndPoints() {
		List<String> shown = open("G75", "Castle Park");
		// Each row reads P, W, D, L, Pts: 18 + 6 + 4 = 28 played and 18 × 3 + 6 = 60 points;
		// Castle Park has 4 + 6 + 18 = 28 played and 4 × 3 + 6 = 18 points.
		assertRun(shown, "Team", "P", "W", "D", "L", "Pts", "Riverside Rovers", "28", "18", "6", "4", "60", "Harbour City");
		assertRun(shown, "Castle Park", "28", "4", "6", "18", "18");
	}

	@Test
	public void footballWeekShowsScoresAndALiveGameOpensWithPossessionAndScoring() {
		List<String> shown = open("G72", "Bayside Sharks");
		// Each team with its score, then the game clock and the text that follows it in the row.
		assertRun(shown, "Mountain Rams", "14", "Bayside Sharks", "10", "Q3 8:12", "CSN");

		View game = openRow("Bayside Sharks");
		// live: its full SportsML is fetched again and the game drawn from it
		assertTrue(mHost.waitFor(() -> ((ItemView) game).getNewsItem().HtmlText.length() > 0, 10000));
		List<String> detail = texts(game);
		assertTrue(detail.toString(), detail.contains("BAY ball, 2nd and 6"));
		assertTrue(detail.contains("Last play: S. Ray pass complete to T. Gill for 4 yards"));
		// the score by quarter, away team first, and the scoring plays
		assertRun(detail, "1", "2", "3", "T", "MTN", "7", "0", "7", "14", "BAY", "3", "7", "0", "10");
		assertTrue(detail.contains("Q3 10:02  MTN Touchdown: B. Hale 61 yd punt return"));
	}

	@Test
	public void footballScheduleShowsOpponentsAndResultsOfTheTeam() {
		List<String> shown = open("G76", "vs Prairie Hawks");
		// "vs" and "@" set apart the two meetings with the same opponent; each result is W or L
		// with the score.
		assertRun(shown, "vs Prairie Hawks", "W 24-17", "NBN");
		assertRun(shown, "@ Mountain Rams", "L 13-20");
		assertTrue(shown.contains("@ Prairie Hawks"));
	}

	@Test
	public void footballStandingsByDivision() {
		List<String> shown = open("G77", "Mountain Rams");
		// Pct is wins over games played: 8 / 11 = .727 and, below, 7 / 11 = .636.
		assertRun(shown, "North", "Team", "W", "L", "T", "Pct", "Lakeside Lions", "8", "3", "0", ".727", "Prairie Hawks");
		assertRun(shown, "South", "Team", "W", "L", "T", "Pct", "Bayside Sharks", "7", "4", "0", ".636");
	}

	@Test
	public void depthChartListsEachUnitsPositionsInDepthOrder() {
		List<String> shown = open("G78", "Jake Carter");
		assertRun(shown, "Quarterback", "Starter", "Jake Carter", "2nd", "Eric Mills", "Running back", "Starter", "Darius Ward");
		click(R.id.tab1);
		assertRun(screen(), "Defensive end", "Starter", "Isaac Moore", "2nd", "Leon Grady", "Linebacker");
	}

	@Test
	public void rosterListsPlayersByNumberAndOpensAPlayer() {
		List<String> shown = open("G79", "#7 Jake Carter");
		// Players are ordered by shirt number, 3, 7, 9, each followed by their position.
		assertRun(shown, "#3 Rafael Ochoa", "Kicker", "#7 Jake Carter", "Quarterback", "#9 Sean Parks", "Punter");

		List<String> detail = texts(openRow("#7 Jake Carter"));
		assertRun(detail, "#7 Jake Carter", "Quarterback", "Height", "6-3", "Weight", "220", "Born", "1984-04-12");

		// the next player, swiped to, stays on screen when the viewer comes back from another screen
		ContentViewGroup players = (ContentViewGroup) mHost.top().findViewById(R.id.story_layout);
		// swipeLeft moves the player viewer on to the next player.
		ReadingJobsTest.swipeLeft(mHost, players);
		assertRun(texts(players.getCurrentScreenView()), "#9 Sean Parks", "Punter");
		// Opening another screen and coming back pauses and resumes the viewer; the same pager
		// must still show the player that was swiped to.
		mHost.top().startActivity(new Intent(mHost.top(), AboutActivity.class));
		mHost.settle();
		mHost.back();
		assertRun(texts(players.getCurrentScreenView()), "#9 Sean Parks", "Punter");
	}

	@Test
	public void teamStatsBesideTheOpponents() {
		List<String> shown = open("G80", "First downs");
		// The team's figure comes before the opponents' on each line.
		assertRun(shown, "Team", "Opp", "First downs", "212", "187", "Third down conversions", "64", "51");
		assertRun(shown, "Time of possession", "31:04", "28:56");
	}

	@Test
	public void playerStatsByUnitAndKind() {
		List<String> shown = open("G81", "Jake Carter");
		assertRun(shown, "Passing", "Player", "Comp", "Att", "Yds", "TD", "Int", "Jake Carter", "212", "331", "2604", "18", "7");
		click(R.id.tab1);
		// tackles with the sacks of the element after the defensive one, most tackles first
		assertRun(screen(), "Defense", "Player", "Tot", "Solo", "Ast", "Sck", "FF", "Ray Dunn", "88", "61", "27", "3", "1");
		assertRun(screen(), "Isaac Moore", "41", "30", "11", "8.5", "3");
		click(R.id.tab2);
		// The third tab holds kicking: made and tried field goals, the longest, then made and
		// tried extra points.
		assertRun(screen(), "Field goals", "Player", "FGM", "FGA", "Lng", "XPM", "XPA", "Rafael Ochoa", "21", "25", "52", "30", "30");
	}
}
