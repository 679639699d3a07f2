/*
 * Drives the app's activities under Robolectric as a device would. launch and step push
 * controllers onto mStack. The platform order is kept: the covered activity pauses, the new one is
 * set up, then the covered one stops. A finished activity is paused, the one below restarts, the
 * result is delivered, the one below resumes, and the finished one is stopped and destroyed.
 * settle alternates idling the main looper with step until neither changes anything. newProcess
 * clears static state between tests so each test begins like a fresh start. The drawing helpers
 * lay a window out at WIDTH by HEIGHT and read back its pixels or visible text.
 */
package com.handmark.mpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.ContentServer;

/**
 * The platform's part for the app under Robolectric: it keeps the activity stack, starts each
 * activity the app asks for, stops the one it covers, takes finished ones away, hands results back
 * and brings the one below to the front again. The app's worker threads run for real; waitFor
 * lets them run while the main looper is idled.
 */
public class AppHost {

	/**
	 * The screen size draw lays windows out at; rowAt in the tests depends on it to decide which
	 * rows fit.
	 */
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;

	/**
	 * One activity on the stack. parent is the activity that was on top when this one was started,
	 * and requestCode is -1 when no result is expected. stopped records whether stop has been
	 * called, so pause and stop are never called twice.
	 */
	private static class Entry {
		ActivityController<? extends Activity> controller;
		Entry parent;
		Intent intent;
		int requestCode;
		boolean stopped;
	}

	/**
	 * The bottom activity comes first and the top one last; top() reads the last entry.
	 */
	private final ArrayList<Entry> mStack = new ArrayList<Entry>();
	/** Intents for other apps (browser, mail, market): a device would hand them on. */
	public final List<Intent> outside = new ArrayList<Intent>();

