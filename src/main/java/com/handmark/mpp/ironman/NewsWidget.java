/*
 * Drives a home-screen widget that shows one story at a time from a chosen bookmark category, or a
 * soccer or football scoreboard when the story carries a two-team sports event. The lifecycle
 * callbacks set up Configuration, create a user account when no "user" preference is stored, move
 * old per-widget preferences into WidgetDataCache, and hand scheduled refreshes to UpdateService.
 * Account setup is a chain reported through MyHandler: MppNewUser finishing starts MppRSS, and
 * MppRSS finishing posts an MppBrowser catalog refresh if the catalog has expired. The static
 * buildUpdate reads the widget's category and position from WidgetDataCache and calls getNextItem
 * to step the position and possibly start a background refresh. It then picks the news, soccer,
 * football, loading or initial layout and fills it through setRemoteSourceImage, getSoccerViews or
 * getFootballViews.
 */
package com.handmark.mpp.ironman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.common.CacheFileTool;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Group;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.Team;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.football.FootballTeam;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.data.sports.soccer.SoccerTeam;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.SportsScoresAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NewsWidget extends AppWidgetProvider
{
    /**
     * Log tag passed to every Diagnostics call in this class.
     */
    private static final String TAG = "mpp:NewsWidget";
    private static final String SEPARATOR = " - ";

    /**
     * Progress listener handed to each server call started here. It stays null until onEnabled
     * creates it, just before createAccount, and the whole account chain posts back to it.
     */
    private MyHandler mHandler = null;
    
    /**
     * A Handler, so that Runnables such as mUpdateCatalog can be posted to it, that also receives
     * completion callbacks from server calls. Only onFinishedProgress acts; the other four
     * callbacks are empty.
     */
    private class MyHandler extends Handler implements ISupportProgress
    {
        public void onFinishedProgress(MppServerBase server, int completionCode)
        {
            // The call id tells which server call finished, and each case starts the next step of
            // the chain: new user, then RSS, then catalog browse when needed.
            int id = server.getCallId();
            switch (id)
            {
                case SuperCallConstants.MppRSS:
                {
                    Diagnostics.i(TAG, "MppRSS complete");
                    // The catalog is refreshed only when AppSettings reports it expired. The
                    // browse is started from the posted mUpdateCatalog Runnable rather than
                    // inline.
                    if (AppSettings.getInstance().isCatalogExpired())
                    {
                        mHandler.post(mUpdateCatalog);
                    }
                }
                break;
                
                case SuperCallConstants.MppBrowser:
                {
                	// Browsing is the last step of the chain, so its completion is only logged.
                	Diagnostics.i(TAG, "MppBrowser complete");
                }
                break;
                
                case SuperCallConstants.MppNewUser:
                {
                    Diagnostics.i(TAG, "MppNewUser complete");
                    // A non-empty user id means the account call produced a user, and only then
                    // are feeds fetched. An empty id stops the chain and logs an error.
                    if(!AppSettings.getInstance().getUser().equals("") )
                    {
                        MppRSS rss = null;
                        // The dup-items configuration flag selects which MppRSS constructor is
                        // used; both variants report back to mHandler.
                        if (Configuration.dupItemsEnabled())
                        {
                            rss = new MppRSS(mHandler, null, -1, true);
                        }
                        else
                        {
                            rss = new MppRSS(mHandler, true);
                        }
                        // Like the other server calls in this class, the request gets a retry
                        // count of 3 and a 5000 ms connect timeout, and it runs on its own thread
                        // so the callback returns at once.
                        rss.setRetryCount(3);
                        rss.setConnectTimeout(5000);
                        new Thread(rss).start();                        
                    }
                    else
                    {
                        Diagnostics.e(TAG, "No user defined");
                    }
                }
                break;
            }
        }
        
        public void onCommandCompleted(ISupportSupercall command)
        {
        }
        public void onCommandError(ISupportSupercall command)
        {
        }
        public void onStartProgress(MppServerBase server)
        {
        }
        public void onAccountError(MppServerBase server)
        {
        }
    }
    
    /**
     * Posted from the MppRSS completion case; it starts an MppBrowser call on a new thread whose
     * completion lands in the MppBrowser case of MyHandler.
     */
    private final Runnable mUpdateCatalog = new Runnable(){
        public void run()
        {
            Diagnostics.i(TAG, "mUpdateCatalog.run()");
            // The same mHandler is passed, so this call reports back to the handler that posted
            // this Runnable.
            MppBrowser browse = new MppBrowser(mHandler, true);
            browse.setRetryCount(3);
            browse.setConnectTimeout(5000);
            new Thread(browse).start();
        }
    };

    /**
     * Resets local state for a fresh account and then asks the server for a new user. The reset
     * comes first so that the RSS and catalog data fetched later by the chain fill empty caches.
     * It uses mHandler, so onEnabled creates the handler before calling this.
     */
    private void createAccount()
    {
        Diagnostics.i(TAG, "createAccount");
        
        // clear SD Card cache (i.e. cached image files)
        CacheFileTool.clearSDcard();
        
        // initialize data caches
        ItemsDataCache iCache = ItemsDataCache.getInstance();
        GroupDataCache bCache = GroupDataCache.getInstance();

        // reset bookmarks to the root entry
        bCache.clearBookmarks();

        // After clearing, the bookmark list is seeded with one root entry using Group.rootGroupID,
        // so lookups of the root id still find a bookmark.
        Bookmark rootBookmark = new Bookmark();
        rootBookmark.Label = "All Bookmarks";
        rootBookmark.Id = Group.rootGroupID;
        bCache.addBookmark(rootBookmark);

        AppSettings settings = AppSettings.getInstance();

        // set root node
        settings.setRootToken("");

        // send new user command message
        MppNewUser newUser = new MppNewUser(mHandler, false);
        // The new-user call uses the same 5000 ms timeout and 3 retries as the later RSS and
        // browse calls.
        newUser.setConnectTimeout(5000);
        newUser.setRetryCount(3);
        new Thread(newUser).start();
    }
    
    /**
     * Runs when the first instance of this widget is placed. The application context and
     * properties are set up before any preference or cache access, and an account is created only
     * if no user id is stored.
     */
    @Override
    public void onEnabled(Context context)
    {
        Diagnostics.d(TAG, "OnEnabled()");
        super.onEnabled(context);
        
        // initialize framework
        Configuration.setApplicationContext(context);
        Configuration.InitializeProperties();
        
        // load up preferences object
        SharedPreferences uPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The account's user id lives in the default shared preferences under "user"; a missing
        // key reads as "".
        String userid_prefs = uPrefs.getString("user", "");
        
        // An empty id means no account has been created yet, which starts createAccount below.
        if(userid_prefs.equals(""))
        {
            // The handler is created lazily and reused if it already exists, because createAccount
            // and the whole callback chain need it.
            if(mHandler == null)
            {
                mHandler = new MyHandler();
            }
            createAccount();
        }
    }
    
    /**
     * Checks each widget id in turn: configured ids are only logged, and old-format ids are moved
     * into WidgetDataCache by readPreviousVersionPrefs. Every id, configured or not, is then
     * queued with UpdateService and the service is started to do the actual rebuild.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Configuration.setApplicationContext(context);

        for(int appWidgetId : appWidgetIds)
        {
            // Widgets already in WidgetDataCache skip the migration check.
            if(WidgetDataCache.getInstance().isConfigured(appWidgetId))
            {
                Diagnostics.d(TAG, "onUpdate appWidgetId: " + appWidgetId);
            }
            else if(readPreviousVersionPrefs(context, appWidgetId))
            {
                Diagnostics.w(TAG, "onUpdate previousversion widget, appWidgetId: " + appWidgetId);
            }
            else
            {
                Diagnostics.w(TAG, "onUpdate Unconfigured widget, appWidgetId: " + appWidgetId);
            }
        }
        
        // The ids are queued before the service is started, so the service finds them waiting when
        // it runs.
        UpdateService.requestUpdate(appWidgetIds);
        context.startService(new Intent(context, UpdateService.class));
    }

    private static final String PREFS_NAME = "widgets";
    
    /**
     * Moves a widget's settings from the old "widgets" preferences file into WidgetDataCache. For
     * widget id 42 it checks "42_widget_configured" and, if true, copies "42_widget_catid" into
     * the cache entry. It then deletes "42_widget_configured", "42_widget_catid" and
     * "42_widget_position". It returns true only when such a migration happened.
     */
    private boolean readPreviousVersionPrefs(Context context, int appWidgetId)
    {
        boolean success = false;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String namekey = String.valueOf(appWidgetId) + "_widget_configured";
        if(prefs.getBoolean(namekey, false))
        {
            Diagnostics.d(TAG, "Found old format widget: " + appWidgetId);
            
            WidgetDataCache cache = WidgetDataCache.getInstance();
            WidgetDataCache.WidgetData wd = cache.getWidgetData(appWidgetId);
            
            namekey = String.valueOf(appWidgetId) + "_widget_catid";
            wd.catId = prefs.getString(namekey, "");

            // The old position key is deleted without being read, so a migrated widget always
            // starts again at the first item.
            wd.position = 0;

            wd.isConfigured = true;
            // A migrated widget is marked as configured, in play mode, and owned by this provider
            // class, so the cache treats it like a newly configured one.
            wd.isPlayMode = true;
            wd.className = NewsWidget.class.getName();

            // Removing the old keys makes the migration happen only once for each widget; commit
            // writes them synchronously before the new data is stored.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(String.valueOf(appWidgetId) + "_widget_configured");
            editor.remove(String.valueOf(appWidgetId) + "_widget_catid");
            editor.remove(String.valueOf(appWidgetId) + "_widget_position");
            editor.commit();
            
            cache.setWidgetData(appWidgetId, wd);
            
            Diagnostics.i(TAG, "Successfully converted old vesion to new: " + appWidgetId + " catId: " + wd.catId);
            success = true;
        }
        return success;
    }
    
    /**
     * Drops the scheduled updates for the removed ids first, then each id's configuration, and
     * then lets the base class finish.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        Configuration.setApplicationContext(context);
        Diagnostics.w(TAG, "OnDeleted()");
        
        UpdateService.removeUpdate(appWidgetIds);
        for(int appWidgetId : appWidgetIds)
        {
            Diagnostics.d(TAG, "Deleting appWidgetId=" + appWidgetId);
            WidgetDataCache.getInstance().removeConfig(appWidgetId);
        }
        super.onDeleted(context, appWidgetIds);
    }
    
    /**
     * Runs when the last instance is removed. It stops the update service and clears every update
     * and cache entry registered under this provider's class name.
     */
    @Override
    public void onDisabled(Context context)
    {
        Diagnostics.w(TAG, "OnDisabled()");
        context.stopService(new Intent(context, UpdateService.class));
        UpdateService.removeUpdate(NewsWidget.class.getName()); 
        WidgetDataCache.getInstance().removeAllWidgets(NewsWidget.class.getName());
        super.onDisabled(context);        
    }
    
    
    /**
     * The widget-deleted broadcast is handled here directly: its single EXTRA_APPWIDGET_ID is
     * routed to onDeleted, and an invalid id is ignored. Every other action goes to the base
     * class, which dispatches it to onUpdate, onEnabled and the other callbacks.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Diagnostics.d(TAG, "OnReceive()-" + action);
        if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
        {
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        }
        else
        {
            super.onReceive(context, intent);
        }
    }
    

    // build update RemoteView that can be used by either alarm manager update
    // or for responding to user interaction
    public static RemoteViews buildUpdate(Context context, int appWidgetId, int direction, boolean force_refresh)
    {
        // Builds the widget's view from its stored category and position. The direction is added
        // to the stored position by getNextItem, and force_refresh starts a server refresh even
        // when the data is not stale. It chooses the story layout when a story is found, the
        // loading layout when the category exists but no story was found, and the initial layout
        // when the category is unknown.
        Diagnostics.d(TAG, "Building update: " + appWidgetId);
        
        // re-initialize framework
        Configuration.setApplicationContext(context);
        Configuration.InitializeProperties();
        
        RemoteViews views = null;
        WidgetDataCache dCache = WidgetDataCache.getInstance();
        // The category id stored for the widget is looked up in the bookmark cache; a null
        // bookmark is what selects the initial "not configured" layout at the end.
        String group_id = dCache.getCategoryId(appWidgetId);
        Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(group_id);
        Resources res = context.getResources();
        
        Intent configureIntent = new Intent(context, WidgetConfigureActivity.class);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configureIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
        // Using appWidgetId as the request code keeps a separate PendingIntent for each widget,
        // and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        PendingIntent pendingConfigure = PendingIntent.getActivity(context, appWidgetId, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The stored position is the index last shown, and getNextItem moves it by direction.
        int position = dCache.getPosition(appWidgetId);
        Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);
  
        // Besides choosing the story, this call writes the count and server-updating flag that the
        // no-story branch reads below.
        Story nItem = getNextItem(context, appWidgetId, group_id, position, direction, force_refresh);
        
        if (nItem != null)  // we have a good story
        {
            // The id is captured before dup resolution so that the click intent opens the story by
            // its id within the bookmark's list, while the resolved item supplies what is
            // displayed.
            String originalItemId = nItem.Id;
            if (nItem.isDupItem())
            {
                // display the resolved dup item
                nItem = nItem.resolveDupItem();
            }
            
            // The news layout is used for any non-sports story, and for sports content that
            // SportsScoresAdapter.twoTeamEvent does not resolve to a two-team event.
            if (nItem.isSportsContent() == false || SportsScoresAdapter.twoTeamEvent(nItem, SportsEvent.class) == null)
            {  // normal News Story, or sports content without a two-team event
                views = new RemoteViews(context.getPackageName(), R.layout.widget_news);
                views = setRemoteSourceImage(context, views, nItem, appWidgetId, group_id);
                
                // timestamp
                if (!nItem.isUndated())
                {
                    // The timestamp is shown relative to the current time; undated stories get an
                    // empty timestamp.
                    long now = new Date().getTime();
                    String formated_time = Utils.formatTimeSince(context, now, nItem.getTimestampLong());
                    views.setTextViewText(R.id.timestamp,   formated_time);
                }
                else
                {
                    views.setTextViewText(R.id.timestamp,   "");
                }
                
                // title
                SpannableString title = new SpannableString(nItem.getTitle());
                // Read stories get a normal title and unread ones a bold title, spanning the whole
                // title.
                if (nItem.isStoryRead())
                {
                    title.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
                }
                else
                {
                    title.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, nItem.getTitle().length(), 0);
                }
                views.setTextViewText(R.id.headline_title, title);
            }
            else if (nItem.isSoccerContent())
            { // soccer scores

                SoccerEvent soccerEvent = (SoccerEvent)nItem.getSportsContent();
                // The soccer scoreboard is built only for an event with exactly two participants,
                // matching the two positions getSoccerViews reads.
                if (soccerEvent != null && soccerEvent.getParticipantCount() == 2)
                {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_soccer);
                    views = getSoccerViews(context, views, nItem, appWidgetId);
                }
            }
            else if (nItem.isFootballContent())
            { // football scores

                FootballEvent event = (FootballEvent)nItem.getSportsContent();
                // Like soccer, the football scoreboard needs exactly two participants.
                if (event != null && event.getParticipantCount() == 2)
                {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_football);
                    views = getFootballViews(context, views, nItem, appWidgetId);
                }
            }

            // link to Item Detail on click
            Intent detailIntent = nItem.isPhoto() ? new Intent(context, ImageViewerActivity.class) : new Intent(context, ItemViewerActivity.class);
            // Opens the photo viewer for photo stories and the item viewer otherwise, carrying the
            // bookmark id, the original story id and the widget id.
            detailIntent.putExtra("restoreState", false);
            detailIntent.putExtra(ContentUtils.BOOKMARK, group_id); 
            detailIntent.putExtra(ContentUtils.STORYID, originalItemId);  
            detailIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetId);
            
            Diagnostics.d(TAG, "UpdateIntent:" + originalItemId);
            // This PendingIntent shares appWidgetId as request code with the configure intent, but
            // the two stay separate because they target different activities.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A click on the story area opens the item, while a click on the title area opens the
            // configuration screen.
            views.setOnClickPendingIntent(R.id.story_layout, pendingIntent);

            // category 
            views.setTextViewText(R.id.category,    bmark != null ? bmark.Label : "");

            views.setOnClickPendingIntent(R.id.title_layout, pendingConfigure);
        }
        else if(bmark != null)  // no stories available
        {
            // These two values were stored by getNextItem during this same call.
            int count = dCache.getCount(appWidgetId);
            boolean server_updating = dCache.getServerUpdating(appWidgetId);
            
            views = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
            views.setTextViewText(R.id.category,    bmark.Label);
            // The empty message appears only when there are no items and no refresh is running.
            // For example, a count of 0 with server_updating true shows the loading text, because
            // a refresh may still bring items.
            if (count == 0 && !server_updating)
            {
            // Sports-score bookmarks say there are no scores; other bookmarks say there are no
            // stories.
            if (bmark.isSportsScore())
                views.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
            else
                views.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
            }
            else
            {
                views.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));
                
            }
            Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + server_updating);

            views.setOnClickPendingIntent(R.id.title_layout, pendingConfigure);
        }
        else  // category not found
        {
            // With no matching bookmark, the initial layout is shown, and clicking it opens
            // configuration so a category can be chosen.
            Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");

            // update view with initial data and wait for configuration click
            views = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
            views.setOnClickPendingIntent(R.id.widget_config, pendingConfigure);
        }
        
        return views;
    }



    /**
     * Sets the headline image. A thumbnail is used only when image downloading is enabled in
     * AppSettings. If its bitmap is already available, it is shown at once. Otherwise a drawable
     * for the group is shown and a WidgetImageListener for this widget is registered on the
     * enclosure. Without a thumbnail, feed items get rss_thumb and other items get thumb.
     */
    private static RemoteViews setRemoteSourceImage(Context context, RemoteViews views, Story nItem, int appWidgetId, String groupId)
    {
        Enclosure thumb = null;
        
        if (AppSettings.getInstance().getDownloadImages())
            thumb = nItem.getThumbnail();

        if (thumb != null)
        {
            Bitmap bitmap = thumb.getBitmap();
            if (bitmap != null)
            {
                views.setImageViewBitmap(R.id.headline_image, bitmap);                
            }
            else  // Enclosure exists - but no Bitmap cache currently
            {
                // Until the bitmap arrives, Utils.getDrawableResource picks a placeholder for the
                // group, and the listener carries the widget id so that widget can be updated
                // later.
                int drawable_id = Utils.getDrawableResource(context, groupId, true);
                views.setImageViewResource(R.id.headline_image, drawable_id);
                thumb.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
                thumb.setPersistEnclosureImage(true);                
            }
        }
        else  // no Enclosure
        {
            if (nItem.isFeed())
                views.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
            else
                views.setImageViewResource(R.id.headline_image, R.drawable.thumb);                
        }
        
        return views;
    }

    
    
    /**
     * Fills the soccer layout. Participant 0 is the home team and participant 1 the away team;
     * buildUpdate calls this only after checking that the event has exactly two participants. Each
     * logo, the team names, group or round, date, site, match status and score are set, and the
     * score text size depends on the event status.
     */
    public static RemoteViews getSoccerViews(Context context, RemoteViews views, Story nItem, int appWidgetId)
    {
        SoccerEvent soccerEvent = (SoccerEvent)nItem.getSportsContent();
        SoccerTeam hTeam = 
            (SoccerTeam)soccerEvent.getParticipantByPosition(0);
        SoccerTeam aTeam = 
            (SoccerTeam)soccerEvent.getParticipantByPosition(1);
        
        Resources resources = context.getResources();
        
        // logos - force re-sizing to match layout requirements
        if (hTeam.hasParticipantLogo())
        {
            Enclosure imageEnclosure = hTeam.getParticipantLogoEnclosure();
            if (imageEnclosure != null)
            {
                // Utils.getPixels converts 30 into a pixel size used for both width and height. It
                // is set on the enclosure before getBitmap so the returned bitmap fits the
                // layout's logo slot.
                int logoSize = Utils.getPixels(context, 30); //W and H
                
                imageEnclosure.setImageSize(logoSize, logoSize);
                Bitmap bitmap = imageEnclosure.getBitmap();
                if (bitmap != null)
                {
                    views.setImageViewBitmap(R.id.home_logo, bitmap);
                    views.setViewVisibility(R.id.home_logo, View.VISIBLE);
                }
                else
                {
                    // With no bitmap yet, the slot gets the onebyone drawable and is hidden,
                    // keeping its space in the layout. The registered listener lets the widget be
                    // refreshed when the image is ready, and setPersistEnclosureImage(true) is set
                    // on the enclosure.
                    views.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
                    views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
                    imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
                    imageEnclosure.setPersistEnclosureImage(true);
                }
            }
        }
        else
        {
            // A team without a logo leaves the slot hidden with the same onebyone drawable.
            views.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
            views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
        }
            

        // The away logo follows the same steps as the home logo, using the away_logo view.
        if (aTeam.hasParticipantLogo())
        {
            Enclosure imageEnclosure = aTeam.getParticipantLogoEnclosure();
            if (imageEnclosure != null)
            {
                int logoSize = Utils.getPixels(context, 30); //W and H
                
                imageEnclosure.setImageSize(logoSize, logoSize);
                Bitmap bitmap = imageEnclosure.getBitmap();
                if (bitmap != null)
                {
                    views.setImageViewBitmap(R.id.away_logo, bitmap);
                    views.setViewVisibility(R.id.away_logo, View.VISIBLE);
                }
                else
                {
                    views.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
                    views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
                    imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
                    imageEnclosure.setPersistEnclosureImage(true);
                }
            }
        }
        else
        {
            views.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
            views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
        }

        // home team
        views.setTextViewText(R.id.home_team, hTeam.getFullName());

        // away team
        views.setTextViewText(R.id.away_team, aTeam.getFullName());

        // group name or round name
        String groupOrRound = soccerEvent.getGroup();
        // An event without a group name shows its round name instead.
        if (groupOrRound.length() == 0)
        {
            groupOrRound = soccerEvent.getRound();
        }
        views.setTextViewText(R.id.group, groupOrRound);

        // event date
        views.setTextViewText(R.id.date, soccerEvent.getFormattedEventDateShort());

        // event location
        views.setTextViewText(R.id.site, soccerEvent.getSiteName());

        // penalty shootout score
        String shootoutScore = "";
        // A shootout line is built only if either side scored in a shootout. For example, 4 and 3
        // produce "\n(4 - 3)", which puts the shootout score on a second line and is appended only
        // in the shootout and post-event states.
        int hShootoutScored = hTeam.getShotsShootoutScoredInt();
        int aShootoutScored = aTeam.getShotsShootoutScoredInt();
        if(hShootoutScored > 0 || aShootoutScored > 0)
        {
            shootoutScore = "\n(" + hShootoutScored + " - " + aShootoutScored + ")";
        }

        // match staus and score
        String score = null;
        String matchStatus = null;
        // The default score size is 14. States that put text in the score field use 12: pre-event
        // (start time), cancelled, delayed, postponed and suspended.
        float scoreTextSize = 14.0F;

        switch (soccerEvent.getEventStatus())
        {
            case SportsEvent.STATUS_PRE_EVENT:
            {
                scoreTextSize = 12.0F;
                matchStatus = resources.getString(R.string.soccer_prematch);
                // Before kickoff, the score field shows the start time instead of goals.
                score = soccerEvent.getStartTime();
                break;
            }
            case SportsEvent.STATUS_MID_EVENT:
            {
                // During play, the status shows the minutes elapsed and the score shows "home -
                // away".
                matchStatus = soccerEvent.getMinutesElapsed();
                score = hTeam.getScore() + " - " + aTeam.getScore();
                break;
            }
            case SportsEvent.STATUS_INTERMISSION:
            {
                matchStatus = resources.getString(R.string.halftime);
                score = hTeam.getScore() + " - " + aTeam.getScore();
                break;
            }
            case SportsEvent.STATUS_SHOOTOUT:
            {
                score = hTeam.getScore() + " - " + aTeam.getScore();
                if (shootoutScore.length() > 0)
                {
                    score += shootoutScore;
                }
                matchStatus = resources.getString(R.string.penalty_shootout);
                break;
            }
            case SportsEvent.STATUS_POST_EVENT:
            {
                score = hTeam.getScore() + " - " + aTeam.getScore();

                // append the shootout score, if any
                if (shootoutScore.length() > 0)
                {
                    score += shootoutScore;
                }
                matchStatus = resources.getString(R.string.soccer_played);
                break;
            }
            case SportsEvent.STATUS_CANCELLED:
            {
                scoreTextSize = 12.0F;
                matchStatus = resources.getString(R.string.soccer_canceled);
                score = resources.getString(R.string.soccer_canceled);
                break;
            }
            case SportsEvent.STATUS_DELAYED:
            {
                scoreTextSize = 12.0F;
                matchStatus = resources.getString(R.string.soccer_delayed);
                score = resources.getString(R.string.soccer_delayed);
                break;
            }
            case SportsEvent.STATUS_POSTPONED:
            {
                scoreTextSize = 12.0F;
                matchStatus = resources.getString(R.string.soccer_posponed);
                score = resources.getString(R.string.soccer_posponed);
                break;
            }
            // A suspended match shows the same strings as a cancelled one.
            case SportsEvent.STATUS_SUSPENDED:
                // same string as canceled
                scoreTextSize = 12.0F;
                matchStatus = resources.getString(R.string.soccer_canceled);
                score = resources.getString(R.string.soccer_canceled);
                break;
            // Any other status leaves matchStatus and score null, and those nulls are what the two
            // text views receive below.
            default:
            {
                break;
            }
        }
        
        // match info
        views.setTextViewText(R.id.match_info, matchStatus);

        // score
        views.setTextViewText(R.id.time, score);
        
        // Adjust text size to better fit the screen for certain long status descriptions
        views.setFloat(R.id.time, "setTextSize", scoreTextSize);    
        
        return views;
    }


    /**
     * Fills the football layout from participant 0 (home) and participant 1 (away): logos, TV
     * channel, team names and a status line. Scores are written only for mid-event, intermission
     * and post-event states. A post-event result adds an overtime marker and winner indicators.
     */
    public static RemoteViews getFootballViews(Context context, RemoteViews views, Story nItem, int appWidgetId)
    {
        FootballEvent event = (FootballEvent)nItem.getSportsContent();
        FootballTeam hTeam = (FootballTeam)event.getParticipantByPosition(0);
        FootballTeam aTeam = (FootballTeam)event.getParticipantByPosition(1);
        
        Resources resources = context.getResources();
        
        // logos - force re-sizing to match layout requirements
        if (hTeam.hasParticipantLogo())
        {
            Enclosure imageEnclosure = hTeam.getParticipantLogoEnclosure();
            if (imageEnclosure != null)
            {
                int logoSize = Utils.getPixels(context, 30); //W and H
                
                imageEnclosure.setImageSize(logoSize, logoSize);
                Bitmap bitmap = imageEnclosure.getBitmap();
                if (bitmap != null)
                {
                    views.setImageViewBitmap(R.id.home_logo, bitmap);
                    views.setViewVisibility(R.id.home_logo, View.VISIBLE);
                }
                else
                {
                    views.setImageViewResource(R.id.home_logo, R.drawable.onebyone);
                    views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
                    imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
                    imageEnclosure.setPersistEnclosureImage(true);
                }
            }
        }
        else
        {
            // Unlike the soccer layout, a team without a logo only has its slot hidden; no
            // drawable is set.
            views.setViewVisibility(R.id.home_logo, View.INVISIBLE);
        }
            

        if (aTeam.hasParticipantLogo())
        {
            Enclosure imageEnclosure = aTeam.getParticipantLogoEnclosure();
            if (imageEnclosure != null)
            {
                int logoSize = Utils.getPixels(context, 30); //W and H
                
                imageEnclosure.setImageSize(logoSize, logoSize);
                Bitmap bitmap = imageEnclosure.getBitmap();
                if (bitmap != null)
                {
                    views.setImageViewBitmap(R.id.away_logo, bitmap);
                    views.setViewVisibility(R.id.away_logo, View.VISIBLE);
                }
                else
                {
                    views.setImageViewResource(R.id.away_logo, R.drawable.onebyone);
                    views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
                    imageEnclosure.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
                    imageEnclosure.setPersistEnclosureImage(true);
                }
            }
        }
        else
        {
            views.setViewVisibility(R.id.away_logo, View.INVISIBLE);
        }
        
        
        // TV Network
        String tvChannel = event.getTVChannel();
        views.setTextViewText(R.id.tv_channel, tvChannel);
        
        // home team
        views.setTextViewText(R.id.home_team, hTeam.getFullName());

        // away team
        views.setTextViewText(R.id.away_team, aTeam.getFullName());
        
        // The status defaults to empty, so a status outside the cases below shows an empty time
        // text, and show_score stays false so the score views are not written.
        String status = "";
        boolean show_score = false;
        switch (event.getEventStatus())
        {
            case SportsEvent.STATUS_PRE_EVENT:
                status = event.getStartTime();
                break;

            case SportsEvent.STATUS_MID_EVENT:
            {
                // Mid-game status is the short period label from Utils.formatPeriodShort, followed
                // by a space and the time remaining.
                String quarterStr = Utils.formatPeriodShort(context, 
                                                            event.getPeriod(), 
                                                            event.getEventStyle());
                status = quarterStr + " " + event.getTimeRemaining();
                show_score = true;
                break;
            }
            
            case SportsEvent.STATUS_POST_EVENT:
            {
                // Regulation is 4 periods, or 2 for the half-period event style. If either team
                // has more subscores than that, the status becomes sports_final followed by "/"
                // and sports_ot. For example, 5 subscores in a 4-period game add the overtime
                // marker.
                int regulation_periods = 4;
                if (event.getEventStyle() == SportsEvent.EVENT_HALFPERIODS)
                {
                    regulation_periods = 2;
                }
                
                status = resources.getString(R.string.sports_final);
                show_score = true;
                // check if any subscore exceeds regulation period count (i.e. Overtime)
                if (hTeam.getSubScoreCount() > regulation_periods || 
                    aTeam.getSubScoreCount() > regulation_periods)
                {
                    status = status + "/" + context.getString(R.string.sports_ot);
                }
                
                // update winner related columns
                views.setViewVisibility(R.id.home_winner, View.INVISIBLE);
                views.setViewVisibility(R.id.away_winner, View.INVISIBLE);
                
                if (hTeam.getEventOutcome() == Team.OUTCOME_WIN)
                    views.setViewVisibility(R.id.home_winner, View.VISIBLE);
                else if (aTeam.getEventOutcome() == Team.OUTCOME_WIN)
                    views.setViewVisibility(R.id.away_winner, View.VISIBLE);
            }
            break;
            
            case SportsEvent.STATUS_POSTPONED:
                status = resources.getString(R.string.sports_posponed);
                break;
            case SportsEvent.STATUS_DELAYED:
                status = resources.getString(R.string.sports_delayed);
                break;
            case SportsEvent.STATUS_CANCELLED:
                status = resources.getString(R.string.sports_canceled);
                break;
            case SportsEvent.STATUS_RESCHEDULED:
                status = resources.getString(R.string.sports_rescheduled);
                break;
            case SportsEvent.STATUS_INTERMISSION:
                status = resources.getString(R.string.halftime);
                show_score = true;
                break;
        }            
            
        // Scores are set only for states that set show_score, so pre-game and cancelled-type
        // states leave the score views unchanged.
        if (show_score)
        { // score
            views.setTextViewText(R.id.home_score, hTeam.getScore());
            views.setTextViewText(R.id.away_score, aTeam.getScore());
        }
            
        // match info / timestamp
        views.setTextViewText(R.id.time, status);
        
        return views;
    }


    /**
     * Returns the story after moving from the stored position by direction, or null when the
     * bookmark id is null or empty or no stories are loaded. With a non-empty id it also records
     * the story count and whether a refresh started in WidgetDataCache. Wrapping resets rather
     * than taking a modulus: with 5 items, position 4 plus 1 becomes 0, and position 0 minus 1
     * becomes 4. Any other overshoot also goes to 0, and any negative result to the last index.
     */
    public static Story getNextItem(Context context, int appWidgetId, String bookmarkId, int position, int direction, boolean force_refresh)
    {
        Story nItem = null;
        
        if (bookmarkId != null && bookmarkId.length() > 0)
        {
            ItemsDataCache iCache = ItemsDataCache.getInstance();
            List<Object> items = new ArrayList<Object>();
            boolean server_updating = false;
            BookmarkItem bookmarkItem = iCache.getBookmarkItemById(bookmarkId);
            if (bookmarkItem != null)
            {
                boolean is_stale;
                // The bookmark's stored items are loaded before they are read below.
                bookmarkItem.LoadBookmarkItem(false); 
                ArrayList<Story> storyItems = bookmarkItem.getItems();
                
                Iterator<Story> iter = storyItems.iterator(); 
                while(iter.hasNext())
                {
                    Story story = iter.next();
                    // Null entries are skipped so that count and indexing cover only real stories.
                    if(story != null)
                    {
                        items.add(story);
                    }
                }
                
                // check for old data
                is_stale = bookmarkItem.isStale();
                Diagnostics.w(TAG, "bItem is stale: " + is_stale + " refresh: " + force_refresh);
                // A refresh starts when it is forced or when the data is stale. It runs on its own
                // thread, so this call still returns a story from the items already loaded, and
                // the server-updating flag tells buildUpdate to show the loading text if there are
                // none.
                if (force_refresh || is_stale)
                {
                    Thread thread = new Thread(new WidgetUpdateContent(context, appWidgetId, bookmarkId));
                    thread.start();
                    server_updating = true;
                }
            }
            
            // This count is taken before any refresh completes, so it reflects only the items
            // loaded now.
            int count = items.size();
            
            WidgetDataCache dCache = WidgetDataCache.getInstance();
            // The count and flag are stored even when no story is found, because buildUpdate's
            // no-story branch reads them.
            dCache.setCount(appWidgetId, count);
            dCache.setServerUpdating(appWidgetId, server_updating);

            if (count > 0)
            {
                position += direction;
                // rolling over to latest news item
                if (position >= count)
                {
                    position = 0;
                }
                // rolling over to previous item
                else if (position < 0)
                {
                    position = count - 1;
                }
                
                Diagnostics.d(TAG, "getNextItem:" + "position{ " + position + " }" + " size { " + count + " }");
                nItem = (Story) items.get(position);
                // The new position is saved so the next call steps from the story shown now.
                WidgetDataCache.getInstance().setPosition(appWidgetId, position);
            }
            else
            {
                Diagnostics.w(TAG, "items size is 0");
            }
        }
        
        return nItem;
    }
}
