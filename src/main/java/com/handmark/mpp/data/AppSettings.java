/*
 * Stores app configuration and user data in Android SharedPreferences, and answers lookups by
 * preferring stored values over built-in defaults from Configuration. It uses two stores. A
 * private file named by PREFS_NAME holds behaviors supplied through XML attributes, plus the root
 * token, the catalog timestamp and the launch counter. The default shared preferences hold user
 * choices, account strings and diagnostics options. Most behavior getters read a string, treat an
 * empty result as unset, and then fall back to the matching Configuration method. Every accessor
 * first asks Configuration for the application context; when that is null it skips storage and
 * returns a fallback.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.Date;

import org.xml.sax.Attributes;

/**
 * Singleton facade with almost no state of its own: every value except isUpgrade lives in
 * SharedPreferences and outlives the instance.
 */
public class AppSettings {
	
	/**
	 * File name of the private store; keys written there never collide with the same key name in
	 * the default shared preferences.
	 */
	private static final String PREFS_NAME = "app_settings";
	/**
	 * The keys from here through TC_ACCEPTED are internal preference keys; changing a string value
	 * orphans data already saved under the old key on installed devices.
	 */
	private static final String AUTH_TOKEN = "auth_t";
	private static final String AUTH_USERNAME = "auth_user";
	private static final String AUTH_PASSWORD = "auth_pw";
	private static final String AUTH_WL = "wl";
	private static final String USERNAME = "user";
	private static final String PASSWORD = "pw";	
	private static final String TUSERNAME = "twitter_user";
	private static final String TPASSWORD = "twitter_pw";
	private static final String FBSESSION = "fb_session";
	private static final String DUSERNAME = "d_user";
	private static final String DPASSWORD = "d_pw";
	private static final String ROOTTOKEN = "root_token";
	/**
	 * setRootToken prepends this prefix to every stored token, and getRootToken returns it when
	 * nothing is stored, so a stored token always begins with these characters.
	 */
	private static final String EMPTY_TOKEN = "-1,";
	/**
	 * setUserAuthorized and getUserAuthorized read and write under this key; the stored text is
	 * whatever the caller passes and need not relate to the key name.
	 */
	private static final String USER_AUTHORIZED = "last_updated";
	private static final String CHANGEMODE = "change_mode";
	private static final String MAX_ITEMS = "max_items_per_feed";
	private static final String THUMBNAILS = "images";
	private static final String BROWSEABLE = "browseable";
	private static final String DUPACCOUNT = "dup";
	private static final String TEXTSIZE = "text_size";
	private static final String DIAGNOSTICS_ENABLED = "diag_enabled";
	private static final String DIAGNOSTICS_LOGLEVEL = "diag_loglevel";
	private static final String DIAGNOSTICS_ENVIRONMENT = "diag_environment";
	private static final String LAST_CATALOG_REQUEST = "last_catalog_request";
	private static final String TOPBOOKMARK = "top_bookmark";
	private static final String TOPTAB = "top_tab";
	private static final String APP_LAUNCH_COUNT = "launch_count";
	private static final String TC_ACCEPTED = "tc_accepted";

