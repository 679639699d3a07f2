/*
 * Static helpers used across the app, holding no state of their own. Parsers turn bad input into
 * defaults (0, a given default, MinimumDate) instead of throwing. Date tests and formats use the
 * device's default time zone and locale. addParam builds the query for showHelp, and
 * getCategoryResource backs both art lookups. The mail actions share sendMail and deviceInfo,
 * which take names and addresses from Configuration and AppSettings.
 */
package com.handmark.mpp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.handmark.mpp.ShareActivity;
import com.handmark.mpp.SimpleWebActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppServerBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared helpers: number and date parsing and formatting, request parameters, category art,
 * position dots, and the mail, share, rate and help actions of the menus.
 */
public class Utils {

	private static final String TAG = "mpp:Utils";

	/**
	 * The epoch; ParseTimestamp returns this instead of null, so callers test for it by
	 * comparison.
	 */
	public static final Date MinimumDate = new Date(0);

	/** 9999-12-31, later than any story or event. */
	public static final Date MaximumDate = new Date(253402300799000L);

	/**
	 * Configuration property keys holding the feedback and support mail addresses.
	 */
	private static final String FEEDBACK_EMAIL = "feedback_email";
	private static final String SUPPORT_EMAIL = "support_email";
	private static final String NEW_LINE = "\n";

	/**
	 * Pixels for a size in dp. Static initialisers call this before any context exists, so a null
	 * context uses the system metrics.
	 */
	public static int getPixels(Context context, int dp) {
		Resources res = (context != null) ? context.getResources() : Resources.getSystem();
		// Adding 0.5 before the cast rounds to nearest: 8 dp at a density of 1.33 is 10.64, which
		// gives 11 rather than 10.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()) + 0.5f);
	}

	public static int ParseInteger(String value) {
		return ParseInteger(value, 0);
	}

	public static int ParseInteger(String value, int dflt) {
		if (value == null)
			return dflt;
		try {
			// Surrounding spaces are trimmed, so " 12 " gives 12; "12.5", "" and values beyond int
			// range such as "3000000000" throw and give dflt.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public static long ParseLong(String value) {
		if (value == null)
			return 0;
		try {
			// Same rules as ParseInteger, with 0 on null or unparsable input.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static float ParseFloat(String value) {
		if (value == null)
			return 0;
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Order matters: SimpleDateFormat.parse accepts a match at the start of the text and ignores
	 * the rest. So forms with a zone come before the same forms without one, and fuller forms come
	 * before shorter ones; otherwise "20110911T130000+0000" could match "yyyyMMdd" and lose its
	 * time and zone.
	 */
	private static final String[] TIMESTAMP_FORMATS = { "yyyyMMdd'T'HHmmssZ", "yyyyMMdd'T'HHmmss",
			"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm",
			"yyyyMMdd", "yyyy-MM-dd", "EEE, dd MMM yyyy HH:mm:ss Z" };

	/**
	 * SportsML date-times ("20110911T130000-0400", "2011-09-11T13:00:00-04:00", or a date alone).
	 * A value that does not parse gives MinimumDate, never null.
	 */
	public static Date ParseTimestamp(String value) {
		if (value == null || value.length() == 0)
			return MinimumDate;
		String str = value.trim();
		// "Z" and "+hh:mm" zones become "+0000" and "+hhmm" for the Z pattern
		if (str.endsWith("Z"))
			str = str.substring(0, str.length() - 1) + "+0000";
		else if (str.length() > 6 && str.charAt(str.length() - 3) == ':'
				&& (str.charAt(str.length() - 6) == '+' || str.charAt(str.length() - 6) == '-'))
			str = str.substring(0, str.length() - 3) + str.substring(str.length() - 2);

		// E.g. "2011-09-11T13:00:00-04:00" becomes "2011-09-11T13:00:00-0400", fails the two
		// compact forms and parses with "yyyy-MM-dd'T'HH:mm:ssZ".
		for (String pattern : TIMESTAMP_FORMATS) {
			// Locale.US reads the day and month names of the last form in English whatever the
			// device language; forms without a zone read the time in the device's default zone.
			SimpleDateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
			// Strict parsing rejects out-of-range fields, such as month 13, instead of rolling
			// them into the next year, so a mismatched form fails and the next one is tried.
			fmt.setLenient(false);
			try {
				return fmt.parse(str);
			} catch (ParseException e) {
				// try the next form
			}
		}
		// Warnings are logged whether or not diagnostics are on.
		Diagnostics.w(TAG, "ParseTimestamp failed: " + value);
		return MinimumDate;
	}

	private static Calendar calendar(Date date) {
		// Uses the default zone and locale, so days and months are those of the device.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return cal;
	}

	public static boolean isSameDay(Date date1, Date date2) {
		Calendar cal1 = calendar(date1);
		Calendar cal2 = calendar(date2);
		// Compares year plus day of year: 23:30 and 00:30 of the next day differ, and the same day
		// in different years never matches.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isSameMonth(Date date1, Date date2) {
		Calendar cal1 = calendar(date1);
		Calendar cal2 = calendar(date2);
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
	}

	public static boolean isToday(Date date) {
		return isSameDay(date, new Date());
	}

	public static boolean isThisMonth(Date date) {
		return isSameMonth(date, new Date());
	}

	/**
	 * True for a date on a day before today.
	 */
	public static boolean isDayPast(Date date) {
		Calendar today = calendar(new Date());
		// Clearing the time gives midnight at the start of today, so any time earlier today gives
		// false and 23:59 yesterday gives true.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return date.before(today.getTime());
	}

	public static String formatTime(Context context, Date date) {
		if (context != null)
			return android.text.format.DateFormat.getTimeFormat(context).format(date);
		return java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date);
	}

	public static String formatDateLong(Context context, Date date) {
		if (context != null)
			return android.text.format.DateFormat.getLongDateFormat(context).format(date);
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG).format(date);
	}

	/**
	 * The day heading of a list, e.g. "Monday, March 7".
	 */
	public static String formatDateSeparator(Context context, Date date) {
		return new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault()).format(date);
	}

