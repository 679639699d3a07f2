/*
 * Checks two folder rules: the order BookmarkComparator gives by display index, and that
 * getFolderIcon yields null for a folder with no icons whose parent id names no folder in the
 * tree.
 */
package com.handmark.mpp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Folders of the tree: their order on the navigators and the icon a sub-folder takes from its
 * parent.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/**
	 * Uses the id as the label and gives an empty content string, so folders built here differ
	 * only in id and display index.
	 */
	private static Bookmark folder(String id, int displayIndex) {
		Bookmark b = new Bookmark(id, id, "");
		b.setDisplayIndex(displayIndex);
		return b;
	}

	@Test
	public void foldersWithoutADisplayIndexFollowTheOrderedOnes() {
		// The input G2 (2), G9 (0), G1 (1) sorts to G1, G2, G9: index 0 counts as unset and goes
		// last, not first.
		List<Bookmark> folders = new ArrayList<Bookmark>(Arrays.asList(folder("G2", 2), folder("G9", 0), folder("G1", 1)));
		Collections.sort(folders, new BookmarkComparator());
		String order = "";
		for (Bookmark b : folders)
			order += b.Id + " ";
		assertEquals("G1 G2 G9 ", order);
	}

	@Test
	public void aFolderWithoutIconsWhoseParentIsNotInTheTreeHasNone() {
		// After the reset, the tree holds no folder G9, so the parent lookup finds nothing to
		// inherit an icon from.
		CacheReset.reset(RuntimeEnvironment.getApplication());
		Bookmark food = folder("G91", 1);
		food.setParentId("G9");
		assertNull(food.getFolderIcon(true));
	}
}