	/**
	 * Each public behavior key serves two roles: it is the attribute name read from XML in
	 * handleBehaviorAttributes and the preference key in the private store, so renaming one
	 * renames the other.
	 */
	public static final String b_admarvel_partnerid = "admarvel_partnerid";
	public static final String b_admarvel_siteid = "admarvel_siteID";
	public static final String b_admob_cofilter = "admob_coFilter";
	public static final String b_admob_partnerid = "admob_partnerid";
	public static final String b_ads_allowclose = "ads_allowClose";
	public static final String b_ads_articles_allowclose = "ads_articles_allowClose";
	public static final String b_ads_articles_fixed_bottom = "ads_articles_fixed_bottom";
	public static final String b_ads_articles_fixed_top = "ads_articles_fixed_top";
	public static final String b_ads_articles_show = "ads_articles_show";
	public static final String b_ads_articles_show_every = "ads_articles_show_every";
	public static final String b_ads_articles_show_max = "ads_articles_show_max";
	public static final String b_ads_articles_show_offset = "ads_articles_show_offset";
	public static final String b_ads_brand_keywords = "ads_brand_keywords";
	public static final String b_ads_description_show = "ads_description_show";
	public static final String b_ads_fullstory_show = "ads_fullstory_show";
	public static final String b_ads_provider = "ads_provider";
	public static final String b_ads_send_location = "ads_send_location";
	public static final String b_ads_show_bottom_fixed = "ads_show_bottom_fixed";
	public static final String b_ads_show_top = "ads_show_top";
	public static final String b_ads_show_top_fixed = "ads_show_top_fixed";
	public static final String b_ads_ttl = "ads_ttl";
	public static final String b_itemsv1 = "itemsv1";
	public static final String b_itemsv2 = "itemsv2";
	public static final String b_itemsv3 = "itemsv3";
	public static final String b_itemsv4 = "itemsv4";
	public static final String b_itemsv5 = "itemsv5";
	public static final String b_itemsv6 = "itemsv6";
	public static final String b_itemsv7 = "itemsv7";
	public static final String b_match_app_button = "match_app_button";
	public static final String b_match_app_button_launch = "match_app_button_launch";
	public static final String b_match_app_button_url = "match_app_button_url";
	public static final String b_nav1 = "nav1";
	public static final String b_nav2 = "nav2";
	public static final String b_nav3 = "nav3";
	public static final String b_nav4 = "nav4";
	public static final String b_nav5 = "nav5";
	public static final String b_nav6 = "nav6";
	public static final String b_nav7 = "nav7";
	public static final String b_nav8 = "nav8";
	public static final String b_nav9 = "nav9";
	/**
	 * The three layout keys and b_xad_partnerid are absent from strBehaviors, so
	 * handleBehaviorAttributes never copies them; the layout keys are filled by their set_ methods
	 * instead.
	 */
	public static final String b_navigator_layout = "navigator_layout";
	public static final String b_news_items_layout = "news_items_layout";
	public static final String b_noimage = "noimage";
	public static final String b_nothumb = "nothumb";
	public static final String b_productid = "productid";
	public static final String b_story_detail_layout = "story_detail_layout";
	public static final String b_tc_about_enabled = "tc_aboutEnabled";
	public static final String b_tc_link = "tc_link";
	public static final String b_ugc_email = "ugc_email";
	public static final String b_ugc_enabled = "ugc_enabled";
	public static final String b_undated = "undated";
	public static final String b_xad_partnerid = "xad_partnerid";

	/**
	 * Log tag passed to Diagnostics when a behavior value is recorded.
	 */
	private static String TAG = "mpp:AppSettings";			
	/**
	 * Monitor guarding creation of mInstance, so two threads calling getInstance at once cannot
	 * build two instances.
	 */
	private static Object csLock = new Object(); 
	
	static private AppSettings mInstance = null;
	/**
	 * Kept only in memory and never saved, so a new process starts with false until setUpgradeOn
	 * runs.
	 */
	protected boolean isUpgrade = false;
	protected boolean bDirty = false;
	/**
	 * The exact set of attribute names handleBehaviorAttributes copies. A key must be listed here
	 * for an XML-supplied value to reach the store. getBehaviorsSupported hands this same array to
	 * callers.
	 */
	private String [] strBehaviors = {	b_undated, 
										b_nothumb, 
										b_noimage, 
										b_productid,
										b_tc_about_enabled,
										b_tc_link, 
										b_ugc_enabled, 
										b_ugc_email,
										b_match_app_button,
										b_match_app_button_launch,
										b_match_app_button_url,
										b_ads_provider,
										b_ads_allowclose,
										b_ads_articles_allowclose,
										b_ads_articles_show,
										b_ads_articles_show_every,
										b_ads_articles_show_offset,
										b_ads_articles_show_max,
										b_ads_articles_fixed_top,
										b_ads_articles_fixed_bottom,
										b_ads_description_show,
										b_ads_fullstory_show,
										b_ads_show_top,
										b_ads_show_top_fixed,
										b_ads_show_bottom_fixed,
										b_ads_ttl,
										b_ads_send_location,
										b_ads_brand_keywords,
										b_admarvel_siteid,
										b_admarvel_partnerid,
										b_admob_cofilter,
										b_admob_partnerid };
	
