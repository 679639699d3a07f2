/*
 * Places, configures, taps and removes home-screen widgets under Robolectric as a launcher and the
 * platform would, for a user who has signed up against the ContentServer. @Before makes that user
 * and closes its front activity. place() binds a widget id, runs the configure activity and hands
 * every queued service start to UpdateService through runServices(); tap() and the alarm step
 * reuse runServices(). Widget views are read from the shadow AppWidgetManager, where image() tells
 * a bitmap (-1) from a drawable resource. mNextId and mStartId only grow within a test, so each
 * widget and each service start gets its own number.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.NewsWidget;
import com.handmark.mpp.ironman.NewsWidgetLarge;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.ironman.UpdateService;
import com.handmark.mpp.server.MppRSSBookmarkAdd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.ContentServer;

/**
 * Issue 9: home-screen widgets placed, configured, stepped and removed as a launcher and the
 * platform would do it, for a user who has run the app, against the content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class WidgetJobsTest {
	/**
	 * The namespace that android: attributes in the provider xml are read under.
	 */
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	/**
	 * Appended to each device id string after a nanoTime part, so every user made here differs.
	 */
	private static int sDevice = 0;
	private AppHost mHost;
	private Application mApp;
	private AppWidgetManager mManager;
	private int mNextId = 1;
	private ServiceController<UpdateService> mService;
	private int mStartId = 0;

	@Before
	public void userWhoRanTheApp() throws Exception {
		mHost = CatalogFeedsTest.newUser("35830000" + System.nanoTime() % 1000000 + (sDevice++));
		// Finishing and settling leaves no app activity in front, so the widget flows start from
		// the home screen.
		mHost.top().finish();
		mHost.settle();
		mApp = RuntimeEnvironment.getApplication();
		mManager = AppWidgetManager.getInstance(mApp);
	}

	/**
	 * The launcher's part: binds a new widget id to the provider its xml describes, runs the
	 * configure activity that xml names and picks the folder there; the platform's part: starts the
	 * services asked for.
	 */
	private int place(Class<? extends AppWidgetProvider> provider, int xml, String folder) throws Exception {
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(mApp, provider);
		XmlResourceParser parser = mApp.getResources().getXml(xml);
		// The empty body skips to the first start tag, the provider element, whose attributes are
		// read next.
		while (parser.next() != XmlResourceParser.START_TAG) {
		}
		// The configure attribute holds a class name, so the ComponentName is built from the
		// string.
		info.configure = new ComponentName(mApp, parser.getAttributeValue(ANDROID, "configure"));
		info.initialLayout = parser.getAttributeResourceValue(ANDROID, "initialLayout", 0);
		// Checks that the xml was parsed, not just defaulted to 0.
		assertEquals(R.layout.widget_initial, info.initialLayout);
		shadowOf(mManager).addInstalledProvider(info);
		// Ids start at 1 and rise per placed widget within a test.
		int id = mNextId++;
		shadowOf(mManager).bindAppWidgetId(id, info.provider);
		// The enabled broadcast goes to the provider as it would for a first instance.
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(info.provider));

		Activity configure = mHost.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		ListView list = (ListView) configure.findViewById(R.id.category_list);
		// If several rows match, the last one wins; -1 fails the assertion below.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			if (o instanceof GroupListItem && ((GroupListItem) o).getLabel().equals(folder))
				row = i;
		}
		assertTrue("no folder " + folder, row >= 0);
		list.performItemClick(null, row, row);
		mHost.settle();
		// the launcher keeps the widget on RESULT_OK for its id
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Runs the service starts the folder pick asked for, so the widget has drawn before place
		// returns.
		runServices();
		return id;
	}

	/**
	 * Hands each start the app asked for to an UpdateService, and waits until it has stopped itself
	 * before the next start comes, as the platform may deliver them.
	 */
	private void runServices() {
		// Each queued start gets a fresh service instance and the next start id, and must stop
		// itself within 10 s or the test fails. Starts queued while one runs are taken up on the
		// next pass.
		Intent started;
		while ((started = shadowOf(mApp).getNextStartedService()) != null) {
			mService = Robolectric.buildService(UpdateService.class, started).create();
			mService.startCommand(0, ++mStartId);
			assertTrue(mHost.waitFor(() -> shadowOf(mService.get()).isStoppedBySelf(), 10000));
		}
	}

	private View widget(int id) {
		return shadowOf(mManager).getViewFor(id);
	}

	private String text(int widget, int id) {
		View v = widget(widget);
		// null while the widget has no view, or while its layout lacks that id, so waitFor can
		// poll until the layout changes.
		return (v == null || v.findViewById(id) == null) ? null : ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The drawable resource an image shows; -1 for a bitmap. */
	private int image(int widget, int id) {
		ImageView iv = (ImageView) widget(widget).findViewById(id);
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** Taps a button or area of the widget; the platform runs what its PendingIntent names. */
	private void tap(int widget, int id) {
		// The click only queues the service start its PendingIntent names; runServices then runs
		// it.
		widget(widget).findViewById(id).performClick();
		runServices();
	}

	private static List<Story> stories(String folder) {
		// The folder's cached stories, by id, that the widget text is compared against.
		return ItemsDataCache.getInstance().getBookmarkItemById(folder).getItems();
	}

	@Test
	public void configuredWidgetShowsFirstHeadlineWithCategoryTimeAndThumbnail() throws Exception {
		final int id = place(NewsWidget.class, R.xml.news_widget_provider, "Photos");
		assertTrue(mHost.waitFor(() -> text(id, R.id.headline_title) != null, 10000));
		// The Photos folder is read from the cache as G2.
		assertEquals(stories("G2").get(0).getTitle(), text(id, R.id.headline_title));
		assertEquals("Photos", text(id, R.id.category));
		// Timestamps are relative, so only the suffix is checked.
		assertTrue(text(id, R.id.timestamp).endsWith(" ago"));
		// the story's thumbnail once it has loaded, not a stand-in drawable
		assertTrue(mHost.waitFor(() -> image(id, R.id.headline_image) == -1, 10000));
	}

	@Test
	public void largeWidgetStepsPlaysAndRefreshes() throws Exception {
		final int id = place(NewsWidgetLarge.class, R.xml.news_widget_large_provider, "News - Business");
		List<Story> items = stories("G11");
		assertEquals(items.get(0).getTitle(), text(id, R.id.headline_title));
		// At the first story, previous is disabled.
		assertEquals(R.drawable.widget_previous_disabled, image(id, R.id.left));

		// Each step redraws the headline and re-enables previous once past the first story.
		tap(id, R.id.right);
		assertEquals(items.get(1).getTitle(), text(id, R.id.headline_title));
		assertEquals(R.drawable.widget_previous, image(id, R.id.left));
		tap(id, R.id.left);
		assertEquals(items.get(0).getTitle(), text(id, R.id.headline_title));

		// play shows pause and sets an alarm that steps on
		tap(id, R.id.play);
		assertEquals(R.drawable.widget_pause, image(id, R.id.play));
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		// Fires the alarm's PendingIntent directly instead of advancing the clock; the service
		// start it queues runs like a tap's.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		runServices();
		assertEquals(items.get(1).getTitle(), text(id, R.id.headline_title));
		tap(id, R.id.play);
		assertEquals(R.drawable.widget_play, image(id, R.id.play));
		tap(id, R.id.left);

		// refresh brings what the server added since, and its button back once the fetch is done
		final String added = "Port handles record tonnage " + System.nanoTime();
		ContentServer server = ContentServer.start();
		server.addItem("F111", added, "Cranes worked through the night.");
		// the fetch is answered once the service has drawn its "refreshing" update, as a server
		// further off would be
		synchronized (server) {
			// tap returns only after the service has stopped itself; the refresh's final state is
			// awaited after the lock is let go.
			tap(id, R.id.refresh);
		}
		// Passes only when the new headline shows and the refresh button is back to its idle
		// drawable.
		assertTrue(mHost.waitFor(() -> added.equals(text(id, R.id.headline_title))
				&& image(id, R.id.refresh) == R.drawable.widget_refresh, 10000));
	}

	@Test
	public void tappingTheHeadlineOpensTheStory() throws Exception {
		final int id = place(NewsWidget.class, R.xml.news_widget_provider, "News - Business");
		tap(id, R.id.story_layout);
		// The shadow application records the story intent; it is launched by hand, as the platform
		// would.
		Intent open = shadowOf(mApp).getNextStartedActivity();
		assertEquals(ItemViewerActivity.class.getName(), open.getComponent().getClassName());
		mHost.launch(open);
		assertTrue(mHost.top() instanceof ItemViewerActivity);
		View root = mHost.top().getWindow().getDecorView();
		AppHost.draw(root);
		// The page is drawn first, so visibleText reads a fresh frame.
		assertTrue(AppHost.visibleText(root).contains(stories("G11").get(0).getTitle()));
	}

	@Test
	public void removingAWidgetDropsItsQueuedUpdates() throws Exception {
		final int id = place(NewsWidgetLarge.class, R.xml.news_widget_large_provider, "News - Business");
		ComponentName provider = new ComponentName(mApp, NewsWidgetLarge.class);
		// two updates come due and are queued, then the user removes the widget before the service
		// has run them
		for (int i = 0; i < 2; i++) {
			mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
			mHost.settle();
		}
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		mHost.settle();
		runServices();
		// Robolectric's manager keeps the id bound, so an update that still ran would show the
		// unconfigured layout there
		assertNull(widget(id).findViewById(R.id.widget_config));
		assertNotNull(widget(id).findViewById(R.id.headline_title));
	}

	@Test
	public void settingsSetOneByOneAreKeptForTheNextProcess() throws Exception {
		final int id = place(NewsWidget.class, R.xml.news_widget_provider, "Photos");
		// a second widget's settings, given one at a time
		WidgetDataCache.getInstance().setCategoryId(id + 1, "G11");
		WidgetDataCache.getInstance().setConfigured(id + 1);
		AppHost.newProcess("35830000" + System.nanoTime() % 1000000 + (sDevice++));
		// The context is set again after newProcess, before the cache is read.
		Configuration.setApplicationContext(mApp);
		assertTrue(WidgetDataCache.getInstance().isConfigured(id + 1));
		assertEquals("G11", WidgetDataCache.getInstance().getCategoryId(id + 1));
		// The first widget's folder, set through configure, survives the restart too.
		assertEquals("G2", WidgetDataCache.getInstance().getCategoryId(id));
	}

	@Test
	public void soccerFolderShowsAMatch() throws Exception {
		final int id = place(NewsWidget.class, R.xml.news_widget_provider, "Soccer");
		assertTrue(mHost.waitFor(() -> text(id, R.id.home_team) != null, 10000));
		// A match fills both team names and a time instead of a headline.
		assertTrue(text(id, R.id.home_team).length() > 0 && text(id, R.id.away_team).length() > 0);
		assertTrue(text(id, R.id.time).length() > 0);
		assertEquals("Soccer", text(id, R.id.category));
	}

	@Test
	public void soccerStoryWithoutAMatchShowsAsAHeadline() throws Exception {
		// the user adds a team's folder from the catalog; its latest story is news, with no match
		final String added = "Rovers name an unchanged side";
		// The story is added before the folder is bookmarked, so the folder's first fetch already
		// has it as its latest item.
		ContentServer.start().addItem("731", added, "The manager keeps faith with Saturday's winners.");
		// Adds folder G73 to the user's bookmarks directly; the configure list then offers it as
		// Rovers Matches.
		new MppRSSBookmarkAdd(null, "G73").run();
		final int small = place(NewsWidget.class, R.xml.news_widget_provider, "Rovers Matches");
		assertTrue(mHost.waitFor(() -> added.equals(text(small, R.id.headline_title)), 10000));
		// The large widget must also fall back to a headline for the same story.
		final int large = place(NewsWidgetLarge.class, R.xml.news_widget_large_provider, "Rovers Matches");
		assertTrue(mHost.waitFor(() -> added.equals(text(large, R.id.headline_title)), 10000));
	}
}
