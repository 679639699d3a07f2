/*
 * Drives the reading screens against a fresh content server: stories, photo galleries, audio,
 * video, saved items and the download of all stories. newUser, subscriber and newsFolder each
 * build a new device and AppHost and take it to a given starting screen. row, tap and contextMenu
 * find a headline or folder on the current page by its label, and story and storyText read the
 * story viewer. Some tests hold the server's lock or a folder's item list to hold other threads
 * back at a chosen moment, then check the state before releasing it.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CacheMonitor;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ItemView;
import com.handmark.mpp.widget.StoreView;
import com.handmark.mpp.widget.StoryView1;
import com.handmark.mpp.widget.StoryView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.ContentServer;

/**
 * Issue 5: reading stories, photos, audio and video, through the real screens against the content
 * server's stand-in, from the headlines as a new user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ReadingJobsTest {
	/**
	 * The first headline a new user sees, used by most tests.
	 */
	private static final String SHARES = "Shares close higher on strong earnings";
	/**
	 * The full text that must replace the summary once the full story has been fetched.
	 */
	private static final String SHARES_FULL = "The main index closed up 1.2% as technology and retail companies reported strong results.";
	private static int sDevice = 0;

	private static String device() {
		// A fixed prefix, then the nanoTime remainder below 1000000, then the static counter,
		// joined as strings so that each call gives a different id.
		return "35820000" + System.nanoTime() % 1000000 + (sDevice++);
	}

	private static AppHost newUser() throws Exception {
		final AppHost host = CatalogFeedsTest.newUser(device());
		// Not asserted. A test whose headlines never arrive fails later, on its own checks.
		host.waitFor(() -> screen(host).contains(SHARES), 5000);
		return host;
	}

	/** A subscriber's first start: the terms (and their page), sign-in, headlines. */
	private static AppHost subscriber() throws Exception {
		// The subscriber account is registered with the server before the process starts, so the
		// sign-in below can succeed.
		ContentServer.start().registerSubscriber("reader", "secret");
		AppHost.newProcess(device());
		final AppHost host = new AppHost();
		host.launch(AccountSetup.class);
		host.top().findViewById(R.id.tc_link).performClick();
		host.settle();
		assertEquals("http://localhost:8642/terms.html",
				shadowOf((WebView) host.top(SimpleWebDialog.class).findViewById(R.id.web_view)).getLastLoadedUrl());
		// Back closes the terms dialog, returning to the terms screen so the accept button can be
		// clicked.
		host.back();
		host.top().findViewById(R.id.accept_btn).performClick();
		host.settle();
		// the sign-in request took the device's locale as the edition: none is asked for
		signIn(host);
		// Signing in, then fetching the tree and folders, takes longer than any other wait in this
		// class.
		assertTrue(host.waitFor(() -> host.top() instanceof ContentListActivity, 30000));
		host.waitFor(() -> screen(host).contains(SHARES), 5000);
		return host;
	}

	private static void signIn(final AppHost host) {
		signInAnswer(host).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	/** Signs in as "reader" and gives the dialog with the answer. */
	private static AlertDialog signInAnswer(final AppHost host) {
		AuthActivity auth = host.top(AuthActivity.class);
		((EditText) auth.findViewById(R.id.username)).setText("reader");
		((EditText) auth.findViewById(R.id.password)).setText("secret");
		auth.findViewById(R.id.btn_done).performClick();
		// the progress dialog gives way to the answer's dialog
		assertTrue(host.waitFor(() -> AppHost.showingDialog() instanceof AlertDialog
				&& !(AppHost.showingDialog() instanceof android.app.ProgressDialog), 10000));
		return (AlertDialog) AppHost.showingDialog();
	}

	private static List<String> screen(AppHost host) {
		View root = host.top().getWindow().getDecorView();
		AppHost.draw(root);
		return AppHost.visibleText(root);
	}

	private static AdapterView<?> page(AppHost host) {
		return (AdapterView<?>) ((ContentViewGroup) host.top().findViewById(R.id.content_layout)).getCurrentScreenView();
	}

	private static int row(AppHost host, String label) {
		// Returns the first position whose Story title or folder label matches, or -1. Tests use
		// -1 to check that a row has gone.
		AdapterView<?> list = page(host);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if ((item instanceof Story && ((Story) item).getTitle().equals(label))
					|| (item instanceof GroupListItem && ((GroupListItem) item).getLabel().equals(label)))
				return i;
		}
		return -1;
	}

	/** Taps the row of the headline or folder with this label. */
	private static void tap(AppHost host, String label) {
		int i = row(host, label);
		// Fails with the missing label instead of tapping position -1.
		assertTrue(label, i >= 0);
		page(host).performItemClick(null, i, i);
		host.settle();
	}

	/** Long-presses the row and picks the context menu entry with this title. */
	private static void contextMenu(AppHost host, String label, String entry) {
		AdapterView<?> list = page(host);
		int i = row(host, label);
		// Selecting the row brings it into view, and drawing lays the list out, so the child index
		// is the position minus the first visible position. For example, position 7 with position
		// 3 first on screen is child 4.
		list.setSelection(i);
		AppHost.draw(list.getRootView());
		assertTrue(list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition())));
		// The context menu appears as an AlertDialog whose list holds the entries. Entries are
		// matched on their toString text.
		ListView menu = ((AlertDialog) AppHost.showingDialog()).getListView();
		for (int k = 0; k < menu.getCount(); k++)
			if (menu.getItemAtPosition(k).toString().equals(entry)) {
				menu.performItemClick(null, k, k);
				host.settle();
				return;
			}
		throw new AssertionError("no entry " + entry);
	}

	private static void openMore(AppHost host, String folder) {
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		tap(host, folder);
	}

	/** The story view on screen. */
	private static View story(AppHost host) {
		// The viewer pages through stories, and the current screen of story_layout is the story
		// shown.
		return ((ContentViewGroup) host.top().findViewById(R.id.story_layout)).getCurrentScreenView();
	}

	/** The story's text: the part beside the thumbnail, if shown, and the rest below it. */
	private static String storyText(AppHost host) {
		AppHost.draw(host.top().getWindow().getDecorView());
		TextView partial = (TextView) story(host).findViewById(R.id.story_text_partial);
		String text = ((TextView) story(host).findViewById(R.id.story_text)).getText().toString();
		// The two parts are joined with no separator. When the thumbnail column is hidden, only
		// the lower text counts.
		return (partial.getVisibility() == View.VISIBLE) ? partial.getText() + text : text;
	}

	/** A finger swipe from right to left over the view; the screens scroll on as frames are drawn. */
	static void swipeLeft(AppHost host, View v) {
		final ContentViewGroup group = (ContentViewGroup) v;
		final int from = group.getCurrentScreen();
		long t = SystemClock.uptimeMillis();
		// Five moves of 60 px every 10 ms, from x = 400 to 100. That is 300 px in 60 ms, about 5
		// px/ms, fast enough for the pages to move on.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		for (int i = 1; i <= 5; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 400 - i * 60, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 300, 0));
		host.waitFor(() -> {
			AppHost.draw(group.getRootView());
			// Each check draws a frame so the scroll keeps going. The result is not asserted;
			// callers check the new story themselves.
			return group.getCurrentScreen() != from;
		}, 5000);
	}

	private static Story storyOnScreen(AppHost host) {
		return ((com.handmark.mpp.widget.ItemView) story(host)).getNewsItem();
	}

	@Test
	public void readAHeadlineItsFullStoryAndSwipeToTheNext() throws Exception {
		final AppHost host = newUser();
		tap(host, SHARES);
		ItemViewerActivity viewer = host.top(ItemViewerActivity.class);
		// the full story comes through MppContent in place of the summary
		assertTrue(host.waitFor(() -> storyText(host).equals(SHARES_FULL), 10000));
		List<String> shown = screen(host);
		assertTrue(shown.toString(), shown.contains(SHARES) && shown.contains("By Business desk"));
		// Opening a story marks it read.
		assertTrue(storyOnScreen(host).isStoryRead());
		// one position dot a story
		assertEquals(2, ((android.view.ViewGroup) viewer.findViewById(R.id.story_position_container)).getChildCount());

		// Two dots mean the folder holds two stories, so one swipe reaches the other one.
		swipeLeft(host, viewer.findViewById(R.id.story_layout));
		shown = screen(host);
		assertTrue(shown.toString(), shown.contains("Local bakery chain opens tenth shop"));
		assertEquals("The family business now employs 140 people across the region.", storyText(host));
		assertTrue(storyOnScreen(host).isStoryRead());
	}

	@Test
	public void secondStoryLayoutSwitchesBetweenAbstractAndFullStory() throws Exception {
		final AppHost host = newUser();
		// The setting is changed before the tap, so the viewer is built with the second story
		// layout.
		AppSettings.getInstance().set_detailviewer_layout("2");
		tap(host, SHARES);
		View view = story(host);
		assertTrue(view instanceof StoryView2);
		final RadioButton full = (RadioButton) view.findViewById(R.id.fullstory_tab);
		// The full-story tab is only enabled once the full text is there, so this wait also covers
		// the fetch.
		assertTrue(host.waitFor(() -> full.isEnabled(), 10000));
		WebView web = (WebView) view.findViewById(R.id.abstract_content);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Technology and retail shares led"));
		full.performClick();
		// The same web view is reused: choosing the full tab reloads it with the full text in
		// place of the abstract.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(SHARES_FULL));
	}

	@Test
	public void storyViewsOpenAStoryByItsId() throws Exception {
		final AppHost host = newUser();
		Story news = (Story) page(host).getItemAtPosition(row(host, SHARES));
		// a view given the story's id alone, before any story is set on it
		ItemView[] views = { new StoryView1(host.top()), new StoryView2(host.top()), new StoreView(host.top()) };
		for (ItemView v : views) {
			v.initialize(news.Bookmark, news.Id, 0, 1);
			// assertEquals compares with equals, so the view needs an equal story, not the same
			// instance.
			assertEquals(news, v.getNewsItem());
		}
	}

	@Test
	public void withoutConnectionTheStoryOffersRetry() throws Exception {
		final AppHost host = newUser();
		// the device loses its connection: every request goes to a proxy that is not there
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		// The JDK's default non-proxy list exempts local hosts. Emptying it sends the server's own
		// requests to the closed port as well.
		System.setProperty("http.nonProxyHosts", "");
		try {
			tap(host, SHARES);
			final View noConnection = story(host).findViewById(R.id.noconnection_layout);
			assertTrue(host.waitFor(() -> noConnection.getVisibility() == View.VISIBLE, 10000));
			// With no full story, the viewer keeps the summary the headline came with.
			assertEquals("Technology and retail shares led the market higher after strong quarterly results.", storyText(host));
		} finally {
			// The properties are cleared in finally, so the retry below and later tests reach the
			// server again.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
		// The retry runs with the connection back, so the full story replaces the summary and the
		// notice goes.
		story(host).findViewById(R.id.retry).performClick();
		assertTrue(host.waitFor(() -> storyText(host).equals(SHARES_FULL), 10000));
		assertEquals(View.GONE, story(host).findViewById(R.id.noconnection_layout).getVisibility());
	}

	@Test
	public void storyMenuChangesTextSizeAndOpensBrowserAndHelp() throws Exception {
		final AppHost host = newUser();
		tap(host, SHARES);
		ItemViewerActivity viewer = host.top(ItemViewerActivity.class);
		shadowOf(viewer).clickMenuItem(R.id.text_size);
		host.settle();
		TextSizeActivity sizes = host.top(TextSizeActivity.class);
		ListView list = (ListView) sizes.findViewById(R.id.content);
		// Row 3 is the fourth size, and this check makes sure the click below picks "Extra large".
		assertEquals("Extra large", ((TextView) list.getChildAt(3).findViewById(R.id.singlechoice_item_text)).getText());
		list.performItemClick(list.getChildAt(3), 3, 3);
		sizes.findViewById(R.id.ok_btn).performClick();
		host.settle();
		// OK returns to the same viewer instance rather than a new one.
		assertTrue(host.top() == viewer);
		assertEquals(22f, AppSettings.getInstance().getTextSize(), 0f);
		// At the mdpi density set by the class qualifiers, 22 sp is 22 px, which getTextSize
		// reports.
		assertEquals(22f, ((TextView) story(host).findViewById(R.id.story_text)).getTextSize(), 0f);

		shadowOf(viewer).clickMenuItem(R.id.open_in_browser);
		host.settle();
		// An intent that leaves the app is recorded in outside; the last one is the browser
		// request.
		Intent browser = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://localhost:8642/stories/1301.html", browser.getDataString());

		shadowOf(viewer).clickMenuItem(R.id.help);
		host.settle();
		assertTrue(host.top() instanceof SimpleWebActivity);
	}

	@Test
	public void saveAStoryFindItUnderSavedAndUnsaveIt() throws Exception {
		final AppHost host = newUser();
		tap(host, SHARES);
		Button save = (Button) host.top().findViewById(R.id.story_save);
		save.performClick();
		host.settle();
		// The save button's text becomes the action left to take.
		assertEquals("Unsave", ((Button) host.top().findViewById(R.id.story_save)).getText().toString());
		host.back();
		// Saving a story makes a Saved folder appear under More, and this folder lists the story.
		openMore(host, "Saved");
		assertTrue(host.top() instanceof ContentSubActivity);
		assertTrue(screen(host).toString(), screen(host).contains(SHARES));
		host.back();

		// unsaved from the story where it was saved, the Saved folder empties and goes
		tap(host, SHARES);
		host.top().findViewById(R.id.story_save).performClick();
		host.settle();
		assertEquals("Save", ((Button) host.top().findViewById(R.id.story_save)).getText().toString());
		host.back();
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		// With its only story unsaved, the Saved folder no longer appears in the More list.
		assertEquals(-1, row(host, "Saved"));
	}

	@Test
	public void markAHeadlineReadAndUnread() throws Exception {
		final AppHost host = newUser();
		// The Story instance is kept, so the checks below see the context menu change this same
		// object.
		Story story = (Story) page(host).getItemAtPosition(row(host, SHARES));
		assertFalse(story.isStoryRead());
		contextMenu(host, SHARES, "Mark as read");
		assertTrue(story.isStoryRead());
		contextMenu(host, SHARES, "Mark as unread");
		assertFalse(story.isStoryRead());
	}

	@Test
	public void reportAnErrorInAHeadline() throws Exception {
		final AppHost host = newUser();
		// no menu offers the entry (each headline layout removes it); its handler mails the report
		final int pos = row(host, SHARES);
		// The item's menu info points at the headline's row, which is how the handler finds the
		// story to report.
		RoboMenuItem item = new RoboMenuItem(R.id.report_error) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, pos, pos);
			}
		};
		host.top().onContextItemSelected(item);
		host.settle();
		Intent mail = host.outside.get(host.outside.size() - 1);
		if (Intent.ACTION_CHOOSER.equals(mail.getAction()))
			mail = (Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).contains(SHARES));
	}

	@Test
	public void photoGalleryCaptionsOnAndOffAndSlideShow() throws Exception {
		final AppHost host = newUser();
		host.top().findViewById(R.id.tab1).performClick();
		host.waitFor(() -> row(host, "Sunrise over the harbour") >= 0, 5000);
		tap(host, "Sunrise over the harbour");
		ImageViewerActivity gallery = host.top(ImageViewerActivity.class);
		assertTrue(host.waitFor(() -> screen(host).contains("Boats leaving the harbour at dawn"), 10000));
		shadowOf(gallery).clickMenuItem(R.id.caption);
		// The caption item toggles: once hides the caption, twice shows it again.
		assertFalse(screen(host).contains("Boats leaving the harbour at dawn"));
		shadowOf(gallery).clickMenuItem(R.id.caption);
		assertTrue(screen(host).contains("Boats leaving the harbour at dawn"));

		// every image of the folder's stories, one after the other, then the show stops
		shadowOf(gallery).clickMenuItem(R.id.slide_show);
		final List<String> seen = new ArrayList<String>();
		host.waitFor(() -> {
			String count = ((TextView) gallery.findViewById(R.id.title_count)).getText().toString();
			// Each new counter text is recorded once. The first one seen is empty, before the
			// counter is set.
			if (!seen.contains(count))
				seen.add(count);
			return count.equals("5 of 5");
		}, 20000);
		assertEquals("[, 2 of 5, 3 of 5, 4 of 5, 5 of 5]", seen.toString());
		assertTrue(screen(host).contains("The river bridge lit up"));
		// The condition is always false, so this is a plain 3 s pause. The counter must still read
		// "5 of 5", showing the show stopped at the last image.
		host.waitFor(() -> false, 3000);
		assertEquals("5 of 5", ((TextView) gallery.findViewById(R.id.title_count)).getText().toString());
	}

	@Test
	public void slideShowStartedWhileTheImageLoadsTurnsThePages() throws Exception {
		final AppHost host = newUser();
		host.top().findViewById(R.id.tab1).performClick();
		host.waitFor(() -> row(host, "Sunrise over the harbour") >= 0, 5000);
		ContentServer server = ContentServer.start();
		ImageViewerActivity gallery;
		// the stand-in holds its answers back while the show is started: the image is still loading
		synchronized (server) {
			tap(host, "Sunrise over the harbour");
			gallery = host.top(ImageViewerActivity.class);
			// While the lock is held the image has not arrived, so its caption is not yet shown.
			assertFalse(screen(host).contains("Boats leaving the harbour at dawn"));
			shadowOf(gallery).clickMenuItem(R.id.slide_show);
		}
		final TextView count = (TextView) gallery.findViewById(R.id.title_count);
		// Once the lock is released, the image loads and the show must still move on to the second
		// image.
		assertTrue(count.getText().toString(), host.waitFor(() -> count.getText().toString().equals("2 of 5"), 20000));
	}

	@Test
	public void playAndPauseAnAudioItem() throws Exception {
		final AppHost host = newUser();
		// the device's media player takes any stream, and a call in the wrong state is an error
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.EMULATE));
		host.top().findViewById(R.id.tab2).performClick();
		host.waitFor(() -> row(host, "Morning briefing") >= 0, 5000);
		String url = "http://localhost:8642/media/track1.wav";
		tap(host, "Morning briefing");
		// Taps alternate: the first plays the stream, the second pauses it, the third plays it
		// again.
		assertTrue(ContentUtils.isPlayingAudio(url));
		tap(host, "Morning briefing");
		assertFalse(ContentUtils.isPlayingAudio(url));
		tap(host, "Morning briefing");
		assertTrue(ContentUtils.isPlayingAudio(url));
		// pausing another stream stops the player: a tap plays this one again
		ContentUtils.pauseAudio(host.top(), "http://localhost:8642/media/track2.wav");
		tap(host, "Morning briefing");
		assertTrue(ContentUtils.isPlayingAudio(url));
		// The no-argument pause stops the player, so the failure case below starts from silence.
		ContentUtils.pauseAudio();

		// a stream that fails to load is loaded again on the next tap, once the network is back
		ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("network unreachable"));
		tap(host, "Morning briefing");
		assertFalse(ContentUtils.isPlayingAudio(url));
		ShadowMediaPlayer.resetStaticState();
		// resetStaticState drops the exception but also drops the media info provider, so the
		// provider is set again before the next tap.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		tap(host, "Morning briefing");
		assertTrue(ContentUtils.isPlayingAudio(url));
		// Stops the stream at the end of the test.
		ContentUtils.pauseAudio();
	}

	@Test
	public void playAVideoItemOrShowItsErrorAnswer() throws Exception {
		final AppHost host = newUser();
		openMore(host, "Video");
		host.waitFor(() -> row(host, "Highlights from the marathon") >= 0, 5000);
		tap(host, "Highlights from the marathon");
		host.top().findViewById(R.id.story_video).performClick();
		host.settle();
		final VideoView video = (VideoView) host.top(VideoPlayerActivity.class).findViewById(R.id.video_view);
		assertTrue(host.waitFor(() -> shadowOf(video).getVideoURIString() != null, 10000));
		// The player is given the clip's address once the viewer has resolved it.
		assertEquals("http://localhost:8642/media/clip1.mp4", shadowOf(video).getVideoURIString());
		host.back();
		// Two back presses close the player and the viewer, returning to the Video list.
		host.back();

		tap(host, "Archive: the old harbour ferry");
		host.top().findViewById(R.id.story_video).performClick();
		host.settle();
		assertTrue(host.waitFor(() -> screen(host).contains("This video is not available."), 10000));
		// For this story the server answers with an error. The message is shown and the player
		// gets no address.
		assertEquals(null, shadowOf((VideoView) host.top().findViewById(R.id.video_view)).getVideoURIString());
	}

	/** A new user with navigator 4, which lists the News folder's own stories. */
	private static AppHost newsFolder(final String title) throws Exception {
		final AppHost host = CatalogFeedsTest.newUser(device());
		AppSettings.getInstance().set_navigator_layout("4");
		// The first list is closed and relaunched so that navigator 4 takes effect. The tap then
		// opens the titled story in the viewer.
		host.top().finish();
		host.settle();
		host.launch(ContentListActivity.class);
		host.waitFor(() -> row(host, title) >= 0, 5000);
		tap(host, title);
		return host;
	}

	@Test
	public void storyImageZoomsShowsItsCaptionAndOpensItsGallery() throws Exception {
		final AppHost host = newsFolder("City council approves new riverside park");
		final View view = story(host);
		final ImageView image = (ImageView) view.findViewById(R.id.story_image);
		// The zoom icon shows only once the story's image has loaded, so the clicks below act on a
		// real drawable.
		assertTrue(host.waitFor(() -> view.findViewById(R.id.story_zoom).getVisibility() == View.VISIBLE, 10000));
		int thumbWidth = image.getDrawable().getIntrinsicWidth();
		image.performClick();
		// A click swaps the thumbnail for a larger image.
		assertTrue(image.getDrawable().getIntrinsicWidth() > thumbWidth);

		assertTrue(image.showContextMenu());
		ListView menu = ((AlertDialog) AppHost.showingDialog()).getListView();
		// After zooming, the first context menu entry zooms back out. Position 2 opens the caption
		// dialog.
		assertEquals("Zoom out", menu.getItemAtPosition(0).toString());
		menu.performItemClick(null, 2, 2);
		host.settle();
		assertTrue(AppHost.visibleText(AppHost.showingDialog().getWindow().getDecorView()).contains("The freight yard as it is today"));
		AppHost.showingDialog().dismiss();

		// full_images opens the gallery, which shows the same caption.
		view.findViewById(R.id.full_images).performClick();
		host.settle();
		assertTrue(host.top() instanceof ImageViewerActivity);
		assertTrue(host.waitFor(() -> screen(host).contains("The freight yard as it is today"), 10000));
	}

	@Test
	public void paidStoryIsGatedUntilASubscriberSignsIn() throws Exception {
		ContentServer.start().registerSubscriber("reader", "secret");
		final AppHost host = newsFolder("Subscribers: the inside story of the harbour deal");
		// Always false: a plain one-second pause while the gated story loads.
		host.waitFor(() -> false, 1000);
		View subscribe = story(host).findViewById(R.id.subscription_up);
		assertEquals(View.VISIBLE, subscribe.getVisibility());
		// Until sign-in only the abstract is shown, next to the subscribe button.
		assertEquals("How the harbour deal came together, from those who made it.", storyText(host));

		subscribe.performClick();
		host.settle();
		signIn(host);
		// Signing in returns to the same story, which then fetches its full text.
		assertTrue(host.top() instanceof ItemViewerActivity);
		assertTrue(host.waitFor(() -> storyText(host).startsWith("The full account of how the harbour deal"), 10000));
		assertEquals(View.GONE, story(host).findViewById(R.id.subscription_up).getVisibility());
	}

	/** Whether a story viewer listens to the items cache for a refresh. */
	private static boolean viewerListens() throws Exception {
		// Reads the private observers list by reflection. A null list counts as empty.
		java.lang.reflect.Field field = ItemsDataCache.class.getDeclaredField("observers");
		field.setAccessible(true);
		List<?> observers = (List<?>) field.get(ItemsDataCache.getInstance());
		for (Object o : (observers == null) ? new ArrayList<Object>() : observers)
			if (o instanceof ItemViewerActivity.LocalDataChangedListener)
				return true;
		return false;
	}

	@Test
	public void storyLeftBeforeTheSubscribersRefreshNoLongerListens() throws Exception {
		ContentServer server = ContentServer.start();
		server.registerSubscriber("reader", "secret");
		final AppHost host = newsFolder("Subscribers: the inside story of the harbour deal");
		host.waitFor(() -> false, 1000);
		story(host).findViewById(R.id.subscription_up).performClick();
		host.settle();
		AlertDialog answer = signInAnswer(host);
		// the refresh the sign-in starts is held back by the stand-in until the story is left
		synchronized (server) {
			answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			host.settle();
			assertTrue(viewerListens());
			host.back();
			assertTrue(host.top() instanceof ContentListActivity);
			assertFalse(viewerListens());
		}
	}

	@Test
	public void boardingCallDownloadsAllStoriesCountingUpToDone() throws Exception {
		final AppHost host = subscriber();
		tap(host, SHARES);
		// the download is started while a later folder (Soccer) is still being read; none is
		// unloaded meanwhile
		ItemsDataCache cache = ItemsDataCache.getInstance();
		Field monitor = ItemsDataCache.class.getDeclaredField("cacheMonitor");
		monitor.setAccessible(true);
		((CacheMonitor) monitor.get(cache)).Enabled = false;
		BookmarkItem soccer = cache.getBookmarkItemById("G71");
		Field items = BookmarkItem.class.getDeclaredField("Items");
		items.setAccessible(true);
		Field download = ItemsDataCache.class.getDeclaredField("activeBoardingCall");
		download.setAccessible(true);
		final BoardingCallActivity call;
		// Holding the Soccer folder's item list makes the download reach it while it is still
		// being read.
		synchronized (items.get(soccer)) {
			shadowOf(host.top()).clickMenuItem(R.id.get_all_stories);
			host.settle();
			call = host.top(BoardingCallActivity.class);
			assertTrue(host.waitFor(() -> call.findViewById(R.id.action_btn).isEnabled(), 10000));
			call.findViewById(R.id.action_btn).performClick();
			final Thread t = (Thread) download.get(cache);
			// it ends, or waits for the folders still to be read
			host.waitFor(() -> !t.isAlive() || Arrays.toString(t.getStackTrace()).contains("Thread.join"), 10000);
		}
		final TextView count = (TextView) call.findViewById(R.id.progress_number1);
		final List<String> seen = new ArrayList<String>();
		assertTrue(host.waitFor(() -> {
			if (!seen.contains(count.getText().toString()))
				seen.add(count.getText().toString());
			return call.isFinishing();
		}, 30000));
		// from none to all of the stories with a full story to fetch, then done
		ProgressBar bar = (ProgressBar) call.findViewById(R.id.progress);
		// More than five stories had a full text to fetch, so the count passes through several
		// values.
		assertTrue(bar.getMax() > 5);
		assertEquals(bar.getMax(), bar.getProgress());
		int last = -1;
		for (String c : seen) {
			if (c.length() == 0)
				continue;
			// The number before the slash is the count done, for example 3 from "3/12". It must
			// never go down; empty texts are skipped.
			int done = Integer.parseInt(c.substring(0, c.indexOf('/')));
			assertTrue(seen.toString(), done >= last);
			last = done;
		}
		assertEquals(bar.getMax() + "/" + bar.getMax(), count.getText().toString());
		assertEquals(call.getString(R.string.ready_offline_complete), ShadowToast.getTextOfLatestToast());
		// After the download, every Soccer story has its full text, as does story 1001 in G1.
		for (Story s : soccer.getItems())
			assertFalse(s.getTitle(), s.needsFullStory());
		assertTrue(ItemsDataCache.getInstance().getBookmarkItemById("G1").getItem("1001").HtmlText.contains("freight yard"));
	}
}
