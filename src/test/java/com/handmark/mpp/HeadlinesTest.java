/*
 * Drives the start-up screens and the headlines list through the real activities, with a fresh
 * content server and app process for each test, and checks what the screen shows. newDevice runs
 * before every test and sets up a new device id, server and AppHost. Most tests then call
 * headlines, which brings in a returning user and waits until the list shows text. The helpers
 * read the screen by drawing the top activity's decor view and collecting its visible text, and
 * they find the current page through the content_layout view group. Tests that change a navigator
 * or row-style setting finish the list and launch it again, so the new setting is seen by a newly
 * built list.
 */
package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.PopupMenu;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.ContentLayoutAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;
import com.handmark.mpp.widget.NavigatorLayoutBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.ContentServer;

/**
 * Start-up and the headlines screen, through the real activities against the content server's
 * stand-in, followed as the platform would by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class HeadlinesTest {

	/**
	 * Counter added to the end of every device id. Because it is static, it keeps counting across
	 * all tests in the JVM, so two tests started within the same nanoTime remainder still get
	 * different ids.
	 */
	private static int sDevice = 0;
	/**
	 * The server for the current test. refreshBringsTheItemsAddedSince adds an item to it after
	 * the headlines are shown.
	 */
	private ContentServer mServer;
	private AppHost mHost;

	@Before
	public void newDevice() throws Exception {
		mServer = ContentServer.start();
		// The id is built by string concatenation, not arithmetic: a remainder of 12345678 and a
		// counter of 0 give the prefix followed by "123456780".
		AppHost.newProcess("3580000" + System.nanoTime() % 100000000 + (sDevice++));
		mHost = new AppHost();
	}

	/** A user who took the first steps before: terms accepted, trial taken, edition chosen. */
	private ContentListActivity headlines() {
		// returningUser takes the account through terms, trial and edition, so the list opens
		// straight onto the headlines.
		CatalogFeedsTest.returningUser(mHost);
		return waitForRows();
	}

	private ContentListActivity waitForRows() {
		// The result of waitFor is not checked. After 5000 ms with no text, the method still casts
		// and returns the top activity, and the test's later assertions are what fail.
		mHost.waitFor(() -> !screen().isEmpty(), 5000);
		return (ContentListActivity) mHost.top();
	}

	/** The text on the top activity's screen. */
	private List<String> screen() {
		View root = mHost.top().getWindow().getDecorView();
		// The decor view is drawn before its text is read, and every text check in this class goes
		// through this step. The list keeps screen order: the first test expects a story's age
		// right after its title.
		AppHost.draw(root);
		return AppHost.visibleText(root);
	}

	private static IContentLayout page(Activity a) {
		// The current screen of the paging view group. Callers also cast it to AdapterView and
		// View, so the page shown is expected to be all of these.
		return (IContentLayout) ((ContentViewGroup) a.findViewById(R.id.content_layout)).getCurrentScreenView();
	}

	/** Taps the sub-folder row with this label. */
	private void clickFolder(Activity a, String label) {
		// Only the first row whose GroupListItem label matches is tapped. Story rows and other
		// item types are skipped. A click with a null view and the position as id is enough for
		// the item-click handler.
		AdapterView<?> list = (AdapterView<?>) page(a);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof GroupListItem && ((GroupListItem) item).getLabel().equals(label)) {
				list.performItemClick(null, i, i);
				mHost.settle();
				return;
			}
		}
		// Fails the test with the label it looked for, rather than tapping nothing.
		throw new AssertionError("no folder " + label);
	}

	@Test
	public void newUserGoesThroughTermsTrialAndEditionToTheHeadlines() {
		// AccountSetup is the entry point. For a new device it hands over to the terms screen.
		mHost.launch(AccountSetup.class);
		assertTrue(mHost.top() instanceof TermsConditionsActivity);
		mHost.top().findViewById(R.id.accept_btn).performClick();
		mHost.settle();
		assertTrue(mHost.top() instanceof AuthActivity);
		mHost.top().findViewById(R.id.try_layout).performClick();
		mHost.settle();
		assertTrue(mHost.top() instanceof SelectEditionActivity);
		AdapterView<?> editions = (AdapterView<?>) mHost.top().findViewById(R.id.edition_list);
		// Position 1 of the edition list is the one the next assertion expects to store "en-uk".
		editions.performItemClick(null, 1, 1);
		mHost.settle();
		assertEquals("en-uk", Configuration.getEdition());

		// Reaching the headlines needs the folders fetched from the server, so this wait is longer
		// than the others.
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 20000));
		waitForRows();
		List<String> shown = screen();
		// the first tab's folder, with its stories' titles and ages
		assertTrue(shown.toString(), shown.contains("Shares close higher on strong earnings"));
		// 45 minutes before the stand-in started, and more as the tests run
		assertTrue(shown.toString(), shown.get(shown.indexOf("Shares close higher on strong earnings") + 1).matches("\\d+ minutes ago"));
		// The terms, sign-in and edition screens are all gone by now, and the list is the only
		// activity left.
		assertEquals(1, mHost.stack().size());
	}

	@Test
	public void anotherTabShowsAnotherFoldersHeadlines() {
		ContentListActivity a = headlines();
		a.findViewById(R.id.tab1).performClick();
		// Not asserted here; the assertTrue two lines down reports the screen if the tab's folder
		// never arrives.
		mHost.waitFor(() -> screen().contains("Sunrise over the harbour"), 5000);
		List<String> shown = screen();
		assertTrue(shown.toString(), shown.contains("Sunrise over the harbour"));
		assertFalse(shown.contains("Shares close higher on strong earnings"));
	}

	@Test
	public void aSubFolderOpensItsOwnList() {
		ContentListActivity a = headlines();
		// More lists the top folders past the tabs; each opens in a list of its own
		a.findViewById(R.id.more_tab).performClick();
		// settle lets the More list's activity come up before clickFolder reads its page.
		mHost.settle();
		clickFolder(mHost.top(), "Store");
		assertTrue(mHost.top() instanceof ContentSubActivity);
		// The Store folder opens as a ContentSubActivity whose page is bound to content id "G5".
		assertEquals("G5", page(mHost.top()).getAdapter().getContentId());
		assertTrue(screen().toString(), screen().contains("Star Map"));
		// Back closes the sub-folder list, and finish plus settle closes the list under it, so the
		// next launch builds a new list that uses navigator 4.
		mHost.back();
		mHost.top().finish();
		mHost.settle();

		// navigators 3 and 4 open a sub-folder in place, under its row, and close it again
		AppSettings.getInstance().set_navigator_layout("4");
		mHost.launch(ContentListActivity.class);
		waitForRows();
		// the navigator's gallery goes to the first page, News
		ViewGroup navigator = (ViewGroup) mHost.top().findViewById(R.id.navigator);
		((Gallery) navigator.getChildAt(navigator.getChildCount() - 1)).setSelection(0);
		mHost.settle();
		// The first gallery page is bound to G1, and its Business sub-folder starts closed, so the
		// Business headline is not yet on screen.
		assertEquals("G1", page(mHost.top()).getAdapter().getContentId());
		assertFalse(screen().contains("Shares close higher on strong earnings"));
		clickFolder(mHost.top(), "Business");
		assertTrue(screen().contains("Shares close higher on strong earnings"));
		// When the folder is open, the page's items come from bookmark G11. A second tap on the
		// same row closes it again.
		assertEquals("G11", page(mHost.top()).getAdapter().getItemsBookmark());
		clickFolder(mHost.top(), "Business");
		assertFalse(screen().contains("Shares close higher on strong earnings"));
	}

	@Test
	public void navigatorsStartBeforeTheFoldersCome() throws Exception {
		// a device with no account yet: the tree is empty
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		// Each navigator gets its own launch. Finishing and settling between launches means the
		// second pass does not reuse the first activity.
		for (String nav : new String[] { "1", "2" }) {
			AppSettings.getInstance().set_navigator_layout(nav);
			Activity a = mHost.launch(ContentListActivity.class);
			assertTrue(a instanceof ContentListActivity);
			// With no account the folder tree is empty, so the navigator must come up with an
			// adapter holding zero entries instead of failing.
			assertEquals(0, ((NavigatorLayoutBase) a.findViewById(R.id.navigator)).getAdapter().getCount());
			a.finish();
			mHost.settle();
		}
	}

	/** Drags the pages a little, slowly, and lets go. */
	private void shortDrag(View pages) {
		// The three moves step 15 px every 100 ms, from x = 240 to 195. That is 45 px over 400 ms,
		// about 0.11 px/ms. The test expects so short and slow a drag to leave the current page in
		// place.
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 300, 0));
		for (int i = 1; i <= 3; i++)
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 240 - i * 15, 300, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 195, 300, 0));
	}

	@Test
	public void aPageLetGoWhereItWasLeavesTheNextGroupChosenStanding() {
		// The headlines' own list is closed first, so the launch below builds a list with
		// navigator 4.
		headlines().finish();
		mHost.settle();
		AppSettings.getInstance().set_navigator_layout("4");
		mHost.launch(ContentListActivity.class);
		waitForRows();
		ViewGroup navigator = (ViewGroup) mHost.top().findViewById(R.id.navigator);
		Gallery groups = (Gallery) navigator.getChildAt(navigator.getChildCount() - 1);
		groups.setSelection(0);
		mHost.settle();
		final ContentViewGroup pages = (ContentViewGroup) mHost.top().findViewById(R.id.content_layout);
		shortDrag(pages);
		// it snaps back to the page it showed
		assertTrue(mHost.waitFor(() -> {
			screen();
			// The pages are at rest only when the scroll offset is a whole number of page widths:
			// with a width of 480, page 0 needs scrollX 0. screen() is called inside the wait so
			// that frames are drawn while it waits.
			return pages.getScrollX() == pages.getCurrentScreen() * pages.getWidth();
		}, 5000));
		assertEquals("G1", page(mHost.top()).getAdapter().getContentId());

		// After the drag, choosing the next gallery entry must still switch the page, here to G2.
		groups.setSelection(1);
		mHost.settle();
		screen();
		assertEquals("G2", page(mHost.top()).getAdapter().getContentId());
	}

	@Test
	public void aSubFolderNavigatorShowsWhenASecondFolderComes() {
		headlines();
		AppSettings.getInstance().set_navigator_layout("4");
		CatalogFeedsTest.toggleInCatalog(mHost, "Lifestyle", "Food");
		// The empty first argument looks the label up from the top of the tree. The wait covers
		// the server round trip the catalog change starts.
		assertTrue(mHost.waitFor(() -> GroupDataCache.getInstance().getBookmarkWithLabel("", "Food") != null, 20000));
		mHost.back();
		// Opens bookmark G9 directly in a sub-folder screen, with Food as its only folder.
		Intent intent = new Intent(mHost.top(), ContentSubActivity.class);
		intent.putExtra("BOOKMARKID", "G9");
		mHost.top().startActivity(intent);
		mHost.settle();
		// This reference is kept. After the catalog's back press, the checks below look at this
		// same view, so the existing screen must grow its navigator in place.
		final View navigator = mHost.top().findViewById(R.id.navigator);
		screen();
		// one folder: nothing to choose, the navigator takes no room
		assertEquals(0, navigator.getHeight());

		CatalogFeedsTest.toggleInCatalog(mHost, "Lifestyle", "Travel");
		assertTrue(mHost.waitFor(() -> GroupDataCache.getInstance().getBookmarkWithLabel("", "Travel") != null, 20000));
		mHost.back();
		assertTrue(mHost.waitFor(() -> {
			screen();
			return navigator.getHeight() > 0;
		}, 5000));
		assertTrue(screen().toString(), screen().contains("Travel"));
	}

	@Test
	public void refreshBringsTheItemsAddedSince() {
		ContentListActivity a = headlines();
		mServer.addItem("F111", "Harbour tunnel opens to traffic", "Drivers save twenty minutes.");
		// The new item is on the server only; the list must not show it before a refresh.
		assertFalse(screen().contains("Harbour tunnel opens to traffic"));

		// A PopupMenu gives an empty Menu to inflate into. It goes through create and then
		// prepare, as the platform would, before refresh is chosen.
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertTrue(mHost.waitFor(() -> screen().contains("Harbour tunnel opens to traffic"), 10000));
	}

	@Test
	public void optionsMenuItemsStartWhatTheyName() {
		ContentListActivity a = headlines();
		Menu menu = new PopupMenu(a, null).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);

		// Each row pairs a menu item id with what it must start: an activity class name for
		// explicit intents, or an action for implicit ones.
		Object[][] expected = {
				{ R.id.browse_feeds, BrowseActivity.class.getName() },
				{ R.id.settings, SettingsActivity.class.getName() },
				{ R.id.about, AboutActivity.class.getName() },
				{ R.id.get_all_stories, BoardingCallActivity.class.getName() },
				{ R.id.add_feed, AddFeedActivity.class.getName() },
				{ R.id.share_app, ShareActivity.class.getName() },
				{ R.id.help, SimpleWebActivity.class.getName() },
				{ R.id.feedback, Intent.ACTION_SEND },
				{ R.id.support, Intent.ACTION_SEND },
				{ R.id.user_generated_content, Intent.ACTION_SEND } };
		// a trial user is offered no download of all stories when subscriptions are sold
		assertFalse(menu.findItem(R.id.get_all_stories).isVisible());
		for (Object[] e : expected) {
			MenuItem item = menu.findItem((Integer) e[0]);
			// get_all_stories is the one item allowed to be hidden, since a trial user does not
			// see it. Its handler is still run and checked.
			assertTrue(item.getTitle() + " shown", item.isVisible() || item.getItemId() == R.id.get_all_stories);
			a.onOptionsItemSelected(item);
			Intent started = shadowOf(a).getNextStartedActivity();
			assertNotNull(item.getTitle().toString(), started);
			// An explicit intent is compared by class name. Otherwise the action is compared.
			String what = (started.getComponent() != null) ? started.getComponent().getClassName() : started.getAction();
			if (Intent.ACTION_CHOOSER.equals(what))
				what = ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction();
			assertEquals(item.getTitle().toString(), e[1], what);
		}
		// saved items is offered with navigator 7 only, and opens the Saved folder
		assertFalse(menu.findItem(R.id.saved_items).isVisible());
		// The handler for saved_items still works while the item is hidden, and it opens bookmark
		// GSAVED.
		a.onOptionsItemSelected(menu.findItem(R.id.saved_items));
		assertEquals("GSAVED", shadowOf(a).getNextStartedActivity().getStringExtra("BOOKMARKID"));
	}

	/** Starts the headlines anew and returns the first story its page shows. */
	private Story firstStoryShown() {
		mHost.launch(ContentListActivity.class);
		waitForRows();
		return firstStory();
	}

	/**
	 * Returns the first Story among the page's items, skipping folder rows. The test fails, naming
	 * the content id, if the page holds no story.
	 */
	private Story firstStory() {
		ContentLayoutAdapter adapter = page(mHost.top()).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Story)
				return (Story) adapter.getItem(i);
		}
		throw new AssertionError("no story on " + adapter.getContentId());
	}

	@Test
	public void everyNavigatorAndRowStyleCanBeChosen() {
		headlines().finish();
		mHost.settle();
		// Index nav - 1 gives the class the setting must produce. For example, setting "5" gives
		// NavigatorLayout4, and "8" and "9" both give NavigatorLandLarge.
		String[] navigators = { "NavigatorLayout1", "NavigatorLayout2", "NavigatorLayout3", "NavigatorLayout4",
				"NavigatorLayout4", "NavigatorLayout2", "NavigatorLayout4", "NavigatorLandLarge", "NavigatorLandLarge" };
		for (int nav = 1; nav <= 9; nav++) {
			AppSettings.getInstance().set_navigator_layout(Integer.toString(nav));
			Story story = firstStoryShown();
			assertEquals(navigators[nav - 1], mHost.top().findViewById(R.id.navigator).getClass().getSimpleName());
			// Whatever the navigator, the page's first story must be readable on screen.
			assertTrue("navigator " + nav, screen().contains(story.getTitle()));
			mHost.top().finish();
			mHost.settle();
		}

		// Row styles are checked under navigator 1. Each style index picks its layout id from
		// rows, for example style 3 gives news_items_3_layout.
		AppSettings.getInstance().set_navigator_layout("1");
		int[] rows = { R.id.news_items_1_layout, R.id.news_items_2_layout, R.id.news_items_3_layout, R.id.news_items_4_layout,
				R.id.news_items_5_layout, R.id.news_items_6_layout, R.id.news_items_7_layout };
		for (int style = 1; style <= 7; style++) {
			AppSettings.getInstance().set_itemsviewer_layout(Integer.toString(style));
			firstStoryShown();
			screen();
			// The id is looked up inside the page itself, so a layout id found elsewhere on screen
			// does not count.
			assertNotNull("row style " + style, ((View) page(mHost.top())).findViewById(rows[style - 1]));
			mHost.top().finish();
			mHost.settle();
		}
	}

	@Test
	public void firstStartAfterAnUpgradeOpensTheHeadlines() {
		headlines();
		mHost.top().finish();
		mHost.settle();

		// the account and its folders are there; the new version's first start clears the caches
		AppSettings.getInstance().setUpgradeOn();
		mHost.launch(AccountSetup.class);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 10000));
		// Reaching the headlines clears the flag, so the next start is an ordinary one.
		assertFalse(AppSettings.getInstance().isUpgrade());
		assertTrue(mHost.waitFor(() -> screen().contains("Shares close higher on strong earnings"), 10000));
	}

	@Test
	public void rateAndUpgradeDialogsOpenWhenTheirConditionsHold() {
		headlines();
		// The first launches of a returning user show no dialog.
		assertNull(AppHost.showingDialog());
		mHost.top().finish();
		mHost.settle();

		// the fifth launch asks for a rating
		for (int i = 0; i < 4; i++)
			AppSettings.getInstance().incrementLaunchCount();
		mHost.launch(AccountSetup.class);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 10000));
		AlertDialog rate = (AlertDialog) AppHost.showingDialog();
		assertEquals(Integer.valueOf(BaseActivity.DIALOG_RATEAPP), shadowOf(mHost.top()).getLastShownDialogId());
		// The positive button starts a view intent outside the app, which AppHost records in
		// outside.
		rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		mHost.settle();
		assertEquals(Intent.ACTION_VIEW, mHost.outside.get(mHost.outside.size() - 1).getAction());
		mHost.top().finish();
		mHost.settle();

		// an [upgrade,required] folder in the tree asks for the upgrade on every start
		Configuration.setUpgradeFlag("REQUIRED");
		mHost.launch(ContentListActivity.class);
		assertEquals(Integer.valueOf(BaseActivity.DIALOG_REQUIREDUPGRADE), shadowOf(mHost.top()).getLastShownDialogId());
		// Exit leaves the app
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		mHost.settle();
		// The negative button closes the list, and no activity remains on the stack.
		assertTrue(mHost.stack().isEmpty());
	}
}
