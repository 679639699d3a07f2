/*
 * Models a node with an id, a label, optional image enclosures and a set of behaviour attributes.
 * The attributes arrive as one bracketed, comma-separated string. setAttribute keeps that text
 * and, through the lazily built static lookup in attributeFromKey, turns each known key into an
 * Attributes value added to a list. The is* predicates and their sports groupings test that list,
 * while containsAttribute and isCustom read the raw text instead, so keys without an enum mapping
 * are visible only there. Enclosures are created by addImageEnclosure and read back by index or as
 * default and focus icons.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;
import java.util.HashMap;

public class Group {
	private static final String TAG = "Group";

	public static final String rootGroupID = "G000";
	public static final String diagnosticsBookmarkID = "GDIAGNOSTICS";
	public static final String advertisingBookmarkID = "GADVERTISING";
	public static final String advertisingFeedId = "FADVERTISING";
	public static final String exceptionsBookmarkID = "GEXCEPTIONS";
	public static final String exceptionsFeedId = "FEXCEPTIONS";
	public static final String savedBookmarkId = "GSAVED";
	public static final String savedFeedId = "FSAVED";
	public static final String moreBookmarkId = "GMORE";

	public String Id = "";
	public String Label = "";

	/**
	 * Filled only by setAttribute, which appends; nothing in this class removes entries, so
	 * repeated calls add to what is already there.
	 */
	protected final ArrayList<Attributes> attributes = new ArrayList<Attributes>();
	/**
	 * Stays null until the first addImageEnclosure; every reader here checks for null and treats
	 * it as empty.
	 */
	protected ArrayList<Enclosure> enclosures = null;
	/**
	 * Raw attribute text as last passed to setAttribute, with spaces removed, expected in the form
	 * "[a,b,c]"; Feed writes it out unchanged when serializing.
	 */
	protected String attrs = "";
	
	/**
	 * Keys that may appear inside the attribute string. attributeFromKey maps every one of them
	 * except fwix, which only isCustom recognises, through the raw text.
	 */
	public static final String flatten = "flatten";
	public static final String commodity = "commodity";
	public static final String currency = "currency";
	public static final String market = "market";
	public static final String stock = "stock";
	public static final String keyword = "keyword";
	public static final String feed = "feed";
	public static final String readonly = "readonly";
	public static final String photo = "photo";
	public static final String saved = "saved";
	public static final String store = "store";
	public static final String video = "video";
	public static final String schedule = "schedule";
	public static final String twitter = "twitter";
	public static final String fwix = "fwix";

	public static final String dflt = "default";
	public static final String undated = "undated";
	public static final String nothumb = "nothumb";
	public static final String noimage = "noimage";
	public static final String audio = "audio";

	public static final String upgrade = "upgrade";
	public static final String optional = "optional";
	public static final String required = "required";
	public static final String custom = "custom";
	public static final String cat_only = "cat_only";
	public static final String cat_leaf = "cat_leaf";

	public static final String sports_soccer_teams = "sports-soccer-teams";
	public static final String sports_soccer_matches_team = "sports-soccer-matches-team";
	public static final String sports_soccer_matches_week = "sports-soccer-matches-week";
	public static final String sports_soccer_matches_stage = "sports-soccer-matches-stage";
	public static final String sports_football_teams = "sports-football-teams";
	public static final String sports_football_matches_week = "sports-football-matches-week";
	public static final String sports_football_teamschedule = "sports-football-matches-team";
	public static final String sports_football_depthchart = "sports-football-depth";
	public static final String sports_football_roster = "sports-football-roster";
	public static final String sports_football_teamstats = "sports-football-stats-team";
	public static final String sports_football_playerstats = "sports-football-stats-player";
	
	/**
	 * Parsed attribute values. Sports has no key in attributeFromKey, so setAttribute never adds
	 * it. The Nav and ItemsV values use literal keys such as "nav1" and "itemsv7".
	 */
	public static enum Attributes {
		Flatten,
		Commodity,
		Currency,
		Market,
		Stock,
		Keyword,
		Feed,
		Readonly,
		Photo,
		Saved,
		Store,
		Video,
		Schedule,
		Sports,
		SoccerTeams,
		SoccerMatchesTeam,
		SoccerMatchesWeek,
		SoccerMatchesStage,
		FootballTeams,
		FootballGame,
		FootballSchedule,
		FootballRoster,
		FootballDepth,
		FootballStatsTeam,
		FootballStatsPlayer,
		Default,
		Undated,
		NoThumb,
		NoImage,
		Twitter,
		Audio,
		Upgrade,
		Optional,
		Required,
		Custom,
		CatOnly,
		CatLeaf,
		Nav1,
		Nav2,
		Nav3,
		Nav4,
		Nav5,
		Nav6,
		Nav7,
		Nav8,
		Nav9,
		ItemsV1,
		ItemsV2,
		ItemsV3,
		ItemsV4,
		ItemsV5,
		ItemsV6,
		ItemsV7,
	};
	
	/**
	 * Built on the first attributeFromKey call and shared by all instances afterwards.
	 */
	private static HashMap<String, Attributes> attrMap = null;
	
	protected String[] strBehaviors = { "ads_provider", "ads_allowClose", "ads_articles_allowClose", "ads_articles_show",
			"ads_articles_show_every", "ads_articles_show_offset", "ads_articles_show_max", "ads_articles_fixed_top",
			"ads_articles_fixed_bottom", "ads_description_show", "ads_fullstory_show", "ads_show_top", "ads_show_top_fixed",
			"ads_show_bottom_fixed", "ads_ttl", "admarvel_siteID", "admarvel_partnerid", "admob_coFilter", "admob_partnerid" };


	/**
	 * The list is created on demand. The enclosure is tagged with this object's Id as it is at the
	 * time of the call, so reassigning Id later does not change enclosures already added.
	 */
	public void addImageEnclosure(String url) {
		if (enclosures == null) {
			enclosures = new ArrayList<Enclosure>();
		}
		Diagnostics.d(TAG, "addImageEnclosure id=" + Id + "  url=" + url);
		Enclosure e = new Enclosure("image/", url, "", "", this.Id);
		e.setItemId(Id);
		enclosures.add(e);
	}

	/**
	 * Returns null instead of throwing when there are no enclosures or the index falls outside 0
	 * to size-1.
	 */
	public Enclosure getEnclosureAt(int idx) {
		if (enclosures == null || idx < 0 || idx >= enclosures.size()) {
			return null;
		}
		return enclosures.get(idx);
	}

	/**
	 * Returns the first enclosure, in insertion order, whose isImage check passes, or null if
	 * there is none.
	 */
	public Enclosure getDefaultIcon() {
		if (enclosures == null)
			return null;
		for (Enclosure e : enclosures) {
			if (e.isImage())
				return e;
		}
		return null;
	}

	/**
	 * Picks the first image enclosure that is not equal to the default icon. With images A, B and
	 * C it returns B; with only A it returns null. With no image at all, the early return gives
	 * null.
	 */
	public Enclosure getFocusIcon() {
		Enclosure defaultIcon = getDefaultIcon();
		if (defaultIcon == null || enclosures == null) {
			return null;
		}
		for (Enclosure e : enclosures) {
			if (e.isImage() && !e.equals(defaultIcon))
				return e;
		}
		return null;
	}

	public String getAttribute() {
		return attrs;
	}

	public boolean containsAttribute(String name) {
		boolean ret = false;

		// An empty string means no attributes. Otherwise the text needs at least its two bracket
		// characters, because the first and last characters are cut off before splitting.
		if (this.attrs.length() > 0) {
			// attrs has the form "[a,b,c]"
			String[] attrArray = attrs.substring(1, attrs.length() - 1).split(",");
			ArrayList<String> atList = new ArrayList<String>();
			for (String ele : attrArray) {
				atList.add(ele);
			}

			// This is an exact, case-sensitive match on the raw key, so any key counts, even one
			// attributeFromKey does not know. For "[stock,fwix]", both "stock" and "fwix" return
			// true, but "Stock" does not.
			ret = atList.contains(name);
		}
		return ret;
	}

	public static Attributes attributeFromKey(String key) {
		
		// The table is filled once on first use; later calls only read it.
		if (attrMap == null) {
			attrMap = new HashMap<String, Attributes>();
			
			attrMap.put(flatten, Attributes.Flatten);
			attrMap.put(commodity, Attributes.Commodity);
			attrMap.put(currency, Attributes.Currency);
			attrMap.put(market, Attributes.Market);
			attrMap.put(stock, Attributes.Stock);
			attrMap.put(keyword, Attributes.Keyword);
			attrMap.put(feed, Attributes.Feed);
			attrMap.put(readonly, Attributes.Readonly);
			attrMap.put(photo, Attributes.Photo);
			attrMap.put(saved, Attributes.Saved);
			attrMap.put(store, Attributes.Store);
			attrMap.put(video, Attributes.Video);
			attrMap.put(schedule, Attributes.Schedule);
			attrMap.put(twitter, Attributes.Twitter);
			attrMap.put(dflt, Attributes.Default);
			attrMap.put(undated, Attributes.Undated);
			attrMap.put(nothumb, Attributes.NoThumb);
			attrMap.put(noimage, Attributes.NoImage);
			attrMap.put(audio, Attributes.Audio);
			attrMap.put(upgrade, Attributes.Upgrade);
			attrMap.put(optional, Attributes.Optional);
			attrMap.put(required, Attributes.Required);
			attrMap.put(custom, Attributes.Custom);
			attrMap.put(cat_only, Attributes.CatOnly);
			attrMap.put(cat_leaf, Attributes.CatLeaf);
			attrMap.put(sports_soccer_teams, Attributes.SoccerTeams);
			attrMap.put(sports_soccer_matches_team, Attributes.SoccerMatchesTeam);
			attrMap.put(sports_soccer_matches_week, Attributes.SoccerMatchesWeek);
			attrMap.put(sports_soccer_matches_stage, Attributes.SoccerMatchesStage);
			attrMap.put(sports_football_teams, Attributes.FootballTeams);
			// The football matches-week key yields FootballGame and the matches-team key yields
			// FootballSchedule; isFootballScore and isFootballSchedule depend on this pairing.
			attrMap.put(sports_football_matches_week, Attributes.FootballGame);
			attrMap.put(sports_football_teamschedule, Attributes.FootballSchedule);
			attrMap.put(sports_football_depthchart, Attributes.FootballDepth);
			attrMap.put(sports_football_roster, Attributes.FootballRoster);
			attrMap.put(sports_football_teamstats, Attributes.FootballStatsTeam);
			attrMap.put(sports_football_playerstats, Attributes.FootballStatsPlayer);
			attrMap.put("nav1", Attributes.Nav1);
			attrMap.put("nav2", Attributes.Nav2);
			attrMap.put("nav3", Attributes.Nav3);
			attrMap.put("nav4", Attributes.Nav4);
			attrMap.put("nav5", Attributes.Nav5);
			attrMap.put("nav6", Attributes.Nav6);
			attrMap.put("nav7", Attributes.Nav7);
			attrMap.put("nav8", Attributes.Nav8);
			attrMap.put("nav9", Attributes.Nav9);
			attrMap.put("itemsv1", Attributes.ItemsV1);
			attrMap.put("itemsv2", Attributes.ItemsV2);
			attrMap.put("itemsv3", Attributes.ItemsV3);
			attrMap.put("itemsv4", Attributes.ItemsV4);
			attrMap.put("itemsv5", Attributes.ItemsV5);
			attrMap.put("itemsv6", Attributes.ItemsV6);
			attrMap.put("itemsv7", Attributes.ItemsV7);
		}

		// Unknown keys, including an empty one, give null, and the lookup is case-sensitive.
		return attrMap.containsKey(key) ? attrMap.get(key) : null;
	}

	/**
	 * attr must be non-null, since its length is read. Spaces are stripped before parsing:
	 * "[stock, readonly, foo]" becomes "[stock,readonly,foo]", adds Stock and Readonly, and skips
	 * foo. "[]" splits into one empty key and adds nothing.
	 */
	public void setAttribute(String attr) {
		attrs = attr;
		if (this.attrs.length() > 0) {
			attrs = attrs.replace(" ", "");	
			
			String[] attrArray = attrs.substring(1, attrs.length() - 1).split(",");
			for (String ele : attrArray) {
				Attributes atr = attributeFromKey(ele);
				if (atr != null) {
					attributes.add(atr);
				}
			}
		}
	}

	public boolean isCatOnly() {
		return attributes.contains(Attributes.CatOnly);
	}

	public boolean isCatLeaf() {
		return attributes.contains(Attributes.CatLeaf);
	}

	public boolean isUpgrade() {
		return attributes.contains(Attributes.Upgrade);
	}

	public boolean isOptional() {
		return attributes.contains(Attributes.Optional);
	}

	public boolean isRequired() {
		return attributes.contains(Attributes.Required);
	}

	public boolean isCustom() {
		// Also true when the whole raw text is exactly "[fwix]", because fwix has no Attributes
		// value; "[fwix,stock]" does not qualify this way.
		return attributes.contains(Attributes.Custom) || attrs.equals("[fwix]");
	}

	/**
	 * Feed overrides this with a stored flag, so for feeds the default key in the attribute string
	 * does not decide the result.
	 */
	public boolean isDefault() {
		return attributes.contains(Attributes.Default);
	}

	public boolean isUndated() {
		return attributes.contains(Attributes.Undated);
	}

	public boolean isTwitter() {
		return attributes.contains(Attributes.Twitter);
	}

	public boolean isFlatten() {
		return attributes.contains(Attributes.Flatten);
	}

	public boolean isFeed() {
		return attributes.contains(Attributes.Feed);
	}

	public boolean isReadonly() {
		return attributes.contains(Attributes.Readonly);
	}

	public boolean isCommodity() {
		return attributes.contains(Attributes.Commodity);
	}

	public boolean isSaved() {
		return attributes.contains(Attributes.Saved);
	}

	public boolean isStore() {
		return attributes.contains(Attributes.Store);
	}

	public boolean isVideo() {
		return attributes.contains(Attributes.Video);
	}

	public boolean isPhoto() {
		return attributes.contains(Attributes.Photo);
	}

	public boolean isAudio() {
		return attributes.contains(Attributes.Audio);
	}

	public boolean isSchedule() {
		return attributes.contains(Attributes.Schedule);
	}

	/**
	 * True when any one of the currency, market or stock attributes is present.
	 */
	public boolean noLimit() {
		return attributes.contains(Attributes.Currency) || attributes.contains(Attributes.Market) || attributes.contains(Attributes.Stock);
	}

	public boolean isCurrency() {
		return attributes.contains(Attributes.Currency);
	}

	public boolean isMarket() {
		return attributes.contains(Attributes.Market);
	}

	public boolean isStock() {
		return attributes.contains(Attributes.Stock);
	}

	/**
	 * An index needs both Market and Readonly to be present.
	 */
	public boolean isIndex() {
		return isMarket() && isReadonly();
	}

	public boolean isSoccerTeams() {
		return attributes.contains(Attributes.SoccerTeams);
	}

	/**
	 * Only the three match lists count; SoccerTeams is not treated as a score type.
	 */
	public boolean isSoccerScore() {
		return isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek();
	}
	
	public boolean isSoccerMatchesTeam() {
		return attributes.contains(Attributes.SoccerMatchesTeam);
	}

	public boolean isSoccerMatchesWeek() {
		return attributes.contains(Attributes.SoccerMatchesWeek);
	}

	public boolean isSoccerMatchesStage() {
		return attributes.contains(Attributes.SoccerMatchesStage);
	}	

	public boolean isFootballTeams() {
		return attributes.contains(Attributes.FootballTeams);
	}

	public boolean isFootballSchedule() {
		return attributes.contains(Attributes.FootballSchedule);
	}
	
	public boolean isFootballGame() {
		return attributes.contains(Attributes.FootballGame);
	}

	public boolean isFootballRoster() {
		return attributes.contains(Attributes.FootballRoster);
	}
	
	public boolean isFootballDepthChart() {
		return attributes.contains(Attributes.FootballDepth);
	}

	public boolean isFootballStatsTeam() {
		return attributes.contains(Attributes.FootballStatsTeam);
	}

	public boolean isFootballStatsPlayer() {
		return attributes.contains(Attributes.FootballStatsPlayer);
	}
	
	/**
	 * Only FootballGame counts, and it comes from the sports-football-matches-week key.
	 */
	public boolean isFootballScore() {
		return isFootballGame();
	}

	/**
	 * Delegates to the soccer and football groupings below, so a new sports attribute must be
	 * added to one of those to count here.
	 */
	public boolean isSportsContent() {
		return isSoccerContent() || isFootballContent();
	}

	public boolean isSportsScore() {
		return isSoccerScore() || isFootballScore();
	}

	/**
	 * True for team listings of either sport.
	 */
	public boolean isSportsTeams() {
		return isSoccerTeams() || isFootballTeams();
	}
	
	public boolean isSoccerContent() {
		return isSoccerTeams() || isSoccerMatchesTeam() || isSoccerMatchesStage() || isSoccerMatchesWeek();
	}
		
	/**
	 * Covers all seven football values, including team and player statistics.
	 */
	public boolean isFootballContent() {
		return isFootballTeams() || isFootballGame() || isFootballSchedule() 
			|| isFootballRoster() || isFootballDepthChart() || isFootballStatsTeam() || isFootballStatsPlayer();
	}
}