	/**
	 * The month heading of a list, e.g. "March 2011".
	 */
	public static String formatDateSeparatorByMonth(Context context, Date date) {
		return new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(date);
	}

	/**
	 * Age of a timestamp, e.g. "5 minutes ago"; a day or older gives the date.
	 */
	public static String formatTimeSince(Context context, long now, long ts) {
		// Integer division floors each step: 119 seconds is 1 minute and 119 minutes is 1 hour; a
		// timestamp in the future gives a negative count and so "just now".
		long minutes = (now - ts) / 60000L;
		if (minutes < 1)
			return "just now";
		if (minutes < 60)
			return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
		long hours = minutes / 60;
		if (hours < 24)
			return hours + (hours == 1 ? " hour ago" : " hours ago");
		return formatDateSeparator(context, new Date(ts));
	}

	/**
	 * Short form of formatTimeSince, e.g. "5m", "3h", "2d".
	 */
	public static String formatTimeSinceAbbreviated(Context context, long now, long ts) {
		long minutes = (now - ts) / 60000L;
		if (minutes < 1)
			return "now";
		if (minutes < 60)
			return minutes + "m";
		long hours = minutes / 60;
		if (hours < 24)
			return hours + "h";
		// Whole days, floored: 50 hours gives "2d".
		return (hours / 24) + "d";
	}

	/**
	 * "1H"/"2H" for games in halves, "Q1".."Q4" otherwise; periods after regulation are overtime.
	 */
	public static String formatPeriodShort(Context context, String period, int eventStyle) {
		int value = ParseInteger(period);
		// Games in halves have 2 regulation periods and others 4, e.g. "3" is overtime in halves
		// but "Q3" in quarters.
		int regulation = (eventStyle == SportsEvent.EVENT_HALFPERIODS) ? 2 : 4;
		if (value > regulation)
			return context.getString(R.string.sports_ot);
		// Text that is not a positive integer, such as "F", is shown as given; null gives "".
		if (value <= 0)
			return (period == null) ? "" : period;
		return (eventStyle == SportsEvent.EVENT_HALFPERIODS) ? (value + "H") : ("Q" + value);
	}

