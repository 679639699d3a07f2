/*
 * Serves as the start-up splash activity. It sets up configuration and screen size, then works
 * through the gates in order: terms acceptance, user sign-in and edition choice, each in a child
 * activity. An existing user with cached group data goes to ContentListActivity after the splash
 * delay while feeds refresh in the background. Otherwise a new account is created: the new-user
 * call, then an RSS fetch, then the headlines launch, chained through the completion callbacks in
 * MyHandler. UI work from those callbacks is posted as Runnables on the handler. Two flags guard
 * the launch so ContentListActivity starts at most once and never after Back is pressed.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.net.HttpURLConnection;

public class AccountSetup extends Activity  
{
    private static final String TAG = "mpp:AccountSetup";
    /**
     * Receives completion callbacks from the server calls started here, and runs the Runnables
     * posted from those callbacks.
     */
    private final MyHandler mHandler = new MyHandler();
    /**
     * Set once the content list has been started, so later launch posts do nothing.
     */
    private boolean bHeadlinesStarted = false;
    /**
     * Set when Back is pressed; mLaunchHeadlines checks it and then skips the launch.
     */
    private boolean bBackKeyPressed = false;
    private AppSettings mSettings = null;

    private static final int DIALOG_ERROR_PREF = 1;
    /**
     * Stays zero until launchHeadlines schedules the launch. RSS completion reads it to decide
     * whether it must launch the headlines itself.
     */
    private long mLaunchedAt = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The contexts are stored before anything else here uses Configuration.
        Configuration.setApplicationContext(getApplicationContext());
        Configuration.setActivityContext(this);
        
        CustomDataManager.getInstance().initialize();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size in pixels, stored as shared static values in Configuration.
        Configuration.ScreenHeight = dm.heightPixels; 
        Configuration.ScreenWidth = dm.widthPixels;

    }

    /**
     * Starts the frame animation on every focus change, whether focus is gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        startHandimation();
    }

    @Override
    protected void onStart()
    {
        mSettings = AppSettings.getInstance();

        
        Configuration.getUserAgent();
        // Resets the session usage counter, which the About screen reports as data used since
        // launch.
        MppServerBase.clearSessionUsage();
        
        // The gates run in order: terms first, then sign-in only when both the user and the auth
        // user are empty, then account setup. After a child activity returns, onStart runs again
        // and checks the gates anew.
        if(Configuration.termsConditionsLaunchEnabled() && !mSettings.getTermsConditionsAccepted()) {
            Intent intent = new Intent(this, TermsConditionsActivity.class);
            startActivityForResult(intent, 0 /*requestCode*/);
        } else if (Configuration.userRegistrationEnabled() && mSettings.getUser().equals("") && mSettings.getAuthUser().equals("")) {
            Intent intent = new Intent(this, AuthActivity.class);
            startActivityForResult(intent, 0 /*requestCode*/);
        } else {
            setupMppAccount();
        }

        super.onStart();
    }
    
    /**
     * Decides between creating an account and going straight to the headlines. It reads "user"
     * from the default shared preferences. With no user, edition selection comes first when
     * editions are supported and not yet set. A user with no cached group data is treated as
     * needing a new account.
     */
    public void setupMppAccount() 
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String user = prefs.getString("user", "");
        if (user.equals("")) {
            // Account creation waits until an edition has been picked; the edition screen is told
            // this is the initial setup.
            if(Configuration.supportsEditions() && !Configuration.isEditionSet()) {
                Intent intent = new Intent(this, SelectEditionActivity.class);
                intent.putExtra("InitialSetup", true);
                startActivityForResult(intent, 0 /*requestCode*/);
            } else {
            Diagnostics.i(TAG, "User does not exist in shared preferences - creating account");
            createAccount();
        }
        }
        else {
            AppSettings.getInstance().incrementLaunchCount();
            if (readyForHeadlines()) {
                if(mSettings.isUpgrade()) {
                    Diagnostics.w(TAG, "Clearing SD card cashes on upgrade");

                    // Only when configured, an upgrade also resets the launch count used by the
                    // rate prompt.
                    if(Configuration.upgradeResetPromptToRate())
                        AppSettings.getInstance().resetLaunchCount();
                    
                    // The SD card cache is cleared first, then the upgrade flag is turned off, so
                    // the clearing happens once per upgrade.
                    CacheFileTool.clearSDcard();
                    mSettings.setUpgradeOff();
                }
                    {
                        // launch regardless
                        launchHeadlines();

                        // update regardless
                        MppRSS mf = new MppRSS(mHandler, false);
                        // Background feed refresh. mLaunchedAt is already non-zero by now, so its
                        // completion does not schedule a second launch.
                        Thread t = new Thread(mf);
                        t.start();
                    }
            }
            else  {

                // If the GroupDataCache is empty, then lets 
                // create a new account.
                Diagnostics.e(TAG, "GroupDataCache appears to be empty - re-creating account");
                createAccount();
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child activity ends the app's start-up. Any other result does nothing here,
        // and the gates are checked again when onStart runs.
        if(resultCode == Activity.RESULT_CANCELED)
            finish();
    }

    @Override
    protected void onStop()
    {
        // The animation is stopped when the activity stops.
        stopHandimation();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is only recorded and then passed on as usual. The recorded flag stops any
            // headlines launch that is still pending.
            bBackKeyPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        View textEntryView;
        final LayoutInflater factory = LayoutInflater.from(this);
        switch (id) {
            // A connection error dialog whose only button exits the activity.
            case DIALOG_ERROR_PREF: 
                textEntryView  = factory.inflate(R.layout.account_connection_error, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.no_connection)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setView(textEntryView)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton){
                        finish();
                    }
                });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Receives the server completion callbacks. It chains new user → RSS → catalog and headlines,
     * and posts the UI work on itself.
     */
    private class MyHandler extends Handler implements ISupportProgress
    {
        public int mCompletionCode = 0;

        public void onFinishedProgress(MppServerBase ps, int completionCode)
        {
            int id = ps.getCallId();
            mCompletionCode = completionCode;

            // The error dialog is shown only when the new-user call did not complete with HTTP
            // 200. The code still goes on to the switch below.
            if ((AccountSetup.this.mHandler.mCompletionCode != HttpURLConnection.HTTP_OK) && id == SuperCallConstants.MppNewUser) {
                post(mShowConnectionError);
                
            }

            switch (id) {
            case SuperCallConstants.MppNewUser:
                Diagnostics.i(TAG, "MppNewUser complete");
                // The RSS fetch starts only if the new-user call left a user in the settings;
                // otherwise the failure is only logged.
                if (!mSettings.getUser().equals("")) {
                    MppRSS mf;
                    // The dup-items setting picks which MppRSS constructor is used for the first
                    // fetch.
                    if (Configuration.dupItemsEnabled())
                        mf = new MppRSS(mHandler, null, -1, true);
                    else
                        mf = new MppRSS(mHandler, true);
                    // Same retry policy as the other start-up calls: 3 retries and a 5000 ms
                    // connect timeout.
                    mf.setRetryCount(3);
                    mf.setConnectTimeout(5 * 1000);
                    Thread t = new Thread(mf);
                    t.start();
                }
                else {
                    Diagnostics.e(TAG, "No user defined");
                }
                break;
                
            case SuperCallConstants.MppRSS:
                Diagnostics.i(TAG, "MppRSS complete"); 
                // An expired catalog is refreshed through mUpdateCatalog after the feed fetch.
                if(AppSettings.getInstance().isCatalogExpired()) {
                    mHandler.post(mUpdateCatalog);
                }
                // Launches only if setupMppAccount has not already scheduled a launch, which is
                // the account-creation path.
                if(mLaunchedAt == 0)
                    mHandler.post(mLaunchHeadlines);
                break;

            case SuperCallConstants.MppBrowser:
                Diagnostics.i(TAG, "MppBrowser complete");
                break;

            default:
                break;
            }
        }

        public void onStartProgress(MppServerBase ps)
        {
        }

        public void onCommandCompleted(ISupportSupercall sc)
        {
        }
        
        public void onAccountError(MppServerBase ps)
        {
        }

        public void onCommandError(ISupportSupercall sc)
        {
        }
    }
    
    private final Runnable mShowConnectionError = new Runnable()
    {
        public void run()
        {
            // Any exception from showing the dialog is logged instead of being passed on.
            try { showDialog(DIALOG_ERROR_PREF); }
            catch (Exception e) { Diagnostics.e(TAG, e); }
        }
    };

    private final Runnable mUpdateCatalog = new Runnable() {
        public void run() 
        {
            Diagnostics.i(TAG, "mUpdateCatalog.run()");
            // Catalog refresh, with the same 3 retries and 5-second connect timeout.
            MppBrowser mb = new MppBrowser(mHandler, true);
            mb.setRetryCount(3);
            mb.setConnectTimeout(5 * 1000);
            Thread catalog = new Thread(mb);
            catalog.start();
        }};


    private final Runnable mLaunchHeadlines = new Runnable() {
        public void run() 
        {
            Diagnostics.i(TAG, "mLaunchHeadlines.run()");
            
            // Both guards must be clear. Setting bHeadlinesStarted before starting the activity
            // makes any later post of this Runnable do nothing.
            if (!bHeadlinesStarted && !bBackKeyPressed) {
                bHeadlinesStarted = true;
                // Registers for C2DM just before the content list starts.
                AppSettings.getInstance().registerC2DM();
                Intent intent = new Intent(AccountSetup.this, ContentListActivity.class);
                startActivity(intent);
                // Finishing the splash means Back from the content list does not return here.
                finish();
            }
        }
    };
    
    /**
     * Headlines are ready only when the group data cache reports it is available.
     */
    private boolean readyForHeadlines()
    {
        return GroupDataCache.getInstance().isAvailable();
    }

    /**
     * Resets local state for a new account: it clears the SD card cache, keeps only a default root
     * bookmark "G000" and blanks the root token. It then starts the new-user call, which continues
     * in MyHandler.onFinishedProgress.
     */
    private void createAccount()
    {
        Diagnostics.i(TAG, "createAccount");
        
        CacheFileTool.clearSDcard();
        
        // create empty data cache
        ItemsDataCache.getInstance();
        
        // Bookmarks are cleared before the root bookmark is added, so the root is the only
        // bookmark.
        GroupDataCache.getInstance().clearBookmarks();
        
        // create default root bookmark
        Bookmark rootBookmark = new Bookmark();
        rootBookmark.Label = "All Bookmarks";
        rootBookmark.Id = "G000";
        GroupDataCache.getInstance().addBookmark(rootBookmark);
        
        // clear account data
        mSettings.setRootToken("");

        MppNewUser ps = new MppNewUser(mHandler, false);
        ps.setConnectTimeout(5 * 1000);
        ps.setRetryCount(3);
        Thread t = new Thread(ps);
        t.start();
    }

    /**
     * Schedules the launch after the configured splash wait and records when it was scheduled. The
     * non-zero mLaunchedAt stops the RSS completion from scheduling it again.
     */
    private void launchHeadlines(){
        int delay = Configuration.splash_screen_wait();
        mHandler.postDelayed(mLaunchHeadlines, delay);
        
        mLaunchedAt = System.currentTimeMillis();
    }

    private void startHandimation() {
        ImageView progress = (ImageView) findViewById(R.id.hand_layout);
        // The null check skips the animation if the layout has no hand_layout view.
        if(progress != null) {
            progress.setVisibility(View.VISIBLE);
            AnimationDrawable frameAnimation = (AnimationDrawable)progress.getDrawable();
            // The view is set as the drawable's callback so it redraws as the frames advance.
            frameAnimation.setCallback(progress);
            frameAnimation.setVisible(true, true);
        }
    }
    
    private void stopHandimation() {
        final ImageView img = (ImageView)findViewById(R.id.hand_layout);
        if(img != null) {
            final AnimationDrawable frameAnimation = (AnimationDrawable)img.getDrawable();
            frameAnimation.stop();
            // Clearing the callback drops the drawable's reference to the view once stopped.
            frameAnimation.setCallback(null);
        }
    }
}
