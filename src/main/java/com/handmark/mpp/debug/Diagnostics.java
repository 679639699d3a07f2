/*
 * Process-wide logging switch. One lazily made instance holds the enabled flag and level, filled
 * from AppSettings on the first query made once an application context exists. The static log
 * methods ask it before writing info, debug or verbose lines. All access to this state goes
 * through synchronized methods on that instance.
 */
package com.handmark.mpp.debug;

import android.util.Log;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;

/**
 * Logging and the diagnostics switch. Errors and warnings are always logged; info, debug and
 * verbose lines only while diagnostics are on at a level of 3, 4 and 5 or more. Level 6 also
 * meters each server request. The state is read from AppSettings once a context exists.
 */
public class Diagnostics {

	private static final String TAG = "mpp:Diagnostics";

	public static final int LEVEL_INFO = 3;
	public static final int LEVEL_DEBUG = 4;
	public static final int LEVEL_VERBOSE = 5;

	private static Diagnostics mInstance = null;

	private boolean mLoaded = false;
	private boolean mLoading = false;
	private boolean mEnabled = false;
	private int mLevel = 0;

	private Diagnostics() {
	}

	public static synchronized Diagnostics getInstance() {
		if (mInstance == null) {
			mInstance = new Diagnostics();
		}
		return mInstance;
	}

	/**
	 * Reads the stored state once an application context is known; until then diagnostics are off.
	 */
	private synchronized void load() {
		// mLoading stops a nested call on the same thread (possible because the lock is reentrant)
		// from starting a second read while AppSettings is being read. Without a context nothing
		// is read, and the next call tries again.
		if (!mLoaded && !mLoading && Configuration.getApplicationContext() != null) {
			mLoading = true;
			try {
				mEnabled = AppSettings.getInstance().getDiagnosticsEnabled();
				mLevel = AppSettings.getInstance().getDiagnosticsLoglevel();
				mLoaded = true;
			} finally {
				mLoading = false;
			}
		}
	}

	public synchronized boolean isEnabled() {
		load();
		return mEnabled;
	}

	public synchronized boolean isEnabled(int level) {
		load();
		// E.g. enabled at level 4: d and i lines print and v lines do not; when disabled, none of
		// them print whatever the level.
		return mEnabled && mLevel >= level;
	}

	/**
	 * persist also stores the choice in AppSettings, so it holds after a restart.
	 */
	public synchronized void setEnabled(boolean on, boolean persist) {
		// Loading first marks the stored state as read once a context exists, so a later load
		// cannot replace this choice when persist is false. The level is left as it was.
		load();
		mEnabled = on;
		if (persist) {
			AppSettings.getInstance().setDiagnosticsEnabled(on);
		}
		Log.i(TAG, "diagnostics " + (on ? "enabled" : "disabled") + " level=" + mLevel);
	}

	public static void v(String tag, String msg) {
		if (getInstance().isEnabled(LEVEL_VERBOSE))
			Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (getInstance().isEnabled(LEVEL_DEBUG))
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (getInstance().isEnabled(LEVEL_INFO))
			Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, Throwable e) {
		Log.w(tag, String.valueOf(e), e);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
	}
}
