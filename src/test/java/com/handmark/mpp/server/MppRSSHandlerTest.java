/*
 * Feeds a fixed gzipped answer straight into MppRSS.ProcessResponse, without any network, and
 * checks what it builds: the folder tree under G000, the feeds with their tokens, the root token,
 * and the stories of G1 with their fields. dumpTree walks the tree depth first through each
 * folder's content list, so the expected string gives each folder followed by its children in
 * content order. The same dump is taken again after Unload to show that the tree was written to
 * its file and reads back unchanged, and a new BookmarkItem shows the same for the stories. A
 * second test feeds authorization answers and checks the token and flag kept in AppSettings.
 */
package com.handmark.mpp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CacheReset;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * MppRSS's answer goes through MppRSSHandler into the folder tree and the stories; both are
 * written to their cache files and read back the same.
 */
@RunWith(RobolectricTestRunner.class)
public class MppRSSHandlerTest {

	/**
	 * Folder and feed ids arrive as bare numbers and come out with G and F prefixes. The title 1.
	 * News[photo] becomes label News, attribute [photo] and display index 1, and Top_Stories
	 * becomes TopStories. Item times are in seconds.
	 */
	private static final String FEED = "<freenews token=\"R1\">"
			+ "<bookmark id=\"1\" u=\"http://localhost:8642/img/news.png\"><title>1. News[photo]</title>"
			+ "<behavior nav2=\"1\" ads_provider=\"mpp\"/>"
			+ "<feed id=\"12\"><title>Top_Stories</title><link>http://localhost:8642/feeds/12</link></feed>"
			+ "<bookmark id=\"2\"><title>2. World</title><feed id=\"13\"><title>World</title></feed></bookmark>"
			+ "</bookmark>"
			+ "<bookmark id=\"3\"><title>2. Video[video]</title><feed id=\"14\"><title>Clips</title></feed></bookmark>"
			+ "<channel id=\"12\" token=\"t12\" ttl=\"600\">"
			+ "<item id=\"100\" t=\"1300000000\" paid=\"1\"><title h=\"x1\">First &amp; best</title>"
			+ "<link>http://localhost:8642/s/100</link><description>&lt;b&gt;Abstract&lt;/b&gt;</description>"
			+ "<author>Ann</author><enclosure t=\"thumb\" u=\"http://localhost:8642/img/100.jpg\"/>"
			+ "<enclosure t=\"fs\" u=\"http://localhost:8642/full/100\"/></item>"
			+ "<item id=\"101\" t=\"1300000600\"><title>Second</title></item>"
			+ "</channel></freenews>";

	/**
	 * Compresses the UTF-8 bytes of the answer with gzip. Closing the stream writes the gzip
	 * trailer, without which the bytes would be incomplete.
	 */
	private static byte[] gzip(String s) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(s.getBytes("UTF-8"));
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Writes one line for the folder, then goes through its content: ids starting with G are
	 * folders and are dumped recursively, and other ids are feeds. The length check skips the
	 * single empty string that split returns for a folder with empty content, such as GMORE.
	 */
	private static String dumpTree(GroupDataCache gc, String id) {
		Bookmark b = gc.getBookmarkById(id);
		StringBuilder sb = new StringBuilder();
		sb.append(b.Id).append('|').append(b.Label).append('|').append(b.getAttribute()).append('|')
				.append(b.getParentId()).append('|').append(b.getDisplayIndex()).append('|')
				.append(b.getContent()).append('|').append(b.navigator_layout()).append('\n');
		for (String child : b.getContent().split(",")) {
			if (child.startsWith("G")) {
				sb.append(dumpTree(gc, child));
			} else if (child.length() > 0) {
				Feed f = gc.getFeedById(child);
				sb.append(f.Id).append('|').append(f.Label).append('|').append(f.Link).append('|')
						.append(f.BookmarkId).append('|').append(f.getToken()).append('\n');
			}
		}
		return sb.toString();
	}

