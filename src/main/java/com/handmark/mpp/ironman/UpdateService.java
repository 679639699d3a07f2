/*
 * Runs widget redraws for both widget sizes on a single background thread fed by a shared request
 * queue. The static requestUpdate and removeUpdate methods, onStart and the worker thread touch
 * the static queue and the sThreadRunning flag only while holding sLock. onStart turns button
 * actions into queued requests and starts the worker if none is running. run drains the queue,
 * rebuilds each widget through updateAppWidget, schedules the next slideshow step for widgets in
 * play mode and stops the service once the queue is empty.
 */
package com.handmark.mpp.ironman;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class UpdateService extends Service
		implements Runnable {
    private static final String TAG = "mpp:UpdateService";
    private static Object sLock = new Object();

    /**
     * FIFO of pending redraws; duplicates are allowed, so one widget can have several requests
     * waiting with different directions.
     */
    private static Queue<WidgetRequestHolder> sAppWidgetIds = new LinkedList<WidgetRequestHolder>();

    /**
     * Set by onStart and cleared only by hasMoreUpdates, both under sLock, so at most one worker
     * thread drains the queue at a time.
     */
    private static boolean sThreadRunning = false;

    /**
     * Delay in milliseconds between slideshow steps in play mode, so 10000 means 10 seconds.
     */
    private static final long REFRESH_UPDATE_INTERVAL = 10000;

    public static final String INTENT_WIDGETID = "widgetId";
    public static final String ACTION_NEXT = "com.handmark.mpp.ironman.ACTION_NEXT";
    public static final String ACTION_PREV = "com.handmark.mpp.ironman.ACTION_PREV";
    public static final String ACTION_DISABLED = "com.handmark.mpp.ironman.ACTION_DISABLED";
    public static final String ACTION_PLAY = "com.handmark.mpp.ironman.ACTION_PLAY";
    public static final String ACTION_REFRESH = "com.handmark.mpp.ironman.ACTION_REFRESH";

    public UpdateService() {
        super();
    }

    /**
     * Enqueues the holders as given, keeping their direction and forceRefresh values.
     */
    public static void requestUpdate(WidgetRequestHolder[] appWidgetIds) {
        synchronized (sLock) {
            for (WidgetRequestHolder appWidgetId : appWidgetIds) {
                sAppWidgetIds.add(appWidgetId);
            }
        }
    }

    /**
     * Each id is wrapped with direction 0 and no forced refresh, so the widget is only redrawn in
     * place.
     */
    public static void requestUpdate(int[] appWidgetIds) {
        synchronized (sLock) {
            for (int appWidgetId : appWidgetIds) {
                Diagnostics.d(TAG, "Added widgetId: " + appWidgetId);
                sAppWidgetIds.add(new WidgetRequestHolder(appWidgetId));
            }
        }
    }

    public static void requestUpdate(int appWidgetId) {
        synchronized (sLock) {
            Diagnostics.d(TAG, "Added Id" + appWidgetId);
            sAppWidgetIds.add(new WidgetRequestHolder(appWidgetId));
        }
    }

    /**
     * Queue.remove takes out only the first request equal to each holder, and equality compares
     * widget ids alone: queue [5, 7, 5] and a holder for 5 leave [7, 5].
     */
    public static void removeUpdate(WidgetRequestHolder[] appWidgetIds) {
        synchronized (sLock) {
            for (WidgetRequestHolder appWidgetId : appWidgetIds) {
                sAppWidgetIds.remove(appWidgetId);
            }
        }
    }

    /**
     * removeAll with a singleton drops every request for each id: queue [5, 7, 5] and id 5 leave
     * [7].
     */
    public static void removeUpdate(int[] nativeWidgetIds) {
        synchronized (sLock) {
            for (int appWidgetId : nativeWidgetIds) {
                sAppWidgetIds.removeAll(Collections.singleton(new WidgetRequestHolder(appWidgetId)));
            }
        }
    }

    /**
     * Each queued id is looked up in WidgetDataCache; an id with no recorded class name never
     * equals className and stays queued.
     */
    public static void removeUpdate(String className) {
        synchronized (sLock) {
            Iterator<WidgetRequestHolder> iterator = sAppWidgetIds.iterator();
            while (iterator.hasNext()) {
                if (className.equals(WidgetDataCache.getInstance().getClassName(iterator.next().mWidgetID))) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns null when the queue is empty.
     */
    private static WidgetRequestHolder getNextUpdate() {
        synchronized (sLock) {
            WidgetRequestHolder updateWidget = null;
            if (sAppWidgetIds.peek() != null) {
                updateWidget = sAppWidgetIds.poll();
            }

            return updateWidget;
        }
    }

    /**
     * Dispatches on the provider class registered for the widget id and pushes the built views. It
     * returns false when the id has no provider info, when the class is neither widget class, or
     * when no views were built.
     */
    public static boolean updateAppWidget(Context context, int appWidgetID, int direction, boolean forceRefresh) {
        RemoteViews views = null;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetID);
        if (appWidgetInfo != null) {
            String className = appWidgetInfo.provider.getClassName();

            if (className.equals(NewsWidget.class.getName())) {
                views = NewsWidget.buildUpdate(context, appWidgetID, direction, forceRefresh);
            } else if (className.equals(NewsWidgetLarge.class.getName())) {
                views = NewsWidgetLarge.buildUpdate(context, appWidgetID, direction, forceRefresh);
            }

            if (views != null) {
                appWidgetManager.updateAppWidget(appWidgetID, views);
                return true;
            }
        }

        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // widgetID stays 0 without an intent and becomes -1 when the extra is missing; both fail
        // the widgetID > 0 checks below, so no request is queued, though the worker is still
        // started.
        int widgetID = 0;
        String action = null;
        if (intent != null) {
            widgetID = intent.getIntExtra(INTENT_WIDGETID, -1);
            action = intent.getAction();
        }

        Diagnostics.i(TAG, "onStart - widgetId: " + widgetID + " action: " + action);

        if (ACTION_PREV.equals(action)) {
            Diagnostics.d(TAG, "Requested ACTION_PREV action - widgetId=" + widgetID);
            if (widgetID > 0) {
                // Direction -1 steps back one story, and ACTION_NEXT below uses 1 to step forward.
                WidgetRequestHolder widget = new WidgetRequestHolder(widgetID, -1);
                requestUpdate(new WidgetRequestHolder[]{widget});
            }

        } else if (ACTION_NEXT.equals(action)) {
            Diagnostics.d(TAG, "Requested ACTION_NEXT action - widgetId=" + widgetID);
            if (widgetID > 0) {
                WidgetRequestHolder widget = new WidgetRequestHolder(widgetID, 1);
                requestUpdate(new WidgetRequestHolder[]{widget});
            }

        } else if (ACTION_REFRESH.equals(action)) {
            if (widgetID > 0) {
                Diagnostics.d(TAG, "ACTION_REFRESH - widgetId=" + widgetID);
                // This holder has direction 0 with forceRefresh set, which buildUpdate shows as a
                // stop icon on the refresh button.
                WidgetRequestHolder widget = new WidgetRequestHolder(widgetID, true);
                requestUpdate(new WidgetRequestHolder[]{widget});
            }

        } else if (ACTION_PLAY.equals(action)) {
            if (widgetID > 0) {
                WidgetDataCache cache = WidgetDataCache.getInstance();
                // Play mode is toggled first, so the direction-0 redraw queued next shows the new
                // play or pause icon.
                cache.setIsPlayMode(widgetID, !cache.isPlayMode(widgetID));
                Diagnostics.d(TAG, "ACTION_PLAY - widgetId=" + widgetID + " - on: " + cache.isPlayMode(widgetID));

                WidgetRequestHolder widget = new WidgetRequestHolder(widgetID, 0);
                requestUpdate(new WidgetRequestHolder[]{widget});

                if (!cache.isPlayMode(widgetID)) {
                    // The PendingIntent is rebuilt with the same action, component and request
                    // code that run uses when scheduling, so AlarmManager.cancel matches and
                    // removes the pending next step.
                    Intent playIntent = new Intent(UpdateService.ACTION_NEXT);
                    playIntent.setClass(this, UpdateService.class);
                    playIntent.putExtra(INTENT_WIDGETID, widgetID);
                    Diagnostics.i(TAG, "Removing next update for: " + widgetID);

                    PendingIntent updatePending = PendingIntent.getService(this, widgetID, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(updatePending);
                }
            }
        } else if (ACTION_DISABLED.equals(action)) {
            Diagnostics.d(TAG, "ACTION_DISABLED - disabled button pressed, do nothing");
            // Returns before the worker check, so a disabled button neither queues work nor starts
            // a thread.
            return;
        }

        synchronized (sLock) {
            if (!sThreadRunning) {
                sThreadRunning = true;
                new Thread(this).start();
            }
        }
    }

    /**
     * The flag is cleared in the same locked step that finds the queue empty. A request queued
     * after that check sees the flag down and starts a new thread, and one queued before it is
     * picked up by the current worker.
     */
    private static boolean hasMoreUpdates() {
        synchronized (sLock) {
            boolean more = !sAppWidgetIds.isEmpty();
            if (!more) {
                sThreadRunning = false;
            }

            return more;
        }
    }

    @Override
    public void run() {
        // Each buildUpdate also sets the context itself; this covers code reached before it, such
        // as the WidgetDataCache lookups below.
        Configuration.setApplicationContext(this);

        while (hasMoreUpdates()) {
            WidgetRequestHolder request = getNextUpdate();
            int appWidgetID = request.mWidgetID;
            Diagnostics.v(TAG, "run - Widget ID:" + appWidgetID);

            // A failed update drops every queued request for that widget id, since equality
            // compares ids only.
            if (updateAppWidget(this, appWidgetID, request.mDirection, request.mForceRefresh) == false) {
                Diagnostics.d(TAG, "Remove from update Widget ID:" + appWidgetID);
                removeUpdate(new int[]{appWidgetID});
            }

            // In play mode each redraw schedules an ACTION_NEXT alarm REFRESH_UPDATE_INTERVAL
            // ahead; a redraw at time t sets the alarm for t + 10000, which returns through
            // onStart as a direction-1 request and schedules the next one.
            if (WidgetDataCache.getInstance().isPlayMode(appWidgetID)) {
                Intent playIntent = new Intent(UpdateService.ACTION_NEXT);
                playIntent.setClass(this, UpdateService.class);
                playIntent.putExtra(INTENT_WIDGETID, appWidgetID);
                long nextUpdate = System.currentTimeMillis() + REFRESH_UPDATE_INTERVAL;
                Diagnostics.i(TAG, "Scheduling next update for: " + appWidgetID + " time: " + nextUpdate);

                PendingIntent updatePending = PendingIntent.getService(this, appWidgetID, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Cancelling first leaves at most one pending step per widget; RTC alarms do not
                // wake a sleeping device.
                alarmManager.cancel(updatePending);
                alarmManager.set(AlarmManager.RTC, nextUpdate, updatePending);
            }
        }

        // Reached only after hasMoreUpdates found the queue empty and cleared sThreadRunning.
        stopSelf();
    }

    /**
     * One queued redraw: the widget id, a direction of -1, 0 or 1, and whether to force a refresh.
     * Equality and hashCode use the widget id alone, so requests for the same widget with
     * different directions count as equal.
     */
    public static class WidgetRequestHolder {
        protected int mWidgetID;
        protected int mDirection;
        protected boolean mForceRefresh;

        public WidgetRequestHolder(int widgetID, int direction) {
            mWidgetID = widgetID;
            mDirection = direction;
        }

        public WidgetRequestHolder(int widgetID, boolean forceRefresh) {
            mWidgetID = widgetID;
            mDirection = 0;
            mForceRefresh = forceRefresh;
        }

        /**
         * Leaves mForceRefresh at its default of false, giving a plain redraw in place.
         */
        public WidgetRequestHolder(int widgetID) {
            mWidgetID = widgetID;
            mDirection = 0;
        }

        /**
         * Requests are the same when they are for the same widget, so removeUpdate drops them.
         */
        @Override
        public boolean equals(Object o) {
            return (o instanceof WidgetRequestHolder) && ((WidgetRequestHolder) o).mWidgetID == mWidgetID;
        }

        @Override
        public int hashCode() {
            // Matches equals, which compares only mWidgetID.
            return mWidgetID;
        }
    }
}