	/**
	 * A new process for the app: Robolectric keeps one class loader for all tests, so the app's
	 * singletons are dropped here, and the device gets an id of its own, so the stand-in makes it
	 * a new account.
	 */
	public static void newProcess(String deviceId) throws Exception {
		// Each row names a class, then the static fields of that class to set to null.
		String[][] fields = {
				{ "com.handmark.mpp.data.Configuration", "_SingleInstance", "config_properties", "config_editions",
						"mAppContext", "mActivityContext", "mLocation", "mOEMInfo" },
				{ "com.handmark.mpp.data.AppSettings", "mInstance" },
				{ "com.handmark.mpp.data.GroupDataCache", "_SingleInstance" },
				{ "com.handmark.mpp.data.ItemsDataCache", "_SingleInstance" },
				{ "com.handmark.mpp.data.AdvertisingCache", "mInstance" },
				{ "com.handmark.mpp.data.CustomDataManager", "_SingleInstance" },
				{ "com.handmark.mpp.data.ShareManager", "mInstance" },
				{ "com.handmark.mpp.data.WidgetDataCache", "_SingleInstance" },
				{ "com.handmark.mpp.data.Enclosure", "_CacheInstance" },
				{ "com.handmark.mpp.debug.Diagnostics", "mInstance" },
				{ "com.handmark.mpp.util.ContentUtils", "mPlayer" } };
		// the ad workers wait on locks their class keeps for the whole JVM: the old process's
		// workers end with it, or they would take the wake-ups meant for the new ones
		Class<?> ads = Class.forName("com.handmark.mpp.data.AdvertisingCache");
		// The worker fields are read from the live AdvertisingCache instance; with no instance
		// there are no workers, and the loop stops.
		java.lang.reflect.Field adsInstance = ads.getDeclaredField("mInstance");
		adsInstance.setAccessible(true);
		for (String name : new String[] { "mMediaThread", "mImageThread" }) {
			if (adsInstance.get(null) == null)
				break;
			java.lang.reflect.Field worker = ads.getDeclaredField(name);
			worker.setAccessible(true);
			((Thread) worker.get(adsInstance.get(null))).interrupt();
		}
		// then the last process's worker threads (plain, unnamed Threads) end, so none writes into
		// the new one's settings; one may wait a moment on its preferences, so each is joined
		long end = System.currentTimeMillis() + 10000;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().matches("Thread-\\d+"))
				t.join(Math.max(1, end - System.currentTimeMillis()));
		}
		// and what they posted to the main thread goes with them
		shadowOf(Looper.getMainLooper().getQueue()).reset();
		for (String[] f : fields) {
			Class<?> cls = Class.forName(f[0]);
			for (int i = 1; i < f.length; i++) {
				java.lang.reflect.Field field = cls.getDeclaredField(f[i]);
				field.setAccessible(true);
				// Set only after the threads have ended, so a late worker cannot bring back an old
				// singleton after it was cleared.
				field.set(null, null);
			}
		}
		// and the values a new process starts from: no audio, no device details read yet, no image
		// workers counted, no widget updates
		Object[][] values = { { "com.handmark.mpp.util.ContentUtils", "mAudioFile", "" },
				{ "com.handmark.mpp.data.Configuration", "mDeviceId", "" },
				{ "com.handmark.mpp.data.Configuration", "mPhoneNumber", "" },
				{ "com.handmark.mpp.data.Configuration", "mOperatorName", "" },
				{ "com.handmark.mpp.data.ItemsDataCache", "mThreadCount", 0 },
				{ "com.handmark.mpp.ironman.UpdateService", "sThreadRunning", false },
				{ "com.handmark.mpp.ironman.UpdateService", "sAppWidgetIds", new java.util.LinkedList<Object>() } };
		// Each row gives a class, a static field and its starting value, written by reflection as
		// the null fields were above.
		for (Object[] v : values) {
			java.lang.reflect.Field field = Class.forName((String) v[0]).getDeclaredField((String) v[1]);
			field.setAccessible(true);
			field.set(null, v[2]);
		}
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// The device id the app reads from TelephonyManager comes from the test, so each test can
		// use its own id.
		shadowOf(tm).setDeviceId(deviceId);
		ContentServer.start().removeAddedItems();
	}

	public Activity launch(Class<? extends Activity> cls) {
		return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public Activity launch(Intent intent) {
		Entry e = new Entry();
		e.intent = intent;
		// -1 marks an activity that was not started for a result, so none is delivered when it
		// finishes.
		e.requestCode = -1;
		e.controller = build(intent);
		mStack.add(e);
		e.controller.setup().windowFocusChanged(true);
		// settle also follows any activities this one starts or finishes while it is created, so
		// the returned top can be a different activity.
		settle();
		return top();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		Activity a = top();
		return cls.isInstance(a) ? (T) a : null;
	}

	public List<Activity> stack() {
		List<Activity> list = new ArrayList<Activity>();
		for (Entry e : mStack)
			list.add(e.controller.get());
		return list;
	}

	/**
	 * Runs what is due on the main looper and follows the activities started and finished,
	 * until nothing moves.
	 */
	public void settle() {
		boolean moved = true;
		while (moved) {
			// Each pass first runs everything due on the main looper and then handles starts and
			// finishes; a start can post more work, so the loop repeats until a step changes
			// nothing.
			shadowOf(Looper.getMainLooper()).idle();
			moved = step();
		}
	}

	/**
	 * Settles until the condition holds, giving the app's threads real time in between; the main
	 * looper's clock goes on with the time waited, so delayed posts come due.
	 */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			settle();
			// The condition is checked before the deadline, so a condition that becomes true on
			// the last pass still counts.
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// The real sleep lets the app's threads work; the looper's clock then moves the same
			// 20 ms forward, so messages posted with a delay come due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Presses Back on the top activity. */
	public void back() {
		top().onBackPressed();
		settle();
	}

	/**
	 * Handles every pending start from the top activity first, then at most one finished activity
	 * per call; returns true when anything changed, which makes settle call it again.
	 */
	private boolean step() {
		boolean moved = false;
		if (mStack.isEmpty())
			return false;
		ShadowActivity shadow = shadowOf(top());
		ShadowActivity.IntentForResult started;
		while ((started = shadow.getNextStartedActivityForResult()) != null) {
			// Robolectric records each start in both queues, so the plain queue's entry is taken
			// off as well to keep the two in step.
			shadow.getNextStartedActivity();
			moved = true;
			Class<? extends Activity> cls = activityClass(started.intent);
			if (cls == null) {
				// A start that resolves to no activity of this app is recorded in outside, and no
				// activity is created for it.
				outside.add(started.intent);
				continue;
			}
			Entry cur = mStack.get(mStack.size() - 1);
			Entry e = new Entry();
			e.parent = cur;
			e.intent = started.intent;
			e.requestCode = started.requestCode;
			e.controller = build(started.intent);
			// An activity that is already stopped or finishing is not paused or stopped a second
			// time.
			boolean coverCur = !cur.stopped && !cur.controller.get().isFinishing();
			if (coverCur)
				cur.controller.windowFocusChanged(false).pause();
			mStack.add(e);
			e.controller.setup().windowFocusChanged(true);
			if (coverCur) {
				cur.controller.stop();
				cur.stopped = true;
			}
		}

		// The scan runs from the top down and handles only the first finished activity it finds;
		// the break makes settle loop again for the rest.
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Entry e = mStack.get(i);
			Activity a = e.controller.get();
			if (!a.isFinishing())
				continue;
			moved = true;
			boolean wasTop = (i == mStack.size() - 1);
			mStack.remove(i);
			if (!e.stopped)
				e.controller.pause();
			Entry below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
			// Only the removal of the top activity brings the one below back; a finished activity
			// lower in the stack leaves the top alone.
			boolean restart = wasTop && below != null && below.stopped && !below.controller.get().isFinishing();
			if (restart) {
				below.controller.restart();
				below.stopped = false;
			}
			// The result goes to the parent only for a start-for-result whose parent is still on
			// the stack. The started intent is passed as the request the result answers.
			if (e.requestCode >= 0 && e.parent != null && mStack.contains(e.parent)) {
				ShadowActivity sa = shadowOf(a);
				shadowOf(e.parent.controller.get()).receiveResult(e.intent, sa.getResultCode(), sa.getResultIntent());
			}
			// The result is delivered before resume, so onActivityResult runs before onResume, as
			// on a device. A parent that finished while handling the result is not resumed.
			if (restart && !below.controller.get().isFinishing())
				below.controller.resume().windowFocusChanged(true);
			if (!e.stopped)
				e.controller.stop();
			// The finished activity is stopped and destroyed only after the one below is back in
			// front.
			e.controller.destroy();
			break;
		}
		return moved;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		ComponentName cn = intent.getComponent();
		// An intent without a component is resolved through the package manager, and the result is
		// accepted only when the activity belongs to this package.
		if (cn == null) {
			// an action the app's own manifest declares goes to that activity, as the platform does
			android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !ri.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName()))
				return null;
			cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		try {
			Class<?> cls = Class.forName(cn.getClassName());
			// A class that is not an Activity, or that cannot be loaded, yields null, and step
			// then treats the intent as one for another app.
			return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> build(Intent intent) {
		return Robolectric.buildActivity((Class<Activity>) activityClass(intent), intent);
	}

	// ---------------------------------------------------------------------------------------
	// What the screen shows

	/** The dialog in front, if one is showing. */
	public static Dialog showingDialog() {
		// Only the most recently created dialog is checked; if it is not showing, null is returned
		// even when an older dialog is still shown.
		Dialog d = ShadowDialog.getLatestDialog();
		return (d != null && d.isShowing()) ? d : null;
	}

	/** Lays the window out at the screen size and draws it. */
	public static Bitmap draw(View root) {
		// Exact measure specs force the root to exactly WIDTH by HEIGHT, so the layout does not
		// depend on the sizes the views ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, WIDTH, HEIGHT);
		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static void writePng(Bitmap bitmap, File file) throws Exception {
		// Missing parent folders are created first; the stream is closed even when compress
		// throws.
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** The text of every shown text view inside the laid-out window, top to bottom. */
	public static List<String> visibleText(View root) {
		List<String> lines = new ArrayList<String>();
		collect(root, lines);
		return lines;
	}

	private static void collect(View v, List<String> lines) {
		// Hidden views and views with no part on screen are skipped together with all their
		// children, so rows scrolled out of the list add nothing.
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			// Text is trimmed, and blank text is left out. The order follows a depth-first walk of
			// the view tree.
			if (text != null && text.toString().trim().length() > 0)
				lines.add(text.toString().trim());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), lines);
		}
	}
}
