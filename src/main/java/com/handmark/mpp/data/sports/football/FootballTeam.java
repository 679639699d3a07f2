/*
 * Gathers football team statistics from stat elements into SportsTeamStat entries keyed by their
 * index into stat_names, which must stay aligned with stat_desc. parseTeamStats decides whether
 * the parseFootballStats calls that follow fill value or opponentvalue, so it must come before the
 * stats it covers. The flag holds until the next call to parseTeamStats.
 */
package com.handmark.mpp.data.sports.football;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsTeamStat;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.ironman.R;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A football team. Besides the Team data it collects the team statistics; a
 * team-stats-american-football element with stat-coverage "opponent" makes the stats that follow
 * count for the opponents.
 */
public class FootballTeam extends Team {

    private static final String stat_coverage = "stat-coverage";
    private static final String opponent = "opponent";

    /**
     * Stat attributes by key; key 0 is unused.
     */
    private static final String[] stat_names = {
        "",
        "first-downs-total",
        "conversions-third-down",
        "offensive-plays-yards",
        "passes-yards-net",
        "rushes-yards",
        "turnovers-giveaway",
        "possession-duration",
        "touchdowns-total",
        "sacks-total"
    };

    /**
     * Label resources parallel to stat_names; getStatDesc reads only indexes 1 to 9.
     */
    private static final int[] stat_desc = {
        0,
        R.string.stat_first_downs,
        R.string.stat_third_downs,
        R.string.stat_total_yards,
        R.string.stat_passing_yards,
        R.string.stat_rushing_yards,
        R.string.stat_turnovers,
        R.string.stat_possession,
        R.string.stat_touchdowns,
        R.string.stat_sacks
    };

    /**
     * False by default, so stats parsed before any coverage element count for the team.
     */
    private boolean mOpponentStats = false;
    protected ArrayList<SportsTeamStat> teamStats = null;

    public FootballTeam() {
    }

    public FootballTeam(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_FOOTBALL_TEAM;
    }

    @Override
    protected Player createPlayer() {
        return new FootballPlayer();
    }

    public void parseTeamStats(Attributes atts) {
        // Any coverage other than "opponent", or none at all, resets the flag to false.
        mOpponentStats = opponent.equals(atts.getValue(stat_coverage));
    }

    /**
     * Takes every known stat attribute of a team stats element; others are ignored.
     */
    public void parseFootballStats(Attributes atts) {
        // Starting at 1 skips the empty name at index 0; for example, an attribute rushes-yards
        // becomes key 5.
        for (int key = 1; key < stat_names.length; key++) {
            String value = atts.getValue(stat_names[key]);
            if (value != null) {
                // The stat is created on first use, so when only the team side is seen its
                // opponentvalue stays "".
                SportsTeamStat stat = getTeamStatByKey(key);
                if (mOpponentStats) {
                    stat.opponentvalue = value;
                } else {
                    stat.value = value;
                }
            }
        }
    }

    /**
     * Finds or appends the stat for a key, so teamStats holds one entry per key in first-seen
     * order, not key order.
     */
    private SportsTeamStat getTeamStatByKey(int key) {
        if (teamStats == null) {
            teamStats = new ArrayList<SportsTeamStat>();
        }
        for (SportsTeamStat stat : teamStats) {
            if (stat.key == key) {
                return stat;
            }
        }
        SportsTeamStat stat = new SportsTeamStat(key);
        teamStats.add(stat);
        return stat;
    }

    public int getTeamStatsCount() {
        return (teamStats != null) ? teamStats.size() : 0;
    }

    public SportsTeamStat getTeamStat(int position) {
        if (teamStats != null && position >= 0 && position < teamStats.size()) {
            return teamStats.get(position);
        }
        return null;
    }

    /**
     * The label of a stat key; "" for an unknown key.
     */
    public static String getStatDesc(int key) {
        if (key > 0 && key < stat_desc.length) {
            // The method is static, so it takes the application context from Configuration to
            // resolve the label.
            return Configuration.getApplicationContext().getString(stat_desc[key]);
        }
        return "";
    }
}
