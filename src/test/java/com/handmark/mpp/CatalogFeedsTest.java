package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.ContentWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/**
 * Issue 6: the feed catalog and the user's own feeds, through the real screens against the
 * content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogFeedsTest {

	/** A new user as the start takes it: terms, trial, edition, then the headlines. */
	static AppHost newUser(String deviceId) throws Exception {
		ContentServer.start();
		AppHost.newProcess(deviceId);
		final AppHost host = new AppHost();
		host.launch(AccountSetup.class);
		host.top().findViewById(R.id.accept_btn).performClick();
		host.settle();
		host.top().findViewById(R.id.try_layout).performClick();
		host.settle();
		ListView editions = (ListView) host.top().findViewById(R.id.edition_list);
		editions.performItemClick(editions.getChildAt(0), 0, 0);
		assertTrue(host.waitFor(() -> host.top() instanceof ContentListActivity, 30000));
		return host;
	}

	static int row(ListView list, String label) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof ContentWrapper && ((ContentWrapper) o).Label.equals(label))
				return i;
		}
		return -1;
	}

	static View rowView(ListView list, String label) {
		AppHost.draw(list.getRootView());
		int pos = row(list, label);
		list.setSelection(pos);
		AppHost.draw(list.getRootView());
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static void clickRow(AppHost host, ListView list, String label) {
		list.performItemClick(rowView(list, label), row(list, label), 0);
		host.settle();
	}

	static BrowseActivity openCatalog(AppHost host) {
		shadowOf(host.top()).clickMenuItem(R.id.browse_feeds);
		host.settle();
		BrowseActivity browse = host.top(BrowseActivity.class);
		final ListView list = (ListView) browse.findViewById(R.id.content);
		assertTrue(host.waitFor(() -> row(list, "News") >= 0, 20000));
		return browse;
	}

	/** The text the top screen shows, laid out at the screen size. */
	static String screenText(AppHost host) {
		View root = host.top().getWindow().getDecorView();
		AppHost.draw(root);
		return AppHost.visibleText(root).toString();
	}

	@Test
	public void catalogFolderIsAddedAndRemoved() throws Exception {
		final AppHost host = newUser("358000000000101");
		BrowseActivity browse = openCatalog(host);
		final ListView list = (ListView) browse.findViewById(R.id.content);
		clickRow(host, list, "Lifestyle");
		rowView(list, "Food").findViewById(R.id.favorites_image).performClick();
		assertTrue(host.waitFor(() -> GroupDataCache.getInstance().getBookmarkWithLabel("", "Food") != null, 20000));
		host.waitFor(() -> ((ContentWrapper) list.getAdapter().getItem(row(list, "Food"))).IsFavorite, 5000);

		host.back();
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		assertTrue(screenText(host), screenText(host).contains("Lifestyle"));

		browse = openCatalog(host);
		final ListView list2 = (ListView) browse.findViewById(R.id.content);
		clickRow(host, list2, "Lifestyle");
		rowView(list2, "Food").findViewById(R.id.favorites_image).performClick();
		assertTrue(host.waitFor(() -> GroupDataCache.getInstance().getBookmarkWithLabel("", "Food") == null, 20000));
		host.back();
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		assertFalse(screenText(host), screenText(host).contains("Lifestyle"));
	}

	@Test
	public void exploreAddFeed() throws Exception {
		final AppHost host = newUser("358000000000103");
		shadowOf(host.top()).clickMenuItem(R.id.add_feed);
		host.settle();
		AddFeedActivity add = host.top(AddFeedActivity.class);
		((android.widget.EditText) add.findViewById(R.id.feed_url)).setText("http://localhost:8642/rss/nosuch.xml");
		add.findViewById(R.id.add_btn).performClick();
		host.waitFor(() -> false, 3000);
		System.out.println("E1 " + screenText(host));
		((android.widget.EditText) add.findViewById(R.id.feed_url)).setText(ContentServer.BASE + "/rss/gardening.xml");
		((android.widget.EditText) add.findViewById(R.id.feed_title)).setText("My garden");
		add.findViewById(R.id.add_btn).performClick();
		assertTrue(host.waitFor(() -> host.top() instanceof ContentListActivity, 20000));
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		System.out.println("E2 " + screenText(host));
		com.handmark.mpp.widget.IContentLayout cl = host.top(ContentListActivity.class).getContentView();
		Object[] found = new Object[1];
		android.widget.ListView lv = (android.widget.ListView) cl;
		int n = lv.getCount() - 1;
		System.out.println("  last " + ((com.handmark.mpp.data.GroupListItem) lv.getAdapter().getItem(n)).getLabel());
		lv.performItemClick(lv.getChildAt(n - lv.getFirstVisiblePosition()), n, 0);
		host.settle();
		host.waitFor(() -> false, 3000);
		System.out.println("E3 " + host.top() + " " + screenText(host));
	}

	@Test
	public void exploreFeed() throws Exception {
		final AppHost host = newUser("358000000000102");
		System.out.println("S0 " + screenText(host));
		BrowseActivity browse = openCatalog(host);
		final ListView list = (ListView) browse.findViewById(R.id.content);
		clickRow(host, list, "News");
		System.out.println("S1 " + screenText(host));
		rowView(list, "Technology").findViewById(R.id.favorites_image).performClick();
		assertTrue(host.waitFor(() -> ((ContentWrapper) list.getAdapter().getItem(row(list, "Technology"))).IsFavorite, 20000));
		System.out.println("S2 " + screenText(host));
		host.back();
		host.waitFor(() -> false, 2000);
		System.out.println("S3 " + screenText(host));
		host.top().findViewById(R.id.tab0).performClick();
		host.settle();
		System.out.println("S4 " + screenText(host));
		System.out.println("F " + GroupDataCache.getInstance().getBookmarkById("G1").getContent());
	}
}