	/**
	 * The offset of the device's time zone from UTC in minutes, e.g. "-300" for New York in winter.
	 */
	public static String getTimezoneOffset() {
		// getOffset at the current instant includes daylight saving; a +5:30 zone gives "330".
		return Integer.toString(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
	}

	/**
	 * Appends "&param=value" with the value URL-encoded, as MppServerBase.addParam does; the
	 * first parameter of a URL with no query begins with "?".
	 */
	public static void addParam(StringBuilder sb, String param, String value) {
		// A "?" anywhere in the builder means a query already exists, and values are URL-encoded,
		// so no earlier value adds one. E.g. a url ending "/help" gets "?id=g12", and a second
		// parameter gets "&". A null value sends an empty value, and the parameter name is not
		// encoded.
		sb.append(sb.indexOf("?") == -1 ? "?" : "&").append(param).append("=");
		try {
			sb.append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this branch is not expected to run; if it
			// did, the parameter would be left without a value.
			Diagnostics.e(TAG, e);
		}
	}

	/**
	 * MD5 of the value in lower-case hex, so an id can be sent without sending the id itself.
	 */
	public static String hashUnique(String value) {
		if (value == null)
			value = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The 16 digest bytes become 32 hex characters; & 0xff makes each byte 0 to 255 so it
			// prints as exactly two digits.
			byte[] digest = md.digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
			// If MD5 or UTF-8 were unavailable, the shorter hex of String.hashCode is returned, so
			// callers then get a differently formed value.
			return Integer.toHexString(value.hashCode());
		}
	}

	/**
	 * A folder's or feed's own art: the drawable named "cat_" plus its lower-case id (e.g.
	 * "cat_g12"), with "_thumb" for thumbnails. 0 when the app has none.
	 */
	private static int getCategoryResource(Context context, String id, boolean thumb) {
		if (context == null || id == null || id.length() == 0)
			return 0;
		// Locale.US lower-casing keeps names the same whatever the device language, e.g. "G12"
		// with thumb gives "cat_g12_thumb".
		String name = "cat_" + id.toLowerCase(Locale.US) + (thumb ? "_thumb" : "");
		// getIdentifier returns 0 when the package has no drawable of that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * Null when the folder or feed has no art of its own.
	 */
	public static Drawable getDrawableFromCategory(Context context, String id, boolean thumb) {
		int resId = getCategoryResource(context, id, thumb);
		return (resId != 0) ? context.getResources().getDrawable(resId) : null;
	}

	/**
	 * The folder's or feed's art, or the plain thumbnail when it has none.
	 */
	public static int getDrawableResource(Context context, String id, boolean thumb) {
		int resId = getCategoryResource(context, id, thumb);
		return (resId != 0) ? resId : R.drawable.thumb;
	}

	/**
	 * Fills the layout with one dot per position, the current one larger and brighter.
	 */
	public static void setProgressBar(LinearLayout layout, int pos, int count, Context context) {
		// Clearing first lets repeated calls replace the dots. A count of 0 leaves an empty but
		// visible layout, and a pos outside 0..count-1 highlights no dot.
		layout.removeAllViews();
		layout.setVisibility(View.VISIBLE);
		int padding = Configuration.page_indicator_padding();
		// A configured padding of 0 or less falls back to 2 dp, which is converted to pixels below
		// and applied on both sides of each dot.
		if (padding <= 0)
			padding = 2;
		padding = getPixels(context, padding);
		for (int i = 0; i < count; i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			// The current dot is 8 dp and white, the others 6 dp and grey.
			int size = getPixels(context, (i == pos) ? 8 : 6);
			dot.setSize(size, size);
			dot.setColor((i == pos) ? 0xFFFFFFFF : 0xFF808080);
			ImageView image = new ImageView(context);
			image.setImageDrawable(dot);
			image.setPadding(padding, 0, padding, 0);
			layout.addView(image);
		}
	}

	public static boolean isNetworkConnected(Context context) {
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, which counts as not
		// connected.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	public static void ShareStory(Context context, Story story) {
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("ShareAction", "share_story");
		intent.putExtra("StoryTitle", story.getTitle());
		String text = story.getStoryText();
		// The body is the story text, a blank line and then the link, or the link alone when the
		// text is empty.
		intent.putExtra("StoryBody", (text.length() > 0) ? text + NEW_LINE + NEW_LINE + story.Link : story.Link);
		Enclosure thumb = story.getThumbnail();
		if (thumb != null)
			intent.putExtra("StoryThumbUrl", thumb.getUrl());
		intent.putExtra("StoryUrl", story.Link);
		context.startActivity(intent);
	}

	public static void ShareApp(Context context) {
		Intent intent = new Intent(context, ShareActivity.class);
		intent.putExtra("ShareAction", "share_app");
		context.startActivity(intent);
	}

	public static void rateApp(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
		activity.startActivity(intent);
	}

	/**
	 * Opens help_url, naming the folder the user is in.
	 */
	public static void showHelp(Context context, String bookmarkId) {
		String url = Configuration.help_url();
		// With no help_url configured the call does nothing.
		if (url.length() == 0)
			return;
		// Only a non-empty bookmark id is added, as the id parameter.
		if (bookmarkId != null && bookmarkId.length() > 0) {
			StringBuilder sb = new StringBuilder(url);
			addParam(sb, "id", bookmarkId);
			url = sb.toString();
		}
		Intent intent = new Intent(context, SimpleWebActivity.class);
		intent.putExtra(ContentUtils.WEBVIEWURL, url);
		context.startActivity(intent);
	}

	/**
	 * Shared footer of the mail bodies: app name and version, account, device model and OS
	 * release, distribution and edition, one per line.
	 */
	private static String deviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(context.getString(R.string.app_name)).append(" ").append(Configuration.getVersionName()).append(NEW_LINE);
		sb.append("account ").append(AppSettings.getInstance().getUser()).append(NEW_LINE);
		sb.append("device ").append(Build.MODEL).append(" (").append(Build.VERSION.RELEASE).append(")").append(NEW_LINE);
		sb.append("dist ").append(Configuration.getDistribution()).append(NEW_LINE);
		sb.append("edition ").append(Configuration.getEdition()).append(NEW_LINE);
		return sb.toString();
	}