	/**
	 * Protected rather than private so subclasses can construct it; ordinary callers go through
	 * getInstance.
	 */
	protected AppSettings()  {
	}	
	
	/**
	 * Creates the shared instance lazily inside the csLock block; the null check and the
	 * assignment both happen under the lock, and this class never reassigns the field once it is
	 * set.
	 */
	static public AppSettings getInstance() {
        synchronized (csLock) {
            if (mInstance == null) {
                mInstance = new AppSettings();
            }
        }    
        return mInstance;
    }
	
	/**
	 * Copies each attribute named in strBehaviors that is present and non-empty from a parsed XML
	 * element into the private store, logging each pair. Missing or empty attributes leave the
	 * previous stored value in place, so an element cannot reset a behavior to its Configuration
	 * default. Example: atts with undated="1" and nothumb="" stores "1" for undated and keeps
	 * whatever nothumb already held. With no context nothing is read or written.
	 */
	public void handleBehaviorAttributes(Attributes atts) {
		
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit();			
			String value;
			
			for (String name : this.strBehaviors) {
				value = atts.getValue(name);				
				// Skipping empty strings matches the getters, which treat "" as unset.
				if (value != null && value.length() > 0) {
					Diagnostics.i(TAG, name + "=" + value);
					editor.putString(name, value);
				}
			}
			// A single commit after the loop writes all collected puts together and blocks until
			// the write finishes.
			editor.commit();
		}
	}

	/**
	 * Reports whether more than 23 hours have passed since the stored catalog request time, and
	 * when they have, records now as the new request time. Because the check itself resets the
	 * clock, only the first caller in each window sees true. An unset value reads as 0, so the
	 * first call on a fresh install always returns true. With no context it returns false and
	 * writes nothing.
	 */
	public boolean isCatalogExpired() {
		
		boolean bExpired = false;
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);			
			long lastupdate = settings.getLong(LAST_CATALOG_REQUEST, 0);			
			long now = new Date().getTime();
						
			// expires after 23 hours
			bExpired = (now - lastupdate) > (23 * 60 * 60 * 1000);
			
			// The timestamp is written at check time regardless of what the caller does next, so
			// whatever follows a true result, the next true comes only after another full window.
			if (bExpired) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(LAST_CATALOG_REQUEST, now);
				editor.commit();
			}
		}
		
		return bExpired;
	}
	
	/**
	 * Set once a non-empty push registration id has been seen; this class never clears it.
	 */
	private boolean mInitiatedC2DM = false;
	/**
	 * Sets mInitiatedC2DM the first time a context exists and Configuration reports a non-empty
	 * push id; later calls find the flag already set and change nothing. Calls length() directly
	 * on the id, so getPushRegistrationId must return non-null.
	 */
	public void registerC2DM() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			
			String pushid = Configuration.getPushRegistrationId();
			if (pushid.length() > 0 && !mInitiatedC2DM) {			
				mInitiatedC2DM = true;
			}
		}
	}	

	/**
	 * Returns true only when the stored ugc flag is exactly "1"; any other non-empty value such as
	 * "0" or "true" yields false, and an unset value defers to Configuration.
	 */
	public boolean getUserGeneratedContentEnabled() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = mPrefs.getString(b_ugc_enabled, "");
			if (value.length() > 0)
				return value.equals("1");
		}
		return Configuration.userGeneratedContentEnabled();
	}

	/**
	 * Any non-empty stored address wins; otherwise, including when there is no context,
	 * Configuration supplies it.
	 */
	public String getUserGeneratedContentEmail() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ugc_email, "");
			if (value.length() > 0)
				return value;
		}
		return Configuration.userGeneratedContentEmail();
	}

	/**
	 * Unlike most behavior getters, this has no Configuration fallback: an unset value and a
	 * missing context both give "".
	 */
	public String getProductid() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_productid, "");
			if (value.length() > 0)
				return value;
		}
		return "";
	}
	
	/**
	 * Stores the token behind the EMPTY_TOKEN prefix: for value "abc" the stored string is
	 * EMPTY_TOKEN followed by "abc". Callers pass only the suffix and get the prefixed form back
	 * from getRootToken.
	 */
	public void setRootToken(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(ROOTTOKEN, EMPTY_TOKEN + value);
			editor.commit();
		}		
	}
	
	/**
	 * Returns the stored prefixed token, EMPTY_TOKEN when none was saved, and "" when there is no
	 * context, so callers can see three distinct kinds of result.
	 */
	public String getRootToken() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString(ROOTTOKEN, EMPTY_TOKEN);
		}
		return "";
	}
	
	/**
	 * Written to the private store, not to the default preferences where the other account strings
	 * live.
	 */
	public void setUserAuthorized(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(USER_AUTHORIZED, value);
			editor.commit();
		}		
	}
	
	/**
	 * Gives "0" both when unset and when there is no context.
	 */
	public String getUserAuthorized() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString(USER_AUTHORIZED, "0");
		}
		return "0";
	}
	
	/**
	 * Reads the stored layout number. When none is stored, it saves the Configuration default as a
	 * string and returns that default, so later calls read the saved copy and a
	 * set_navigator_layout change wins from then on. Example: nothing stored and
	 * Configuration.navigator_layout() returns 2 → "2" is saved and 2 returned; the next call
	 * parses "2".
	 */
	public int navigator_layout() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_navigator_layout, "");
			if (value.length() > 0)
				return Utils.ParseInteger(value);
			
			// Writing the default back pins it: once this has run on a device, a later change to
			// Configuration's default no longer affects that device.
			set_navigator_layout(Integer.toString(Configuration.navigator_layout()));
		}
		return Configuration.navigator_layout();
	}
	
	public void set_navigator_layout(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(b_navigator_layout, value);
			editor.commit();
		}		
	}	

	/**
	 * Same seed-on-first-read pattern as navigator_layout, using b_news_items_layout and
	 * Configuration.itemsviewer_layout().
	 */
	public int itemsviewer_layout() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_news_items_layout, "");
			if (value.length() > 0)
				return Utils.ParseInteger(value);
			
			set_itemsviewer_layout(Integer.toString(Configuration.itemsviewer_layout()));
		}
		return Configuration.itemsviewer_layout();

	}

	public void set_itemsviewer_layout(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(b_news_items_layout, value);
			editor.commit();
		}		
	}

	/**
	 * Same seed-on-first-read pattern, keyed by b_story_detail_layout and seeded from
	 * Configuration.detailviewer_layout().
	 */
	public int detailviewer_layout() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_story_detail_layout, "");
			if (value.length() > 0)
				return Utils.ParseInteger(value);
			
			set_detailviewer_layout(Integer.toString(Configuration.detailviewer_layout()));
		}
		return Configuration.detailviewer_layout();
	}
	
	/**
	 * Stores the text unparsed; detailviewer_layout converts it with Utils.ParseInteger when it is
	 * read.
	 */
	public void set_detailviewer_layout(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(b_story_detail_layout, value);
			editor.commit();
		}		
	}	
	
	/**
	 * A stored provider name wins; otherwise, including with no context,
	 * Configuration.default_ad_method() supplies it.
	 */
	public String ads_provider() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_provider, "");
			if (value.length() > 0)
				return value;
		}
		return Configuration.default_ad_method();
	}
	
	/**
	 * Overwrites whatever handleBehaviorAttributes stored under b_ads_provider, and a later XML
	 * element with a non-empty value overwrites this in turn.
	 */
	public void set_ads_provider(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(b_ads_provider, value);
			editor.commit();
		}		
	}
	
	/**
	 * The boolean behavior getters below share one rule: only the exact string "1" is true, any
	 * other non-empty string is false, and an empty or missing value falls back to Configuration.
	 */
	public boolean undated() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_undated, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.undated();
	}
	
	public boolean noimage() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_noimage, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.noimage();
	}

	public boolean nothumb() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_nothumb, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.nothumb();
	}
	
	/**
	 * Falls back to a fixed false rather than a Configuration value, so closing is allowed only
	 * when b_ads_allowclose holds exactly "1".
	 */
	public boolean ads_allowclose() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_allowclose, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return false;
	}
	
	/**
	 * Same fixed-false fallback as ads_allowclose, keyed by b_ads_articles_allowclose.
	 */
	public boolean ads_articles_allowclose() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_articles_allowclose, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return false;
	}

	/**
	 * Reads the b_ads_ttl key. Only an unset value uses Configuration.ads_expiration_interval();
	 * any non-empty text, numeric or not, goes to Utils.ParseInteger.
	 */
	public int ads_expiration_interval() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_ttl, "");
			if (value.length() > 0)
				return Utils.ParseInteger(value);
		}
		return Configuration.ads_expiration_interval();
	}

	/**
	 * The integer getters here share that rule: a non-empty stored string is always parsed, and
	 * only an empty one reaches the Configuration default.
	 */
	public int ads_articles_show_every() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_articles_show_every, "");
			if (value.length() > 0)
				return Utils.ParseInteger(value);
		}
		return Configuration.ads_articles_show_every();
	}	

	public int ads_articles_show_offset() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_articles_show_offset, "");
			if (value.length() > 0)
				return Utils.ParseInteger(value);
		}
		return Configuration.ads_articles_show_offset();
	}

	public int ads_articles_show_max() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_articles_show_max, "");
			if (value.length() > 0)
				return Utils.ParseInteger(value);
		}
		return Configuration.ads_articles_show_max();
	}
	
	public boolean ads_articles_show() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_articles_show, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_articles_show();
	}

	/**
	 * Reads b_ads_articles_fixed_top, so the method name and the key differ; that key is the one
	 * handleBehaviorAttributes fills.
	 */
	public boolean ads_articles_show_top() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_articles_fixed_top, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_articles_show_top();
	}

	/**
	 * Reads b_ads_articles_fixed_bottom, matching the attribute name in strBehaviors rather than
	 * the method name.
	 */
	public boolean ads_articles_show_bottom() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_articles_fixed_bottom, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_articles_show_bottom();
	}

	public boolean ads_description_show() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_description_show, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_description_show();
	}
	
	public boolean ads_fullstory_show() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_fullstory_show, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_fullstory_show();
	}	

	public boolean ads_show_top() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_show_top, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_show_top();
	}

	public boolean ads_show_top_fixed() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_show_top_fixed, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_show_top_fixed();
	}	
	
	/**
	 * Reads b_ads_show_bottom_fixed; the method name drops the "fixed" part of the key.
	 */
	public boolean ads_show_bottom() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_show_bottom_fixed, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_show_bottom();
	}	
	
	public boolean ads_send_location() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_send_location, "");
			if (value.length() > 0)
				return (value.equals("1"));
		}
		return Configuration.ads_send_location();
	}

	/**
	 * The string behavior getters here return any non-empty stored text unchanged and otherwise
	 * the Configuration value.
	 */
	public String admarvel_siteid() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_admarvel_siteid, "");
			if (value.length() > 0)
				return value;
		}
		return Configuration.admarvel_siteid();
	}

	public String ads_brand_keywords() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_ads_brand_keywords, "");
			if (value.length() > 0)
				return value;
		}
		return Configuration.ads_brand_keywords();
	}

	public String admarvel_partnerid() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_admarvel_partnerid, "");
			if (value.length() > 0)
				return value;			
		}
		return Configuration.admarvel_partnerid();
	}
	
	/**
	 * b_xad_partnerid is not in strBehaviors, so handleBehaviorAttributes never supplies this
	 * value; it comes from Configuration unless other code writes the key.
	 */
	public String xad_partnerid() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_xad_partnerid, "");
			if (value.length() > 0)
				return value;			
		}
		return Configuration.xad_partnerid();
	}
	
	public String admob_partnerid() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_admob_partnerid, "");
			if (value.length() > 0)
				return value;			
		}
		return Configuration.admob_partnerid();
	}

	public String admob_co_filter() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = settings.getString(b_admob_cofilter, "");
			if (value.length() > 0)
				return value;			
		}
		return Configuration.admob_co_filter();
	}		
	
	/**
	 * Top bookmark and top tab are plain strings in the private store, with "" meaning none is
	 * set.
	 */
	public void setTopBookmark(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(TOPBOOKMARK, value);
			editor.commit();
		}		
	}
	
	public String getTopBookmark() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString(TOPBOOKMARK, "");
		}
		return "";
	}

	public void setTopTab(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			editor.putString(TOPTAB, value);
			editor.commit();
		}		
	}
	
	public String getTopTab() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			return settings.getString(TOPTAB, "");
		}
		return "";
	}
	
	/**
	 * Reads the size from the default preferences as a string, defaulting to "14.0", and parses it
	 * with Utils.ParseFloat; with no context it returns 14.0f without parsing.
	 */
	public float getTextSize() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			String value = mPrefs.getString(TEXTSIZE, "14.0");
			return Utils.ParseFloat(value);
		}
		return 14.0f;
	}

	/**
	 * Stores the text exactly as given; getTextSize parses it later, so a caller-supplied string
	 * is not checked here.
	 */
	public void setTextSize(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(TEXTSIZE, value);
			editor.commit();
		}
	}
	
	/**
	 * Stores Float.toString of the value (16.5f becomes "16.5"), which keeps it in the same string
	 * form getTextSize reads.
	 */
	public void setTextSize(float value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(TEXTSIZE, Float.toString(value));
			editor.commit();
		}
	}
		
	/**
	 * Stored as an int; gives 0 when unset or with no context.
	 */
	public int getMarketChangeMode() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getInt(CHANGEMODE, 0);
		}
		else {
			return 0;
		}
	}

	/**
	 * Toggles the stored value: 0 becomes 1, and any other value, 1 or 2 alike, becomes 0.
	 */
	public void setMarketChangeMode() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			int value = mPrefs.getInt(CHANGEMODE, 0);
			value = value == 0 ? 1 : 0;
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putInt(CHANGEMODE, value);
			editor.commit();
		}
	}
	
	/**
	 * Uses Configuration.getProperty(MAX_ITEMS) as the default, so a value saved by setNumStories
	 * overrides it; with no context the property alone is parsed. Both sources are strings passed
	 * to Utils.ParseInteger.
	 */
	public int getNumStories() {
		String value = Configuration.getProperty(MAX_ITEMS);
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			value = mPrefs.getString(MAX_ITEMS, value);
		}
		return Utils.ParseInteger(value);
	}
	
	/**
	 * Saved as a string, not an int, because getNumStories reads the key with getString, which
	 * throws ClassCastException when the stored value has another type.
	 */
	public void setNumStories(int value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putString(MAX_ITEMS, Integer.toString(value));
			editor.commit();
		}
	}
	
	/**
	 * In-memory flag toggled by setUpgradeOn and setUpgradeOff; it is never read from or written
	 * to preferences.
	 */
	public boolean isUpgrade() {
		return this.isUpgrade;
	}
	
	public void setUpgradeOn() {
		this.isUpgrade = true;
	}

	public void setUpgradeOff() {
		this.isUpgrade = false;
	}
	
	/**
	 * DUPACCOUNT is a boolean in the default preferences; it reads false when unset or when there
	 * is no context.
	 */
	public boolean getAccountExists() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getBoolean(DUPACCOUNT, false);
		}
		else {
			return false;
		}
	}

	public void setAccountExists(boolean value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(DUPACCOUNT, value);
			editor.commit();
		}
	}

	/**
	 * Once setTermsConditionsAccepted writes true, nothing in this class sets it back to false.
	 */
	public boolean getTermsConditionsAccepted() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getBoolean(TC_ACCEPTED, false);
		}
		else {
			return false;
		}
	}

	public void setTermsConditionsAccepted() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(TC_ACCEPTED, true);
			editor.commit();
		}
	}

	/**
	 * Same "1"-only rule as the other behavior booleans, with
	 * Configuration.termsConditionsAboutEnabled() used both for an unset value and for a missing
	 * context.
	 */
	public boolean getTermsConditionsAboutEnabled() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = mPrefs.getString(b_tc_about_enabled, "");
			if (value.length() > 0)
				return value.equals("1");
			else
				return Configuration.termsConditionsAboutEnabled();
		}
		else {
			return Configuration.termsConditionsAboutEnabled();
		}
	}
	
	/**
	 * A stored link wins; otherwise Configuration.getTermsConditionsLink() is returned, on both
	 * fallback paths.
	 */
	public String getTermsConditionsLink() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String value = mPrefs.getString(b_tc_link, "");
			if (value.length() > 0)
				return value;
			else
				return Configuration.getTermsConditionsLink();
		}
		else {
			return Configuration.getTermsConditionsLink();
		}
	}
	
	/**
	 * The account fields from here on live in the default preferences as plain strings, and their
	 * getters return "" when unset or when there is no context.
	 */
	public String getUser() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(USERNAME, "");
		}
		return "";
	}

	public void setUser(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(USERNAME, value);
			editor.commit();
		}
	}

	public String getPassword() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(PASSWORD, "");
		}
		return "";
	}
	
	public void setPassword(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(PASSWORD, value);
			editor.commit();
		}
	}
	
	public String getAuthToken() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(AUTH_TOKEN, "");
		}
		return "";
	}
	
	public void setAuthToken(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_TOKEN, value);
			editor.commit();
		}
	}	
	
	public String getAuthUser() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(AUTH_USERNAME, "");
		}
		return "";
	}
	
	public void setAuthUser(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_USERNAME, value);
			editor.commit();
		}
	}
	
	public String getAuthPassword() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(AUTH_PASSWORD, "");
		}
		return "";
	}
	
	public void setAuthPassword(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_PASSWORD, value);
			editor.commit();
		}
	}
	
	/**
	 * Unlike its neighbors, this gives "0" when unset but "" when there is no context, so callers
	 * can receive either.
	 */
	public String getAuthWL() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(AUTH_WL, "0");
		}
		return "";
	}
	
	public void setAuthWL(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(AUTH_WL, value);
			editor.commit();
		}
	}			
	
	
	public String getTwitterUser() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(TUSERNAME, "");
		}
		return "";
	}
	
	public String getTwitterPassword() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(TPASSWORD, "");
		}
		return "";
	}
	
	public void setTwitterUser(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(TUSERNAME, value);
			editor.commit();
		}
	}
	
	public void setTwitterPassword(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(TPASSWORD, value);
			editor.commit();
		}
	}

	
	/**
	 * Stores and returns the session string exactly as given, with "" meaning none.
	 */
	public String getFBSession() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);		
			return mPrefs.getString(FBSESSION, "");
		}
		return "";
	}
	
	public void setFBSession(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(FBSESSION, value);
			editor.commit();
		}
	}		
	
	public String getDUser() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(DUSERNAME, "");
		}
		return "";
	}
	
	public String getDPassword() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getString(DPASSWORD, "");
		}
		return "";
	}
	
	public void setDUser(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(DUSERNAME, value);
			editor.commit();
		}
	}
	
	public void setDPassword(String value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);			
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(DPASSWORD, value);
			editor.commit();
		}
	}	
	
	/**
	 * Defaults to true, so images download unless something stores false.
	 */
	public boolean getDownloadImages() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getBoolean(THUMBNAILS, true);
		}
		else {
			return true;
		}
	}
	
	public void setDownloadImages(boolean value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(THUMBNAILS, value);
			editor.commit();
		}
	}	
	
	/**
	 * Defaults to false both when unset and without a context.
	 */
	public boolean getIsBrowseable() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getBoolean(BROWSEABLE, false);
		}
		else {
			return false;
		}
	}
	
	public void setIsBrowseable(boolean value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(BROWSEABLE, value);
			editor.commit();
		}
	}	
		
	/**
	 * Adds one to the launch count in the private store; an unset count starts at 0, so the first
	 * call stores 1 and the fifth stores 5. showRateIt compares against this counter.
	 */
	public void incrementLaunchCount() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);			
			int appLaunchCount = settings.getInt(APP_LAUNCH_COUNT, 0);
			appLaunchCount++;
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(APP_LAUNCH_COUNT, appLaunchCount);
			editor.commit();
		}
	}

	/**
	 * Sets the counter to 0, so showRateIt can return true again once the count climbs back to the
	 * configured number.
	 */
	public void resetLaunchCount() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(APP_LAUNCH_COUNT, 0);
			editor.commit();
		}
	}	
	
	/**
	 * Returns true at most once per counting cycle: only when rate-it is supported, the configured
	 * count is non-zero, and the stored launch count equals it exactly. On a match it raises the
	 * count by one, so repeated checks no longer match. Example: configured 5, stored 5 → stores 6
	 * and returns true; the next call sees 6 and returns false. Requires a non-null application
	 * context whenever rate-it is supported, since the context is used directly.
	 */
	public boolean showRateIt() {
		if (Configuration.rateItSupported()) {
			Context context = Configuration.getApplicationContext();
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);			
			int appLaunchCount = settings.getInt(APP_LAUNCH_COUNT, 0);
			
			// show on specific launch
			int ratings_count = Configuration.getRatingsDefaultCount();
			// The test is equality, not at-least, so a count that moves past the configured value
			// without a check in between never triggers.
			if (appLaunchCount == ratings_count && ratings_count != 0) {
				appLaunchCount++;
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(APP_LAUNCH_COUNT, appLaunchCount);
				editor.commit();
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Defaults to false when unset or with no context.
	 */
	public boolean getDiagnosticsEnabled() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getBoolean(DIAGNOSTICS_ENABLED, false);
		}
		else {
			return false;
		}
	}	
	
	public void setDiagnosticsEnabled(boolean value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putBoolean(DIAGNOSTICS_ENABLED, value);
			editor.commit();
		}
	}	
	
	/**
	 * The default is 6 on a debug build and 1 otherwise, used both when the key is unset and when
	 * there is no context.
	 */
	public int getDiagnosticsLoglevel() {
		int defaultLevel = Configuration.getDebugBuild() ? 6 : 1;
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getInt(DIAGNOSTICS_LOGLEVEL, defaultLevel);
		}
		else {
			return defaultLevel;
		}
	}	
	
	public void setDiagnosticsLoglevel(int value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putInt(DIAGNOSTICS_LOGLEVEL, value);
			editor.commit();
		}
	}
	
	/**
	 * Stored as an int; gives 0 when unset or without a context.
	 */
	public int getDiagnosticsEnvironment() {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			return mPrefs.getInt(DIAGNOSTICS_ENVIRONMENT, 0);
		}
		
		return 0;
	}
	
	public void setDiagnosticsEnvironment(int value) {
		Context context = Configuration.getApplicationContext();
		if (context != null) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = mPrefs.edit();			
			editor.putInt(DIAGNOSTICS_ENVIRONMENT, value);
			editor.commit();
		}
	}
	
	/**
	 * Returns the strBehaviors array itself, so a caller that changes its elements also changes
	 * which attributes handleBehaviorAttributes copies.
	 */
	public String[] getBehaviorsSupported() {
		return strBehaviors;
	}
	
	/**
	 * Reads any key from the private store and returns "" when it is absent. It works for keys
	 * outside strBehaviors too, such as the layout keys. The caller supplies the context, which
	 * must be non-null because it is used without a check.
	 */
	public String getBehavior(Context context, String behaviorName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(behaviorName, "");
	}
	
}
