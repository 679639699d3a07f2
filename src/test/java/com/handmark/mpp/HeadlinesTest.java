package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.IContentLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.ContentServer;

/**
 * Start-up and the headlines screen, through the real activities against the content server's
 * stand-in, followed as the platform would by AppHost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class HeadlinesTest {

	private static int sDevice = 0;
	private ContentServer mServer;
	private AppHost mHost;

	@Before
	public void newDevice() throws Exception {
		mServer = ContentServer.start();
		AppHost.newProcess("3580000" + System.nanoTime() % 100000000 + (sDevice++));
		mHost = new AppHost();
	}

	/** A user who took the first steps before: terms accepted, trial taken, edition chosen. */
	private ContentListActivity headlines() {
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		AppSettings.getInstance().setTermsConditionsAccepted();
		AppSettings.getInstance().setAuthUser("trial");
		Configuration.setEdition("en-us");
		mHost.launch(AccountSetup.class);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 20000));
		return waitForRows();
	}

	private ContentListActivity waitForRows() {
		mHost.waitFor(() -> !screen().isEmpty(), 5000);
		return (ContentListActivity) mHost.top();
	}

	/** The text on the top activity's screen. */
	private List<String> screen() {
		View root = mHost.top().getWindow().getDecorView();
		AppHost.draw(root);
		return AppHost.visibleText(root);
	}

	private static IContentLayout page(Activity a) {
		return (IContentLayout) ((ContentViewGroup) a.findViewById(R.id.content_layout)).getCurrentScreenView();
	}

	/** Taps the sub-folder row with this label. */
	private void clickFolder(Activity a, String label) {
		AdapterView<?> list = (AdapterView<?>) page(a);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof GroupListItem && ((GroupListItem) item).getLabel().equals(label)) {
				list.performItemClick(null, i, i);
				mHost.settle();
				return;
			}
		}
		throw new AssertionError("no folder " + label);
	}

	@Test
	public void newUserGoesThroughTermsTrialAndEditionToTheHeadlines() {
		mHost.launch(AccountSetup.class);
		assertTrue(mHost.top() instanceof TermsConditionsActivity);
		mHost.top().findViewById(R.id.accept_btn).performClick();
		mHost.settle();
		assertTrue(mHost.top() instanceof AuthActivity);
		mHost.top().findViewById(R.id.try_layout).performClick();
		mHost.settle();
		assertTrue(mHost.top() instanceof SelectEditionActivity);
		AdapterView<?> editions = (AdapterView<?>) mHost.top().findViewById(R.id.edition_list);
		editions.performItemClick(null, 1, 1);
		mHost.settle();
		assertEquals("en-uk", Configuration.getEdition());

		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 20000));
		waitForRows();
		List<String> shown = screen();
		// the first tab's folder, with its stories' titles and ages
		assertTrue(shown.toString(), shown.contains("Shares close higher on strong earnings"));
		assertTrue(shown.toString(), shown.contains("45 minutes ago"));
		assertEquals(1, mHost.stack().size());
	}

	@Test
	public void anotherTabShowsAnotherFoldersHeadlines() {
		ContentListActivity a = headlines();
		a.findViewById(R.id.tab1).performClick();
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
		mHost.settle();
		clickFolder(mHost.top(), "Store");
		assertTrue(mHost.top() instanceof ContentSubActivity);
		assertEquals("G5", page(mHost.top()).getAdapter().getContentId());
	}

	@Test
	public void refreshBringsTheItemsAddedSince() {
		ContentListActivity a = headlines();
		mServer.addItem("F111", "Harbour tunnel opens to traffic", "Drivers save twenty minutes.");
		assertFalse(screen().contains("Harbour tunnel opens to traffic"));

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
		for (Object[] e : expected) {
			MenuItem item = menu.findItem((Integer) e[0]);
			assertTrue(item.getTitle() + " shown", item.isVisible());
			a.onOptionsItemSelected(item);
			Intent started = shadowOf(a).getNextStartedActivity();
			assertNotNull(item.getTitle().toString(), started);
			String what = (started.getComponent() != null) ? started.getComponent().getClassName() : started.getAction();
			if (Intent.ACTION_CHOOSER.equals(what))
				what = ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction();
			assertEquals(item.getTitle().toString(), e[1], what);
		}
		// saved items is offered with navigator 7 only, and opens the Saved folder
		assertFalse(menu.findItem(R.id.saved_items).isVisible());
		a.onOptionsItemSelected(menu.findItem(R.id.saved_items));
		assertEquals("GSAVED", shadowOf(a).getNextStartedActivity().getStringExtra("BOOKMARKID"));
	}

	@Test
	public void rateAndUpgradeDialogsOpenWhenTheirConditionsHold() {
		headlines();
		assertFalse(ShadowDialog.getShownDialogs().size() > 0 && AppHost.showingDialog() != null);
		mHost.top().finish();
		mHost.settle();

		// the fifth launch asks for a rating
		for (int i = 0; i < 4; i++)
			AppSettings.getInstance().incrementLaunchCount();
		mHost.launch(AccountSetup.class);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 10000));
		Dialog rate = AppHost.showingDialog();
		assertNotNull(rate);
		assertEquals(Integer.valueOf(BaseActivity.DIALOG_RATEAPP), shadowOf(mHost.top()).getLastShownDialogId());
		rate.dismiss();
		mHost.top().finish();
		mHost.settle();

		// a required upgrade (an [upgrade] folder in the tree) is asked for on every launch
		Configuration.setUpgradeFlag("REQUIRED");
		mHost.launch(AccountSetup.class);
		assertTrue(mHost.waitFor(() -> mHost.top() instanceof ContentListActivity, 10000));
		assertEquals(Integer.valueOf(BaseActivity.DIALOG_REQUIREDUPGRADE), shadowOf(mHost.top()).getLastShownDialogId());
		assertNotNull(AppHost.showingDialog());
	}
}
