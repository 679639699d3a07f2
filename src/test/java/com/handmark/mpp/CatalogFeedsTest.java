package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.ContentWrapper;
import com.handmark.mpp.widget.NavigatorAdapter;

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

	/** The labels the headlines screen's navigator lists for its current tab. */
	static String tabItems(AppHost host) {
		NavigatorAdapter nav = host.top(ContentListActivity.class).getNavigator().getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nav.getCount(); i++)
			sb.append(((Bookmark) nav.getItem(i)).Label).append(';');
		return sb.toString();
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
		assertTrue(tabItems(host), tabItems(host).contains("Lifestyle;"));

		browse = openCatalog(host);
		final ListView list2 = (ListView) browse.findViewById(R.id.content);
		clickRow(host, list2, "Lifestyle");
		rowView(list2, "Food").findViewById(R.id.favorites_image).performClick();
		assertTrue(host.waitFor(() -> GroupDataCache.getInstance().getBookmarkWithLabel("", "Food") == null, 20000));
		host.back();
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		assertFalse(tabItems(host), tabItems(host).contains("Lifestyle;"));
	}
}
