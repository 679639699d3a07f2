/*
 * Drives the headlines screens through AppHost with a returning user and checks the ads. With the
 * mpp provider, it checks the ad image at the top and between list rows, the link a tap opens, and
 * the click, view and audit reports ContentServer records. With the admarvel provider, it checks
 * its failures and the close button. Each test starts a new process identity and notes how many
 * reports the server already holds, because the server keeps them across tests and only later
 * entries belong to this test. What is shown is checked by polling with waitFor and by settling
 * the main looper before reports are read.
 */
package com.handmark.mpp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelView;
import com.handmark.mpp.AppHost;
import com.handmark.mpp.CatalogFeedsTest;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.ContentSubActivity;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.ironman.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.helpers.AttributesImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stubserver.ContentServer;

/**
 * Ads on the headlines screen, through the real activities: the "mpp" provider against the
 * content server's stand-in (top ad, list ad rows, tap, close), and "admarvel" on the SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AdJobsTest {

	/**
	 * Used with the clock so each test gets its own device number.
	 */
	private static int sDevice = 0;
	private ContentServer mServer;
	private AppHost mHost;
	private int mViews, mClicks, mAudits;

	@Before
	public void newDevice() throws Exception {
		mServer = ContentServer.start();
		// The prefix, then nanoTime modulo 100000000, then the counter. For example, a clock
		// ending in 12345678 and counter 2 give 3590000123456782.
		AppHost.newProcess("3590000" + System.nanoTime() % 100000000 + (sDevice++));
		mHost = new AppHost();
		Configuration.setApplicationContext(RuntimeEnvironment.getApplication());
		// the stand-in keeps the reports of earlier tests: this test's come after these
		mViews = mServer.getAdEvents("view").size();
		mClicks = mServer.getAdEvents("click").size();
		mAudits = mServer.getAdEvents("audit").size();
	}

	/** A user past terms, trial and edition choice, on the headlines. */
	private ContentListActivity headlines() {
		return CatalogFeedsTest.returningUser(mHost);
	}

	private List<String> events(String kind, int from) {
		List<String> all = mServer.getAdEvents(kind);
		// A view of the server's list from the offset taken in setUp, so earlier tests' reports
		// are left out.
		return all.subList(from, all.size());
	}

	/** True when the mpp AdView shows its ad's image. */
	private static boolean showsImage(View ad) {
		// The first child of an mpp AdView is taken as its image. The ad counts as shown only when
		// that child is a visible ImageView with a drawable set.
		View image = ((ViewGroup) ad).getChildAt(0);
		return image instanceof ImageView && image.getVisibility() == View.VISIBLE
				&& ((ImageView) image).getDrawable() != null;
	}

	/** The link the tap opened is the ad's; the stand-in has its click, view and audit. */
	private void assertTapReported() {
		// The last intent in mHost.outside is the most recent one sent outside the app.
		Intent link = mHost.outside.get(mHost.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// Takes the digits from a link ending in /ads/digits.html. A link of any other shape comes
		// back unchanged from replaceAll, so the next comparison fails for it.
		String id = link.getData().toString().replaceAll(".*/ads/(\\d+)\\.html$", "$1");
		assertEquals(ContentServer.BASE + "/ads/" + id + ".html", link.getData().toString());
		List<String> clicks = events("click", mClicks);
		assertEquals(1, clicks.size());
		// The click report starts with ad, the id and a colon, so it names the same ad the link
		// opened.
		assertTrue(clicks.get(0), clicks.get(0).startsWith("ad" + id + ":"));
		// Polls up to 5 s for the view and audit reports. The view list must hold the same string
		// as the click report, and the audit list must hold the bare id.
		assertTrue(mHost.waitFor(() -> events("view", mViews).contains(clicks.get(0)) && events("audit", mAudits).contains(id), 5000));
	}

	@Test
	public void anAdShowsAtTheTopTapOpensItsLinkAndCloseHidesIt() {
		ContentListActivity a = headlines();
		AdView top = (AdView) a.findViewById(R.id.ad_layout_top);
		assertTrue(mHost.waitFor(() -> showsImage(top), 10000));
		View close = a.findViewById(R.id.close_ad);
		assertEquals(View.VISIBLE, close.getVisibility());

		top.performClick();
		// Lets the tap's queued work run before the intent and click report are checked.
		mHost.settle();
		assertTapReported();

		close.performClick();
		assertEquals(View.GONE, close.getVisibility());
		// Close hides the ad's image child as well as the close button.
		assertEquals(View.GONE, top.getChildAt(0).getVisibility());
	}

	@Test
	public void aFolderOpenedFromMoreShowsItsOwnTopAd() {
		headlines();
		// Opens Store the way CatalogFeedsTest does. Its sub-activity has a top ad view of its
		// own.
		CatalogFeedsTest.openFolder(mHost, "Store");
		ContentSubActivity store = mHost.top(ContentSubActivity.class);
		AdView top = (AdView) store.findViewById(R.id.ad_layout_top);
		assertTrue(mHost.waitFor(() -> showsImage(top), 10000));
		assertEquals(View.VISIBLE, store.findViewById(R.id.close_ad).getVisibility());

		top.performClick();
		mHost.settle();
		assertTapReported();
		// asked for the folder's placement: the stand-in's report names its tab
		assertTrue(events("click", mClicks).get(0).endsWith(":Store"));
	}

	@Test
	public void anAdShowsBetweenTheRowsAndTapOpensItsLink() {
		// the stand-in's folders hold two or three stories, fewer than the properties' offset of
		// three: the server's behavior puts the first list ad after the first story here
		AttributesImpl behavior = new AttributesImpl();
		// An offset of 1 makes the first ad row follow the first story, so a story stands on both
		// sides of it.
		behavior.addAttribute("", "ads_articles_show_offset", "ads_articles_show_offset", "CDATA", "1");
		AppSettings.getInstance().handleBehaviorAttributes(behavior);
		ContentListActivity a = headlines();
		AdapterView<?> list = (AdapterView<?>) ((ContentViewGroup) a.findViewById(R.id.content_layout)).getCurrentScreenView();
		// Starts at row 1 so that pos - 1 is always a row, and scans until it finds the first ad
		// item.
		int pos = 1;
		while (pos < list.getCount() - 1 && !(list.getItemAtPosition(pos) instanceof AdvertisingCache.AdvertisingItem))
			pos++;
		assertTrue(list.getItemAtPosition(pos) instanceof AdvertisingCache.AdvertisingItem);
		assertTrue(list.getItemAtPosition(pos - 1) instanceof Story);
		assertTrue(list.getItemAtPosition(pos + 1) instanceof Story);

		final int row = pos;
		assertTrue(mHost.waitFor(() -> {
			// Drawing the decor view lays out the list so its rows exist as children. Children are
			// counted from the first visible position, hence row minus getFirstVisiblePosition.
			AppHost.draw(a.getWindow().getDecorView());
			View v = list.getChildAt(row - list.getFirstVisiblePosition());
			return v instanceof AdView && showsImage(v);
		}, 10000));

		// Passes row as both position and id, so the tap goes through the list's item-click
		// handling as a real tap would.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		mHost.settle();
		assertTapReported();
	}

	@Test
	public void admarvelGetsNoAdAndTheAdClosesAfterItsFailures() throws Exception {
		// Set before the screen opens, so its top ad view holds an AdMarvelView as its first
		// child.
		AppSettings.getInstance().set_ads_provider("admarvel");
		ContentListActivity a = headlines();
		AdView top = (AdView) a.findViewById(R.id.ad_layout_top);
		AdMarvelView admarvel = (AdMarvelView) top.getChildAt(0);
		// each staleness check (every 10 s) asks again while fewer than four failures are counted
		int checks = 0;
		// At most ten passes of 10 s of looper time each. The loop ends as soon as the view hides,
		// and the assertion then requires that it did.
		while (admarvel.getVisibility() == View.VISIBLE && checks < 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			mHost.settle();
			checks++;
		}
		assertEquals(View.GONE, admarvel.getVisibility());
		// mAdItem is private, so reflection reads the failure count at which the retries stopped:
		// exactly 4.
		Field item = AdView.class.getDeclaredField("mAdItem");
		item.setAccessible(true);
		assertEquals(4, ((AdvertisingCache.AdvertisingItem) item.get(top)).getFailureCount());
		// No view report is sent for an ad that never loaded.
		assertEquals(0, events("view", mViews).size());
	}

	@Test
	public void closeHidesAnAdMarvelAdAfterItsViewWasReset() {
		AppSettings.getInstance().set_ads_provider("admarvel");
		ContentListActivity a = headlines();
		AdView top = (AdView) a.findViewById(R.id.ad_layout_top);
		View admarvel = top.getChildAt(0);
		// a reset leaves an AdMarvel ad, and its close button, on show
		top.resetAd();
		assertEquals(View.VISIBLE, admarvel.getVisibility());
		View close = a.findViewById(R.id.close_ad);
		// Close still works after the reset and hides both the AdMarvel view and itself.
		close.performClick();
		assertEquals(View.GONE, admarvel.getVisibility());
		assertEquals(View.GONE, close.getVisibility());
	}
}
