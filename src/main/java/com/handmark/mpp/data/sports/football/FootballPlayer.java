/*
 * Collects a football player's stats from the parse calls for the player's stat elements into
 * StatGroups of five SportsStat columns, and also keeps the depth-chart positions. Each parse
 * method maps attribute names to column indexes through the static name arrays. parseStatGroup
 * finds or creates the group for a key, so repeated elements of one kind update the same group.
 * Groups sit in statGroups in the order they were first created, not by key. A position code is an
 * index into position_abbr, and position_desc must stay aligned with that array.
 */
package com.handmark.mpp.data.sports.football;

import android.content.Context;

import com.handmark.mpp.data.sports.Player;
import com.handmark.mpp.data.sports.SportsPosition;
import com.handmark.mpp.data.sports.SportsStat;
import com.handmark.mpp.ironman.R;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * A football player: position, depth-chart entries and the stat groups shown in the player stats
 * (one group per kind of stat, five columns each).
 */
public class FootballPlayer extends Player {

    /**
     * Group keys are stored in StatGroup.key and found by searching for them; they are never used
     * as list indexes.
     */
    public static final int STATS_PASSING = 1;
    public static final int STATS_RUSHING = 2;
    public static final int STATS_RECEIVING = 3;
    public static final int STATS_FUMBLES = 4;
    public static final int STATS_TACKLES = 5;
    public static final int STATS_FIELDGOALS = 6;
    public static final int STATS_PUNTING = 7;
    public static final int STATS_PUNTRETURNS = 8;
    public static final int STATS_KICKOFFRETURNS = 9;
    public static final int STATS_INTERCEPTIONS = 10;

    /**
     * The position of each name is its column index 0 to 4, so reordering a name moves that stat
     * to another column.
     */
    private static final String[] passing = { "passes-completions", "passes-attempts", "passes-yards", "passes-touchdowns", "passes-interceptions" };
    private static final String[] receiving = { "receptions-total", "receptions-yards", "receptions-average", "receptions-longest", "receptions-touchdowns" };
    private static final String[] rushing = { "rushes-attempts", "rushes-yards", "rushes-average", "rushes-longest", "rushes-touchdowns" };
    /**
     * The last two fumbles columns have no attribute, so nothing in this class ever fills them.
     */
    private static final String[] fumbles = { "fumbles-committed", "fumbles-lost", "fumbles-recovered", "", "" };
    // the fourth column holds the sacks of the following sacks element
    private static final String[] tackles = { "tackles-total", "tackles-solo", "tackles-assists", "", "fumbles-forced" };
    private static final String[] interceptions = { "passes-defensed", "interceptions-total", "interceptions-yards", "interceptions-longest", "interceptions-touchdowns" };
    private static final String[] fieldgoals = { "field-goals-made", "field-goals-attempts", "field-goals-longest", "extra-points-made", "extra-points-attempts" };
    private static final String[] punting = { "punts-total", "punts-yards", "punts-average", "punts-longest", "punts-inside-20" };
    private static final String[] puntreturns = { "returns-punt-total", "returns-punt-yards", "returns-punt-average", "returns-punt-longest", "returns-punt-touchdowns" };
    private static final String[] kickoffreturns = { "returns-kickoff-total", "returns-kickoff-yards", "returns-kickoff-average", "returns-kickoff-longest", "returns-kickoff-touchdowns" };
    private static final String sacks_total = "sacks-total";
    /**
     * Index 3 is the fourth column, which has an empty name in tackles, so parseStatGroup never
     * overwrites the sacks value stored there.
     */
    private static final int SACKS_COLUMN = 3;

    /**
     * Position abbreviations as sent in position-regular and depth-chart positions; the index is
     * the position code (0 unknown), in depth-chart order.
     */
    private static final String[] position_abbr = {
        "", "QB", "RB", "FB", "WR", "TE", "T", "G", "C",
        "DE", "DT", "LB", "CB", "S",
        "K", "P", "LS", "KR", "PR"
    };

    /**
     * String resource ids by position code, parallel to position_abbr; entry 0 never reaches
     * getString because getPositionDesc rejects codes below 1.
     */
    private static final int[] position_desc = {
        0, R.string.position_qb, R.string.position_rb, R.string.position_fb, R.string.position_wr,
        R.string.position_te, R.string.position_t, R.string.position_g, R.string.position_c,
        R.string.position_de, R.string.position_dt, R.string.position_lb, R.string.position_cb,
        R.string.position_s, R.string.position_k, R.string.position_p, R.string.position_ls,
        R.string.position_kr, R.string.position_pr
    };

    /**
     * Null until the first group is created; getStatGroupCount and getStatGroup treat null as an
     * empty list.
     */
    protected ArrayList<StatGroup> statGroups = null;

    public FootballPlayer() {
    }

    public FootballPlayer(Attributes atts) {
        super(atts);
    }

    @Override
    public int getParticipantType() {
        return PARTICIPANT_FOOTBALL_PLAYER;
    }

    @Override
    public int getPlayerPosition() {
        // An abbreviation that is missing or not in the list gives code 0.
        return getPositionCode(getPropertyValue(position_regular));
    }

    public static int getPlayerPosition(SportsPosition position) {
        return getPositionCode(position.getPosition());
    }

