/*
 * Queues advertisement fetches for placements and runs them on two long-lived background threads,
 * one for ad metadata and one for ad images. getInstance creates the single cache and starts both
 * workers; getNextAd builds an AdvertisingItem whose provider comes from the placement's bookmark
 * or from the app-wide setting. For the mpp provider, setAdView pushes the item onto the media
 * queue. The media worker fetches its metadata and, when there is an http image URL, pushes it
 * onto the image queue, whose worker downloads the bytes and notifies the item's listener.
 * Impression, audit and click reports are sent from the item itself, impressions on a new thread.
 */
package com.handmark.mpp.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.admarvel.android.ads.AdMarvelView;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppAdvertisement;
import com.handmark.mpp.server.MppServerBase;

import java.io.EOFException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AdvertisingCache
{
	private static final String TAG = "mpp:AdvertisingCache";
	private static final String MPP = "mpp";
	private static final String ADMARVEL = "admarvel";
	private static final String ADMOB = "admob";
	private static final String NONE = "none";
	
    private static final String provider_param  = "provider:";
    private static final String siteid_param    = "site:";
    private static final String partnerid_param = "partnerid:";
	
	/**
	 * Monitors the workers wait on; each worker holds its monitor for its whole loop except while
	 * waiting, so a push's notify can only run while that worker waits.
	 */
	private static Object csMediaThread = new Object();
	private static Object csImageThread = new Object();
	
	/**
	 * Set by the first getInstance call; items reach the queues through it, so getInstance must
	 * have run before any item pushes a request.
	 */
	private static AdvertisingCache mInstance = null;
	
	// A worker's isEmpty() check takes the same lock as a push, so it sees a request pushed while
	// it cleared its busy flag, whose notify that push then skipped.
	private final List<AdvertisingItem> mMediaRequests = Collections.synchronizedList(new ArrayList<AdvertisingItem>());
	/**
	 * Holds at most one item, since pushImageRequest clears it before adding.
	 */
	private final List<AdvertisingItem> mImageRequests = Collections.synchronizedList(new ArrayList<AdvertisingItem>());
	
	private Thread mMediaThread = null;
	/**
	 * True while the media worker drains its queue; a push skips the notify then, since the drain
	 * loop will pop the new item.
	 */
	private boolean mMediaBusy = false;
	
	private Thread mImageThread = null;
	private boolean mImageBusy = false;

	public interface AdvertisingItemReadyListener
	{
		public void onAdvertisingItemReady(AdvertisingItem ad);
	}

	/**
	 * Tracks one placement's ad through its fetch states (AdState 0 fetches metadata, 1 downloads
	 * the image), and also serves as the AdMarvel view listener and as the Runnable that sends the
	 * impression and audit reports.
	 */
	public class AdvertisingItem implements Runnable, AdMarvelView.AdMarvelViewListener
	{
		private AdvertisingItemReadyListener mListener = null;
		
		public String PlacementID = "";
		public String AdTab = "";
		public String AdId = "";
		public String AdMediaUrl = "";
		public String AdImageClickUrl = "";
		public String AdText = "";
		public String AdAltText = "";
		
		private String defaultKeywords = "";
		
		private String AdImgSrcUrl = "";
		private int AdImageBytes = 0;
		private View AdView = null;
		private byte[] AdImage = null;
		private int AdState = 0;
		
		private String AdReport = "";
		private String AdAudit = "";
		private boolean bReportedImpression = false;
		private boolean bReportedAudit = false;
		
		/**
		 * Guard against queuing the same item twice; reset sets both false only for mpp, so items
		 * of other providers are never queued by setAdView.
		 */
		private boolean bMediaRequested = true;
		private boolean bImageRequested = true;

		private String AdMethod = "";
		/**
		 * Time of the last fetch or provider event in ms; 0 means never expired and 1 means
		 * expired at once, see isExpired.
		 */
		private long timestamp = 0;
		/**
		 * Lifetime in ms checked by isExpired; a positive TTL from the metadata response replaces
		 * it.
		 */
		private long expiration = Configuration.ads_expiration_interval() * 1000;
		private int mFailures = 0;
		
		public AdvertisingItem(String placementId)
		{
			reset(placementId);
		}
		
	    /**
	     * Handles reporting the view event on another thread.
	     *    stays on this thread until complete
	     */
		@Override
		public void run()
		{
			// The flag is set before the request is sent, so the view is reported at most once per
			// reset.
			if (!bReportedImpression)
			{
				Diagnostics.d(TAG, "Reporting view for ad:" + AdTab);
				bReportedImpression = true;
				MppAdvertisement psAd = new MppAdvertisement(AdReport, 0, AdTab);
				psAd.run();
			}
			
			// now report audit
			if (!AdAudit.equals("") && !bReportedAudit)
			{
				Diagnostics.d(TAG, "Reporting audit for ad:" + AdImgSrcUrl);
				MppServerBase ps = new MppServerBase();
				try
				{
					ps.doRequest(AdAudit, false, null);
				}
				catch (MalformedURLException e)
				{
					Diagnostics.e(TAG, e);	
				}
				catch (IOException e)
				{
					Diagnostics.e(TAG, e);
				}
				// Set even when the request threw, so an audit is never retried.
				bReportedAudit = true;
			}
		}

		public void reset(String placementId)
		{
			clearMembers();
			
			// Default provider; a non-empty ad method on the placement's bookmark overrides it
			// below.
			AdMethod = AppSettings.getInstance().ads_provider();
			
			if (placementId != null && placementId.length() > 0)
			{
				this.PlacementID = placementId;
				
				Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(placementId);
				if (bmark != null)
				{
					this.AdTab = bmark.Label;
					
					// if Bookmark does not have adMethod, we'll use the default
					String bAdMethod = bmark.getAdMethod();
					if (bAdMethod.length() > 0)
					{
						AdMethod = bAdMethod;
					}
					
					this.defaultKeywords = bmark.Label;
				}				
				// Covers a bookmark whose label is null.
				if (AdTab == null)
				{
					AdTab = "";
				}
			}	
			
			// For mpp both request flags start false so setAdView and getAdImageBitmap can queue
			// work, and timestamp 0 keeps the item unexpired until data arrives; any other
			// provider gets flags true and timestamp 1, which isExpired treats as already expired.
			if (this.AdMethod.equals(MPP))
			{
				this.bMediaRequested = false;
				this.bImageRequested = false;
				this.timestamp = 0;
			}
			else
			{
				this.bMediaRequested = true;
				this.bImageRequested = true;
				this.timestamp = 1;
			}
		}
		
		public String getDefaultKeywords()
		{
			return defaultKeywords;
		}

		public boolean isRequested()
		{
			return bMediaRequested;
		}	
		
		public boolean isExpired()
		{
			boolean result = true;
			
	    	// Example: an expiration of 60000 with 59500 ms elapsed leaves 500, below the 1000 ms
	    	// floor, so the ad counts as expired; with timestamp 1 the elapsed time is nearly the
	    	// whole epoch, so it is expired at once.
	    	if (timestamp == 0)
	    	{
	    		result = false;
	    	}
	    	else
	    	{
				Date now = new Date();
				long timeval = now.getTime() - timestamp;
				long remaining = expiration - timeval;		
		        if (remaining < 1000)
		        {
		        	remaining = 0;
		        }	
		        
		        Diagnostics.i(TAG, "ad expiration -- remaining=" + remaining);
		        result = (remaining == 0);
	    	}
	    	
	    	return result;
		}
		
		public boolean isNone()
		{
			return this.AdMethod.equals(NONE);
		}
		
		public boolean isMppAd()
		{
			return this.AdMethod.equals(MPP);
		}
		
		public boolean isAdMobAd()
		{
			return this.AdMethod.equals(ADMOB);
		}
		
		public boolean isAdMarvelAd()
		{
			return this.AdMethod.equals(ADMARVEL);
		}
		
		public void setListener(AdvertisingItemReadyListener listener)
		{
			this.mListener = listener;
		}
		
		public void removeListener()
		{
			this.mListener = null;
		}

		protected void reportImpression()
		{
			if (!bReportedImpression)
			{
				// Runs run() on a fresh thread so the network reporting stays off the caller's
				// thread.
				new Thread(this).start();
			}
		}
		
		public void reportClick()
		{
			Diagnostics.d(TAG, "Reporting click on ad:" + AdTab);
			MppAdvertisement psAd = new MppAdvertisement(AdReport, 1, AdTab);
			psAd.run();	
		}
		
		public void handleNextRequest(MppServerBase ps)
		{
			// ps is the calling worker's own connection object, reused across items.
			switch(AdState)
			{
			case 0:
				// first call us to get media
				requestMedia(ps);	
				break;
			case 1:
				// then download the image
				requestImage(ps);	
				break;	
			default:
				Diagnostics.e(TAG, "handleNextRequest invalid state " + AdState);
				break;
			}
		}
		
		private void requestMedia(MppServerBase ps)
		{
			MppAdvertisement psAd = new MppAdvertisement(this.AdTab);
			
			try
			{
				// When Process returns false every field and the state stay unchanged and the item
				// is not queued again by this path.
				if (psAd.Process(false))
				{
					AdImgSrcUrl = psAd.mImage;
					AdImageClickUrl = psAd.mLink;
					AdText = psAd.mText;
					AdAltText = psAd.mAltText;
					AdAudit = psAd.mAudit;
					AdReport = psAd.mReport;
					
			    	Date now = new Date();
					timestamp = now.getTime();
					// A positive TTL replaces the expiration that isExpired compares in
					// milliseconds.
					if (psAd.mTTL > 0)
					{
						expiration = psAd.mTTL;
					}
					
					if (AdImageClickUrl.length() == 0)
					{
						Diagnostics.w(TAG, "invalid click url");
					}
					
					if (AdImgSrcUrl.length() > 0 && AdImgSrcUrl.indexOf("http://") == 0)
					{
						// get image
						AdState = 1;
						mInstance.pushImageRequest(this);	
						bImageRequested = true;	
					}
					else if ((AdText.length() > 0 || AdAltText.length() > 0) && mListener != null)
					{
						// No media, tell listener the ad is ready
						mListener.onAdvertisingItemReady(this);
					}	
				}
			}
			catch (EOFException e)
			{
				Diagnostics.e(TAG, e);
			}
		}

		private void requestImage(MppServerBase ps)
		{
			try
			{
				// Short timeouts keep one slow image from stalling the single image worker.
				ps.setConnectTimeout(3000);
				ps.setReadTimeout(5000);
				
				AdImageBytes = ps.doRequest(AdImgSrcUrl, false, null);
				Diagnostics.d(TAG, "AdImageBytes = " + AdImageBytes);
				
				// A zero byte count leaves AdImage null and bImageRequested true, so
				// getAdImageBitmap will not queue it again.
				if (AdImageBytes > 0)
				{
			    	Date now = new Date();
					timestamp = now.getTime();
					AdImage = ps.data;
					if (mListener != null)
					{
						mListener.onAdvertisingItemReady(this);
					}
					else
					{
						Diagnostics.w(TAG, "NO ad image listener set.");
					}
				}
			}
			catch (MalformedURLException e)
			{
				Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
			}
			catch (SocketTimeoutException e)
			{
				Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
				// Only a timeout clears the flag, letting the next getAdImageBitmap call queue the
				// download again; this clause sits before IOException because it is a subclass of
				// it.
				bImageRequested = false;
			}
			catch (IOException e)
			{
				Diagnostics.w(TAG, "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
			}
			catch (Exception e)
			{
				Diagnostics.e(TAG, e);
			}
		}	
		
		/**
		 * Decodes the downloaded bytes and asks for the impression report; with no bytes yet it
		 * re-queues the image only after a timed-out attempt cleared bImageRequested, and returns
		 * null while nothing is loaded or decoding yields nothing.
		 */
		public Bitmap getAdImageBitmap()
		{
			Bitmap bitmap = null;
			
			try
			{
				if (AdImage != null)
				{
					bitmap = BitmapFactory.decodeByteArray(AdImage, 0, AdImage.length);				
					reportImpression();
				}
				else if (!bImageRequested && AdImgSrcUrl.length() > 0 && AdImgSrcUrl.indexOf("http://") == 0)
				{
					mInstance.pushImageRequest(this);
					bImageRequested = true;
				}
			}
			catch (RuntimeException e)
			{
				Diagnostics.w(TAG, e);
			}
			
			return bitmap;
		}	
		
		public void setAdView(View view)
		{
			// For mpp the view is kept only when its media request is queued here, and a null view
			// or empty tab drops it; other providers just stamp the time, so isExpired counts from
			// now.
			if (isMppAd())
			{
				if (view != null && AdTab.length() > 0)
				{
					if (!bMediaRequested)
					{
						mInstance.pushMediaRequest(this);
						bMediaRequested = true;
						AdView = view;
					}
				}
				else
				{
					AdView = null;
				}
			}
			else
			{
				Date now = new Date();
				timestamp = now.getTime();
				this.AdView = view;
			}
		}
		
		public View getAdView()
		{
			return AdView;
		}

		/**
		 * Leaves PlacementID, keywords, timestamp, expiration, failure count and request flags
		 * alone; reset sets the timestamp and flags afterwards.
		 */
		private void clearMembers()
		{
			AdTab = "";
			AdId = "";
			AdMediaUrl = "";
			AdImageClickUrl = "";
			AdText = "";
			AdAltText = "";
			AdImageClickUrl = "";
			AdImgSrcUrl = "";
			AdImageBytes = 0;
			AdView = null;
			AdImage = null;
			AdState = 0;
			AdReport = "";
			AdAudit = "";
			bReportedImpression = false;
			bReportedAudit = false;
		}

		@Override
		public void onClickAd(AdMarvelView ad, String result)
		{
			Diagnostics.i(TAG, "onClickAd - admarvel");
			reportClick();
		}

		@Override
		public void onFailedToReceiveAd(AdMarvelView ad, int errorCode, AdMarvelView.ErrorReason reason)
		{
			Diagnostics.w(TAG, "onFailedToReceiveAd - admarvel - reason = " + reason);
			
			// No connectivity jumps the failure count straight to 4; timestamp 1 then makes
			// isExpired report true.
			if (reason == AdMarvelView.ErrorReason.NO_NETWORK_CONNECTIVITY)
			{
				mFailures = 4;
			}
			else
			{
				mFailures++;
			}
			timestamp = 1;
		}
		
		public int getFailureCount()
		{
			return mFailures;
		}

		@Override
		public void onReceiveAd(AdMarvelView ad)
		{
			Diagnostics.i(TAG, "onReceiveAd - admarvel");
    		
			timestamp = new Date().getTime();
			mFailures = 0;
			
			// Builds the report as provider:<method>,site:<id>,partnerid:<id>; it is stored after
			// the listener runs and before reportImpression starts the thread that sends it.
			StringBuilder sb = new StringBuilder();
			sb.append(provider_param).append(AdMethod).append(",");
			sb.append(siteid_param).append(AppSettings.getInstance().admarvel_siteid()).append(",");
			sb.append(partnerid_param).append(AppSettings.getInstance().admarvel_partnerid());
    		
			if (mListener != null)
			{				
				this.mListener.onAdvertisingItemReady(this);
			}
			
			this.AdReport = sb.toString();
			reportImpression();	
		}

		@Override
		public void onRequestAd(AdMarvelView ad)
		{
			Diagnostics.i(TAG, "onRequestAd - admarvel");
			timestamp = new Date().getTime();
		}
	}
	
	private AdvertisingCache()
	{
	}
	
	public static AdvertisingCache getInstance()
	{
		// The first call creates the cache and starts both worker threads, which loop until
		// interrupted.
		if (mInstance == null)
		{
			mInstance = new AdvertisingCache();
			mInstance.startMediaThread();
			mInstance.startImageThread();
		}
		return mInstance;
	}
	
	private void startMediaThread()
	{
		if (mMediaThread == null)
		{
			mMediaThread = new Thread(mMediaProc);
			mMediaThread.start();
		}
	}
	
	private void startImageThread()
	{
		if (mImageThread == null)
		{
			mImageThread = new Thread(mImageProc);
			mImageThread.start();
		}
	}
	
	/****************************************************
	 *	Public
	 *****************************************************/

	public AdvertisingItem getNextAd(String placementId)
	{			
		Diagnostics.i(TAG, "**** getNextAd : " + placementId);
		return new AdvertisingItem(placementId);
	}
	
	/****************************************************
	 *	Protected
	 *****************************************************/	
	protected void pushMediaRequest(AdvertisingItem ad)
	{
		synchronized(this.mMediaRequests)
		{
			this.mMediaRequests.add(ad);
			Diagnostics.i(TAG, "pushMediaRequest - " + ad.AdTab);
		}	
		if (!mMediaBusy)
		{
			synchronized(csMediaThread)
			{
				try
				{
					csMediaThread.notify();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Replaces any queued image request with this one, so only the newest item's image is
	 * downloaded, then wakes the image worker if it is idle.
	 */
	protected void pushImageRequest(AdvertisingItem ad)
	{
		synchronized(this.mImageRequests)
		{
			// Only cache a single request.
			mImageRequests.clear();		
			mImageRequests.add(ad);
			Diagnostics.i(TAG, "pushImageRequest - " + ad.AdTab);
		}	
		if (!mImageBusy)
		{
			synchronized(csImageThread)
			{
				try
				{
					csImageThread.notify();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Removes and returns the oldest queued item, or null when empty, which ends the worker's
	 * drain loop.
	 */
	protected AdvertisingItem popMediaRequest()
	{
		AdvertisingItem next = null;
		synchronized(this.mMediaRequests)
		{
			if (this.mMediaRequests.size() > 0)
			{
				next = this.mMediaRequests.get(0);
				this.mMediaRequests.remove(0);
				Diagnostics.i(TAG, "popMediaRequest - " + next.AdTab);
			}
		}
		return next;
	}
	
	protected AdvertisingItem popImageRequest()
	{
		AdvertisingItem next = null;
		synchronized(this.mImageRequests)
		{
			if (this.mImageRequests.size() > 0)
			{
				next = this.mImageRequests.get(0);
				this.mImageRequests.remove(0);
				Diagnostics.i(TAG, "popImageRequest - " + next.AdTab);
			}
		}
		return next;
	}
	
	/**
	 * Media worker: waits for queued items, then pops them in order and runs each one's current
	 * step on one shared MppServerBase.
	 */
	private final Runnable mMediaProc = new Runnable()
	{	
		public void run()
		{	
			AdvertisingItem next = null;					
			MppServerBase ps = new MppServerBase();
			
			synchronized(csMediaThread)
			{
				try
				{	
					do
					{
						// waits only while nothing is queued: a request pushed before this
						// first wait, or while a drain ends, is taken without a notify
						while (mMediaRequests.isEmpty())
							csMediaThread.wait();
						// Set while draining so pushers skip the notify; the queue is checked
						// again after it is cleared.
						mMediaBusy = true;
						while((next = popMediaRequest()) != null)
						{							
							next.handleNextRequest(ps);
						}
						mMediaBusy = false;
					}
					while(true);					
				} 
				catch (IllegalMonitorStateException e)
				{
					// An interrupt or monitor error ends the loop and the thread for good.
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}			
			}
		}
	};
	
	/**
	 * Image worker, running the same loop as the media worker over the single-slot image queue.
	 */
	private final Runnable mImageProc = new Runnable()
	{	
		public void run()
		{	
			AdvertisingItem next = null;					
			MppServerBase ps = new MppServerBase();
			
			synchronized(csImageThread)
			{
				try
				{	
					do
					{
						while (mImageRequests.isEmpty())
							csImageThread.wait();
						mImageBusy = true;
						while((next = popImageRequest()) != null)
						{							
							next.handleNextRequest(ps);							
						}						
						mImageBusy = false;
					}
					while(true);
					
				}
				catch (IllegalMonitorStateException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}			
			}
		}
	};
}
