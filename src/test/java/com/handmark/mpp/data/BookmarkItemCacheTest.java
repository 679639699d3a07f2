/*
 * Round-trips a folder's stories through SaveBookmarkItem and LoadBookmarkItem and compares a text
 * dump of every field before and after, so any field that is dropped or altered on the way shows
 * up as a string mismatch. Each test first calls CacheReset, so no folder or tree loaded by an
 * earlier test is still in memory. The other tests check that a changed story marks its folder
 * dirty, that Sort drops the older copy of a repeated title, that a newly built tree can replace
 * the unloaded singleton, and that a corrupt tree file leaves no available tree.
 */
package com.handmark.mpp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A folder's stories survive CacheFileTool: saved, dropped from memory and loaded back.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkItemCacheTest {

	private Context mContext;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		// Runs before every test, so any load below has to read the files of this test's
		// application and not the caches an earlier test left.
		CacheReset.reset(mContext);
	}

	/**
	 * Gives every story one thumbnail, one full-story, one related and one video enclosure. dump
	 * reads the thumbnail's url and the first related item's content, so each story it dumps needs
	 * both.
	 */
	private static Story story(String id, long ts) {
		Story s = new Story();
		s.Id = id;
		s.Bookmark = "G5";
		s.Feed = "F12";
		s.Link = "http://localhost:8642/story/" + id;
		s.TitleHtml = "Title <i>" + id + "</i>";
		s.setAttribute("[photo,video]");
		s.setAbstract(new StringBuilder("<p>Abstract " + id + "</p>"));
		s.setTimestamp(ts);
		s.addEnclosure(new Enclosure("thumb", "http://localhost:8642/img/" + id + ".jpg", id));
		s.addEnclosure(new Enclosure("fs", "http://localhost:8642/full/" + id, id));
		s.addEnclosure(new Enclosure("text/html", "http://localhost:8642/rel/" + id, "Related " + id, id, "G5"));
		s.addEnclosure(new Enclosure("video/mp4", "http://localhost:8642/v/" + id + ".mp4", id));
		return s;
	}

	/**
	 * Writes a header line for the folder, then one line per story in list order. Two folders
	 * count as equal here exactly when their dumps are equal, so a field this leaves out is not
	 * checked by the round trip, and a change of story order also fails.
	 */
	private static String dump(BookmarkItem b) {
		StringBuilder sb = new StringBuilder();
		sb.append(b.Id).append('|').append(b.Label).append('|').append(b.getAttributes()).append('|')
				.append(b.getTTL()).append('|').append(b.getLastUpdated()).append('|').append(b.isExact()).append('\n');
		for (Story s : b.getItems()) {
			sb.append(s.Id).append('|').append(s.Bookmark).append('|').append(s.Feed).append('|').append(s.Link)
					.append('|').append(s.getTitle()).append('|').append(s.AbstractHtml).append('|').append(s.HtmlText)
					.append('|').append(s.getAttributes()).append('|').append(s.isPhoto()).append(s.isVideo())
					.append('|').append(s.getAuthor()).append('|').append(s.getTitleId()).append('|')
					.append(s.getTimestampLong()).append('|').append(s.getPosition()).append('|').append(s.isPaid())
					.append(s.isStoryRead()).append(s.isSaved()).append(s.isDupItem()).append('|')
					.append(s.getFullStoryLink()).append('|').append(s.getVideoUrl()).append('|')
					.append(s.getThumbnail().getUrl()).append('|').append(s.getRelatedNewsItem(0).getContent())
					.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void storiesWithEnclosuresAndFlagsComeBackTheSame() {
		BookmarkItem b = new BookmarkItem("G5");
		b.Label = "News";
		b.setAttribute("[photo,video]");
		b.setTTL(600);
		b.setLastUpdatedNow();
		// Every test loads the folder before adding items. After the reset, no file for G5 exists
		// yet.
		b.LoadBookmarkItem(false);

		Story s1 = story("101", 1300000600000L);
		s1.setPaid(true);
		s1.setStoryRead(true);
		s1.setPosition(3);
		s1.setAuthor("Ann Writer");
		s1.setTitleId("hash101");
		// Grows the text by whole paragraphs until it passes 70000 characters. Each paragraph
		// holds an e-acute, which takes two bytes in UTF-8, so the encoded length is larger still.
		StringBuilder full = new StringBuilder();
		while (full.length() < 70000) // longer than a writeUTF string may be
			full.append("<p>Full story text \u00e9 </p>");
		s1.setHtmlText(full);
		// s2 is 600 seconds older than s1, and the two stories set different flags, so a swap of
		// flags or order between them would show in the dump.
		Story s2 = story("102", 1300000000000L);
		s2.setSaved(true);
		s2.setDupItemId("77");
		s2.setDupBookmark("G9");
		b.AddItem(s1);
		b.AddItem(s2);
		String before = dump(b);

		assertTrue(b.SaveBookmarkItem());
		// A new BookmarkItem with the same id holds nothing in memory, so its items can only come
		// from the file written above.
		BookmarkItem loaded = new BookmarkItem("G5");
		assertTrue(loaded.LoadBookmarkItem(false));
		assertEquals(before, dump(loaded));
	}

	@Test
	public void storyChangedAfterASaveIsSavedAgain() {
		BookmarkItem b = new BookmarkItem("G5");
		b.LoadBookmarkItem(false);
		b.AddItem(story("101", 1300000000000L));
		assertTrue(b.SaveBookmarkItem());
		// A successful save clears the dirty flag, so the next check shows that setStoryRead alone
		// set it again.
		assertFalse(b.IsDirty());

		// reading the story marks its folder dirty, so the next save keeps the read state
		b.getItem("101").setStoryRead(true);
		assertTrue(b.IsDirty());
		assertTrue(b.SaveBookmarkItem());
		BookmarkItem loaded = new BookmarkItem("G5");
		loaded.LoadBookmarkItem(false);
		assertTrue(loaded.getItem("101").isStoryRead());
	}

	@Test
	public void storiesDroppedBySortAreGoneAlsoById() {
		BookmarkItem b = new BookmarkItem("G5");
		b.LoadBookmarkItem(false);
		Story older = story("102", 1300000000000L);
		older.setTitleId("hash101");
		Story newer = story("101", 1300000600000L);
		newer.setTitleId("hash101");
		b.AddItem(older);
		b.AddItem(newer);
		// the same story from two feeds: the older copy goes
		b.Sort();
		// Both stories share title id hash101. The one stamped 1300000000000 is 600 s older than
		// the other, so it is the one removed.
		assertNull(b.getItem("102"));
		b.purgeInvalidArticles("F12", "101,102");
		// A count of one shows that the purge neither brings back the story Sort removed nor
		// counts it.
		assertEquals(1, b.getItemsCount());
	}

	@Test
	public void aNewTreeTakesThePlaceOfAnUnloadedOne() {
		// The tree is built in a temporary instance, apart from the singleton. Unload then drops
		// the singleton, so replaceInstance installs this tree as the one getInstance returns.
		GroupDataCache tree = GroupDataCache.getTempInstance();
		tree.addBookmark(new Bookmark("G000", "All Bookmarks", "G1"));
		tree.addBookmark(new Bookmark("G1", "News", "F101"));
		tree.addFeed(new Feed("F101", "Top Stories"));
		GroupDataCache.Unload();
		GroupDataCache.replaceInstance(tree);
		assertEquals("News", GroupDataCache.getInstance().getBookmarkById("G1").Label);
	}

	@Test
	public void corruptGroupCacheLeavesNoTree() throws Exception {
		// Written after setUp reset the caches, so no tree is in memory and the check below
		// depends on getInstance reading this file.
		FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), "groupcache.dat"));
		out.write(new byte[] { 0, 0, 0, 100, 0, 0, 0, 9, 0, 3, 'G' });
		out.close();
		// an unreadable tree is not available, so AccountSetup makes the account again
		assertFalse(GroupDataCache.getInstance().isAvailable());
	}
}
