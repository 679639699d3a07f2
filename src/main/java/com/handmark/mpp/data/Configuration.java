/*
 * Holds the app's configuration as process-wide static state: string properties parsed from an XML
 * resource into one map, a list of selectable editions, and cached device, telephony and location
 * details. getInstance builds this state once an application context is known. It loads the
 * properties first, then the editions, then applies any edition and region saved in
 * SharedPreferences on top. Nearly every accessor reads through getProperty, which returns "" for
 * a missing key, so flags compare against "1" or "true" and the NO_ switches are read inverted.
 * Upgrade state, the last nag time, the chosen edition and the user agent are kept in the same
 * preferences file.
 */
package com.handmark.mpp.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Configuration
{

	private final static String TAG = "mpp:Configuration";

	// Constants
	private final static String PREFS_NAME = "app_settings";
	/**
	 * This is a SharedPreferences key, not a config property: it holds the millisecond time at
	 * which showUpgradeNag last returned true.
	 */
	private final static String last_upgrade_nag = "last_upgrade_nag";

	// The Config File properties.  If the keys in these change you also need to change the
	// corresponding xml asset file.
	private final static String undated = "undated";
	private final static String noimage = "noimage";
	private final static String nothumb = "nothumb";
	private final static String help_url = "help_url";
	private final static String help_faq_url = "help_faq_url";
	private final static String refid = "refid";
	private final static String regions = "regions";
	private final static String distribution = "distribution";
	private final static String carrier = "carrier";
	private final static String upgrade_flag = "upgrade_flag";
	private final static String userGeneratedContent_brandEnabled = "userGeneratedContent.brandEnabled";
	private final static String userGeneratedContent_email = "userGeneratedContent.email";
	private final static String termsConditions_launchPromptEnabled = "termsConditions.launchPromptEnabled";
	private final static String termsConditions_aboutEnabled = "termsConditions.aboutEnabled";
	private final static String termsConditions_link = "termsConditions.link";
	private final static String contentLiscense_link = "contentLiscense.link";
	private final static String platform_version = "platform-version";
	private final static String maxsize = "mpp-maxsize";
	private final static String promptToRate_brandEnabled = "promptToRate.brandEnabled";
	private final static String promptToRate_distEnabled = "promptToRate.distEnabled";
	private final static String promptToRate_launchCount = "promptToRate.launchCount";
	private final static String promptToRate_upgradeResetsCounter = "promptToRate.upgradeResetsCounter";
	private final static String dupitems_enabled = "dupItemEnabled";
	private final static String push_id = "push.registrationid";
	private final static String default_ad_method = "default_ad_method";
	private final static String admob_partnerid = "admob_partnerid";
	private final static String admarvel_siteid = "admarvel_siteid";
	private final static String admarvel_partnerid = "admarvel_partnerid";
	private final static String xad_partnerid = "xad_partnerid";
	private final static String xad_baseurl = "xad_baseurl";
	private final static String ENVIRONMENT = "mpp-environment";
	/**
	 * PARENT, CAT and SUFFIX are never read alone; getParentCatalog and getCatalog place them
	 * around the region value.
	 */
	private final static String PARENT = "mpp-parent";
	private final static String CAT = "mpp-cat";
	private final static String SUFFIX = "mpp-suffix";
	private final static String REGION = "mpp-region";
	/**
	 * The same string is also the SharedPreferences key for the saved edition, so one name covers
	 * both the persisted value and the in-memory property.
	 */
	private final static String EDITION = "mpp-edition";
	private final static String debug = "debug";
	private final static String short_url_host = "short_url_host";
	private final static String browse_singleFeedFlag = "browse.singleFeedFlag";
	private final static String page_indicator_padding = "page-indicator-padding";
	private final static String navigator_layout = "navigator_layout";
	private final static String story_detail_layout = "story_detail_layout";
	private final static String news_items_layout = "news_items_layout";
	private final static String ads_articles_show = "ads_articles_show";
	private final static String ads_articles_show_top = "ads_articles_show_top";
	private final static String ads_articles_show_bottom = "ads_articles_show_bottom";
	private final static String ads_description_show = "ads_description_show";
	private final static String ads_fullstory_show = "ads_fullstory_show";
	private final static String ads_show_top = "ads_show_top";
	private final static String ads_show_top_fixed = "ads_show_top_fixed";
	private final static String ads_show_bottom = "ads_show_bottom";
	private final static String ads_show_close_button_detail = "ads_show_close_button_detail";
	private final static String ads_show_close_button_list = "ads_show_close_button_list";
	private final static String ads_articles_show_every = "ads_articles_show_every";
	private final static String ads_articles_show_offset = "ads_articles_show_offset";
	private final static String ads_articles_show_max = "ads_articles_show_max";
	private final static String ads_expiration_interval = "ads_expiration_interval";
	private final static String ads_send_location = "ads_send_location";
	private final static String ads_brand_keywords = "ads_brand_keywords";
	private final static String splash_screen_wait = "splash_screen_wait";
	private final static String thumb_image_size = "thumb_image_size";
	private final static String max_items_per_folder = "max-items-per-folder";
	private final static String show_timestamp_headlines = "show_timestamp_headlines";
	private final static String initialcall_send_noitems = "initialcall-send-noitems";
	private final static String edition = "edition";
	private final static String show_background_sportscontent = "show-background-sportscontent";
	private final static String watch_live_packagename = "watch-live-packagename";
	private final static String bypass_imageserver = "bypass-imageserver";
	private final static String user_agent = "user_agent";
	private final static String svn_revision = "svn-revision";
	private final static String admob_co_filter = "admob_co_filter";
	private final static String cache_monitor_limit = "cache_monitor_limit";
	/**
	 * The NO_ keys are negative switches: a value of "1" turns the feature off, and any other
	 * value, including a missing key, leaves it on.
	 */
	private final static String NO_LINKS = "NO_LINKS";
	private final static String NO_SEND = "NO_SEND";
	private final static String NO_FACEBOOK = "NO_FACEBOOK";
	private final static String NO_EXTERNAL_BROWSER = "NO_EXTERNAL_BROWSER";
	private final static String NO_FULLSTORY_BRANDED_CONTENT = "NO_FULLSTORY_BRANDED_CONTENT";
	private final static String NO_FULLSTORY_BUTTON = "NO_FULLSTORY_BUTTON";
	private final static String NO_TWITTER = "NO_TWITTER";
	private final static String NO_DELICIOUS = "NO_DELICIOUS";
	private final static String NO_ARTICLE_DATE_GROUPS = "NO_ARTICLE_DATE_GROUPS";
	private final static String userRegistration_enabled = "userRegistration.enabled";
	private final static String userRegistration_enabledInSettings = "userRegistration.enabledInSettings";
	private final static String userRegistration_enableTrials = "userRegistration.enableTrials";
	private final static String userRegistration_enableLostPassword = "userRegistration.enableLostPassword";
	private final static String userRegistration_lostPasswordURL = "userRegistration.lostPasswordURL";
	private final static String userRegistration_subscribeURL = "userRegistration.subscribeURL";
	private final static String userRegistration_enableItemSubscribeControlTop = "userRegistration.enableItemSubscribeControlTop";
	private final static String userRegistration_enableItemSubscribeControlBottom = "userRegistration.enableItemSubscribeControlBottom";
	private final static String ADDFEEDS = "mpp-addfeeds";

	// Configuration Vars
	private static HashMap<String, String> config_properties = null;
	/**
	 * Filled by InitializeEditions and null until getInstance runs with a usable context; the
	 * edition accessors below read it directly, so they need that to have happened first.
	 */
	private static ArrayList<Edition> config_editions = null;
	/**
	 * True when the editions came from the regions property instead of the editions resource;
	 * supportsEditions then reports false.
	 */
	private static boolean bContainsRegions = false;

	/**
	 * The telephony values are cached after their first lookup; an empty string means not fetched
	 * yet, and the next call tries again.
	 */
	private static String mDeviceId = "";

	private static String mPhoneNumber = "";

	private static String mOperatorName = "";

	private static Context mAppContext = null;

	private static Context mActivityContext = null;

	// class vars
	public static int ScreenWidth = 320;
	/**
	 * These are public and writable; nothing here changes them, so they keep these defaults until
	 * other code assigns them.
	 */
	public static int ScreenHeight = 480;
	public static boolean AirplaneMode = false;

	// Globals
	private static Configuration _SingleInstance = null;

	/**
	 * The last network fix. It stays null until the one-shot listener receives a location.
	 */
	private static GeoLocation mLocation = null;
	
	/**
	 * Built on first use by getOEMInfo.
	 */
	private static String mOEMInfo = null;

	/**
	 * Returns the shared instance, but its real work is populating the static state. It rebuilds
	 * whenever the instance or the application context is missing, so a later call with a valid
	 * context recovers from an earlier call that had none.
	 */
	public static Configuration getInstance(Context ctx)
	{
		if ( _SingleInstance == null || mAppContext == null)
		{
		 // This is assigned before setApplicationContext, which calls getInstance whenever
		 // _SingleInstance is null; setting it first stops that call from recursing back here.
		 _SingleInstance = new Configuration();
		 setApplicationContext(ctx);
		 // Order matters here. The editions fallback reads the regions property, so properties
		 // must be loaded first, and the saved values below come last so they override the XML
		 // defaults.
		 InitializeProperties();
		 InitializeEditions();

		 // Determine whether user has set an edition.
		 SharedPreferences settings = mAppContext
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// An empty string means nothing was saved, so only non-empty saved values replace what the
		// XML set.
		String token = settings.getString(EDITION, "");

		if (token.length() > 0)
		{
			SetProperty(EDITION, token);
		}

		token = settings.getString(REGION, "");

		if (token.length() > 0)
		{
			SetProperty(REGION, token);
		}

		}
		return _SingleInstance;
	}


	/**
	 * Shared network listener that records a single fix into mLocation.
	 */
	private static LocationListener locationListenerNetwork = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// Removing updates inside the callback makes each request one-shot: the first fix ends
			// it, and refreshing needs a new requestGeoLocation call.
			LocationManager lm = (LocationManager)getApplicationContext()
							.getSystemService(Context.LOCATION_SERVICE);

			// unregister after receiving the location information
			lm.removeUpdates(this);

			// Only latitude and longitude are kept, and each fix replaces the previous value.
			mLocation = new GeoLocation(location.getLatitude(), location.getLongitude());
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};


	/**
	 * Registers the listener only when the network provider is enabled; otherwise it does nothing
	 * and mLocation is left unchanged. Zero time and distance ask for updates as often as they
	 * come, and the listener cuts that down to one.
	 */
	public static void requestGeoLocation(Context context)
	{
		LocationManager lm = (LocationManager)context
						.getSystemService(Context.LOCATION_SERVICE);
		if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,
											0, 0, locationListenerNetwork);
	}


	/**
	 * Does not block. It returns the cached fix, which may be null, and while it is null each call
	 * starts a request so that a later call can see the result.
	 */
	public static GeoLocation getGeoLocation(Context context)
	{
		if (mLocation == null)
		{
			requestGeoLocation(context);
		}

		return mLocation;
	}


	/**
	 * A null ctx is ignored and the existing context kept. With no instance yet, this builds one
	 * through getInstance, which calls back here with the same ctx.
	 */
	public static void setApplicationContext(Context ctx)
	{
		if ( ctx != null )
			mAppContext = ctx;

		if ( _SingleInstance == null )
			getInstance(ctx);
	}

	/**
	 * A missing context is only logged and null is returned, so callers must check for it.
	 */
	public static Context getApplicationContext()
	{
		if (mAppContext == null)
		{
			Log.e(TAG, "getApplicationContext() == null");
		}
		return mAppContext;
	}

	/**
	 * Stored apart from the application context; a null argument is ignored and the previous value
	 * kept.
	 */
	public static void setActivityContext(Context ctx)
	{
		if ( ctx != null )
		{
			mActivityContext = ctx;
		}
	}

	public static Context getActivityContext()
	{
		return mActivityContext;
	}

	// Delegates
	//  User Messages
	public static boolean undated() { return getProperty(undated).equals("1"); } 	// Will not display on GUI.
	/**
	 * Flags of this kind are true only for the exact string "1"; "true" or a missing key read as
	 * false.
	 */
	public static boolean noimage() { return getProperty(noimage).equals("1"); } 	// Will not load thumbnails.
	public static boolean nothumb() { return getProperty(nothumb).equals("1"); }		// Will not load thumbnails.
	public static String help_url() { return getProperty(help_url); } 				// Help information with no frills
	public static String help_faq_url() { return getProperty(help_faq_url); } 		// FAQ's
	public static String refid() { return getProperty(refid); } 					// Content Source ID
	public static String carrier() { return getProperty(carrier); } 				// Brand ID

	/**
	 * Always updates the in-memory property and also persists the flag when a context exists. The
	 * upgrade readers below prefer the persisted copy whenever a context is set.
	 */
	public static void setUpgradeFlag(String oUpgradeFlag)
	{
		// Set the properties
		if(mAppContext != null)
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			//  Grab the settings editor to save the preferences
		  SharedPreferences.Editor editor = settings.edit();

		  editor.putString(upgrade_flag, oUpgradeFlag);

		  editor.commit();
		}
		SetProperty(upgrade_flag, oUpgradeFlag);
	}


	public static void clear_upgrade_flag()
	{
		// "" matches neither "OPTIONAL" nor "REQUIRED", so both upgrade checks turn false.
		setUpgradeFlag("");
	}

	/**
	 * Has a side effect: whenever it returns true it records the current time, so only the first
	 * call on a given day (as Utils.isToday judges) returns true and later calls return false
	 * until the date changes. Without a context it returns false and records nothing.
	 */
	public static boolean showUpgradeNag()
	{
		boolean bShowNag = false;
		if(mAppContext != null)
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			// get the last shown upgrade
			long lastTime = settings.getLong(last_upgrade_nag, 0);

			Date dateUpgradeNag = new Date(lastTime);

			// 0 is the default when no nag has ever been recorded.
			if (lastTime == 0 || !Utils.isToday(dateUpgradeNag) )
				bShowNag = true;

			if (bShowNag)
			{
				//  Remember when the nag was shown so it appears at most once a day
				//  Grab the settings editor to save the preferences
			  SharedPreferences.Editor editor = settings.edit();

			  // save last notify
			  editor.putLong(last_upgrade_nag, new Date().getTime());

			  editor.commit();
			}
		}
		return bShowNag;
	}

	/**
	 * isOptionalUpgrade is checked first and may use up the day's nag through showUpgradeNag,
	 * while a required upgrade is reported on every call.
	 */
	public static boolean upgrade_exists()
	{
		return (isOptionalUpgrade() || isRequiredUpgrade());
	}

	/**
	 * With a context, the result is true only if "OPTIONAL" is stored and the nag has not yet been
	 * shown today. For example, OPTIONAL stored with a nag already shown this morning gives false.
	 * Without a context it uses the in-memory property, with no daily limit.
	 */
	public static boolean isOptionalUpgrade()
	{
		boolean bResult = false;
		if(mAppContext != null)
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String tmpUpgradeFlag = settings.getString(upgrade_flag, "");
			if (tmpUpgradeFlag.equals("OPTIONAL"))
				bResult = showUpgradeNag();
		}
		else
		{
			bResult = (getProperty(upgrade_flag).equals("OPTIONAL"));
		}
		return bResult;
	}

	/**
	 * Unlike the optional case, this is not rate-limited: "REQUIRED" gives true on every call.
	 */
	public static boolean isRequiredUpgrade()
	{
		boolean bResult = false;
		if(mAppContext != null)
		{
			SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			String tmpUpgradeFlag = settings.getString(upgrade_flag, "");
			bResult = tmpUpgradeFlag.equals("REQUIRED");
		}
		else
		{
			bResult = (getProperty(upgrade_flag).equals("REQUIRED"));
		}
		return bResult;

	}
	
	public static boolean userGeneratedContentEnabled()
	{
		return (getProperty(userGeneratedContent_brandEnabled).equals("1"));
	}

	public static String userGeneratedContentEmail()
	{
		return (getProperty(userGeneratedContent_email));
	}

	public static boolean termsConditionsLaunchEnabled()
	{
		return (getProperty(termsConditions_launchPromptEnabled).equals("1"));
	}

	public static boolean termsConditionsAboutEnabled()
	{
		return (getProperty(termsConditions_aboutEnabled).equals("1"));
	}

	public static String getTermsConditionsLink()
	{
		return getProperty(termsConditions_link);
	}

	public static String getContentLicenseLink()
	{
		return getProperty(contentLiscense_link);
	}

	public static String getPushRegistrationId()
	{
		return getProperty(push_id);
	}


	public static String getPlatformVersion()
	{
		return getProperty(platform_version);
	}

	public static String default_ad_method()
	{
		return getProperty(default_ad_method);
	}

	public static String admarvel_siteid()
	{
		return getProperty(admarvel_siteid);
	}

	public static String admarvel_partnerid()
	{
		return getProperty(admarvel_partnerid);
	}

	public static String xad_partnerid()
	{
		return getProperty(xad_partnerid);
	}

	public static String xad_baseurl()
	{
		return getProperty(xad_baseurl);
	}

	public static String admob_co_filter()
	{
		return getProperty(admob_co_filter);
	}

	public static String admob_partnerid()
	{
		return getProperty(admob_partnerid);
	}

	public static String getMaxSize()
	{
		return getProperty(maxsize);
	}

	public static int getRatingsDefaultCount()
	{
		return Utils.ParseInteger(getProperty(promptToRate_launchCount));
	}

	/**
	 * True only when the brand switch is "1" and either no distribution list is configured or the
	 * current distribution is listed. For example, brandEnabled "1", distEnabled "a,b" and
	 * distribution "b" give true; distribution "c" gives false; an empty distEnabled allows every
	 * distribution.
	 */
	public static boolean rateItSupported()
	{
		boolean bFoundDist = false;
		boolean bSupported = false;
		if ( getProperty(promptToRate_brandEnabled).equals("1") )
		{
			bSupported = true;
			String strDists = getProperty(promptToRate_distEnabled);

			if (strDists.length() > 0)
			{
				// Matching is exact with no trimming, so "a, b" yields " b", which does not match
				// "b".
				String[] aDists = strDists.split(",");
				String strCurDist = getProperty(distribution);

				for (String strDist : aDists)
				{
					if (strDist.equals(strCurDist))
					{
						bFoundDist = true;
					}
				}
			}
			else
			{
				bFoundDist = true;
			}
		}

		return (bSupported && bFoundDist);
	}

	public static boolean upgradeResetPromptToRate()
	{
		return (getProperty(promptToRate_upgradeResetsCounter).equals("1"));
	}

	public static boolean dupItemsEnabled()
	{
		return getProperty(dupitems_enabled).equals("1");
	}

	public static String  getEnvironment() { return getProperty(ENVIRONMENT); }
	public static String  getDistribution() { return getProperty(distribution); }

	/**
	 * Joins three properties by plain concatenation. For example, PARENT "p-", region "us" and
	 * SUFFIX "-x" give "p-us-x"; a missing part adds "".
	 */
	public static String  getParentCatalog()
	{
		String parent = "";
		parent = getProperty(PARENT);
		parent += getRegion();
		parent += getProperty(SUFFIX);
		return parent;
	}

	public static String  getCatalog()
	{
		String cat = "";
		cat = getProperty(CAT);
		cat += getRegion();
		cat += getProperty(SUFFIX);
		return cat;
	}

	public static String getRegion() { return getProperty(REGION); }

	// Edition is the locale used for this app (ie: en-us, en-uk, etc.
	public static String getEdition() {
		// Reading the edition can write it. When it is empty, a locale-based value is saved
		// through setEdition, so isEditionSet reads true from then on, and this path needs the
		// application context.
		String strEdition = getProperty(EDITION);
		// Edition CAN be manually generated by the user, so, if it's empty, generate it based
		// on the current locale settings.
		if ( strEdition.length() == 0)
		{
			Locale l = Locale.getDefault();
			// For example, language "fr" and country "ca" give "fr-CA"; a locale with no country
			// gives "fr-".
			strEdition = l.getLanguage().toLowerCase() + "-" + l.getCountry().toUpperCase();
			setEdition(strEdition);
		}
		return strEdition;
	}

	public static String getLanguage()
	{
		// Returns the text before the first dash, so "en-US" gives "en". Region editions such as
		// "uk" have no dash and come back whole.
		String strLang = getEdition();
		int iDash = strLang.indexOf('-');
		if ( iDash != -1 )
			strLang = strLang.substring(0, iDash);
		return strLang;
	}

	// Set the global edition,
	public static void setEdition(String oEditionString)
	{
		// Dereferences mAppContext, so the application context must be set first. It persists the
		// value before updating the property.
		Diagnostics.d(TAG, "setEdition - " + oEditionString);
		// Grab the settings
		SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		//  Grab the settings editor to save the preferences
	  SharedPreferences.Editor editor = settings.edit();

	  editor.putString(EDITION, oEditionString);

	  editor.commit();

	  SetProperty(EDITION, oEditionString);
	}


	public static boolean isEditionSet()
	{
		String strEdition = getProperty(EDITION);
		return (strEdition.length() !=  0);
	}

	/**
	 * True only when the editions came from the XML resource and there is more than one of them.
	 */
	public static boolean supportsEditions() { return !bContainsRegions && (config_editions.size() > 1); }
	public static int getEditionSelectionCount() { return config_editions.size(); }
	public static Edition getEditionSelection(int i) { return config_editions.get(i); }

	/**
	 * Linear search with an exact string compare, returning null when nothing matches. For
	 * example, a default "en-US" finds no edition whose locale is "en-us".
	 */
	public static Edition getCurrentEdition() {
		String strLocale = getEdition();
		//  We have to find the matching edition in the config
		Edition oEdition = null;
		int nCount = config_editions.size();
		for (int i = 0; i < nCount; i++)
		{
			oEdition = config_editions.get(i);
			if (oEdition.locale.equals(strLocale))
				break;
			// Reset after each miss so that a loop ending without a match returns null rather than
			// the last edition it checked.
			oEdition = null;
		}
		return oEdition;
	}

	public static String getShortUrlHost() { return getProperty(short_url_host); }

	public static boolean categoryImagesEnabled() {
		// These keys are compared with "true", not "1".
		return getProperty("mpp-categoryimages").equals("true");
	}

	public static boolean supportInlineImages() {
		return getProperty("mpp-img-inline").equals("true");
	}

	public static boolean supportWebView() {
		return getProperty("mpp-support-webview").equals("true");
	}

	// shows single feeds if this property is set to 1
	public static boolean getBrowseSingleFeedFlag()
	{
		return getProperty(browse_singleFeedFlag).equals("1");
	}


	public static boolean accountRecreate() {
		return getProperty("mpp-accountrecreate").equals("true");
	}

	public static boolean ads_articles_show() { return getProperty(ads_articles_show).equals("1"); }
	public static boolean ads_articles_show_top() { return getProperty(ads_articles_show_top).equals("1"); }
	public static boolean ads_articles_show_bottom() { return getProperty(ads_articles_show_bottom).equals("1"); }
	public static boolean ads_description_show() { return getProperty(ads_description_show).equals("1"); }
	public static boolean ads_fullstory_show() { return getProperty(ads_fullstory_show).equals("1"); }
	public static boolean ads_show_top() { return getProperty(ads_show_top).equals("1"); }
	public static boolean ads_show_top_fixed() { return getProperty(ads_show_top_fixed).equals("1"); }
	public static boolean ads_show_bottom() { return getProperty(ads_show_bottom).equals("1"); }
	public static boolean ads_show_close_button_detail() { return getProperty(ads_show_close_button_detail).equals("1"); }
	public static boolean ads_show_close_button_list() { return getProperty(ads_show_close_button_list).equals("1"); }
	/**
	 * The numeric ad settings go through Utils.ParseInteger on the raw property text.
	 */
	public static int ads_articles_show_every() { return Utils.ParseInteger(getProperty(ads_articles_show_every)); }
	public static int ads_articles_show_offset() { return Utils.ParseInteger(getProperty(ads_articles_show_offset)); }
	public static int ads_articles_show_max() { return Utils.ParseInteger(getProperty(ads_articles_show_max)); }
	public static int ads_expiration_interval() { return Utils.ParseInteger(getProperty(ads_expiration_interval)); }
	public static boolean ads_send_location() { return getProperty(ads_send_location).equals("1"); }
	public static String  ads_brand_keywords() { return getProperty(ads_brand_keywords); }
	public static int splash_screen_wait() { return Utils.ParseInteger(getProperty(splash_screen_wait)); }
	public static int thumb_image_size() { return Utils.ParseInteger(getProperty(thumb_image_size)); }
	public static int cache_monitor_limit() { return Utils.ParseInteger(getProperty(cache_monitor_limit)); }
	public static boolean bypass_imageserver(){ return getProperty(bypass_imageserver).equals("1"); }
	public static boolean initialcall_send_noitems() { return getProperty(initialcall_send_noitems).equals("1"); }
	public static boolean show_background_sportscontent() { return getProperty(show_background_sportscontent).equals("1"); }
	public static String watch_live_packagename() { return getProperty(watch_live_packagename); }
	public static int page_indicator_padding() { return Utils.ParseInteger(getProperty(page_indicator_padding)); }

	/**
	 * An empty or missing value defaults to layout 4; any other text is parsed as given.
	 */
	public static int navigator_layout() {
		String strLayout = getProperty(navigator_layout);
		if (strLayout.equals(""))
		{
			strLayout = "4";
		}
		return Utils.ParseInteger(strLayout);
	}

	public static int itemsviewer_layout() {
		return Utils.ParseInteger(getProperty(news_items_layout));
	}

	public static int detailviewer_layout() {
		return Utils.ParseInteger(getProperty(story_detail_layout));
	}

	// wap store properties
	public static boolean isWapStoreEnabled()  { return getProperty("wapStoreMenuLink.enabled").equals("1"); }
	public static boolean isWapStoreSendPhone()  { return getProperty("wapStoreMenuLink.passPhone").equals("1"); }
	public static String getWapStoreUrl() { return getProperty("wapStoreMenuLink.url"); }
	public static String getWapStoreRFId() { return getProperty("wapStoreMenuLink.param-r_id"); }
	public static int max_items_per_folder() { return Utils.ParseInteger(getProperty(max_items_per_folder)); }
	public static boolean show_timestamp_headlines() { return getProperty(show_timestamp_headlines).equals("1"); }


	// Article Links
	public static boolean articleLinksEnabled() { return !getProperty(NO_LINKS).equals("1"); }

	// Article Date Groups
	public static boolean articleDateGroupsEnabled() { return !getProperty(NO_ARTICLE_DATE_GROUPS).equals("1"); }

	// Share Article
	public static boolean shareEnabled()
	{
		// True unless all four sharing channels are switched off.
		return (emailEnabled() || faceBookEnabled() || twitterEnabled() || deliciousEnabled());
	}
	public static boolean emailEnabled() { return !getProperty(NO_SEND).equals("1"); }
	public static boolean faceBookEnabled() { return !getProperty(NO_FACEBOOK).equals("1"); }
	public static boolean externalBrowserEnabled() { return !getProperty(NO_EXTERNAL_BROWSER).equals("1"); }
	public static boolean isFullStorySupported() { return !getProperty(NO_FULLSTORY_BRANDED_CONTENT).equals("1");}
	public static boolean isFullStoryButtonSupported() { return !getProperty(NO_FULLSTORY_BUTTON).equals("1");}
	public static boolean twitterEnabled() { return !getProperty(NO_TWITTER).equals("1"); }
	public static boolean deliciousEnabled() { return !getProperty(NO_DELICIOUS).equals("1"); }

	// User Registration
	public static boolean userRegistrationEnabled() { return (getProperty(userRegistration_enabled).equals("1")); }
	public static boolean userRegistrationEnabledInSettings() { return (getProperty(userRegistration_enabledInSettings).equals("1")); }
	public static boolean userRegistrationEnableTrials() { return (getProperty(userRegistration_enableTrials).equals("1")); }
	public static boolean userRegistrationEnableLostPassword() { return (getProperty(userRegistration_enableLostPassword).equals("1")); }
	public static String userRegistrationLostPasswordURL() { return getProperty(userRegistration_lostPasswordURL); }
	public static String userRegistrationSubscribeURL() { return getProperty(userRegistration_subscribeURL); }
	public static boolean userRegistrationEnableItemSubscribeControlTop() { return (getProperty(userRegistration_enableItemSubscribeControlTop).equals("1")); }
	public static boolean userRegistrationEnableItemSubscribeControlBottom() { return (getProperty(userRegistration_enableItemSubscribeControlBottom).equals("1")); }

	/**
	 * Cached after the first non-empty result and skipped when there is no context; an empty
	 * operator name is looked up again on each call.
	 */
	public static String getOperatorName()
	{
		if (((mOperatorName == null) || (mOperatorName.length()==0)) && mAppContext != null)
		{
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			mOperatorName = tMgr.getNetworkOperatorName();
		}
		return mOperatorName;
	}

	public static String getDeviceID()
	{
		// A null from the platform becomes a fixed string of zeros, so callers never see null and
		// the lookup is not repeated.
		if (((mDeviceId == null) || (mDeviceId.length() == 0)) && mAppContext != null)
		{
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			mDeviceId = tMgr.getDeviceId();

			if (mDeviceId == null)
			{
				mDeviceId = "000000000000000";
			}
		}
		return mDeviceId;
	}
	
	public static String getOEMInfo()
	{
		if (mOEMInfo == null)
		{
			// Spaces in the model become '+'; for example, model "Abc 12" gives "palmos-Abc+12".
			mOEMInfo = "palmos-" + Build.MODEL.replace(' ', '+');
		}
		
		return mOEMInfo;
	}
	

	public static String getPhoneNumber()
	{
		// An empty result is logged as a warning, and the lookup is retried on the next call.
		if (((mPhoneNumber == null) || (mPhoneNumber.length()==0)) && mAppContext != null)
		{
			TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
			mPhoneNumber = tMgr.getLine1Number();

			if (mPhoneNumber == null || mPhoneNumber.length() == 0)
			{
				Diagnostics.w(TAG, "No phone number available.");
				mPhoneNumber = "";
			}
		}
		return mPhoneNumber;
	}

	/**
	 * Takes the part after the dash, so "en-US" gives "US". When there is no dash or the dash is
	 * last (as in "uk" or "fr-"), it reads a property named by the whole edition string and, if
	 * that is empty, falls back to the network country ISO. Without a context the edition string
	 * itself is returned.
	 */
	public static String getCountry()
	{
		String strCountry = getEdition();

		int iDash = strCountry.indexOf('-');
		if ( iDash != -1 && iDash != (strCountry.length() - 1) )
		{
			strCountry = strCountry.substring(iDash + 1);
		}
		else
		{
			if(mAppContext != null)
			{
				TelephonyManager tMgr = (TelephonyManager)mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
				strCountry = Configuration.getProperty(strCountry);

				if (strCountry.equals(""))
				{
					strCountry = tMgr.getNetworkCountryIso();
				}
			}
		}
		return strCountry;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode()
	{
		int nVersionCode = 0;
		try
		{
			Context context = getApplicationContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			nVersionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return nVersionCode;
	}

	/**
	 * Combines the package version name and the svn-revision property. For example, "2.1" and
	 * "345" give "2.1.345", and a missing revision gives "2.1.". A failed lookup returns "".
	 */
	public static String getVersionName()
	{
		StringBuilder s = new StringBuilder();
		try
		{
			Context context = getApplicationContext();
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			s.append(info.versionName);
			s.append(".");
			String strSVNRevision = Configuration.getProperty(svn_revision);
			if ( strSVNRevision != null )
				s.append(Configuration.getProperty(svn_revision));
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return s.toString();
	}

	/**
	 * Builds the edition list from each edition tag in the editions resource, reading attributes
	 * by position (0 as locale, 1 as label) whatever their names, and dropping entries where
	 * either one is empty. If none are found, it falls back to the regions property.
	 */
	private static void InitializeEditions()
	{
		Context oContext = getApplicationContext();

		if (oContext != null)
		{
			try
			{
				// The list is created fresh here, so a repeat call replaces the earlier entries
				// instead of adding to them.
				config_editions = new ArrayList<Edition>();

				XmlResourceParser parser;
				parser = oContext.getResources().getXml(R.xml.editions);
				if (parser != null)
				{
					while( parser.getEventType() != XmlPullParser.END_DOCUMENT)
					{
						if (parser.getEventType() == XmlPullParser.START_TAG)
						{
							if (parser.getName().equals("edition"))
							{
								Edition edition = new Edition();
								edition.locale = parser.getAttributeValue(0);
								edition.Label = parser.getAttributeValue(1);

								if ( (edition.locale.length() != 0) && (edition.Label.length() != 0) )
								{
									config_editions.add(edition);
									Diagnostics.d(TAG, edition.toString());
								}
							}
						}
						// Moves on one parse event; the END_DOCUMENT check at the top of the loop
						// ends the walk.
						parser.next();
					}
					parser.close();
				}

				// if no editions were found in the resource file try the properties

				if (config_editions.size() == 0)
				{
					// For example, regions "us,fr,uk" produces United States and United Kingdom,
					// and "fr" is skipped. bContainsRegions becomes true as soon as this branch
					// runs, even if no region is recognised; an empty value splits into a single
					// "", which is ignored.
					String[] aregions = getProperty(regions).split(",");
					if ( (aregions != null) && (aregions.length > 0))
					{
						bContainsRegions = true;

						for (String region : aregions)
						{
							if (region.equals("us"))
							{
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "United States";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if (region.equals("uk"))
							{
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "United Kingdom";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
							else if (region.equals("india"))
							{
								Edition edition = new Edition();
								edition.locale = region;
								edition.Label = "India";
								config_editions.add(edition);
								Diagnostics.d(TAG, edition.toString());
							}
						}
					}
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}

	}

	/**
	 * Copies each property tag into the map, with attribute 0 as the name and attribute 1 as the
	 * value, read by position. The map is not cleared, so a repeat run overwrites any runtime
	 * value that the XML also defines, and later duplicates in the XML win. On a parse error the
	 * properties read before it are kept.
	 */
	public static void InitializeProperties()
	{
		Context oContext = getApplicationContext();

		if (oContext != null)
		{
			try
			{
				XmlResourceParser parser;
				parser = oContext.getResources().getXml(R.xml.properties);
				if (parser != null)
				{
					while( parser.getEventType() != XmlPullParser.END_DOCUMENT)
					{
						if (parser.getEventType() == XmlPullParser.START_TAG)
						{
							if (parser.getName().equals("property"))
							{
								String name = parser.getAttributeValue(0);
								String val = parser.getAttributeValue(1);
								SetProperty(name, val);
							}
						}
						parser.next();
					}
					parser.close();
				}
			}
			catch (XmlPullParserException e)
			{
				Diagnostics.e(TAG, e);
			}
			catch (IOException e)
			{
				Diagnostics.e(TAG, e);
			}
		}
	}


	/**
	 * Formats each entry as key, newline, "=", value, then a blank line; for example, debug set to
	 * 1 gives "debug\n=1\n\n". Entries come in HashMap iteration order, which is unspecified, and
	 * null values are skipped.
	 */
	public static String getPropertyList()
	{
		StringBuilder result = new StringBuilder("");

		if(config_properties != null)
		{
			Set<String> keys = config_properties.keySet();

			Iterator<String> itr = keys.iterator();

			while(itr.hasNext())
			{
				String key = itr.next();
				String value = config_properties.get(key);
				if(value != null)
				{
					result.append(key);
					result.append("\n");
					result.append("=");
					result.append(value);
					result.append("\n");
					result.append("\n");
				}
			}
		}
		return result.toString();
	}

	/**
	 * Returns the map's live key set rather than a copy, or null before any property has been set.
	 */
	public static Set<String> getPropertySet()
	{
		Set<String> resultSet = null;
		if(config_properties != null)
		{
			resultSet = config_properties.keySet();
		}
		return resultSet;
	}

	/**
	 * Returns "" for a missing key and loads the properties on first use. If loading finds no
	 * context, the map stays null and every call tries again.
	 */
	public static String getProperty(String oProperty)
	{
		String oPropertyValue = "";
		// Try to retrieve config properties if their null
		if ( config_properties == null )
		{
			InitializeProperties();
		}

		// Now return the read value
		if ( config_properties != null )
		{
			if (config_properties.containsKey(oProperty))
				oPropertyValue = (config_properties.get(oProperty));
		}

		return oPropertyValue;
	}

	/**
	 * Creates the map on first use and overwrites any existing value. A stored null makes
	 * getProperty return null for that key.
	 */
	public static void SetProperty(String oProperty, String oValue)
	{
		// Create the property map on first use
		if ( config_properties == null )
			config_properties = new HashMap<String, String>();

		config_properties.put(oProperty, oValue);

	}

	/**
	 * True only for MEDIA_MOUNTED, so a read-only mount counts as false.
	 */
	public static boolean getSDCardStatus()
	{
		boolean bResult = false;
		String status = android.os.Environment.getExternalStorageState();
		if (status.equals(android.os.Environment.MEDIA_MOUNTED))
		{
			bResult = true;
		}
		return bResult;
	}

	public static String getSDCardRoot()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Compared with "true", not "1".
	 */
	public static boolean isMyFeedsEnabled()
	{
		return getProperty(ADDFEEDS).equals("true");
	}

	/**
	 * Cached in preferences under "user_agent". The first time, it creates a WebView to read its
	 * default agent string and saves that, and later calls read the saved copy. Any exception is
	 * logged, "" is returned, and the next call tries again. With no context the result is "".
	 */
	public static String getUserAgent()
	{
		String strAgent = "";

		 if (mAppContext != null)
		 {
				// Grab the settings
				SharedPreferences settings = mAppContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				strAgent = settings.getString("user_agent", strAgent);
				if (strAgent.length() == 0)
				{
					try
					{
						// Get the user agent
						WebView wapWV = new WebView(Configuration.getApplicationContext());
						strAgent = wapWV.getSettings().getUserAgentString();

						//  Now save it to the settings
						SharedPreferences.Editor editor = settings.edit();

						editor.putString("user_agent", strAgent);

						editor.commit();
					}
					catch (Exception ex)
					{
						Diagnostics.e(TAG, ex);
					}
				}
		 }

		 return strAgent;
	}
	
	public static boolean getDebugBuild()
	{
		// Reads the same "debug" key as the debug constant and needs the exact value "1".
		return getProperty("debug").equals("1");
	}

}
