/*
 * A LinearLayout that shows one advertisement: either a bitmap ad in a child ImageView or an
 * AdMarvelView banner, chosen by the AdvertisingItem's type. createAdView(bookmark, keywords) gets
 * the next ad from AdvertisingCache when none is held or the current one has expired, then passes
 * it to createAdView(item, keywords). That method builds the child view and registers this view as
 * the item's ready listener. onAdvertisingItemReady posts UpdateAd to the handler, so showing the
 * bitmap and the close button runs on the thread that created the view. Once the close button is
 * tapped, this instance creates no further ads.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;

import java.util.HashMap;

public class AdView extends LinearLayout implements AdvertisingCache.AdvertisingItemReadyListener {

    private static final String TAG = "mpp:AdView";
    
    /**
     * Bound to the looper of the thread that constructs the view; it moves ad-ready callbacks onto
     * that thread.
     */
    private Handler mHandler = new Handler();
    private AdvertisingCache.AdvertisingItem mAdItem = null;
    private View mCloseButton = null;
    private ImageView mImageView = null;
    private AdMarvelView mAdmarvelView = null;
    /**
     * Ensures the ad click listener is installed only once.
     */
    private boolean mOnClickListenerSet = false;
    /**
     * Once true, createAdView(String, String) returns at once. Nothing in this class sets it back
     * to false.
     */
    private boolean mOnCloseClicked = false;

    private final static String KEYWORDS = "KEYWORDS";
    private final static String GEOLOCATION = "GEOLOCATION";
    
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public AdView(Context context) {
        this( context, null );
    }

    /**
     * Clears the item's view reference, shows the bitmap (if one is available) with a slide
     * animation on the whole AdView, then fades in the close button. It does nothing if mAdItem
     * was cleared before it runs.
     */
    class UpdateAd implements Runnable {
        @Override
        public void run() {
            if( mAdItem != null ){
                mAdItem.setAdView(null);

                if( mImageView != null ){
                    Bitmap adimage = mAdItem.getAdImageBitmap();
                    if( adimage != null ){
                        mImageView.setImageBitmap(adimage);
                        mImageView.setVisibility(View.VISIBLE);
                        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom));
                    }
                }

                if( mCloseButton != null ){
                    mCloseButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_slow));
                    mCloseButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The close button may sit outside this layout; it is wired to the same handler as a close
     * tap. Passing null only clears the reference.
     */
    public void setCloseButtonView(View closebtn) {
        mCloseButton = closebtn;
        if( mCloseButton != null ){
            mCloseButton.setOnClickListener(mOnClickClose);
        }
    }

    /**
     * Hides the child views only for bitmap ads and leaves the AdMarvel view as it is. mAdItem is
     * cleared either way, so the next createAdView fetches a new ad.
     */
    public void resetAd(){
        if( mAdItem != null && mAdItem.isMppAd() ){
            if( mCloseButton != null ){
                mCloseButton.setVisibility(View.GONE);
            }

            if( mImageView != null ){
                mImageView.setVisibility(View.GONE);
            }
        }
        mAdItem = null;
    }
    
    public void createAdView(String bkmrkId, String keywords) {

    	if (mOnCloseClicked) {
    		Diagnostics.d(TAG, "mOnCloseClicked=true, returing...");
    		return;
    	}

        // An ad that is held and not expired is kept, so repeated calls do nothing.
        if( mAdItem == null || mAdItem.isExpired() ){
            if( mOnClickListenerSet == false ){
                setOnClickListener(mOnClickAdImage);
                mOnClickListenerSet = true;
            }

            // Failure count 0 fetches the next ad, 1 to 3 retries the same item, and more than 3
            // (for example 4) acts like a close tap, which also blocks later attempts.
            if( mAdItem == null || mAdItem.getFailureCount() == 0 ){
                mAdItem = AdvertisingCache.getInstance().getNextAd(bkmrkId);
            } else if( mAdItem.getFailureCount() > 3 ){
                Diagnostics.w(TAG, "consecutive onFailedToReceiveAd exceeded");
                mOnClickClose.onClick(null);
                return;
            }

            // An ad of type "none" builds no view.
            if( !mAdItem.isNone() ){
                createAdView(mAdItem, keywords);
            }
        }
    }

    public void createAdView(AdvertisingCache.AdvertisingItem adItem, String keywords) {

    	// Always replaces the held item. keywords must not be null, and an empty string falls back
    	// to the ad's default keywords.
    	mAdItem = adItem;
    	
    	// fall back to the ad's default keywords
    	if (keywords.length() == 0) {
    		keywords = mAdItem.getDefaultKeywords();
    	}
    	
        if( mAdItem.isMppAd() ){
            // Each call replaces the children with a new ImageView. With no bitmap yet, the view
            // stays hidden until onAdvertisingItemReady runs UpdateAd; the listener is set before
            // the request goes out, so an ad that comes at once runs it too.
            removeAllViews();
            
            Context context = getContext();
            mImageView = new ImageView(context);
            mAdItem.setListener(this);
            // The ImageView is given to the item as its target; UpdateAd clears this link later.
            mAdItem.setAdView(mImageView);

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = Utils.getPixels(context, 5);
            params.topMargin = Utils.getPixels(context, 5);
            addView(mImageView, params);

            Bitmap adimage = mAdItem.getAdImageBitmap();
            if (adimage != null) {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageBitmap(adimage);
            } else {
                mImageView.setVisibility(View.GONE);
            }
        } else if( mAdItem.isAdMarvelAd() ){
            // AdMarvel ads send a new request only when the item has expired. The AdMarvelView is
            // built once and reused, and it replaces other children only when first created. The
            // item is its listener, so AdMarvel callbacks reach the item.
            if( mAdItem.isExpired() ){
                try {
                    Context context = getContext();
                    if (mAdmarvelView == null) {
                        removeAllViews();
                        mAdmarvelView = new AdMarvelView(context);
                        mAdmarvelView.setBackgroundColor(0);
                        mAdmarvelView.setTextFontColor(context.getResources().getColor(R.color.color_tab_text_focus));
                        mAdmarvelView.setListener(mAdItem);
                        mAdmarvelView.setVisibility(View.VISIBLE);

                        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
                        addView(mAdmarvelView, params);
                    }

                    String partnerId = AppSettings.getInstance().admarvel_partnerid();
                    String siteId = AppSettings.getInstance().admarvel_siteid();

                    // The request is sent only when both the partner and site ids are set;
                    // otherwise the view keeps whatever it showed.
                    if (partnerId.length() > 0 && siteId.length() > 0) {
                        
                    	HashMap<String,String> targetParams = new HashMap<String, String>();

                        // keywords and brand keywords go in a single parameter
                        if (keywords.length() > 0)
                        	keywords += " ";
                        keywords += AppSettings.getInstance().ads_brand_keywords();
                    	targetParams.put(KEYWORDS, keywords);
                    	// add the location to the ad request when enabled
                        if (AppSettings.getInstance().ads_send_location()) {
                        	// Location is added only when the setting is on and a location is
                        	// available, in its toString form.
                        	GeoLocation location = Configuration.getGeoLocation(context);
        		    		if (location != null) {
        		    			targetParams.put(GEOLOCATION, location.toString());
        		    			Diagnostics.d(TAG, GEOLOCATION + "=" + location);
        		    		}
    		    		}

                        mAdmarvelView.requestNewAd(targetParams, partnerId, siteId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
            }
            // Set on every call, even when no new request was made, so ready callbacks reach this
            // view.
            mAdItem.setListener(this);
            mAdItem.setAdView(this);
        }
    }

    protected OnClickListener mOnClickAdImage = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Plays a scale animation, then opens the held ad's click URL through
            // ContentUtils.showAd.
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.wave_scale));
            ContentUtils.showAd(getContext(), mAdItem);
        }

    };

    protected OnClickListener mOnClickClose = new OnClickListener() {

        @Override
        public void onClick(View v) {
        	// Hides the image for a bitmap ad, or the AdMarvel view when the item is an AdMarvel
        	// ad or is null. createAdView also calls this with a null View after repeated
        	// failures.
        	if (mAdItem != null && mAdItem.isMppAd() && mImageView != null) {   	    	
	            mImageView.setVisibility(View.GONE);
        	} else if ((mAdItem == null || mAdItem.isAdMarvelAd()) && mAdmarvelView != null) {
        		mAdmarvelView.setVisibility(View.GONE);
        	}

            if( mCloseButton != null )
                mCloseButton.setVisibility(View.GONE);

            mOnCloseClicked = true;
        }

    };

    @Override
    public void onAdvertisingItemReady(AdvertisingCache.AdvertisingItem advertisingItem) {
        // The readiness callback may come from another thread, so the UI work is posted to
        // mHandler.
        mHandler.post(new UpdateAd());
    }
}
