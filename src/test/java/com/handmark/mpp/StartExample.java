/*
 * Runs the app's first start end to end under Robolectric against the ContentServer, saving each
 * screen as a numbered PNG and printing its visible text. The single test drives one AppHost:
 * every step acts on host.top(), the activity now in front, and settles the looper before show()
 * captures. That order matters, because a capture without the settle would draw the screen the
 * click came from. showWithThumbnails holds a capture until a list page's images have arrived. The
 * only hard check is that the headlines activity appears.
 */
package com.handmark.mpp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;

import com.handmark.mpp.ironman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.ContentServer;

/**
 * The start, as a new user takes it: the launcher activity under Robolectric against the content
 * server's stand-in, each screen followed as the platform would, drawn to target/start/NN-name.png
 * with its visible text printed. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartExample {

	/**
	 * Relative path, so it resolves against the directory the test is run from.
	 */
	private final File mDir = new File("target/start");
	/**
	 * Incremented before each name is formed, so the first shot is 01 and the file names sort in
	 * the order the screens were shown.
	 */
	private int mShot = 0;

	@Test
	public void start() throws Exception {
		// The server must be up before the new process makes its first request.
		ContentServer.start();
		AppHost.newProcess("358000000000001");
		final AppHost host = new AppHost();

		// The account setup screen comes first; each later click moves the front activity on.
		host.launch(AccountSetup.class);
		show(host, "terms");

		click(host, R.id.accept_btn);
		show(host, "sign-in");

		click(host, R.id.try_layout);
		show(host, "edition");

		// Picks the first edition; performItemClick runs the list's item listener as a tap on row
		// 0 would.
		AdapterView<?> editions = (AdapterView<?>) host.top().findViewById(R.id.edition_list);
		editions.performItemClick(editions.getChildAt(0), 0, 0);
		host.settle();
		// the account is being made on the app's threads: the splash shows meanwhile
		show(host, "splash");

		// Allows 30 s for the account to be made; on a timeout the error names the activity still
		// in front, which shows where the start stopped.
		if (!host.waitFor(() -> host.top() instanceof ContentListActivity, 30000))
			throw new AssertionError("no headlines, at " + host.top());
		showWithThumbnails(host, "headlines");

		// another tab: another folder's headlines
		click(host, R.id.tab1);
		showWithThumbnails(host, "photos-tab");

		// More lists the other folders; one opens in a list of its own
		click(host, R.id.more_tab);
		show(host, "more-tab");
		// On the More tab the current screen is an AdapterView of folders, hence the cast.
		AdapterView<?> folders = (AdapterView<?>) page(host.top());
		for (int i = 0; i < folders.getCount(); i++) {
			Object item = folders.getItemAtPosition(i);
			// Rows that aren't GroupListItems are skipped by the instanceof check before the label
			// is read.
			if (item instanceof GroupListItem && ((GroupListItem) item).getLabel().equals("Store"))
				folders.performItemClick(null, i, i);
		}
		host.settle();
		showWithThumbnails(host, "store-folder");
		// Back to the tabbed headlines, so tab0 is found on the front activity.
		host.back();

		// the stand-in gets a new story; refresh brings it
		click(host, R.id.tab0);
		ContentServer.start().addItem("F111", "Harbour tunnel opens to traffic", "Drivers save twenty minutes.");
		Activity headlines = host.top();
		// Builds the options menu in the platform's order (create, prepare, select); PopupMenu
		// only supplies an empty Menu and needs no anchor view here.
		Menu menu = new PopupMenu(headlines, null).getMenu();
		headlines.onCreateOptionsMenu(menu);
		headlines.onPrepareOptionsMenu(menu);
		headlines.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// The wait's result is ignored, so a timeout still leads to the refreshed shot, only
		// without the new story.
		host.waitFor(() -> AppHost.visibleText(drawn(host)).contains("Harbour tunnel opens to traffic"), 10000);
		showWithThumbnails(host, "refreshed");
	}

	/**
	 * Only for activities whose layout holds a ContentViewGroup with id content_layout; otherwise
	 * the cast or a null view throws.
	 */
	private static IContentLayout page(Activity activity) {
		return (IContentLayout) ((ContentViewGroup) activity.findViewById(R.id.content_layout)).getCurrentScreenView();
	}

	/**
	 * Draws the front window first, so visibleText reads a fresh frame.
	 */
	private static View drawn(AppHost host) {
		View root = host.top().getWindow().getDecorView();
		AppHost.draw(root);
		return root;
	}

	/** Waits until the thumbnails of the stories on the page have come, then shows the screen. */
	private void showWithThumbnails(final AppHost host, String name) throws Exception {
		// Stories without a thumbnail and items that aren't stories never hold the wait. A timeout
		// is ignored and the shot is taken anyway.
		host.waitFor(() -> {
			Adapter adapter = page(host.top()).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++) {
				Object item = adapter.getItem(i);
				Enclosure thumb = (item instanceof Story) ? ((Story) item).getThumbnail() : null;
				if (thumb != null && !thumb.isImageAvailable())
					return false;
			}
			return true;
		}, 10000);
		show(host, name);
	}

	/**
	 * Settling lets the next host.top() return the screen the click led to.
	 */
	private void click(AppHost host, int id) {
		host.top().findViewById(id).performClick();
		host.settle();
	}

	private void show(AppHost host, String name) throws Exception {
		Activity activity = host.top();
		View root = activity.getWindow().getDecorView();
		Dialog dialog = AppHost.showingDialog();
		// A showing dialog is captured instead of the activity, but the printed class name stays
		// the activity's.
		if (dialog != null)
			root = dialog.getWindow().getDecorView();
		// For example, the fourth call, named splash, gives 04-splash.png.
		File file = new File(mDir, String.format("%02d-%s.png", ++mShot, name));
		AppHost.writePng(AppHost.draw(root), file);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ") " + file);
		for (String line : AppHost.visibleText(root))
			System.out.println("   " + line);
	}
}