	private static void sendMail(Activity activity, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This MIME type asks for apps that handle mail messages.
		intent.setType("message/rfc822");
		// An empty or absent address leaves the recipient for the user to fill in.
		if (to != null && to.length() > 0)
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The chooser is titled with the subject and lets the user pick the mail app.
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	public static void SendFeedBack(Activity activity) {
		// The body opens with two blank lines so the user writes above the device information.
		sendMail(activity, Configuration.getProperty(FEEDBACK_EMAIL), activity.getString(R.string.app_name) + " feedback",
				NEW_LINE + NEW_LINE + deviceInfo(activity));
	}

	public static void SendContactSupport(Activity activity) {
		sendMail(activity, Configuration.getProperty(SUPPORT_EMAIL), activity.getString(R.string.app_name) + " support",
				NEW_LINE + NEW_LINE + deviceInfo(activity));
	}

	public static void SendUserGeneratedContent(Activity activity) {
		// The tip address comes from AppSettings rather than Configuration, and the body starts
		// empty.
		sendMail(activity, AppSettings.getInstance().getUserGeneratedContentEmail(),
				activity.getString(R.string.app_name) + " news tip", "");
	}

	public static void SendUsage(Activity activity) {
		// The body is the device information, then MppServerBase's session usage summary and its
		// detail.
		sendMail(activity, Configuration.getProperty(SUPPORT_EMAIL), activity.getString(R.string.app_name) + " data usage",
				deviceInfo(activity) + NEW_LINE + MppServerBase.getSessionUsage() + NEW_LINE
						+ MppServerBase.getSessionUsageDetailed());
	}

	/**
	 * Reports a fault in a story to support, naming the story.
	 */
	public static void SendReport(Activity activity, Story story) {
		StringBuilder body = new StringBuilder();
		body.append(NEW_LINE).append(NEW_LINE);
		// E.g. "story 42 (g12/f3)": the story id, then its bookmark and feed.
		body.append("story ").append(story.Id).append(" (").append(story.Bookmark).append("/").append(story.Feed).append(")").append(NEW_LINE);
		body.append(story.getTitle()).append(NEW_LINE);
		body.append(story.Link).append(NEW_LINE).append(NEW_LINE);
		body.append(deviceInfo(activity));
		sendMail(activity, Configuration.getProperty(SUPPORT_EMAIL), activity.getString(R.string.app_name) + " story error report",
				body.toString());
	}
}
