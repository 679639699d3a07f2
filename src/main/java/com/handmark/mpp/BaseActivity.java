/*
 * Common base for the app's screens. It sets up the window, a content layout chosen by the
 * subclass, a title switcher that alternates between an image and text, a row of navigation
 * buttons and a progress animation. It also runs a staleness timer on mHandler: onResume schedules
 * mCheckDataStaleness for what remains of mExpiredInterval since mTimestamp, each run reschedules
 * itself and calls onHandleCheckStaleData, and onPause cancels it. Subclasses change its behaviour
 * by overriding hooks: which nav buttons show, what each does, what to do with stale data, and the
 * last-updated text.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class BaseActivity extends Activity {
	private static final String TAG = "mpp:BaseActivity";

	
	/**
	 * Shared dialog ids for subclasses; this class never shows them.
	 */
	public static final int DIALOG_ADD_SYMBOLS = 1;
	public static final int DIALOG_RATEAPP = 2;
	public static final int DIALOG_UPDATECUSTOMDATA = 3;
	public static final int DIALOG_OPTIONALUPGRADE = 4;
	public static final int DIALOG_REQUIREDUPGRADE = 5;
	
	/**
	 * Created with the activity, so the staleness timer and any posted title updates run on the UI
	 * thread.
	 */
	protected Handler mHandler = new Handler();
	private ViewSwitcher mSwitcher;
	private int mActivityLayoutID = -1;
	/**
	 * Milliseconds between staleness checks, 10 seconds by default; zero or less turns the timer
	 * off in onCheckStaleData.
	 */
	protected long mExpiredInterval = 10000;
	/**
	 * Wall-clock time of the last staleness check in milliseconds. At 0 the first check is due at
	 * once, and it is saved with the instance state so the countdown survives recreation.
	 */
	protected long mTimestamp = 0;

    /**
     * Sends each nav button click, by view id, to its overridable hook; other ids are ignored.
     */
    protected View.OnClickListener mOnClickNavBarButton = new View.OnClickListener() {      
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.nav_save: {
                    onClickNavButtonSave();
                    break;
                }
                case R.id.nav_unsave: {
                    onClickNavButtonUnsave();
                    break;
                }
                case R.id.nav_refresh: {
                    onClickNavButtonRefresh();
                    break;
                }
                case R.id.nav_share: {
                    onClickNavButtonShare();
                    break;
                }
                case R.id.nav_home: {
                    onClickNavButtonHome();
                    break;
                }                   
                default: {
                    break;
                }
            }
        }
    };

    protected Runnable mCheckDataStaleness = new Runnable() {
        public void run() {
            Diagnostics.d(TAG, "mCheckDataStaleness ");
            // Reschedules itself first, so checks repeat every mExpiredInterval until onPause or
            // onCheckStaleData removes them. It then records this check's time.
            mHandler.postDelayed(mCheckDataStaleness, mExpiredInterval);
            mTimestamp = new Date().getTime();
            onHandleCheckStaleData();
        }
    };
    
    /**
     * Runnable form of resetTitle so it can be posted to a handler.
     */
    protected Runnable mUpdateTitle = new Runnable() {
        public void run() {
            resetTitle();
        }
    };	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Diagnostics.i(TAG, "onCreate()");
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        // Restores the last check time so a recreated screen continues the countdown instead of
        // checking at once.
        if(savedInstanceState != null) {
        	mTimestamp = savedInstanceState.getLong("timestamp");
        }
        // Done on create and again on every resume, so Configuration holds the screen currently in
        // front.
        Configuration.setApplicationContext(getApplicationContext());
        Configuration.setActivityContext(this);
        // initContentView reads mActivityLayoutID, so a subclass must call setActivityLayoutId
        // before calling super.onCreate.
        initContentView();
    }
    
    @Override
    protected void onResume() {
        Diagnostics.i(TAG, "onResume()");
		super.onResume();
        Configuration.setApplicationContext(getApplicationContext());
        Configuration.setActivityContext(this);
        // Passes a null content view, so onIsNavButtonEnabled overrides receive null here.
        setupNavigatorButtons(null);
        // Restarts the timer on each resume, counting from the last check rather than from now.
        onCheckStaleData();
    }

    @Override
    protected void onPause() {
        Diagnostics.i(TAG, "onPause()");
        // Stops the timer so no checks run while the screen is paused.
        mHandler.removeCallbacks(mCheckDataStaleness);
        mSwitcher.clearAnimation();
        super.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
        outState.putLong("timestamp", mTimestamp);
    }    
    
    /**
     * With no layout id set, nothing is inflated and mSwitcher stays null.
     */
    protected void initContentView() {     
        if (mActivityLayoutID != -1) {
            setContentView(mActivityLayoutID);
            // Puts the indicators in their idle state: spinner hidden, icon and status text shown.
            hideProgress();
            mSwitcher = (ViewSwitcher) findViewById(R.id.title);
            if (mSwitcher != null) {
                // The switcher fades between its image and text children with these animations.
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.alpha_in_slow);
                mSwitcher.setInAnimation(fadeIn);
                Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.alpha_out);
                mSwitcher.setOutAnimation(fadeOut);
            }
        }
    } 

    /**
     * Each child of nav_buttons either gets the shared listener and is shown, or is hidden,
     * according to onIsNavButtonEnabled. With the default hook every button is hidden.
     */
    protected void setupNavigatorButtons(View contentview) {
        LinearLayout navButtonsLayout = (LinearLayout) findViewById(R.id.nav_buttons);
        if (navButtonsLayout != null) {
            int count = navButtonsLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View button = navButtonsLayout.getChildAt(i);
                
                if (onIsNavButtonEnabled(button.getId(), contentview)) {
                    button.setOnClickListener(mOnClickNavBarButton);
                    button.setVisibility(View.VISIBLE);
                }
                else {
                    button.setVisibility(View.GONE);
                }
            }
        }
        
    }
    
    /**
     * Default hides every nav button; subclasses return true for the ids they handle.
     */
    protected boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
        return false;
    }  
  
    /**
     * Opens ContentListActivity and closes this screen.
     */
    protected void onClickNavButtonHome() {
        Diagnostics.d(TAG, "onClickNavButtonHome");
        
        Intent intent = new Intent(getApplicationContext(), ContentListActivity.class);
        startActivity(intent);
        finish();
    }
    
    protected void onClickNavButtonShare() {
        Diagnostics.d(TAG, "onClickNavButtonShare");
        Utils.ShareApp(this);
    }
    
    /**
     * Refresh, save and unsave only log here until a subclass overrides them.
     */
    protected void onClickNavButtonRefresh() {
        Diagnostics.w(TAG, "onClickNavButtonRefresh E_NOTIMPL");
    }
    
    protected void onClickNavButtonSave() {
        Diagnostics.w(TAG, "onClickNavButtonSave E_NOTIMPL");
    }
    
    protected void onClickNavButtonUnsave() {
        Diagnostics.w(TAG, "onClickNavButtonUnsave E_NOTIMPL");
    }  
    
    protected void onCheckStaleData() {
        Diagnostics.i(TAG, "onCheckStaleData");
        mHandler.removeCallbacks(mCheckDataStaleness);
        if (mExpiredInterval > 0) {
            
            Date curDate = new Date();
            // With a 10000 ms interval, a check 4000 ms ago gives a 6000 ms delay. A check 15000
            // ms ago gives -5000, which is clamped to 0 so the check runs at once, as it does when
            // mTimestamp is still 0.
            long delay = mExpiredInterval - (curDate.getTime() - mTimestamp);
            
            if (delay < 0) {
                delay = 0;
            }
            
            Diagnostics.d(TAG, "postDelayed(mCheckDataStaleness) remaining=" + delay); 
            mHandler.postDelayed(mCheckDataStaleness, delay);
        }
    }
    
    /**
     * Hook a subclass overrides to reload or refresh data when the interval has passed.
     */
    protected void onHandleCheckStaleData() {
        Diagnostics.w(TAG, "onHandleCheckStaleData NOTIMPL");
    }
    
    public void setActivityLayoutId(int layoutId) {
        mActivityLayoutID = layoutId;
        
    }
    
    public int getActivityLayoutId() {
        return mActivityLayoutID;
    }
    
    /**
     * Child 0 of the switcher is the image and child 1 is the text. showNext wraps past the last
     * child, so this moves from the text back to the image.
     */
    public void resetTitle() {
        if (mSwitcher.getCurrentView() instanceof TextView) {
            mSwitcher.showNext();
        }
    }
    
    /**
     * Writes into child 1 and switches only while the image is showing, so repeated calls update
     * the text without animating.
     */
    public void setTitleText(String text) {
        ((TextView) mSwitcher.getChildAt(1)).setText(text);
        if (mSwitcher.getCurrentView() instanceof ImageView) {
            mSwitcher.showNext();
        }
    }
    
    public void setTitleText(int resID) {
        ((TextView) mSwitcher.getChildAt(1)).setText(getResources().getString(resID));
        if (mSwitcher.getCurrentView() instanceof ImageView) {
            mSwitcher.showNext();
        }
    }
    
    /**
     * Restarts the spinner's frame animation from its first frame and hides the icon and status
     * text. It also swaps the refresh button's picture for the handimation animation and starts
     * it.
     */
    public void showProgress() {
        final ImageView progress = (ImageView) findViewById(R.id.progress_bar);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
            
            AnimationDrawable frameAnimation = (AnimationDrawable) progress.getDrawable();
            frameAnimation.setCallback(progress);
            frameAnimation.setVisible(true, true);
        }
        
        final ImageView image = (ImageView) findViewById(R.id.news_icon);
        if (image != null) {
            image.setVisibility(View.GONE);
        }
        
        final TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setVisibility(View.GONE);
        }
        
        final ImageView refresh = (ImageView) findViewById(R.id.nav_refresh);
        if (refresh != null) {
            refresh.setImageResource(R.drawable.handimation);
            final Drawable drawable = refresh.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
                frameAnimation.setCallback(refresh);
                frameAnimation.setVisible(true, true);
            }
        }
    }
    
    /**
     * Reverses showProgress: it stops the animations and detaches their callbacks. The refresh
     * picture is restored only if it currently holds an animation, and the status text is
     * refreshed.
     */
    public void hideProgress() {
        final ImageView progress = (ImageView) findViewById(R.id.progress_bar);
        if (progress != null) {
            AnimationDrawable frameAnimation = (AnimationDrawable) progress.getDrawable();
            frameAnimation.stop();
            frameAnimation.setCallback(null);
            progress.setVisibility(View.GONE);
        }
        
        final ImageView image = (ImageView) findViewById(R.id.news_icon);
        if (image != null) {
            image.setVisibility(View.VISIBLE);
        }
        
        final TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setVisibility(View.VISIBLE);
            updateStatusText();
        }
        
        final ImageView refresh = (ImageView) findViewById(R.id.nav_refresh);
        if (refresh != null) {
            final Drawable drawable = refresh.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable frameAnimation = (AnimationDrawable) drawable;
                frameAnimation.stop();
                frameAnimation.setCallback(null);
                refresh.setImageResource(R.drawable.nav_refresh);
            }
        }
    }
    
    /**
     * The text is only written when the status view is visible.
     */
    protected void updateStatusText() {
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null && status.getVisibility() == View.VISIBLE) {
            status.setText(onGetLastUpdatedText());
        }
    }
    
    /**
     * Default is empty; subclasses return their last-updated text.
     */
    protected String onGetLastUpdatedText() {
        return "";
    }   
}