	@Test
	public void feedDocumentBecomesFoldersFeedsAndStories() throws Exception {
		CacheReset.reset(RuntimeEnvironment.getApplication());

		MppRSS rss = new MppRSS(null, false);
		// Only the start of the address is compared, because the device value that follows is not
		// fixed in this test.
		assertTrue(rss.ConstructURL().startsWith("http://localhost:8642/ironman/rss?&device="));
		// Setting data directly skips the request, and ProcessResponse parses whatever these bytes
		// hold.
		rss.data = gzip(FEED);
		rss.ProcessResponse();

		GroupDataCache gc = GroupDataCache.getInstance();
		String tree = dumpTree(gc, "G000");
		String saved = gc.getBookmarkById("GSAVED").Label;
		// GSAVED and GMORE appear though the answer does not name them, with indexes 9998 and 9999
		// that place them last. Their labels do not come from the answer, so they are read back
		// rather than written into the expected string.
		assertEquals("G000|All Bookmarks|||0|G1,G3,GSAVED,GMORE|1\n"
				+ "G1|News|[photo]|G000|1|F12,G2|2\n"
				+ "F12|TopStories|http://localhost:8642/feeds/12|G1|t12\n"
				+ "G2|World||G1|3|F13|2\n"
				+ "F13|World||G2|\n"
				+ "G3|Video|[video]|G000|2|F14|1\n"
				+ "F14|Clips||G3|\n"
				+ "GSAVED|" + saved + "|[saved]|G000|9998|FSAVED|1\n"
				+ "FSAVED|" + saved + "||GSAVED|\n"
				+ "GMORE|" + gc.getBookmarkById("GMORE").Label + "||G000|9999||1\n", tree);
		assertEquals("http://localhost:8642/img/news.png", gc.getBookmarkById("G1").getFolderIcon(false).getUrl());
		assertEquals("-1,R1", AppSettings.getInstance().getRootToken());

		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById("G1");
		// The ttl and token come from the channel element for feed 12, which belongs to G1, so
		// they apply to G1's stories.
		assertEquals(600, bItem.getTTL());
		ArrayList<Story> items = bItem.getItems();
		assertEquals(2, items.size());
		// Item 101 has t 1300000600, later than item 100, so it sorts first.
		assertEquals("101", items.get(0).Id); // newest first
		Story s = items.get(1);
		assertEquals("First & best", s.getTitle());
		assertEquals("x1", s.getTitleId());
		// The escaped description decodes to bold markup, and getStoryText returns its text
		// without the tags.
		assertEquals("Abstract", s.getStoryText());
		assertEquals("Ann", s.getAuthor());
		assertEquals("http://localhost:8642/s/100", s.Link);
		// t is in seconds and the story keeps milliseconds: 1300000000 times 1000.
		assertEquals(1300000000000L, s.getTimestampLong());
		assertEquals("http://localhost:8642/img/100.jpg", s.getThumbnail().getUrl());
		assertEquals("http://localhost:8642/full/100", s.getFullStoryLink());
		// The item has no attribute of its own, so its photo flag reflects the [photo] of its
		// folder G1.
		assertTrue(s.isPaid() && s.isPhoto() && "F12".equals(s.Feed) && "G1".equals(s.Bookmark));

		// both were written by ProcessResponse: the tree and the folder's stories read back the same
		GroupDataCache.Unload();
		// Unload drops the tree, so getInstance must rebuild it from the file ProcessResponse
		// wrote. An identical dump shows that nothing was lost.
		assertEquals(tree, dumpTree(GroupDataCache.getInstance(), "G000"));
		// A new BookmarkItem reads G1's stories from their file, with the decoded ampersand and
		// the full-story link intact.
		BookmarkItem loaded = new BookmarkItem("G1");
		loaded.LoadBookmarkItem(false);
		assertEquals(2, loaded.getItemsCount());
		assertEquals("First & best", loaded.getItem("100").getTitle());
		assertEquals("http://localhost:8642/full/100", loaded.getItem("100").getFullStoryLink());
	}

	@Test
	public void anErrorAfterTheAuthorizationKeepsTheSubscription() throws Exception {
		CacheReset.reset(RuntimeEnvironment.getApplication());
		MppRSS rss = new MppRSS(null, false);
		// An authorization token followed by a top-level error. The token and a flag of 1 are kept
		// despite the error.
		rss.data = gzip("<freenews><authorization><token>T1</token></authorization>"
				+ "<error>This feed is not available.</error></freenews>");
		rss.ProcessResponse();
		assertEquals("T1", AppSettings.getInstance().getAuthToken());
		assertEquals("1", AppSettings.getInstance().getAuthWL());

		// an error inside the authorization still ends the subscription
		rss.data = gzip("<freenews><authorization><error auth=\"1\">Not verified.</error></authorization></freenews>");
		// An error with auth 1 inside the authorization element clears the token to an empty
		// string and sets the flag to 0.
		rss.ProcessResponse();
		assertEquals("", AppSettings.getInstance().getAuthToken());
		assertEquals("0", AppSettings.getInstance().getAuthWL());
	}
}
