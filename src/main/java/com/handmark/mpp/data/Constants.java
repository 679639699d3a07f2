/*
 * Holds compile-time constants shared across the package: punctuation and markup fragments, the
 * enclosure type strings that Enclosure compares against, integer sport codes, and keys for
 * extras. Because each one is static final with a constant initializer, the compiler copies its
 * value into every class that uses it. Changing a value therefore needs those classes rebuilt as
 * well.
 */
package com.handmark.mpp.data;

/* compiler-constants
 * define the constants that we want to be resolved at compile time
 */

public class Constants
{
	/**
	 * Enclosure starts each of its string fields at this value, so its getters return an empty
	 * string rather than null unless a setter was given null.
	 */
	public static final String EMPTY = "";

	public final static String SPACE = " ";

	public final static String FORWARD_SLASH = "/";

	public final static String OPEN_BRACKET = "[";

	public final static String CLOSE_BRACKET = "]";

	public final static String COLON = ":";

	public final static String NEWLINE = "\n";

	public final static String OPEN_PAREN = "(";

	public final static String CLOSE_PAREN = ")";

	public final static String TRUE = "true";

	public final static String FALSE = "false";

	public final static String YES = "Y";

	public final static String NO = "N";

	public final static String DASH = "-";

	public final static String BOLD_OPEN = "<b>";

	public final static String BOLD_CLOSE = "</b>";

	public static final String TYPE_HTML = "text/html";

	/**
	 * Enclosure writes image bytes to its stream only for this exact type. A "thumb-direct"
	 * enclosure is serialized without its image.
	 */
	public static final String TYPE_THUMB = "thumb";

	public static final String TYPE_THUMB_DIRECT = "thumb-direct";

	public static final String TYPE_LOGO = "logo";

	public static final String TYPE_FS = "fs";

	public static final String TYPE_FOOTBALL_MATCH = "sports-football-matches-detail";

	public static final String TYPE_SOCCER_MATCH = "sports-soccer-matches-detail";

	/**
	 * Used as a prefix, not an exact match, so a type such as "image/png" counts as an image.
	 * "image-direct" has no slash and is matched by equality instead.
	 */
	public static final String TYPE_IMAGE = "image/";

	public static final String TYPE_IMAGE_DIRECT = "image-direct";

	/**
	 * Also a prefix: Enclosure.isVideo uses startsWith, so any "video/..." subtype matches.
	 */
	public static final String TYPE_VIDEO = "video/";

	public static final String TYPE_AUDIO = "audio/";

	/**
	 * Sport codes run from 1 to 10 with no gaps.
	 */
	public final static int SPORT_AMERICAN_FOOTBALL = 1;

	public final static int SPORT_BASEBALL = 2;

	public final static int SPORT_BASKETBALL = 3;

	public final static int SPORT_CURLING = 4;

	public final static int SPORT_GOLF = 5;

	public final static int SPORT_ICE_HOCKEY = 6;

	public final static int SPORT_MOTOR_RACING = 7;

	public final static int SPORT_RUGBY = 8;

	public final static int SPORT_SOCCER = 9;

	public final static int SPORT_TENNIS = 10;

	/**
	 * CustomDataManager splits attribute lists on this separator.
	 */
	public static final String COMMA = ",";

	public static final String EQUALS = "=";

	/**
	 * Enclosure places this between width and height in its image-cache key, for example 300 and
	 * 300 give "300_300".
	 */
	public static final String UNDERSCORE = "_";

	public static final String DOT = ".";

	public final static String REQUIRED = "REQUIRED";

	public final static String OPTIONAL = "OPTIONAL";

	public static final String AMPERSAND = "&";

	public static final String DIGIT_ZERO = "0";

	public static final String DIGIT_ONE = "1";

	public static final String EXTRA_NAVIGATOR = "NAVIGATOR";

	public static final String EXTRA_SUBNAVIGATOR = "SUBNAVIGATOR";

	public static final String EXTRA_BOOKMARKID = "BOOKMARKID";
	
	public static final String EXTRA_TOPBOOKMARK = "extra_topbookmark";

	public static final String EXTRA_SUBBOOKMARK = "extra_subbookmark";

	public static final String EXTRA_ATTRIBUTE = "extra_attribute";

	public static final String EXTRA_SHADEPOS = "extra_shadepos";

	public static final String EXTRA_NOOPTIONMENU = "extra_nooptionmenu";
}
