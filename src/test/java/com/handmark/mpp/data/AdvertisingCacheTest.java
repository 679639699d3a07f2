/*
 * Checks an ad from AdvertisingCache against the ContentServer. After a new user and a first feed
 * fetch, the ad for G11 loads its image. The server then records exactly one view and one audit
 * event for it, however often its bitmap is read. isExpired flips as the stored timestamp nears
 * the ttl. Reflection holds the cache's worker lock and ages the ad.
 */
package com.handmark.mpp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.handmark.mpp.AppHost;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.ContentServer;

/**
 * The rules an mpp ad rests on, against the content server's stand-in: its view and audit are
 * reported once however often it is shown, and it expires with the server's ttl.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingCacheTest {

	@Test
	public void anAdReportsItsViewAndAuditOnceAndExpiresWithTheServersTtl() throws Exception {
		ContentServer server = ContentServer.start();
		AppHost.newProcess("3570000" + System.nanoTime() % 100000000);
		CacheReset.reset(RuntimeEnvironment.getApplication());
		// Both run on this thread, so the user exists and the feed is loaded before an ad is asked
		// for.
		new MppNewUser(null, false).run();
		new MppRSS(null, true).run();
		// Baselines, because the server's event lists are not cleared between tests.
		int views = server.getAdEvents("view").size();
		int audits = server.getAdEvents("audit").size();

		// the first request is pushed before its worker, started late, reaches its queue
		Field lock = AdvertisingCache.class.getDeclaredField("csMediaThread");
		lock.setAccessible(true);
		AdvertisingCache.AdvertisingItem ad;
		final CountDownLatch ready = new CountDownLatch(1);
		// Holding the worker's lock makes the request and the view attachment happen before the
		// worker can take them up.
		synchronized (lock.get(null)) {
			ad = AdvertisingCache.getInstance().getNextAd("G11");
			ad.setListener(item -> ready.countDown());
			assertFalse(ad.isExpired());
			ad.setAdView(new View(RuntimeEnvironment.getApplication()));
		}
		// The listener counts down once the ad is ready.
		assertTrue(ready.await(10, TimeUnit.SECONDS));

		assertNotNull(ad.getAdImageBitmap());
		// Polls for up to about 2 s (200 × 10 ms) for the audit to arrive before the repeat reads.
		for (int i = 0; i < 200 && server.getAdEvents("audit").size() == audits; i++)
			Thread.sleep(10);
		// shown again once its view went out: no second report
		for (int i = 0; i < 2; i++)
			assertNotNull(ad.getAdImageBitmap());
		// A grace period in which any second report would reach the server.
		Thread.sleep(300);
		assertEquals(1, server.getAdEvents("view").size() - views);
		assertEquals(1, server.getAdEvents("audit").size() - audits);

		// the stand-in's ttl is 300 s: fresh now, expired with less than a second of it left
		assertFalse(ad.isExpired());
		Field stamp = AdvertisingCache.AdvertisingItem.class.getDeclaredField("timestamp");
		stamp.setAccessible(true);
		// 298000 ms leaves 2 s of the 300 s, still fresh; 299500 leaves 0.5 s, expired.
		stamp.setLong(ad, System.currentTimeMillis() - 298000);
		assertFalse(ad.isExpired());
		stamp.setLong(ad, System.currentTimeMillis() - 299500);
		assertTrue(ad.isExpired());
		// an expired ad is reset and asked for again
		ad.reset("G11");
		// After reset the ad is neither expired nor requested, so the next read asks the server
		// again.
		assertFalse(ad.isExpired());
		assertFalse(ad.isRequested());
	}
}
