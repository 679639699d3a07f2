/*
 * Drives the share flow end to end on the Robolectric-hosted app. Each test starts a new user on
 * the headlines screen, opens the share list from the first story's context menu or from the app
 * menu, and taps a share target by its action number. It then checks either the Intent the app
 * handed to another app, read from mHost.outside, or the post that ContentServer recorded. The
 * helpers all act on mHost.top(), and each tap is followed by settle so the next lookup sees the
 * screen that opened. mStory is set once by shareFirstStory and reused by the assertions, so it
 * must be reset to null before sharing afresh.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.common.ISupportShare;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.ContentServer;

/**
 * Issue 7: sharing a story or the app, from the headlines of a new user, through the share list,
 * the sign-in screens and the posting screens, against the content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ShareJobsTest {
	/**
	 * Appended to every device id and never reset during the run, so two tests whose nanoTime
	 * remainders collide still get different ids.
	 */
	private static int sDevice = 0;
	private AppHost mHost;
	private ContentServer mServer;
	private Story mStory;

	@Before
	public void newUser() throws Exception {
		// The id is the string concatenation of the prefix, nanoTime mod 1000000 and the counter;
		// a remainder of 123456 with counter 0 gives the prefix followed by "1234560". A new user
		// per test keeps settings such as the Twitter sign-in from carrying over between tests.
		mHost = CatalogFeedsTest.newUser("35820000" + System.nanoTime() % 1000000 + (sDevice++));
		// mServer is the handle that waitForPost and registerServiceUser use, so it must be set
		// before any test step.
		mServer = ContentServer.start();
	}

	/** Shares the first headline through its context menu; the share list comes up. */
	private void shareFirstStory() {
		// The current page of the headlines pager is taken as an IContentLayout; its adapter can
		// hold items that are not stories, and only Story items are shareable.
		IContentLayout page = (IContentLayout) ((ContentViewGroup) mHost.top().findViewById(R.id.content_layout)).getCurrentScreenView();
		ContentLayoutAdapter adapter = page.getAdapter();
		// The loop stops at the first Story and is skipped entirely while mStory is already set,
		// so a later call shares the same story; if the page holds no Story, mStory stays null.
		for (int i = 0; mStory == null && i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Story)
				mStory = (Story) adapter.getItem(i);
		}
		// A RoboMenuItem carrying share_story stands for choosing that entry in the row's context
		// menu.
		adapter.onMenuItemSelected(new RoboMenuItem(R.id.share_story), mStory);
		mHost.settle();
		assertTrue(mHost.top() instanceof ShareActivity);
	}

	/** Taps the share target with this action. */
	private void pick(int action) {
		// Rows are matched by getAction, not by position, so the tests keep working if the list
		// order changes.
		ListView list = (ListView) mHost.top().findViewById(R.id.content);
		for (int i = 0; i < list.getCount(); i++) {
			if (((ISupportShare) list.getItemAtPosition(i)).getAction() == action) {
				// The position is passed as both position and id, and no row view is given.
				list.performItemClick(null, i, i);
				mHost.settle();
				return;
			}
		}
		// Reached only when no row in the list carries that action.
		throw new AssertionError("no share target " + action);
	}

	/**
	 * Sets the field directly on the current activity; no settle, since typing opens no screen.
	 */
	private void type(int id, String text) {
		((EditText) mHost.top().findViewById(id)).setText(text);
	}

	/**
	 * settle after the click lets the activity that the click started become mHost.top() before
	 * the next lookup.
	 */
	private void click(int id) {
		mHost.top().findViewById(id).performClick();
		mHost.settle();
	}

	/**
	 * Polls for up to 10 s until the service has at least one post, then returns the newest; the
	 * service name is the failure message.
	 */
	private Map<String, String> waitForPost(final String service) {
		assertTrue(service, mHost.waitFor(() -> mServer.getPosts(service).size() > 0, 10000));
		List<Map<String, String>> posts = mServer.getPosts(service);
		return posts.get(posts.size() - 1);
	}

	/**
	 * mHost.outside collects the intents that the app hands to other apps; the newest one is the
	 * one this share produced.
	 */
	private Intent handedOn() {
		assertTrue(mHost.waitFor(() -> mHost.outside.size() > 0, 10000));
		return mHost.outside.get(mHost.outside.size() - 1);
	}

	@Test
	public void emailCarriesTitleTextAndLink() {
		shareFirstStory();
		// Action 0 sends mail: the subject is the title, and the body begins with the story text
		// and contains the link.
		pick(0);
		Intent mail = handedOn();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(mStory.getTitle(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith(mStory.getStoryText()) && body.contains(mStory.Link));
	}

	@Test
	public void otherAppsGetTheSystemChooser() {
		shareFirstStory();
		// Action 4 wraps a send intent in ACTION_CHOOSER; the inner text is the title, one space,
		// then the link.
		pick(4);
		Intent chooser = handedOn();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(mStory.getTitle() + " " + mStory.Link, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void smsCarriesTheShortenedLink() {
		shareFirstStory();
		pick(1);
		Intent sms = handedOn();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String body = sms.getStringExtra("sms_body");
		// The body is the title, " - ", then a ContentServer "/s/" link instead of the story's own
		// Link.
		assertTrue(body, body.startsWith(mStory.getTitle() + " - " + ContentServer.BASE + "/s/"));
	}

	@Test
	public void smsWithNoMessagingAppSaysSoAndKeepsTheList() {
		// a device with no app that takes the message
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities(true), starting an activity that no installed app resolves fails,
		// so the SMS intent cannot launch.
		shareFirstStory();
		pick(1);
		final String failed = mHost.top().getString(R.string.share_this_story_failed);
		assertTrue(mHost.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(mHost.top() instanceof ShareActivity);
	}

	@Test
	public void twitterSignsInFirstThenPosts() {
		mServer.registerServiceUser("twitter", "reader", "secret");
		shareFirstStory();
		pick(2);
		assertTrue(mHost.top() instanceof LoginActivity);
		type(R.id.username, "reader");
		type(R.id.password, "wrong");
		click(R.id.btn_done);
		// refused: the sign-in screen stays and nothing is stored
		mHost.waitFor(() -> false, 1000);
		assertTrue(mHost.top() instanceof LoginActivity);
		// An empty Twitter user in AppSettings shows that the refused password was not saved.
		assertEquals("", AppSettings.getInstance().getTwitterUser());

		type(R.id.password, "secret");
		click(R.id.btn_done);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof TwitterActivity, 10000));
		click(R.id.btn_done);
		Map<String, String> post = waitForPost("twitter");
		assertEquals("reader", post.get("duser"));
		assertEquals(mStory.getTitle(), post.get("message"));
		assertEquals(mStory.Link, post.get("url"));
		// After posting, the flow returns to the headlines list.
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 5000));

		// signed in now: the next share goes straight to the post screen
		mStory = null;
		// With mStory cleared, shareFirstStory picks the first story again; the signed-in account
		// sends action 2 straight to TwitterActivity.
		shareFirstStory();
		pick(2);
		assertTrue(mHost.top() instanceof TwitterActivity);
	}

	@Test
	public void deliciousSignsInFirstThenSavesTheLink() {
		mServer.registerServiceUser("delicious", "reader", "secret");
		shareFirstStory();
		pick(5);
		assertTrue(mHost.top() instanceof LoginActivity);
		type(R.id.username, "reader");
		type(R.id.password, "secret");
		click(R.id.btn_done);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof DeliciousActivity, 10000));
		// The tags typed here arrive as the post's "tag" field.
		type(R.id.share_tags, "markets");
		click(R.id.btn_done);
		Map<String, String> post = waitForPost("delicious");
		assertEquals(mStory.getTitle(), post.get("title"));
		assertEquals(mStory.Link, post.get("url"));
		assertEquals("markets", post.get("tag"));
	}

	@Test
	public void facebookSignsInThroughItsPageThenPosts() {
		shareFirstStory();
		pick(3);
		final FBLoginActivity login = mHost.top(FBLoginActivity.class);
		assertNotNull(login);
		final WebView page = (WebView) login.findViewById(R.id.web_view);
		// Waits for the sign-in WebView's first load, then requires that it points at
		// ContentServer's "/fblogin" path.
		assertTrue(mHost.waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 10000));
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(ContentServer.BASE + "/fblogin"));
		// the user signs in on that page, then taps Done
		mServer.approveFacebook(AppSettings.getInstance().getUser());
		// Done is tapped only after approveFacebook has marked this app user, so the sign-in check
		// finds approval and moves on to FacebookActivity.
		click(R.id.btn_done);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof FacebookActivity, 10000));
		assertEquals(mStory.getTitle(), ((TextView) mHost.top().findViewById(R.id.dialog_title)).getText().toString());
		click(R.id.btn_done);
		Map<String, String> post = waitForPost("facebook");
		assertEquals(mStory.getTitle(), post.get("title"));
		assertEquals(mStory.Link, post.get("url"));
		// The post message begins with the story text; its title and url come from the story.
		assertTrue(post.get("msg"), post.get("msg").startsWith(mStory.getStoryText()));
	}

	@Test
	public void theAppIsSharedFromTheHeadlinesMenu() {
		Activity headlines = mHost.top();
		// Sharing the app from the options menu uses the same share list, but the dialog title and
		// the mail subject and text come from app strings instead of a story.
		shadowOf(headlines).clickMenuItem(R.id.share_app);
		mHost.settle();
		assertTrue(mHost.top() instanceof ShareActivity);
		assertEquals(headlines.getString(R.string.share_app),
				((TextView) mHost.top().findViewById(R.id.dialog_title)).getText().toString());
		pick(0);
		Intent mail = handedOn();
		assertEquals(headlines.getString(R.string.share_this_app_email_subj), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(headlines.getString(R.string.share_this_app_email_tagline), mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
