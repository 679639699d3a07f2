/*
 * Runs the server jobs of a new account end to end against ContentServer on the test's base
 * address. Before each test, a new process identity with a fresh device number is set up, the
 * caches are reset, MppNewUser creates the account and MppRSS fetches the whole tree with its
 * headlines. Every test therefore starts from a filled GroupDataCache and ItemsDataCache. The
 * tests then run further jobs and read the caches: a token refresh of one folder, adding and
 * deleting a catalog folder, adding a feed by address, and failing answers, whose effect shows in
 * the folder's last-updated time and the job's error flag.
 */
package com.handmark.mpp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.handmark.mpp.AppHost;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CacheReset;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

/**
 * The server calls of a new account, as AccountSetup makes them, against the content server's
 * stand-in in this JVM: the account, its tree and headlines, a refresh by tokens, a catalog folder
 * added and removed, a feed address the server can't use, and answers that are failures.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServerJobsTest {

	/**
	 * Counts tests across this class. Together with the clock, it keeps each test's device number
	 * distinct, so each test gets its own account.
	 */
	private static int sDevice = 0;
	private ContentServer mServer;

	@Before
	public void newAccount() throws Exception {
		mServer = ContentServer.start();
		// The device number is the prefix, then the counter, then nanoTime modulo 100000. For
		// example, counter 0 and a clock ending in 12345 give 3500000000012345.
		AppHost.newProcess("3500000000" + (sDevice++) + System.nanoTime() % 100000);
		CacheReset.reset(RuntimeEnvironment.getApplication());

		// run() is called directly, so the job finishes on this thread and its user is stored in
		// AppSettings before the next line.
		new MppNewUser(null, false).run();
		assertTrue(AppSettings.getInstance().getUser().length() > 0);
		// The full account fetch. Every test reads the folders and stories it stores.
		new MppRSS(null, true).run();
	}

	/**
	 * Returns a new list on each call, empty when the folder is not in ItemsDataCache, so callers
	 * never get null and can change the cache while they iterate.
	 */
	private static List<Story> stories(String bookmarkId) {
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmarkId);
		return bItem == null ? new ArrayList<Story>() : new ArrayList<Story>(bItem.getItems());
	}

	private static List<String> titles(String bookmarkId) {
		List<String> list = new ArrayList<String>();
		for (Story s : stories(bookmarkId))
			list.add(s.getTitle());
		return list;
	}

	@Test
	public void newAccountHoldsTheCatalogsFoldersFeedsAndStories() {
		GroupDataCache gc = GroupDataCache.getInstance();
		Bookmark news = gc.getBookmarkById("G1");
		assertEquals("News", news.Label);
		// A folder's content is the comma-separated list of its child ids, so containing F101
		// means Top Stories sits directly under News.
		assertTrue(news.getContent().contains("F101"));
		assertEquals("Business", gc.getBookmarkById("G11").Label);
		assertEquals("G1", gc.getBookmarkById("G11").getParentId());
		assertTrue(gc.getBookmarkById("G2").isPhoto());
		// a [cat_only] catalog folder's children stand at the top of the account
		assertEquals("G000", gc.getBookmarkById("G71").getParentId());
		assertNotNull(gc.getMyFeedsBookmark());
		assertNull(gc.getBookmarkById("G9"));
		Feed top = gc.getFeedById("F101");
		assertEquals("Top Stories", top.Label);
		assertEquals("http://localhost:8642/feeds/101.xml", top.Link);

		List<String> titles = titles("G1");
		assertTrue(titles.contains("City council approves new riverside park"));
		assertTrue(titles.contains("Rare comet visible this week"));
		Story story = stories("G1").get(0);
		assertNotNull(story.getThumbnail());
		assertTrue(story.getTimestampLong() > 0);
		assertTrue(titles("G2").contains("Sunrise over the harbour"));
		assertTrue(titles("G11").contains("Shares close higher on strong earnings"));

		// the same device again is the same account
		String user = AppSettings.getInstance().getUser();
		// The process identity from setUp is unchanged, so this second run uses the same device
		// number and must get the same user back.
		new MppNewUser(null, false).run();
		assertEquals(user, AppSettings.getInstance().getUser());
		assertTrue(AppSettings.getInstance().getAccountExists());
	}

	@Test
	public void refreshWithTheReturnedTokensBringsOnlyNewItems() {
		// Every story is marked read first. A story that the refresh sent again as new would come
		// back unread and fail the check below.
		int count = stories("G1").size();
		for (Story s : stories("G1"))
			s.setStoryRead(true);

		Bookmark news = GroupDataCache.getInstance().getBookmarkById("G1");
		// Refreshes G1 alone, after the full fetch in setUp has stored the tokens. The server has
		// nothing new, so the count stays the same.
		new MppRSS(null, news, -1, true).run();
		assertEquals(count, stories("G1").size());
		for (Story s : stories("G1"))
			assertTrue("sent again: " + s.getTitle(), s.isStoryRead());

		// Adds one item to feed 101 on the server. The next refresh must bring exactly that item
		// and leave every earlier one read.
		mServer.addItem("101", "Harbour ferry adds a late sailing", "From Monday the last ferry leaves at 11pm.");
		new MppRSS(null, GroupDataCache.getInstance().getBookmarkById("G1"), -1, true).run();
		assertEquals(count + 1, stories("G1").size());
		for (Story s : stories("G1"))
			assertEquals(s.getTitle(), !s.getTitle().equals("Harbour ferry adds a late sailing"), s.isStoryRead());
	}

	@Test
	public void catalogFolderAddedThenRemoved() {
		// Adds catalog folder G91 to the account. The folder and its feed F911 are then looked up
		// in the tree.
		new MppRSSBookmarkAdd(null, "G91").run();
		GroupDataCache gc = GroupDataCache.getInstance();
		Bookmark food = gc.getBookmarkById("G91");
		assertNotNull(food);
		assertEquals("Food", food.Label);
		assertNotNull(gc.getFeedById("F911"));
		// where the catalog screen looks for it to remove it: under its catalog parent's label
		assertEquals(food, gc.getBookmarkWithLabel("Lifestyle", "Food"));

		new MppRSSBookmarkDelete(null, "G91").run();
		// Fetched again rather than reusing gc, so the checks read whichever instance is current
		// after the delete.
		gc = GroupDataCache.getInstance();
		assertNull(gc.getBookmarkById("G91"));
		// Deleting the folder removes its feed too and leaves the rest of the tree, G1 included.
		assertNull(gc.getFeedById("F911"));
		assertNotNull(gc.getBookmarkById("G1"));
	}

	@Test
	public void feedByAddressIsReadOnlyWhenTheServerCanUseIt() {
		// The server cannot read this address. The job ends with the error flag and the server's
		// message, and nothing is added to My Feeds.
		MppRSSFeedAdd bad = new MppRSSFeedAdd(null, "http://feeds.example.com/none.xml", "None");
		bad.run();
		assertTrue(bad.isResponseError());
		assertTrue(bad.getResponseString(), bad.getResponseString().startsWith("Unable to add this feed"));
		// A content length of 0 means no feed id was added to My Feeds.
		assertTrue(GroupDataCache.getInstance().getMyFeedsBookmark().getContent().length() == 0);

		MppRSSFeedAdd good = new MppRSSFeedAdd(null, "http://localhost:8642/rss/gardening.xml", "Garden");
		good.run();
		assertFalse(good.getResponseString(), good.isResponseError());
		Bookmark mine = GroupDataCache.getInstance().getMyFeedsBookmark();
		// My Feeds now holds exactly one feed, so its content string is that feed's id and can be
		// looked up directly.
		Feed garden = GroupDataCache.getInstance().getFeedById(mine.getContent());
		assertEquals("Garden", garden.Label);
		// Refreshing My Feeds fetches the items of the new feed from the server.
		new MppRSS(null, mine, -1, true).run();
		assertTrue(titles(mine.Id).contains("Planting tomatoes"));
	}

	@Test
	public void answersTheAppCannotUseAreFailures() throws Exception {
		// a refresh answered with an error status, or not answered in time, leaves the folder due
		// for its next update
		Bookmark news = GroupDataCache.getInstance().getBookmarkById("G1");
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById("G1");
		// Set to now before each failing run, so a 0 afterwards shows that the failure cleared it.
		bItem.setLastUpdatedNow();
		MppRSS rss = new MppRSS(null, news, -1, true);
		// Points the job at a path the server answers with an error status, not with a feed
		// document.
		rss.mUrl = "http://localhost:8642/ironman/missing?";
		rss.run();
		assertTrue(rss.isResponseError());
		assertEquals(0, bItem.getLastUpdated());

		// Port 0 lets the system pick a free port. Connections to it succeed at the socket level,
		// but nothing ever reads or answers, so the job's read times out.
		ServerSocket silent = new ServerSocket(0);
		bItem.setLastUpdatedNow();
		rss = new MppRSS(null, news, -1, true);
		rss.mUrl = "http://localhost:" + silent.getLocalPort() + "/ironman/rss?";
		// 300 ms keeps the wait for the timeout short.
		rss.setReadTimeout(300);
		rss.run();
		// Closed only after run returns, so the port stays open for the whole wait.
		silent.close();
		assertTrue(rss.isResponseError());
		assertEquals(0, bItem.getLastUpdated());

		// a sign-in answer cut short gives no token
		MppAuth auth = new MppAuth(null, "reader", "secret");
		// The answer bytes are set by hand and parsed without a request. The XML breaks off inside
		// the token element, so ProcessResponse must report an error.
		auth.data = "<auth><token>sub-rea".getBytes("UTF-8");
		auth.ProcessResponse();
		assertTrue(auth.isResponseError());
	}
}
