/*
 * Builds the RemoteViews for the large news widget and clears its state when the last one is
 * removed. buildUpdate reads the widget's category and position from WidgetDataCache and asks the
 * inherited getNextItem for the story to show. It then fills one of several layouts: a soccer or
 * football scoreboard for two-team sports events, a news headline with thumbnail, time and summary
 * for other stories, or a loading or setup layout when no story comes back. The arrow, refresh and
 * play buttons send actions to UpdateService, whose worker thread calls buildUpdate again to
 * redraw.
 */
package com.handmark.mpp.ironman;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.data.sports.SportsEvent;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.SportsScoresAdapter;

import java.util.Date;

public class NewsWidgetLarge extends NewsWidget {
    private static final String TAG = "mpp:NewsWidgetLarge";
	
	@Override
	public void onDisabled(Context context) {
		// Runs when the last large widget is removed. It stops the service and drops this class's
		// pending requests and cached widget data.
		Diagnostics.w(TAG, "OnDisabled()");
		context.stopService(new Intent(context, UpdateService.class));
        // removeUpdate matches queued requests by the class name WidgetDataCache holds for each
        // widget id, so it is called before this class's cache entries are removed.
        UpdateService.removeUpdate(NewsWidgetLarge.class.getName());
        WidgetDataCache.getInstance().removeAllWidgets(NewsWidgetLarge.class.getName());
	}

