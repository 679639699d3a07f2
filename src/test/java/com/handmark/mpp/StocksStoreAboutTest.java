/*
 * Drives the stocks, store, About and Settings screens against the ContentServer through the real
 * activities. The helpers statically imported from CatalogFeedsTest sign a user up, open a folder,
 * read a row and click. Each test uses its own device id string, so the users' accounts don't
 * meet. Quotes, images and symbol lookups arrive on the app's threads, so checks poll through
 * AppHost.waitFor. quote() finds a stock by symbol, which keeps the assertions independent of row
 * order.
 */
package com.handmark.mpp;

import static com.handmark.mpp.CatalogFeedsTest.click;
import static com.handmark.mpp.CatalogFeedsTest.newUser;
import static com.handmark.mpp.CatalogFeedsTest.openFolder;
import static com.handmark.mpp.CatalogFeedsTest.rowAt;
import static com.handmark.mpp.CatalogFeedsTest.signUp;
import static com.handmark.mpp.CatalogFeedsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.widget.ListActionItem;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import stubserver.ContentServer;

/**
 * Issue 6: stocks, store items, About and Settings, through the real screens against the content
 * server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StocksStoreAboutTest {

	/** The position of the story with this symbol in a quotes list, or -1. */
	static int quote(ListView list, String symbol) {
		// Scans the adapter's items rather than the visible rows, so a symbol below the screen
		// still counts; non-Story items, such as the trailing add action, are skipped.
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			if (o instanceof Story && symbol.equals(((Story) o).getSymbol()))
				return i;
		}
		return -1;
	}

	/**
	 * Both overloads throw if the id isn't found, since findViewById's null is dereferenced.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void symbolsAreAddedAndAnUnknownOneIsNamedBack() throws Exception {
		final AppHost host = newUser("358000000000201");
		openFolder(host, "Stocks");
		final ListView list = (ListView) host.top(ContentSubActivity.class).getContentView();
		// GOOG must be absent at first, so its later presence can only come from the add.
		assertEquals(-1, quote(list, "GOOG"));
		// The last item is the add-symbols action, checked before it is clicked.
		int add = list.getCount() - 1;
		assertTrue(list.getAdapter().getItem(add) instanceof ListActionItem);
		click(host, list, add);

		final AddSymbolsActivity symbols = host.top(AddSymbolsActivity.class);
		((EditText) symbols.findViewById(R.id.stock_symbols)).setText("goog, xyzz");
		symbols.findViewById(R.id.stock_add).performClick();
		// After the lookup the field keeps only the unmatched symbol, upper-cased. Waiting on that
		// field is how the test knows the add has finished.
		assertTrue(host.waitFor(() -> text(symbols, R.id.stock_symbols).equals("XYZZ"), 20000));
		assertEquals(symbols.getString(R.string.symbolnotfound), text(symbols, R.id.stock_message));

		// Back in the list, the new quote arrives asynchronously, hence the wait.
		host.back();
		assertTrue(host.waitFor(() -> quote(list, "GOOG") >= 0, 20000));
		View row = rowAt(list, quote(list, "GOOG"));
		assertEquals("600.76", ((TextView) row.findViewById(R.id.item_price)).getText().toString());
		assertEquals(R.drawable.change_down,
				shadowOf(row.findViewById(R.id.item_change).getBackground()).getCreatedFromResId());
		// The unknown symbol never reaches the list.
		assertEquals(-1, quote(list, "XYZZ"));
	}

	@Test
	public void stockDetailShowsTheQuoteAndRemovesTheSymbol() throws Exception {
		final AppHost host = newUser("358000000000202");
		openFolder(host, "Stocks");
		final ListView list = (ListView) host.top(ContentSubActivity.class).getContentView();
		click(host, list, quote(list, "IBM"));

		ItemViewerActivity viewer = host.top(ItemViewerActivity.class);
		View page = viewer.getCurrentView();
		assertEquals("International Business Machines", text(page, R.id.stock_title));
		assertEquals("162.43", text(page, R.id.stock_price));
		assertEquals("-0.87 (-0.53%)", text(page, R.id.stock_change));
		// The arrow image is checked by its source resource, down for this negative change.
		assertEquals(R.drawable.down, shadowOf(((ImageView) page.findViewById(R.id.stock_image))
				.getDrawable()).getCreatedFromResId());

		viewer.findViewById(R.id.stock_remove).performClick();
		// Removing returns to the list; the wait covers both the navigation and the reload.
		assertTrue(host.waitFor(() -> host.top() instanceof ContentSubActivity && quote(list, "IBM") == -1, 20000));
		// Another symbol survives, so only the one symbol was removed.
		assertTrue(quote(list, "AAPL") >= 0);
	}

	@Test
	public void storeItemShowsItsPriceAndBuyOpensTheTrackedFollowUrl() throws Exception {
		final AppHost host = newUser("358000000000203");
		openFolder(host, "Store");
		ListView list = (ListView) host.top(ContentSubActivity.class).getContentView();
		View row = rowAt(list, 0);
		// Row text is trimmed because the layout may pad it.
		assertEquals("Star Map", text(row, R.id.title).trim());
		assertEquals("$2.99", text(row, R.id.price).trim());
		click(host, list, 0);

		ItemViewerActivity viewer = host.top(ItemViewerActivity.class);
		View page = viewer.getCurrentView();
		assertEquals("$2.99", text(page, R.id.price).trim());
		assertTrue(text(page, R.id.text).contains("names of the stars"));
		// A bitmap with created-from id -1 was decoded from downloaded bytes, not inflated from a
		// resource.
		assertTrue(host.waitFor(() -> ((ImageView) page.findViewById(R.id.full2)).getDrawable() instanceof BitmapDrawable
				&& shadowOf(((ImageView) page.findViewById(R.id.full2)).getDrawable()).getCreatedFromResId() == -1, 20000));

		viewer.findViewById(R.id.store_buy).performClick();
		host.settle();
		// host.outside records intents that leave the app; the newest is the buy link.
		Intent open = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		Uri uri = open.getData();
		assertEquals("starmap-01", uri.getQueryParameter("product"));
		String follow = uri.getQueryParameter("follow_url");
		// The follow URL must lead to the story's page and carry the signed-in user's id.
		assertTrue(follow, follow.startsWith(ContentServer.BASE + "/stories/5001.html"));
		assertTrue(follow, follow.contains("mpp_id=" + com.handmark.mpp.data.AppSettings.getInstance().getUser()));
		// a link the stand-in answers: its parameters begin with "?"
		assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(follow).openConnection()).getResponseCode());
	}

	@Test
	public void storeItemWithAOneWordTitleOpens() throws Exception {
		// The store item is added before signUp, so the account's first fetch already includes it.
		AppHost host = start("358000000000207");
		ContentServer.start().addItem("F501", "Solitaire", "The card game.");
		signUp(host);
		openFolder(host, "Store");
		ListView list = (ListView) host.top(ContentSubActivity.class).getContentView();
		// Steps past items that aren't stories or have another title, until it reaches the added
		// one.
		int pos = 0;
		while (!(list.getAdapter().getItem(pos) instanceof Story) || !((Story) list.getAdapter().getItem(pos)).getTitle().equals("Solitaire"))
			pos++;
		click(host, list, pos);
		View page = host.top(ItemViewerActivity.class).getCurrentView();
		assertEquals("Solitaire", text(page, R.id.title));
		// This item's price field is empty while its title is shown whole.
		assertEquals("", text(page, R.id.price));
	}

	@Test
	public void aboutShowsTheAccountOpensTheLinksAndTogglesDiagnostics() throws Exception {
		AppHost host = start("358000000000204");
		// a debug build's diagnostics level, the one that meters data usage, read at the next start
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		AppSettings.getInstance().setDiagnosticsLoglevel(6);
		AppHost.newProcess("358000000000204");
		signUp(host);
		// About is opened from the options menu of the screen in front after sign-up.
		shadowOf(host.top()).clickMenuItem(R.id.about);
		host.settle();
		AboutActivity about = host.top(AboutActivity.class);
		String info = text(about, R.id.account_info);
		assertTrue(info, info.contains(about.getString(R.string.account) + " " + AppSettings.getInstance().getUser()));
		assertTrue(info, info.contains(about.getString(R.string.device) + " " + Build.MODEL));
		// the account's password is not shown to whoever holds the device
		assertFalse(info, info.contains(AppSettings.getInstance().getPassword()));

		about.findViewById(R.id.content_btn).performClick();
		host.settle();
		// Each link opens a SimpleWebDialog whose title names it; the content link's URL arrives
		// as the WebViewUrl extra.
		assertEquals(about.getString(R.string.content_licenses), text(host.top(SimpleWebDialog.class), R.id.dialog_title));
		assertEquals(Configuration.getContentLicenseLink(), host.top().getIntent().getStringExtra("WebViewUrl"));
		// Back returns to About, so the next button is found on the same activity.
		host.back();
		about.findViewById(R.id.terms_btn).performClick();
		host.settle();
		assertEquals(about.getString(R.string.terms_conditions), text(host.top(SimpleWebDialog.class), R.id.dialog_title));
		host.back();

		// The bar is held across both toggles, so the DATA button can be seen both added and
		// removed.
		LinearLayout bar = (LinearLayout) about.findViewById(R.id.button_bar);
		// Long-press on the splash image, confirmed with the positive button, switches
		// diagnostics. The first switch adds the data-used line and a DATA button; the second,
		// below, removes both.
		about.findViewById(R.id.splash).performLongClick();
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(text(about, R.id.account_info).contains("Data Used since launch"));
		View usage = bar.findViewWithTag("DATA");
		usage.performClick();
		host.settle();
		// The intent that leaves the app carries the mail intent in EXTRA_INTENT, so the subject
		// is read from the inner one.
		Intent mail = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("data usage"));

		about.findViewById(R.id.splash).performLongClick();
		((AlertDialog) AppHost.showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(null, bar.findViewWithTag("DATA"));
		assertFalse(text(about, R.id.account_info).contains("Data Used"));
	}

	@Test
	public void settingsTurnOffImageDownloads() throws Exception {
		AppHost host = newUser("358000000000205");
		ListView list = (ListView) host.top(ContentListActivity.class).getContentView();
		// Row 1 is read because its thumbnail has loaded, created-from id -1; the first row may
		// not show a thumbnail.
		ImageView thumb = (ImageView) rowAt(list, 1).findViewById(R.id.headline_image);
		assertEquals(-1, shadowOf(thumb.getDrawable()).getCreatedFromResId());

		shadowOf(host.top()).clickMenuItem(R.id.settings);
		host.settle();
		SettingsActivity settings = host.top(SettingsActivity.class);
		CheckBox images = (CheckBox) settings.findViewById(R.id.download_images);
		assertTrue(images.isChecked());
		// Unchecking takes effect without a save button; back returns to the list.
		images.performClick();
		host.back();

		// The row is fetched again because the list rebinds its views; the thumb resource now
		// replaces the downloaded bitmap.
		thumb = (ImageView) rowAt(list, 1).findViewById(R.id.headline_image);
		assertEquals(R.drawable.thumb, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The server's behavior settings for the whole app come in the account's answer; About's terms
	 * links and the user content menu item follow them.
	 */
	@Test
	public void serverBehaviorTurnsOffAboutTermsAndUserContent() throws Exception {
		AppHost host = newUser("358000000000206");
		// An MppRSS given its answer by hand: gzip'd XML in data, then ProcessResponse applies the
		// behavior element as a server answer would.
		MppRSS answer = new MppRSS(null, false);
		answer.data = gzip("<freenews><behavior tc_aboutEnabled=\"0\" ugc_enabled=\"0\"/></freenews>");
		answer.ProcessResponse();

		// Create and prepare run in the platform's order before item visibility is read.
		Menu menu = new RoboMenu(host.top());
		host.top().onCreateOptionsMenu(menu);
		host.top().onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.user_generated_content).isVisible());

		shadowOf(host.top()).clickMenuItem(R.id.about);
		host.settle();
		AboutActivity about = host.top(AboutActivity.class);
		assertEquals(View.GONE, about.findViewById(R.id.content_btn).getVisibility());
		assertEquals(View.GONE, about.findViewById(R.id.terms_btn).getVisibility());
	}

	/**
	 * close() finishes the gzip stream and writes its trailer, so it has to come before
	 * toByteArray or the bytes would be truncated.
	 */
	static byte[] gzip(String s) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bytes);
		out.write(s.getBytes("UTF-8"));
		out.close();
		return bytes.toByteArray();
	}
}
