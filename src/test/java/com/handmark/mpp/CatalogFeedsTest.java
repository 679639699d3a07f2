package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.ContentWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

/**
 * Issue 6: the feed catalog and the user's own feeds, through the real screens against the
 * content server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogFeedsTest {

	static AppHost start(String deviceId) throws Exception {
		ContentServer.start();
		AppHost.newProcess(deviceId);
		return new AppHost();
	}

	/** A new user as the start takes it: terms, trial, edition, then the headlines. */
	static AppHost signUp(final AppHost host) {
		// Each click is followed by settle, so the next screen is on top before its views are
		// looked up.
		host.launch(AccountSetup.class);
		host.top().findViewById(R.id.accept_btn).performClick();
		host.settle();
		host.top().findViewById(R.id.try_layout).performClick();
		host.settle();
		ListView editions = (ListView) host.top().findViewById(R.id.edition_list);
		// Picks the first edition in the list; creating the account and loading the headlines
		// happen on background threads, so the test waits up to 30 s for them.
		editions.performItemClick(editions.getChildAt(0), 0, 0);
		assertTrue(host.waitFor(() -> host.top() instanceof ContentListActivity, 30000));
		return host;
	}

	static AppHost newUser(String deviceId) throws Exception {
		return signUp(start(deviceId));
	}

	/** A user who took the first steps before (terms, trial, edition) starts the app: the headlines. */
	public static ContentListActivity returningUser(final AppHost host) {
		// The terms, trial login and edition are written to the settings directly, so AccountSetup
		// skips its first steps and moves on to the headlines.
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		AppSettings.getInstance().setTermsConditionsAccepted();
		AppSettings.getInstance().setAuthUser("trial");
		Configuration.setEdition("en-us");
		host.launch(AccountSetup.class);
		assertTrue(host.waitFor(() -> host.top() instanceof ContentListActivity, 20000));
		return (ContentListActivity) host.top();
	}

	/** Lays the list out with the given position on screen and gives its row. */
	static View rowAt(ListView list, int pos) {
		// setSelection alone does not create rows; drawing the window lays the list out so the
		// chosen position has a child view. The child index is relative to the first visible row.
		list.setSelection(pos);
		AppHost.draw(list.getRootView());
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	static void click(AppHost host, ListView list, int pos) {
		// The click is followed by settle, so any screen it opens is already on top when click
		// returns.
		list.performItemClick(rowAt(list, pos), pos, 0);
		host.settle();
	}

	/** Opens a folder from the headlines' More tab, where the folders beyond the tabs are listed. */
	public static void openFolder(AppHost host, String label) {
		// The More tab switches the headlines list to the folder list; when no row has the label,
		// an AssertionError is thrown.
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		ListView list = (ListView) host.top(ContentListActivity.class).getContentView();
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof GroupListItem && ((GroupListItem) o).getLabel().equals(label)) {
				click(host, list, i);
				return;
			}
		}
		throw new AssertionError("no folder " + label);
	}

	/** The labels the More tab lists. */
	static String moreFolders(AppHost host) {
		host.top().findViewById(R.id.more_tab).performClick();
		host.settle();
		ListView list = (ListView) host.top(ContentListActivity.class).getContentView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof GroupListItem)
				sb.append(((GroupListItem) list.getAdapter().getItem(i)).getLabel()).append(';');
		return sb.toString();
	}

	static int row(ListView list, String label) {
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof ContentWrapper && ((ContentWrapper) o).Label.equals(label))
				return i;
		}
		// Returns -1 when no catalog row has that label; row(list, "News") >= 0 then means the
		// catalog has not loaded yet.
		return -1;
	}

	static ListView openCatalog(AppHost host) {
		// The menu item opens BrowseActivity; its list is filled from the server in the
		// background, hence the wait for the "News" row.
		shadowOf(host.top()).clickMenuItem(R.id.browse_feeds);
		host.settle();
		final ListView list = (ListView) host.top(BrowseActivity.class).findViewById(R.id.content);
		assertTrue(host.waitFor(() -> row(list, "News") >= 0, 20000));
		return list;
	}

	/** Expands a catalog group and taps the favourite mark of one of its rows. */
	static ListView toggleInCatalog(AppHost host, String group, String label) {
		ListView list = openCatalog(host);
		// The row is looked up again after the expansion, because expanding the group inserts its
		// children and shifts the positions below it.
		click(host, list, row(list, group));
		rowAt(list, row(list, label)).findViewById(R.id.favorites_image).performClick();
		return list;
	}

	@Test
	public void catalogFolderIsAddedToTheAccountAndRemoved() throws Exception {
		AppHost host = newUser("358000000000101");
		// This check also makes sure the folder was not already present on the new account.
		assertFalse(moreFolders(host).contains("Lifestyle;"));

		toggleInCatalog(host, "Lifestyle", "Food");
		// Adding a folder shows up as a bookmark in GroupDataCache once the server has answered;
		// Back returns to the headlines, whose More tab now lists the folder.
		assertTrue(host.waitFor(() -> GroupDataCache.getInstance().getBookmarkWithLabel("", "Food") != null, 20000));
		host.back();
		// The listing of folders is passed as the failure message.
		assertTrue(moreFolders(host), moreFolders(host).contains("Lifestyle;"));

		// Tapping the same mark again removes the folder; both the cache and the row's IsFavorite
		// flag must be cleared.
		final ListView list = toggleInCatalog(host, "Lifestyle", "Food");
		assertTrue(host.waitFor(() -> GroupDataCache.getInstance().getBookmarkWithLabel("", "Food") == null, 20000));
		assertFalse(((ContentWrapper) list.getAdapter().getItem(row(list, "Food"))).IsFavorite);
		host.back();
		assertFalse(moreFolders(host).contains("Lifestyle;"));
	}

	@Test
	public void catalogFeedIsAddedToTheAccountAndRemoved() throws Exception {
		AppHost host = newUser("358000000000102");
		final ListView list = toggleInCatalog(host, "News", "Technology");
		// The feed is identified by its link, which stays the same while the label and the rows
		// change.
		final String link = ((ContentWrapper) list.getAdapter().getItem(row(list, "Technology"))).Link;
		assertTrue(host.waitFor(() -> GroupDataCache.getInstance().getFeedByLink(link) != null, 20000));
		// Gives the row time to take the favourite state; its result is not checked here, because
		// the drawable check below is the test.
		host.waitFor(() -> ((ContentWrapper) list.getAdapter().getItem(row(list, "Technology"))).IsFavorite, 5000);
		ImageView mark = (ImageView) rowAt(list, row(list, "Technology")).findViewById(R.id.favorites_image);
		assertEquals(R.drawable.favorite_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());

		// The same mark, tapped again, removes the feed from the account.
		mark.performClick();
		assertTrue(host.waitFor(() -> GroupDataCache.getInstance().getFeedByLink(link) == null, 20000));
	}

	@Test
	public void ownFeedIsAddedByUrlAndListsItsItems() throws Exception {
		final AppHost host = newUser("358000000000103");
		shadowOf(host.top()).clickMenuItem(R.id.add_feed);
		host.settle();
		AddFeedActivity add = host.top(AddFeedActivity.class);
		final TextView message = (TextView) add.findViewById(R.id.verify_text);

		// an address the server can't read: its own error text is shown
		((EditText) add.findViewById(R.id.feed_url)).setText(ContentServer.BASE + "/rss/nosuch.xml");
		add.findViewById(R.id.add_btn).performClick();
		assertTrue(host.waitFor(() -> message.getText().toString().startsWith("Unable to add this feed"), 20000));
		assertEquals(add, host.top());

		((EditText) add.findViewById(R.id.feed_url)).setText(ContentServer.BASE + "/rss/gardening.xml");
		((EditText) add.findViewById(R.id.feed_title)).setText("My garden");
		add.findViewById(R.id.add_btn).performClick();
		// A valid address and a title add the feed, and the screen closes back to the headlines.
		assertTrue(host.waitFor(() -> host.top() instanceof ContentListActivity, 20000));
		assertNotNull(GroupDataCache.getInstance().getFeedByLink(ContentServer.BASE + "/rss/gardening.xml"));

		openFolder(host, "My Feeds");
		ListView items = (ListView) host.top(ContentSubActivity.class).getContentView();
		// The list is drawn first so its rows exist and are on screen for visibleText.
		AppHost.draw(items.getRootView());
		assertTrue(AppHost.visibleText(items).toString(), AppHost.visibleText(items).contains("Planting tomatoes"));
	}
}