    /**
     * direction is handed to getNextItem together with the cached position; UpdateService passes
     * -1 for the previous arrow, 1 for next and 0 for a redraw in place. forceRefresh is also
     * passed on, and it swaps the refresh button for a stop icon.
     */
    public static RemoteViews buildUpdate(Context context, int appWidgetID, int direction, boolean forceRefresh) {
        Diagnostics.d(TAG, "Building update: " + appWidgetID);
        // The static Configuration is pointed at the given context first, because code reached
        // from here reads Configuration.getApplicationContext(), for example to load action
        // description strings.
        Configuration.setApplicationContext(context);
        Configuration.InitializeProperties();

        WidgetDataCache dCache = WidgetDataCache.getInstance();
        String categoryID = dCache.getCategoryId(appWidgetID);

        GroupDataCache gCache = GroupDataCache.getInstance();
        // The category id may not match any bookmark; a null bmark later selects the setup layout
        // when there is no story.
        Bookmark bmark = gCache.getBookmarkById(categoryID);

        Resources res = context.getResources();
        RemoteViews views = null;

        Intent configIntent = new Intent(context, WidgetConfigureActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetID);
        configIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetID);
        // The widget id is used as the request code, so each widget keeps its own PendingIntent;
        // with FLAG_UPDATE_CURRENT, intents that differ only in extras would otherwise share one
        // and carry the last widget's id.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, appWidgetID, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int position = dCache.getPosition(appWidgetID);
        Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);

        // A null result selects the loading or setup layouts in the final else branch.
        Story nItem = getNextItem(context, appWidgetID, categoryID, position, direction, forceRefresh);

        if(nItem!=null) {
            // The id is read before a duplicate is resolved, so the viewer intent carries the id
            // the story has in this category, not the id of the item it resolves to.
            String itemID = nItem.Id;
            if(nItem.isDupItem()) {
                nItem = nItem.resolveDupItem();
            }

            // Only soccer and football events with exactly two participants get a scoreboard
            // layout; each layout is created here and handed to a helper that returns the views to
            // use.
            if(nItem.isSportsContent() && SportsScoresAdapter.twoTeamEvent(nItem, SportsEvent.class) != null) {
                if(nItem.isSoccerContent()) {
                    SoccerEvent soccerEvent = (SoccerEvent)nItem.getSportsContent();
                    if(soccerEvent!=null && soccerEvent.getParticipantCount()==2) {
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_soccer_large);
                        views = getSoccerViews(context, views, nItem, appWidgetID);
                    }
                } else if(nItem.isFootballContent()) {
                    FootballEvent event = (FootballEvent)nItem.getSportsContent();
                    if(event!=null && event.getParticipantCount()==2) {
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_football_large);
                        views = getFootballViews(context, views, nItem, appWidgetID);
                    }
                }
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_news_large);
                Enclosure image = null;
                // The thumbnail is fetched only when the download-images setting is on; otherwise
                // image stays null and a default thumbnail is shown.
                if(AppSettings.getInstance().getDownloadImages()) {
                    image = nItem.getThumbnail();
                }
                if (image != null) {
                    Bitmap bmp = image.getBitmap();
                    if (bmp != null) {
                        views.setImageViewBitmap(R.id.headline_image, bmp);
                        views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                    } else {
                        int resID = Utils.getDrawableResource(context, categoryID, true);
                        views.setImageViewResource(R.id.headline_image, resID);
                        views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                        image.setImageReadyListener(new WidgetImageListener(context, appWidgetID), null);
                        image.setPersistEnclosureImage(true);
                    }
                } else {
                    // Items with no usable thumbnail get rss_thumb when they come from a feed and
                    // the generic thumb otherwise.
                    if (nItem.isFeed()) {
                        views.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
                    } else {
                        views.setImageViewResource(R.id.headline_image, R.drawable.thumb);
                    }
                    views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                }

                if (!nItem.isUndated()) {
                    // The age is measured from the current time to the story's timestamp; undated
                    // stories get an empty timestamp text instead.
                    long time = new Date().getTime();
                    String formated_time = com.handmark.mpp.util.Utils.formatTimeSince(context, time, nItem.getTimestampLong());
                    views.setTextViewText(R.id.timestamp, formated_time);
                } else {
                    views.setTextViewText(R.id.timestamp, "");
                }

                SpannableString title = new SpannableString(nItem.getTitle());
                // The style span covers the whole title, so unread stories appear fully bold and
                // read ones in normal weight.
                if (nItem.isStoryRead()) {
                    title.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
                } else {
                    title.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(), 0);
                }
                views.setTextViewText(R.id.headline_title, title);

                String summary = nItem.AbstractHtml;
                // Line breaks written as <br/> become newlines before all other tags are stripped
                // non-greedily: "a<br/><b>b</b>" turns into "a\nb". A null or empty summary is
                // passed on unchanged.
                if (summary != null && summary.length() > 0) {
                    summary = summary.replaceAll("\\<br/>", "\n");
                    summary = summary.replaceAll("\\<.*?>", "");
                }
                views.setTextViewText(R.id.story_summary, summary);
            }

            Intent intent;
            // Photo items open the image viewer; all other items open the item viewer.
            if(nItem.isPhoto()) {
                intent = new Intent(context, ImageViewerActivity.class);
            } else {
                intent = new Intent(context, ItemViewerActivity.class);
            }
            intent.putExtra("restoreState", false);
            intent.putExtra(ContentUtils.BOOKMARK, categoryID);
            intent.putExtra(ContentUtils.STORYID, itemID);
            intent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetID);
            Diagnostics.d(TAG, "UpdateIntent:" + itemID);
            // The extras name the category, the story and the widget, and the widget id again
            // serves as the request code so each widget's story click stays separate.
            PendingIntent updateIntent = PendingIntent.getActivity(context, appWidgetID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.story_layout, updateIntent);

            // Arrows
            int itemPos = dCache.getPosition(appWidgetID);
            // The arrows are enabled by the position within the cached count. With a count of 5,
            // position 0 disables only left, position 4 disables only right, and positions 1 to 3
            // enable both; a count of 1 disables both.
            int smallest = 0;
            int largest = dCache.getCount(appWidgetID) - 1;

            if (itemPos > smallest) {
                Intent prevIntent = new Intent(UpdateService.ACTION_PREV);
                prevIntent.setClass(context, UpdateService.class);
                prevIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetID);
                views.setOnClickPendingIntent(R.id.left,
                        PendingIntent.getService(context, appWidgetID, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.left, R.drawable.widget_previous);
            } else {
                // A disabled arrow still gets a click intent, but ACTION_DISABLED makes
                // UpdateService return without queuing any update.
                Intent prevIntent = new Intent(UpdateService.ACTION_DISABLED);
                prevIntent.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.left,
                        PendingIntent.getService(context, appWidgetID, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.left, R.drawable.widget_previous_disabled);
            }

            if (itemPos < largest) {
                Intent nextIntent = new Intent(UpdateService.ACTION_NEXT);
                nextIntent.setClass(context, UpdateService.class);
                nextIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetID);
                views.setOnClickPendingIntent(R.id.right,
                        PendingIntent.getService(context, appWidgetID, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.right, R.drawable.widget_next);
            } else {
                Intent nextIntent = new Intent(UpdateService.ACTION_DISABLED);
                nextIntent.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.right,
                        PendingIntent.getService(context, appWidgetID, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.right, R.drawable.widget_next_disabled);
            }

            if (forceRefresh) {
                // While forceRefresh is set, refresh shows the stop icon and its click does
                // nothing.
                Intent refreshIntent = new Intent(UpdateService.ACTION_DISABLED);
                refreshIntent.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.refresh,
                        PendingIntent.getService(context, appWidgetID, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.refresh, R.drawable.widget_stop_dark);
            } else {
                // The refresh request carries the widget id, so UpdateService queues a forced
                // refresh for this widget only.
                Intent refreshIntent = new Intent(UpdateService.ACTION_REFRESH);
                refreshIntent.setClass(context, UpdateService.class);
                refreshIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetID);
                views.setOnClickPendingIntent(R.id.refresh,
                        PendingIntent.getService(context, appWidgetID, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.refresh, R.drawable.widget_refresh);
            }

            Intent playIntent = new Intent(UpdateService.ACTION_PLAY);
            playIntent.setClass(context, UpdateService.class);
            playIntent.putExtra(UpdateService.INTENT_WIDGETID, appWidgetID);
            // The icon shows the current play mode, pause while playing and play while stopped; a
            // click toggles the mode in UpdateService, which then redraws this widget.
            views.setImageViewResource(R.id.play, dCache.isPlayMode(appWidgetID) ? R.drawable.widget_pause : R.drawable.widget_play);
            views.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, appWidgetID, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // The category label and the title area that opens configuration are set for all story
            // layouts, scoreboards included.
            views.setTextViewText(R.id.category, bmark != null ? bmark.Label : "");
            views.setOnClickPendingIntent(R.id.title_layout, configPendingIntent);
        } else {
            if(bmark!=null) {
                // With a known bookmark but no story, the text depends on the cache: a count of 0
                // with no server update in progress shows "no scores" or "no stories", and any
                // other case shows the loading message.
                int count = dCache.getCount(appWidgetID);
                boolean updating = dCache.getServerUpdating(appWidgetID);
                views = new RemoteViews(context.getPackageName(), R.layout.widget_loading_large);
                views.setTextViewText(R.id.category, bmark.Label);
                if (count==0 && !updating) {
                    if (bmark.isSportsScore()) {
                        views.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
                    } else {
                        views.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
                    }
                } else {
                    views.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));
                }
                Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + updating);
                views.setOnClickPendingIntent(R.id.title_layout, configPendingIntent);
            } else {
                Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");
                // An unknown category shows the initial layout, whose config view opens
                // WidgetConfigureActivity for this widget.
                views = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
                views.setOnClickPendingIntent(R.id.widget_config, configPendingIntent);
            }
        }

		return views;
	}
}
