/*
 * Reports affiliate click and app activation events to a tracker by building a GET URL from
 * product, referrer, event and device id parameters. trackClick opens that URL in a viewer
 * activity when a follow URL is given; otherwise it sends the URL on a background thread.
 * activateApp sends its event until one request succeeds, and it records that success in private
 * shared preferences. Both methods return before any network reply arrives.
 */
package com.handmark.affiliates;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class hmlib 
{
	private static final String GENERIC_STORE_ID = "9999";
	private static final String AND = "&";
	private static final String EQUALS = "=";
	private static final String PREFS_NAME = "hmrk_app_settings";
	private static final String ACTIVATE_STATUS = "activate_status";
	private static final String event = "event";
	private static final String product = "product";
	private static final String referrer = "referrer";
	private static final String user = "user";
	private static final String follow = "follow_url";	
	private static final String click = "store_click";
	private static final String activate = "activate";
	private static final String sEndpoint = "http://inapp.affiliate-tracker.example/tracker?";

	/**
	 * Appends '&param=value' with the value URL-encoded; a null value leaves 'param=' empty. The
	 * first call follows the endpoint's '?', giving 'tracker?&product=...'.
	 */
	private static void addParam(StringBuilder sb, String param, String value)
	{
		sb.append(AND);
		sb.append(param);
		sb.append(EQUALS);
		if(value != null)
			sb.append(URLEncoder.encode(value));	
	}
	// fire and forget
	public static void trackClick(final Context context, final String prodName, String refID, String follow_url)
	{		
		final TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  

		final StringBuilder sbUrl = new StringBuilder();

		sbUrl.append(sEndpoint);	

		// A null or empty referrer falls back to the generic store id.
		if(refID == null || (refID != null && refID.length() == 0))
			refID = GENERIC_STORE_ID;	

		if(follow_url != null)
		{
			// Rewrites a wap scheme to http before it is encoded into the follow_url parameter.
			follow_url = follow_url.replace("wap://", "http://");
		}

		addParam(sbUrl, product, prodName);
		addParam(sbUrl, referrer, refID);
		addParam(sbUrl, event, click);
		addParam(sbUrl, user, tMgr.getDeviceId());
		addParam(sbUrl, follow, follow_url);	

		// With a follow URL, the tracker URL goes to an ACTION_VIEW intent; otherwise a bare GET
		// runs on its own thread, and its response is not checked.
		if(follow_url != null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			intent.setData(Uri.parse(sbUrl.toString()));
			
			context.startActivity(intent);
		}
		else
		{					
			MppServerBase ps = new MppServerBase(sbUrl.toString(), null);

			(new Thread(ps)).start();
		}
	}
	// fire and forget
	public static void activateApp(final Context context, final String prodName, String refID)
	{			
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);		

		boolean status = settings.getBoolean(ACTIVATE_STATUS, false);

		// The flag is set only after a 200 reply, so a failed or unanswered activation is sent
		// again on the next call.
		if(!status)
		{
			final TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  

			if(refID == null || (refID != null && refID.length() == 0))
				refID = GENERIC_STORE_ID;			

			final StringBuilder sbUrl = new StringBuilder();

			sbUrl.append(sEndpoint);			

			addParam(sbUrl, product, prodName);
			addParam(sbUrl, referrer, refID);
			addParam(sbUrl, event, activate);	
			addParam(sbUrl, user, tMgr.getDeviceId());

			(new Thread(new Runnable()
			{

				public void run() 
				{
					// ps.run() executes synchronously on this worker thread, so the response code
					// can be read right after it returns.
					MppServerBase ps = new MppServerBase(sbUrl.toString(), null);

					ps.run();

					if(ps.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						SharedPreferences.Editor editor = settings.edit();

						editor.putBoolean(ACTIVATE_STATUS, true);

						editor.commit();  

					}
				}
			})).start();
		}
	}

}