    /**
     * The search starts at index 1, so the empty entry at 0 never matches. For example, "LB"
     * returns 11, and null or "XX" return 0.
     */
    private static int getPositionCode(String abbr) {
        for (int i = 1; i < position_abbr.length; i++) {
            if (position_abbr[i].equals(abbr)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public String getPositionDesc(Context context, int position) {
        // Codes outside 1 to 18 give "" instead of an index error; for example, 13 gives the text
        // of R.string.position_s.
        if (position > 0 && position < position_desc.length) {
            return context.getString(position_desc[position]);
        }
        return "";
    }

    public void parsePassingStats(Attributes atts) {
        // Passing and receiving attributes come on one element, and each group is added only if
        // some of its own attributes are present.
        parseStatGroup(STATS_PASSING, passing, atts);
        parseStatGroup(STATS_RECEIVING, receiving, atts);
    }

    public void parseRushingStats(Attributes atts) {
        parseStatGroup(STATS_RUSHING, rushing, atts);
    }

    public void parseDefensiveStats(Attributes atts) {
        parseStatGroup(STATS_TACKLES, tackles, atts);
        parseStatGroup(STATS_INTERCEPTIONS, interceptions, atts);
    }

    public void parseFieldgoalStats(Attributes atts) {
        parseStatGroup(STATS_FIELDGOALS, fieldgoals, atts);
    }

    public void parseSpecialTeamsStats(Attributes atts) {
        parseStatGroup(STATS_PUNTING, punting, atts);
        parseStatGroup(STATS_PUNTRETURNS, puntreturns, atts);
        parseStatGroup(STATS_KICKOFFRETURNS, kickoffreturns, atts);
    }

    public void parseFumblesStats(Attributes atts) {
        parseStatGroup(STATS_FUMBLES, fumbles, atts);
    }

    /**
     * Sacks go into the sacks column of the tackles group of the preceding defensive element.
     */
    public void parseSacksStats(Attributes atts) {
        // Without sacks-total nothing changes and no group is created.
        String value = atts.getValue(sacks_total);
        if (value != null) {
            StatGroup group = getStatGroupByKey(STATS_TACKLES);
            // If no defensive element has created the tackles group, an empty one is made so the
            // sacks still have a column; its other columns stay "" until tackles attributes
            // arrive.
            if (group == null) {
                group = addStatGroup(STATS_TACKLES);
            }
            group.stats.get(SACKS_COLUMN).value = value;
        }
    }

    public void parseDepthChartPosition(Attributes atts) {
        // Each call appends, so entries keep document order and duplicates are kept.
        if (positions == null) {
            positions = new ArrayList<SportsPosition>();
        }
        positions.add(new SportsPosition(atts));
    }

    public int getDepthPositionCount() {
        return (positions != null) ? positions.size() : 0;
    }

    public SportsPosition getDepthPosition(int position) {
        // A bad index, or having no positions at all, gives null rather than an exception.
        if (positions != null && position >= 0 && position < positions.size()) {
            return positions.get(position);
        }
        return null;
    }

    public int getStatGroupCount() {
        return (statGroups != null) ? statGroups.size() : 0;
    }

    public StatGroup getStatGroup(int position) {
        if (statGroups != null && position >= 0 && position < statGroups.size()) {
            return statGroups.get(position);
        }
        return null;
    }

    /**
     * Adds a group only when the element holds at least one of its attributes; missing columns
     * stay "".
     */
    private void parseStatGroup(int key, String[] names, Attributes atts) {
        // The group is looked up only once the first present attribute is found, so an element
        // with none of the names adds nothing.
        StatGroup group = null;
        for (int i = 0; i < names.length; i++) {
            // Empty names are skipped without calling getValue.
            String value = (names[i].length() > 0) ? atts.getValue(names[i]) : null;
            if (value != null) {
                if (group == null) {
                    group = getStatGroupByKey(key);
                    if (group == null) {
                        group = addStatGroup(key);
                    }
                }
                // Columns that are present overwrite earlier values for this key and absent ones
                // keep theirs, so two elements of one kind merge into a single group.
                group.stats.get(i).value = value;
            }
        }
    }

    private StatGroup getStatGroupByKey(int key) {
        if (statGroups != null) {
            for (StatGroup group : statGroups) {
                if (group.key == key) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Appends without checking the key, so callers look it up first to avoid a second group for
     * the same key.
     */
    private StatGroup addStatGroup(int key) {
        if (statGroups == null) {
            statGroups = new ArrayList<StatGroup>();
        }
        StatGroup group = new StatGroup(key);
        statGroups.add(group);
        return group;
    }

    /**
     * One kind of stat of this player: five columns, each keyed by its column index.
     */
    public class StatGroup {
        public int key;
        public ArrayList<SportsStat> stats = new ArrayList<SportsStat>();

        /**
         * Always creates five columns keyed 0 to 4, so the parse code can write to column indexes
         * 0 to 4 without checking bounds.
         */
        StatGroup(int k) {
            key = k;
            for (int i = 0; i < 5; i++) {
                stats.add(new SportsStat(i));
            }
        }

        /**
         * As a non-static inner class, each group reaches its own player's names, so a list of
         * groups can show the player and sort by player.
         */
        public String getPlayerName() {
            return getFullName();
        }

        public String getAlphaSort() {
            // Last name first, for example last "B" and first "A" give "B A", so sorting falls on
            // the surname.
            return getLastName() + " " + getFirstName();
        }
    }
}
